/*
 * Decides whether a chat query goes out at once or is first checked against access rules. It reads
 * the premium flag, the stored query count and the last query date from preference flows, taking
 * one value from each. Users who are not premium and are at or over the daily limit go through
 * verifyZexaAccessRules on the main dispatcher, which either submits the query or shows a dialog
 * that cannot be cancelled. Everyone else has the query submitted immediately, and the async rule
 * check then runs in a child coroutine limited to two seconds.
 */
package app.subscription

import androidx.appcompat.app.AlertDialog
import app.callbacks.PayClickListener
import com.elnolio.ai.ZexaQueryManager
import com.elnolio.aioffline.ui.fragments.ChatFragment
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class InterceptQueryJob(
    private val fragment: ChatFragment,
    private val query: String
) {
    suspend fun CoroutineScope.execute() {
        // Check the locally stored daily count first
        val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val isPremium = fragment.viewModel.preferenceManager.isPremium().first()
        val localCount = fragment.viewModel.preferenceManager.getOfflineQueryCount().first().toInt()
        val localDate = fragment.viewModel.preferenceManager.getLastQueryDate().first()
        
        // A count saved on another day is treated as zero. For example, a stored count of 5 from
        // an earlier date gives 0, and the same date gives 5. The stored date must use the same
        // yyyy-MM-dd format to match.
        val effectiveCount = if (todayDate != localDate) 0 else localCount
        val dailyLimit = fragment.viewModel.dailyLimit.value.toInt()

        // With a limit of 5, an effective count of 5 blocks the query and 4 lets it through.
        if (!isPremium && effectiveCount >= dailyLimit) {
            withContext(Dispatchers.Main) {
                fragment.queryManager.verifyZexaAccessRules(object : ZexaQueryManager.QueryAccessCallback {
                    override fun onAccessGranted(isPremium: Boolean, allowedQueryCount: Int, bypassAdminAccess: Boolean) {
                        ChatFragment.submitQuery(fragment, query)
                    }
                    override fun onAccessDenied(title: String, reason: String, showPayEcocashButton: Boolean) {
                        val builder = AlertDialog.Builder(fragment.requireContext())
                        builder.setTitle(title)
                        builder.setMessage(reason)
                        builder.setCancelable(false)
                        // The pay button hands the fragment and 1 to PayClickListener.
                        if (showPayEcocashButton) {
                            builder.setPositiveButton("PAY WITH ECOCASH", PayClickListener(fragment, 1))
                            builder.setNegativeButton("Dismiss", null)
                        } else {
                            builder.setPositiveButton("OK", null)
                        }
                        builder.show()
                    }
                })
            }
            // Returning here skips both the direct submit and the background re-check.
            return
        }

        // If not blocked, submit immediately
        withContext(Dispatchers.Main) {
            ChatFragment.submitQuery(fragment, query)
        }

        // Re-verify access rules in the background
        launch {
            try {
                kotlinx.coroutines.withTimeout(2000) { fragment.queryManager.verifyZexaAccessRulesAsync() }
            } catch (e: Exception) {
                android.util.Log.w("OFFLINE_AI", "Background sync timed out.")
            }
        }
    }
}
