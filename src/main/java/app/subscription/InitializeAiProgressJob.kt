/*
 * Steps the loading screen through fixed progress values of 10, 30, 60, 90 and 100 percent,
 * pausing about two seconds in total, then navigates to the chat destination.
 */
package app.subscription

import androidx.navigation.fragment.findNavController
import com.elnolio.aioffline.R
import com.elnolio.aioffline.ui.fragments.AILoadingFragment
import kotlinx.coroutines.delay

class InitializeAiProgressJob(private val fragment: AILoadingFragment) {
    suspend fun execute() {
        fragment.updateProgress(10, "Loading neural engine...")
        delay(500)
        fragment.updateProgress(30, "Initializing offline brain...")
        delay(500)
        fragment.updateProgress(60, "Syncing knowledge base...")
        delay(500)
        fragment.updateProgress(90, "Finalizing setup...")
        delay(300)
        fragment.updateProgress(100, "Ready!")
        delay(200)
        // Runs only after the last delay, so cancelling the coroutine during any pause skips
        // navigation.
        fragment.findNavController().navigate(R.id.chatFragment)
    }
}
