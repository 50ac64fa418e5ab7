/*
 * Tests the rule helpers directly, without running the service: CronUtil matching and validation,
 * MultipartTracker's part counting, and HttpService's number-regex and IPv4 checks. Every cron
 * case is checked against the two fixed times in wed and sun, so changing either one changes which
 * expressions are expected to match. The regex test writes Params.regexValid, which is
 * process-wide state, and sets it back to null at the end so later tests run with no filter.
 */
package net.quatavik.android.sendsmsapi

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    // Wednesday 2026-12-16 08:30, and Sunday 2026-12-20 23:05
    private val wed = LocalDateTime.of(2026, 12, 16, 8, 30)
    /**
     * Minute 5 and hour 23 on a Sunday, chosen to test lists, hour ranges near midnight and both
     * Sunday numbers.
     */
    private val sun = LocalDateTime.of(2026, 12, 20, 23, 5)

    @Test
    fun cronFieldsMatchValuesRangesStepsAndLists() {
        assertTrue(CronUtil.matches("30 8 * * *", wed))
        assertFalse(CronUtil.matches("31 8 * * *", wed))
        // Every field matches: minute 30 is a multiple of 15, hour 8 lies in 6-9, day 16 and month
        // 12 match exactly, and Wednesday (3) lies in 1-5.
        assertTrue(CronUtil.matches("*/15 6-9 16 12 1-5", wed))
        // A step of 20 gives minutes 0, 20 and 40, so minute 30 fails.
        assertFalse(CronUtil.matches("*/20 * * * *", wed))
        // Minute 5 is in the list and hour 23 is in 22-23.
        assertTrue(CronUtil.matches("0,5,10 22-23 * * *", sun))
        assertFalse(CronUtil.matches("* 22-2 * * *", sun)) // reversed ranges do not wrap
    }

    @Test
    fun cronSundayIsBothZeroAndSeven() {
        // The same Sunday must match both 0 and 7, the upper end of the 5-7 range.
        assertTrue(CronUtil.matches("* * * * 0", sun))
        assertTrue(CronUtil.matches("* * * * 5-7", sun))
        assertFalse(CronUtil.matches("* * * * 0", wed))
    }

    @Test
    fun cronValidityNeedsFiveWellFormedFields() {
        assertTrue(CronUtil.isValid("*/5 * * * *"))
        // Only four fields, so the expression is rejected.
        assertFalse(CronUtil.isValid("* * * *"))
        assertFalse(CronUtil.isValid("0 noon * * *"))
        // Month 13 lies outside 1-12, so the expression is invalid even though it has five fields.
        assertFalse(CronUtil.isValid("* * * 13 *"))
        // Six fields never match, so matches rejects what isValid would reject.
        assertFalse(CronUtil.matches("* * * * * *", wed))
    }

    @Test
    fun multipartTrackerKeepsTheFirstErrorUntilTheLastPart() {
        val tracker = MultipartTracker(3)
        // Three parts are expected, so the first two calls return null whether a part succeeded
        // (null) or failed.
        assertNull(tracker.recordPart(null))
        assertNull(tracker.recordPart("ERR: Radio off"))
        // The third part completes the message, and the first error recorded is returned instead
        // of the later one.
        assertEquals("ERR: Radio off", tracker.recordPart("ERR: No service"))
        // A one-part message with no error resolves at once to SENT.
        assertEquals("SENT", MultipartTracker(1).recordPart(null))
    }

    @Test
    fun numberValidationFollowsTheRegexAlternatives() {
        val service = Robolectric.buildService(HttpService::class.java).get()
        Params.regexValid = null
        // With no regex configured, any non-empty number passes, but an empty one is refused.
        assertTrue(service.validateNumber("anything"))
        assertFalse(service.validateNumber(""))
        Params.regexValid = "^\\+33.*£^06.*"
        // The compiled list is built here from the £-separated alternatives, giving validateNumber
        // two patterns to try.
        service.lstregex = Params.regexValid!!.split("£").map { Regex(it) }
        assertTrue(service.validateNumber("+33612345678"))
        assertTrue(service.validateNumber("0612345678"))
        // 07... matches neither ^\+33 nor ^06.
        assertFalse(service.validateNumber("0712345678"))
        // DUMMY is accepted even though no pattern matches it.
        assertTrue(service.validateNumber("DUMMY"))
        Params.regexValid = null
    }

    @Test
    fun pingHostMustBeAPlainIpv4() {
        val service = Robolectric.buildService(HttpService::class.java).get()
        assertTrue(service.isValidIpv4("8.8.8.8"))
        // 256 is too large for one octet, and a host name is refused as well.
        assertFalse(service.isValidIpv4("256.1.1.1"))
        assertFalse(service.isValidIpv4("example.org"))
    }
}
