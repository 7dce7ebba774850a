/*
 * Wraps a native llama text-generation library behind one shared object. The init block tries to
 * load the native library once. init then checks the model file and loads it off the main thread;
 * a missing library or repeated load failures put the engine into demo mode. generateStream only
 * runs after a successful init and outside demo mode: it starts native generation on a separate
 * thread and passes each token through a channel back to the coroutine, which forwards it to the
 * caller. stopGeneration sets a Kotlin flag and a native flag, and both stop the token flow.
 */
package com.elnolio.aioffline.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

object OfflineAIEngine {

    private const val TAG = "ZEXA_LiveAI"

    @Volatile
    var isInitialized = false
        private set
    
    @Volatile
    var isDemoMode = false
        private set
    
    private var initFailureCount = 0
    
    @Volatile
    var nativeLibraryLoaded = false

    @Volatile
    var isGenerationStopped = false
        private set

    /**
     * Any Throwable is caught here, including UnsatisfiedLinkError, so a missing library leaves
     * nativeLibraryLoaded false rather than failing the whole object.
     */
    init {
        try {
            System.loadLibrary("llama_wrapper")
            nativeLibraryLoaded = true
            Log.d(TAG, "✅ Native library loaded successfully")
        } catch (e: Throwable) {
            nativeLibraryLoaded = false
            Log.e(TAG, "❌ Failed to load native library: ${e.message}")
        }
    }

    interface TokenCallback {
        fun onToken(token: String)
    }

    external fun initLlamaModel(modelPath: String): Boolean
    external fun llamaStream(prompt: String, maxTokens: Int, callback: TokenCallback)
    external fun freeLlamaModel()
    external fun clearKVCache()
    external fun setCancelled(cancelled: Boolean)

    /**
     * Records a failed initialization; after two failures the engine switches to demo mode.
     */
    private fun handleInitFailure() {
        initFailureCount++
        isInitialized = false
        
        if (initFailureCount >= 2) {
            isDemoMode = true
            Log.e(TAG, "⚠️ Graceful Fallback: Demo Mode Enabled")
        }
    }

    /**
     * Initializes strictly off the Main Thread.
     * Catches all exceptions to prevent main thread crashes.
     */
    suspend fun init(appContext: Context, modelPath: String): Boolean = withContext(Dispatchers.Default) {
        if (!nativeLibraryLoaded) {
            Log.e(TAG, "❌ Native library not loaded, cannot initialize")
            // A missing library turns on demo mode at once, without going through the two-failure
            // count.
            isDemoMode = true
            return@withContext false
        }

        val modelFile = File(modelPath)
        // Files smaller than 50,000,000 bytes are rejected. This path sets isInitialized to false
        // but does not count as a failure, so it never leads to demo mode.
        if (!modelFile.exists() || !modelFile.canRead() || modelFile.length() < 50_000_000) {
            Log.e(TAG, "❌ Model file invalid: ${modelFile.absolutePath}")
            isInitialized = false
            return@withContext false
        }

        try {
            // Calling init again frees the previously loaded model before loading the new one.
            if (isInitialized) freeModel()

            var success = false
            try {
                success = initLlamaModel(modelPath)
            } catch (e: Throwable) {
                // Counted once, by the else branch below
                Log.e("ZEXA_DEBUG", "Native execution failed on Android 8/Legacy device", e)
                success = false
            }

            isInitialized = success

            if (success) {
                // A success resets the count, so two new failures in a row are needed before demo
                // mode turns on.
                initFailureCount = 0
                isDemoMode = false
                Log.d(TAG, "✅ Native AI Engine Initialized")
            } else {
                handleInitFailure()
            }

            success
        } catch (e: Throwable) {
            Log.e("ZEXA_DEBUG", "Strict fallback trapped a fatal init error", e)
            handleInitFailure()
            false
        }
    }

    /**
     * Runs native generation on its own thread and forwards each token through a channel to onTokenStreamed.
     */
    suspend fun generateStream(
        prompt: String,
        onTokenStreamed: (String) -> Unit,
        maxTokens: Int = 512
    ) = withContext(Dispatchers.IO) {
        // These status messages go to onTokenStreamed on Main, while normal tokens arrive on the
        // IO dispatcher.
        if (!isInitialized || isDemoMode || !nativeLibraryLoaded) {
            withContext(Dispatchers.Main) {
                onTokenStreamed(if (isDemoMode) "Demo Mode: AI capability disabled on this hardware." else "Error: AI not initialized.")
            }
            return@withContext
        }

        try {
            // Both flags are cleared first so that a stop from an earlier run does not cut off
            // this one.
            isGenerationStopped = false
            setCancelled(false)
            clearKVCache()
            
            // With unlimited capacity, trySend from the native thread never blocks and never fails
            // for lack of room.
            val channel = Channel<String>(Channel.UNLIMITED)
            
            val localCallback = object : TokenCallback {
                override fun onToken(token: String) {
                    // After stopGeneration, tokens that are still being produced are dropped.
                    if (isGenerationStopped) return
                    channel.trySend(token)
                }
            }

            // A plain thread is not tied to coroutine cancellation, so cancelling the coroutine
            // only reaches it through setCancelled.
            Thread {
                try {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND)
                    llamaStream(prompt, maxTokens, localCallback)
                } catch (e: Throwable) {
                    Log.e(TAG, "Native streaming error: ${e.message}")
                } finally {
                    // Closing the channel, even after an error, ends the loop below so the
                    // coroutine can return.
                    channel.close()
                }
            }.start()

            // This loop suspends until a token arrives or the channel is closed.
            for (token in channel) {
                onTokenStreamed(token)
            }

        } catch (e: CancellationException) {
            // The native loop is told to stop, so it does not go on beside the next run
            stopGeneration()
            throw e
        } catch (e: Throwable) {
            Log.e(TAG, "Streaming pipeline error: ${e.message}")
            withContext(Dispatchers.Main) {
                onTokenStreamed("An error occurred during generation.")
            }
        }
    }

    /**
     * Frees native model memory cleanly.
     */
    suspend fun freeModel() = withContext(Dispatchers.IO) {
        try {
            // The check makes a repeated call a no-op, and isInitialized is only cleared after the
            // native free returns.
            if (nativeLibraryLoaded && isInitialized) {
                freeLlamaModel()
                isInitialized = false
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error freeing model: ${e.message}")
        }
    }

    /**
     * Does nothing when the library failed to load; errors from the native call are swallowed.
     */
    fun stopGeneration() {
        try {
            if (nativeLibraryLoaded) {
                isGenerationStopped = true
                setCancelled(true)
            }
        } catch (e: Throwable) {}
    }
}
