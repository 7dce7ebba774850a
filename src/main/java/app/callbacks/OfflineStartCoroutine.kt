/*
 * Starts the app in offline mode from the auth screen. Without a signed-in user it wipes stored
 * subscription data and enables guest mode. Either way it opens LevelSelectActivity as a fresh
 * task and closes this activity.
 */
package app.callbacks

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.ui.LevelSelectActivity

class OfflineStartCoroutine(private val activity: AuthActivity) {
    suspend operator fun invoke() {
        try {
            val prefManager = PreferenceManager(activity)

            if (activity.auth.currentUser == null) {
                prefManager.clearSubscription()
                prefManager.setGuestMode(true)

                activity.getSharedPreferences("zexa_sub", Context.MODE_PRIVATE).edit().clear()
                    .apply()
            }

            Log.d("APP_AUTH", "Offline Start: Routing to LevelSelectActivity")
            val intent = Intent(activity, LevelSelectActivity::class.java)
            intent.putExtra("IS_GUEST_START", true)
            // These flags clear the back stack, so Back from the level screen does not return to
            // sign-in.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            activity.startActivity(intent)
            activity.finish()
        } catch (e: Exception) {
            Log.e("APP_AUTH", "Offline start failed", e)
            activity.setLoading(false)
            Toast.makeText(
                activity,
                "Failed to start offline: ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
