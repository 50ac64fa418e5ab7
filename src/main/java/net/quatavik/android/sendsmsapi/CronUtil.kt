package net.quatavik.android.sendsmsapi

import java.time.LocalDateTime

/**
 * 5-field cron: minute hour dayOfMonth month dayOfWeek
 *
 * Field syntax: wildcard, exact value, range (min-max), step (<slash>N),
 * and comma-separated lists of any of the above.
 * Day-of-week: 0 and 7 both represent Sunday.
 */
object CronUtil {

    /** Returns true if [time] matches the given 5-field cron expression. */
    fun matches(cron: String, time: LocalDateTime): Boolean {
        val fields = cron.trim().split("\\s+".toRegex())
        // A wrong field count is a non-match, not an exception.
        if (fields.size != 5) return false
        // DayOfWeek.value is ISO: Mon=1..Sun=7. Mapping: Mon=1..Sat=6, Sun=7%7=0.
        val dow = time.dayOfWeek.value % 7
        // Day-of-month and day-of-week must both match. A restricted one does not widen the other.
        // `and` evaluates every field, so a malformed one throws even after a non-matching one.
        return matchField(fields[0], time.minute, 0, 59) and
               matchField(fields[1], time.hour, 0, 23) and
               matchField(fields[2], time.dayOfMonth, 1, 31) and
               matchField(fields[3], time.monthValue, 1, 12) and
               matchDow(fields[4], dow)
    }

    /** Day-of-week field accepts both 0 (Sunday) and 7 (Sunday). */
    private fun matchDow(field: String, dow: Int): Boolean {
        // Sunday matches either 0 or 7, so "7" and "5-7" both include Sunday.
        return matchField(field, dow, 0, 7) || (dow == 0 && matchField(field, 7, 0, 7))
    }

    /** Returns true if the cron expression has five fields and evaluates without error. */
    fun isValid(cron: String): Boolean {
        return try {
            // The match result is discarded. Only a thrown exception or a wrong field count makes
            // the expression invalid.
            matches(cron, LocalDateTime.now())
            cron.trim().split("\\s+".toRegex()).size == 5
        } catch (_: Exception) {
            false
        }
    }

    private fun matchField(field: String, value: Int, min: Int, max: Int): Boolean {
        val parts = field.split(",")
        if (parts.isEmpty()) return false
        return parts.map { matchPart(it, value, min, max) }.any { it }
    }

    private fun matchPart(part: String, value: Int, min: Int, max: Int): Boolean {
        // Step: */N or start/N
        val slashIdx = part.indexOf('/')
        val step: Int
        val rangePart: String
        if (slashIdx >= 0) {
            step = part.substring(slashIdx + 1).toInt()
            require(step > 0) { "step must be positive: $part" }
            rangePart = part.substring(0, slashIdx)
        } else {
            step = 1
            rangePart = part
        }

        val rangeMin: Int
        val rangeMax: Int
        when {
            rangePart == "*" -> {
                rangeMin = min
                rangeMax = max
            }
            rangePart.contains('-') -> {
                val tokens = rangePart.split('-')
                require(tokens.size == 2) { "bad range: $part" }
                rangeMin = tokens[0].toInt()
                rangeMax = tokens[1].toInt()
            }
            else -> {
                // Single value
                val v = rangePart.toInt()
                require(v in min..max) { "out of range: $part" }
                // "5/2" matches only 5.
                return value == v  // step ignored for single values
            }
        }
        require(rangeMin >= min && rangeMax <= max) { "out of range: $part" }
        // Reversed ranges like "22-2" never match. They do not wrap.
        if (rangeMin > rangeMax) return false

        return value >= rangeMin && value <= rangeMax && (value - rangeMin) % step == 0
    }
}
