/*
 * Renders the payment flow's uiState onto the fragment's views. Loading disables the action
 * button, and ShowInstructions swaps the status layout for an instructions panel with the EcoCash
 * phone, amount and reference. PaymentSuccess opens the success dialog, Error shows a toast and
 * resets the state, and Idle leaves the screen as it is.
 */
package app.subscription

import android.view.View
import android.widget.Toast
import com.elnolio.aioffline.ui.fragments.PremiumSettingsFragment
import com.elnolio.aioffline.viewmodel.PremiumViewModel
import com.elnolio.aioffline.viewmodel.PremiumUiState
import kotlinx.coroutines.flow.collectLatest

suspend fun PremiumViewModel.observeUiState(fragment: PremiumSettingsFragment) {
    fragment.viewModel.uiState.collectLatest { state ->
        when (state) {
            is PremiumUiState.Idle -> {}
            is PremiumUiState.Loading -> {
                // The binding is read only in the branches that touch views, so Idle and
                // PaymentSuccess do not need a live view.
                val binding = fragment.binding!!
                binding.progressBar.visibility = View.VISIBLE
                // The button stays disabled with "Processing..." until another state rebinds it.
                binding.actionButton.isEnabled = false
                binding.actionButton.text = "Processing..."
            }
            is PremiumUiState.AlreadyPremium -> {
                fragment.showPremiumActiveState()
            }
            is PremiumUiState.ShowInstructions -> {
                val binding = fragment.binding!!
                binding.statusLayout.visibility = View.GONE
                binding.instructionsLayout.visibility = View.VISIBLE
                binding.progressBar.visibility = View.GONE
                binding.instructionsTitle.text = "Complete Payment on EcoCash"
                binding.phoneText.text = "To: ${state.phoneNumber}"
                // toInt truncates the amount, e.g. 9.5 shows "$9".
                binding.amountText.text = "Amount: $${state.amount.toInt()}"
                binding.referenceText.text = "Ref: ${state.reference}"
                // "\\n" matches a literal backslash followed by n, turning escaped server text
                // into real line breaks; the keyword replacements are case-sensitive and prefix an
                // emoji to every occurrence.
                binding.instructionsText.text = state.instructions
                    .replace("\\n", "\n")
                    .replace("USSD", "\uD83D\uDCF1 USSD")
                    .replace("Enter", "\u27A1\uFE0F Enter")
                    .replace("Confirm", "\u2705 Confirm")
                binding.waitingText.text = "Waiting for payment confirmation..."
            }
            is PremiumUiState.PaymentSuccess -> {
                fragment.showPaymentSuccessDialog(state.message)
            }
            is PremiumUiState.Error -> {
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
