/*
 * Models the outcome of an access check as granted, denied or error; because the class is sealed,
 * an exhaustive when must handle all three cases.
 */
package com.elnolio.ai.zimsec.data.repository

sealed class AccessResult {
    /**
     * Only reason and message are required; remainingQueries defaults to -1 here but to 0 in
     * Denied.
     */
    data class Granted(
        val reason: String,
        val message: String,
        val expiresAt: Long = 0,
        val isPremium: Boolean = true,
        val currentPeriod: String = "",
        val paidForTerm: String = "",
        val daysRemaining: Long = 0,
        val remainingQueries: Int = -1
    ) : AccessResult()

    data class Denied(
        val reason: String,
        val message: String,
        val currentPeriod: String = "",
        val requiredPayment: Double = 0.0,
        val remainingQueries: Int = 0
    ) : AccessResult()

    data class Error(val message: String) : AccessResult()
}
