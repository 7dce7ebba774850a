/*
 * Carries a poll result: a success flag, plus nullable status data and error text.
 */
package com.elnolio.aioffline.data.paynow

data class PollStatusResponse(
    val success: Boolean,
    val data: PaymentStatusData?,
    val error: String?
)
