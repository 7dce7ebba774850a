/*
 * Logs the user out by clearing the subscription, the guest flag and two local preference files on
 * the calling dispatcher. Then, on the main thread, it starts the auth screen in a fresh task and
 * finishes the current activity.
 */
package app.subscription

import android.content.Context
import android.content.Intent
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.fragments.SettingsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

val LogoutCoroutine: suspend (Context, SettingsFragment) -> Unit = { context, fragment ->
    val pm = PreferenceManager(context)
    pm.clearSubscription()
    pm.setGuestMode(false)

    // Clear additional local storage
    context.getSharedPreferences("ZexaPrefs", Context.MODE_PRIVATE).edit().clear().apply()
    context.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE).edit().clear().apply()

    withContext(Dispatchers.Main) {
        // If the fragment is already detached, storage stays cleared but no navigation happens.
        fragment.context?.let { ctx ->
            val intent = Intent(ctx, AuthActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("logout_message", "You have been successfully logged out.")
            }
            fragment.startActivity(intent)
            fragment.activity?.finish()
        }
    }
}
