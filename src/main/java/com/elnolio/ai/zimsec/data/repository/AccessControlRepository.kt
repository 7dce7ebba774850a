/*
 * Decides whether the signed-in user may use paid features in the current academic period. It
 * reads their Firestore "users" document and compares its premium flags and paid term with the
 * period that TermCalendarManager reports. checkAccess drives the flow: it enforces term expiry,
 * fetches the document (server first, then cache), applies a single-device lock, mirrors
 * subscription fields into local preferences, and then routes to holiday or term handling, which
 * builds the AccessResult. activateTermPayment writes the paid state after a payment, and
 * getUserPaymentStatus reads a summary of it back. Most field reads try a camelCase key first and
 * then a snake_case one.
 */
package com.elnolio.ai.zimsec.data.repository

import android.content.Context
import android.provider.Settings
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.ai.zimsec.ui.access.LocalSubscriptionManager
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.data.SubscriptionManager
import com.elnolio.aioffline.util.FirestoreUtils
import java.time.ZoneId
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

/**
 * The Firebase instances default to the shared singletons and can be replaced through the
 * constructor. Context is nullable, and each context-dependent step checks for it.
 */
class AccessControlRepository(
    val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val context: Context? = null
) {
    /**
     * Both helpers exist only when a context was given. Every use goes through a safe call, so a
     * repository without a context skips them.
     */
    private val subscriptionManager = context?.let { SubscriptionManager(firestore, it) }
    private val preferenceManager = context?.let { PreferenceManager(it) }

    /**
     * Returns Error when nobody is logged in or the profile cannot be read. It returns Denied for
     * a device mismatch, an unpaid or expired term, or any holiday. Granted comes only from
     * handleTermAccess.
     */
    suspend fun checkAccess(): AccessResult = withContext(Dispatchers.IO) {
        val uid = auth.currentUser?.uid ?: return@withContext AccessResult.Error("Not logged in")

        // --- 0. AUTO-ENFORCE TERM EXPIRY ---
        subscriptionManager?.checkAndEnforceTermExpiry(uid)

        val term = TermCalendarManager.getCurrentPeriod()

        // --- FETCH: SERVER → CACHE ---
        val doc = try {
            // The server read is capped at 5 seconds. Any failure, timeout included, falls back to
            // the local cache, and only a failing cache read yields Error.
            withTimeout(5000) { firestore.collection("users").document(uid).get(Source.SERVER).await() }
        } catch (e: Exception) {
            try { firestore.collection("users").document(uid).get(Source.CACHE).await() } 
            catch (e: Exception) { return@withContext AccessResult.Error("Access check failed") }
        }

        if (!doc.exists()) return@withContext AccessResult.Error("User profile not found.")
        val data = doc.data ?: return@withContext AccessResult.Error("Invalid user data")

        // --- DEVICE LOCK CHECK ---
        val currentDeviceId = context?.let { 
            // Without a context the current device id becomes the empty string.
            Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) 
        } ?: ""
        val storedDeviceId = data["active_hardware_token"] as? String ?: ""

        // An empty stored token means no device is bound yet, so checking continues. Otherwise any
        // mismatch signs the user out before denying, including an empty current id when there is
        // no context.
        if (storedDeviceId.isNotEmpty() && currentDeviceId != storedDeviceId) {
            auth.signOut()
            return@withContext AccessResult.Denied(
                "device_locked",
                "This account is active on another device. Please use 'Forgot Password' on the login screen to transfer your account to this device."
            )
        }

        // Runs after the device check, so a locked-out device never writes this account's
        // subscription state into local preferences.
        syncLocalPreferences(data)

        // A key holding the wrong type counts as missing: a non-Boolean "isPremium" falls through
        // to "is_premium", then to false.
        val isPremium = data["isPremium"] as? Boolean ?: data["is_premium"] as? Boolean ?: false
        val paidForTerm = data["paidForTerm"] as? String ?: data["paid_for_term"] as? String ?: ""
        val studyLevel = data["studyLevel"] as? String ?: data["educationLevel"] as? String ?: data["education_level"] as? String ?: "O-Level"
        // The price comes from SubscriptionManager's per-level table. It falls back to term.price
        // when there is no manager or the level has no entry.
        val requiredTermPrice = subscriptionManager?.REQUIRED_AMOUNTS?.get(studyLevel) ?: term.price

        // Premium user in a regular term who paid for a different term: the subscription has expired
        if (!term.id.contains("holiday") && isPremium && paidForTerm != term.id) {
             // The reset finishes before the denial is returned. The reset swallows its own
             // errors, so the Denied result is returned either way.
             autoResetUserToFree()
             return@withContext AccessResult.Denied(
                 "term_not_paid",
                 "💳 Your previous subscription has expired. Please upgrade for ${term.name}.",
                 term.id,
                 requiredTermPrice
             )
        }

        // Holiday detection is a substring test, so any period id containing "holiday" is routed
        // to handleHolidayAccess.
        return@withContext if (term.id.contains("holiday")) {
            handleHolidayAccess(data, term)
        } else {
            handleTermAccess(data, term)
        }
    }

    /**
     * Automatically resets an expired premium user back to free status.
     */
    suspend fun autoResetUserToFree() {
        // Date(0) sets termEndDate to the epoch so it always reads as past. A signed-out user
        // makes this a no-op, and write errors or the 15-second timeout are ignored.
        withContext(Dispatchers.IO) {
            val uid = auth.currentUser?.uid ?: return@withContext
            try {
                withTimeout(15000) {
                    firestore.collection("users").document(uid).update(
                        mapOf(
                            "isPremium" to false,
                            "subscriptionStatus" to "FREE",
                            "termStatus" to "EXPIRED",
                            "paidForTerm" to "",
                            "termEndDate" to com.google.firebase.Timestamp(java.util.Date(0))
                        )
                    ).await()
                }
            } catch (e: Exception) {}
        }
    }

    /**
     * Mirrors the document into PreferenceManager and the "zexa_sub" shared preferences. It
     * returns at once when there is no context.
     */
    private suspend fun syncLocalPreferences(data: Map<String, Any>) {
        val pm = preferenceManager ?: return
        val term = TermCalendarManager.getCurrentPeriod()
        val isPremium = data["isPremium"] as? Boolean ?: data["is_premium"] as? Boolean ?: false
        val subStatus = data["subscriptionStatus"] as? String ?: data["subscription_status"] as? String ?: "free"
        val paidForTerm = data["paidForTerm"] as? String ?: data["paid_for_term"] as? String ?: ""
        TermCalendarManager.isHolidayPeriod()
        
        // Prefers termEndDate, then term_expiry, then 0. Zero means no end date is known, so
        // isExpired stays false. For example, endDate 1000 with now at 2000 counts as expired.
        val endDate = FirestoreUtils.getDateAsLong(data, "termEndDate", FirestoreUtils.getDateAsLong(data, "term_expiry", 0L))
        val isExpired = endDate != 0L && System.currentTimeMillis() > endDate
        
        // Premium ONLY if paid for CURRENT period
        val has_paid = (isPremium || subStatus.equals("PREMIUM", ignoreCase = true)) && !isExpired && paidForTerm == term.id

        // This store only ever receives true from this method. A false result reaches only
        // pm.setPremiumStatus.
        if (has_paid) {
            context?.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE)
                ?.edit()
                ?.putBoolean("has_paid", true)
                ?.apply()
        }
        
        val eduLevel = data["studyLevel"] as? String ?: data["educationLevel"] as? String ?: data["education_level"] as? String ?: ""
        if (eduLevel.isNotEmpty()) {
            pm.setEducationLevel(eduLevel)
        }
        
        pm.setPremiumStatus(has_paid)
        pm.setTermEndDate(endDate)
        
        // Save to zexa_sub for LocalSubscriptionManager
        context?.let { ctx ->
            val sp = ctx.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE)
            sp.edit().apply {
                putLong("local_term_end_date", endDate)
                if (has_paid) putBoolean("has_paid", true)
            }.apply()
        }

        // Firestore returns whole numbers as Long, hence the Long cast. A missing or non-Long
        // value gives the default of 2.
        val limit = data["dailyLimit"] as? Long ?: 2L
        pm.setDailyLimit(limit.toInt())
    }

    /**
     * Always returns Denied, whatever the premium state. Only the remaining free-question count
     * varies.
     */
    private fun handleHolidayAccess(data: Map<String, Any>, term: TermCalendarManager.AcademicTerm): AccessResult {
        val used = data["questionsUsedToday"] as? Long ?: data["free_questions_used_today"] as? Long ?: 0L
        val dailyLimit = data["dailyLimit"] as? Long ?: 2L
        val totalAsked = used
        val lastQDate = FirestoreUtils.getDateAsLong(data, "lastQuestionDate")
        val todayMid = System.currentTimeMillis()
        // Today's usage counts only if the last question was asked today; otherwise the full limit
        // is available. For example, with a limit of 2 and 3 used today, 2 − 3 = −1 is clamped to
        // 0. If the last question was yesterday, the result is 2.
        val remaining = if (isSameDay(lastQDate, todayMid)) (dailyLimit - totalAsked).toInt().coerceAtLeast(0) else dailyLimit.toInt()

        return AccessResult.Denied("free_user_holiday", "🔓 Holiday Break. Upgrade for the upcoming term!", "holiday", 0.0, remaining)
    }

    /**
     * Term access needs a premium flag or a PREMIUM status together with a paidForTerm equal to
     * the current term id. The end date is read only to report it.
     */
    private fun handleTermAccess(data: Map<String, Any>, term: TermCalendarManager.AcademicTerm): AccessResult {
        val isPremium = data["isPremium"] as? Boolean ?: data["is_premium"] as? Boolean ?: false
        val subStatus = data["subscriptionStatus"] as? String ?: data["subscription_status"] as? String ?: "free"
        val paidForTerm = data["paidForTerm"] as? String ?: data["paid_for_term"] as? String ?: ""
        
        val used = data["questionsUsedToday"] as? Long ?: data["free_questions_used_today"] as? Long ?: 0L
        val dailyLimit = data["dailyLimit"] as? Long ?: 2L
        val lastQDate = FirestoreUtils.getDateAsLong(data, "lastQuestionDate")
        val todayMid2 = System.currentTimeMillis()
        val remaining = if (isSameDay(lastQDate, todayMid2)) (dailyLimit - used).toInt().coerceAtLeast(0) else dailyLimit.toInt()

        return if ((isPremium || subStatus.equals("PREMIUM", ignoreCase = true)) && paidForTerm == term.id) {
            val endDate = FirestoreUtils.getDateAsLong(data, "termEndDate", FirestoreUtils.getDateAsLong(data, "term_expiry", 0L))
            val daysRemaining = TermCalendarManager.getDaysRemainingInCurrentTerm()
            // Days remaining come from the calendar, not the stored end date, and are clamped to
            // zero or more.
            AccessResult.Granted("term_paid", "✅ Access granted for ${term.name}", endDate, true, term.id, paidForTerm, daysRemaining.coerceAtLeast(0), -1)
        } else {
            AccessResult.Denied("term_not_paid", "💳 Payment required for ${term.name}. Please upgrade to continue.", term.id, term.price, remaining)
        }
    }

    /**
     * Compares calendar days in the device's default time zone. A zero timestamp means no recorded
     * question, so it is never the same day and the full limit applies.
     */
    private fun isSameDay(time1: Long, time2: Long): Boolean {
        if (time1 == 0L || time2 == 0L) return false
        val cal1 = Calendar.getInstance().apply { timeInMillis = time1 }
        val cal2 = Calendar.getInstance().apply { timeInMillis = time2 }
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * Returns false without writing anything when nobody is logged in or termId is not a term of
     * the current calendar year.
     */
    suspend fun activateTermPayment(termId: String, amount: Double, paymentReference: String, studyLevel: String = ""): Boolean = withContext(Dispatchers.IO) {
        val uid = auth.currentUser?.uid ?: return@withContext false
        val year = java.time.LocalDate.now().year
        val term = TermCalendarManager.getTermsForYear(year)[termId] ?: return@withContext false
        // Expiry is midnight at the start of the term's end date in the system zone.
        val expiry = term.endDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        // CALCULATE END OF THE PERIOD FOLLOWING THE TERM
        val holidayExpiry = TermCalendarManager.getCurrentPeriod(term.endDate.plusDays(1)).endDate
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        try {
            val updates = mutableMapOf<String, Any>(
                "isPremium" to true, 
                "subscriptionStatus" to "PREMIUM", 
                "termStatus" to "ACTIVE",
                "paidForTerm" to termId, 
                "termEndDate" to com.google.firebase.Timestamp(java.util.Date(expiry)),
                "lastPaymentAmount" to amount, 
                "lastPaymentDate" to com.google.firebase.Timestamp(java.util.Date(System.currentTimeMillis())),
                "paymentReference" to paymentReference
            )
            // The study level is written only when one is supplied, so an empty argument leaves
            // the stored level untouched.
            if (studyLevel.isNotEmpty()) { 
                updates["studyLevel"] = studyLevel
                updates["paidForLevel"] = studyLevel
            }
            // The local caches are updated only after this server write succeeds. A failure or the
            // 15-second timeout returns false and leaves local state as it was.
            withTimeout(15000) { firestore.collection("users").document(uid).update(updates).await() }

            // CACHE ALL DATES
            context?.let { LocalSubscriptionManager.savePaymentDates(it, expiry, holidayExpiry) }
            preferenceManager?.setPremiumStatus(true)
            preferenceManager?.setTermEndDate(expiry)

            return@withContext true
        } catch (e: Exception) { return@withContext false }
    }

    /**
     * Throws when nobody is logged in or the document has no data. A failing cache fallback is not
     * caught, so its exception reaches the caller.
     */
    suspend fun getUserPaymentStatus(): UserPaymentStatus = withContext(Dispatchers.IO) {
        val uid = auth.currentUser?.uid ?: throw Exception("Not logged in")
        val doc = try { 
            withTimeout(15000) { firestore.collection("users").document(uid).get(Source.SERVER).await() } 
        } catch (e: Exception) { 
            firestore.collection("users").document(uid).get(Source.CACHE).await() 
        }
        val data = doc.data ?: throw Exception("Invalid data")
        val isPrem = data["isPremium"] as? Boolean ?: data["is_premium"] as? Boolean ?: false
        val term = data["paidForTerm"] as? String ?: data["paid_for_term"] as? String ?: ""
        val expiry = FirestoreUtils.getDateAsLong(data, "termEndDate", FirestoreUtils.getDateAsLong(data, "term_expiry", 0L))
        val lastAmt = data["lastPaymentAmount"] as? Double ?: data["term_paid_amount"] as? Double ?: 0.0
        // Each date prefers the camelCase field, then the older key, then 0.
        val lastDate = FirestoreUtils.getDateAsLong(data, "lastPaymentDate", FirestoreUtils.getDateAsLong(data, "payment_date", 0L))
        return@withContext UserPaymentStatus(isPrem, term, expiry, lastAmt, lastDate)
    }
}
