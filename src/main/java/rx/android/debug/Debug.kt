/*
 * Global switch and default tag read by the logging helpers and LogFile.
 */
package rx.android.debug

object Debug {
    var enable = false
    var defaultTag = "acme"
}
