/*
 * Detects device clock changes by comparing how far the wall clock moved since a stored baseline
 * with how far the since-boot elapsed clock moved, then reports the current academic period and a
 * countdown message. init opens encrypted preferences on a background thread; until that
 * assignment lands, or if creation fails, reads and writes go to a plain private preferences file.
 * validateAndSync sets the baseline on first launch, re-baselines after a reboot with a short
 * grace window, and counts drift events before blocking. resetTamperState clears the count and
 * re-baselines.
 */
package com.elnolio.ai.zimsec.core

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object DateGuardCore {
    /**
     * Each branch that moves the baseline writes the wall and elapsed readings together, so later
     * deltas are measured from the same moment.
     */
    private const val KEY_LAST_KNOWN_WALL = "last_known_wall_millis"
    private const val KEY_LAST_KNOWN_ELAPSED = "last_known_elapsed_millis"
    private const val KEY_TAMPER_COUNT = "tamper_detected_count"
    private const val KEY_FIRST_LAUNCH = "first_launch_millis"
    private const val KEY_BOOT_GRACE_UNTIL_ELAPSED = "boot_grace_until_elapsed_millis"
    private const val KEY_LAST_BOOT_COUNT = "last_boot_count"
    
    // One day in milliseconds
    private const val MAX_ALLOWED_DRIFT = 24L * 60 * 60 * 1000
    /**
     * The first drifted check only stores a count of 1; the second returns a tampered result.
     */
    private const val TAMPER_CONFIRMATION_THRESHOLD = 2
    
    // Grace period after a reboot for the OS to resync via NTP (3 minutes)
    private const val BOOT_GRACE_PERIOD_MS = 3L * 60 * 1000

    /**
     * Assigned by the init thread and read on caller threads; volatile makes the assignment
     * visible, and null means init has not finished.
     */
    @Volatile
    private var securePrefs: SharedPreferences? = null

    fun init(context: Context) {
        Thread { initSecurePrefs(context) }.start()
    }

    private fun initSecurePrefs(context: Context) {
        try {
            Log.d("DateGuardCore", "Initializing secure preferences...")
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            securePrefs = EncryptedSharedPreferences.create(
                context,
                "zexa_date_guard_v3",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            Log.d("DateGuardCore", "Secure preferences initialized successfully.")
        } catch (e: Exception) {
            Log.e("DateGuardCore", "Failed to initialize secure prefs, falling back to standard prefs", e)
            securePrefs = context.getSharedPreferences("zexa_date_guard_fallback_v3", Context.MODE_PRIVATE)
        }
    }

    fun validateAndSync(context: Context): DateCheckResult {
        // Uses the same fallback file name as initSecurePrefs, so anything written before init
        // finishes stays in the plain file once the encrypted store takes over.
        val prefs = securePrefs ?: context.getSharedPreferences("zexa_date_guard_fallback_v3", Context.MODE_PRIVATE)
        val currentWall = System.currentTimeMillis()
        val currentElapsed = SystemClock.elapsedRealtime()
        
        val firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0L)
        val lastWall = prefs.getLong(KEY_LAST_KNOWN_WALL, 0L)
        val lastElapsed = prefs.getLong(KEY_LAST_KNOWN_ELAPSED, 0L)
        // BOOT_COUNT reads as 0 where the setting is missing, and then only the elapsed-clock
        // comparison can detect a reboot.
        val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)

        val today = Instant.ofEpochMilli(currentWall).atZone(ZoneId.systemDefault()).toLocalDate()

        // First app launch baseline
        if (firstLaunch == 0L) {
            prefs.edit()
                .putLong(KEY_FIRST_LAUNCH, currentWall)
                .putLong(KEY_LAST_KNOWN_WALL, currentWall)
                .putLong(KEY_LAST_KNOWN_ELAPSED, currentElapsed)
                .putInt(KEY_TAMPER_COUNT, 0)
                .putInt(KEY_LAST_BOOT_COUNT, bootCount)
                .apply()
            return getNormalResult(today)
        }

        // Reboot detection: elapsed time less than previously known, or a new boot count, means
        // the phone rebooted since the baseline was stored
        if (currentElapsed < lastElapsed || bootCount != prefs.getInt(KEY_LAST_BOOT_COUNT, bootCount)) {
            // elapsedRealtime restarts from zero at boot, so a smaller value than stored, or a
            // changed boot count, means a reboot; the stored count defaults to the current one, so
            // a missing value alone never triggers this. The old baseline cannot be compared
            // across boots, so it is replaced and a grace window opened.
            Log.d("DateGuardCore", "Device reboot detected. Updating baseline and granting NTP resync grace period.")
            prefs.edit()
                .putLong(KEY_LAST_KNOWN_WALL, currentWall)
                .putLong(KEY_LAST_KNOWN_ELAPSED, currentElapsed)
                .putInt(KEY_LAST_BOOT_COUNT, bootCount)
                .putLong(KEY_BOOT_GRACE_UNTIL_ELAPSED, currentElapsed + BOOT_GRACE_PERIOD_MS)
                .putInt(KEY_TAMPER_COUNT, 0)
                .apply()
            return getNormalResult(today)
        }

        // Example: the wall clock moved 172,800,000 ms (two days) while elapsed moved 60,000 ms,
        // so drift is 172,740,000, above the 86,400,000 limit; taking the absolute value catches
        // backward changes too.
        val deltaWall = currentWall - lastWall
        val deltaElapsed = currentElapsed - lastElapsed
        val drift = kotlin.math.abs(deltaWall - deltaElapsed)

        if (drift > MAX_ALLOWED_DRIFT) {
            // Shield: Boot Grace Window — if we are still within the grace window immediately
            // after a reboot and deltaWall is strongly positive (NTP jumped forward), treat as
            // a legitimate resync rather than tampering.
            val bootGraceUntil = prefs.getLong(KEY_BOOT_GRACE_UNTIL_ELAPSED, 0L)
            // Only forward jumps before elapsed passes the stored deadline are excused; the
            // baseline moves but the tamper count is kept. With no deadline stored, the default 0
            // never passes this check.
            if (currentElapsed < bootGraceUntil && deltaWall > 0) {
                Log.d("DateGuardCore", "Large forward jump within post-boot grace window (${drift} ms) - treating as NTP resync, not tampering.")
                prefs.edit()
                    .putLong(KEY_LAST_KNOWN_WALL, currentWall)
                    .putLong(KEY_LAST_KNOWN_ELAPSED, currentElapsed)
                    .apply()
                return getNormalResult(today)
            }

            // The baseline is not updated here, so later calls keep measuring against the old
            // readings until the clock returns near its expected value, when the else branch
            // clears the count.
            val currentCount = prefs.getInt(KEY_TAMPER_COUNT, 0)
            val newCount = currentCount + 1
            
            Log.w("DateGuardCore", "Possible time tamper. Drift: ${drift}ms. Wall delta: ${deltaWall}ms, Elapsed delta: ${deltaElapsed}ms. Consecutive count: $newCount")
            
            // The blocking path does not store newCount, so the stored count stays at 1 and every
            // further drifted call blocks again.
            if (newCount >= TAMPER_CONFIRMATION_THRESHOLD) {
                return DateCheckResult(
                    isValid = false,
                    isTampered = true,
                    currentPeriod = null,
                    isHoliday = false,
                    message = "🔒 Time tampering detected (Clock changed forward or backward). Please restore correct time to unlock."
                )
            }
            
            // Increment warning counter but let the session keep running
            prefs.edit().putInt(KEY_TAMPER_COUNT, newCount).apply()
            return getNormalResult(today)
        } else {
            // Valid state
            prefs.edit()
                .putLong(KEY_LAST_KNOWN_WALL, currentWall)
                .putLong(KEY_LAST_KNOWN_ELAPSED, currentElapsed)
                .putInt(KEY_TAMPER_COUNT, 0)
                .putInt(KEY_LAST_BOOT_COUNT, bootCount)
                .apply()
            return getNormalResult(today)
        }
    }

    private fun getNormalResult(date: LocalDate): DateCheckResult {
        val activePeriod = TermCalendarManager.getCurrentPeriod(date)
        // The holiday flag depends only on the period id containing "holiday".
        val isHoliday = activePeriod.id.contains("holiday")
        Log.d("DateGuardCore", "validateAndSync: today=$date, isHoliday=$isHoliday, period=${activePeriod.id}")
        val countdown = getCountdownMessage(date)

        return DateCheckResult(
            isValid = true,
            isTampered = false,
            currentPeriod = activePeriod,
            isHoliday = isHoliday,
            message = countdown
        )
    }

    fun getCountdownMessage(today: LocalDate): String {
        val activePeriod = TermCalendarManager.getCurrentPeriod(today)
        if (!activePeriod.id.contains("holiday")) {
            // A period ending in 3 days gives "3 days left to ... close"; 0 on the last day, or a
            // negative value after the end date, gives the ends-today text.
            val daysUntilEnd = ChronoUnit.DAYS.between(today, activePeriod.endDate)
            return if (daysUntilEnd <= 0) {
                "${activePeriod.name} ends today!"
            } else {
                "$daysUntilEnd days left to ${activePeriod.name} close"
            }
        } else {
            val nextStart = TermCalendarManager.getNextTermStart(today)
            return if (nextStart != null) {
                val daysUntilNext = ChronoUnit.DAYS.between(today, nextStart)
                "$daysUntilNext days to school opening"
            } else {
                "Academic cycle continues..."
            }
        }
    }

    /**
     * Reads LocalDate.now() directly, without the tamper check, and returns -1 when no next term
     * start is known.
     */
    fun getDaysUntilNextTerm(): Long {
        val today = LocalDate.now()
        val nextStart = TermCalendarManager.getNextTermStart(today)
        return if (nextStart != null) {
            ChronoUnit.DAYS.between(today, nextStart)
        } else {
            -1L
        }
    }
    
    /**
     * Returns the period id, not its display name, for the device's current date without the
     * tamper check.
     */
    fun getLocalActiveTermName(context: Context): String {
        val today = LocalDate.now()
        return TermCalendarManager.getCurrentPeriod(today).id
    }

    /**
     * Resets the tamper state and re-baselines the stored wall-clock and elapsed-time readings.
     */
    fun resetTamperState(context: Context) {
        // The stored boot count and first-launch time stay as they are; removing the grace
        // deadline means no forward jump is excused until the next detected reboot.
        val prefs = securePrefs ?: context.getSharedPreferences("zexa_date_guard_fallback_v3", Context.MODE_PRIVATE)
        val currentWall = System.currentTimeMillis()
        val currentElapsed = SystemClock.elapsedRealtime()
        prefs.edit()
            .putLong(KEY_LAST_KNOWN_WALL, currentWall)
            .putLong(KEY_LAST_KNOWN_ELAPSED, currentElapsed)
            .putInt(KEY_TAMPER_COUNT, 0)
            .remove(KEY_BOOT_GRACE_UNTIL_ELAPSED)
            .apply()
    }
}
