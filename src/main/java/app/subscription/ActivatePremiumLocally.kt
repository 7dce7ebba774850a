/*
 * Activates premium on the device until the end of the current term, then tries to copy the flag
 * to the signed-in user's Firestore document. The term end date becomes epoch millis and is stored
 * through the fragment's preferenceManager and in a separate SharedPreferences file. The view
 * model is refreshed and the success dialog shown before any network call, so the local result
 * never waits on the server.
 */
package app.subscription

import androidx.core.content.edit
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.elnolio.ai.zimsec.core.TermCalendarManager
import com.elnolio.aioffline.ui.fragments.PremiumSettingsFragment
import java.time.ZoneId

private suspend fun activatePremiumLocally(fragment: PremiumSettingsFragment) {
    val currentTerm = TermCalendarManager.getCurrentPeriod()
    // The conversion uses midnight at the start of endDate in the device's time zone, so the
    // stored millis mark the beginning of that day, not its end.
    val termEndMillis = currentTerm.endDate
        .atStartOfDay(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()

    fragment.preferenceManager.setPremiumStatus(true)
    fragment.preferenceManager.setTermEndDate(termEndMillis)

    // Mode 0 is Context.MODE_PRIVATE; these keys repeat the values just stored through
    // preferenceManager.
    val prefs = fragment.requireContext().getSharedPreferences("zexa_sub", 0)
    prefs.edit {
        putBoolean("has_paid", true)
        putLong("local_term_end_date", termEndMillis)
    }

    fragment.viewModel.refreshStatus()
    fragment.showPaymentSuccessDialog("Premium has been activated successfully for ${currentTerm.name}!")

    try {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        // With no signed-in user only the local activation happens.
        if (uid != null) {
            val firestore = FirebaseFirestore.getInstance()
            val userRef = firestore
                .collection("users")
                .document(uid)

            // The returned Task is not awaited, so a failed server write never reaches the catch
            // below.
            userRef.update(
                mapOf(
                    "isPremium" to true,
                    "termEndDate" to termEndMillis,
                    "subscriptionStatus" to "PREMIUM"
                )
            )
        }
    } catch (e: Exception) {
        // Handle silently
    }
}

/** The accepted offline action code's path (FormClickListener 4). */
object OfflineActivationWorker {
    suspend fun activatePremiumLocally(fragment: PremiumSettingsFragment) = app.subscription.activatePremiumLocally(fragment)
}
