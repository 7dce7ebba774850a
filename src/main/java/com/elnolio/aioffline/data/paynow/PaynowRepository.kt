package com.elnolio.aioffline.data.paynow

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.elnolio.aioffline.util.HashUtils
import java.net.URLDecoder
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

class PaynowRepository {


    private val TAG = "PaynowRepo"


    private val client by lazy {
        createClient(lenient = false)
    }

    private fun createClient(lenient: Boolean = false): OkHttpClient {
        val logging = HttpLoggingInterceptor { message ->
            Log.d(TAG, "OkHttp: $message")
        }.apply { level = HttpLoggingInterceptor.Level.BODY }

        val builder = OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)

        if (lenient) {
            try {
                val trustAllCerts = arrayOf<TrustManager>(object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                    override fun getAcceptedIssuers(): Array<X509Certificate> { return arrayOf() }
                })
                val sslContext = SSLContext.getInstance("SSL")
                sslContext.init(null, trustAllCerts, SecureRandom())
                builder.sslSocketFactory(sslContext.socketFactory, trustAllCerts[0] as X509TrustManager)
                builder.hostnameVerifier { _, _ -> true }
            } catch (e: Exception) {
                Log.e(TAG, "SSL Setup failed", e)
            }
        }

        return builder.build()
    }

    private fun parsePaynowResponse(body: String): Map<String, String> {

        val map = LinkedHashMap<String, String>()
        try {
            body.split("&").forEach { pair ->
                val parts = pair.split("=")
                if (parts.size == 2) {
                    map[parts[0]] = URLDecoder.decode(parts[1], "UTF-8")
                }
            }
        } catch (e: Exception) { /* Ignore */
        }
        return map
    }

    private suspend fun performPaymentRequest(
        userId: String,
        phoneNumber: String,
        amount: Double,
        description: String,
        useLenient: Boolean
    ): PaymentResult {
        val mClient = if (useLenient) createClient(true) else client

        val id = com.elnolio.aioffline.util.NativeKeys.INSTANCE.getPaynowId()
        val key = com.elnolio.aioffline.util.NativeKeys.INSTANCE.getPaynowKey()
        val reference = "ORDER_${userId}_${System.currentTimeMillis()}"
        val email = FirebaseAuth.getInstance().currentUser?.email ?: "billing@merchant.example"
        val formattedAmount = String.format(Locale.US, "%.2f", amount)

        // Signature order: Id, Reference, Amount, AdditionalInfo, ReturnUrl, ResultUrl, AuthEmail, Status, Phone, Method
        val params = linkedMapOf(
            "id" to id,
            "reference" to reference,
            "amount" to formattedAmount,
            "additionalinfo" to "Premium Subscription",
            "returnurl" to "https://merchant.example/api/paynow/return",
            "resulturl" to "https://merchant.example/api/paynow/result",
            "authemail" to email,
            "status" to "Message",
            "phone" to phoneNumber,
            "method" to "ecocash"
        )

        val hash = HashUtils.generateOrderedPaynowHash(params, key)
        params["hash"] = hash

        val formBuilder = FormBody.Builder()
        params.forEach { (k, v) -> formBuilder.add(k, v) }

        val request = Request.Builder()
            .url("https://www.paynow.co.zw/interface/remotetransaction")
            .post(formBuilder.build())
            .build()

        val response = mClient.newCall(request).execute()
        val responseBody = response.body?.string() ?: ""

        if (response.isSuccessful) {
            val responseMap = parsePaynowResponse(responseBody)
            val status = responseMap["status"]

            return if (status.equals("ok", ignoreCase = true)) {
                PaymentResult.Success(
                    instructions = "Please check your phone for the EcoCash prompt.",
                    pollUrl = responseMap["pollurl"] ?: "",
                    reference = reference
                )
            } else {
                PaymentResult.Error(responseMap["error"] ?: "Paynow Error: $responseBody")
            }
        } else {
            return PaymentResult.Error("Server Error: ${response.code}")
        }
    }

    suspend fun initiateEcoCashPayment(
        userId: String,
        phoneNumber: String,
        amount: Double,
        description: String
    ): PaymentResult = withContext(Dispatchers.IO) {
        // 1. Try standard (secure) connection first
        try {
            return@withContext performPaymentRequest(userId, phoneNumber, amount, description, useLenient = false)
        } catch (e: SSLHandshakeException) {
            Log.w(TAG, "SSL Failed, retrying with lenient client (likely date issue)...")
            // 2. If SSL fails, retry with lenient client (allow invalid certs)
            try {
                return@withContext performPaymentRequest(userId, phoneNumber, amount, description, useLenient = true)
            } catch (retryEx: Exception) {
                return@withContext PaymentResult.Error("DATE ERROR: Please set your phone to the correct Date/Time. (SSL Chain Failed)")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Payment Exception", e)
            val msg = if (e.message?.contains("Chain validation failed") == true)
                "DATE ERROR: Set your phone to the correct current time."
            else "Network Error: ${e.localizedMessage}"
            return@withContext PaymentResult.Error(msg)
        }
    }

    suspend fun pollPaymentStatus(
        pollUrl: String
    ): PaymentStatus = withContext(Dispatchers.IO) {
        if (pollUrl.isBlank()) return@withContext PaymentStatus.Unknown("Empty poll URL")

        try {
            // Polling always uses the verified default client
            val request = Request.Builder().url(pollUrl).build()
            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: ""
            val responseMap = parsePaynowResponse(body)
            val statusStr = responseMap["status"]?.lowercase(Locale.ROOT)

            return@withContext when (statusStr) {
                "paid", "awaiting delivery", "delivered" -> PaymentStatus.Paid
                "failed", "cancelled" -> PaymentStatus.Failed
                else -> PaymentStatus.Pending
            }
        } catch (e: Exception) { PaymentStatus.Unknown(e.message) }
    }

    suspend fun pollUntilComplete(
        pollUrl: String,
        maxAttempts: Int = 40,
        delayMs: Long = 3000
    ): PaymentStatus {
        repeat(maxAttempts) { attempt ->
            val status = pollPaymentStatus(pollUrl)
            if (status is PaymentStatus.Paid || status is PaymentStatus.Failed) return status
            if (attempt < maxAttempts - 1) kotlinx.coroutines.delay(delayMs)
        }
        return PaymentStatus.Unknown("Polling timeout")
    }


}
