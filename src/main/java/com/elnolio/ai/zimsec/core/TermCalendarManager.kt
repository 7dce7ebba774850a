package com.elnolio.ai.zimsec.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit

object TermCalendarManager {

    data class AcademicTerm(
        val id: String,
        val name: String,
        val startDate: LocalDate,
        val endDate: LocalDate,
        val requiresPayment: Boolean,
        val price: Double = 5.0
    )

    /**
     * Builds the academic calendar for the given year.
     */
    fun getTermsForYear(year: Int): Map<String, AcademicTerm> {
        return mapOf(
            "term1_$year" to AcademicTerm(
                "term1_$year", "First Term $year",
                LocalDate.of(year, 1, 11), LocalDate.of(year, 4, 12), requiresPayment = true
            ),
            "term2_$year" to AcademicTerm(
                "term2_$year", "Second Term $year",
                LocalDate.of(year, 5, 10), LocalDate.of(year, 8, 8), requiresPayment = true
            ),
            "term3_$year" to AcademicTerm(
                "term3_$year", "Third Term $year",
                LocalDate.of(year, 9, 7), LocalDate.of(year, 12, 3), requiresPayment = true
            )
        )
    }

    fun getAllTerms(): Map<String, AcademicTerm> = getTermsForYear(LocalDate.now().year)

    fun getCurrentPeriod(today: LocalDate = LocalDate.now()): AcademicTerm {
        val currentYear = today.year
        // Sorting makes terms[0] the first term and last() the third.
        val terms = getTermsForYear(currentYear).values.sortedBy { it.startDate }

        // 1. Search the current year's terms to find the active term
        for (term in terms) {
            // Both bounds are inclusive, so a term's start and end dates count as inside the term.
            if (!today.isBefore(term.startDate) && !today.isAfter(term.endDate)) {
                return term
            }
        }

        // 2. Gap Handling: Calculate Holidays / Gaps between terms

        // If it's early in the year (before Term 1 of this year)
        // Let's check if the year's first term start date is in the future
        if (today.isBefore(terms[0].startDate)) {
            // We are in the gap between Last Year's Term 3 and Term 1
            val lastYearTerms =
                getTermsForYear(currentYear - 1).values.sortedBy { it.startDate }
            // After sorting, the last entry is the previous year's third term, so this break runs
            // from 4 December to 10 January.
            val lastTerm3 = lastYearTerms.last()

            return AcademicTerm(
                id = "holiday_${currentYear - 1}_to_$currentYear",
                name = "Holiday Break",
                startDate = lastTerm3.endDate.plusDays(1),
                endDate = terms[0].startDate.minusDays(1),
                requiresPayment = false,
                price = 0.0
            )
        }

        // Between terms this year (e.g., Term 1 and Term 2)
        for (i in 0 until terms.size - 1) {
            val currentTerm = terms[i]
            val nextTerm = terms[i + 1]
            // Both checks are strict, so this gap runs from 13 April to 9 May after the first
            // term.
            if (today.isAfter(currentTerm.endDate) && today.isBefore(nextTerm.startDate)) {
                return AcademicTerm(
                    id = "holiday_${currentTerm.id}",
                    name = "Holiday Break",
                    startDate = currentTerm.endDate.plusDays(1),
                    endDate = nextTerm.startDate.minusDays(1),
                    requiresPayment = false,
                    price = 0.0
                )
            }
        }

        // If it's late in the year (after Term 3 of this year goes to Jan next year)
        val lastTerm = terms.last()
        val nextYearTerms =
            getTermsForYear(currentYear + 1).values.sortedBy { it.startDate }
        // This break runs from 4 December to 10 January of the next year. Its id differs from the
        // one built for the same break after 1 January.
        return AcademicTerm(
            id = "holiday_${lastTerm.id}",
            name = "Holiday Break",
            startDate = lastTerm.endDate.plusDays(1),
            endDate = nextYearTerms[0].startDate.minusDays(1),
            requiresPayment = false,
            price = 0.0
        )
    }

    // Calculate the exact number of days left until the Current Term ends
    fun getDaysRemainingInCurrentTerm(today: LocalDate = LocalDate.now()): Long {
        val currentPeriod = getCurrentPeriod(today)
        // Holidays are recognised only by the "holiday" id prefix. Term ids start with "term", so
        // they never match, and this returns -1 for any break.
        if (currentPeriod.id.startsWith("holiday")) return -1L

        // The end date is not counted, so the last day of a term gives 0. For example, 10 April
        // against an end of 12 April gives 2.
        return ChronoUnit.DAYS.between(today, currentPeriod.endDate)
    }

    // Get Next Term Start Date
    fun getNextTermStart(today: LocalDate = LocalDate.now()): LocalDate {
        val currentPeriod = getCurrentPeriod(today)

        // If we are currently in a term, return the start of the next logical term chronologically
        if (!currentPeriod.id.startsWith("holiday")) {
            val year = today.year
            val terms = getTermsForYear(year).values.sortedBy { it.startDate }
            // Ids carry the year, so only terms of today's year can match here.
            val currentIndex = terms.indexOfFirst { it.id == currentPeriod.id }

            return if (currentIndex != -1 && currentIndex < terms.size - 1) {
                terms[currentIndex + 1].startDate
            } else {
                // If Term 3 is going on, next term is Term 1 of Next Year
                getTermsForYear(year + 1).values.sortedBy { it.startDate }[0].startDate
            }
        }

        // A holiday always ends the day before the next term starts, so one day later is that
        // term's start date.
        return currentPeriod.endDate.plusDays(1) // The holiday ends the day before the next term starts
    }

    fun isHolidayPeriod(today: LocalDate = LocalDate.now()): Boolean = getCurrentPeriod(today).id.startsWith("holiday")
}
