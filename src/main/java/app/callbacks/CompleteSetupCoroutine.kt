/*
 * Saves the setup-complete state in preferences and then replaces the model selection screen with
 * the chat screen; it is launched from click index 3 in ActionClickListener.
 */
package app.callbacks

import android.content.Intent
import com.elnolio.aioffline.ui.ChatActivity
import com.elnolio.aioffline.ui.ModelSelectionActivity

/**
 * Stores the finished setup state and opens the chat screen.
 */
internal suspend fun completeSetup(activity: ModelSelectionActivity) {
    // The model name and the downloaded flag are written only when a model is selected; the
    // completed and ready flags below are set in every case.
    activity.selectedModel?.let { mi ->
        activity.preferenceManager.setSelectedModel(mi.fileName)
        activity.preferenceManager.setModelDownloaded(true)
    }
    activity.preferenceManager.setSetupCompleted(true)
    activity.preferenceManager.setModelReady(true)
    activity.startActivity(Intent(activity, ChatActivity::class.java))
    // Finishing the activity keeps Back on the chat screen from returning to model selection.
    activity.finish()
}
