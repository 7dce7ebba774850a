/*
 * Decides at launch whether to bypass sign-in, and otherwise shows an email and password form that
 * routes the signed-in user onward. onCreate reads the current Firebase user and a stored guest
 * flag. It jumps straight to ChatActivity unless a logout_message extra forces the form back.
 * After a successful sign-in, handleUserRouting checks the account's Firestore user document for a
 * device token. It then copies subscription and level fields into PreferenceManager and opens
 * ChatActivity or LevelSelectActivity. binding, auth and firestore are assigned only on the form
 * path, so every UI method relies on that branch having run first.
 */
package com.elnolio.aioffline.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.elnolio.aioffline.data.PreferenceManager
import app.callbacks.DrawAuthUiCoroutine
import app.callbacks.FormClickListener
import app.callbacks.MultiClickListener
import app.callbacks.ScreenClickListener
import databinding.AuthBinding
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.tasks.await

/**
 * Hosts both login and sign-up on one form, with isLoginMode choosing which texts and actions
 * apply.
 */
class AuthActivity : AppCompatActivity() {

    /**
     * Stays uninitialized when onCreate redirects without showing the form; setLoading checks this
     * before touching any view.
     */
    lateinit var binding: AuthBinding
    lateinit var auth: FirebaseAuth
    private lateinit var firestore: FirebaseFirestore

