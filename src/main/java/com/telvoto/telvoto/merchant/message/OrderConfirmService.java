/*
 * Confirms an order from a notification's confirm button without opening the app. Each start
 * intent carries a notification id and an order extra; the pair is stored in pendingOrders and the
 * order is posted to the server on a small thread pool. The HTTP callback gets the notification id
 * back as its request id. It cancels that notification when the response parses without IsError,
 * drops the pending entry either way, and stops the service once nothing is pending. A start for a
 * notification id that is still pending is ignored, so tapping twice sends one request.
 */
package com.telvoto.telvoto.merchant.message;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.util.SparseArrayCompat;

import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.beans.JsonJPushExtra;
import com.telvoto.telvoto.merchant.http.beans.base.JsonResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.android.log.Logger;
import lib.android.net.http.HttpClient;
import lib.json.util.JsonUtils;

public class OrderConfirmService extends Service implements HttpClient.Callback {

    /**
     * Three worker threads let up to three confirm posts run at once; the pool is shut down in
     * onDestroy.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(3);

    // keyed by notification id
    private SparseArrayCompat<JsonJPushExtra> pendingOrders = new SparseArrayCompat<JsonJPushExtra>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        // Falls back to -1 when the extra is absent, so every such start shares the -1 key in
        // pendingOrders.
        int nid = intent.getIntExtra("param_nid", -1);
        final JsonJPushExtra extra = intent.getParcelableExtra("param_order");

        Logger.info("confirm order:%s,%s",extra.order_id, extra.url);
        // Duplicate guard: a notification tapped again while its request is still in flight does
        // not post a second time.
        if (pendingOrders.get(nid)==null) {
            pendingOrders.put(nid, extra);
            confirmOrder(nid, extra);
        }

        // A service restarted after its process died gets its intent again, never null.
        return START_REDELIVER_INTENT;
    }

    private void confirmOrder(final int id, final JsonJPushExtra extra) {
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // order_id arrives as a string; a non-numeric value throws NumberFormatException
                // inside this task, so no request is posted for that order.
                int orderId = Integer.parseInt(extra.order_id);
                // The notification id is passed as the request id so onResult can find the
                // pending entry and notification again.
                HttpClient.getInstance().post("https://api.merchant-service.example/Router/Rest/Post", ApiParams.confirmOrder(AmpsApplication.getMerchantId(),orderId,extra.order_type), OrderConfirmService.this,id);
            }
        });
    }

    @Override
    public void onDestroy() {
        threadPool.shutdown();
        super.onDestroy();
    }

    /**
     * Uses the same id JPushReceiver passed to notify, which removes that order's notification.
     */
    private void cancelNotification(int nid) {
        NotificationManager mNotificationManager = (NotificationManager) getBaseContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(nid);
    }

    @Override
    public void onResult(boolean success, String result, int id) {
        // A null parse (empty or malformed body) is treated as a failure, the same as IsError
        // being true; both leave the notification showing.
        JsonResult res = JsonUtils.fromJson(result, JsonResult.class);
        if (res != null && !res.IsError) {
            cancelNotification(id);
        } else {
            JsonJPushExtra extra = pendingOrders.get(id);
            Logger.error("confirm order failed:%s,%s", extra.order_id, extra.url);
        }
        // The entry is removed on both branches. After a failure the same notification can be
        // tapped again, because the duplicate guard no longer finds it.
        pendingOrders.remove(id);
        // The service stops only when the last outstanding confirmation has answered; earlier
        // answers leave it running for the others.
        if (pendingOrders.size()<=0) {
            stopSelf();
        }
    }
}
