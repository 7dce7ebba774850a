/*
 * Downloads or unpacks on-device model files into the app's private files directory and reports
 * each file's progress and status text through two shared state flows keyed by file name. A caller
 * starts with downloadModel, which registers at most one background job per file under a mutex and
 * waits on it; that job runs performDownload, which resumes a partial temp file with a Range
 * request and retries failed attempts. cancelDownload cancels the registered job through the same
 * mutex. extractBundledModel copies a model packaged in the app's assets instead. Every path
 * decides that a file is complete by comparing its length against 90% of the model's expected
 * size.
 */
package com.elnolio.aioffline.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

object ModelDownloader {
    private const val TAG = "ZEXA_Download"
    
    /**
     * Describes one downloadable model; fileName is both the on-disk name and the key in every map
     * below, and expectedSizeMB sets the completeness threshold.
     */
    data class ModelInfo(
        val name: String,
        val url: String,
        val fileName: String,
        val expectedSizeMB: Long
    )
    
    val MODEL_0_5B = ModelInfo(
        name = "Qwen3-0.6B",
        url = "https://huggingface.co/bartowski/Qwen_Qwen3-0.6B-GGUF/resolve/main/Qwen_Qwen3-0.6B-Q4_K_M.gguf?download=true",
        fileName = "Qwen_Qwen3-0.6B-Q4_K_M.gguf",
        expectedSizeMB = 480
    )
    
    val MODEL_1_5B = ModelInfo(
        name = "Qwen3-1.7B",
        url = "https://huggingface.co/bartowski/Qwen_Qwen3-1.7B-GGUF/resolve/main/Qwen_Qwen3-1.7B-Q4_K_M.gguf?download=true",
        fileName = "qwen3-1.7b-q4_k_m.gguf",
        expectedSizeMB = 1280
    )
    
    /**
     * Percent per file name: 0 to 100 while working, 100 when done, and -1 after a cancel or a
     * final failure.
     */
    private val _progressMap = MutableStateFlow<Map<String, Int>>(emptyMap())
    val progressMap: StateFlow<Map<String, Int>> = _progressMap.asStateFlow()
    
    private val _statusMap = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * Human-readable status per file name, written together with the progress value by
     * updateGlobalProgress.
     */
    val statusMap: StateFlow<Map<String, String>> = _statusMap.asStateFlow()
    
    private val downloadMutex = Mutex()
    /**
     * One running job per file name, read and written only while downloadMutex is held.
     */
    private val activeDownloads = mutableMapOf<String, Job>()

    /**
     * Each map is copied and replaced as a whole, so collectors always see a new map instance and
     * no other file's entry is lost.
     */
    private fun updateGlobalProgress(fileName: String, progress: Int, status: String) {
        _progressMap.update { it.toMutableMap().apply { put(fileName, progress) } }
        _statusMap.update { it.toMutableMap().apply { put(fileName, status) } }
    }
    
    fun getModelFile(context: Context, model: ModelInfo): File {
        return File(context.filesDir, model.fileName)
    }
    
    fun cancelDownload(model: ModelInfo) {
        // Runs asynchronously, so the cancel can take effect after this function returns. The
        // canceled status is written even when no job is registered for the file.
        GlobalScope.launch {
            downloadMutex.withLock {
                activeDownloads[model.fileName]?.cancel()
                activeDownloads.remove(model.fileName)
                updateGlobalProgress(model.fileName, -1, "Download Canceled")
            }
        }
    }
    
