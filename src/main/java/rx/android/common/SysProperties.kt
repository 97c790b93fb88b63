/*
 * Reads an Android system property by running the getprop command and taking the first line of its
 * output. The default is returned when the command produces no line or anything throws.
 */
package rx.android.common

import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 获起系统属性
 */
object SysProperties {

    private val getProp: (key: String, def: String) -> String by lazy {
        return@lazy f@{ key: String, def: String ->
            var value = def
            try {
                val process = Runtime.getRuntime().exec("getprop $key")
                // readLine returns null when there is no output, and the elvis then falls back to
                // def.
                value = BufferedReader(InputStreamReader(process.inputStream), 1024)
                        .use {
                            // The reader is closed whether or not readLine succeeds.
                            it.readLine()
                        } ?: def
                process.destroy()
            } catch (e: Exception) {
            }
            value
        }
    }

    fun get(key: String, def: String = ""): String {
        return getProp(key, def)
    }
}
