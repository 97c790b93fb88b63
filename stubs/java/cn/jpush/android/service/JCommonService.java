/*
 * A stand-in for the JPush client SDK's cn.jpush.android.service.JCommonService (the SDK is not
 * served here): the service the app subclasses so the SDK can run in its process; nothing binds.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
