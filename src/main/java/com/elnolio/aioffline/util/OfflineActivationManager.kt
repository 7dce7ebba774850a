package com.elnolio.aioffline.util

import com.elnolio.ai.zimsec.core.TermCalendarManager
import java.time.LocalDate

/**
 * Provides a completely offline daily activation code mechanism.
 * No networking, just math.
 * Format: [DD][YYYY][TT][MM][SecretKey]
 * DD: Day of the month
 * YYYY: Current calendar year
 * TT: Term (01, 02 or 03; during a holiday the upcoming term)
 * MM: Current month
 */
object OfflineActivationManager {

    // Shared secret appended to every code
    private const val SECRET_KEY = "SECRET_KEY_PLACEHOLDER"

    fun generateDailyCode(): String {
        val today = LocalDate.now()
        val day = String.format("%02d", today.dayOfMonth)
        val year = today.year.toString()
        val month = String.format("%02d", today.monthValue)

        // Get current term from the calendar manager
        val currentTermObject = TermCalendarManager.getCurrentPeriod(today)
        val termValue = when {
            currentTermObject.id.startsWith("term1") -> 1
            currentTermObject.id.startsWith("term2") -> 2
            currentTermObject.id.startsWith("term3") -> 3
            else -> 0 // Holiday or unknown
        }.let { if (it == 0) {
             // Fallback directly to upcoming term for the current year if on holiday
             val upcoming = TermCalendarManager.getTermsForYear(today.year).values
                 .sortedBy { it.startDate }
                 .firstOrNull { it.startDate.isAfter(today) }
             when {
                 upcoming?.id?.startsWith("term1") == true -> 1
                 upcoming?.id?.startsWith("term2") == true -> 2
                 else -> 3
             }
        } else it }

        // Combine elements: [DD][YYYY][TT][MM][SecretKey]
        return "$day$year${String.format("%02d", termValue)}$month$SECRET_KEY"
    }

    fun validateCode(inputCode: String?): Boolean {
        // Reject nulls and blank strings immediately
        if (inputCode.isNullOrBlank()) {
            return false
        }
        val trimmed = inputCode.trim()
        return trimmed == generateDailyCode()
    }
}
