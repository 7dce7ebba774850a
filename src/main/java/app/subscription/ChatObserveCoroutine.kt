/*
 * Keeps a chat screen's views in step with three view-model flows: messages, engine status and
 * download progress. Each flow is collected in its own child coroutine inside repeatOnLifecycle.
 * All three stop when the view falls below STARTED and collect afresh when it returns, and invoke
 * suspends until the view lifecycle is destroyed.
 */
package app.subscription

import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.elnolio.aioffline.ui.fragments.ChatFragment
import kotlinx.coroutines.launch

class ChatObserveCoroutine(private val fragment: ChatFragment) {
    suspend fun invoke() {
        fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            launch {
                fragment.viewModel.messages.collect { messages ->
                    fragment.chatAdapter.submitList(messages)
                    if (messages.isNotEmpty()) {
                        // Scrolls to the newest entry, so five messages bring position 4 into
                        // view; the empty check keeps position -1 from being requested.
                        fragment.binding?.recyclerView?.scrollToPosition(messages.size - 1)
                    }
                }
            }
            launch {
                fragment.viewModel.modelStatus.collect { status ->
                    fragment.binding?.statusText?.text =
                        if (!status.contains("Ready") && !status.contains("\u2705")) status else "AI Engine Ready"
                    // Raw color resource ids: one for a pending status, one for a ready engine
                    fragment.binding?.statusText?.setTextColor(
                        ContextCompat.getColor(
                            fragment.requireContext(),
                            if (!status.contains("Ready") && !status.contains("\u2705")) 2131034917 else 2131034137
                        )
                    )
                    // Demo Mode also counts as ready here, even though the text above shows it
                    // verbatim in the pending color.
                    fragment.modelReady = status.contains("\u2705") || status.contains("Ready") ||
                        status.contains("Demo Mode")
                }
            }
            launch {
                // Only values strictly between 0 and 100 show the bar, so both 0 and a finished
                // 100 hide it.
                fragment.viewModel.downloadProgress.collect { progress ->
                    fragment.binding?.progressBar?.visibility =
                        if (progress > 0 && progress < 100) View.VISIBLE else View.GONE
                }
            }
        }
    }
}
