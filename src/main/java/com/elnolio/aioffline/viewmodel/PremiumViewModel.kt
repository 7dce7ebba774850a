/*
 * Runs a premium purchase through Paynow EcoCash and mirrors subscription status into two state
 * flows and local preferences. initiatePayment prices the chosen level, starts the payment,
 * records it as pending, shows instructions and then polls. The final status goes to
 * handlePaymentStatus, which picks a term id and activates premium through SubscriptionManager.
 * Meanwhile a collector started at construction copies every repository subscription state into
 * subscriptionState and, on success, into PreferenceManager. The parameterless entry points read
 * the mutable form fields phoneNumber and educationLevel.
 */
package com.elnolio.aioffline.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.data.SubscriptionManager
import com.elnolio.aioffline.data.SubscriptionRepository
import com.elnolio.aioffline.data.SubscriptionState
import com.elnolio.aioffline.data.paynow.PaymentResult
import com.elnolio.aioffline.data.paynow.PaymentStatus
import com.elnolio.aioffline.data.paynow.PaynowRepository
import java.time.LocalDate
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Handles EcoCash payments, term-based renewals, and premium status sync.
 */
class PremiumViewModel(application: Application) : AndroidViewModel(application) {

    private val firestore = FirebaseFirestore.getInstance()

    private val subscriptionRepository = SubscriptionRepository(context = application)
    private val paynowRepository = PaynowRepository()
    private val subscriptionManager = SubscriptionManager(firestore, application)
    private val preferenceManager = PreferenceManager(application)

    /**
     * Payment progress: set to Loading when a payment or status check begins, then to
     * ShowInstructions, PaymentSuccess or Error. Only resetState puts it back to Idle.
     */
    private val _uiState = MutableStateFlow<PremiumUiState>(PremiumUiState.Idle)
    val uiState: StateFlow<PremiumUiState> = _uiState.asStateFlow()

    /**
     * Stays Loading until the observer or refreshStatus writes a state.
     */
    private val _subscriptionState = MutableStateFlow<SubscriptionState>(SubscriptionState.Loading)
    val subscriptionState: StateFlow<SubscriptionState> = _subscriptionState.asStateFlow()

    init {
        // Collection starts at construction, so stored premium flags sync before any payment is
        // made.
        observeSubscription()
    }

    /**
     * Re-reads the subscription status from the repository.
     */
    fun refreshStatus() {
        viewModelScope.launch {
            // Both this coroutine and the collector in observeSubscription write this flow, so
            // whichever writes last is what the UI sees.
            _subscriptionState.value = SubscriptionState.Loading
            val updated = subscriptionRepository.refreshStatus()
            _subscriptionState.value = updated
        }
    }

    /**
     * Starts Paynow polling for the given pollUrl.
     */
    private fun startPolling(pollUrl: String, userId: String, _expectedAmount: Double, educationLevel: String) {
        viewModelScope.launch {
            // Suspends until the repository returns a status. A Pending status here means polling
            // stopped without a final answer.
            val status = paynowRepository.pollUntilComplete(pollUrl)
            handlePaymentStatus(status, userId, _expectedAmount, educationLevel)
        }
    }

    private fun handlePaymentStatus(status: PaymentStatus, userId: String, _expectedAmount: Double, educationLevel: String) {
        // Activation runs in its own coroutine in viewModelScope, so it is cancelled if the
        // ViewModel is cleared.
        viewModelScope.launch {
            when (status) {
                is PaymentStatus.Paid -> {
                    val today = LocalDate.now()
                    val currentPeriod = TermCalendarManager.getCurrentPeriod(today)
                    
                    // If we are in a holiday, we target the NEXT term
                    val activePeriodId = if (currentPeriod.id.contains("holiday")) {
                        // Reached only when the current period's id contains "holiday": the
                        // payment is applied to the term that starts next.
                        val nextStart = TermCalendarManager.getNextTermStart(today)
                        // With no known next start, the term falls back to term1 of the next
                        // calendar year, e.g. "term1_2026" when today is in 2025.
                        if (nextStart != null) {
                            // Matches the term in that year whose start date equals nextStart. If
                            // none matches, the id is built from the year, e.g. "term1_2025".
                            val nextPeriodMap = TermCalendarManager.getTermsForYear(nextStart.year).values.find { it.startDate == nextStart }
                            nextPeriodMap?.id ?: "term1_${nextStart.year}"
                        } else {
                            "term1_${today.year + 1}"
                        }
                    } else {
                        currentPeriod.id
                    }

                    // Returns a Boolean. Local preferences change only when it reports success.
                    val activateSuccess = subscriptionManager.activatePremiumSubscription(
                        userId = userId,
                        termId = activePeriodId,
                        amount = _expectedAmount,
                        educationLevel = educationLevel
                    )
                    
                    if (activateSuccess) {
                        _uiState.value = PremiumUiState.PaymentSuccess("Upgrade successful! Premium features unlocked.")
                        // The Firestore write succeeded, so the local premium flag and level are
                        // set at once rather than waiting for the observer.
                        preferenceManager.setPremiumStatus(true)
                        preferenceManager.setEducationLevel(educationLevel)
                    } else {
                        // Paynow reported the payment as paid but the Firestore write failed.
                        _uiState.value = PremiumUiState.Error("Firestore Update Failed. Please check your internet and try again.")
                    }
                }

                is PaymentStatus.Failed -> {
                    _uiState.value = PremiumUiState.Error("Payment failed. Please try again.")
                }

                is PaymentStatus.Pending -> {
                    // Pending reaching this branch means polling gave up, so it is reported as a
                    // timeout rather than left waiting.
                    _uiState.value = PremiumUiState.Error("Timed out waiting for EcoCash confirmation.")
                }

                is PaymentStatus.Unknown -> {
                    // A null message falls back to a generic text.
                    _uiState.value = PremiumUiState.Error(status.message ?: "Status Sync Interrupted")
                }
            }
        }
    }

