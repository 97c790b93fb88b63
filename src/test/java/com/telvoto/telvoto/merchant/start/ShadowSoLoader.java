package com.telvoto.telvoto.merchant.start;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of Fresco's SoLoader: the host has no native library folder (ApplicationInfo.nativeLibraryDir
 * is null, so SoLoader.init throws), and the app's .so files can't load on the JVM; SoLoader starts in its own
 * test mode instead, so Fresco.initialize in the app's start-up runs.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(Context context, int flags) {
        SoLoader.setInTestMode();
    }
}
