/*
 * Checks TermCalendarManager against fixed 2026–2027 dates. It covers which term or holiday a date
 * falls in, the days left in a term, whether a date is a holiday and where the next term starts.
 */
package com.elnolio.aioffline

import com.elnolio.ai.zimsec.core.TermCalendarManager
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TermCalendarManagerTest {

    @Test
    fun termDaysAreInsideTheirTermWithBothBoundsCounted() {
        assertEquals("term1_2026", TermCalendarManager.getCurrentPeriod(LocalDate.of(2026, 1, 11)).id)
        assertEquals("term2_2026", TermCalendarManager.getCurrentPeriod(LocalDate.of(2026, 8, 8)).id)
        assertEquals(2L, TermCalendarManager.getDaysRemainingInCurrentTerm(LocalDate.of(2026, 4, 10)))
        // 1 October 2026 falls in term 3, since the last test gives next year's term 1 as its next
        // start, so it is not a holiday.
        assertFalse(TermCalendarManager.isHolidayPeriod(LocalDate.of(2026, 10, 1)))
    }

    @Test
    fun yearEndHolidayRunsFromTermThreeToNextTermOneOnBothSidesOfNewYear() {
        val december = TermCalendarManager.getCurrentPeriod(LocalDate.of(2026, 12, 16))
        val january = TermCalendarManager.getCurrentPeriod(LocalDate.of(2027, 1, 2))
        assertEquals("holiday_term3_2026", december.id)
        assertEquals("holiday_2026_to_2027", january.id)
        // Both halves of the year-end break have different ids but the same span, from 4 December
        // to 10 January, so a lookup on either side of New Year sees the whole break.
        for (holiday in listOf(december, january)) {
            assertEquals(LocalDate.of(2026, 12, 4), holiday.startDate)
            assertEquals(LocalDate.of(2027, 1, 10), holiday.endDate)
            assertFalse(holiday.requiresPayment)
        }
        // Outside a term the days remaining come back as -1 rather than a count to the next term.
        assertEquals(-1L, TermCalendarManager.getDaysRemainingInCurrentTerm(LocalDate.of(2027, 1, 2)))
    }

    @Test
    fun nextTermStartFollowsTheCalendar() {
        assertTrue(TermCalendarManager.isHolidayPeriod(LocalDate.of(2026, 4, 20)))
        // From the April holiday the next start is later the same year, and from term 3 or the
        // year-end break it is 11 January of the next year.
        assertEquals(LocalDate.of(2026, 5, 10), TermCalendarManager.getNextTermStart(LocalDate.of(2026, 4, 20)))
        assertEquals(LocalDate.of(2026, 9, 7), TermCalendarManager.getNextTermStart(LocalDate.of(2026, 6, 1)))
        assertEquals(LocalDate.of(2027, 1, 11), TermCalendarManager.getNextTermStart(LocalDate.of(2026, 10, 1)))
        assertEquals(LocalDate.of(2027, 1, 11), TermCalendarManager.getNextTermStart(LocalDate.of(2026, 12, 20)))
    }
}
