/*
 * Holds a user's premium flag, with expiry and last payment as nullable strings.
 */
package com.elnolio.aioffline.data.paynow

data class SubscriptionData(
    val userId: String,
    val isPremium: Boolean,
    val subscriptionExpiry: String?,
    val lastPayment: String?
)
