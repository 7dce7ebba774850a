package app.callbacks

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elnolio.aioffline.ui.ChatActivity

/** Brings the newest message back into view when a relayout (dy 0) leaves it out while an answer streams in. */
class ScrollToBottomListener(val activity: ChatActivity) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val last = activity.adapter.itemCount - 1
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        if (dy == 0 && activity.viewModel.isGenerating.value && last >= 0 && manager.findLastVisibleItemPosition() < last) {
            recyclerView.scrollToPosition(last)
        }
    }
}