    suspend fun downloadModel(
        context: Context,
        model: ModelInfo,
        onProgress: (Int, String) -> Unit = { _, _ -> }
    ): Boolean {
        // A second caller for the same file joins the job already running, so that caller's own
        // onProgress is never invoked.
        val job = downloadMutex.withLock {
            activeDownloads[model.fileName]?.let { 
                Log.d(TAG, "Download already in progress for ${model.fileName}, waiting for it...")
                return@withLock it 
            }
            
            val newJob = GlobalScope.launch(Dispatchers.IO) {
                try {
                    performDownload(context, model, onProgress)
                } finally {
                    // Only this job's own entry: a download restarted after a cancel has its own
                    downloadMutex.withLock { activeDownloads.remove(model.fileName, coroutineContext.job) }
                }
            }
            activeDownloads[model.fileName] = newJob
            newJob
        }
        
        // The result comes from checking the file on disk, not from performDownload's return
        // value, so a file that another path already placed there still counts as success.
        job.join()
        val file = getModelFile(context, model)
        // For 480 MB this is 480 × 1,048,576 × 9 / 10 = 452,984,832 bytes; the multiplication
        // happens before the division, so integer truncation loses nothing here.
        val expectedBytes = model.expectedSizeMB * 1024 * 1024 * 9 / 10
        return file.exists() && file.length() >= expectedBytes
    }
    
    private suspend fun performDownload(
        context: Context,
        model: ModelInfo,
        onProgress: (Int, String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        val maxRetries = 5
        var retryCount = 0
        
        // Each attempt recomputes the files and the resume offset from disk, so bytes written by a
        // failed attempt are kept and resumed on the next one.
        while (retryCount < maxRetries && isActive) {
            val modelFile = getModelFile(context, model)
            val tempFile = File(context.filesDir, "${model.fileName}.tmp")
            
            // A file counts as complete once it reaches 90% of the expected size
            val expectedSize = model.expectedSizeMB * 1024 * 1024 * 9 / 10
            // An already complete model ends the download immediately, without any network
            // request.
            if (modelFile.exists() && modelFile.length() >= expectedSize) {
                updateGlobalProgress(model.fileName, 100, "✅ AI Active")
                onProgress(100, "✅ AI Active")
                return@withContext true
            }
            
            val client = OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.MINUTES)
                .followRedirects(true)
                .build()
            
            // A leftover temp file's length becomes the resume offset.
            var downloadedBytes = if (tempFile.exists()) tempFile.length() else 0L
            
            // Setting "zexa.model.host" (JVM system property, e.g. http://127.0.0.1:8080) points the model
            // URLs at another host such as a local file server; unset, the URLs are used unchanged.
            val requestBuilder = Request.Builder()
                .url(System.getProperty("zexa.model.host")?.let { model.url.replace("https://huggingface.co", it) } ?: model.url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            
            // Resume a partial download from where the temp file ends
            if (downloadedBytes > 0) {
                requestBuilder.header("Range", "bytes=$downloadedBytes-")
            }
            
            try {
                client.newCall(requestBuilder.build()).execute().use { response ->
                    val isPartialContent = response.code == HttpURLConnection.HTTP_PARTIAL
                    if (!response.isSuccessful && !isPartialContent) throw Exception("HTTP ${response.code}")
                    
                    val body = response.body ?: throw Exception("Empty body")
                    // For a 206 the total adds back the bytes already on disk: with 100 bytes
                    // saved and a 400-byte body the total is 500, so 150 more bytes read gives 250
                    // × 100 / 500 = 50%.
                    val contentLength = body.contentLength() + (if(isPartialContent) downloadedBytes else 0L)
                    
                    // A plain 200 means the server sent the whole file, so counting restarts at
                    // zero and the stream below overwrites the temp file instead of appending.
                    if (!isPartialContent) downloadedBytes = 0L
                    
                    body.byteStream().use { input ->
                        FileOutputStream(tempFile, isPartialContent).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            
                            // Checking isActive on every buffer lets a cancel stop the copy
                            // between reads.
                            while (isActive) {
                                val bytesRead = input.read(buffer)
                                if (bytesRead == -1) break
                                output.write(buffer, 0, bytesRead)
                                downloadedBytes += bytesRead
                                
                                if (contentLength > 0 && isActive) {
                                    val progress = ((downloadedBytes * 100) / contentLength).toInt()
                                    val status = "Downloading Intelligence: $progress%"
                                    updateGlobalProgress(model.fileName, progress, status)
                                    onProgress(progress, status)
                                }
                            }
                            if (!isActive) throw CancellationException("Download Canceled")
                        }
                    }
                    
                    // The same 90% threshold as the early exit; a shorter result counts as a
                    // failed attempt and is resumed on the next pass.
                    if (tempFile.length() < expectedSize) throw Exception("Incomplete download")
                    
                    // The old file is cleared before the finished temp file is renamed into its
                    // place.
                    if (modelFile.exists()) modelFile.delete()
                    tempFile.renameTo(modelFile)
                    updateGlobalProgress(model.fileName, 100, "✅ AI Active")
                    onProgress(100, "✅ AI Active")
                    return@withContext true
                }
            } catch (e: Exception) {
                // Cancellation skips the retry logic and propagates, so a canceled download is not
                // retried.
                if (e is CancellationException) throw e
                retryCount++
                Log.e(TAG, "Download attempt $retryCount failed: ${e.message}")
                if (retryCount < maxRetries) {
                    // The last known percentage stays visible while only the status text changes
                    // to the retry message.
                    val currentProgress = _progressMap.value[model.fileName] ?: 0
                    updateGlobalProgress(model.fileName, currentProgress, "⚠️ Network unstable, retrying ($retryCount/$maxRetries)...")
                    // Waits 3, 6, 9 and then 12 seconds after failures one to four; the fifth
                    // failure takes the else branch and gives up without waiting.
                    delay(3000L * retryCount) // Linear backoff
                } else {
                    updateGlobalProgress(model.fileName, -1, "❌ Network Error - Please retry manually")
                    onProgress(-1, "❌ Network Error")
                    return@withContext false
                }
            }
        }
        // Reached only when the loop ends because the coroutine is no longer active.
        return@withContext false
    }
    