    private fun observeSubscription() {
        viewModelScope.launch {
            subscriptionRepository.observeSubscriptionStatus().collect { state ->
                _subscriptionState.value = state
                // Only Success states touch preferences. An empty studyLevel keeps the stored
                // level.
                if (state is SubscriptionState.Success) {
                    preferenceManager.setPremiumStatus(state.isPremium)
                    if (state.studyLevel.isNotEmpty()) {
                        preferenceManager.setEducationLevel(state.studyLevel)
                    }
                }
            }
        }
    }

    fun initiatePayment(userId: String, phoneNumber: String, educationLevel: String) {
        viewModelScope.launch {
            _uiState.value = PremiumUiState.Loading
            
            // Price comes from REQUIRED_AMOUNTS keyed by level. A level not in the map is charged
            // 15.0.
            val expectedAmount = subscriptionManager.REQUIRED_AMOUNTS[educationLevel] ?: 15.0
            
            val result = paynowRepository.initiateEcoCashPayment(
                userId = userId,
                phoneNumber = phoneNumber,
                amount = expectedAmount,
                description = "Lumen $educationLevel Premium"
            )

            when (result) {
                is PaymentResult.Success -> {
                    // Stores the poll URL and reference through SubscriptionManager before
                    // instructions are shown and polling begins.
                    subscriptionManager.setPendingPayment(
                        userId = userId,
                        pollUrl = result.pollUrl,
                        reference = result.reference
                    )
                    _uiState.value = PremiumUiState.ShowInstructions(
                        instructions = result.instructions,
                        phoneNumber = phoneNumber,
                        amount = expectedAmount,
                        reference = result.reference
                    )
                    // Start polling for the payment outcome
                    startPolling(result.pollUrl, userId, expectedAmount, educationLevel)
                }
                is PaymentResult.Error -> {
                    _uiState.value = PremiumUiState.Error(result.message)
                }
                // NetworkError is a singleton, so it is matched by value without "is".
                PaymentResult.NetworkError -> {
                    _uiState.value = PremiumUiState.Error("Network error. Please check your connection to start renewal.")
                }
            }
        }
    }

    /**
     * Resumes polling an existing Paynow poll URL for the signed-in user.
     */
    fun checkStatus(pollUrl: String, educationLevel: String) {
        // With no signed-in user it returns silently, leaving uiState unchanged.
        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // A level missing from REQUIRED_AMOUNTS is passed on as 5.0. This amount is used only in
        // the activation record, not to validate the payment.
        val amount = subscriptionManager.REQUIRED_AMOUNTS[educationLevel] ?: 5.0
        
        _uiState.value = PremiumUiState.Loading
        startPolling(pollUrl, userId, amount, educationLevel)
    }

    /** The EcoCash number and study level the subscription form gave. */
    var phoneNumber = ""
    /**
     * Used by buySubscription and the one-argument checkStatus until the form assigns it.
     */
    var educationLevel = "Secondary Education"

    /** Pays for premium with the form's number, for the signed-in user and level. */
    fun buySubscription() {
        // Returns silently when nobody is signed in, so uiState never leaves its current value.
        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: return
        initiatePayment(userId, phoneNumber, educationLevel)
    }

    /**
     * Resumes polling using whatever level the form field currently holds.
     */
    fun checkStatus(pollUrl: String) = checkStatus(pollUrl, educationLevel)

    fun resetState() {
        // Does not cancel a running poll, so a later payment result can still overwrite Idle.
        _uiState.value = PremiumUiState.Idle
    }
}
