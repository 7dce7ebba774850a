/*
 * Handles clicks on the chat screen. Kind 0 submits the typed query, and any other kind resets the
 * conversation to its welcome state.
 */
package app.callbacks

import android.view.View
import com.elnolio.aioffline.ui.ChatActivity

class ChatClickListener(
    val activity: ChatActivity,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val text = activity.binding.queryInput.text.toString().trim()
                // Blank or whitespace-only input is dropped, so nothing is sent.
                if (text.isNotEmpty()) {
                    activity.interceptQuery(text, "")
                }
            }
            else -> {
                activity.showChatView()
                activity.chatViewModel.clearChat()
                activity.showWelcomeMessage()
            }
        }
    }
}
