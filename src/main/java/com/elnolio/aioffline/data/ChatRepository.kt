package com.elnolio.aioffline.data

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet

/**
 * Repository holding chat messages in memory and persisting them to a JSON file.
 */
class ChatRepository(private val context: android.content.Context? = null) {
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages

    // One task at a time, in order: the load first, then each save, so the last save is the one kept
    private val repoScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO.limitedParallelism(1))

    // Internal JSON file used for persistence. Only available when a context is given.
    private val historyFile: File? = context?.let { File(it.filesDir, "chat_history.json") }

    private val MAX_PERSISTED_MESSAGES = 300

    init {
        // Load persisted messages on init (async)
        if (historyFile != null) {
            repoScope.launch {
                loadFromDisk()
            }
        }
    }

    private fun loadFromDisk() {
        val f = historyFile ?: return
        if (!f.exists()) return

        try {
            val text = f.readText(Charsets.UTF_8)
            val arr = org.json.JSONArray(text)
            val list = mutableListOf<ChatMessage>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val msg = ChatMessage(
                    id = obj.optString("id"),
                    text = obj.optString("text"),
                    isUser = obj.optBoolean("isUser"),
                    timestamp = obj.optLong("timestamp"),
                    metrics = if (obj.has("metrics") && !obj.isNull("metrics")) obj.optString("metrics") else null
                )
                list.add(msg)
            }
            // On any read or parse error this assignment is skipped, and the current list stays as
            // it was. Messages added before the load finished follow the restored ones and are saved again.
            val merged = _messages.updateAndGet { list + it }
            if (merged.size > list.size) saveToDisk(merged)
            android.util.Log.d("ChatRepository", "✅ Restored ${list.size} messages from disk")
        } catch (e: Exception) {
            android.util.Log.e("ChatRepository", "Failed to load chat history, starting fresh", e)
        }
    }

    private fun saveToDisk(list: List<ChatMessage>) {
        val f = historyFile ?: return
        repoScope.launch {
            try {
                // Keep last N messages to bound storage
                val trimmed = if (list.size > MAX_PERSISTED_MESSAGES) {
                    // Only the file is trimmed; the in-memory list keeps growing. With 350
                    // messages, the file holds the last 300.
                    list.takeLast(MAX_PERSISTED_MESSAGES)
                } else list

                val arr = org.json.JSONArray()
                for (m in trimmed) {
                    val obj = org.json.JSONObject()
                    obj.put("id", m.id)
                    obj.put("text", m.text)
                    obj.put("isUser", m.isUser)
                    obj.put("timestamp", m.timestamp)
                    // A null metrics value drops the key from the JSON object, so loadFromDisk
                    // reads it back as null.
                    obj.put("metrics", m.metrics)
                    arr.put(obj)
                }

                // Write via temp file, then rename over the history file
                val tmp = File(f.parentFile, f.name + ".tmp")
                // A reader only ever sees a whole file, never a half-written one.
                tmp.writeText(arr.toString(), Charsets.UTF_8)
                tmp.renameTo(f)
            } catch (e: Exception) {
                android.util.Log.e("ChatRepository", "Failed to save chat history", e)
            }
        }
    }

    fun addMessage(message: ChatMessage) {
        // A new list is built so that the StateFlow sees a changed value and emits it.
        val list = _messages.updateAndGet { it + message }
        saveToDisk(list)
    }

    /**
     * Changes stay in memory only and are not written to disk until persistFinalState or the next
     * addMessage. A null metrics value keeps the last message's existing metrics.
     */
    fun updateLastMessage(newText: String, metrics: String? = null) {
        val list = _messages.value.toMutableList()
        // On an empty history this does nothing, and no message is created.
        if (list.isNotEmpty()) {
            val lastIndex = list.lastIndex
            val lastMsg = list[lastIndex]
            // Simple strategy: Update the content of the last message
            list[lastIndex] = lastMsg.copy(
                text = newText,
                metrics = metrics ?: lastMsg.metrics
            )
            _messages.value = list
        }
    }
    
    fun clearHistory() {
        // Memory is cleared at once, while the file is deleted later on the IO scope.
        _messages.value = emptyList()
        // Remove persisted file asynchronously
        val f = historyFile
        if (f != null) {
            repoScope.launch {
                try {
                    if (f.exists()) f.delete()
                } catch (e: Exception) {
                    android.util.Log.e("ChatRepository", "Failed to delete chat history file", e)
                }
            }
        }
    }

    /**
     * Persists the current messages to disk (asynchronously).
     */
    fun persistFinalState() {
        saveToDisk(_messages.value)
    }
}
