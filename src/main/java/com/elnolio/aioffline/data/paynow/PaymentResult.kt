/*
 * Outcome of starting a payment: success, an error with a message, or a network failure.
 */
package com.elnolio.aioffline.data.paynow

sealed class PaymentResult {
    data class Success(val instructions: String, val pollUrl: String, val reference: String): PaymentResult()
    data class Error(val message: String): PaymentResult()
    object NetworkError: PaymentResult()
}
