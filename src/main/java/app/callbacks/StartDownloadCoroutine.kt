/*
 * Gets a model onto the device for a card that is still available, and runs on the IO coroutine
 * started by the card callback. It first tests whether the assets contain a file with the model's
 * name. A bundled model is extracted with no network check. Otherwise a missing connection shows a
 * toast and returns before any preference is written.
 */
package app.callbacks

import android.widget.Toast
import com.elnolio.aioffline.data.ModelDownloader
import com.elnolio.aioffline.ui.ModelSelectionActivity
import com.elnolio.aioffline.util.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Extracts the model from the app assets when it is bundled, otherwise downloads it.
 */
internal suspend fun startDownload(activity: ModelSelectionActivity, modelCard: ModelCard) {
    val mi = modelCard.modelInfo
    val isBundled = try {
        // The stream is opened only to test that it exists and is closed at once; any exception,
        // such as a missing asset, counts as not bundled.
        activity.assets.open(mi.fileName).use { true }
    } catch (e: Exception) {
        false
    }
    if (isBundled) {
        activity.preferenceManager.setSelectedModel(mi.fileName)
        ModelDownloader.extractBundledModel(activity, mi)
    } else {
        val connected = NetworkUtils.isNetworkAvailable(activity)
        if (!connected) {
            // A Toast must be shown from the main thread, and this function runs on the IO
            // dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(activity, "No internet connection!", Toast.LENGTH_LONG).show()
            }
            return
        }
        // The selected model is saved before the download starts, once connectivity has been
        // confirmed.
        activity.preferenceManager.setSelectedModel(mi.fileName)
        ModelDownloader.downloadModel(activity, mi)
    }
}
