/*
 * Supplies request codes from one shared counter.
 */
package rx.android

//setting
object Config {
    //请求ID，通过自增获取唯一的requestCode
    val requestCode = RequestCode(1912)

    class RequestCode(private val initialValue: Int) {
        var code = initialValue
        fun getAndIncrement(): Int {
            // The highest code returned is 10000; the call after that returns the initial value
            // again.
            if (code > 10000) {
                code = initialValue
            }
            return code++
        }
    }
}
