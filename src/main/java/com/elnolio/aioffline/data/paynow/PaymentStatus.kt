/*
 * Payment state: paid, pending, failed, or unknown with an optional message.
 */
package com.elnolio.aioffline.data.paynow

sealed class PaymentStatus {
    object Paid: PaymentStatus()
    object Pending: PaymentStatus()
    object Failed: PaymentStatus()
    data class Unknown(val message: String?): PaymentStatus()
}
