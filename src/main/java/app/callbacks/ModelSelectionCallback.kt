/*
 * Handles single-argument clicks: index 0 acts on a tapped model card, and index 1 opens a
 * study-pack topic in the reader. For a card, its current status decides the action. An available
 * card starts a download or extraction off the main thread, a downloading card is cancelled, and a
 * downloaded card has its files deleted and the selection moved to another downloaded model. Card
 * fields change in place before the adapter is told which row to redraw. Any other index returns
 * the string "*" instead of Unit.
 */
package app.callbacks

import android.view.View
import android.widget.Toast
import app.subscription.StudyPackFragment
import com.elnolio.aioffline.data.KnowledgeChunk
import com.elnolio.aioffline.data.ModelDownloader
import com.elnolio.aioffline.ui.ModelSelectionActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope

/**
 * Single-argument callback whose behaviour is selected by [_idx].
 */
class ModelSelectionCallback(private val _self: Any, private val _idx: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (_idx) {
        0 -> {
            val card = p1 as ModelCard
            val activity = _self as ModelSelectionActivity
            when (card.status) {
                DownloadStatus.AVAILABLE -> {
                    // startDownload checks the assets and the network and then reads files, so it
                    // is launched on the IO dispatcher.
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        startDownload(activity, card)
                    }
                }
                DownloadStatus.DOWNLOADING -> {
                    ModelDownloader.cancelDownload(card.modelInfo)
                    card.status = DownloadStatus.AVAILABLE
                    card.progress = 0
                    // indexOf uses data-class equality, so it returns the first card whose fields
                    // all match this card after the reset.
                    activity.adapter.notifyItemChanged(activity.models.indexOf(card))
                    Toast.makeText(activity, "Download Canceled", Toast.LENGTH_SHORT).show()
                }
                DownloadStatus.DOWNLOADED -> {
                    val mi = card.modelInfo
                    val modelFile = ModelDownloader.getModelFile(activity, mi)
                    if (modelFile.exists()) {
                        modelFile.delete()
                    }
                    // A leftover partial file named after the model with a ".tmp" suffix in
                    // filesDir is removed as well as the final model file.
                    val tmp = File(activity.filesDir, "${mi.fileName}.tmp")
                    if (tmp.exists()) {
                        tmp.delete()
                    }
                    card.status = DownloadStatus.AVAILABLE
                    card.progress = 0
                    // This card's status is already reset, so it cannot be picked here. For
                    // example, if A is still downloaded and B was just deleted, A becomes the
                    // selection and Continue stays enabled; if none is left, the selection is
                    // cleared and Continue is disabled.
                    val nextDownloaded = activity.models.find { it.status == DownloadStatus.DOWNLOADED }
                    if (nextDownloaded != null) {
                        activity.selectedModel = nextDownloaded.modelInfo
                        activity.binding.continueButton.isEnabled = true
                    } else {
                        activity.selectedModel = null
                        activity.binding.continueButton.isEnabled = false
                    }
                    val position = activity.models.indexOf(card)
                    activity.adapter.notifyItemChanged(position)
                    Toast.makeText(activity, "Model Deleted", Toast.LENGTH_SHORT).show()
                }
                else -> {}
            }
            Unit
        }
        1 -> {
            val chunk = p1 as KnowledgeChunk
            val fragment = _self as StudyPackFragment
            // Every chunk that shares the tapped chunk's topic is collected in list order and
            // joined with a blank line between each piece of content.
            val relatedChunks = fragment.topics.filter { it.topic == chunk.topic }
            val fullContent = relatedChunks.joinToString("\n\n") { it.content }
            fragment.state = StudyPackFragment.ReaderState.READING

            // The binding calls are null-safe, so if the view is gone only the state changes and
            // the views are left as they were.
            fragment.binding?.topicList?.visibility = View.GONE
            fragment.binding?.readerLayout?.visibility = View.VISIBLE

            fragment.binding?.readerTitle?.text = chunk.topic
            fragment.binding?.readerContent?.text = fullContent
            fragment.binding?.readerBackButton?.visibility = View.VISIBLE
            Unit
        }
        else -> {
            "*"
        }
    }
}
