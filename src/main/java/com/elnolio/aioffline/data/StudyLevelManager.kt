package com.elnolio.aioffline.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.elnolio.aioffline.ui.PaymentActivity
import kotlinx.coroutines.tasks.await
import java.util.Date

/**
 * Manages the user's study level in local preferences and Firestore.
 */
class StudyLevelManager(
    private val firestore: FirebaseFirestore,
    private val userId: String,
    private val context: Context
) {

    // Preference manager for local storage
    private val preferenceManager = PreferenceManager(context)

    // Define prices for each study level
    private val LEVEL_PRICES = mapOf(
        "Primary Education" to 4.0,
        "Secondary Education" to 5.0,
        "Tertiary Education" to 5.0
    )

    /**
     * Attempt to change the user's study level.
     *
     * This checks if the requested level change is allowed based on the user's
     * current level and paid-for level. If the change is not allowed, it shows
     * a dialog offering to open the payment screen.
     */
    suspend fun attemptLevelChange(newLevel: String, activity: Activity) {
        // Get user's current level from Firestore
        val userDoc = try {
            firestore.collection("users").document(userId).get().await()
        } catch (e: Exception) {
            null
        }

        val currentLevel = userDoc?.getString("studyLevel") ?: "Primary Education"
        val paidForLevel = userDoc?.getString("paidForLevel") ?: currentLevel

        // Parse contentLevel from newLevel
        val contentLevel = when {
            newLevel.startsWith("Primary", ignoreCase = true) -> "Primary"
            newLevel.startsWith("Secondary", ignoreCase = true) -> "O-Level"
            newLevel.startsWith("Tertiary", ignoreCase = true) -> "Tertiary"
            else -> "O-Level"
        }

        // Check if this is an allowed level change
        val isAllowedChange = when {
            // Same level is always allowed
            newLevel == currentLevel -> true

            // Allow changing back to a level they already paid for
            newLevel == paidForLevel -> true

            // Otherwise, requires payment
            else -> false
        }

        if (isAllowedChange) {
            // Update the level
            updateStudyLevel(newLevel, contentLevel)
            activity.finish()
        } else {
            // Show upgrade dialog and redirect to payment
            val price = LEVEL_PRICES[newLevel] ?: 5.0
            showUpgradeRequiredDialog(activity, newLevel, price) {
                // Pass activity for navigation
                navigateToPaymentScreen(activity, newLevel, price)
            }
        }
    }

    /**
     * Confirm a level upgrade by storing the new level.
     *
     * @param newLevel The study level the user has upgraded to
     */
    suspend fun confirmLevelUpgrade(newLevel: String) {
        // Parse contentLevel from newLevel
        val contentLevel = when {
            newLevel.startsWith("Primary", ignoreCase = true) -> "Primary"
            newLevel.startsWith("Secondary", ignoreCase = true) -> "O-Level"
            newLevel.startsWith("Tertiary", ignoreCase = true) -> "Tertiary"
            else -> "O-Level"
        }
        updateStudyLevel(newLevel, contentLevel)
    }

    /**
     * Navigate to the payment screen with level upgrade information.
     */
    private fun navigateToPaymentScreen(activity: Activity, newLevel: String, price: Double) {
        val intent = Intent(activity, PaymentActivity::class.java).apply {
            putExtra("STUDY_LEVEL", newLevel)
            putExtra("AMOUNT", price)
            putExtra("PURPOSE", "LEVEL_UPGRADE")
        }

        // Make sure to use the activity context
        activity.startActivity(intent)
    }

    /**
     * Update the study level in Firestore and local preferences.
     */
    private suspend fun updateStudyLevel(newLevel: String, contentLevel: String) {
        // Update in local preferences
        preferenceManager.setEducationLevel(newLevel)
        preferenceManager.setContentLevel(contentLevel)
        preferenceManager.setLevelSelected(true)

        // Update in Firestore
        if (userId.isNotEmpty()) {
            try {
                firestore.collection("users").document(userId)
                    .update(
                        "studyLevel", newLevel,
                        "educationLevel", newLevel,
                        "contentLevel", contentLevel,
                        "paidForLevel", newLevel,
                        "levelChangedDate", Timestamp(Date())
                    ).await()
            } catch (e: Exception) {
                // Log error but don't block the user - we've already updated local storage
                Log.e("StudyLevelManager", "Firestore update failed", e)
            }
        }
    }

    /**
     * Show dialog explaining that an upgrade is required.
     */
    private fun showUpgradeRequiredDialog(
        activity: Activity,
        level: String,
        price: Double,
        onUpgrade: () -> Unit
    ) {
        MaterialAlertDialogBuilder(activity)
            .setTitle("Upgrade Required")
            .setMessage("To access $level content, you need to upgrade your subscription for $${price.toInt()}. Would you like to upgrade now?")
            .setPositiveButton("Upgrade Now") { dialog, _ ->
                dialog.dismiss()
                onUpgrade()
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}
