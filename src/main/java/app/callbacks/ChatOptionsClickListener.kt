/*
 * Handles chat option clicks. Kind 0 resets the chat to its welcome message, and any other kind
 * opens settings.
 */
package app.callbacks

import android.view.View
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.fragments.SettingsFragment

class ChatOptionsClickListener(
    val activity: ChatActivity,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                activity.showChatView()
                activity.chatViewModel.clearChat()
                activity.showWelcomeMessage()
            }
            else -> {
                // The settings fragment is created once and kept on the activity, so later clicks
                // show that same instance.
                if (activity.settingsFragment == null) {
                    activity.settingsFragment = SettingsFragment()
                }
                activity.showFragment(activity.settingsFragment!!)
            }
        }
    }
}
