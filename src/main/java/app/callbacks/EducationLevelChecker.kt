/*
 * Sends the user to level selection and closes the chat screen when no education level is stored.
 */
package app.callbacks

import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.LevelSelectActivity
import kotlinx.coroutines.flow.first

suspend fun ChatActivity.checkEducationLevel() {
    // first() takes a single current value, so later changes are not watched.
    val educationLevel = getChatViewModel().preferenceManager.educationLevel.first()
    if (educationLevel.isNullOrBlank()) {
        // Redirect to Level Selection
        startActivity(
            android.content.Intent(this, LevelSelectActivity::class.java)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }
}
