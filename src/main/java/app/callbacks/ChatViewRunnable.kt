package app.callbacks

import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.viewmodel.ChatViewModel

// Shared runnable; kind selects which target is run.
class ChatViewRunnable(
    val target: Any,
    val kind: Int
) : Runnable {
    /**
     * kind picks the action: 0 scrolls the chat to its last message, and any other value ticks
     * ChatViewModel. A target of the wrong type throws ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as ChatActivity
                activity.binding.chatRecycler.scrollToPosition(activity.adapter.itemCount - 1)
            }
            else -> (target as ChatViewModel).updateUiWithBuffer()
        }
    }
}
