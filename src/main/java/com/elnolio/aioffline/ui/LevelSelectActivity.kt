/*
 * Lets the user choose a study level on launch, or sends them past this screen when a level is
 * already stored. onCreate inflates the layout, checks that each required child view exists,
 * builds the binding from those views, and then runs a date check that can close the whole task
 * before any listeners are set. A coroutine then enforces term expiry for a signed-in user. Unless
 * the intent asks for upgrade or guest start, it also redirects to chat or model selection based
 * on two stored flags. The level buttons are wired only when no redirect happens, and they lead to
 * selectLevel, which hands the change to StudyLevelManager or saves it locally and on the user's
 * document.
 */
package com.elnolio.aioffline.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.elnolio.ai.zimsec.core.DateGuardCore
import com.elnolio.aioffline.R
import app.callbacks.ActionClickListener
import app.callbacks.FormClickListener
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.data.StudyLevelManager
import com.elnolio.aioffline.data.SubscriptionManager
import databinding.ActivityLevelSelectBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The lateinit fields are assigned in onCreate, and selectLevel reads auth and preferenceManager,
 * so it is only valid after onCreate has run. That holds here because only listeners set inside
 * onCreate call it.
 */
class LevelSelectActivity : AppCompatActivity() {

    lateinit var binding: ActivityLevelSelectBinding
    lateinit var preferenceManager: PreferenceManager
    lateinit var auth: FirebaseAuth
    lateinit var subscriptionManager: SubscriptionManager

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with a null parent and attachToRoot false, so the view is attached later by
        // setContentView.
        val rootView = layoutInflater.inflate(2131427358, null, false)

        // Fails the same way generated view binding does when a required child view is absent
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: ".plus(rootView.resources.getResourceName(id)))

        val btnOLevelPrimary = ViewBindings.findChildViewById<MaterialButton>(rootView, 2131230837)
            ?: missingView(2131230837)
        val btnOLevelDropdown = ViewBindings.findChildViewById<MaterialButton>(rootView, 2131230840)
            ?: missingView(2131230840)
        val btnAdultPrimary = ViewBindings.findChildViewById<MaterialButton>(rootView, 2131230846)
            ?: missingView(2131230846)
        val btnLearnerPrimary = ViewBindings.findChildViewById<MaterialButton>(rootView, 2131230847)
            ?: missingView(2131230847)
        val btnLearnerDropdown = ViewBindings.findChildViewById<MaterialButton>(rootView, 2131230848)
            ?: missingView(2131230848)
        val btnLearnerGuest = ViewBindings.findChildViewById<MaterialButton>(rootView, 2131230854)
            ?: missingView(2131230854)
        // Looked up only so the screen fails early if this view is absent; the result is not
        // passed to the binding.
        ViewBindings.findChildViewById<ImageView>(rootView, 2131231050) ?: missingView(2131231050)
        val layoutLearnerDropdown = ViewBindings.findChildViewById<LinearLayout>(rootView, 2131231058)
            ?: missingView(2131231058)
        val layoutOLevelDropdown = ViewBindings.findChildViewById<LinearLayout>(rootView, 2131231059)
            ?: missingView(2131231059)
        ViewBindings.findChildViewById<MaterialCardView>(rootView, 2131231075) ?: missingView(2131231075)

        // The cast requires the layout's root to be a LinearLayout; any other root type throws
        // ClassCastException here.
        val rootLayout = rootView as LinearLayout
        binding = ActivityLevelSelectBinding(
            rootLayout,
            btnOLevelPrimary,
            btnOLevelDropdown,
            btnAdultPrimary,
            btnLearnerPrimary,
            btnLearnerDropdown,
            btnLearnerGuest,
            layoutLearnerDropdown,
            layoutOLevelDropdown
        )
        setContentView(rootLayout)

        auth = FirebaseAuth.getInstance()
        preferenceManager = PreferenceManager(this)
        val firestore = FirebaseFirestore.getInstance()
        subscriptionManager = SubscriptionManager(firestore, this)
        
        // DateGuard Check
        try {
            val dateCheck = DateGuardCore.validateAndSync(this)
            // On tampering, the message is shown and finishAffinity closes this activity and those
            // below it in the task. The return skips the coroutine, so no redirect or listener
            // runs.
            if (dateCheck.isTampered) {
                 Toast.makeText(this, dateCheck.message, Toast.LENGTH_LONG).show()
                 finishAffinity()
                 return
            }
        } catch (e: Exception) {
            // A thrown error is only logged, and the screen then continues as if the check had
            // passed.
            Log.e("LevelSelect", "DateGuard check failed", e)
        }

