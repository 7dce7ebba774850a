package app.callbacks

import com.elnolio.ai.zimsec.core.DateGuardCore
import com.elnolio.aioffline.ui.AuthActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DrawAuthUiCoroutine(private val activity: AuthActivity) {
    suspend operator fun invoke() {
        // Validation runs on the IO dispatcher. setContentView runs back on the caller's context,
        // which must be the main thread.
        val status = withContext(Dispatchers.IO) {
            DateGuardCore.validateAndSync(activity)
        }

        // Replace the UI when the device date looks tampered or invalid
        if (status.isTampered || !status.isValid) {
            activity.setContentView(2131427362)
        }
    }
}
