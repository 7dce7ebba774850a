/*
 * Shows the premium subscription screen. It builds a binding from the inflated layout and starts
 * coroutines that watch the view model's subscription and UI state. It then sets the study level
 * and price, taken from the host activity's intent or from the stored education level, and shows
 * the price and a status headline. The other public methods switch the screen to the payment form,
 * a success dialog or the active-subscription state. Use the binding only between a successful
 * onCreateView and onDestroyView.
 */
package com.elnolio.aioffline.ui.fragments

import databinding.PremiumBinding
import app.callbacks.FormClickListener
import app.subscription.observeSubscriptionState
import app.subscription.observeUiState
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.viewmodel.PremiumViewModel
import androidx.viewbinding.ViewBindings
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class PremiumSettingsFragment : Fragment(){

    private var _binding: PremiumBinding? = null
    /**
     * Throws NullPointerException if it is read before onCreateView sets _binding or after
     * onDestroyView clears it.
     */
    val binding get() = _binding!!

    val viewModel: PremiumViewModel by viewModels()
    lateinit var preferenceManager: PreferenceManager
    /**
     * Placeholder values until the coroutine in onViewCreated sets the real level and price.
     */
    var price = 5.0
    var studyLevel = "O-Level"


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(2131427385, container, false)
        // Each required view is looked up in turn; the first missing one is reported
        var missingId = 2131230841
        // missingId is set just before each lookup. If a lookup returns null, return@run leaves
        // the block with missingId still naming that view, and control falls through to the throw.
        // Some lookups are only checked for presence and are not passed to the binding.
        run {
            ViewBindings.findChildViewById<MaterialButton>(view, 2131230841) ?: return@run
            missingId = 2131230855
            val upgradeButton = ViewBindings.findChildViewById<MaterialButton>(view, 2131230855) ?: return@run
            missingId = 2131230913
            val pricingLayout = ViewBindings.findChildViewById<LinearLayout>(view, 2131230913) ?: return@run
            missingId = 2131230914
            val activeLayout = ViewBindings.findChildViewById<LinearLayout>(view, 2131230914) ?: return@run
            missingId = 2131230984
            val editText = ViewBindings.findChildViewById<TextInputEditText>(view, 2131230984) ?: return@run
            missingId = 2131230985
            ViewBindings.findChildViewById<EditText>(view, 2131230985) ?: return@run
            missingId = 2131231213
            val progressBar = ViewBindings.findChildViewById<ProgressBar>(view, 2131231213) ?: return@run
            missingId = 2131231342
            val inputLayout = ViewBindings.findChildViewById<TextInputLayout>(view, 2131231342) ?: return@run
            missingId = 2131231345
            ViewBindings.findChildViewById<View>(view, 2131231345) ?: return@run
            missingId = 2131231377
            val instructionsTitle = ViewBindings.findChildViewById<TextView>(view, 2131231377) ?: return@run
            missingId = 2131231378
            val phoneText = ViewBindings.findChildViewById<TextView>(view, 2131231378) ?: return@run
            missingId = 2131231379
            val amountText = ViewBindings.findChildViewById<TextView>(view, 2131231379) ?: return@run
            missingId = 2131231380
            val referenceText = ViewBindings.findChildViewById<TextView>(view, 2131231380) ?: return@run
            missingId = 2131231381
            val instructionsText = ViewBindings.findChildViewById<TextView>(view, 2131231381) ?: return@run
            missingId = 2131231388
            val waitingText = ViewBindings.findChildViewById<TextView>(view, 2131231388) ?: return@run
            missingId = 2131231389
            val subtitleText = ViewBindings.findChildViewById<TextView>(view, 2131231389) ?: return@run
            missingId = 2131231390
            val statusText = ViewBindings.findChildViewById<TextView>(view, 2131231390) ?: return@run

            // The cast expects the layout's root to be a ScrollView and throws ClassCastException
            // otherwise.
            val rootView = view as ScrollView
            _binding = PremiumBinding(
                rootView, upgradeButton, pricingLayout, activeLayout, editText, progressBar, inputLayout,
                instructionsTitle, phoneText, amountText, referenceText, instructionsText, waitingText, subtitleText, statusText
            )
            // The only normal exit, reached after every required view has been found.
            return rootView
        }
        // getResourceName turns the numeric id into its resource name for the error message.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from holding views after they are destroyed.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created here rather than at construction because requireContext needs the fragment to be
        // attached.
        preferenceManager = PreferenceManager(requireContext())

        // Observe main flow
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.observeSubscriptionState(this@PremiumSettingsFragment)
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.observeUiState(this@PremiumSettingsFragment)
        }

        binding.upgradeButton.setOnClickListener { viewModel.buySubscription() }
        binding.codeButton.setOnClickListener(FormClickListener(this, 4))

        val extras = activity?.intent
        val stringExtra = extras?.getStringExtra("STUDY_LEVEL")
        // Falls back to -1.0 when there is no activity, no intent or no AMOUNT extra, so the
        // positive-amount check below rejects it.
        val amountExtra = extras?.getDoubleExtra("AMOUNT", -1.0) ?: -1.0

        viewLifecycleOwner.lifecycleScope.launch {
            // The intent is used only if both extras are valid. For example, STUDY_LEVEL "A-Level"
            // with AMOUNT 0.0 falls through to the stored preference.
            if (stringExtra != null && amountExtra > 0) {
                studyLevel = stringExtra
                price = amountExtra
            } else {
                // first() suspends until the preference flow emits its first value.
                val userEducationLevel = preferenceManager.educationLevel.first()
                studyLevel = userEducationLevel ?: "Secondary Education"
                // "Primary Education" gives 4.00. A null stored level becomes "Secondary
                // Education" and gives 5.00.
                price = if (studyLevel.contains("Primary")) 4.00 else 5.00 // student levels
            }

            viewModel.educationLevel = studyLevel
            // UI update
            binding.subtitleText.text = "$${price.toInt()}"
            val currentPeriod = TermCalendarManager.getCurrentPeriod()
            // Holiday periods are recognised only by an id starting with "holiday".
            val isHoliday = currentPeriod.id.startsWith("holiday")
            if (isHoliday) {
                val getNext = TermCalendarManager.getNextTermStart()
                var termName: String = "Next Term"
                // Finds the term in the next start's year whose start date matches it. The label
                // stays "Next Term" if there is no next start or no match.
                if (getNext != null) {
                    termName =
                        TermCalendarManager.getTermsForYear(getNext.year)
                            .values.find { it.startDate == getNext }?.name
                        ?: "Next Term"
                }
                binding.statusText.text = "Pay for $termName"
            }else {
                binding.statusText.text = "Upgrade $studyLevel to Premium"
            }
        }
    }


    /** The subscription form: the EcoCash number, then the upgrade button pays. */
    fun showSubscriptionForm() {
        binding.editText.visibility = View.VISIBLE
        // Relabels actionButton and replaces its click handler, so repeated calls do not stack
        // listeners.
        binding.actionButton.text = "PAY WITH ECOCASH"
        binding.actionButton.setOnClickListener {
            // The trimmed number is stored on the view model before buySubscription runs, so the
            // purchase sees the current input.
            viewModel.phoneNumber = binding.editText.text.toString().trim()
            viewModel.buySubscription()
        }
    }

    fun showPaymentSuccessDialog(message: String) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("🎉 Payment Successful!")
            .setMessage(message)
            .setPositiveButton("Continue") {_, _ ->
                showPremiumActivatedToast()
            }
            .setCancelable(false)
            .show()
    }

    fun showPremiumActivatedToast() {
        Toast.makeText(
            requireContext(),
            "🎉 Premium Active! Tap the + icon at the top to refresh.",
            Toast.LENGTH_LONG
        ).show()

        // Refresh the chat screen when it hosts this fragment
        val activity = activity
        // The chat screen is refreshed only when that activity hosts this fragment. runOnUiThread
        // runs the refresh at once if already on the main thread and posts it otherwise.
        if (activity is ChatActivity) {
            activity.runOnUiThread {
                activity.refreshGreetingAndQuickActions()

            }
        }
    }

    fun showPremiumActiveState() {
        binding.run {
            // 1. Show the "Active" section

            activeLayout.visibility = View.VISIBLE

            // Hides pricing and progress so only the active section remains visible.
            pricingLayout.visibility = View.GONE


            progressBar.visibility = View.GONE


            statusText.text = "✓ Premium Active"

            subtitleText.text = "Thank you for supporting ZEXA AI!"


            // Disabling the button blocks another purchase once premium is active.
            upgradeButton.isEnabled = false

            upgradeButton.text = "Already Subscribed"
        }
    }
}
