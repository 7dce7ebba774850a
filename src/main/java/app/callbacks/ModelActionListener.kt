package app.callbacks

import android.view.View
import com.elnolio.aioffline.ui.ModelSelectionActivity

/** A model card's action button: hands the card to the adapter's callback (ModelSelectionCallback 0). */
class ModelActionListener(
    private val kind: Int,
    private val adapter: ModelSelectionActivity.ModelAdapter,
    private val card: ModelCard
) : View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.clickListener(card)
    }
}
