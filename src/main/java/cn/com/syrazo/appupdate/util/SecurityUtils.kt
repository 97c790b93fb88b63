/*
 * Produces Base64 strings for request signing and encryption: an HMAC-SHA1 signature of a string
 * under a key, a login signature built from a username and an MD5-salted password, and a DES-CBC
 * ciphertext. signForUsernameAndPassword passes the output of md5 into generateSign, so its result
 * is an HMAC keyed by offset. On the caught checked exceptions the methods print the stack trace
 * and return an empty string, and callers can detect failure only by that empty value.
 */
package cn.com.syrazo.appupdate.util

import android.util.Base64

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecurityUtils {
    /**
     * Used both as the key spec algorithm and as the Mac name, so it must stay a name
     * Mac.getInstance accepts, or generateSign returns an empty string.
     */
    private var ALGORITHM = "HmacSHA1"

    /**
     * Uses the UTF-8 bytes of key and input; NO_WRAP keeps the output on one line, so the 20-byte
     * HMAC-SHA1 always becomes a 28-character string.
     */
    fun generateSign(input: String, key: String): String {
        try {
            // Get an hmac_sha1 key from the raw key bytes
            val signingKey = SecretKeySpec(key.toByteArray(charset("UTF-8")), ALGORITHM)

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            val mac = Mac.getInstance(ALGORITHM)
            mac.init(signingKey)

            // Compute the hmac on input data bytes
            val rawHmac = mac.doFinal(input.toByteArray(charset("UTF-8")))
            // Encode raw bytes as Base64
            return Base64.encodeToString(rawHmac, Base64.NO_WRAP)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        }

        // Reached only after one of the caught exceptions.
        return ""
    }

    /**
     * Example: passwordOffset "ab" and password "pw" give orig "Name=<username>&Password=<32 hex
     * chars of md5("abpw")>:ab", signed with offset as the key; username and password are inserted
     * without escaping.
     */
    fun signForUsernameAndPassword(username: String, password: String, passwordOffset: String, offset: String): String {
        // 1. MD5( offset + pwd )
        val md5 = md5(passwordOffset + password)
        // 2. md5 + ":" + offset
        val pwd = "$md5:$passwordOffset"
        // 3. 构建原串：Name=xxx&Password=xxx
        val orig = "Name=$username&Password=$pwd"
        return generateSign(orig, offset)
    }

    /**
     * Returns 32 lowercase hex characters; toByteArray() with no argument uses UTF-8 in Kotlin.
     */
    private fun md5(string: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(string.toByteArray())
            val messageDigest = digest.digest()
            // Create Hex String
            val hexString = StringBuilder()
            for (digestByte in messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes "ff" and
                // not a negative value.
                var h = Integer.toHexString(0xFF and digestByte.toInt())
                // Pads single digits, so 0x0a gives "0a" and every byte adds exactly two
                // characters.
                while (h.length < 2)
                    h = "0$h"
                hexString.append(h)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return ""
    }


    /**
     * Encrypts the UTF-8 password under the key bytes with PKCS7 padding to whole 8-byte blocks: a
     * 5-byte password gives 8 bytes (12 Base64 chars), and an 8-byte password gets a full extra
     * block, giving 16 bytes (24 chars).
     */
    fun des(password: String, key: String): String {
        try {
            val transformation = "DES/CBC/PKCS7Padding"
            val cipher = Cipher.getInstance(transformation)
            val keyspec = SecretKeySpec(key.toByteArray(Charset.forName("UTF8")), transformation)
            // The IV is fixed, so the same password and key always give the same output.
            val IV = byteArrayOf(0xef.toByte(), 0x34.toByte(), 0x56.toByte(), 0x78.toByte(), 0x90.toByte(), 0xab.toByte(), 0xcd.toByte(), 0xef.toByte())
            val ivspec = IvParameterSpec(IV)
            // A key the provider rejects fails here with InvalidKeyException, so the method
            // returns an empty string.
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec)
            val encrypted = cipher.doFinal(password.toByteArray(Charset.forName("UTF8")))
            return Base64.encodeToString(encrypted, Base64.NO_WRAP)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: NoSuchPaddingException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        } catch (e: InvalidAlgorithmParameterException) {
            e.printStackTrace()
        } catch (e: BadPaddingException) {
            e.printStackTrace()
        } catch (e: IllegalBlockSizeException) {
            e.printStackTrace()
        }

        return ""
    }
}
