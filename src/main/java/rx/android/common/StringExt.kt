/*
 * Checks for exactly 11 digits starting with 1, and parses strings into Uri.
 */
package rx.android.common

import android.net.Uri

private val telRegex = "[1]\\d{10}".toRegex()

fun String?.isPhoneNumber(): Boolean {
    return this?.matches(telRegex) == true
}

inline fun String.toUri(): Uri {
    return Uri.parse(this)
}
