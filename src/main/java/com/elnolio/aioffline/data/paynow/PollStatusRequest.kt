/*
 * Pairs a payment reference with the URL used to poll its status.
 */
package com.elnolio.aioffline.data.paynow

data class PollStatusRequest(
    val reference: String,
    val pollUrl: String,
)
