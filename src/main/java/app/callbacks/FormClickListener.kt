/*
 * Turns button clicks into screen actions, with the action fixed by the type given at
 * construction. Each branch casts target to the one screen class it expects, so a mismatched pair
 * throws ClassCastException when clicked. Some branches act at once, such as cancelling
 * generation, choosing a level or opening a screen. Others validate input first, or start Firebase
 * calls and coroutines whose results go to other listeners.
 */
package app.callbacks

import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.subscription.StudyPackFragment
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.LevelSelectActivity
import com.elnolio.aioffline.ui.ModelSelectionActivity
import com.elnolio.aioffline.ui.fragments.PremiumSettingsFragment
import com.elnolio.aioffline.ui.fragments.SettingsFragment
import com.elnolio.aioffline.util.OfflineActivationManager
import app.subscription.OfflineActivationWorker
import kotlinx.coroutines.launch

class FormClickListener(val target: Any, val type: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (type) {
            0 -> {
                val b = target as AuthActivity

                // Both fields are trimmed, so a field holding only spaces counts as empty. A
                // password typed as " abc12 " is checked as "abc12", which is 5 chars, and is
                // rejected.
                val email = b.binding.emailInput.text.toString().trim()
                val password = b.binding.passwordInput.text.toString().trim()

                // Checks run in order and stop at the first failure, so each click sets at most
                // one field error. Old errors are cleared only once every check passes.
                if (email.isEmpty()) {
                    b.binding.emailInput.error = "Email is required"
                } else if (password.isEmpty()) {
                    b.binding.passwordInput.error = "Password is required"
                } else if (password.length < 6) {
                    b.binding.passwordInput.error = "Security key must be at least 6 chars"
                } else {
                    b.binding.emailInput.error = null
                    b.binding.passwordInput.error = null

                    // Loading is switched on before either Firebase call. Login results go to
                    // ResultListener type 0, and sign-up results go to TaskCallback with the
                    // email. Passing b as the activity argument scopes the listener to that
                    // activity's lifecycle.
                    if (b.isLoginMode) {
                        b.setLoading(true)
                        Log.d("APP_AUTH", "Starting login for $email")
                        b.auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(b, ResultListener(b, 0))
                    } else {
                        b.setLoading(true)
                        b.auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(b, TaskCallback(0, b, email))
                    }
                }
            }
            1 -> {
                val b = target as ChatActivity
                b.chatViewModel.cancelGeneration()
            }
            2 -> {
                val b = target as LevelSelectActivity
                b.selectLevel("Tertiary Education", "Tertiary")
            }
            3 -> {
                val b = target as ModelSelectionActivity
                // The reset runs in the activity's lifecycleScope, so the coroutine is cancelled
                // when the activity is destroyed.
                b.lifecycleScope.launch {
                    ModelSelectionWorker.forceStopAndReset(b)
                }
            }
            4 -> {
                val b = target as PremiumSettingsFragment
                // A null text becomes an empty string, and that string is still passed to
                // validateCode.
                val code = b.binding.codeInput.text?.toString()?.trim() ?: ""
                if (OfflineActivationManager.validateCode(code)) {
                    // The scope belongs to viewLifecycleOwner, so the activation coroutine is
                    // bound to the fragment's view rather than to the fragment itself.
                    b.viewLifecycleOwner.lifecycleScope.launch {
                        OfflineActivationWorker.activatePremiumLocally(b)
                    }
                } else {
                    b.binding.codeError.error = "Invalid or expired Action Code"
                }
            }
            5 -> {
                val b = target as SettingsFragment
                val intent = android.content.Intent(b.requireContext(), ModelSelectionActivity::class.java)
                // With CLEAR_TOP, if ModelSelectionActivity already sits in the task, the
                // activities above it are closed rather than a second copy being stacked.
                intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                b.startActivity(intent)
            }
            6 -> {
                val b = target as StudyPackFragment
                val topicTitle = b.binding?.readerTitle?.text.toString()
                val questionText = b.binding?.readerContent?.text.toString()
                // Only a non-empty title is forwarded, and the chat gets a prompt built from the
                // title plus the reader content. Nothing happens if the host activity is not a
                // ChatActivity.
                if (topicTitle.isNotEmpty()) {
                    (b.activity as? ChatActivity)?.apply {
                        interceptQuery("Explain more about: $topicTitle", questionText)
                        showChatView()
                    }
                }
            }
        }
    }
}
