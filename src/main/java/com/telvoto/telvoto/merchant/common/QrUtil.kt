/*
 * Renders a string as a QR-code bitmap of the requested pixel size, returning null if ZXing
 * reports a WriterException.
 */
package com.telvoto.telvoto.merchant.common

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

object QrUtil {
    fun encode(msg: String, width: Int, height: Int): Bitmap? {
        try {
            val bitMatrix = MultiFormatWriter().encode(msg, BarcodeFormat.QR_CODE, width, height, null)
            return BarcodeEncoder().createBitmap(bitMatrix)
        } catch (e: WriterException) {
            // Only WriterException is caught; any other exception reaches the caller.
            e.printStackTrace()
        }
        return null
    }
}
