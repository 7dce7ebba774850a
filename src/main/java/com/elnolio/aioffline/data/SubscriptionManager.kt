package com.elnolio.aioffline.data

import android.content.Context
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.aioffline.util.NetworkUtils
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

/**
 * Centralized Subscription Manager for ZEXA Offline.
 * Handles subscription state calculations, server-side syncing, and payment processing.
 */
class SubscriptionManager (
    private val firestore: FirebaseFirestore,
    private val context: Context
) {
    private val preferenceManager = PreferenceManager(context)


    val REQUIRED_AMOUNTS = mapOf(
        "Primary Education" to 4.0,
        "Secondary Education" to 5.0,
        "Tertiary Education" to 5.0
    )

    /**
     * Activates a premium subscription for a specific term.
     */
    suspend fun activatePremiumSubscription(
        userId: String,
        termId: String,
        amount: Double,
        educationLevel: String
    ): Boolean {
        // Parse the first four-digit year from termId
        val year = Regex("\\d{4}").find(termId)?.value?.toInt() ?: LocalDate.now().year
        
        // Find end date of this term for accurate enforcement
        val allTerms = TermCalendarManager.getTermsForYear(year)
        val termPeriod = allTerms[termId] ?: TermCalendarManager.getCurrentPeriod() // Fallback
        
        val endDate = termPeriod.endDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        
        val updates = hashMapOf<String, Any>(
            "subscriptionStatus" to "PREMIUM",
            "isPremium" to true,
            "termStatus" to "ACTIVE",
            "paidForTerm" to termId,
            "termEndDate" to Timestamp(Date(endDate)),
            "lastPaymentDate" to Timestamp(Date()),
            "lastPaymentAmount" to amount,
            "studyLevel" to educationLevel,
            "paidForLevel" to educationLevel
        )

        return try {
            withTimeout(15000) {
                firestore.collection("users").document(userId).update(updates).await()
            }
            preferenceManager.setPremiumStatus(true)
            preferenceManager.setTermEndDate(endDate)
            true
        } catch (e: Exception) {
            Log.e("ZEXA_SUB", "Activation failed for user $userId: ${e.message}")
            false
        }
    }

    /**
     * Checks remote Firestore for the user's subscription status and enforces expiry.
     */
    suspend fun checkAndEnforceTermExpiry(userId: String) = withContext(Dispatchers.IO) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Log.d("ZEXA_SUB", "Offline: Skipping server subscription check.")
            return@withContext
        }

        try {
            val snapshot = withTimeout(3000) {
                firestore.collection("users").document(userId).get(com.google.firebase.firestore.Source.SERVER).await()
            }
            
            if (!snapshot.exists()) return@withContext


            val data = snapshot.data ?: emptyMap<String, Any?>()
            
            // Robustly handle boolean as string or native type, checking multiple keys
            val isPremium = data["isPremium"] as? Boolean 
                ?: data["is_premium"] as? Boolean 
                ?: data["premium"] as? Boolean 
                ?: data["isPremium"]?.toString().equals("true", ignoreCase = true)

            val remoteStatus = data["subscriptionStatus"] as? String 
                ?: data["subscription_status"] as? String 
                ?: data["status"] as? String 
                ?: "FREE"
            
            val paidForTerm = data["paidForTerm"] as? String 
                ?: data["paid_for_term"] as? String 
                ?: ""

            val remoteLevel = data["studyLevel"] as? String 
                ?: data["educationLevel"] as? String 
                ?: ""

            val serverTermExpiry = com.elnolio.aioffline.util.FirestoreUtils.getDateAsLong(data, "termEndDate", 
                com.elnolio.aioffline.util.FirestoreUtils.getDateAsLong(data, "term_expiry", 0L)
            )
            
            val currentPeriod = TermCalendarManager.getCurrentPeriod()
            val currentTermId = currentPeriod.id
            val isHoliday = TermCalendarManager.isHolidayPeriod()

            // 1. User is premium by flag or by status
            val isActuallyPremium = isPremium || remoteStatus.equals("PREMIUM", ignoreCase = true)
            
            // 1.5 HEAL EXPIRY: If status is premium but date is missing or 0, set it to current term end
            val effectiveExpiry = if (isActuallyPremium && (serverTermExpiry == 0L || System.currentTimeMillis() > serverTermExpiry)) {
                // If it's missing or already expired (corrupt status), sync with TermCalendarManager
                currentPeriod.endDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            } else {
                serverTermExpiry
            }
            
            val isCorrectTerm = when {
                paidForTerm == currentTermId -> true
                isHoliday && (currentTermId == "holiday_$paidForTerm" || currentTermId.contains(paidForTerm)) -> true
                // During a holiday, any previously paid term counts as covered
                isHoliday && (paidForTerm.isNotEmpty() || isActuallyPremium) -> true
                else -> isActuallyPremium
            }

            // 2. Final Decision
            val now = System.currentTimeMillis()
            val isTimeExpired = effectiveExpiry != 0L && now > effectiveExpiry
            
            val sharedPrefs = context.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE)
            val hasPaid = sharedPrefs.getBoolean("has_paid", false)
            
            // Premium if valid for the current term, or during a holiday once the user has paid
            val finalPremiumStatus = (isActuallyPremium && isCorrectTerm && !isTimeExpired) || (isHoliday && hasPaid)

            // 3. Apply to local state
            preferenceManager.setPremiumStatus(finalPremiumStatus)
            preferenceManager.setTermEndDate(effectiveExpiry)
            if (remoteLevel.isNotEmpty()) preferenceManager.setEducationLevel(remoteLevel)

            // 4. Update SharedPreferences AND Self-Heal
            sharedPrefs.edit().apply {
                if (finalPremiumStatus) {
                    putBoolean("has_paid", true)
                    putLong("local_term_end_date", effectiveExpiry) // Cache the healed date
                } else if (!isHoliday) {
                    // Only wipe if NOT in holiday mode (during holiday we preserve the last known expiry for re-activation)
                    putLong("local_term_end_date", 0L) 
                }
                apply()
            }

            if (!isActuallyPremium) return@withContext

            // 5. Handle Downgrade if actually expired or wrong term (but NOT for holidays)
            if (!isHoliday && (isTimeExpired || !isCorrectTerm) && !isActuallyPremium) {
                 Log.d("ZEXA_SUB", "SUBSCRIPTION INVALID (Term/Date): Downgrading user $userId")
                 downgradeUserToFree(userId)
            }
        } catch (e: Exception) {
            Log.e("ZEXA_SUB", "Error enforcing expiry or server fetch failed, trying cache", e)
            try {
                val cacheSnapshot = firestore.collection("users").document(userId).get(com.google.firebase.firestore.Source.CACHE).await()
                (cacheSnapshot.getBoolean("isPremium") ?: cacheSnapshot.getBoolean("is_premium") ?: false).let { status ->
                    preferenceManager.setPremiumStatus(status)
                }
            } catch (ex: Exception) {
                // If both fail (e.g. offline + no cache), keep the current local premium status
            }
        }
    }

    /**
     * Downgrades the user to the Free Tier in Firestore.
     * Typically called when a subscription term expires.
     */
    suspend fun downgradeUserToFree(userId: String) = withContext(Dispatchers.IO) {
        val updates = hashMapOf<String, Any>(
            "subscriptionStatus" to "EXPIRED",
            "isPremium" to false,
            "termStatus" to "EXPIRED",
            "paidForTerm" to "",
            "lastDowngradeDate" to Timestamp(Date())
        )
        try {
            withTimeout(3000) {
                firestore.collection("users").document(userId).update(updates).await()
            }
            // Local update immediately
            preferenceManager.setPremiumStatus(false)
            preferenceManager.setTermEndDate(0L)
            Log.d("ZEXA_SUB", "User $userId successfully downgraded to Free")
        } catch (e: Exception) {
            Log.e("ZEXA_SUB", "Failed to downgrade Firestore, but updating local status", e)
            // Still update local status
            preferenceManager.setPremiumStatus(false)
            preferenceManager.setTermEndDate(0L)
        }
    }
    
    /**
     * Extracts the amount from a transaction message.
     */
    fun extractAmountFromMessage(message: String): Double? {
        val amountRegex = """(?:Amount|Value|Paid|ZWG|USD)[:\s]*([0-9]+\.?[0-9]*)""".toRegex(RegexOption.IGNORE_CASE)
        return amountRegex.find(message)?.groupValues?.get(1)?.toDoubleOrNull()
    }

    /**
     * Handles the successful payment event by updating the expiry (90-day cycle).
     */
    suspend fun handleSuccessfulPayment(
        userId: String, 
        amount: Double,
        studyLevel: String,
        type: String
    ) {
        val newExpiry = Timestamp(Date(System.currentTimeMillis() + (90L * 24 * 60 * 60 * 1000)))
        val updates = hashMapOf<String, Any>(
            "subscriptionStatus" to "PREMIUM",
            "isPremium" to true,
            "paidForLevel" to studyLevel,
            "lastPaymentAmount" to amount,
            "lastPaymentDate" to Timestamp(Date()),
            "termEndDate" to newExpiry
        )
        
        if (type == "LEVEL_UPGRADE") {
            updates["studyLevel"] = studyLevel
        }
        
        firestore.collection("users").document(userId).update(updates).await()
    }

    /**
     * Processes an EcoCash transaction message.
     */
    suspend fun processEcoCashTransaction(
        userId: String,
        transactionMessage: String,
        expectedAmount: Double,
        termId: String,
        educationLevel: String
    ): Boolean = withContext(Dispatchers.IO) {
        if (!transactionMessage.contains("confirmed", ignoreCase = true) && 
            !transactionMessage.contains("successful", ignoreCase = true) &&
            !transactionMessage.contains("completed", ignoreCase = true)) {
            return@withContext false
        }
        
        val paidAmount = extractAmountFromMessage(transactionMessage) ?: return@withContext false
        
        if (Math.abs(paidAmount - expectedAmount) <= 0.01) {
            return@withContext activatePremiumSubscription(userId, termId, paidAmount, educationLevel)
        }
        
        return@withContext false
    }

    /**
     * Stores payment intent for polling.
     */
    suspend fun setPendingPayment(userId: String, pollUrl: String = "", reference: String = "") = withContext(Dispatchers.IO) {
        val updates = hashMapOf<String, Any>(
            "subscriptionStatus" to "PENDING_PAYMENT",
            "termStatus" to "RENEWAL_STARTED",
            "lastPollUrl" to pollUrl,
            "lastReference" to reference,
            "lastPaymentAttempt" to Timestamp(Date())
        )
        try {
            withTimeout(15000) {
                firestore.collection("users").document(userId).update(updates).await()
            }
        } catch (e: Exception) {
            Log.e("ZEXA_SUB", "Failed to set pending payment status", e)
        }
    }
}
