/*
 * Holds one date-guard outcome: validity, tamper flag, period, holiday, message.
 */
package com.elnolio.ai.zimsec.core

data class DateCheckResult(
    val isValid: Boolean,
    val isTampered: Boolean,
    val currentPeriod: TermCalendarManager.AcademicTerm?,
    val isHoliday: Boolean,
    val message: String
)
