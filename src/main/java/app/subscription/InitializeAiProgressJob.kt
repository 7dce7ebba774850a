package app.subscription

import androidx.navigation.fragment.findNavController
import com.elnolio.aioffline.R
import com.elnolio.aioffline.ui.fragments.AILoadingFragment
import kotlinx.coroutines.delay

class InitializeAiProgressJob(private val fragment: AILoadingFragment) {
    suspend fun execute() {
        AILoadingFragment.updateProgress(fragment, 10, "Loading neural engine...")
        delay(500)
        AILoadingFragment.updateProgress(fragment, 30, "Initializing offline brain...")
        delay(500)
        AILoadingFragment.updateProgress(fragment, 60, "Syncing knowledge base...")
        delay(500)
        AILoadingFragment.updateProgress(fragment, 90, "Finalizing setup...")
        delay(300)
        AILoadingFragment.updateProgress(fragment, 100, "Ready!")
        delay(200)
        fragment.findNavController().navigate(R.id.chatFragment)
    }
}
