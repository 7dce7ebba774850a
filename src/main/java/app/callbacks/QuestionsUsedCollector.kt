/*
 * Redraws the subscription display on each change to today's count of questions used.
 */
package app.callbacks

import com.elnolio.aioffline.ui.ChatActivity
import kotlinx.coroutines.flow.collectLatest

suspend fun ChatActivity.collectQuestionsUsed() {
    getChatViewModel().questionsUsedToday.collectLatest {
        updateSubscriptionStatus()
    }
}
