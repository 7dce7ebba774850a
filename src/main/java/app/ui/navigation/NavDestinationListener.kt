package app.ui.navigation

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.elnolio.aioffline.MainActivity

class NavDestinationListener(val activity: MainActivity) : NavController.OnDestinationChangedListener {

    override fun onDestinationChanged(navController: NavController, destination: NavDestination, arguments: Bundle?) {
        val label = destination.label
        val binding = activity.binding
        binding.toolbar.setTitle(label)
        // Every destination change shows both content and toolbar again, undoing any earlier hide.
        val fadeProgressBar = binding.content
        fadeProgressBar.setVisibility(0)
        binding.toolbar.setVisibility(0)
    }
}
