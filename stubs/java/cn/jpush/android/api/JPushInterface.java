/*
 * A stand-in for the JPush client SDK's cn.jpush.android.api.JPushInterface (the SDK is not served
 * here): only the members the app calls. It keeps this device's push tags in SharedPreferences and,
 * like the SDK, reports each sequence-numbered tag operation by broadcasting
 * cn.jpush.android.intent.RECEIVE_MESSAGE to the app's JPushMessageReceiver.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JPushInterface {

    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
    public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

    /** The action the SDK uses to hand operation results to JPushMessageReceiver. */
    static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";

    /** JPush error codes: 6002 timed out (here: init was never called), 6005 a tag is not valid. */
    static final int ERROR_TIMEOUT = 6002;
    static final int ERROR_INVALID_TAG = 6005;

    /** A tag is 1-40 letters, digits, _ + - @ # or Chinese characters. */
    private static final Pattern TAG = Pattern.compile("[\\w+\\-@#\\u4e00-\\u9fa5]{1,40}");

    private static boolean initialized;

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void clearNotificationById(Context context, int notificationId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    }

    /** Replaces this device's tags; the result goes to JPushMessageReceiver.onTagOperatorResult. */
    public static void setTags(Context context, int sequence, Set<String> tags) {
        report(context, sequence, replaceTags(context, tags));
    }

    /** Removes all of this device's tags; reported like setTags. */
    public static void cleanTags(Context context, int sequence) {
        report(context, sequence, replaceTags(context, new HashSet<String>()));
    }

    /** The older form: the result comes to the callback on the main thread. */
    public static void setTags(Context context, final Set<String> tags, final TagAliasCallback callback) {
        final int code = replaceTags(context, tags);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.gotResult(code, null, tags);
            }
        });
    }

    /** The tags this device holds now. */
    static Set<String> getTags(Context context) {
        return new HashSet<>(prefs(context).getStringSet("tags", new HashSet<String>()));
    }

    private static int replaceTags(Context context, Set<String> tags) {
        if (!initialized) return ERROR_TIMEOUT;
        for (String tag : tags) {
            if (tag == null || !TAG.matcher(tag).matches()) return ERROR_INVALID_TAG;
        }
        prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
        return 0;
    }

    private static void report(Context context, int sequence, int errorCode) {
        String pkg = context.getPackageName();
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE)
                .addCategory(pkg)
                .setPackage(pkg)
                .putExtra("op", "tag")
                .putExtra("sequence", sequence)
                .putExtra("errorCode", errorCode)
                .putExtra("tags", getTags(context).toArray(new String[0])));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush-stand-in", Context.MODE_PRIVATE);
    }
}