    suspend fun extractBundledModel(context: Context, model: ModelInfo): Boolean {
        return withContext(Dispatchers.IO) {
            val destFile = getModelFile(context, model)
            // Check in assets first
            try {
                // Opening and closing the asset only probes whether it exists; a missing asset
                // returns false without touching the progress maps.
                context.assets.open(model.fileName).use { }
            } catch (e: Exception) {
                Log.d(TAG, "No bundled model found in assets for ${model.fileName}")
                return@withContext false
            }
            
            try {
                Log.d(TAG, "📦 Found bundled model in assets: ${model.fileName}. Extracting...")
                updateGlobalProgress(model.fileName, 0, "Preparing Offline AI...")
                
                context.assets.open(model.fileName).use { inputStream ->
                    val totalSize = inputStream.available().toLong()
                    FileOutputStream(destFile).use { outputStream ->
                        val buffer = ByteArray(128 * 1024)
                        var totalRead = 0L
                        while (isActive) {
                            val bytesRead = inputStream.read(buffer)
                            if (bytesRead == -1) break
                            outputStream.write(buffer, 0, bytesRead)
                            totalRead += bytesRead
                            if (totalSize > 0) {
                                val progress = ((totalRead * 100) / totalSize).toInt()
                                // Only percentages that are multiples of 5 are published, so fewer
                                // state updates are emitted during the copy.
                                if (progress % 5 == 0) updateGlobalProgress(model.fileName, progress, "Setting up AI: $progress%")
                            }
                        }
                        if (!isActive) throw CancellationException("Extraction Canceled")
                    }
                }
                Log.d(TAG, "✅ Bundled model extracted successfully")
                updateGlobalProgress(model.fileName, 100, "✅ AI Ready")
                return@withContext true
            } catch (e: Exception) {
                // A partly copied file would pass the size check later, so it is removed.
                destFile.delete()
                // The partial file is removed first; a cancel is then rethrown rather than
                // reported as a setup error.
                if (e is CancellationException) throw e
                Log.e(TAG, "❌ Failed to extract model: ${e.message}")
                updateGlobalProgress(model.fileName, -1, "❌ Setup Error")
                return@withContext false
            }
        }
    }
}
