package app.callbacks

import app.chat.ChatCleaner
import app.chat.ChatController
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ComputableLiveData
import androidx.room.MultiInstanceInvalidationClient
import androidx.room.QueryInterceptorStatement
import android.widget.EditText
import com.google.android.material.timepicker.MaterialTimePicker
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.viewmodel.ChatViewModel

// Shared runnable; kind selects which target is run.
class ChatViewRunnable(
    val target: Any,
    val kind: Int
) : Runnable {
    /**
     * kind picks the action: 0 and 1 act on chat types, 2 cleans, 3 to 9 forward to library
     * helpers, and any other value ticks ChatViewModel. A target of the wrong type throws
     * ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as ChatActivity
                activity.binding.recyclerView.scrollToPosition(activity.adapter.itemCount - 1)
            }
            1 -> {
                val controller = target as ChatController
                val session = controller.inputSession
                if (session != null) {
                    val s = session.state
                    // The session is closed only when it is neither processing nor loading; a busy
                    // session stays open.
                    if (!s.isProcessing && !s.isLoading) session.close()
                }
                // Cleared even when the session stays open. This runnable never reschedules
                // itself.
                controller.pendingJob = null
            }
            2 -> (target as ChatCleaner).clean()
            3 -> ContentLoadingProgressBar.b(target as ContentLoadingProgressBar)
            4 -> Fragment.a(target as Fragment)
            5 -> ComputableLiveData.b(target as ComputableLiveData<*>)
            6 -> MultiInstanceInvalidationClient.b(target as MultiInstanceInvalidationClient)
            7 -> QueryInterceptorStatement.p(target as QueryInterceptorStatement)
            8 -> com.google.android.material.datepicker.d.b(target as EditText)
            9 -> MaterialTimePicker.c(target as MaterialTimePicker)
            else -> ChatViewModel.tickUiUpdate(target as ChatViewModel)
        }
    }
}
