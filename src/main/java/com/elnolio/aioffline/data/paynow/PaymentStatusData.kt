/*
 * Holds the outcome of a payment status check for one reference: raw status text, paid and failed
 * flags, optional message.
 */
package com.elnolio.aioffline.data.paynow

data class PaymentStatusData(
    val reference: String,
    val status: String,
    val paid: Boolean,
    val failed: Boolean,
    val message: String?
)
