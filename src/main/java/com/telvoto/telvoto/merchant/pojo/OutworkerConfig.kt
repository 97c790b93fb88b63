/*
 * Holds an hour window and a list of weekdays, and checks whether the current local time falls
 * inside both. For example, start 9 and end 18 accept hours 9 through 17 on any listed day.
 */
package com.telvoto.telvoto.merchant.pojo

import java.io.Serializable
import java.util.Calendar

class OutworkerConfig(val start:Int,val end:Int,val days:Array<Int>):Serializable{
    override fun toString(): String {
        return "OutworkerConfig(start=$start, end=$end, days=${days.contentToString()})"
    }

    // Hour must lie in [start, end); days are 0-based from Sunday, hence DAY_OF_WEEK - 1
    fun isInTime():Boolean = (start until end).contains(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))&&days.contains(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)-1)

    /**
     * Kotlin arrays compare by reference, so equals and hashCode use contentEquals and
     * contentHashCode to keep configs with the same days equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OutworkerConfig

        if (start != other.start) return false
        if (end != other.end) return false
        if (!days.contentEquals(other.days)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = start
        result = 31 * result + end
        result = 31 * result + days.contentHashCode()
        return result
    }

}
