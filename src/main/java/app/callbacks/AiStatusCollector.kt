/*
 * Enables the chat input and send button from the latest AI status: disabled while initializing or
 * after an error, and enabled otherwise.
 */
package app.callbacks

import android.widget.Toast
import com.elnolio.aioffline.ui.ChatActivity
import kotlinx.coroutines.flow.collectLatest

suspend fun ChatActivity.collectAiStatus() {
    // collectLatest drops the handling of an older status as soon as a newer one arrives.
    getChatViewModel().aiStatus.collectLatest { status ->
        when (status) {
            com.elnolio.aioffline.viewmodel.AIStatus.INITIALIZING -> {
                binding.sendButton.isEnabled = false
                binding.queryInput.isEnabled = false
            }
            com.elnolio.aioffline.viewmodel.AIStatus.READY -> {
                binding.sendButton.isEnabled = true
                binding.queryInput.isEnabled = true
                // Only READY also refreshes the subscription display.
                updateSubscriptionStatus()
            }
            com.elnolio.aioffline.viewmodel.AIStatus.ERROR -> {
                binding.sendButton.isEnabled = false
                binding.queryInput.isEnabled = false
                binding.statusText.text = "AI System Error"
                // App color resource id
                binding.statusText.setTextColor(androidx.core.content.ContextCompat.getColor(this, 2131034224))
                Toast.makeText(this, "AI System failed to start. Please check your storage or redownload the model.", Toast.LENGTH_LONG).show()
            }
            else -> {
                    // Any other status enables both controls, like READY, but skips the
                    // subscription refresh.
                    binding.sendButton.isEnabled = true
                    binding.queryInput.isEnabled = true
                }
        }
    }
}
