/*
 * Holds payment fields, with a nested sealed Result that carries either a Success wrapping this
 * status or an Error message.
 */
package com.elnolio.ai.zimsec.data.repository

data class UserPaymentStatus(
    val isPremium: Boolean,
    val paidForTerm: String,
    val termExpiry: Long,
    val amountPaid: Double,
    val paymentDate: Long
) {
    sealed class Result {
        data class Success(val data: UserPaymentStatus) : Result()
        data class Error(val message: String) : Result()
    }
}
