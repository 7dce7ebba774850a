/*
 * Keeps one model at a time in native memory behind a singleton. The init block loads the
 * llama_wrapper library, initializeBrain checks a model file and loads it under initMutex, and
 * streamZexaResponse runs native generation on its own thread whose tokens reach the calling
 * coroutine through an unbounded channel. State is shared through isEngineReady, currentModelPath,
 * the native cancel flag and generationThread. Each stream joins the previous generation thread
 * before it clears the cancel flag and the KV cache, and wipeAndRestartBrain stops generation,
 * frees the model and then loads it again.
 */
package com.elnolio.ai.zimsec

import android.content.Context
import android.os.Process
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object AIManager {

    /**
     * Serializes initializeBrain with the reset block of wipeAndRestartBrain; streamZexaResponse
     * does not take it.
     */
    private val initMutex = Mutex()

    /**
     * Set true only after initLlamaModel succeeds; every failure path and wipeAndRestartBrain set
     * it back to false.
     */
    var isEngineReady = false

    /**
     * Written only on a successful load, so after a failed load it may name an old model, but the
     * cache check also needs isEngineReady and so forces a reload.
     */
    private var currentModelPath: String? = null

    // The thread of the last llamaStream call, waited for before the native context is used again
    @Volatile private var generationThread: Thread? = null


    interface TokenCallback {
        fun onToken(token: String)
    }


    /**
     * Checked before native calls, because calling an external function without its library throws
     * UnsatisfiedLinkError.
     */
    private var nativeLibraryLoaded = false


    /**
     * Runs once, on first access to the object; catching Throwable keeps a link failure from
     * breaking class initialization and leaves the flag false.
     */
    init {
        try {
            System.loadLibrary("llama_wrapper")
            nativeLibraryLoaded = true
            Log.d("ZEXA_AI_DEBUG", "✅ Native library loaded successfully")
        } catch (t: Throwable) {
            nativeLibraryLoaded = false
            Log.e("ZEXA_AI_DEBUG", "❌ Failed to load native library: ${t.message}", t)
        }
    }

    fun isNativeLibraryLoaded(): Boolean = nativeLibraryLoaded

    external fun initLlamaModel(modelPath: String): Boolean
    external fun clearKVCache() // Clears the native KV cache

    external fun llamaStream(prompt: String, maxTokens: Int, callback: TokenCallback)
    external fun setCancelled(cancelled: Boolean)
    external fun freeLlamaModel()

    /**
     * Removes markers in this order, which matters: "\text{x} \rightarrow y" becomes "{x}
     * \rightarrow y", then "{x} -> y", then "x -> y" once the braces are stripped.
     */
    private fun sanitizeResponse(text: String): String {
        if (text.isEmpty()) return ""
        return text
            .replace("\\text", "")
            .replace("\\rightarrow", "->")
            .replace("{", "")
            .replace("}", "")
            .replace("<|im_start|>", "")
            .replace("<|im_end|>", "")
            .replace("<|endoftext|>", "")
            .trim()
    }

    /**
     * Every early exit except the cached-model one sets isEngineReady to false, so a caller can
     * read that flag afterwards to learn the outcome.
     */
    suspend fun initializeBrain(context: Context, modelPath: String) {
        initMutex.withLock {
            withContext(Dispatchers.Default) {
                Log.d("ZEXA_AI", "initializeBrain: modelPath=$modelPath")

                if (!nativeLibraryLoaded) {
                    Log.e("ZEXA_AI", "initializeBrain: Native library NOT loaded")
                    isEngineReady = false
                    return@withContext
                }

                // 1. Only return early if this exact model is already loaded
                if (isEngineReady && currentModelPath == modelPath) {
                    Log.d("ZEXA_AI", "✅ Using cached model (fast)")
                    return@withContext
                }

                // 2. Validate Model File
                val modelFile = File(modelPath)
                if (!modelFile.exists()) {
                    Log.e("ZEXA_AI", "initializeBrain: Model file does NOT exist at $modelPath")
                    isEngineReady = false
                    return@withContext
                }
                // Any file under 50,000,000 bytes is rejected, for example a 40,000,000-byte file.
                if (modelFile.length() < 50_000_000) {
                    Log.e("ZEXA_AI", "initializeBrain: Model file is too small (${modelFile.length()} bytes). Likely corrupted.")
                    isEngineReady = false
                    return@withContext
                }
                Log.d("ZEXA_AI", "initializeBrain: Model file size=${modelFile.length()}")

                try {
                    Log.d("ZEXA_AI", "🔄 Loading AI model into native memory...")
                    val startTime = System.currentTimeMillis()

                    // 3. Free the previously loaded model before loading the new one
                    if (isEngineReady) {
                        Log.d("ZEXA_AI", "initializeBrain: Freeing existing model before reload")
                        freeLlamaModel()
                    }

                    // Any Throwable from the native load, including OutOfMemoryError, becomes
                    // false here; the outer catches below only see failures from freeLlamaModel or
                    // logging.
                    val success = try {
                        initLlamaModel(modelPath)
                    } catch (t: Throwable) {
                        Log.e("ZEXA_AI", "Native initLlamaModel CRASHED or failed.", t)
                        false
                    }

                    isEngineReady = success
                    // Update our tracker so we know what's in memory
                    if (success) {
                        currentModelPath = modelPath
                        Log.d("ZEXA_AI", "✅ Model loaded successfully in ${System.currentTimeMillis() - startTime}ms")
                    } else {
                        Log.e("ZEXA_AI", " Native initLlamaModel returned FALSE")
                    }
                } catch (e: OutOfMemoryError) {
                    Log.e("ZEXA_AI", "Out of memory during model loading")
                    System.gc()
                    isEngineReady = false
                } catch (t: Throwable) {
                    Log.e("ZEXA_AI", "Unknown error during model loading", t)
                    isEngineReady = false
                }
            }
        }
    }

    /**
     * Only raises the native flag; it does not wait. Callers that need generation finished join
     * generationThread.
     */
    fun stopGeneration() {
        if (nativeLibraryLoaded) setCancelled(true)
    }

    /**
     * onTokenReceived is called on the Dispatchers.IO coroutine for streamed tokens, but on Main
     * for the offline and error messages; onGenerationComplete always runs on Main.
     */
    suspend fun streamZexaResponse(
        prompt: String,
        maxTokens: Int = 512,
        onTokenReceived: (String) -> Unit,
        onGenerationComplete: () -> Unit
    ) = withContext(Dispatchers.IO) {
        if (!isEngineReady || !nativeLibraryLoaded) {
            withContext(Dispatchers.Main) {
                onTokenReceived("ZEXA AI is offline.")
                onGenerationComplete()
            }
            return@withContext
        }

        try {
            val cleanPrompt = prompt.trim()
            // A cancelled run's native loop may still be stopping; it ends before the flag is cleared.
            generationThread?.join()
            setCancelled(false)

            // Clear the previous conversation's cache before generating
            clearKVCache()

            // An unlimited buffer means trySend from the native thread never waits for the
            // consumer; once the channel is closed, later sends fail silently.
            val tokenChannel = Channel<String>(capacity = Channel.UNLIMITED)
            val startTime = System.currentTimeMillis()
            Log.d("ZEXA_SPEED", "\uFE0F Generation started. Max tokens: $maxTokens")

            val callback = object : TokenCallback {
                override fun onToken(token: String) {
                    tokenChannel.trySend(token)
                }
            }

            // A plain thread is used rather than a coroutine, and it is stored so the next stream
            // or a wipe can join it.
            generationThread = Thread {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    // Native generation pushes tokens into the channel from this thread
                    llamaStream(cleanPrompt, maxTokens, callback)
                } catch (t: Throwable) {
                    Log.e("ZEXA_AI", "Native streaming error", t)
                } finally {
                    // Closing in finally ends the loop below even when llamaStream throws.
                    tokenChannel.close()
                }
            }.apply { start() }

            try {
                // Suspends until the channel closes; if the coroutine is cancelled here, the
                // finally below still raises the native cancel flag.
                for (token in tokenChannel) {
                    onTokenReceived(token)
                }

                Log.d("ZEXA_SPEED", "✅ Generation complete in ${System.currentTimeMillis() - startTime}ms")
            } finally {
                // The flag is raised after every run, including normal completion, so the next
                // stream must clear it again.
                AIManager.setCancelled(true)
            }

            withContext(Dispatchers.Main) {
                onGenerationComplete()
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ZEXA_SPEED", "Pipeline delay tracking error", e)

            withContext(Dispatchers.Main) {
                onTokenReceived("Processing optimization error.")
                onGenerationComplete()
            }
        }
    }

    /**
     * The reload must come after the withLock block, because kotlinx Mutex is not reentrant and
     * initializeBrain takes initMutex itself.
     */
    suspend fun wipeAndRestartBrain(context: Context, modelPath: String) {
        withContext(Dispatchers.Default) {
            Log.d("ZEXA_AI", "🔄 Resetting AI Engine for a fresh start...")

            // 1. Signal the AI to stop thinking so it exits safely
            stopGeneration()

            // 2. Tell C++ to wipe its loaded model memory, once generation has stopped and no
            // load is running
            initMutex.withLock {
                // Blocks this Default thread until the cancelled native loop has returned, so the
                // model is not freed while it is still in use.
                generationThread?.join()
                if (isEngineReady) {
                    clearKVCache()
                }
                // With the library loaded, freeLlamaModel runs even when no model is ready. Clearing
                // isEngineReady afterwards forces initializeBrain past its cache check, so the model
                // is reloaded.
                if (nativeLibraryLoaded) freeLlamaModel()

                isEngineReady = false
            }

            // 3. Restart the brain with the given model path
            initializeBrain(context, modelPath)
        }
    }
}
