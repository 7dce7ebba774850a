/*
 * Keeps each signed-in user's plan and payment fields in the Firestore "users" collection, in a
 * document keyed by their uid. createUserProfile writes the full default document.
 * activatePremiumForCurrentTerm and resetUserToFree later change some of its fields with update,
 * which Firestore rejects when the document does not exist, so the profile must be created first.
 * Every method runs on Dispatchers.IO under a timeout and catches all failures, so callers are not
 * told when a write fails.
 */
package com.elnolio.ai.zimsec.data.repository

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.elnolio.ai.zimsec.core.TermCalendarManager
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

class UserRepository {
    private val auth = FirebaseAuth.getInstance()
    private val firestore = FirebaseFirestore.getInstance()

    suspend fun activatePremiumForCurrentTerm(
        paymentReference: String,
        amount: Double
    ) = withContext(Dispatchers.IO) {
        // A missing user throws here, before any write, while resetUserToFree just returns in the
        // same case.
        val uid = auth.currentUser?.uid ?: throw Exception("User not logged in")
        
        val today = LocalDate.now()
        val currentTerm = TermCalendarManager.getCurrentPeriod(today)
        
        // During a holiday the payment covers the upcoming term
        val termToPay = if (currentTerm.id.contains("holiday")) {
            // In a holiday the payment covers the next term, found by matching its start date
            // against the terms listed for that date's year.
            val nextStart = TermCalendarManager.getNextTermStart(today)
            if (nextStart != null) {
                val year = nextStart.year
                // If no term starts on that date, find gives null and the elvis below throws
                // "Target term not found".
                TermCalendarManager.getTermsForYear(year).values.find { it.startDate == nextStart }
            } else {
                // With no known next start, the earliest-starting term of the following year is
                // chosen.
                TermCalendarManager.getTermsForYear(today.year + 1).values.sortedBy { it.startDate }[0]
            }
        } else {
            currentTerm
        } ?: throw Exception("Target term not found")
        
        // The stored end is local midnight at the start of the term's end date in the device's
        // time zone, not the end of that day.
        val endMillis = termToPay.endDate.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()

        try {
            // A timeout longer than 15 seconds throws inside the try and is caught, so the caller
            // returns normally as if the update had worked.
            withTimeout(15000L) {
                val updateFuture = firestore.collection("users").document(uid)
                    .update(
                        mapOf(
                            "isPremium" to true,
                            "subscriptionStatus" to "PREMIUM",
                            "termStatus" to "ACTIVE",
                            "paidForTerm" to termToPay.id,
                            "termEndDate" to com.google.firebase.Timestamp(java.util.Date(endMillis)),
                            "lastPaymentAmount" to amount,
                            "lastPaymentDate" to com.google.firebase.Timestamp(java.util.Date()),
                            "paymentReference" to paymentReference
                        )
                    )
                // Suspends until the update task completes, so a Firestore rejection surfaces here
                // as an exception.
                updateFuture.await()
            }
        } catch (e: Exception) {
            // Update failures and timeouts are swallowed
        }
    }

    suspend fun resetUserToFree(): Unit = withContext(Dispatchers.IO) {
        // Without a signed-in user this returns silently and writes nothing.
        val uid = auth.currentUser?.uid ?: return@withContext

        try {
            withTimeout(15000L) {
                // Sets the term fields back to the values createUserProfile writes and records
                // when the downgrade happened.
                val updateFuture = firestore.collection("users").document(uid)
                    .update(
                        mapOf(
                            "isPremium" to false,
                            "subscriptionStatus" to "FREE",
                            "termStatus" to "EXPIRED",
                            "paidForTerm" to "",
                            "termEndDate" to com.google.firebase.Timestamp(java.util.Date(0)),
                            "lastDowngradeDate" to com.google.firebase.Timestamp(java.util.Date())
                        )
                    )
                updateFuture.await()
            }
        } catch (e: Exception) {
            // Update failures and timeouts are swallowed
        }
    }

    suspend fun createUserProfile(userId: String, email: String, name: String = "", hardwareToken: String = "") = withContext(Dispatchers.IO) {
        // Holds every field the other methods later update, plus usage counters stored as Long.
        val userMap = mapOf(
            "email" to email,
            "name" to name,
            "account_type" to "student",
            "createdAt" to com.google.firebase.Timestamp(java.util.Date()),
            "isPremium" to false,
            "subscriptionStatus" to "FREE",
            "termStatus" to "NEW",
            "paidForTerm" to "",
            "termEndDate" to com.google.firebase.Timestamp(java.util.Date(0)),
            "lastPaymentAmount" to 0.0,
            "lastPaymentDate" to com.google.firebase.Timestamp(java.util.Date(0)),
            "paymentReference" to "",
            "lastDowngradeDate" to com.google.firebase.Timestamp(java.util.Date(0)),
            "paidForLevel" to "",
            "educationLevel" to "",
            "active_hardware_token" to hardwareToken,
            "questionsUsedToday" to 0L,
            "dailyLimit" to 2L,
            "balance" to 0L,
            "lastQuestionDate" to com.google.firebase.Timestamp(java.util.Date())
        )

        try {
            // Uses a shorter 7-second limit than the 15 seconds the update methods allow.
            withTimeout(7000L) {
                // set replaces the whole document, so calling this for an existing user also wipes
                // any premium state.
                firestore.collection("users").document(userId)
                    .set(userMap)
                    .await()
            }
        } catch (e: Exception) {
            // Only the message is logged, and the caller still returns normally.
            Log.e("UserRepository", "Failed to create user profile in Firestore: ${e.message}")
        }
    }
}
