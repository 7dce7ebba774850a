package databinding

import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton

/** View binding of res/layout/activity_level_select.xml, built by LevelSelectActivity. */
class ActivityLevelSelectBinding(
    val root: LinearLayout,
    val btnOLevelPrimary: MaterialButton,
    val btnOLevelDropdown: MaterialButton,
    val btnAdultPrimary: MaterialButton,
    val btnLearnerPrimary: MaterialButton,
    val btnLearnerDropdown: MaterialButton,
    val btnLearnerGuest: MaterialButton,
    val layoutLearnerDropdown: LinearLayout,
    val layoutOLevelDropdown: LinearLayout
) {
    // ToggleViewClickListener's names for the two lists (nothing attaches that listener)
    val levelLayout get() = layoutLearnerDropdown
    val subLevelLayout get() = layoutOLevelDropdown
}