        lifecycleScope.launch {
            val userId = auth.currentUser?.uid
            if (userId != null) {
                // Runs before the redirect checks, so expiry is enforced even when the user is
                // sent straight on. It is skipped when no one is signed in.
                subscriptionManager.checkAndEnforceTermExpiry(userId)
            }
            
            val isUpgradeMode = intent.getBooleanExtra("IS_UPGRADE_MODE", false)
            val isGuestStart = intent.getBooleanExtra("IS_GUEST_START", false)

            // Check if already has level and model, redirect ONLY if not upgrading or guest starting
            if (!isUpgradeMode && !isGuestStart) {
                // first() suspends until each flow emits its current value. Example: selected true
                // and downloaded false goes to ModelSelectionActivity, while selected false falls
                // through to the picker whatever the download flag is.
                val isSelected = preferenceManager.isLevelSelected().first()
                val isDownloaded = preferenceManager.isModelDownloaded().first()

                if (isSelected && isDownloaded) {
                     startActivity(Intent(this@LevelSelectActivity, ChatActivity::class.java))
                     finish()
                     // return@launch leaves only the coroutine, so the listeners below stay unset
                     // while the activity finishes.
                     return@launch
                } else if (isSelected && !isDownloaded) {
                     startActivity(Intent(this@LevelSelectActivity, ModelSelectionActivity::class.java))
                     finish()
                     return@launch
                }
            }

            // 1. Learner Flow (Primary)
            binding.btnLearnerPrimary.setOnClickListener { selectLevel("G1-G7", "G1-G7") }
            binding.btnLearnerDropdown.setOnClickListener {
                // Toggles between VISIBLE and GONE, so the hidden panel takes up no layout space.
                binding.layoutLearnerDropdown.visibility =
                    if (binding.layoutLearnerDropdown.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            binding.btnLearnerGuest.setOnClickListener { selectLevel("Guest", "Guest") }
            
            // 2. Adult Flow
            binding.btnAdultPrimary.setOnClickListener { selectLevel("Adult", "Adult") }
            
            // 3. O'Level Flow
            binding.btnOLevelPrimary.setOnClickListener { selectLevel("Form 3", "Form 3") }
            binding.btnOLevelDropdown.setOnClickListener {
                binding.layoutOLevelDropdown.visibility =
                    if (binding.layoutOLevelDropdown.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
            // These two buttons are found by id rather than through the binding. Each gets a
            // listener built from this activity and the value 2.
            binding.root.findViewById<View>(R.id.btnSecondaryEducation).setOnClickListener(ActionClickListener(this@LevelSelectActivity, 2))
            binding.root.findViewById<View>(R.id.btnTertiaryEducation).setOnClickListener(FormClickListener(this@LevelSelectActivity, 2))
        }
    }

    /**
     * Every caller shown passes the same string for both arguments, but the two values are stored
     * in separate preferences and document fields.
     */
    fun selectLevel(eduLevel: String, contentLevel: String) {
        val user = auth.currentUser
        // A signed-out user gives an empty id. In upgrade mode that falls back to the normal flow,
        // and in the normal flow it skips the remote update.
        val userId = user?.uid ?: ""
        // Read again from the intent rather than kept from onCreate.
        val isUpgradeMode = intent.getBooleanExtra("IS_UPGRADE_MODE", false)

        lifecycleScope.launch {
            if (isUpgradeMode && userId.isNotEmpty()) {
                // Use StudyLevelManager
                val manager = StudyLevelManager(FirebaseFirestore.getInstance(), userId, this@LevelSelectActivity)
                // In this branch nothing is saved locally, and this method neither navigates nor
                // finishes.
                manager.attemptLevelChange(eduLevel, this@LevelSelectActivity)
            } else {
                // Normal flow
                preferenceManager.setEducationLevel(eduLevel)
                preferenceManager.setContentLevel(contentLevel)
                // Set after both level values, so once the flag is true the redirect in onCreate
                // sends later launches past this screen.
                preferenceManager.setLevelSelected(true)
                
                // Update persistence
                if (userId.isNotEmpty()) {
                    try {
                        // update changes only the three named fields. Its returned task is not
                        // awaited, so navigation below continues without waiting for the write.
                        FirebaseFirestore.getInstance().collection("users").document(userId)
                            .update(
                                "studyLevel", eduLevel,
                                "educationLevel", eduLevel,
                                "contentLevel", contentLevel
                            )
                    } catch (e: Exception) {}
                }

                // Uses the same download flag as the launch redirect, so a stored model goes
                // straight to chat.
                val isModelReady = preferenceManager.isModelDownloaded().first()
                if (isModelReady) {
                    startActivity(Intent(this@LevelSelectActivity, ChatActivity::class.java))
                } else {
                    startActivity(Intent(this@LevelSelectActivity, ModelSelectionActivity::class.java))
                }
                // Removes this screen so that Back from the next activity does not return to the
                // picker.
                finish()
            }
        }
    }
}
