/*
 * Robolectric tests for the message list screens, JPush order pushes, the order-confirm
 * notification and its service, the guide pager and the merchant QR screen. Each test starts from
 * the signed-in merchant state that OldScreensTest sets up after resetting the local server.
 * Helpers do the setup work: they get a screen's inner list, count its loaded rows, build saved
 * messages and JPush intents, broadcast a push and press a notification's confirm button. The
 * tests then check started activities, notifications, toasts and server records. Pushes idle the
 * main looper so receivers run before any assertion, and background work is waited for through
 * OldScreensTest.await.
 */
package com.telvoto.telvoto.merchant.oldscreens;

import static com.telvoto.telvoto.merchant.oldscreens.OldScreensTest.admin;
import static com.telvoto.telvoto.merchant.oldscreens.OldScreensTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.guide.GuideActivity;
import com.telvoto.telvoto.merchant.home.HomeActivity;
import com.telvoto.telvoto.merchant.message.MessageActivity;
import com.telvoto.telvoto.merchant.message.MessageActivityNew;
import com.telvoto.telvoto.merchant.message.MessageDetailActivity;
import com.telvoto.telvoto.merchant.message.MessageDto;
import com.telvoto.telvoto.merchant.message.MessageRepository;
import com.telvoto.telvoto.merchant.message.OrderConfirmService;
import com.telvoto.telvoto.merchant.more.MerchantQRCodeActivity;
import com.telvoto.telvoto.merchant.more.TelvotoNotifActivity;

