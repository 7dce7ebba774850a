package app.callbacks

import com.elnolio.aioffline.data.ModelDownloader
import com.elnolio.aioffline.ui.ModelSelectionActivity

internal object ModelSelectionWorker {
    /** The "Stop and reset" button: cancels every running download and puts its card back to AVAILABLE. */
    suspend fun forceStopAndReset(activity: ModelSelectionActivity) {
        activity.models.filter { it.status == DownloadStatus.DOWNLOADING }.forEach { card ->
            ModelDownloader.cancelDownload(card.modelInfo)
            card.status = DownloadStatus.AVAILABLE
            card.progress = 0
        }
        activity.adapter.notifyDataSetChanged()
    }
}
