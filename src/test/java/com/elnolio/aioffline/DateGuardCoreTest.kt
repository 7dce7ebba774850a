/*
 * Tests DateGuardCore.validateAndSync against a fallback store whose last wall time, last uptime
 * and tamper count the tests rewrite, along with the system boot count. Each test first waits for
 * the guard to use this store and takes a valid baseline. jumpWallClock then fakes a wall-clock
 * jump with no uptime change, and two checks in a row show whether the jump locks.
 */
package com.elnolio.aioffline

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings
import com.elnolio.ai.zimsec.core.DateGuardCore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DateGuardCoreTest {
    @get:Rule val settlePreferences = SettlePreferences()

    /**
     * One day, 86,400,000 ms.
     */
    private val day = 24L * 60 * 60 * 1000
    private lateinit var context: Context
    private lateinit var prefs: SharedPreferences

    @Before
    fun baseline() {
        context = RuntimeEnvironment.getApplication()
        prefs = context.getSharedPreferences("zexa_date_guard_fallback_v3", Context.MODE_PRIVATE)
        awaitGuardStore(context, prefs)
        assertTrue(DateGuardCore.validateAndSync(context).isValid)
    }

    /** The wall clock seen as having jumped by [shift] since the stored baseline, the uptime not. */
    private fun jumpWallClock(shift: Long) {
        // Storing now minus shift with the current uptime makes the wall clock seem to have moved
        // by shift while uptime barely moved; a negative shift is a backward jump.
        prefs.edit().putLong("last_known_wall_millis", System.currentTimeMillis() - shift)
            .putLong("last_known_elapsed_millis", SystemClock.elapsedRealtime()).commit()
    }

    @Test
    fun driftOverADayLocksOnlyWhenSeenTwice() {
        jumpWallClock(2 * day)
        assertFalse(DateGuardCore.validateAndSync(context).isTampered)
        val second = DateGuardCore.validateAndSync(context)
        assertTrue(second.isTampered)
        assertFalse(second.isValid)
    }

    @Test
    fun driftWithinADayKeepsTheClockValidAndClearsTheCount() {
        jumpWallClock(2 * day)
        DateGuardCore.validateAndSync(context)
        jumpWallClock(day / 2)
        assertFalse(DateGuardCore.validateAndSync(context).isTampered)
        jumpWallClock(2 * day)
        assertFalse(DateGuardCore.validateAndSync(context).isTampered)
    }

    @Test
    fun forwardJumpRightAfterARebootIsAResyncNotTampering() {
        // A stored uptime a day beyond the current one reads as a reboot, and the following 2-day
        // wall jumps are taken as resyncs.
        prefs.edit().putLong("last_known_elapsed_millis", SystemClock.elapsedRealtime() + day).commit()
        assertTrue(DateGuardCore.validateAndSync(context).isValid)
        repeat(2) {
            prefs.edit().putLong("last_known_wall_millis", System.currentTimeMillis() - 2 * day).commit()
            assertFalse(DateGuardCore.validateAndSync(context).isTampered)
        }
    }

    @Test
    fun aRebootSeenByItsBootCountIsNotTamperingThoughTheUptimeGrew() {
        // BOOT_COUNT 1 marks a reboot, so even two checks after a 2-day jump stay untampered.
        Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
        jumpWallClock(2 * day)
        repeat(2) { assertFalse(DateGuardCore.validateAndSync(context).isTampered) }
    }

    @Test
    fun backwardJumpCountsAsTamperingToo() {
        jumpWallClock(-2 * day)
        DateGuardCore.validateAndSync(context)
        assertTrue(DateGuardCore.validateAndSync(context).isTampered)
    }
}

/** ZEXAApplication starts DateGuardCore.init on a thread; waits until the guard reads this test's store. */
fun awaitGuardStore(context: Context, prefs: SharedPreferences = context.getSharedPreferences("zexa_date_guard_fallback_v3", Context.MODE_PRIVATE)) {
    // Reads the private securePrefs field by reflection and compares it by identity, polling every
    // 10 ms; it returns once the field holds this exact instance or after 10 s.
    val field = DateGuardCore::class.java.getDeclaredField("securePrefs").apply { isAccessible = true }
    val deadline = System.currentTimeMillis() + 10_000
    while (field.get(DateGuardCore) !== prefs && System.currentTimeMillis() < deadline) Thread.sleep(10)
}
