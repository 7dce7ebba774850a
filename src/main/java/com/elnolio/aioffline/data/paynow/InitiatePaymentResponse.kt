/*
 * Payment-start reply: a success flag with nullable data or error text.
 */
package com.elnolio.aioffline.data.paynow

data class InitiatePaymentResponse(val success: Boolean, val data: PaymentInitData?, val error: String?)
