/*
 * Sealed set of premium states, each either a singleton object or a data class carrying a message
 * or payment details.
 */
package com.elnolio.aioffline.viewmodel

/**
 * Because the class is sealed, a when expression covering all six cases needs no else branch.
 */
sealed class PremiumUiState {
    object Idle : PremiumUiState()

    object Loading : PremiumUiState()

    data class ShowInstructions(
        val instructions: String,
        val phoneNumber: String,
        val amount: Double,
        val reference: String
    ) : PremiumUiState()

    data class PaymentSuccess(val message: String) : PremiumUiState()

    object AlreadyPremium : PremiumUiState()

    data class Error(val message: String) : PremiumUiState()
}
