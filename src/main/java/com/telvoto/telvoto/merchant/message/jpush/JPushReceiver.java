/*
 * Routes broadcasts from the push library by action. A new registration id is reported for a
 * logged-in merchant. A custom message becomes an order notification with its own confirm button.
 * A tap on a pushed notification opens a screen chosen from its extras, and other actions are only
 * logged. One generated id links each order notification: it is the notification id, both
 * PendingIntent request codes, and the param_nid extra that OrderConfirmService later uses to
 * cancel the notification. Every broadcast first logs its extras through extrasToString.
 */
package com.telvoto.telvoto.merchant.message.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import com.syrazo.push.Push;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.WelcomeActivity;
import com.telvoto.telvoto.merchant.home.HomeActivity;
import com.telvoto.telvoto.merchant.http.ApiParams;
import com.telvoto.telvoto.merchant.http.HttpRequester;
import com.telvoto.telvoto.merchant.http.beans.JsonJPushExtra;
import com.telvoto.telvoto.merchant.message.MessageDto;
import com.telvoto.telvoto.merchant.message.NotificationIdGenerator;
import com.telvoto.telvoto.merchant.message.OrderConfirmService;

import java.util.Iterator;

import lib.android.log.Logger;
import lib.android.util.PreferenceUtils;
import lib.android.util.TimeUtils;
import lib.json.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 * <p/>
 */
