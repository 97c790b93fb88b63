/*
 * Formats yuan amounts, masks phone numbers, and turns millisecond durations and second-based
 * epoch times into display strings. Each of the four date formatters is created by its method on
 * first use and then kept for every later call.
 */
package cn.com.syrazo.appupdate.util

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale
import kotlin.math.max

object FormatUtils {

    private var yyyyMMdd: SimpleDateFormat? = null
    private var yyyyMMddHHmmss: SimpleDateFormat? = null
    private var yyyyMMddHHmmssHyphen: SimpleDateFormat? = null
    private var yyyyMMddHHmmHyphen: SimpleDateFormat? = null

    fun getCurrency(amount: Double): String {
        return "¥" + getCurrencyNoSymbol(amount)
    }

    fun getCurrencyNoSymbol(amount: Double): String {
        val currencyFormat = NumberFormat.getCurrencyInstance(Locale.CHINA)
        currencyFormat.isGroupingUsed = false
        currencyFormat.currency = Currency.getInstance("CNY")
        currencyFormat.maximumFractionDigits = 2
        currencyFormat.minimumFractionDigits = 2
        val result = currencyFormat.format(amount)
        // The amount is formatted with two decimals and no grouping, then everything before the
        // first digit, the currency symbol, is dropped, so 1234.5 gives 1234.50. Output with no
        // digit yields "0.00".
        return if (getNumberStartIndex(result) != -1) {
            result.substring(getNumberStartIndex(result))
        } else {
            "0.00"
        }
    }

    /**
     * Returns the index of the first ASCII digit, or -1 when there is none.
     */
    private fun getNumberStartIndex(number: String): Int {
        var i = 0
        val len = number.length
        while (i < len) {
            val c = number[i]
            /*
           Check to see if the character ascii is in the range of 0-9
         */
            if ('0' <= c && '9' >= c) {
                return i
            }
            i++
        }
        return -1
    }

    fun getHiddenPhone(phone: String?): String? {
        // Keeps the first three characters and everything from index 7 on, masking indices 3 to 6,
        // so 12345678901 becomes 123****8901. Null, or a string of 7 characters or fewer, comes
        // back unchanged.
        if (null != phone && phone.length > 7) {
            return phone.substring(0, 3) + "****" +
                    phone.substring(7, phone.length)

        }
        return phone
    }

    /*
    * 格式化倒计时
    * */
    fun formatCountDownTime(timeInMilliSeconds: Long): String {
        var time: Long
        var hh: Long = 0
        var min: Long = 0
        var sec: Long

        time = timeInMilliSeconds / 1000
        val day = 24 * 60 * 60.toLong()

        val hour = 60 * 60.toLong()

        val minute = 60.toLong()
        // Whole days are removed and not shown, so 90061000 ms (1 day, 1 h, 1 min, 1 s) gives
        // 01:01:01.
        if (time >= day) {
            val dd = time / day
            time -= dd * day
        }

        if (time >= hour) {
            hh = time / hour
            time -= hh * hour
        }

        if (time >= minute) {
            min = time / minute
            time -= min * minute
        }
        // Negative input skips every branch above and comes out as 00:00:00.
        sec = max(0L, time)

        return String.format(Locale.CHINA, "%02d:%02d:%02d", hh, min, sec)
    }

    /*
    * 格式化日期时间
    * */
    fun formatDateAndTime(unixEpochTime: Long): String {
        if (yyyyMMddHHmmss == null) {
            yyyyMMddHHmmss = SimpleDateFormat("yyyy.MM.dd HH:mm:ss",
                Locale.CHINA)
        }
        // The input is in seconds, hence the multiplication by 1000. The output uses the device's
        // default time zone.
        return yyyyMMddHHmmss!!.format(Date(unixEpochTime * 1000))
    }

    fun formatDateAndTimeHyphen(unixEpochTime: Long): String {
        if (yyyyMMddHHmmssHyphen == null) {
            yyyyMMddHHmmssHyphen = SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.CHINA)
        }
        return yyyyMMddHHmmssHyphen!!.format(Date(unixEpochTime * 1000))
    }

    fun formatDateWithHourAndMinute(unixEpochTime: Long): String {
        if (yyyyMMddHHmmHyphen == null) {
            yyyyMMddHHmmHyphen = SimpleDateFormat("yyyy-MM-dd HH:mm",
                Locale.CHINA)
        }
        return yyyyMMddHHmmHyphen!!.format(Date(unixEpochTime * 1000))
    }

    /*
    * 格式化日期
    * */
    fun formatDate(unixEpochTime: Long): String {
        if (yyyyMMdd == null) {
            yyyyMMdd = SimpleDateFormat("yyyy.MM.dd", Locale.CHINA)
        }
        return yyyyMMdd!!.format(Date(unixEpochTime * 1000))
    }

}
