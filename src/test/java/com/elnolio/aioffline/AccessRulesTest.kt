/*
 * Tests the access rules: ZexaQueryManager's daily free-question count, LocalSubscriptionManager's
 * status read from the zexa_sub preferences, and SubscriptionManager copying a Firestore user
 * document into PreferenceManager. Each test starts from freshState, which signs out and empties
 * the DataStore. It then sets limits, counts or paid records and checks both the result type and
 * the values written back. Results that depend on the calendar are compared against
 * TermCalendarManager.isHolidayPeriod() rather than a fixed answer.
 */
package com.elnolio.aioffline

import android.content.Context
import com.elnolio.ai.ZexaQueryManager
import com.elnolio.ai.ZexaQueryManager.ZexaAccessResult
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.ai.zimsec.ui.access.LocalSubscriptionManager
import com.elnolio.ai.zimsec.ui.access.SubscriptionStatus
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.data.SubscriptionManager
import com.elnolio.aioffline.data.dataStore
import androidx.datastore.preferences.core.edit
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccessRulesTest {
    @get:Rule val settlePreferences = SettlePreferences()

    private lateinit var context: Context
    private lateinit var prefs: PreferenceManager
    /**
     * A getter, so each use reads the store of the current context; tests write has_paid and
     * local_term_end_date here with commit, which writes synchronously.
     */
    private val sub get() = context.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE)
    /**
     * Today's date in the yyyy-MM-dd form that the last query date is compared in.
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    @Before
    fun freshState() = runBlocking {
        context = RuntimeEnvironment.getApplication()
        FirebaseAuth.getInstance().signOut()
        // The DataStore is cleared before a PreferenceManager is made on it, so limits, counts and
        // the premium flag start empty.
        context.dataStore.edit { it.clear() }
        prefs = PreferenceManager(context)
    }

    private fun verify() = runBlocking { ZexaQueryManager(context).verifyZexaAccessRulesAsync() }

    @Test
    fun freeUserIsCountedPerDayUpToTheStoredLimit() = runBlocking {
        prefs.setDailyLimit(2)
        prefs.updateOfflineQueryCount(2, "2000-01-01")
        assertEquals(1, (verify() as ZexaAccessResult.Granted).remainingFreeQuestions)
        assertEquals(0, (verify() as ZexaAccessResult.Granted).remainingFreeQuestions)
        val denied = verify() as ZexaAccessResult.Denied
        assertEquals("Limit Reached", denied.title)
        assertTrue(denied.showEcoCashButton)
        assertEquals(2, prefs.getOfflineQueryCount().first())
        assertEquals(today, prefs.getLastQueryDate().first())
    }

    @Test
    fun premiumHasNoLimitAndAPaidRecordOnlyFreesHolidays() = runBlocking {
        prefs.setDailyLimit(0)
        sub.edit().putBoolean("has_paid", true).commit()
        val result = verify()
        assertEquals(TermCalendarManager.isHolidayPeriod(), result is ZexaAccessResult.Granted)
        prefs.setPremiumStatus(true)
        assertEquals(-1, (verify() as ZexaAccessResult.Granted).remainingFreeQuestions)
    }

    @Test
    fun localStatusReadsTermEndAndPaidRecord() {
        assertEquals(SubscriptionStatus.FREE, LocalSubscriptionManager.getCurrentStatus(context))
        sub.edit().putBoolean("has_paid", true).putLong("local_term_end_date", 0L).commit()
        assertEquals(SubscriptionStatus.PREMIUM, LocalSubscriptionManager.getCurrentStatus(context))
        sub.edit().putLong("local_term_end_date", System.currentTimeMillis() - 1000).commit()
        val expected = if (TermCalendarManager.isHolidayPeriod()) SubscriptionStatus.HOLIDAY_FREE else SubscriptionStatus.FREE
        assertEquals(expected, LocalSubscriptionManager.getCurrentStatus(context))
        LocalSubscriptionManager.savePaymentDates(context, System.currentTimeMillis() + 60_000, 0L)
        assertEquals(SubscriptionStatus.PREMIUM, LocalSubscriptionManager.getCurrentStatus(context))
    }

    @Test
    fun termExpiryIsDecidedFromTheUserDocument() = runBlocking {
        val db = FirebaseFirestore.getInstance()
        val manager = SubscriptionManager(db, context)
        val end = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000
        db.collection("users").document("paid-user").set(mapOf(
            "isPremium" to true, "paidForTerm" to TermCalendarManager.getCurrentPeriod().id,
            "termEndDate" to Timestamp(Date(end)), "studyLevel" to "Secondary Education"))
        manager.checkAndEnforceTermExpiry("paid-user")
        assertTrue(prefs.isPremium().first())
        assertEquals(end, prefs.termEndDate.first())
        assertEquals("Secondary Education", prefs.educationLevel.first())

        db.collection("users").document("free-user").set(mapOf("isPremium" to false, "subscriptionStatus" to "FREE"))
        sub.edit().putBoolean("has_paid", false).commit()
        manager.checkAndEnforceTermExpiry("free-user")
        assertFalse(prefs.isPremium().first())
    }
}