public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Logger.debug("[JPushReceiver] onReceive - " + intent.getAction() + ", extras: "
				+ extrasToString(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Logger.debug("[JPushReceiver] 接收Registration Id : " + regId);
			reportRegistrationId(context, regId);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Logger.debug("[JPushReceiver] 接收到推送下来的自定义消息: "
							+ bundle.getString(JPushInterface.EXTRA_MESSAGE));
			showOrderNotification(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Logger.debug("[JPushReceiver] 接收到推送下来的通知============");
			// The id is only logged; no notification is built for this action.
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Logger.debug("[JPushReceiver] 接收到推送下来的通知的ID:========== " + notificationId);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Logger.debug("[JPushReceiver] 用户点击打开了通知");
			handleNotificationOpened(context, bundle);
			// The tapped notification is cleared only after the target screen has been started.
			JPushInterface.clearNotificationById(context,
					bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Logger.debug("[JPushReceiver] 用户收到到RICH PUSH CALLBACK: "
					+ bundle.getString(JPushInterface.EXTRA_EXTRA));
		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())){
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Logger.debug("[JPushReceiver]"+intent.getAction() +" connected state change to "+connected);
		} else {
			Logger.debug("[JPushReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 打印所有的 intent extra 数据
	private static String extrasToString(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// The notification id and the connection flag are read with typed getters, because
			// Bundle.getString returns null for values that are not Strings.
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				// An empty extra JSON adds no lines and only logs an info message.
				if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
					Logger.info("This message has no Extra data");
					continue;
				}
				try {
					// Each key of the extra JSON becomes its own line, e.g. {"order_id":"7"} adds
					// a line ending in "value: [order_id - 7]".
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it =  json.keys();

					while (it.hasNext()) {
						String myKey = it.next();
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					// A malformed extra only loses its own lines; the remaining keys of the bundle
					// are still listed.
					Logger.error("Get message extra JSON error!");
				}
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	/**
	 * The first match wins. Extras with a url open HomeActivity or WelcomeActivity with param_url.
	 * Extras with messageType 2 open HomeActivity. Anything else, including unparsable JSON, falls
	 * through to the message-detail screen.
	 */
	private void handleNotificationOpened(Context context, Bundle bundle) {

		String extrasStr = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (!TextUtils.isEmpty(extrasStr)) {
			JsonJPushExtra extras = JsonUtils.fromJson(extrasStr, JsonJPushExtra.class);
			if (extras != null && extras.url != null) {
				Intent intent = new Intent();
				// HomeActivity is used only when the application tracks a current activity;
				// otherwise WelcomeActivity receives the url instead.
				if (AmpsApplication.getCurrentActivity() != null) {
					intent.putExtra("param_url", extras.url);
					// NEW_TASK is required when starting an activity from a receiver's Context;
					// CLEAR_TOP reuses an existing instance and clears the activities above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(context, HomeActivity.class);
				} else {
					intent.putExtra("param_url", extras.url);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(context, WelcomeActivity.class);
				}
				context.startActivity(intent);
				return;
			}else {
				// getInt and getString throw JSONException when a key is missing; the catch below
				// only prints it, so control reaches the message-detail fallback.
				try {
					JSONObject jsonObject = new JSONObject(extrasStr);
					if(jsonObject.getInt("messageType")==2){
						Intent intent = new Intent();
						// Both an empty message and the literal text "null" leave param_url unset,
						// so HomeActivity opens without a url.
						if (!TextUtils.isEmpty(jsonObject.getString("message")) && !jsonObject.getString("message").equals("null")){
							intent.putExtra("param_url", jsonObject.getString("message"));
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(context, HomeActivity.class);
						context.startActivity(intent);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Fallback: the alert and title go into a MessageDto stamped with the time of the tap,
		// sent together with the original bundle to whatever handles the MessageDetail action.
		MessageDto msg = new MessageDto();
		msg.message = bundle.getString(JPushInterface.EXTRA_ALERT);
		msg.title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		msg.createdTime = System.currentTimeMillis();

		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction("android.intent.action.Syrazo.MessageDetail");
		intent.putExtra("param_content", msg);

		context.startActivity(intent);

	}

	/**
	 * Nothing is sent unless the merchant is logged in and has a non-empty id; the null callback
	 * means the server's answer is ignored.
	 */
	private void reportRegistrationId(Context context, String registrationId){
		if(AmpsApplication.isLoggedIn()){
            HttpRequester requester = new HttpRequester(context);
            if (!TextUtils.isEmpty(AmpsApplication.getMerchantId()))
                requester.send(ApiParams.reportRegistrationId(AmpsApplication.getMerchantId(), registrationId),null);
        }
    }

	private void showOrderNotification(Context context, Bundle bundle) {
		Logger.error("%s",(PreferenceUtils.getString("account_info", null) != null)+"   ");
		// With no saved account_info, custom messages never produce a notification.
		if(PreferenceUtils.getString("account_info", null)==null){
			return;
		}
		String extrasStr = bundle.getString(JPushInterface.EXTRA_EXTRA);
		// Only extras that parse and carry a url produce a notification; any other custom message
		// is dropped without a log.
		if (!TextUtils.isEmpty(extrasStr)) {
			JsonJPushExtra extras = JsonUtils.fromJson(extrasStr, JsonJPushExtra.class);
			if (extras != null && extras.url != null) {

				Logger.debug("order extras:%s,%s,%s",extrasStr, extras.order_id, extras.url);

				// Using the id as the request code keeps each order's PendingIntents separate.
				// Otherwise FLAG_UPDATE_CURRENT would overwrite an earlier order's extras with the
				// newest one.
				final int nid = NotificationIdGenerator.nextId();
				final String title = bundle.getString(JPushInterface.EXTRA_TITLE);
				final String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
				final String time = TimeUtils.formatTime(System.currentTimeMillis(), 0L);

				// The custom layout shows the title, message and time, and holds the confirm
				// button wired below.
				RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.layout_noti);
				contentView.setTextViewText(R.id.title, title);
				contentView.setTextViewText(R.id.content, msg);
				contentView.setTextViewText(R.id.time, time);

				//接单
				Intent confirmOrder = new Intent(context, OrderConfirmService.class);
				confirmOrder.putExtra("param_order", extras);
				confirmOrder.putExtra("param_nid", nid);
				// The confirm button starts OrderConfirmService directly, so the order is accepted
				// without any activity opening.
				PendingIntent mainPendingIntent = PendingIntent.getService(context, nid, confirmOrder, PendingIntent.FLAG_UPDATE_CURRENT);
				contentView.setOnClickPendingIntent(R.id.confirm, mainPendingIntent);

				//转入APP
				Intent msgIntent = new Intent("android.intent.action.Syrazo.OrderComing");
				msgIntent.putExtra("param_url", extras.url);
				msgIntent.putExtra("param_nid",nid);
				msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Tapping the body of the notification opens the OrderComing action with the order
				// url and the same nid.
				PendingIntent orderDetailPendingIntent = PendingIntent.getActivity(context, nid, msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification ;
				notification = new NotificationCompat.Builder(context, Push.CHANNEL_ORDER)
						.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
						.setContentTitle(title)
						.setSmallIcon(R.mipmap.ic_launcher)
						.setContentIntent(orderDetailPendingIntent)
						.setContent(contentView).build();
				// The legacy icon field is set as well as the builder's small icon.
				notification.icon = R.mipmap.ic_launcher;
				//对3.0以下版本设置view
				if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1)
					notification.contentView = contentView;
				// Posting under nid is what lets OrderConfirmService cancel exactly this
				// notification after a successful confirm.
				mNotificationManager.notify(nid, notification);
			}
		}
	}
}
