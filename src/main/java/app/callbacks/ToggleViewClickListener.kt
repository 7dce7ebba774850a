package app.callbacks

import android.view.View
import com.elnolio.aioffline.ui.LevelSelectActivity

/**
 * Action 0 switches to the sub-level list; any other action goes back to the
 * level list, or closes the screen if the level list is already shown.
 */
internal class ToggleViewClickListener(
    private val activity: LevelSelectActivity,
    private val action: Int
) : View.OnClickListener {
    /**
     * Action 0 hides the level list before showing sub-levels, so only one list is visible at a
     * time.
     */
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                activity.binding.levelLayout.visibility = View.GONE
                activity.binding.subLevelLayout.visibility = View.VISIBLE
            }
            else -> {
                // Back from the sub-level list returns to the level list, and back from the level
                // list leaves the screen.
                if (activity.binding.subLevelLayout.visibility == View.VISIBLE) {
                    activity.binding.subLevelLayout.visibility = View.GONE
                    activity.binding.levelLayout.visibility = View.VISIBLE
                } else {
                    activity.finish()
                }
            }
        }
    }
}
