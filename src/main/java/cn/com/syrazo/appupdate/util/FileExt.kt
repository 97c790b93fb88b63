package cn.com.syrazo.appupdate.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider

import java.io.File

fun Context.getUri(file: File): Uri {
    var uri: Uri
    if (Build.VERSION.SDK_INT < 24) {
        uri = Uri.fromFile(file)
    } else {
        val ctx: Context = applicationContext
        uri = FileProvider.getUriForFile(
            this,
            ctx.packageName + ".provider", file
        )
    }
    return uri
}