import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The other versions' message screens, order push, guide and merchant QR after the old sign-in, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OldMessagesTest {
    /**
     * Fetched after sign-in; push sends broadcasts through it, and confirm reads the started
     * service from its shadow.
     */
    private Application app;
    /**
     * Read through getActiveNotifications to count and identify the notifications the receivers
     * and service leave showing.
     */
    private NotificationManager notifications;

    @Before
    public void signedInAsMerchant() throws Exception {
        // Runs OldScreensTest's setup on a throwaway instance, so this class also resets the
        // server and signs in account 13800000001 with merchant id m1 before each test.
        new OldScreensTest().signedInAsMerchant();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The layout holds a PullToRefreshListView wrapper; item clicks and adapter reads need the
     * ListView inside it.
     */
    static ListView list(Activity screen) {
        return ((PullToRefreshListView) screen.findViewById(R.id.message_list)).getRefreshableView();
    }

    /**
     * Returns -1, not 0, while no adapter is set, so an empty list can be told apart from one not
     * loaded yet. It counts the wrapped adapter, so the ListView's own header and footer views are
     * never counted. The cast holds only while the list has such views, which is when ListView
     * wraps its adapter.
     */
    static int rows(ListView list) {
        // the local list sets its adapter when its load task ends
        return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Builds a saved message for the signed-in account, with createdTime in epoch milliseconds. In
     * the local-list test, p2 at 1714525200000 is later than p1 at 1714352400000, so p2 is the
     * first row.
     */
    static MessageDto message(String pushId, String title, long time) {
        MessageDto m = new MessageDto();
        m.pushId = pushId;
        m.account = "13800000001";
        m.title = title;
        m.createdTime = time;
        return m;
    }

    /** A JPush custom message about an order. */
    static Intent orderPush(String orderId) {
        // The order id is pasted into the JSON text as is, so it must hold no quote or backslash.
        // The url field is what an opened notification is expected to load.
        return new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(JPushInterface.EXTRA_TITLE, "新订单")
                .putExtra(JPushInterface.EXTRA_MESSAGE, "您有一笔回收订单待确认")
                .putExtra(JPushInterface.EXTRA_EXTRA, "{\"order_id\":\"" + orderId + "\",\"order_type\":10,\"url\":\"https://merchant-h5.example/order\"}");
    }

    /** Broadcasts a push to the app's receivers as the SDK does, and lets them run. */
    void push(Intent intent) {
        // setPackage keeps delivery inside the app. An intent's categories must all appear in a
        // receiver's filter, so only receivers that list the package name as a category match.
        app.sendBroadcast(intent.addCategory(app.getPackageName()).setPackage(app.getPackageName()));
        // Robolectric delivers broadcasts on the main looper, so idling it runs onReceive before
        // the caller reads notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the notification's confirm button: its PendingIntent starts OrderConfirmService, run until it stops. */
    void confirm(StatusBarNotification shown) throws Exception {
        // Inflates the notification's RemoteViews into a spare parent to reach the confirm button.
        // Clicking it fires the PendingIntent, which Robolectric records as a started service
        // rather than running it.
        shown.getNotification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.confirm).performClick();
        // Builds the service from that recorded intent and delivers one start command with flags 0
        // and startId 1.
        ServiceController<OrderConfirmService> controller = Robolectric.buildService(OrderConfirmService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The confirm call runs on a pool thread, so this polls until the service calls stopSelf.
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        // the stopped service lets its threads go
        controller.destroy();
        // Reads the private threadPool field by reflection, so renaming that field breaks this
        // check.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(controller.get(), "threadPool")).isShutdown());
    }

    @Test
    public void messageListShowsTheServersMessagesAndOpensTheirDetail() throws Exception {
        // setup runs create, start and resume, which starts the first page load from the server.
        MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
        ListView list = list(screen);
        await(() -> rows(list) == 3);
        // row 0 is the announcements entry, then the messages newest first
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        // The detail screen is built from the intent the list started, so its title shows what the
        // clicked row passed on.
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("新订单", ((TextView) detail.findViewById(R.id.message_detail_txt_title)).getText().toString());
        // The announcements row sits exactly at the header count and opens the announcements page.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals(TelvotoNotifActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // a pull down empties the list and loads the first page; the list lays its rows out again
        // meanwhile, as it does when touch mode comes back
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // A laid-out list with child views is needed for the touch-mode change below to relayout
        // rows while the reload is pending.
        list.layout(0, 0, 480, 800);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) ReflectionHelpers.getField(screen.findViewById(R.id.message_list), "mOnRefreshListener2"))
                .onPullDownToRefresh(null);
        list.onTouchModeChanged(true);
        // Rows must settle at 3 again; a refresh that kept the old rows next to the new page would
        // never reach 3 and would time out.
        await(() -> rows(list) == 3);
    }

    @Test
    public void localListShowsTheSavedMessagesAndMarksTheOpenedOneRead() throws Exception {
        // Rows go straight into the repository's SQLite message table before the screen opens, so
        // its load task reads them.
        MessageRepository repository = MessageRepository.getInstance(app);
        repository.getWritableDatabase().insert("message", null, message("p1", "结算通知", 1714352400000L).toContentValues());
        repository.getWritableDatabase().insert("message", null, message("p2", "新订单", 1714525200000L).toContentValues());
        MessageActivityNew screen = Robolectric.buildActivity(MessageActivityNew.class).setup().get();
        ListView list = list(screen);
        // This list has no announcements row, so its count equals the two saved messages.
        await(() -> rows(list) == 2);
        // The first row is p2, the newer message, which the title check confirms.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // The detail intent carries the whole MessageDto as a Parcelable under param_content.
        MessageDto opened = shadowOf(screen).getNextStartedActivity().getParcelableExtra("param_content");
        assertEquals("新订单", opened.title);
        // These checks assume getMessages also returns newest first: only the opened p2 is flagged
        // read in the database.
        assertTrue(repository.getMessages().get(0).read);
        assertFalse(repository.getMessages().get(1).read);
        // rows show the message, not the announcements entry
        assertEquals(View.GONE, list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.layout_notif).getVisibility());
    }

    @Test
    public void orderPushShowsANotificationWhoseConfirmConfirmsTheOrder() throws Exception {
        push(orderPush("5001"));
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        assertEquals(1, shown.length);
        confirm(shown[0]);
        // The notification is cancelled once the server accepts the confirm.
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void eachOrderNotificationConfirmsItselfAndARefusedConfirmKeepsIt() throws Exception {
        // Two pushes for the same order id must still give two separate notifications.
        push(orderPush("5001"));
        push(orderPush("5001"));
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        assertEquals(2, shown.length);
        // each notification opens its own order
        for (StatusBarNotification one : shown) {
            // Each content intent carries its own notification id as param_nid, so the screen it
            // opens can tell which notification it came from.
            assertEquals(one.getId(), shadowOf(one.getNotification().contentIntent).getSavedIntent().getIntExtra("param_nid", -1));
        }
        confirm(shown[0]);
        // the stand-in refuses the second confirm of the same order: that notification stays
        confirm(shown[1]);
        // Comparing ids proves the notification left showing is the refused one and not the one
        // confirmed first.
        assertEquals(shown[1].getId(), notifications.getActiveNotifications()[0].getId());
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void openedNotificationOpensItsPageInTheAppOrShowsTheMessage() throws Exception {
        Robolectric.buildActivity(GuideActivity.class).setup(); // the app is in the foreground
        // Same order extras, but as an opened notification: the url from the JSON goes to
        // HomeActivity as param_url.
        push(orderPush("5001").setAction(JPushInterface.ACTION_NOTIFICATION_OPENED));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("https://merchant-h5.example/order", home.getStringExtra("param_url"));
        // With no JSON url in the extras, the notification's title and alert text are shown as a
        // message instead.
        push(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "结算通知").putExtra(JPushInterface.EXTRA_ALERT, "4月货款已结算"));
        Intent message = shadowOf(app).getNextStartedActivity();
        // The check goes through the package manager, so it holds whether the intent names the
        // detail screen directly or resolves to it.
        assertEquals(MessageDetailActivity.class.getName(), app.getPackageManager().resolveActivity(message, 0).activityInfo.name);
        Activity detail = Robolectric.buildActivity(MessageDetailActivity.class, message).setup().get();
        assertEquals("4月货款已结算", ((TextView) detail.findViewById(R.id.message_detail_txt_content)).getText().toString());
    }

    @Test
    public void pushRegistrationIsReportedForTheMerchant() throws Exception {
        push(new Intent(JPushInterface.ACTION_REGISTRATION_ID)
                .putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-0042"));
        // The receiver reports the registration id to the server in the background; this polls the
        // server's records until it appears.
        await(() -> admin("records?kind=pushBindings").contains("reg-0042"));
    }

    @Test
    public void guideTurnsItsThreePagesAndTheLastOneEndsIt() throws Exception {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        // Index 2 is the last of the three guide pages.
        pager.setCurrentItem(2);
        // Idling lets the page-change callback update the indicator images.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView third = guide.findViewById(R.id.guide_indicator_img3);
        assertEquals(R.drawable.guide_indicator_selected, shadowOf(third.getDrawable()).getCreatedFromResId());
        ((ViewGroup) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView()).getChildAt(1).performClick();
        // The click above hits the second child of the last page's root view, which ends the guide
        // by finishing with RESULT_OK.
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
    }

    @Test
    public void merchantQrCodeHoldsTheMerchantsPageAndNeedsTheMerchantNo() throws Exception {
        AmpsApplication.setMerchantNo(null);
        // Without a merchant number the screen finishes right in onCreate and shows a toast
        // instead of a code.
        assertTrue(Robolectric.buildActivity(MerchantQRCodeActivity.class).setup().get().isFinishing());
        assertEquals("未获取到商家信息~", ShadowToast.getTextOfLatestToast());
        AmpsApplication.setMerchantNo("M440300001");
        ImageView code = Robolectric.buildActivity(MerchantQRCodeActivity.class).setup().get().findViewById(R.id.merchant_qrcode_img_code);
        // The code bitmap is set on the image view only after background work, so the drawable
        // type is polled.
        await(() -> code.getDrawable() instanceof BitmapDrawable);
        Bitmap qr = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // RGBLuminanceSource takes width, height and row-major ARGB pixels, so the array holds
        // width times height ints.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns the pixels black and white for QRCodeReader. The decoded text must
        // be the merchant page with merchantNo equal to the number set above.
        assertEquals("http://weixin.shop-service.example/AmpsMerchant/Merchant/Index?merchantNo=M440300001", new QRCodeReader().decode(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }
}
