/*
 * Serves two roles. As a Firebase sign-in completion listener, it routes the signed-in user or
 * shows the error on AuthActivity. As a bottom navigation listener with type 1, it switches
 * ChatActivity between the chat, topics and questions views. onComplete ignores type and always
 * casts target to AuthActivity, so a listener built for navigation must not be attached to a
 * sign-in task.
 */
package app.callbacks

import android.util.Log
import android.view.MenuItem
import android.widget.Toast
import app.subscription.ExamModeFragment
import app.subscription.StudyPackFragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationBarView
import com.google.firebase.auth.AuthResult
import com.elnolio.aioffline.R
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.ChatActivity

class ResultListener(val target: Any, val type: Int) : OnCompleteListener<AuthResult>, NavigationBarView.OnItemSelectedListener {
    override fun onComplete(task: Task<AuthResult>) {
        Log.d("APP_AUTH", "Login task complete. Success: ${task.isSuccessful}")
        val b = target as AuthActivity
        if (task.isSuccessful) {
            val user = b.auth.currentUser
            // A successful task can still leave currentUser null, and that case turns loading off
            // here. The routing path does not call setLoading(false).
            if (user != null) {
                b.handleUserRouting(user)
            } else {
                b.setLoading(false)
                Toast.makeText(b, "Error: User session not found.", Toast.LENGTH_SHORT).show()
            }
        } else {
            b.setLoading(false)
            b.showAuthError(task.exception)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (type) {
            1 -> {
                val b = target as ChatActivity
                return when (item.itemId) {
                    R.id.nav_chat -> {
                        b.showChatView()
                        true
                    }
                    R.id.nav_topics -> {
                        // Each fragment is created on its first selection and stored on
                        // ChatActivity, so later taps on that tab reuse the same instance.
                        if (b.topicsFragment == null) b.topicsFragment = StudyPackFragment()
                        b.showFragment(b.topicsFragment!!)
                        true
                    }
                    R.id.nav_questions -> {
                        if (b.questionsFragment == null) b.questionsFragment = ExamModeFragment()
                        b.showFragment(b.questionsFragment!!)
                        true
                    }
                    else -> false
                }
            }
            else -> {
                // Any type other than 1 rejects every selection, and returning false leaves the
                // tapped item unselected in the bar.
                return false
            }
        }
    }
}
