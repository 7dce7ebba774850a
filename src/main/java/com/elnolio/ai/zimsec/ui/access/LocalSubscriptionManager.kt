/*
 * Decides a subscription tier from the zexa_sub shared preferences and records payment dates into
 * them; savePaymentDates writes the keys that getCurrentStatus reads, and its has_paid flag is
 * what opens the second and third branches.
 */
package com.elnolio.ai.zimsec.ui.access

import android.content.Context
import com.elnolio.ai.zimsec.core.TermCalendarManager

object LocalSubscriptionManager {

    fun getCurrentStatus(context: Context): SubscriptionStatus {
        val prefs = context.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val termEnd = prefs.getLong("local_term_end_date", 0L)
        val hasPaid = prefs.getBoolean("has_paid", false)

        // Order matters: with has_paid true and a termEnd that is set but already past, the first
        // two branches fail, so the result is HOLIDAY_FREE during a holiday and FREE otherwise.
        return when {
            // Target active term window dates
            termEnd > 0L && now < termEnd -> SubscriptionStatus.PREMIUM
            // Standard fallback when user has simple premium authorized status
            hasPaid && termEnd == 0L -> SubscriptionStatus.PREMIUM
            // Paid users get free access during term calendar holidays
            hasPaid && TermCalendarManager.isHolidayPeriod() -> SubscriptionStatus.HOLIDAY_FREE
            else -> SubscriptionStatus.FREE
        }
    }

    fun savePaymentDates(context: Context, termEndDate: Long, holidayEndDate: Long) {
        val prefs = context.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE)
        prefs.edit()
            .putLong("local_term_end_date", termEndDate)
            .putLong("local_holiday_end_date", holidayEndDate)
            .putBoolean("has_paid", true)
            .apply()
    }
}
