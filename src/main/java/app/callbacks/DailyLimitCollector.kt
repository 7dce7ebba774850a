/*
 * Redraws the subscription display whenever the daily limit changes; the new value itself is
 * ignored.
 */
package app.callbacks

import com.elnolio.aioffline.ui.ChatActivity
import kotlinx.coroutines.flow.collectLatest

suspend fun ChatActivity.collectDailyLimit() {
    getChatViewModel().dailyLimit.collectLatest {
        updateSubscriptionStatus()
    }
}
