/*
 * Details of a started payment, including instructions and a poll URL.
 */
package com.elnolio.aioffline.data.paynow

data class PaymentInitData(val reference: String, val instructions: String, val pollUrl: String, val phoneNumber: String, val amount: Double, val description: String)
