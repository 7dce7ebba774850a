/*
 * Wires the settings screen's buttons to listener objects chosen by small kind numbers. Once the
 * view exists, it starts a storage calculation off the main thread. binding is set in onCreateView
 * and cleared in onDestroyView, so it is non-null only between those two calls.
 */
package com.elnolio.aioffline.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.callbacks.ActionClickListener
import app.callbacks.FormClickListener
import app.callbacks.MultiClickListener
import app.subscription.SettingsClickListener
import app.subscription.StorageInfoCalculator
import com.elnolio.aioffline.ui.LevelSelectActivity
import databinding.FragmentSettingsBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Settings: local storage, study level upgrade, premium, AI model, support and logout. */
class SettingsFragment : Fragment() {

    var binding: FragmentSettingsBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentSettingsBinding.inflate(inflater, container).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! holds here because onCreateView assigns binding before onViewCreated runs.
        val b = binding!!
        b.upgradeButton.setOnClickListener(SettingsClickListener(this, 0))
        b.premiumButton.setOnClickListener(ActionClickListener(this, 6))
        b.modelButton.setOnClickListener(FormClickListener(this, 5))
        b.supportButton.setOnClickListener(MultiClickListener(this, 1))
        b.logoutButton.setOnClickListener(SettingsClickListener(this, 1))
        // Dispatchers.IO keeps the file walk off the main thread, and the job is cancelled with
        // the view's lifecycle.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) { StorageInfoCalculator(this@SettingsFragment) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** Bytes of all files under [dir]. */
    fun directorySize(dir: File): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Opens the level picker in upgrade mode (a level change goes through StudyLevelManager). */
    fun openLevelUpgrade() {
        // Starts LevelSelectActivity with the boolean extra IS_UPGRADE_MODE set to true.
        startActivity(Intent(requireContext(), LevelSelectActivity::class.java).putExtra("IS_UPGRADE_MODE", true))
    }
}
