package app.callbacks

import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import androidx.navigation.NavController
import androidx.navigation.ui.NavigationUI
import app.subscription.ChatFragmentRunner
import app.subscription.StudyPackFragment
import com.firebase.ui.auth.data.remote.AnonymousSignInHandler
import com.firebase.ui.auth.data.remote.SignInKickstarter
import com.firebase.ui.auth.viewmodel.idp.LinkingSocialProviderResponseHandler
import com.firebase.ui.auth.viewmodel.idp.SocialProviderResponseHandler
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationBarView
import com.google.firebase.appcheck.AppCheckTokenResult
import com.google.firebase.appcheck.interop.AppCheckTokenListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.firestore.auth.FirebaseAppCheckTokenProvider
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.elnolio.aioffline.R
import com.elnolio.aioffline.data.paynow.PaynowRepository
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.ChatActivity
import execution.handler.ResponseHandler
import okhttp3.logging.HttpLoggingInterceptor
import sync.SyncManager

/**
 * One class serves several callback interfaces. Most overrides use type to choose the cast, but
 * onComplete ignores type and always casts target to AuthActivity.
 */
class ResultListener(val target: Any, val type: Int) : OnCompleteListener<AuthResult>, NavigationBarView.OnItemSelectedListener, ResponseHandler, AppCheckTokenListener, Deferred.DeferredHandler<Any?>, HttpLoggingInterceptor.Logger, OnFailureListener {
    override fun onComplete(task: Task<AuthResult>) {
        Log.d("APP_AUTH", "Login task complete. Success: ${task.isSuccessful}")
        val b = target as AuthActivity
        if (task.isSuccessful) {
            // On success the user is read from auth.currentUser, not from the task result. If it
            // is null, loading is turned off and a toast is shown.
            val user = b.auth.currentUser
            if (user != null) {
                b.handleUserRouting(user)
            } else {
                b.setLoading(false)
                Toast.makeText(b, "Error: User session not found.", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Loading is turned off before the error is shown so the form is usable again.
            b.setLoading(false)
            b.showAuthError(task.exception)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Type 1 serves ChatActivity's bottom bar. Every other type treats target as a
        // NavController.
        when (type) {
            1 -> {
                val b = target as ChatActivity
                return when (item.itemId) {
                    R.id.nav_chat -> {
                        b.showChatView()
                        true
                    }
                    R.id.nav_topics -> {
                        // Fragments are created on first selection and reused afterwards, so each
                        // keeps its state between tab switches.
                        if (b.topicsFragment == null) b.topicsFragment = StudyPackFragment()
                        b.showFragment(b.topicsFragment!!)
                        true
                    }
                    R.id.nav_questions -> {
                        if (b.questionsFragment == null) b.questionsFragment = ChatFragmentRunner()
                        b.showFragment(b.questionsFragment!!)
                        true
                    }
                    else -> false
                }
            }
            else -> {
                return NavigationUI.e(target as NavController, item)
            }
        }
    }

    override fun handle(provider: Provider<Any?>?) {
        FirebaseAuthCredentialsProvider.b(target as FirebaseAuthCredentialsProvider, provider)
    }

    override fun log(message: String) {
        PaynowRepository.logOkHttpMessage(target as PaynowRepository, message)
    }

    override fun onAppCheckTokenChanged(result: AppCheckTokenResult?) {
        FirebaseAppCheckTokenProvider.b(target as FirebaseAppCheckTokenProvider, result)
    }

    override fun execute(): Any? {
        val b = target as SyncManager
        // Each pending id is synced in turn with argument 1. An empty list does nothing, and the
        // result is always null.
        val pendingSessions = b.repository.loadPending()
        for (id in pendingSessions) {
            b.syncer.sync(id, 1)
        }
        return null
    }


    override fun onFailure(e: Exception) {
        // Types 7 to 9 have their own handlers. Any other type goes to
        // SocialProviderResponseHandler.
        when (type) {
            7 -> {
                AnonymousSignInHandler.b(target as AnonymousSignInHandler, e)
            }
            8 -> {
                SignInKickstarter.d(target as SignInKickstarter, e)
            }
            9 -> {
                LinkingSocialProviderResponseHandler.b(target as LinkingSocialProviderResponseHandler, e)
            }
            else -> {
                SocialProviderResponseHandler.e(target as SocialProviderResponseHandler, e)
            }
        }
    }
}
