package databinding

import android.view.View
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elnolio.aioffline.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView

/** View binding of activity_main (MainActivity). */
class MainBinding(
    val root: ConstraintLayout,
    val bottomNav: BottomNavigationView,
    val toolbar: MaterialToolbar,
    val webView: WebView
) {
    /** The navigation host that shows the destinations. */
    val content: View get() = root.findViewById(R.id.nav_host_fragment)
}
