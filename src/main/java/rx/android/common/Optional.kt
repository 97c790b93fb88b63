package rx.android.common

/**
 * Lets any value be wrapped with a postfix call, as in x.optional().
 */
fun <T : Any> T?.optional(): Optional<T> = Optional.of(this)

/**
 * Holds a value that may be null, so it can travel through Rx streams (which refuse null).
 */
class Optional<T>(val value: T?) {
    val isNotNull get() = value != null

    fun isNull() = value == null

    companion object {
        @JvmStatic
        fun <T> of(value: T?) = Optional(value)
    }
}
