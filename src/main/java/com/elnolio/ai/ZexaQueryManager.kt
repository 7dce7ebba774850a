/*
 * Decides whether the current user may ask another question, using locally stored counters and
 * premium flags, the Firestore "users" document and the school term calendar. Both checks read the
 * day's query count, limit and last date from PreferenceManager, and reset the count to zero when
 * the stored date is not today. They then grant unlimited access on a premium or holiday status,
 * and otherwise compare the count with the limit. Firestore reads run in background coroutines and
 * feed processUserDocument, which writes the premium flag and daily limit back to preferences, so
 * a server change affects a later call rather than the current one.
 */
package com.elnolio.ai

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.ai.zimsec.ui.access.LocalSubscriptionManager
import com.elnolio.ai.zimsec.ui.access.SubscriptionStatus
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.data.SubscriptionManager
import com.elnolio.aioffline.util.NetworkUtils
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await

class ZexaQueryManager(private val context: Context) {

    private val db = FirebaseFirestore.getInstance()
    private val mAuth = FirebaseAuth.getInstance()
    /**
     * Holds the offline query count, last query date, daily limit and premium flag that every
     * access check reads and processUserDocument writes.
     */
    private val preferenceManager = PreferenceManager(context)
    private val subscriptionManager = SubscriptionManager(db, context)

    /**
     * Checks if today falls in a school holiday period.
     */
    private fun checkLocalHolidayState(): Boolean {
        // Uses the device's current date, so the result follows the device clock.
        val today = LocalDate.now()
        return TermCalendarManager.isHolidayPeriod(today)
    }

    /**
     * Stores the new local query count for the given date.
     */
    private suspend fun incrementLocalCount(newCount: Int, currentDate: String) {
        preferenceManager.updateOfflineQueryCount(newCount, currentDate)
    }

    /**
     * Applies the premium status and daily limit from a user document.
     */
    private suspend fun processUserDocument(doc: DocumentSnapshot) {
        // Each field is looked up under a camelCase key first and a snake_case key second, and
        // falls back to a non-premium, unpaid default when neither is present.
        val isPremiumField = doc.getBoolean("isPremium") ?: doc.getBoolean("is_premium") ?: false
        val subStatusString = doc.getString("subscriptionStatus") ?: doc.getString("subscription_status") ?: "FREE"
        val paidForTerm = doc.getString("paidForTerm") ?: doc.getString("paid_for_term") ?: ""

        val today = LocalDate.now()
        val currentTermInfo = TermCalendarManager.getCurrentPeriod(today)
        val activeTermId = currentTermInfo.id
        // Either the boolean field or a "PREMIUM" status string in any case sets the flag, but
        // access also needs a matching term payment.
        val hasPremiumFlag = isPremiumField || subStatusString.equals("PREMIUM", ignoreCase = true)

        // During a holiday, a payment for the upcoming term also counts
        val isPaidForCurrentOrNextTerm = if (paidForTerm == activeTermId) {
            true
        } else if (activeTermId.startsWith("holiday_")) {
            val nextStart = TermCalendarManager.getNextTermStart(LocalDate.now())
            // The next term is found by an exact start-date match among that year's terms; with no
            // match nextTermId is null, and the empty-string default of paidForTerm can never
            // equal it.
            val nextTermId = nextStart?.let {
                TermCalendarManager.getTermsForYear(it.year).values.find { t -> t.startDate == nextStart }?.id
            }
            paidForTerm == nextTermId
        } else false

        // Example: flag true, paidForTerm "t2", active id "t1" outside a holiday gives false, so
        // the stored premium status is cleared.
        val accessGranted = hasPremiumFlag && isPaidForCurrentOrNextTerm

        preferenceManager.setPremiumStatus(accessGranted)

        // Apply the daily limit stored remotely
        val newLimit = doc.getLong("dailyLimit") ?: 2L
        preferenceManager.setDailyLimit(newLimit.toInt())
    }

    // --- ACCESS CALLBACKS ---
    interface QueryAccessCallback {
        /**
         * remainingFreeQuestions is -1 when access is unlimited, as on both async premium paths.
         */
        fun onAccessGranted(isPremium: Boolean, remainingFreeQuestions: Int, isHolidayMode: Boolean)
        fun onAccessDenied(title: String, reason: String, showEcoCashButton: Boolean)
    }

    sealed class ZexaAccessResult {
        data class Granted(val isPremium: Boolean, val remainingFreeQuestions: Int, val isHolidayMode: Boolean) : ZexaAccessResult()
        data class Denied(val title: String, val reason: String, val showEcoCashButton: Boolean) : ZexaAccessResult()
    }

