package rx.android.common

/**
 * Lets any value be wrapped with a postfix call, as in x.optional().
 */
fun <T> T.optional() = Optional.of(this)
