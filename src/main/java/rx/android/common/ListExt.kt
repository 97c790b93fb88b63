/*
 * Treats a null list as size zero, so callers need no null check.
 */
package rx.android.common

fun <T> List<T>?.size():Int = this?.size?:0
