/*
 * Holds one model option in the selection list; click handlers change its status and progress in
 * place and then refresh its adapter row.
 */
package app.callbacks

import com.elnolio.aioffline.data.ModelDownloader

data class ModelCard(
    val name: String,
    val params: String,
    val sizeLabel: String,
    val sizeMB: Long,
    val speed: String,
    val modelInfo: ModelDownloader.ModelInfo,
    var status: DownloadStatus = DownloadStatus.AVAILABLE,
    var progress: Int = 0
)

/** A card's state. */
enum class DownloadStatus { AVAILABLE, DOWNLOADING, DOWNLOADED }