    fun checkAccessStatus(callback: QueryAccessCallback) {
        // The callback runs on the main thread, while the check itself switches to IO.
        CoroutineScope(Dispatchers.Main).launch {
            val result = checkAccessStatusAsync()
            when (result) {
                is ZexaAccessResult.Granted -> callback.onAccessGranted(result.isPremium, result.remainingFreeQuestions, result.isHolidayMode)
                is ZexaAccessResult.Denied -> callback.onAccessDenied(result.title, result.reason, result.showEcoCashButton)
            }
        }
    }

    /**
     * Returns only Granted results and reports remaining questions without consuming one, unlike
     * verifyZexaAccessRulesAsync.
     */
    suspend fun checkAccessStatusAsync(): ZexaAccessResult = withContext(Dispatchers.IO) {
        val user = mAuth.currentUser
        val uid = user?.uid ?: "guest_user"
        // Compared with the stored last query date, so both must use this yyyy-MM-dd format.
        val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        // 1. READ LOCAL STATE
        var localCount = try { preferenceManager.getOfflineQueryCount().first() } catch(e: Exception) { 0 }
        val lastDate = try { preferenceManager.getLastQueryDate().first() } catch(e: Exception) { "" }
        // A failed read falls back to a limit of 2, matching the default in processUserDocument.
        val limit = try { preferenceManager.getDailyLimit().first() } catch(e: Exception) { 2 }

        // 2. AUTO-RESET IF NEW DAY
        if (lastDate != todayDate) {
            // Writing zero with today's date also moves the stored date forward, so the reset
            // happens once per day.
            localCount = 0
            preferenceManager.updateOfflineQueryCount(0, todayDate)
        }

        // Use LocalSubscriptionManager for the status check
        val status = LocalSubscriptionManager.getCurrentStatus(context)
        // These statuses return before any Firestore access.
        if (status == SubscriptionStatus.PREMIUM || status == SubscriptionStatus.HOLIDAY_FREE) {
            return@withContext ZexaAccessResult.Granted(
                isPremium = true,
                remainingFreeQuestions = -1,
                isHolidayMode = status == SubscriptionStatus.HOLIDAY_FREE
            )
        }

        // Apply the cached document, then refresh the status from the server in the background
        if (user != null) {
            try {
                // The cache read is capped at 500 ms; a timeout or a missing document is ignored
                // and the local values are used.
                val cacheDoc = withTimeout(500) {
                    db.collection("users").document(uid).get(Source.CACHE).await()
                }
                if (cacheDoc.exists()) processUserDocument(cacheDoc)
            } catch (e: Exception) {}

            // This refresh is not awaited, and the limit and count below were read before either
            // document was applied, so neither document changes this result.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val liveDoc = withTimeout(3000) {
                        db.collection("users").document(uid).get(Source.SERVER).await()
                    }
                    if (liveDoc.exists()) processUserDocument(liveDoc)
                } catch (e: Exception) {}
            }
        }

        // Example: limit 2 and localCount 3 give -1, clamped to 0.
        val remaining = (limit - localCount).coerceAtLeast(0)
        return@withContext ZexaAccessResult.Granted(isPremium = false, remainingFreeQuestions = remaining, isHolidayMode = false)
    }

    /**
     * Clears the remote daily counter; with no signed-in user it returns without calling the
     * listener.
     */
    fun resetDailyLimit(listener: OnSuccessListener<Void>) {
        val user = mAuth.currentUser ?: return
        val uid = user.uid ?: return
        val userRef = db.collection("users").document(uid)

        // lastQuestionDate is written as epoch milliseconds.
        val resetUpdate = mapOf(
            "questionsUsedToday" to 0L,
            "lastQuestionDate" to System.currentTimeMillis()
        )

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The listener runs on the main thread only if the update finishes within 2000 ms;
                // a timeout or failure is swallowed and the listener is not called.
                withTimeout(2000) {
                    userRef.update(resetUpdate).await()
                    withContext(Dispatchers.Main) { listener.onSuccess(null) }
                }
            } catch (e: Exception) {
            }
        }
    }

    fun verifyZexaAccessRules(callback: QueryAccessCallback) {
        CoroutineScope(Dispatchers.Main).launch {
            when (val result = verifyZexaAccessRulesAsync()) {
                is ZexaAccessResult.Granted -> callback.onAccessGranted(result.isPremium, result.remainingFreeQuestions, result.isHolidayMode)
                is ZexaAccessResult.Denied -> callback.onAccessDenied(result.title, result.reason, result.showEcoCashButton)
            }
        }
    }

    /**
     * Consumes one free query whenever it grants access on the free path. The checks run in order:
     * local premium flag, then holiday with a local payment, then the daily limit.
     */
    suspend fun verifyZexaAccessRulesAsync(): ZexaAccessResult = withContext(Dispatchers.IO) {
        val user = mAuth.currentUser
        val uid = user?.uid ?: "guest_user"
        val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        val isActuallyHoliday = checkLocalHolidayState()
        val localPrefs = context.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE)
        // Comes from a separate SharedPreferences file, not PreferenceManager, and is used only
        // when today is a holiday.
        val hasPaidLocally = localPrefs.getBoolean("has_paid", false)

        if (user != null) {
            // Term expiry enforcement starts without being awaited, so its outcome cannot change
            // this result.
            CoroutineScope(Dispatchers.IO).launch { subscriptionManager.checkAndEnforceTermExpiry(uid) }
        }

        val isPremiumLocal = try { preferenceManager.isPremium().first() } catch (e: Exception) { false }
        var localCount = try { preferenceManager.getOfflineQueryCount().first() } catch(e: Exception) { 0 }
        val lastQueryDate = try { preferenceManager.getLastQueryDate().first() } catch (e: Exception) { "" }
        val limit = try { preferenceManager.getDailyLimit().first() } catch (e: Exception) { 2 }

        if (lastQueryDate != todayDate) {
            localCount = 0
            preferenceManager.updateOfflineQueryCount(0, todayDate)
        }

        if (isPremiumLocal) {
            // Premium returns before the limit check and leaves the count unchanged; isHolidayMode
            // follows the calendar.
            return@withContext ZexaAccessResult.Granted(isPremium = true, remainingFreeQuestions = -1, isHolidayMode = isActuallyHoliday)
        }

        // Skipped when offline or signed out; the refreshed flag and limit apply from the next
        // call.
        if (user != null && NetworkUtils.isNetworkAvailable(context)) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val doc = withTimeout(2000) { db.collection("users").document(uid).get(Source.SERVER).await() }
                    if (doc.exists()) processUserDocument(doc)
                } catch (e: Throwable) {}
            }
        }

        if (isActuallyHoliday && hasPaidLocally) {
            return@withContext ZexaAccessResult.Granted(isPremium = true, remainingFreeQuestions = -1, isHolidayMode = true)
        }

        // Example: limit 2 with localCount 2 is denied with the payment button flag set, while
        // localCount 1 passes.
        if (localCount >= limit) {
            return@withContext ZexaAccessResult.Denied("Limit Reached", "You have used your $limit free offline queries. Upgrade to Premium!", true)
        }

        val newCount = localCount + 1
        // Stored locally before the remote write, so the count still advances when Firestore is
        // unreachable.
        incrementLocalCount(newCount, todayDate)

        if (user != null) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    withTimeout(2000) {
                        // Overwrites the remote counter with the local value rather than adding to
                        // it; a failure is only logged.
                        db.collection("users").document(uid).update(
                            mapOf("questionsUsedToday" to newCount.toLong(), "lastQuestionDate" to System.currentTimeMillis())
                        ).await()
                    }
                } catch (e: Exception) {
                    Log.w("ZEXA_AI", "Background Firestore sync failed: ${e.message}")
                }
            }
        }

        // Example: limit 2 and localCount 1 give newCount 2 and remaining 0, so the next call
        // today is denied.
        val remaining = if ((limit - newCount) < 0) 0 else (limit - newCount)
        return@withContext ZexaAccessResult.Granted(isPremium = false, remainingFreeQuestions = remaining, isHolidayMode = false)
    }

    companion object {
        fun isSameDay(millis1: Long, millis2: Long): Boolean {
            // A zero argument counts as unset and never matches.
            if (millis1 == 0L || millis2 == 0L) return false
            val firstCalendar = Calendar.getInstance().apply { timeInMillis = millis1 }
            val secondCalendar = Calendar.getInstance().apply { timeInMillis = millis2 }
            // Compares year and day of year in the default time zone; for example, 23:30 and 00:10
            // the next morning return false.
            return firstCalendar.get(Calendar.YEAR) == secondCalendar.get(Calendar.YEAR) && firstCalendar.get(Calendar.DAY_OF_YEAR) == secondCalendar.get(Calendar.DAY_OF_YEAR)
        }
    }
}
