/*
 * Computes fingerprints of the app's own signing certificates. signatures() reads the signatures
 * of the context's package, and md5, sha1 and sha256 feed the bytes of every signature, in array
 * order, into one digest. That digest is rendered as colon-separated uppercase hex, and any
 * exception on that path gives an empty string.
 */
package rx.android.debug

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import java.security.MessageDigest

private val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

/**
 * Each byte becomes two uppercase hex digits followed by a colon, and the trailing colon is
 * dropped; for example, bytes 0x0A and 0xFF give "0A:FF".
 */
internal fun ByteArray.toHexString(): String {
    val builder = StringBuilder()
    var aux: Int
    this.forEach {
        // Infix calls group left to right, so this is (byte and 0xF0) shr 4, the high nibble;
        // masking first discards the sign extension of negative bytes.
        aux = it.toInt() and 0xF0 shr 4
        builder.append(HEX_DIGITS[aux])
        aux = it.toInt() and 0x0F
        builder.append(HEX_DIGITS[aux])
        builder.append(":")
    }
    builder.deleteCharAt(builder.length - 1)
    return builder.toString()
}

fun Array<Signature>.md5(): String =
        try {
            val digest = MessageDigest.getInstance("MD5")
            // All signatures go into one digest, so several signers yield a single hash over their
            // concatenated bytes.
            forEach { sig ->
                digest.update(sig.toByteArray())
            }
            digest.digest().toHexString()

        } catch (e: Exception) {
            ""
        }

fun Array<Signature>.sha1(): String =
        try {
            val digest = MessageDigest.getInstance("SHA-1")
            forEach { sig ->
                digest.update(sig.toByteArray())
            }
            digest.digest().toHexString()

        } catch (e: Exception) {
            ""
        }

fun Array<Signature>.sha256(): String =
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            forEach { sig ->
                digest.update(sig.toByteArray())
            }
            digest.digest().toHexString()

        } catch (e: Exception) {
            ""
        }

fun Context.signatures(): Array<Signature> =
        packageManager
                .getPackageInfo(applicationContext.packageName, PackageManager.GET_SIGNATURES)
                .signatures
