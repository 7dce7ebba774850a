/*
 * Feeds ChatMessage lists into the chat RecyclerView. ListAdapter diffs each submitted list with
 * the callback below, inflates chat_message_item rows and hands each item to
 * ChatMessageHolder.bind.
 */
package app.callbacks

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import app.adapter.ChatMessageHolder
import com.elnolio.aioffline.R
import com.elnolio.aioffline.data.ChatMessage

class ChatMessageAdapter : ListAdapter<ChatMessage, ChatMessageHolder>(object : DiffUtil.ItemCallback<ChatMessage>() {
    /**
     * Rows are matched by id, so a message whose text changes keeps its row and is rebound.
     */
    override fun areItemsTheSame(oldItem: ChatMessage, newItem: ChatMessage) = oldItem.id == newItem.id
    /**
     * Any difference under equals marks the row changed and triggers a rebind.
     */
    override fun areContentsTheSame(oldItem: ChatMessage, newItem: ChatMessage) = oldItem == newItem
}) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChatMessageHolder(LayoutInflater.from(parent.context).inflate(R.layout.chat_message_item, parent, false))

    override fun onBindViewHolder(holder: ChatMessageHolder, position: Int) = holder.bind(getItem(position))
}
