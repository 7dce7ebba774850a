/*
 * Completion handler for Firebase Auth tasks, where kind and a loosely typed target and argument
 * select the handling. For kind 0, a successful sign-up creates the user's profile, with the
 * display name passed as argument, and then routes the user onward. Failures stop the loading
 * state and report the error. Any other kind does nothing.
 */
package app.callbacks

import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.elnolio.ai.zimsec.data.repository.UserRepository
import com.elnolio.aioffline.ui.AuthActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull


// Shared task callback; kind selects which target and argument pair is handled.
class TaskCallback(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : OnCompleteListener<AuthResult> {
    /**
     * kind 0 finishes sign-up in AuthActivity. target and
     * argument are cast for that kind, so a mismatched pair throws ClassCastException.
     */
    override fun onComplete(task: Task<AuthResult>) {
        when (kind) {
            0 -> {
                val activity = target as AuthActivity
                if (task.isSuccessful) {
                    val user = activity.auth.currentUser
                    if (user != null) {
                        val displayName = argument as String
                        activity.lifecycleScope.launch {
                            try {
                                // Falls back to an empty string when the device gives no
                                // ANDROID_ID.
                                val androidId = Settings.Secure.getString(
                                    activity.contentResolver,
                                    Settings.Secure.ANDROID_ID
                                ) ?: ""

                                val userRepository = UserRepository()

                                // If profile creation takes over five seconds it is cancelled and
                                // null is returned, and routing still proceeds.
                                withTimeoutOrNull(5000L) {
                                    val uid = user.uid
                                    userRepository.createUserProfile(
                                        uid,
                                        displayName,
                                        "",
                                        androidId
                                    )
                                }
                                activity.handleUserRouting(user)
                            } catch (e: Exception) {
                                Log.e("APP_AUTH", "Signup post-processing failed", e)
                                activity.handleUserRouting(user)
                            }
                        }
                    } else {
                        // Reached when the task succeeded but no current user is available.
                        activity.setLoading(false)
                        Toast.makeText(activity, "Error: User session not found.", Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    // The task failed, so its exception goes to the activity for display.
                    activity.setLoading(false)
                    activity.showAuthError(task.exception)
                }
            }
        }
    }
}
