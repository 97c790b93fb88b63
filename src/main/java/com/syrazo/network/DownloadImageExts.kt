/*
 * Saves an image under a target directory and reports the saved File wrapped in an Optional.
 * downloadImage picks the loader by URL prefix: an http(s) URL is fetched over OkHttp on the io
 * scheduler, and a data URI is decoded from Base64 on the subscribing thread. Any other input, a
 * failed match or a non-200 reply emits an empty Optional.
 */
package com.syrazo.network

import android.util.Base64
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.android.common.Optional
import java.io.File

/**
 * One client is shared by all network downloads so connections are pooled.
 */
private val client = OkHttpClient.Builder().build()

fun downloadImage(url: String, toPath: String): Observable<Optional<File>> {
    return when {
        url.startsWith("http") -> downloadNetworkImage(url, toPath)
        url.startsWith("data:image/") -> downloadBase64Image(url, toPath)
        else -> Observable.just(Optional.of(null))
    }
}

fun downloadNetworkImage(url: String, toPath: String): Observable<Optional<File>> {
    return Observable.create<Response> {
        val request = Request.Builder().get().url(url).build()
        it.onNext(client.newCall(request).execute())
        it.onComplete()
    }
        .subscribeOn(Schedulers.io())
        .map {
            if (it.code() == 200) {
                val body = it.body()!!
                // The name is the current millis plus the Content-Type subtype, so image/png
                // becomes "<millis>.png".
                val file = File("$toPath/${System.currentTimeMillis()}.${body.contentType()?.subtype()}")
                file.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
                return@map Optional.of(file)
            } else {
                it.close()
                return@map Optional<File>(null)
            }
        }
        .subscribeOn(Schedulers.io())
}

fun downloadBase64Image(data: String, toPath: String): Observable<Optional<File>> {
    return Observable.create<Optional<File>> {
        // Group 1 is the format used as file extension, group 2 the Base64 payload;
        // "data:image/jpeg;base64,..." writes a .jpeg file.
        val pattern = """data:image/([^/\\]*);base64,(.*)"""
        // Input that does not match emits an empty Optional and completes without writing
        // anything.
        val groups = Regex(pattern).find(data) ?: run {
            it.onNext(Optional.of(null))
            it.onComplete()
            return@create
        }
        val bytes = Base64.decode(groups.groups[2]!!.value, Base64.DEFAULT)
        val file = File("$toPath/${System.currentTimeMillis()}.${groups.groups[1]!!.value}")
        file.outputStream().use { out -> out.write(bytes) }
        it.onNext(Optional.of(file))
        it.onComplete()
    }
}
