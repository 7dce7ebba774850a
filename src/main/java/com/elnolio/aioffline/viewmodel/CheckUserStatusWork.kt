/*
 * Refreshes the user's state from the server. Term expiry is enforced first. The user's document
 * is then read from the server rather than the cache, and its balance, session validity and daily
 * limit go into the view model.
 */
package com.elnolio.aioffline.viewmodel

import android.provider.Settings
import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

class CheckUserStatusWork(private val viewModel: ChatViewModel, private val userId: String) {
    suspend fun run() {
        viewModel.subscriptionManager.checkAndEnforceTermExpiry(userId)

        val doc = FirebaseFirestore.getInstance().collection("users").document(userId).get(Source.SERVER).await()
        val balance = doc.getLong("balance") ?: 0L
        viewModel._userBalance.value = balance
        val serverToken = doc.getString("active_hardware_token") ?: ""
        val localToken = Settings.Secure.getString(viewModel.context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // An empty or missing server token never counts as a conflict. On a mismatch the method
        // returns early, so the daily limit is left unchanged.
        if (serverToken.isNotEmpty() && localToken != serverToken) {
            Log.w("ChatViewModel", "checkUserStatus: Session conflict detected.")
            viewModel._isSessionValid.value = false
            return
        }
        // If the field is missing, the limit falls back to 2. The value is saved to preferences as
        // well as to state.
        val remoteLimit = doc.getLong("dailyLimit") ?: 2L
        viewModel._dailyLimit.value = remoteLimit
        viewModel.preferenceManager.setDailyLimit(remoteLimit.toInt())
    }
}
