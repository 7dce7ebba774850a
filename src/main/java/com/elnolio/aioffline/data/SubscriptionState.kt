/*
 * Represents subscription lookup as exactly one of three states: loading, a success with plan
 * details, or an error message.
 */
package com.elnolio.aioffline.data

sealed class SubscriptionState {
    object Loading : SubscriptionState()
    /**
     * Only isPremium lacks a default.
     */
    data class Success(
        val isPremium: Boolean,
        val isHoliday: Boolean = false,
        val termExpiry: Long = 0L,
        val studyLevel: String = "Primary Education",
        val status: String = "FREE",
        val paidForLevel: String = "",
        val lastPollUrl: String = "",
        val lastReference: String = ""
    ) : SubscriptionState()
    data class Error(val message: String) : SubscriptionState()
}
