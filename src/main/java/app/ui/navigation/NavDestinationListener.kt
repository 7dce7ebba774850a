/*
 * Keeps the main toolbar in step with navigation: on each destination change it uses the
 * destination's label as the title and makes the content and toolbar visible.
 */
package app.ui.navigation

import android.os.Bundle
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.elnolio.aioffline.MainActivity

class NavDestinationListener(val activity: MainActivity) : NavController.OnDestinationChangedListener {

    override fun onDestinationChanged(navController: NavController, destination: NavDestination, arguments: Bundle?) {
        val binding = activity.binding
        binding.toolbar.setTitle(destination.label)
        // Both views are set visible on every change, undoing any earlier hiding.
        binding.content.setVisibility(View.VISIBLE)
        binding.toolbar.setVisibility(View.VISIBLE)
    }
}
