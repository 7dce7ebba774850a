package app.subscription

import android.util.Log
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.tasks.await

suspend fun secureLogout(firestore: FirebaseFirestore, userId: String) {
    try {
        // Hard cap at 2 seconds. Fire the request and move on if it lags.
        withTimeout(2000L) {
            firestore.collection("users").document(userId).update(
                "deviceId", FieldValue.delete(),
                "active_hardware_token", FieldValue.delete(),
                "isLoggedIn", false
            ).await()
        }
    } catch (e: Exception) {
        Log.e("APP_LOGOUT", "Background server session clear failed", e)
    }
}

/** secureLogout in the form DialogClickListener runs it: SecureLogoutCoroutine(firestore, uid)(). */
class SecureLogoutCoroutine(private val firestore: FirebaseFirestore, private val userId: String) {
    suspend operator fun invoke() = secureLogout(firestore, userId)
}
