/*
 * Signs out and redirects whenever the session flow emits false; true emissions do nothing.
 */
package app.callbacks

import com.elnolio.aioffline.ui.ChatActivity
import kotlinx.coroutines.flow.collectLatest

suspend fun ChatActivity.collectSessionValid() {
    getChatViewModel().isSessionValid().collectLatest { isValid: Boolean ->
        if (!isValid) {
            signOutAndRedirect()
        }
    }
}