    /**
     * True shows the login texts and the forgot-password link; the toggle text flips it and
     * redraws through updateAuthUi.
     */
    var isLoginMode = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Read through FirebaseAuth.getInstance() because the auth field is not assigned until the
        // form branch runs.
        val currentUser = FirebaseAuth.getInstance().currentUser
        lifecycleScope.launch {
            // first() suspends until the preference flow emits once, so nothing is drawn until the
            // guest flag is known.
            val isGuest = PreferenceManager(this@AuthActivity).isGuestMode.first()
            val logoutMessage = intent.getStringExtra("logout_message")
            
            // CRITICAL: Show login screen if:
            // 1. No current user AND not guest mode (user needs to sign in), OR
            // 2. User was kicked out (logout_message present)
            if ((currentUser != null || isGuest) && logoutMessage == null) {
                // For example, a signed-in user with no extra goes to chat, while a signed-in user
                // launched with logout_message still sees the form.
                val intent = android.content.Intent(this@AuthActivity, com.elnolio.aioffline.ui.ChatActivity::class.java)
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from chat cannot return
                // to this screen.
                intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
                return@launch
            }

            // If we reach here, show the login screen
            binding = AuthBinding.inflate(layoutInflater)
            setContentView(binding.root)
            // auth and firestore are set only here; loginUser, registerUser and handleUserRouting
            // would throw on them if called on the redirect path.
            auth = FirebaseAuth.getInstance()
            firestore = FirebaseFirestore.getInstance()

            binding.toggleModeText.setOnClickListener {
                isLoginMode = !isLoginMode
                updateAuthUi()
            }
        
            binding.forgotPassword.setOnClickListener { resetPassword() }
            // binding, auth, isLoginMode and the non-private methods below are public, so these
            // listener objects, built with this activity and 0, can reach them.
            binding.secondaryButton.setOnClickListener(ScreenClickListener(this@AuthActivity, 0))

            binding.submitButton.setOnClickListener(FormClickListener(this@AuthActivity, 0))
            // Starts after every listener is attached, in its own coroutine, so onCreate's
            // coroutine does not wait on it.
            draw()

            // Show logout reason if present
            logoutMessage?.let {
                // Shown after setContentView, so the reason appears over the login form rather
                // than a blank window.
                Toast.makeText(this@AuthActivity, it, Toast.LENGTH_LONG).show()
            }
        }

        }


    /**
     * Returns the Job from lifecycleScope.launch, so the drawing coroutine is cancelled with the
     * activity; the DrawAuthUiCoroutine instance is called as a function.
     */
    private fun draw() = lifecycleScope.launch{
        DrawAuthUiCoroutine(this@AuthActivity)()
            } 


    /**
     * Calls setGuestMode(true) on PreferenceManager, whose isGuestMode flow onCreate reads to
     * decide on skipping the form, and then clears the task into LevelSelectActivity.
     */
    private fun startGuestMode() {
        lifecycleScope.launch {
            setLoading(true)
            val pm = PreferenceManager(this@AuthActivity)
            pm.setGuestMode(true)
            startActivity(android.content.Intent(this@AuthActivity, com.elnolio.aioffline.ui.LevelSelectActivity::class.java).apply {
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
            finish()
        }
    }

    /**
     * Needs binding to be initialized; the forgot-password link is hidden in sign-up mode because
     * it only applies to existing accounts.
     */
    fun updateAuthUi() {
        binding.submitButton.text = if (isLoginMode) "Login" else "Create Account"
        binding.toggleModeText.text =
            if (isLoginMode) "Don't have an account? Sign Up"
            else "Already have an account? Login"
        binding.forgotPassword.visibility = if (isLoginMode) View.VISIBLE else View.GONE
    }

    // --- AUTH ACTIONS ---

    private fun resetPassword() {
                // Forwards the tap to a MultiClickListener built with this activity and 0, passing
                // the forgot-password view as the clicked view.
                MultiClickListener(this@AuthActivity, 0).onClick(binding.forgotPassword)
               
            }

    /**
     * The email is trimmed but the password is not; empty input returns before setLoading, so the
     * form never gets stuck disabled.
     */
    private fun loginUser() {
        val email = binding.emailInput.text.toString().trim()
        val password = binding.passwordInput.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter your email and password.", Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        // Passing the activity scopes the listener to it; success needs both a successful task and
        // a non-null currentUser before routing.
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this) { task ->
            val user = auth.currentUser
            if (task.isSuccessful && user != null) {
                handleUserRouting(user)
            } else {
                setLoading(false)
                showAuthError(task.exception)
            }
        }
    }

    /**
     * Same flow as loginUser; a newly created account is also signed in, so it goes through the
     * same device and preference routing.
     */
    private fun registerUser() {
        val email = binding.emailInput.text.toString().trim()
        val password = binding.passwordInput.text.toString()
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Please enter your email and password.", Toast.LENGTH_SHORT).show()
            return
        }
        setLoading(true)
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this) { task ->
            val user = auth.currentUser
            if (task.isSuccessful && user != null) {
                handleUserRouting(user)
            } else {
                setLoading(false)
                showAuthError(task.exception)
            }
        }
    }

    fun handleUserRouting(user: com.google.firebase.auth.FirebaseUser) {
        lifecycleScope.launch {
            try {
                val userId = user.uid
                // Uses ANDROID_ID as this device's token; a null value becomes an empty string.
                val hardwareToken = android.provider.Settings.Secure.getString(
                    contentResolver,
                    android.provider.Settings.Secure.ANDROID_ID
                ) ?: ""

                val userRef = firestore.collection("users").document(userId)
                
                // 1. Try Server first for fresh data (with timeout)
                var userSnap = try {
                    kotlinx.coroutines.withTimeoutOrNull(4000L) {
                        userRef.get(com.google.firebase.firestore.Source.SERVER).await()
                    }
                } catch (e: Exception) { null }

                // 2. If Server failed/timed out, try Cache
                if (userSnap == null || !userSnap.exists()) {
                    userSnap = try {
                        userRef.get(com.google.firebase.firestore.Source.CACHE).await()
                    } catch (e: Exception) { null }
                }

                // Three cases: an empty stored token claims the account for this device, a
                // matching token continues, and a different one, say stored A against device B,
                // signs out and stays on the form.
                if (userSnap != null && userSnap.exists()) {
                    val dbToken = userSnap.getString("active_hardware_token") ?: ""
                    if (dbToken.isNotEmpty() && dbToken != hardwareToken) {
                        auth.signOut()
                        setLoading(false)
                        Toast.makeText(this@AuthActivity, "⚠️ This account is already active on another device!", Toast.LENGTH_LONG).show()
                        return@launch
                    }

                    if (dbToken.isEmpty()) {
                        // The write is not awaited, so routing continues whether or not it reaches
                        // the server.
                        userRef.update("active_hardware_token", hardwareToken)
                    }
                }

                val pm = PreferenceManager(this@AuthActivity)
                
                // Reset guest mode on successful sign-in
                pm.setGuestMode(false)
                
                // Formatted as yyyy-MM-dd in the default locale and stored alongside the day's
                // query count.
                val currentDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
                
                // Sync Logic & Subscription Data
                if (userSnap != null && userSnap.exists()) {
                    val data = userSnap.data ?: emptyMap()
                    val isPremium = com.elnolio.aioffline.util.FirestoreUtils.getBooleanSafe(data, listOf("isPremium", "is_premium", "premium"))
                    val subStatus = com.elnolio.aioffline.util.FirestoreUtils.getStringSafe(data, listOf("subscriptionStatus", "subscription_status", "status"), "FREE")
                    
                    // The match on PREMIUM is case-sensitive; any listed boolean key being true is
                    // also enough.
                    val isPremiumFinal = isPremium || subStatus.contains("PREMIUM")
                    val questionsUsed = userSnap.getLong("questionsUsedToday") ?: 0L
                    // Missing fields default to 0 questions used and a daily limit of 2.
                    val dailyLimit = userSnap.getLong("dailyLimit") ?: 2L
                    
                    // Term end date via FirestoreUtils
                    val remoteTermEndDate = com.elnolio.aioffline.util.FirestoreUtils.getDateAsLong(data, "termEndDate", 0L)
                    
                    val currentTimeMs = System.currentTimeMillis()
                    val activePeriod = com.elnolio.ai.zimsec.core.TermCalendarManager.getCurrentPeriod()
                    
                    // Premium with a missing or past end date gets the current term's end date
                    val finalTermEndDate = if (isPremiumFinal && (remoteTermEndDate == 0L || currentTimeMs > remoteTermEndDate)) {
                        activePeriod.endDate.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                    } else remoteTermEndDate
                    
                    // The period end is converted to midnight at the start of its end date in the
                    // system zone. For example, a premium user with termEndDate 0 counts as
                    // premium until that instant and not through the end date itself.
                    val effectivePremiumStatus = isPremiumFinal && currentTimeMs <= finalTermEndDate

                    // Each value is written both here and, for the two subscription values, into
                    // zexa_sub below, so both stores agree after sign-in.
                    pm.updateOfflineQueryCount(questionsUsed.toInt(), currentDate)
                    pm.setDailyLimit(dailyLimit.toInt())
                    pm.setPremiumStatus(effectivePremiumStatus)
                    pm.setTermEndDate(finalTermEndDate)
                    
                    // Mirror the subscription state into the separate "zexa_sub" prefs
                    getSharedPreferences("zexa_sub", Context.MODE_PRIVATE).edit().apply {
                        putBoolean("has_paid", effectivePremiumStatus)
                        putLong("local_term_end_date", finalTermEndDate)
                        apply()
                    }
                    
                    // Sync level settings
                    val edLevel = com.elnolio.aioffline.util.FirestoreUtils.getStringSafe(data, listOf("educationLevel", "studyLevel"))
                    val contLevel = com.elnolio.aioffline.util.FirestoreUtils.getStringSafe(data, listOf("contentLevel"))
                    // Select Level is treated as no level. With no contentLevel, for example,
                    // Secondary Form 2 maps to O-Level, and unrecognised levels also default to
                    // O-Level.
                    if (edLevel.isNotEmpty() && edLevel != "Select Level") {
                        pm.setEducationLevel(edLevel)
                        val finalContent = if (contLevel.isNotEmpty()) contLevel else when {
                            edLevel.startsWith("Primary", ignoreCase = true) -> "Primary"
                            edLevel.startsWith("Secondary", ignoreCase = true) -> "O-Level"
                            edLevel.startsWith("Tertiary", ignoreCase = true) -> "Tertiary"
                            else -> "O-Level"
                        }
                        pm.setContentLevel(finalContent)
                        pm.setLevelSelected(true)
                    }
                }

                // 3. Determine destination strictly based on stored metadata
                // Using withTimeoutOrNull so slow preference reads cannot hang routing
                val finalEduLevel = kotlinx.coroutines.withTimeoutOrNull(1500L) {
                    // A timeout gives an empty level or false, which sends the user to
                    // LevelSelectActivity rather than chat.
                    pm.educationLevel.first()
                } ?: ""
                
                val isLevelConfirmed = kotlinx.coroutines.withTimeoutOrNull(1500L) {
                    pm.isLevelSelected.first()
                } ?: false
                
                // For example, level Primary with the selected flag true goes to chat, and the
                // same level with the flag false goes to level select.
                val canGoToChat = isLevelConfirmed && finalEduLevel.isNotBlank() && finalEduLevel != "Select Level"
                val targetActivity = if (canGoToChat) com.elnolio.aioffline.ui.ChatActivity::class.java else com.elnolio.aioffline.ui.LevelSelectActivity::class.java

                android.util.Log.d("ZEXA_AUTH", "Routing to $targetActivity. LevelSelected: $isLevelConfirmed, Level: $finalEduLevel")

                // Re-enables the form before leaving, so it is usable if the new activity fails to
                // start.
                setLoading(false)
                startActivity(android.content.Intent(this@AuthActivity, targetActivity).apply {
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
                })
                finish()

            } catch (e: Exception) {
                // Any exception in the routing, including a failed preference write, ends in
                // ChatActivity rather than returning to the form.
                android.util.Log.e("ZEXA_AUTH", "Routing error", e)
                setLoading(false)
                // Safety Fallback: Ensure user is never stuck on login page after success
                startActivity(android.content.Intent(this@AuthActivity, com.elnolio.aioffline.ui.ChatActivity::class.java).apply {
                    addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
                })
                finish()
            }
        }
    }

    fun showAuthError(e: Exception?) {
        // Maps each Firebase auth exception type to a fixed message; a null exception yields
        // Authentication failed with Unknown error.
        val message = when (e) {
            is com.google.firebase.auth.FirebaseAuthInvalidCredentialsException -> "Wrong password or invalid email format."
            is com.google.firebase.auth.FirebaseAuthInvalidUserException -> "Account not found. Please sign up."
            is com.google.firebase.auth.FirebaseAuthUserCollisionException -> "Account already exists. Please login."
            is com.google.firebase.auth.FirebaseAuthWeakPasswordException -> "Password is too weak (min 6 chars)."
            is FirebaseNetworkException -> "Network error. Check your connection."
            else -> "Authentication failed: ${e?.localizedMessage ?: "Unknown error"}"
        }

        // OK has no handler, so it only dismisses the dialog and leaves the form as it is.
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Authentication Error")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    fun setLoading(isLoading: Boolean) {
        // Returns silently on the redirect path, where the form was never inflated.
        if (!::binding.isInitialized) return

        binding.progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE

        binding.submitButton.isEnabled = !isLoading
        binding.toggleModeText.isEnabled = !isLoading
        binding.forgotPassword.isEnabled = !isLoading
        binding.secondaryButton.isEnabled = !isLoading

        // On false, updateAuthUi restores the submit text that Please wait replaced, matching the
        // current mode.
        if (isLoading) binding.submitButton.text = "Please wait..."
        else updateAuthUi()
    }
}
