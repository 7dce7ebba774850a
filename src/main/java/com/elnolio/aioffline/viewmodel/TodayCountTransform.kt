/*
 * Returns the stored count only when its date equals today's date on the device, formatted
 * yyyy-MM-dd; otherwise it returns 0.
 */
package com.elnolio.aioffline.viewmodel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TodayCountTransform {
    suspend operator fun invoke(storedCount: Int, storedDate: String): Int {
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        return if (storedDate == todayStr) storedCount else 0
    }
}
