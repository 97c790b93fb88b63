/*
 * Plain JUnit checks of three rules. OutworkerConfig.isInTime tests the current hour and weekday
 * against a configured window. OutworkerConfigResponse.toOutworkerConfig turns the server's text
 * fields into whole hours and a day list, or null. OutworkerLocationRequest.from and error build
 * the success and failure forms of a location report. The time test builds its windows around the
 * clock at run time, so its cases hold at whatever hour or day it runs.
 */
package com.telvoto.telvoto.merchant.service

import cn.syrazo.location.Location
import com.telvoto.telvoto.merchant.common.network.request.OutworkerLocationRequest
import com.telvoto.telvoto.merchant.pojo.OutworkerConfig
import com.telvoto.telvoto.merchant.pojo.OutworkerConfigResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/** The rules outworker reporting rests on: the configured window and the report's forms. */
class OutworkerRulesTest {

    @Test
    fun inTimeOnlyWithinTheConfiguredHoursOfAConfiguredDay() {
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val day = now.get(Calendar.DAY_OF_WEEK) - 1   // 0 = Sunday, as the server counts
        assertTrue(OutworkerConfig(hour, hour + 1, arrayOf(day)).isInTime())
        // A window that starts one hour after the current hour leaves the current hour out.
        assertFalse(OutworkerConfig(hour + 1, hour + 2, arrayOf(day)).isInTime())
        assertFalse("the end hour is outside", OutworkerConfig(hour - 1, hour, arrayOf(day)).isInTime())
        // Lists only the neighbouring days: on Sunday (day 0) these are 1 and 6. Even a 0-24
        // window is out when today is not listed.
        assertFalse(OutworkerConfig(0, 24, arrayOf((day + 1) % 7, (day + 6) % 7)).isInTime())
    }

    @Test
    fun serverConfigBecomesWholeHoursAndDays() {
        // The non-numeric "x" is dropped from the days, and the minutes are dropped from the
        // times: 08:30 gives 8 and 17:00 gives 17.
        assertEquals(OutworkerConfig(8, 17, arrayOf(1, 3)), OutworkerConfigResponse("1,x,3", "08:30-17:00", true).toOutworkerConfig())
        // A false third field gives null even when the days and times are valid.
        assertNull(OutworkerConfigResponse("1,2", "08:00-18:00", false).toOutworkerConfig())
        // A timespan with no dash gives null.
        assertNull(OutworkerConfigResponse("1,2", "0800", true).toOutworkerConfig())
        assertNull(OutworkerConfigResponse(null, "08:00-18:00", true).toOutworkerConfig())
    }

    @Test
    fun locationReportForms() {
        val ok = OutworkerLocationRequest.from("10003", Location(0, Location.TYPE_GPS, 113.95, 22.54, 12.9f))
        // The accuracy of 12.9 is reported as the whole number 12.
        assertEquals(OutworkerLocationRequest("10003", true, Location.TYPE_GPS, 20, 113.95, 22.54, 12, null), ok)
        val failed = OutworkerLocationRequest.from("10003", Location.error(13, "location disabled"))
        // The failure form zeroes the coordinates and accuracy and carries the error's message as
        // the reason.
        assertEquals(OutworkerLocationRequest("10003", false, Location.TYPE_NONE, 20, 0.0, 0.0, 0, "location disabled"), failed)
        // error() differs from a failed location in its type of 0 and its null reason.
        assertEquals(OutworkerLocationRequest("10003", false, 0, 20, 0.0, 0.0, 0, null), OutworkerLocationRequest.error("10003"))
    }
}
