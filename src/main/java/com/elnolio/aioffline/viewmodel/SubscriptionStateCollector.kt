package com.elnolio.aioffline.viewmodel

import com.elnolio.aioffline.data.SubscriptionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects [SubscriptionState] updates and keeps the ViewModel's
 * local state (and stored premium status) in sync.
 */
class SubscriptionStateCollector(private val viewModel: ChatViewModel) : FlowCollector<SubscriptionState> {
    override suspend fun emit(state: SubscriptionState) {
        viewModel._subscriptionState.value = state
        // Only a Success state updates the stored premium status. Other states replace the exposed
        // state but leave the stored value as it was.
        if (state is SubscriptionState.Success) {
            viewModel.preferenceManager.setPremiumStatus(state.isPremium)
        }
    }
}
