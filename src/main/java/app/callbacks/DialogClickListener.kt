/*
 * Dialog button handler whose kind picks the action. Kind 0 opens the premium settings screen on a
 * ChatActivity, and any other kind signs the user out from a SettingsFragment. The sign-out path
 * starts a Firestore logout task for the current user, signs out of Firebase Auth, then launches
 * follow-up work in the fragment's scope.
 */
package app.callbacks

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.subscription.LogoutCoroutine
import app.subscription.SecureLogoutCoroutine
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.fragments.PremiumSettingsFragment
import com.elnolio.aioffline.ui.fragments.SettingsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DialogClickListener(
    val target: Any,
    val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> (target as ChatActivity).showFragment(PremiumSettingsFragment())
            else -> {
                val fragment = target as SettingsFragment
                val auth = FirebaseAuth.getInstance()
                val currentUser = auth.currentUser
                // The uid is read before signOut, since currentUser is null afterwards.
                val uid = currentUser?.uid
                val context = fragment.context
                // If the fragment is no longer attached, nothing happens, and the user is not
                // signed out.
                if (context != null) {
                    Toast.makeText(context, "Logging out safely...", Toast.LENGTH_SHORT).show()
                    if (uid != null) {
                        val firestore = FirebaseFirestore.getInstance()
                        // GlobalScope keeps this Firestore work running even if the fragment is
                        // destroyed after sign-out.
                        GlobalScope.launch(Dispatchers.IO) {
                            SecureLogoutCoroutine(firestore, uid)()
                        }
                    }
                    auth.signOut()
                    val context2 = fragment.context
                    if (context2 != null) {
                        fragment.lifecycleScope.launch {
                            LogoutCoroutine(context2, fragment)
                        }
                    }
                }
            }
        }
    }
}
