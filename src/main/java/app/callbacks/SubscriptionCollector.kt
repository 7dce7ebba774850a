/*
 * Redraws the subscription display each time the subscription state arrives as Success; every
 * other state is ignored.
 */
package app.callbacks

import com.elnolio.aioffline.data.SubscriptionState
import com.elnolio.aioffline.ui.ChatActivity
import kotlinx.coroutines.flow.collectLatest

suspend fun ChatActivity.collectSubscription() {
    getChatViewModel().subscriptionState.collectLatest { state ->
        if (state is SubscriptionState.Success) {
            updateSubscriptionStatus()
        }
    }
}
