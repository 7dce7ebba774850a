/*
 * Detects clock tampering by comparing the current time with the last time saved in shared
 * preferences, returning true if the clock moved backwards or jumped more than a day forward.
 */
package com.elnolio.aioffline.util

import android.content.Context

object TimeTamperGuard {
    private const val PREF_NAME = "time_guard_prefs"
    private const val KEY_LAST_KNOWN_TIME = "last_known_time"
    private const val TWENTY_FOUR_HOURS_MS = 24 * 60 * 60 * 1000L // 86,400,000 ms

    fun checkTimeTampering(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val currentTimeMillis = System.currentTimeMillis()
        val lastTime = prefs.getLong(KEY_LAST_KNOWN_TIME, 0L)

        // The first call only records the current time.
        if (lastTime == 0L) {
            prefs.edit().putLong(KEY_LAST_KNOWN_TIME, currentTimeMillis).apply()
            return false
        }

        if (currentTimeMillis < lastTime) {
            return true
        }

        // Neither true case updates the stored time, so a gap of over a day keeps flagging on
        // later calls.
        if (currentTimeMillis > (lastTime + TWENTY_FOUR_HOURS_MS)) {
            return true
        }

        prefs.edit().putLong(KEY_LAST_KNOWN_TIME, currentTimeMillis).apply()
        return false
    }
}
