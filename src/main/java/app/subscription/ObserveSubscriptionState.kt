/*
 * Collects the view model's subscriptionState and rebinds the premium screen for each emission.
 * collectLatest cancels work for an older state once a newer one arrives. A Success state shows
 * the active screen only when the premium was paid for this fragment's study level. Otherwise it
 * shows either a pending payment with a re-check button or the activation offer. Errors show a
 * toast and then reset the state.
 */
package app.subscription

import android.view.View
import android.widget.Toast
import com.elnolio.aioffline.data.SubscriptionState
import com.elnolio.aioffline.ui.fragments.PremiumSettingsFragment
import com.elnolio.aioffline.viewmodel.PremiumViewModel
import kotlinx.coroutines.flow.collectLatest

suspend fun PremiumViewModel.observeSubscriptionState(fragment: PremiumSettingsFragment) {
    fragment.viewModel.subscriptionState.collectLatest { state ->
        val binding = fragment.binding!!
        when (state) {
            is SubscriptionState.Loading -> {
                binding.progressBar.visibility = View.VISIBLE
            }
            is SubscriptionState.Success -> {
                binding.progressBar.visibility = View.GONE
                // Premium bought for another level counts as not premium here: isPremium true with
                // a different paidForLevel falls through to the pending or offer branch.
                val isPremiumForThisLevel = state.isPremium &&
                        state.paidForLevel == fragment.studyLevel

                if (isPremiumForThisLevel) {
                    fragment.showPremiumActiveState()
                    fragment.showPremiumActivatedToast()
                } else {
                    // Both conditions are needed: a PENDING_PAYMENT status with an empty poll URL
                    // shows the activation offer instead.
                    val isPending = state.status == "PENDING_PAYMENT" &&
                            state.lastPollUrl.isNotEmpty()

                    if (isPending) {
                        val pollUrl = state.lastPollUrl
                        val reference = state.lastReference

                        binding.statusLayout.visibility = View.VISIBLE
                        binding.instructionsLayout.visibility = View.GONE
                        binding.titleText.text = "Payment in Progress"
                        binding.priceText.text = "Checking for transaction: $reference"
                        binding.actionButton.text = "RE-CHECK STATUS"
                        binding.actionButton.isEnabled = true

                        // The poll URL is captured when the listener is bound, and every emission
                        // replaces the listener.
                        binding.actionButton.setOnClickListener {
                            fragment.viewModel.checkStatus(pollUrl)
                        }
                    } else {
                        binding.statusLayout.visibility = View.VISIBLE
                        binding.instructionsLayout.visibility = View.GONE
                        binding.progressBar.visibility = View.GONE
                        binding.titleText.text = "ACTIVATE PREMIUM"
                        // The price is truncated, not rounded: 4.99 shows "$4"; the first "$" is a
                        // literal dollar sign.
                        binding.priceText.text = "$${fragment.price.toInt()}"
                        binding.actionButton.isEnabled = true
                        binding.actionButton.text = "ACTIVATE PREMIUM NOW"
                        binding.actionButton.setOnClickListener {
                            fragment.showSubscriptionForm()
                        }
                    }
                }

                if (state.isPremium && state.termExpiry > 0) {
                    val now = System.currentTimeMillis()
                    // Integer division floors to whole days and maxOf keeps expired terms at zero,
                    // e.g. 36 hours left gives 1.
                    val remainingDays =
                        maxOf(0L,
                            (state.termExpiry - now) / (1000 * 60 * 60 * 24)
                        )
                }
            }
            is SubscriptionState.Error -> {
                binding.progressBar.visibility = View.GONE
                Toast.makeText(
                    fragment.requireContext(),
                    state.message,
                    Toast.LENGTH_LONG
                ).show()
                fragment.viewModel.resetState()
            }
        }
    }
}
