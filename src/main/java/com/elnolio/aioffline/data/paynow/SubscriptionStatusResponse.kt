/*
 * Pairs a success flag with subscription data, which may be null.
 */
package com.elnolio.aioffline.data.paynow

data class SubscriptionStatusResponse(
    val success: Boolean,
    val data: SubscriptionData?
)
