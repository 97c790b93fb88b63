/*
 * Writes an image from a Bitmap, a byte array or an InputStream into the DCIM/Camera folder and
 * reports the result as an Observable. Each saveImage emits one Optional, holding the file on
 * success or empty on any exception, and then completes. The write runs on the subscribing thread.
 * The media-registration step runs on the io scheduler, and results reach subscribers on the main
 * thread.
 */
package com.telvoto.telvoto.merchant.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import rx.android.common.Optional
import rx.android.common.optional

/**
 * Built once when the file is first loaded. The trailing separator lets callers append a bare file
 * name.
 */
private val path = Environment.getExternalStorageDirectory().path + File.separator +
        Environment.DIRECTORY_DCIM + File.separator + "Camera" + File.separator

fun Context.saveImage(bitmap: Bitmap, name: String): Observable<Optional<File>> =
        Observable.create<Optional<File>> {
            try {
                val file = File(path + name)
                // PNG is lossless, so the quality value 90 has no effect on the output.
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 90, it) }
                it.onNext(file.optional())
            } catch (e: Exception) {
                // Any failure, such as a missing folder or no write permission, becomes an empty
                // Optional, so subscribers never receive onError from the write.
                it.onNext(Optional<File>(null))
            }

            it.onComplete()
        }.observeOn(Schedulers.io()).map {
            if (it.isNotNull)
                notifyMedia(it.value!!)
            it
        }.observeOn(AndroidSchedulers.mainThread())

fun Context.saveImage(byteArray: ByteArray, name: String): Observable<Optional<File>> =
        Observable.create<Optional<File>> {
            try {
                // Only this overload appends an extension: name "qr" becomes
                // ".../DCIM/Camera/qr.png". The other overloads use the name exactly as given.
                val file = File(path + name + ".png")
                FileOutputStream(file).use { it.write(byteArray) }
                it.onNext(file.optional())
            } catch (e: Exception) {
                it.onNext(Optional<File>(null))
            }

            it.onComplete()
        }.observeOn(Schedulers.io()).map {
            if (it.isNotNull)
                notifyMedia(it.value!!)
            it
        }.observeOn(AndroidSchedulers.mainThread())

fun Context.saveImage(inputStream: InputStream, name: String): Observable<Optional<File>> =
        Observable.create<Optional<File>> {
            try {
                val file = File(path + name)
                FileOutputStream(file).use { stream ->
                    inputStream.copyTo(stream)
                    // The caller's stream is closed here after a successful copy. If the copy
                    // throws, this line does not run.
                    inputStream.close()
                }
                it.onNext(file.optional())
            } catch (e: Exception) {
                it.onNext(Optional<File>(null))
            }

            it.onComplete()
        }.observeOn(Schedulers.io()).map {
            if (it.isNotNull)
                notifyMedia(it.value!!)
            it
        }.observeOn(AndroidSchedulers.mainThread())

fun Context.notifyMedia(file: File) {
    // Adds the image to the MediaStore, then broadcasts a scan request so the media scanner
    // indexes the file at its path.
    MediaStore.Images.Media.insertImage(contentResolver, file.path, file.name, null)

    val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
    intent.data = Uri.fromFile(file)
    sendBroadcast(intent)
}
