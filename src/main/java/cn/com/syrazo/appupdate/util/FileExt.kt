/*
 * Builds a URI for a file that other apps can open: a plain file URI below Android 7.0, otherwise
 * a FileProvider URI whose authority is packageName plus ".provider", which must match a declared
 * provider.
 */
package cn.com.syrazo.appupdate.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider

import java.io.File

fun Context.getUri(file: File): Uri {
    var uri: Uri
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        uri = Uri.fromFile(file)
    } else {
        uri = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".provider", file
        )
    }
    return uri
}
