/*
 * Binds one ChatMessage to a chat row. User messages get one background colour and end gravity;
 * answers get another colour, start gravity and a visible copy button. The metrics line shows only
 * when metrics is non-empty. Every visibility is set on each bind, so a recycled row never keeps
 * the previous message's state.
 */
package app.adapter

import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ActionClickListener
import com.elnolio.aioffline.R
import com.elnolio.aioffline.data.ChatMessage

/** One chat bubble: the text, the answer's metrics line and its copy button. */
class ChatMessageHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textView: TextView = view.findViewById(R.id.messageText)
    val metricsView: TextView = view.findViewById(R.id.metricsText)
    val copyButton: Button = view.findViewById(R.id.copyButton)

    fun bind(message: ChatMessage) {
        textView.text = message.text
        textView.setBackgroundColor(if (message.isUser) 0xFF0B6E4F.toInt() else 0xFF1F2933.toInt())
        (itemView as LinearLayout).gravity = if (message.isUser) Gravity.END else Gravity.START
        metricsView.text = message.metrics
        metricsView.visibility = if (message.metrics.isNullOrEmpty()) View.GONE else View.VISIBLE
        copyButton.visibility = if (message.isUser) View.GONE else View.VISIBLE
        // A fresh listener is attached on every bind, carrying this holder and kind 1.
        copyButton.setOnClickListener(ActionClickListener(this, 1))
    }
}
