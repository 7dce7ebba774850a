/*
 * Shows a loading screen while an AI start-up job runs, and shows that job's progress.
 * onCreateView inflates the layout, checks that every required child exists, and keeps the root,
 * status text and progress text in a binding. onViewCreated then starts an InitializeAiProgressJob
 * for this fragment in the view-lifecycle scope. updateProgress writes into that binding, so it
 * only has an effect while a view exists.
 */
package com.elnolio.aioffline.ui.fragments

import bindings.FragmentAiLoadingBinding
import app.subscription.InitializeAiProgressJob
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AILoadingFragment : Fragment() {

    /**
     * Non-null only between a successful onCreateView and onDestroyView; updateProgress reaches it
     * through a safe call, so calls outside that window are ignored.
     */
    private var binding : FragmentAiLoadingBinding? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        val view = inflater.inflate(2131427381, container, false)
        // Each required child is checked in turn; the id of the first missing one is reported
        var id = 2131231051
        if (ViewBindings.findChildViewById<ImageView>(view, 2131231051) != null) {
            id = 2131231076
            if (ViewBindings.findChildViewById<MaterialCardView>(view, 2131231076) != null) {
                id = 2131231382
                if (ViewBindings.findChildViewById<TextView>(view, 2131231382) != null) {
                    id = 2131231383
                    val txtStatus = ViewBindings.findChildViewById<TextView>(view, 2131231383)
                    if (txtStatus != null) {
                        id = 2131231384
                        if (ViewBindings.findChildViewById<TextView>(view, 2131231384) != null) {
                            id = 2131231391
                            val progressText = ViewBindings.findChildViewById<TextView>(view, 2131231391)
                            if (progressText != null) {
                                // The cast requires the inflated root to be a LinearLayout; any
                                // other root type throws ClassCastException.
                                val root = view as LinearLayout
                                binding = FragmentAiLoadingBinding(root, txtStatus, progressText)
                                return root
                            }
                        }
                    }
                }
            }
        }
        // The fragment throws here rather than building a partial binding, so a layout missing a
        // child fails at inflation instead of at first use.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so the fragment holds no reference to the destroyed view hierarchy; later
        // updateProgress calls do nothing.
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the view lifecycle, so the staged messages stop when the view is destroyed;
        // about 2 seconds in all, then the chat destination.
        viewLifecycleOwner.lifecycleScope.launch {
            InitializeAiProgressJob(this@AILoadingFragment).execute()
        }
    }

    /**
     * For example, progress 40 with message "Loading model" sets the status to "Loading model" and
     * the progress text to "40%", then makes the progress text visible.
     */
    fun updateProgress(progress: Int, message: String) {
        binding?.apply {
            txtStatus.text = message
            progressText.text = "$progress%"
            progressText.visibility = View.VISIBLE
        }
    }
}
