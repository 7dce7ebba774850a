/*
 * Reports the result of a password reset email request. When type is 0, target is cast to
 * AuthActivity. On success a confirmation dialog naming param is shown; on failure a long Toast is
 * shown, with its text chosen by the exception's class. Any other type value makes onComplete do
 * nothing.
 */
package app.callbacks

import android.widget.Toast
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.elnolio.aioffline.ui.AuthActivity

/**
 * param is the email String for onComplete type 0.
 */
class CallbackListener(val type: Int, val target: Any, val param: Any) : OnCompleteListener<Any> {
    override fun onComplete(task: Task<Any>) {
        when (type) {
            0 -> {
                val b = target as AuthActivity
                if (task.isSuccessful) {
                    MaterialAlertDialogBuilder(b)
                        .setTitle("Reset Email Sent")
                        .setMessage("A password reset link has been sent to $param. Please check your inbox and follow the link to reset your password.")
                        .setPositiveButton("OK", null)
                        .show()
                } else {
                    val error = task.exception
                    // An invalid-user exception maps to the missing-account text and a network
                    // exception to the connectivity text. A null exception, or any other kind,
                    // falls through to the generic retry message.
                    val message = when (error) {
                        is FirebaseAuthInvalidUserException -> "No account found with this email."
                        is FirebaseNetworkException -> "Network error. Please check your internet."
                        else -> "Failed to send reset email. Please try again later."
                    }
                    Toast.makeText(b, message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
