/*
 * Tests the WebActivity container. Its WebViewClient catches special URLs, such as action hosts
 * and tel:, and turns them into calls, new screens, photo and video capture, scanning, signing and
 * label printing. It hands results back to the page by loading javascript: URLs. Helpers open the
 * container through WebActivity.launch, turn each recorded intent into the next built screen, feed
 * URLs to shouldOverrideUrlLoading and read the last loaded URL. Robolectric records started
 * activities without running them, so each child screen's result is passed back by hand with
 * receiveResult. The announcements page and a demo page with a prompt-based bridge are covered
 * too.
 */
package com.telvoto.telvoto.merchant.oldscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.gprinter.service.GpPrintService;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.telvoto.telvoto.merchant.AmpsApplication;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.WelcomeActivity;
import com.telvoto.telvoto.merchant.engin.SignaturepadActivity;
import com.telvoto.telvoto.merchant.engin.bluetoothprinter.BluetoothListActivity;
import com.telvoto.telvoto.merchant.engin.qrcode.qrcodereaderview.QRCodeReadActivity;
import com.telvoto.telvoto.merchant.home.PhoneRecycleTagPrinterActivity;
import com.telvoto.telvoto.merchant.more.TelvotoNotifActivity;
import com.telvoto.telvoto.merchant.more.WebActivity;
import com.telvoto.telvoto.merchant.util.activity.SmallVedioRecordActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The old web container's page actions and the screens they open, the announcements page and the web demo. */
@RunWith(RobolectricTestRunner.class)
public class OldWebTest {

    @Before
    public void signedInAsMerchant() throws Exception {
        // Resets the local server and signs in the same merchant as OldScreensTest.
        new OldScreensTest().signedInAsMerchant();
    }

    /** The container opened on a page as its callers open it (launch from another screen). */
    static WebActivity open(String url) {
        // A plain Activity acts as caller, so the startActivity in launch is recorded on its
        // shadow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WebActivity.launch("合同", url, caller);
        // The first argument to launch is the page title.
        return next(caller, WebActivity.class);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // screen started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Fails unless the intent targets type, then builds and sets up that screen from the same
        // intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static WebView web(Activity page) {
        // The announcements screen also uses the home_webview id, so these helpers work for it
        // too.
        return page.findViewById(R.id.home_webview);
    }

