/*
 * Works out whether the signed-in user has premium access by combining their Firestore user
 * document with local subscription state and the term calendar. observeSubscriptionStatus streams
 * results from a snapshot listener. refreshStatus does one read with a 5 s timeout, and
 * refreshStatusFromServer forces a server read with a 3 s timeout, falling back to refreshStatus
 * when there is no network or the read fails. Each path can grant access from local premium status
 * even when the server says otherwise. Only the live stream writes the paid flag and term end date
 * to the "zexa_sub" preferences, which later back the holiday grace check; without a Context the
 * local checks return false and nothing is saved.
 */
package com.elnolio.aioffline.data

import android.content.Context
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.aioffline.util.FirestoreUtils
import com.elnolio.aioffline.util.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class SubscriptionRepository(
    private val firestore: FirebaseFirestore = FirebaseFirestore.getInstance(),
    private val auth: FirebaseAuth = FirebaseAuth.getInstance(),
    private val context: Context? = null
) {
    private val preferenceManager = context?.let { PreferenceManager(it) }

    /**
     * Check if user has ever paid (even in a previous term).
     * Used to keep access open during holidays.
     */
    private fun hasPaidRecord(): Boolean {
        // Returns false when there is no context or the flag was never written; within this class
        // the flag is only set, by syncToLocalPrefs.
        return context?.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE)
            ?.getBoolean("has_paid", false) ?: false
    }

    /**
     * Check if local state reflects a valid paid license.
     */
    private fun isLocalPremiumActive(): Boolean {
        // With no context there is nothing local to read, so local premium counts as absent.
        context ?: return false
        val status = com.elnolio.ai.zimsec.ui.access.LocalSubscriptionManager.getCurrentStatus(context)
        return status == com.elnolio.ai.zimsec.ui.access.SubscriptionStatus.PREMIUM
    }

    /**
     * Records a confirmed payment and its term end date in local storage.
     */
    private fun syncToLocalPrefs(termEndDateLong: Long) {
        val prefs = context?.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE) ?: return
        // Both keys go into one edit, so they are committed together; apply() writes
        // asynchronously.
        prefs.edit().apply {
            putBoolean("has_paid", true)
            putLong("local_term_end_date", termEndDateLong)
            apply()
        }
    }

    fun observeSubscriptionStatus(): Flow<SubscriptionState> = callbackFlow {
        val currentUser = auth.currentUser
        
        // No signed-in user: push the local state and close the channel.
        if (currentUser == null) {
            val hasPaid = isLocalPremiumActive()
            val isHoliday = com.elnolio.ai.zimsec.core.TermCalendarManager.isHolidayPeriod()
            trySend(SubscriptionState.Success(
                isPremium = hasPaid,
                isHoliday = isHoliday,
                status = "OFFLINE"
            ))
            // close() ends the flow after this single emission; execution still reaches
            // awaitClose, where registration is null because there is no user.
            close()
        }
        
        // The listener is attached only when a uid exists and fires for the first read and for
        // every later change to the document.
        val registration = currentUser?.uid?.let { userId ->
            firestore.collection("users")
                .document(userId)
                .addSnapshotListener { snapshot, e ->
                    if (e != null) {
                        // The error is emitted as a state, but the flow is not closed here.
                        trySend(SubscriptionState.Error(e.message ?: "Failed to load"))
                        return@addSnapshotListener
                    }

                    // A missing document means there is no server record, so only local premium
                    // status can grant access.
                    if (snapshot == null || !snapshot.exists()) {
                        val hasPaid = isLocalPremiumActive()
                        trySend(SubscriptionState.Success(
                            isPremium = hasPaid,
                            isHoliday = com.elnolio.ai.zimsec.core.TermCalendarManager.isHolidayPeriod()
                        ))
                        return@addSnapshotListener
                    }

                    // An empty map makes every field below fall back to its default.
                    val data = snapshot.data ?: emptyMap<String, Any>()
                    val isPremium = data["isPremium"] as? Boolean ?: false
                    val status = data["subscriptionStatus"] as? String ?: "FREE"
                    
                    val termPeriod = TermCalendarManager.getCurrentPeriod()
                    val isHoliday = TermCalendarManager.isHolidayPeriod()
                    val nowMs = System.currentTimeMillis()
                    
                    // 0L stands for no stored end date.
                    var termEndDateLong = FirestoreUtils.getDateAsLong(data, "termEndDate", 0L)
                    val serverHasPaid = isPremium || status.equals("PREMIUM", ignoreCase = true)
                    
                    // Paid but no end date or a past one: use the end of the current term.
                    if (serverHasPaid && (termEndDateLong == 0L || nowMs > termEndDateLong)) {
                        // Example: a paid user whose stored end date lies in a past term, or who
                        // has none, gets the current term's end date at local midnight, so
                        // isExpired below stays false until that moment passes.
                        termEndDateLong = termPeriod.endDate
                            .atStartOfDay(java.time.ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()
                    }
                    
                    // Because a paid user's date was just moved forward, this mostly catches
                    // unpaid users who still carry a past termEndDate.
                    val isExpired = termEndDateLong != 0L && nowMs > termEndDateLong
                    // Access comes by three routes: a server payment that has not expired, local
                    // premium status, or a holiday with an earlier payment record. For example, a
                    // user unpaid on the server during a holiday still gets access if has_paid was
                    // saved before.
                    val effectivelyHasPaid = (serverHasPaid && !isExpired) || isLocalPremiumActive() ||
                        (isHoliday && hasPaidRecord())
                    
                    // If access is granted, persist it locally.
                    if (effectivelyHasPaid && termEndDateLong > 0L) {
                        syncToLocalPrefs(termEndDateLong)
                    }
                    
                    trySend(SubscriptionState.Success(
                        isPremium = effectivelyHasPaid,
                        isHoliday = isHoliday,
                        termExpiry = termEndDateLong,
                        studyLevel = data["studyLevel"] as? String ?: "Primary Education",
                        status = if (isExpired && !effectivelyHasPaid) "EXPIRED" else (if (effectivelyHasPaid) "PREMIUM" else status),
                        paidForLevel = data["paidForLevel"] as? String ?: "",
                        lastPollUrl = snapshot.getString("lastPollUrl") ?: "",
                        lastReference = snapshot.getString("lastReference") ?: ""
                    ))
                }
        }
        
        // Removes the Firestore listener when the collector cancels or the channel closes.
        awaitClose { registration?.remove() }
    }

    suspend fun refreshStatus(): SubscriptionState = withContext(Dispatchers.IO) {
        // With no user this returns an Error, whereas the stream emits local OFFLINE state in that
        // case.
        val uid = auth.currentUser?.uid ?: return@withContext SubscriptionState.Error("No user")
        try {
            // A timeout throws, and the catch below turns it into the OFFLINE fallback.
            val snapshot = withTimeout(5000L) {
                firestore.collection("users").document(uid).get().await()
            }
            val data = snapshot.data ?: emptyMap<String, Any>()
            val isPremium = data["isPremium"] as? Boolean ?: false
            
            val isHoliday = TermCalendarManager.isHolidayPeriod()
            val termEndDateLong = FirestoreUtils.getDateAsLong(data, "termEndDate", 0L)
            
            // Only isPremium or local state count here; subscriptionStatus, expiry and holiday
            // grace are not considered.
            val effectivePremium = isPremium || isLocalPremiumActive()

            SubscriptionState.Success(
                isPremium = effectivePremium,
                isHoliday = isHoliday,
                termExpiry = termEndDateLong,
                studyLevel = data["studyLevel"] as? String ?: "Primary Education",
                status = if (effectivePremium) "PREMIUM" else "FREE",
                paidForLevel = data["paidForLevel"] as? String ?: ""
            )
        } catch (e: Throwable) {
            // Any failure, including a timeout, yields OFFLINE with only local premium status.
            val hasPaid = isLocalPremiumActive()
            SubscriptionState.Success(
                isPremium = hasPaid,
                isHoliday = com.elnolio.ai.zimsec.core.TermCalendarManager.isHolidayPeriod(),
                status = "OFFLINE"
            )
        }
    }

    /**
     * FORCES a check against the authoritative server, ignoring local cache.
     * Falls back to [refreshStatus] when offline or when the server fetch fails.
     */
    suspend fun refreshStatusFromServer(): SubscriptionState = withContext(Dispatchers.IO) {
        val uid = auth.currentUser?.uid ?: return@withContext SubscriptionState.Error("No user")
        
        // Quick gate: If no network, don't even try to get from SERVER
        if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
            return@withContext refreshStatus()
        }

        try {
            // Source.SERVER makes the read fail rather than fall back to cache when the server
            // cannot be reached; the shorter timeout keeps the fallback quick.
            val snapshot = withTimeout(3000L) {
                firestore.collection("users").document(uid).get(Source.SERVER).await()
            }

            val data = snapshot.data ?: emptyMap<String, Any>()
            val isPremium = data["isPremium"] as? Boolean ?: false
            val status = data["subscriptionStatus"] as? String ?: "FREE"
            
            val isHoliday = TermCalendarManager.isHolidayPeriod()
            val termEndDateLong = FirestoreUtils.getDateAsLong(data, "termEndDate", 0L)
            
            // Either server flag or local state grants premium; termEndDate is reported but not
            // checked for expiry.
            val effectivePremium = isPremium || status.equals("PREMIUM", ignoreCase = true) || isLocalPremiumActive()

            SubscriptionState.Success(
                isPremium = effectivePremium,
                isHoliday = isHoliday,
                termExpiry = termEndDateLong,
                studyLevel = data["studyLevel"] as? String ?: "Primary Education",
                status = if (effectivePremium) "PREMIUM" else status,
                paidForLevel = data["paidForLevel"] as? String ?: "",
                lastPollUrl = snapshot.getString("lastPollUrl") ?: "",
                lastReference = snapshot.getString("lastReference") ?: ""
            )
        } catch (e: Throwable) {
            // Fallback to cache refresh/local state if server fetch fails
            refreshStatus()
        }
    }
}
