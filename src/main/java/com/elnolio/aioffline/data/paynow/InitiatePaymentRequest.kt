/*
 * Carries the user, phone, amount, description and reference used to start a payment.
 */
package com.elnolio.aioffline.data.paynow

data class InitiatePaymentRequest(val userId: String, val phoneNumber: String, val amount: Double, val description: String, val reference: String)
