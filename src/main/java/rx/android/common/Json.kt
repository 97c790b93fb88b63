/*
 * Converts between JSON strings and objects through one shared Gson instance; a null string gives
 * null.
 */
package rx.android.common

import com.google.gson.Gson

val gson = Gson()


inline fun <reified T> String?.json():T?{
    return if (this==null)
        null
    else
        gson.fromJson(this,T::class.java)
}

fun Any.toJson():String{
    return gson.toJson(this)
}
