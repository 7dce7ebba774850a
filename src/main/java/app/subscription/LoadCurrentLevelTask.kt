/*
 * Reads the stored content level, stores it on the fragment, then refreshes its UI.
 */
package app.subscription

import kotlinx.coroutines.flow.first

val LoadCurrentLevelTask: suspend (StudyPackFragment) -> Unit = { fragment ->
    val fetchedLevel = try {
        // Both a null stored level and any read failure fall back to "O-Level".
        fragment.viewModel.value.preferenceManager.contentLevel.first() ?: "O-Level"
    } catch (e: Exception) {
        "O-Level"
    }
    fragment.level = fetchedLevel
    fragment.refreshUi()
}