    /** The page goes to url, as a link or its script would. */
    static boolean act(Activity page, String url) {
        // True means the app handled the URL itself; false leaves it to the WebView to load.
        return shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), url);
    }

    static String lastUrl(Activity page) {
        // This includes the javascript: URLs the screens load to call page functions, which is how
        // results are checked.
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    /** What the camera app writes to the file the request names. */
    static void capture(Activity app, Intent request) throws Exception {
        // Writes an 8 by 8 PNG under the last path segment of EXTRA_OUTPUT in the app's external
        // files directory. This works only when the requested file sits directly in that
        // directory.
        Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(new File(app.getExternalFilesDir(null), out.getLastPathSegment()))) {
            // PNG is lossless, so the quality value 100 has no effect.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }

    @Test
    public void pageActionsCallOpenHelpGoBackAndLogOut() {
        WebActivity page = open("https://merchant-h5.example/");
        assertEquals("https://merchant-h5.example/", lastUrl(page));
        // An ordinary page URL is not intercepted.
        assertFalse(act(page, "https://merchant-h5.example/orders"));
        // tel: URLs are handled by starting ACTION_VIEW with the same URI.
        assertTrue(act(page, "tel:4008001234"));
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:4008001234", call.getDataString());
        // The help URL opens a second container on a bundled asset page; idling runs anything the
        // handler posted.
        act(page, "https://merchant-h5.example/Merchant/WithdrawDepositHelperPage");
        shadowOf(Looper.getMainLooper()).idle();
        WebActivity help = next(page, WebActivity.class);
        assertEquals("file:///android_asset/www/qa_cashout.html", lastUrl(help));
        act(help, "http://Action.BackToApp/");
        assertTrue(help.isFinishing());
        // Login timeout clears the current user, shows a toast, starts the welcome screen with
        // isLoginTimeout set and finishes the page.
        act(page, "http://action.logintimeout/");
        Intent welcome = shadowOf(page).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertTrue(welcome.getBooleanExtra("isLoginTimeout", false));
        assertNull(AmpsApplication.getCurrentUser());
        assertEquals("登录超时，尝试重新登录!", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void photoGoesToThePageAndARecordedVideoIsUploadedAndPlayed() throws Exception {
        WebActivity page = open("https://merchant-h5.example/claim");
        // The param value is passed back as the second argument of uploadfile_image.
        act(page, "http://Action.ClaimMerchantUploadFile.TakePhoto?param=idcard");
        Intent camera = shadowOf(page).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        capture(page, camera);
        // The result carries no data; the photo is read from the file named in the request.
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        // The first argument must be a non-empty run of base64 characters, escaped slashes or @,
        // so the photo is sent inline. The assertion message is the URL itself.
        assertTrue(lastUrl(page), lastUrl(page).matches("javascript:uploadfile_image\\(\"[A-Za-z0-9+\\\\/=@]+\",\"idcard\"\\)"));
        // the page shows the photo in a layer: back closes the layer
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:closeLayer()", lastUrl(page));

        act(page, "http://action.uploadfile/");
        // The video upload action first opens the recorder screen, which asks the camera app for a
        // video.
        Intent record = shadowOf(page).getNextStartedActivity();
        SmallVedioRecordActivity recorder = Robolectric.buildActivity(SmallVedioRecordActivity.class, record).setup().get();
        Intent video = shadowOf(recorder).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        capture(recorder, video);
        shadowOf(recorder).receiveResult(video, Activity.RESULT_OK, null);
        assertTrue(recorder.isFinishing());
        // The recorder's result goes back to the page, which uploads the file and then loads
        // uploadfile_video with the server's URL, slashes escaped.
        shadowOf(page).receiveResult(record, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        OldScreensTest.await(() -> "javascript:uploadfile_video(\"https:\\/\\/h5.shop.example\\/upload\\/m1-1.mp4\")".equals(lastUrl(page)));
        // The recorded file is played through the app's FileProvider authority, so a content URI
        // is passed instead of a file path.
        assertTrue(act(page, "http://action.viewvideo/"));
        Intent play = shadowOf(page).getNextStartedActivity();
        assertEquals("video/mp4", play.getType());
        assertEquals("content://com.telvoto.telvoto.merchant.provider/apk/" + new File(SmallVedioRecordActivity.videoPath).getName(), play.getDataString());
        // This action plays a fixed file, authPreview.mp4, from the same provider.
        assertTrue(act(page, "http://action.validatephonevideo/"));
        assertEquals("content://com.telvoto.telvoto.merchant.provider/storage/authPreview.mp4", shadowOf(page).getNextStartedActivity().getDataString());
        // an upload the server refuses (no such merchant) is told to the person
        AmpsApplication.setMerchantId("m9");
        // With merchant id m9 the server refuses the upload, so the whole record flow runs again
        // to reach that reply.
        act(page, "http://action.uploadfile/");
        Intent again = shadowOf(page).getNextStartedActivity();
        SmallVedioRecordActivity second = Robolectric.buildActivity(SmallVedioRecordActivity.class, again).setup().get();
        Intent retake = shadowOf(second).getNextStartedActivity();
        capture(second, retake);
        shadowOf(second).receiveResult(retake, Activity.RESULT_OK, null);
        shadowOf(page).receiveResult(again, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        // The refusal arrives after a background upload, so the toast is polled.
        OldScreensTest.await(() -> "视频上传失败！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scannedEvidenceCodeLoadsAndTheSignedContractUrlReturnsToThePage() throws Exception {
        WebActivity page = open("https://merchant-h5.example/contract");
        act(page, "http://action.scancodes/");
        Intent scanRequest = shadowOf(page).getNextStartedActivity();
        QRCodeReadActivity scan = Robolectric.buildActivity(QRCodeReadActivity.class, scanRequest).setup().get();
        String evidence = "http://weixin.shop-service.example/AmpsMerchant/Insurance/MerchantEvidence?orderNo=R42";
        // Feeds a decoded QR result straight to the scan screen, skipping the camera.
        scan.barcodeResult(new BarcodeResult(new Result(evidence, null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(page).receiveResult(scanRequest, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        // A valid evidence URL is loaded in the page as is.
        assertEquals(evidence, lastUrl(page));
        // A result with another URL is rejected with a toast.
        shadowOf(page).receiveResult(scanRequest, Activity.RESULT_OK, new Intent().setData(Uri.parse("https://other.example/")));
        assertEquals("无效二维码", ShadowToast.getTextOfLatestToast());

        act(page, "http://Action.SignMerchantContract/");
        Intent signRequest = shadowOf(page).getNextStartedActivity();
        SignaturepadActivity pad = Robolectric.buildActivity(SignaturepadActivity.class, signRequest).setup().get();
        // The pad layout's child 0 is the drawing view and child 1 the button bar; button index 1
        // submits. These indexes follow the layout's order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) layout.getChildAt(1);
        // Submitting an empty pad only shows a toast.
        buttons.getChildAt(1).performClick();
        assertEquals("请先签名", ShadowToast.getTextOfLatestToast());
        long now = SystemClock.uptimeMillis();
        // A down at (10,10) and a move to (80,40) draw a stroke, so the next submit goes through.
        layout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 80, 40, 0));
        buttons.getChildAt(1).performClick();
        // The pad finishes after its upload; its result then carries the URL handed to
        // setContractSignUrl.
        OldScreensTest.await(pad::isFinishing);
        shadowOf(page).receiveResult(signRequest, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertEquals("javascript:setContractSignUrl(\"https:\\/\\/h5.shop.example\\/upload\\/m1-1.png\")", lastUrl(page));
    }

    @Test
    public void recycleTagIsPrintedOnThePrinterConnectedFromTheBluetoothList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A real GpPrintService is built, and its binder is registered so the tag screen's
        // bindService connects to it. getSentCommands(0) later reads what it was sent for printer
        // 0.
        GpPrintService printer = Robolectric.buildService(GpPrintService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GpPrintService.class), printer.onBind(new Intent()));
        // Granted up front so the Bluetooth list screen's permission check passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("GP-3120");
        // One bonded, named printer is all the list screen has to show.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        WebActivity page = open("https://merchant-h5.example/recycle");
        // The order fields travel URL-encoded in the query, separated by '|'; the first, the phone
        // model, is shown on the tag screen.
        act(page, "http://action.recyclemerchantorderprint/?" + URLEncoder.encode("iPhone 8|M440300001|356938035643809|R-42", "UTF-8"));
        PhoneRecycleTagPrinterActivity tag = next(page, PhoneRecycleTagPrinterActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("品牌型号:iPhone 8", ((TextView) tag.findViewById(R.id.txt_phoneModel)).getText().toString());
        // Before a printer is picked the status text reports no connection.
        assertEquals("未连接打印设备，请打开蓝牙，连接打印机", ((TextView) tag.findViewById(R.id.txt_statue)).getText().toString());
        tag.findViewById(R.id.txt_printer).performClick();
        Intent listRequest = shadowOf(tag).getNextStartedActivity();
        BluetoothListActivity list = Robolectric.buildActivity(BluetoothListActivity.class, listRequest).setup().get();
        // Idling lets the list screen fill its list; the click at position 1 then picks the bonded
        // printer.
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) list.findViewById(R.id.listView)).performItemClick(null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
        // The result carries no data; the tag screen then shows the connected printer's name.
        shadowOf(tag).receiveResult(listRequest, shadowOf(list).getResultCode(), null);
        assertEquals("GP-3120", ((TextView) tag.findViewById(R.id.txt_printer)).getText().toString());

        // Printing sends the whole label as one command buffer. It is in the TSPL label language:
        // a 50 by 30 mm label, then a bitmap at dot 12,20, 45 bytes (360 dots) wide, ending with a
        // print and a beep.
        tag.findViewById(R.id.btn_print).performClick();
        assertEquals("已向打印机发送指令，正在打印", ShadowToast.getTextOfLatestToast());
        List<byte[]> sent = printer.getSentCommands(0);
        assertEquals(1, sent.size());
        // ISO-8859-1 maps each byte to one char, so the binary bitmap data survives and the prefix
        // and suffix checks compare bytes exactly.
        String label = new String(sent.get(0), StandardCharsets.ISO_8859_1);
        assertTrue(label.startsWith("SIZE 50 mm,30 mm\r\nDIRECTION 1,0\r\nREFERENCE 0,0\r\nSET TEAR ON\r\nCLS\r\nBITMAP 12,20,45,"));
        assertTrue(label.endsWith("PRINT 1,1\r\nSOUND 2,100\r\n"));
    }

    @Test
    public void announcementsPageLoadsAndItsBackActionCloses() {
        TelvotoNotifActivity notices = Robolectric.buildActivity(TelvotoNotifActivity.class).setup().get();
        // The announcements screen loads its list page on create.
        assertEquals("https://notice.merchant-portal.example/AmpsMerchant/Merchant/AppAnnouncementList", lastUrl(notices));
        // The back action from that page finishes the screen.
        act(notices, "http://Action.BackToNotification/");
        assertTrue(notices.isFinishing());
    }

    @Test
    public void demoPageLoadsTestHtmlAndItsBridgeCallsReachTheHost() {
        // A different class with the same simple name, so it is written out in full.
        com.telvoto.telvoto.merchant.engin.web.WebActivity demo = Robolectric.buildActivity(com.telvoto.telvoto.merchant.engin.web.WebActivity.class).setup().get();
        // The WebView is the content root's only child.
        WebView view = (WebView) ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/test.html", shadowOf(view).getLastLoadedUrl());
        // Reaching progress 100 loads a javascript: URL that installs the bridge object on the
        // page's window.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("w.HostApp=o"));
        // The receiver does nothing; only the stored answer string is read.
        JsPromptResult answer = new JsPromptResult(result -> { });
        // The prompt text is a JSON call: method add with two numeric arguments, 1 and 2.
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/test.html",
                "{\"method\":\"add\",\"types\":[\"N\",\"N\"],\"args\":[1,2]}", "", answer);
        // The host answers through the prompt with JSON: code 200 and result 3, the sum of the
        // arguments.
        assertEquals("{\"code\": 200, \"result\": 3}", answer.getStringResult());
    }
}
