package app.callbacks

import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.firebase.ui.auth.IdpResponse
import com.firebase.ui.auth.data.remote.GenericIdpSignInHandler
import com.firebase.ui.auth.data.remote.SignInKickstarter
import com.firebase.ui.auth.ui.email.CheckEmailHandler
import com.firebase.ui.auth.viewmodel.email.RecoverPasswordHandler
import com.firebase.ui.auth.viewmodel.email.WelcomeBackPasswordHandler
import com.firebase.ui.auth.viewmodel.idp.LinkingSocialProviderResponseHandler
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.firestore.AggregateQuery
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.firestore.core.TransactionRunner
import com.elnolio.ai.zimsec.data.repository.UserRepository
import com.elnolio.aioffline.ui.AuthActivity
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Shared task callback; kind selects which target and argument pair is handled.
class TaskCallback(
    val kind: Int,
    val target: Any?,
    val argument: Any?
) : OnCompleteListener<Any?>, Continuation<Any?, Any?>, OnSuccessListener<Any?>, OnFailureListener {
    /**
     * kind picks the branch: 0 finishes sign-up in AuthActivity, 2, 5 and 6 forward to their
     * handlers, and any other value goes to LinkingSocialProviderResponseHandler. target and
     * argument are cast for that kind, so a mismatched pair throws ClassCastException.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            0 -> {
                val activity = target as AuthActivity
                if (task.isSuccessful) {
                    val user = activity.auth.currentUser
                    if (user != null) {
                        val displayName = argument as String
                        // Runs in the activity's lifecycle scope, so the profile work is cancelled
                        // if the activity is destroyed.
                        activity.lifecycleScope.launch {
                            try {
                                // getString can return null; it falls back to an empty string so
                                // createUserProfile always gets a non-null value.
                                val androidId = Settings.Secure.getString(
                                    activity.contentResolver,
                                    Settings.Secure.ANDROID_ID
                                ) ?: ""

                                val userRepository = UserRepository()

                                // Profile creation is capped at 5000 ms; on timeout
                                // withTimeoutOrNull returns null and routing still goes ahead.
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
                                // Routing also runs after a failure, so a failed profile write
                                // does not hold the user on this screen.
                                Log.e("APP_AUTH", "Signup post-processing failed", e)
                                activity.handleUserRouting(user)
                            }
                        }
                    } else {
                        // The task succeeded but there is no current user, so loading is cleared
                        // before reporting it.
                        activity.setLoading(false)
                        Toast.makeText(activity, "Error: User session not found.", Toast.LENGTH_SHORT)
                            .show()
                    }
                } else {
                    // Loading is cleared before the task's exception is shown.
                    activity.setLoading(false)
                    activity.showAuthError(task.exception)
                }
            }
            2 -> TransactionRunner.a(target as TransactionRunner, argument as Transaction?, task)
            5 -> CheckEmailHandler.a(target as CheckEmailHandler, argument as String?, task)
            6 -> RecoverPasswordHandler.a(target as RecoverPasswordHandler, argument as String?, task)
            else -> LinkingSocialProviderResponseHandler.a(target as LinkingSocialProviderResponseHandler, argument as IdpResponse?, task)
        }
    }

    /**
     * Every instance sends failures to SignInKickstarter, whatever its kind.
     */
    override fun onFailure(e: Exception) {
        com.firebase.ui.auth.data.remote.SignInKickstarter.b(target as SignInKickstarter, argument as Credential?, e)
    }

    /**
     * Every instance sends successes to GenericIdpSignInHandler, whatever its kind.
     */
    override fun onSuccess(obj: Any?) {
        GenericIdpSignInHandler.b(target as GenericIdpSignInHandler, argument as OAuthProvider?, obj as AuthResult?)
    }

    /**
     * kind 1 goes to AggregateQuery; any other kind goes to WelcomeBackPasswordHandler. The
     * returned value becomes the continuation's result.
     */
    override fun then(task: Task<Any?>): Any? {
        return when (kind) {
            1 -> AggregateQuery.a(target as AggregateQuery, argument as TaskCompletionSource<Any?>?, task)
            else -> WelcomeBackPasswordHandler.c(target as AuthCredential?, argument as IdpResponse?, task)
        }
    }
}
