/*
 * Adds up local storage use: the size of the files directory plus the bundled assets named
 * zimsec_*.json. It then writes a summary into the fragment's storage label on the main thread.
 */
package app.subscription

import com.elnolio.aioffline.ui.fragments.SettingsFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

val StorageInfoCalculator: suspend (SettingsFragment) -> Unit = { fragment ->
    val filesDir = fragment.requireContext().filesDir
    val modelSize = fragment.directorySize(filesDir)
    
    var assetSize = 0L
    try {
        val am = fragment.requireContext().assets
        am.list("")?.forEach { path ->
            if (path.startsWith("zimsec_") && path.endsWith(".json")) {
                try {
                    am.open(path).use { stream -> 
                        val s = stream.available().toLong()
                        // available() may report 0, so the stream is then read fully to count its
                        // bytes.
                        if (s > 0) assetSize += s else assetSize += stream.readBytes().size.toLong()
                    }
                } catch (e: Exception) {}
            }
        }
    } catch (e: Exception) {}

    val totalMb = (assetSize + modelSize) / (1024 * 1024)
    val mbModel = modelSize / (1024 * 1024)
    
    withContext(Dispatchers.Main) {
        // Example: 1,572,864 bytes shows as "1.50 MB", while 900,000 bytes shows as "878 KB".
        val assetStr = if (assetSize >= 1024 * 1024) {
            "%.2f MB".format(Locale.US, assetSize / (1024.0 * 1024.0))
        } else {
            "${assetSize / 1024} KB"
        }
        // The model and total MB figures are truncated by integer division.
        fragment.binding?.storageInfo?.text = "Model: $mbModel MB | Knowledge: $assetStr\nTotal Local Data: $totalMb MB"
    }
}
