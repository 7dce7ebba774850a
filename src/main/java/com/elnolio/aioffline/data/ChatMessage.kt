package com.elnolio.aioffline.data

/**
 * Represents a single chat message in the conversation.
 * @param id Unique identifier for the message (auto-generated)
 * @param text The content of the message
 * @param isUser True if sent by the user, False if sent by the AI
 * @param timestamp Timestamp when the message was created
 * @param metrics Optional metrics text shown with the message
 */
data class ChatMessage(
    val id: String = java.util.UUID.randomUUID().toString(),
    var text: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis(), // Store epoch millis
    val metrics: String? = null
)
