package app.subscription

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

class LoadCurrentLevelCoroutine(
    private val owner: ExamModeFragment
) {
    suspend operator fun invoke() {
        val level = try {
            // Falls back to "O-Level" when unset or when reading throws.
            owner.viewModelDelegate.value.preferenceManager.contentLevel.first() ?: "O-Level"
        } catch (e: CancellationException) {
            // The screen is gone: nothing is set and no UI is updated
            throw e
        } catch (e: Exception) {
            "O-Level"
        }

        owner.level = level
        owner.updateUi()
    }
}
