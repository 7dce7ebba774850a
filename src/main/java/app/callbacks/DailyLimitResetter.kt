/*
 * Zeroes the stored offline query count and then resets the query manager's daily limit.
 */
package app.callbacks

import com.elnolio.aioffline.ui.ChatActivity

suspend fun ChatActivity.resetDailyLimitForNewDay() {
    val preferenceManager = getChatViewModel().preferenceManager
    // Reset offline query count
    val todayDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
    preferenceManager.updateOfflineQueryCount(0, todayDate)

    queryManager.resetDailyLimit {
        // runOnUiThread keeps the view update on the main thread.
        runOnUiThread { updateSubscriptionStatus() }
    }
}
