/*
 * Drives an offline tutoring chat: it tracks whether the local model is loaded, streams its
 * answers into the last message held by ChatRepository, and publishes session, subscription and
 * daily-usage values as StateFlows for the UI. sendMessage adds the user's question and a
 * placeholder reply, starts a dot animation and runs AiGenerationTask. Tokens pass through
 * handleNewToken into a shared buffer, are pushed to the screen in throttled batches, and are
 * cleaned up once more by finishGeneration. initModel loads, extracts or downloads the selected
 * model file. initModel, resetBrain and wipeEverythingAndRestart all write _aiStatus, and each
 * sets it to IDLE before calling initModel again.
 */
package com.elnolio.aioffline.viewmodel

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.elnolio.ai.zimsec.AIManager
import com.elnolio.aioffline.data.ChatMessage
import com.elnolio.aioffline.data.ChatRepository
import com.elnolio.aioffline.data.KnowledgeChunk
import com.elnolio.aioffline.data.ModelDownloader
import com.elnolio.aioffline.data.PreferenceManager
import com.elnolio.aioffline.data.SubscriptionManager
import com.elnolio.aioffline.data.SubscriptionRepository
import com.elnolio.aioffline.data.SubscriptionState
import com.elnolio.aioffline.util.NetworkUtils
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every coroutine here is launched in viewModelScope, so all of them, including the IO status
 * checks, are cancelled when the ViewModel is cleared.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    internal val context: Context = application.applicationContext
    internal val repository = ChatRepository(application)
    private val subscriptionRepository = SubscriptionRepository(context = application)
    internal val subscriptionManager = SubscriptionManager(FirebaseFirestore.getInstance(), context)
    val preferenceManager = PreferenceManager(context)

    val messages: StateFlow<List<ChatMessage>> = repository.messages

    // ── Exposed StateFlows ────────────────────────────────────────────────────
    internal val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()

    private val _isLastQuestion = MutableStateFlow(false)
    val isLastQuestion: StateFlow<Boolean> = _isLastQuestion.asStateFlow()

    /**
     * Holds the user-facing text that goes with aiStatus. initModel, resetBrain and
     * wipeEverythingAndRestart write it in each branch, and ModelStatusCollector also receives
     * downloader status updates.
     */
    internal val _modelStatus = MutableStateFlow("Initializing...")
    val modelStatus: StateFlow<String> = _modelStatus.asStateFlow()

    /**
     * Acts as initModel's gate: while this is READY or INITIALIZING, further initModel calls
     * return at once.
     */
    internal val _aiStatus = MutableStateFlow(AIStatus.IDLE)
    val aiStatus: StateFlow<AIStatus> = _aiStatus.asStateFlow()

    internal val _downloadProgress = MutableStateFlow(0)
    val downloadProgress: StateFlow<Int> = _downloadProgress.asStateFlow()

    /**
     * Stays Loading until the repository observer or a successful server refresh writes a real
     * state.
     */
    internal val _subscriptionState = MutableStateFlow<SubscriptionState>(SubscriptionState.Loading)
    val subscriptionState: StateFlow<SubscriptionState> = _subscriptionState.asStateFlow()

    /**
     * Starts true. In this class only onSessionSnapshot writes it, and it only ever sets it to
     * false.
     */
    internal val _isSessionValid = MutableStateFlow(true)
    val isSessionValid: StateFlow<Boolean> = _isSessionValid.asStateFlow()
    /**
     * The property getter already compiles to isSessionValid(), so JvmName gives this function a
     * different JVM name to avoid a signature clash; it returns the same flow.
     */
    @JvmName("isSessionValidFlow") fun isSessionValid() = isSessionValid

    val uiState = messages.map { ChatUiState(it) }
    val isPremium = preferenceManager.isPremium
    val isFreeUser = isPremium.map { !it }
    // Adult and tertiary learners sit no ZIMSEC exam
    val isNonExaminee = preferenceManager.educationLevel.map { it == "Adult" || it?.startsWith("Tertiary") == true }
    /**
     * Only a Success state with isPremium set shows "Premium"; Loading and every other state show
     * "Free".
     */
    val subscriptionLabel = subscriptionState.map { if (it is SubscriptionState.Success && it.isPremium) "Premium" else "Free" }

    // ── Coroutine Jobs ────────────────────────────────────────────────────────
    private var thinkingAnimationJob: Job? = null
    /**
     * Replaced on every send. sendMessage and cancelGeneration cancel the previous job before a
     * new one can start.
     */
    private var generationJob: Job? = null
    private var initJob: Job? = null

    private var sessionListener: ListenerRegistration? = null

    /**
     * Last question/answer pairs, used as chat context.
     */
    internal val conversationHistory = ArrayDeque<Pair<String, String>>(4)

    internal val _userBalance = MutableStateFlow(0L)
    val userBalance: StateFlow<Long> = _userBalance.asStateFlow()

    internal val _questionsUsedToday = MutableStateFlow(0L)
    val questionsUsedToday: StateFlow<Long> = _questionsUsedToday.asStateFlow()

    /**
     * Falls back to 2 until the first value from preferenceManager.dailyLimit reaches
     * DailyLimitCollector.
     */
    internal val _dailyLimit = MutableStateFlow(2L)
    val dailyLimit: StateFlow<Long> = _dailyLimit.asStateFlow()

    /**
     * Read by runPolishPass and startAIGeneration when they build prompts; contentLevel values are
     * handed to CurrentLevelCollector at startup.
     */
    internal var currentLevel = "O-Level"
    /**
     * Written by the token callback and read on the main thread, so every access goes through
     * synchronized(_streamBuffer).
     */
    internal val _streamBuffer = StringBuilder()
    /**
     * Starts at 0, so the first throttle check in handleNewToken always passes the time test.
     */
    private var lastUiUpdateTime = 0L
    private val uiUpdateHandler = Handler(Looper.getMainLooper())
    private val updateRunnable = Runnable { updateUiWithBuffer() }
    private val UI_BATCH_INTERVAL = 50L

    /**
     * Launches long-lived collectors for preferences, subscription and downloader maps, starts a
     * one-off server sync, and registers the session listener last.
     */
    init {
        viewModelScope.launch {
            preferenceManager.contentLevel.collect(CurrentLevelCollector(this@ChatViewModel))
        }
        observeSubscription()
        syncSubscriptionFromServer()

        viewModelScope.launch {
            // combine re-emits whenever either the count or the date changes; a missing date is
            // passed to TodayCountTransform as an empty string.
            combine(preferenceManager.offlineQueryCount, preferenceManager.lastQueryDate) { count, lastDate ->
                TodayCountTransform()(count, lastDate ?: "")
            }.collect(QuestionsUsedCollector(this@ChatViewModel))
        }

        viewModelScope.launch {
            preferenceManager.dailyLimit.collect(DailyLimitCollector(this@ChatViewModel))
        }

        viewModelScope.launch {
            ModelDownloader.progressMap.collect(DownloadProgressCollector(this@ChatViewModel))
        }

        viewModelScope.launch {
            ModelDownloader.statusMap.collect(ModelStatusCollector(this@ChatViewModel))
        }
        startSessionListener()
    }

    private fun startSessionListener() {
        // When nobody is signed in, no listener is registered and nothing in this class retries
        // later.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        // A null ANDROID_ID becomes "", so any non-empty server token will then count as a
        // mismatch.
        val myToken = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: ""

        // Removes any earlier registration so that only one snapshot listener watches the user
        // document.
        sessionListener?.remove()
        sessionListener = FirebaseFirestore.getInstance()
            .collection("users").document(uid)
            .addSnapshotListener(ChatSnapshotListener(this, myToken))
    }

    /** The session listener's body: myToken is this device's ANDROID_ID. */
    fun onSessionSnapshot(myToken: String, snapshot: DocumentSnapshot?, e: FirebaseFirestoreException?) {
        // Listener errors are ignored and leave the session state unchanged.
        if (e != null) return
        if (snapshot != null && snapshot.exists()) {
            val serverToken = snapshot.getString("active_hardware_token") ?: ""
            // An empty or missing server token means no device is registered, so the session stays
            // valid. For example, server "A" with device "B" marks the session invalid.
            if (serverToken.isNotEmpty() && myToken != serverToken) {
                Log.w("ChatViewModel", "Session conflict detected. Token mismatch.")
                _isSessionValid.value = false
            }
        }
    }

    private fun observeSubscription() {
        viewModelScope.launch {
            subscriptionRepository.observeSubscriptionStatus().collect(SubscriptionStateCollector(this@ChatViewModel))
        }
    }

    /**
     * Unlike checkUserStatus, this runs on the main dispatcher and only needs network, not a
     * signed-in user.
     */
    fun syncSubscriptionFromServer() {
        // Skip if no internet
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Log.d("ChatViewModel", "Sync skipped: Offline")
            return
        }

        viewModelScope.launch {
            try {
                val status = subscriptionRepository.refreshStatusFromServer()
                // If the refresh throws, the state keeps its previous value and the failure is
                // only logged.
                _subscriptionState.value = status
            } catch (e: Exception) {
                Log.e("ChatViewModel", "Background sync failed", e)
            }
        }
    }

    fun checkUserStatus() {
        val userId = FirebaseAuth.getInstance().currentUser?.uid ?: return

        // Run on IO thread
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Only when online
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // withTimeoutOrNull cancels the work after 3000 ms and returns null instead of
                    // throwing, so a timeout is silent and does not reach the catch.
                    withTimeoutOrNull(3000) { // 3-second limit for status check
                        CheckUserStatusWork(this@ChatViewModel, userId).run()
                    }
                }
            } catch (e: Throwable) {
                // Catching Throwable keeps any failure from the status check or network probe from
                // crashing the app.
                Log.e("ChatViewModel", "Status check failed or timed out", e)
            }
        }
    }

    // ── Model Init ────────────────────────────────────────────────────────────

    fun initModel(preferredModel: ModelDownloader.ModelInfo = ModelDownloader.MODEL_0_5B) {
        // Keeps a second caller from starting a parallel load while one is running or after the
        // engine is already up.
        if (_aiStatus.value == AIStatus.READY || _aiStatus.value == AIStatus.INITIALIZING) return

        // Cancels a leftover job, such as one that ended in DOWNLOADING or ERROR, before starting
        // a new one.
        initJob?.cancel()
        initJob = viewModelScope.launch {
            try {
                _aiStatus.value = AIStatus.INITIALIZING
                _modelStatus.value = "🧠 Starting AI..."
                // InitModelLoader runs as a child of initJob, in parallel with the file checks
                // below.
                launch { InitModelLoader(this@ChatViewModel).run() }

                // Polls every 500 ms and promotes the status to READY once the engine reports
                // ready. The loop exits as soon as the status leaves INITIALIZING, including when
                // it switches to DOWNLOADING.
                launch {
                    // Watch the engine while it starts up
                    while (_aiStatus.value == AIStatus.INITIALIZING) {
                        if (AIManager.isEngineReady) {
                            _aiStatus.value = AIStatus.READY
                            _modelStatus.value = "✅ Ready"
                        }
                        delay(500)
                    }
                }

                val savedModelFile  = preferenceManager.selectedModel.first()
                // A saved selection always wins over the argument. With nothing saved, the
                // argument's fileName is used.
                val targetModelFile = savedModelFile ?: preferredModel.fileName

                // Any file name other than MODEL_1_5B's, including an unknown one, resolves to
                // MODEL_0_5B.
                val targetModel = if (targetModelFile == ModelDownloader.MODEL_1_5B.fileName)
                    ModelDownloader.MODEL_1_5B else ModelDownloader.MODEL_0_5B

                val modelPath = ModelDownloader.getModelFile(context, targetModel)

                // A file of 50,000,000 bytes or less is treated like a missing one. For example, a
                // 40,000,000-byte partial file goes to the extract/download branch.
                if (modelPath.exists() && modelPath.length() > 50_000_000) {
                    AIManager.initializeBrain(context, modelPath.absolutePath)
                } else {
                    _aiStatus.value = AIStatus.DOWNLOADING
                    val bundled = ModelDownloader.extractBundledModel(context, targetModel)
                    if (bundled) {
                        _aiStatus.value = AIStatus.IDLE
                        // Status returns to IDLE so the guard admits the nested call. That call
                        // cancels this job through initJob and launches a new one, and
                        // return@launch then ends this one.
                        initModel(targetModel)
                    } else {
                        _modelStatus.value = "📥 Downloading..."
                        val success = ModelDownloader.downloadModel(context, targetModel)
                        if (success) {
                            _aiStatus.value = AIStatus.IDLE
                            initModel(targetModel)
                        } else {
                            _aiStatus.value = AIStatus.ERROR
                            _modelStatus.value = "❌ Download Failed"
                        }
                    }
                    return@launch
                }

                // The result is decided by isEngineReady once initializeBrain returns; the watcher
                // above may already have set READY.
                if (AIManager.isEngineReady) {
                    _aiStatus.value = AIStatus.READY
                    _modelStatus.value = "✅ Ready"
                } else {
                    _aiStatus.value = AIStatus.ERROR
                    // The message tells a native library that failed to load apart from an engine
                    // that loaded but did not start.
                    _modelStatus.value = if (!AIManager.isNativeLibraryLoaded())
                        "❌ Library Error" else "❌ Start Failed"
                }
            } catch (e: CancellationException) {
                // Let cancellation propagate
                throw e
            } catch (e: Exception) {
                // Any other failure, such as a file or download exception, ends in ERROR so that a
                // later initModel call is allowed again.
                _aiStatus.value  = AIStatus.ERROR
                _modelStatus.value = "❌ Error"
            }
        }
    }

    public override fun onCleared() {
        super.onCleared()
        // Stops the Firestore snapshot listener, which viewModelScope cancellation does not cover.
        sessionListener?.remove()
    }

    fun resetBrain() {
        viewModelScope.launch {
            _aiStatus.value = AIStatus.INITIALIZING
            _modelStatus.value = "🔄 Resetting AI..."
            val saved = preferenceManager.selectedModel.first()
            val targetFile = saved ?: ModelDownloader.MODEL_0_5B.fileName
            val targetModel = if (targetFile == ModelDownloader.MODEL_1_5B.fileName)
                ModelDownloader.MODEL_1_5B else ModelDownloader.MODEL_0_5B
            val modelFile = ModelDownloader.getModelFile(context, targetModel)
            // Status goes back to IDLE first, because initModel's guard rejects INITIALIZING.
            if (!modelFile.exists()) { _aiStatus.value = AIStatus.IDLE; initModel(targetModel); return@launch }
            // When the file exists, the engine restarts in place. Unlike initModel, there is no
            // size check here.
            AIManager.wipeAndRestartBrain(context, modelFile.absolutePath)
            if (AIManager.isEngineReady) {
                _aiStatus.value = AIStatus.READY; _modelStatus.value = "✅ Ready"
            } else {
                _aiStatus.value = AIStatus.ERROR; _modelStatus.value = "❌ Reset Failed"
            }
        }
    }

    fun cancelGeneration() {
        // Stops native generation first, then its coroutines, and clears the flag at once so a new
        // send is accepted immediately.
        AIManager.stopGeneration()
        generationJob?.cancel()
        thinkingAnimationJob?.cancel()
        _isGenerating.value = false
    }

    // ── Send Message ──────────────────────────────────────────────────────────

    fun sendMessage(question: String, isLast: Boolean = false, hint: String = "") {
        // Blank input is ignored, and so is a send while an answer is still being generated.
        if (question.isBlank() || _isGenerating.value) return

        // Clears any leftover native generation and jobs before the new request starts.
        AIManager.stopGeneration()
        generationJob?.cancel()
        thinkingAnimationJob?.cancel()

        _isGenerating.value   = true
        _isLastQuestion.value = isLast

        // Emptying the buffer keeps the thinking-animation loop running until the first new token
        // arrives.
        synchronized(_streamBuffer) { _streamBuffer.setLength(0) }

        repository.addMessage(ChatMessage(text = question, isUser = true))
        // finishGeneration uses this placeholder text: a final reply still starting with "ZEXA IS
        // " is replaced by an apology.
        repository.addMessage(ChatMessage(text = "ZEXA IS THINKING", isUser = false))

        startThinkingAnimation()
        generationJob = viewModelScope.launch { AiGenerationTask(this@ChatViewModel, hint, question).run() }

        // Five seconds after sending, it re-checks the account status when online; checkUserStatus
        // tests network and sign-in again itself.
        viewModelScope.launch(Dispatchers.IO) {
            delay(5000)
            if (NetworkUtils.isNetworkAvailable(context)) {
                checkUserStatus()
            }
        }
    }

    // ── AI Generation ─────────────────────────────────────────────────────────

    private fun startAIGeneration(question: String, isLast: Boolean, hint: String = "") {
        generationJob = viewModelScope.launch {
            // History pairs are joined oldest first, one "Q: … A: …" line per pair, and the hint
            // is passed as the prompt context.
            val chatHistory = conversationHistory.joinToString("\n") { "Q: ${it.first} A: ${it.second}" }
            val prompt = buildPrompt(question, hint, currentLevel, chatHistory)
            AIManager.streamZexaResponse(
                prompt = prompt,
                maxTokens = 180,
                onTokenReceived = { token -> handleNewToken(token) },
                onGenerationComplete = { finishGeneration(question) }
            )
        }
    }

    // ── RAG Prompt ────────────────────────────────────────────────────────────
    internal fun buildPrompt(
        query: String,
        context: String,
        level: String,
        chatHistory: String = "",
        examContext: String = ""
    ): String {
        // Any level containing "Tertiary" gets a general expert role. Otherwise the level is
        // placed in the role, for example "ZIMSEC O-Level Tutor".
        val isTertiary = level.contains("Tertiary")
        val role = if (isTertiary) "Expert Tertiary Tutor"
                   else "ZIMSEC $level Tutor"

        val ctxBlock = if (context.isNotBlank()) "\n[CONTEXT]: $context" else ""
        val historyBlock = if (chatHistory.isNotBlank()) "\n[CHAT]: $chatHistory" else ""
        val examBlock = if (examContext.isNotBlank()) "\n[EXAM]: $examContext" else ""

        // Only non-tertiary prompts without context are told to answer from general knowledge.
        // Tertiary prompts always get the context instruction, even when context is blank.
        val instruction = if (context.isBlank() && !isTertiary) {
            "Answer from general knowledge but mention it."
        } else {
            "Answer accurately based on context."
        }

        // Uses ChatML-style turn markers. The optional blocks come in the order exam, context,
        // chat, and the prompt ends inside an open assistant turn so the model continues from
        // there.
        return "<|im_start|>system\n" +
                "You are $role. $instruction No rambling. /no_think" +
                examBlock + ctxBlock + historyBlock +
                "<|im_end|>\n" +
                "<|im_start|>user\n$query<|im_end|>\n" +
                "<|im_start|>assistant\n"
    }

    private fun buildPolishPrompt(
        question: String,
        raKnowledge: String,
        level: String
    ): String {
        // Asks the model to restate a retrieved passage in answer form, limited to that passage's
        // facts.
        return "<|im_start|>system\n" +
                "You are a ZIMSEC $level tutor. " +
                "Rephrase the SOURCE TEXT below to answer the student's question directly " +
                "and naturally. Use ONLY facts from the SOURCE TEXT.\n" +
                "[SOURCE TEXT]: $raKnowledge" +
                "<|im_end|>\n" +
                "<|im_start|>user\n$question<|im_end|>\n" +
                "<|im_start|>assistant\n"
    }

    internal suspend fun runPolishPass(
        question: String,
        raKnowledge: String
    ): String {
        // The buffer is local to this call, so polish tokens never reach the visible message or
        // _streamBuffer.
        val polishBuffer = StringBuilder()
        val polishPrompt = buildPolishPrompt(question, raKnowledge, currentLevel)
        AIManager.streamZexaResponse(
            prompt = polishPrompt,
            maxTokens = 180,
            onTokenReceived = { token -> polishBuffer.append(token) },
            onGenerationComplete = {}
        )
        // Reads the buffer once streamZexaResponse returns, removes turn markers and any think
        // block, and trims the result.
        return stripThinkBlock(
            polishBuffer.toString()
                .replace("<|im_end|>", "").replace("<|im_start|>", "")
                .replace("<|end|>", "").replace("<|endoftext|>", "").replace("</s>", "")
        ).trim()
    }

    // ── Stream Handling ───────────────────────────────────────────────────────

    internal fun handleNewToken(text: String) {
        // Appends under the lock, because tokens can arrive on a different thread from the UI
        // reads.
        synchronized(_streamBuffer) { _streamBuffer.append(text) }

        // Clear thinking animation on first real token OUTSIDE the lock
        val currentBuffer = synchronized(_streamBuffer) { _streamBuffer.toString() }
        // The animation stops only when visible text exists, so a token that merely opens a think
        // block keeps the dots running.
        if (stripThinkBlock(currentBuffer).isNotBlank()) stopThinkingAnimation()

        val now = System.currentTimeMillis()
        // The first 20 buffered characters update the screen at once. After that, the screen
        // updates at most once per 50 ms, and tokens in between reschedule a single delayed
        // update.
        if (_streamBuffer.length < 20 || now - lastUiUpdateTime > UI_BATCH_INTERVAL) {
            uiUpdateHandler.removeCallbacks(updateRunnable)
            updateUiWithBuffer(); lastUiUpdateTime = now
        } else {
            uiUpdateHandler.removeCallbacks(updateRunnable)
            uiUpdateHandler.postDelayed(updateRunnable, UI_BATCH_INTERVAL)
        }
    }

    private fun finishWithDirectAnswer(question: String, chunk: KnowledgeChunk) {
        stopThinkingAnimation()
        generationJob = viewModelScope.launch {
            val polished = runPolishPass(question, chunk.content)
            // A blank polish result falls back to the raw chunk text.
            val answer = polished.ifBlank { chunk.content }
            repository.updateLastMessage(answer, null)
            conversationHistory.addLast(Pair(question, answer))
            // Keeps only the four most recent question/answer pairs; the oldest is dropped first.
            if (conversationHistory.size > 4) conversationHistory.removeFirst()
            _isGenerating.value = false
            _modelStatus.value  = "✅ Ready"
        }
    }

    // ── Thinking Animation ────────────────────────────────────────────────────

    private fun startThinkingAnimation() {
        thinkingAnimationJob?.cancel()
        // Runs on Main and cycles the suffixes "", ".", "..", "..." every 300 ms, so one full
        // cycle takes 1.2 s.
        thinkingAnimationJob = viewModelScope.launch(Dispatchers.Main) {
            val shapes = listOf("", ".", "..", "...")
            var index = 0
            // The loop ends once generation stops or the buffer receives its first character.
            while (_isGenerating.value && _streamBuffer.isEmpty()) {
                repository.updateLastMessage("ZEXA IS THINKING${shapes[index]}")
                index = (index + 1) % shapes.size
                delay(300)
            }
        }
    }

    internal fun stopThinkingAnimation() { thinkingAnimationJob?.cancel(); thinkingAnimationJob = null }

    // ── Finish Generation ─────────────────────────────────────────────────────

    internal fun finishGeneration(question: String, metrics: String? = null) {
        // Drops any pending batched update so it cannot overwrite the final cleaned text.
        uiUpdateHandler.removeCallbacks(updateRunnable)
        stopThinkingAnimation()

        viewModelScope.launch(Dispatchers.Main) {
            val finalText = synchronized(_streamBuffer) { _streamBuffer.toString() }
                .replace("<|im_end|>", "")
                .replace("<|im_start|>", "")
                .replace("<|end|>", "")
                .replace("<|endoftext|>", "")
                .replace("</s>", "")
            var cleaned = cleanLatexFormatting(stripThinkBlock(finalText)).trim()
            // Removes leading colons and newlines one at a time, re-trimming after each. For
            // example, ":\n Hi" becomes "Hi".
            while (cleaned.startsWith(":") || cleaned.startsWith("\n")) {
                cleaned = cleaned.substring(1).trim()
            }

            // An empty answer, or one that is still the placeholder, gets a fixed apology instead.
            if (cleaned.isEmpty() || cleaned.startsWith("ZEXA IS ")) {
                repository.updateLastMessage("I'm sorry, I couldn't process that. Please rephrase.", metrics)
            } else {
                repository.updateLastMessage(cleaned, metrics)
            }
            // History keeps the question and the cleaned answer
            conversationHistory.addLast(Pair(question, cleaned))
            // The cleaned answer is stored in history even when the apology was shown.
            if (conversationHistory.size > 4) conversationHistory.removeFirst()

            _isGenerating.value = false
            _modelStatus.value  = "✅ Ready"
            // The final text is persisted first, and only then is the buffer cleared for the next
            // send.
            repository.persistFinalState()
            _streamBuffer.setLength(0)
        }
    }

    internal fun updateUiWithBuffer(metrics: String? = null) {
        // This is a lighter version of the final cleanup: no LaTeX cleaning and only leading
        // whitespace is trimmed.
        val rawText = synchronized(_streamBuffer) { _streamBuffer.toString() }.replace("<|im_end|>", "")
            .replace("<|im_start|>", "")
            .replace("<|end|>", "")
            .replace("<|endoftext|>", "")
            .replace("</s>", "")
        var fastCleanedText = stripThinkBlock(rawText).trimStart()

        while (fastCleanedText.startsWith(":") || fastCleanedText.startsWith("\n")) {
            fastCleanedText = fastCleanedText.substring(1).trimStart()
        }

        // While generation continues, blank text is not written, so the thinking placeholder stays
        // visible.
        if (fastCleanedText.isBlank() && _isGenerating.value) return

        viewModelScope.launch(Dispatchers.Main) {
            repository.updateLastMessage(fastCleanedText, metrics)
        }
    }

    // ── Shared Helpers ────────────────────────────────────────────────────────

    private fun stripThinkBlock(text: String): String {
        // Removes each complete think block, non-greedy and across newlines.
        var clean = text.replace(Regex("(?s)<think>.*?</think>"), "")
        val openTag = clean.indexOf("<think>")
        // Cuts off a block that has not been closed yet. For example, "<think>a</think>Hi<think>b"
        // becomes "Hi".
        if (openTag >= 0) clean = clean.substring(0, openTag)
        return clean
    }

    private fun cleanLatexFormatting(text: String): String {
        // Order matters here. \text{} and sub/superscript braces are unwrapped before all braces
        // are dropped, and the named symbols are replaced before the last regex deletes any
        // remaining backslash command plus one space. For example, "H_{2}O \rightarrow x" becomes
        // "H_2O -> x".
        return text
            .replace(Regex("\\\\text\\{([^}]*)\\}")) { match -> match.groupValues[1] }
            .replace(Regex("([_^])\\{([^}]*)\\}")) { match -> "${match.groupValues[1]}${match.groupValues[2]}" }
            .replace("{", "")
            .replace("}", "")
            .replace("\\rightarrow", "->")
            .replace("\\leftarrow", "<-")
            .replace("\\times", "x")
            .replace("\\cdot", "·")
            .replace("\\geq", ">=")
            .replace("\\leq", "<=")
            .replace("\\neq", "!=")
            .replace(Regex("\\\\[a-zA-Z]+\\s?"), "")
    }

    // ── Public Actions ────────────────────────────────────────────────────────

    fun clearChat() { repository.clearHistory(); conversationHistory.clear() }

    fun wipeEverythingAndRestart() {
        // Cancels generation, frees the native model, then deletes the selected model file, so
        // that initModel has to extract or download it again.
        viewModelScope.launch {
            _aiStatus.value = AIStatus.INITIALIZING
            _modelStatus.value = "🧹 Wiping..."
            cancelGeneration()
            if (AIManager.isNativeLibraryLoaded()) AIManager.freeLlamaModel()
            AIManager.isEngineReady = false

            val savedModelFile = preferenceManager.selectedModel.first()
            val updatedFile = savedModelFile ?: ModelDownloader.MODEL_0_5B.fileName
            val targetModel = if (updatedFile == ModelDownloader.MODEL_1_5B.fileName)
                ModelDownloader.MODEL_1_5B else ModelDownloader.MODEL_0_5B

            val modelFile = ModelDownloader.getModelFile(context, targetModel)
            if (modelFile.exists()) modelFile.delete()

            // Set to IDLE so that initModel's guard, which rejects INITIALIZING, lets the reload
            // through.
            _aiStatus.value = AIStatus.IDLE
            initModel(targetModel)
        }
    }
}

/**
 * Wraps the message list for uiState, which re-maps every emission of messages.
 */
data class ChatUiState(val messages: List<ChatMessage>)
