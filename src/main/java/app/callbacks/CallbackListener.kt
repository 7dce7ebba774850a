package app.callbacks

import android.widget.Toast
import androidx.navigation.NavController
import androidx.navigation.ui.NavigationUI
import com.firebase.ui.auth.IdpResponse
import com.firebase.ui.auth.data.remote.GenericIdpAnonymousUpgradeLinkingHandler
import com.firebase.ui.auth.data.remote.SignInKickstarter
import com.firebase.ui.auth.viewmodel.email.EmailLinkSignInHandler
import com.firebase.ui.auth.viewmodel.email.WelcomeBackPasswordHandler
import com.firebase.ui.auth.viewmodel.idp.LinkingSocialProviderResponseHandler
import com.firebase.ui.auth.viewmodel.idp.SocialProviderResponseHandler
import com.firebase.ui.auth.viewmodel.phone.PhoneProviderResponseHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.OAuthProvider
import com.google.firebase.firestore.core.TransactionRunner
import com.elnolio.aioffline.ui.AuthActivity
import email.EmailLinkData
import android.view.MenuItem

/**
 * The meaning of param depends on type and callback: the email String for onComplete type 0, a
 * Task for type 2, an AuthCredential otherwise. In onSuccess it is an OAuthProvider, IdpResponse
 * or EmailLinkData.
 */
class CallbackListener(val type: Int, val target: Any, val param: Any) : OnCompleteListener<Any>, NavigationView.OnNavigationItemSelectedListener, OnSuccessListener<Any> {
    override fun onComplete(task: Task<Any>) {
        when (type) {
            0 -> {
                val b = target as AuthActivity
                if (task.isSuccessful) {
                    // param is the address the reset was requested for, echoed back to the user.
                    MaterialAlertDialogBuilder(b)
                        .setTitle("Reset Email Sent")
                        .setMessage("A password reset link has been sent to $param. Please check your inbox and follow the link to reset your password.")
                        .setPositiveButton("OK", null)
                        .show()
                } else {
                    val error = task.exception
                    // Unknown-user and network failures get their own text. Any other failure,
                    // including a null exception, gets the generic message.
                    val message = when (error) {
                        is FirebaseAuthInvalidUserException -> "No account found with this email."
                        is FirebaseNetworkException -> "Network error. Please check your internet."
                        else -> "Failed to send reset email. Please try again later."
                    }
                    Toast.makeText(b, message, Toast.LENGTH_LONG).show()
                }
            }
            2 -> {
                TransactionRunner.c(target as TransactionRunner, param as Task<*>, task)
            }
            else -> {
                // Every onComplete type other than 0 and 2 lands here.
                WelcomeBackPasswordHandler.a(target as WelcomeBackPasswordHandler, param as AuthCredential, task)
            }
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Ignores type. target must be a NavController and param a NavigationView.
        return NavigationUI.a(target as NavController, param as NavigationView, item)
    }

    override fun onSuccess(result: Any) {
        when (type) {
            3 -> {
                GenericIdpAnonymousUpgradeLinkingHandler.f(target as GenericIdpAnonymousUpgradeLinkingHandler, param as OAuthProvider, result as AuthResult)
            }
            4 -> {
                SignInKickstarter.e(target as SignInKickstarter, param as IdpResponse, result as AuthResult)
            }
            5 -> {
                EmailLinkSignInHandler.a(target as EmailLinkSignInHandler, param as EmailLinkData, result as AuthResult)
            }
            7 -> {
                LinkingSocialProviderResponseHandler.g(target as LinkingSocialProviderResponseHandler, param as IdpResponse, result as AuthResult)
            }
            8 -> {
                // Unlike the other branches, type 8 casts the result to a List rather than an
                // AuthResult.
                SocialProviderResponseHandler.f(target as SocialProviderResponseHandler, param as IdpResponse, result as List<*>)
            }
            else -> {
                // Any onSuccess type not listed above, including 0 to 2 and 6, lands here.
                PhoneProviderResponseHandler.a(target as PhoneProviderResponseHandler, param as IdpResponse, result as AuthResult)
            }
        }
    }
}
