/*
 * Provides property delegates that read an Activity's intent extras: each factory pairs a key with
 * a lambda that reads that extra from the intent and passes both, with isRequired, to
 * ExtrasProperty.
 */
package rx.android.router

import android.app.Activity
import kotlin.properties.ReadOnlyProperty

fun Activity.extraString(key: String, isRequired: Boolean = false): ReadOnlyProperty<Activity, String> =
    ExtrasProperty(key, getExtraStringGetter(this), isRequired)

/**
 * getIntExtra returns defaultValue when the key is absent, so a missing int reads as 0 unless
 * another default is given.
 */
fun Activity.extraInt(key: String, defaultValue: Int = 0, isRequired: Boolean = false): ReadOnlyProperty<Activity, Int> =
    ExtrasProperty(key, extraIntGetter(defaultValue), isRequired)

private fun getExtraStringGetter(activity: Activity) =
    { key: String -> activity.intent.getStringExtra(key) }

private fun Activity.extraIntGetter(defaultValue: Int = 0) =
    { key: String -> this.intent.getIntExtra(key, defaultValue) }
