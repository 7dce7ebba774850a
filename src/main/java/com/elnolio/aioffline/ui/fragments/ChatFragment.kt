/*
 * Runs the chat screen: it shows the message list and sends user input to the activity-wide
 * ChatViewModel. onCreateView checks the layout's required children, builds the binding and
 * creates a ZexaQueryManager. onViewCreated then attaches the adapter, wires the submit button and
 * starts ChatObserveCoroutine. It also collects modelStatus into modelReady, and can start model
 * initialisation. submitQuery sends a message only when modelReady is true, and the companion
 * gives outside callers a way to reach it.
 */
package com.elnolio.aioffline.ui.fragments

import bindings.FragmentChatBinding
import app.callbacks.ActionClickListener
import app.subscription.ChatObserveCoroutine
import app.callbacks.ChatMessageAdapter
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.constraintlayout.widget.ConstraintLayout
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.elnolio.ai.ZexaQueryManager
import com.elnolio.aioffline.viewmodel.ChatViewModel
import kotlinx.coroutines.launch

class ChatFragment : Fragment() {

    var binding: FragmentChatBinding? = null
    private var adapter: ChatMessageAdapter? = null
    /**
     * activityViewModels returns the instance owned by the host activity, so model status and
     * messages outlive this fragment's view.
     */
    val viewModel: ChatViewModel by activityViewModels()
    /**
     * Holds whether the most recent modelStatus contains "Ready" in any letter case; submitQuery
     * refuses to send while it is false.
     */
    internal var modelReady = false
    /**
     * Throws NullPointerException if read before onViewCreated creates the adapter.
     */
    val chatAdapter get() = adapter!!
    /**
     * Assigned in onCreateView only after every child lookup succeeds; reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var queryManager : ZexaQueryManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        val view = inflater.inflate(2131427382, container, false)
        // Each required child is checked in turn; the id of the first missing one is reported
        var id = 2131230796
        val txtLabel = ViewBindings.findChildViewById<TextView>(view, 2131230796)
        if (txtLabel != null) {
            id = 2131231043
            if (ViewBindings.findChildViewById<ConstraintLayout>(view, 2131231043) != null) {
                id = 2131231042
                val edtTxtChatInput = ViewBindings.findChildViewById<EditText>(view, 2131231042)
                if (edtTxtChatInput != null) {
                    id = 2131231213
                    val txtInfo = ViewBindings.findChildViewById<TextView>(view, 2131231213)
                    if (txtInfo != null) {
                        id = 2131231238
                        val messagesRecycleView = ViewBindings.findChildViewById<RecyclerView>(view, 2131231238)
                        if (messagesRecycleView != null) {
                            id = 2131231263
                            val fabSubmit = ViewBindings.findChildViewById<FloatingActionButton>(view, 2131231263)
                            if (fabSubmit != null) {
                                id = 2131231304
                                if (ViewBindings.findChildViewById<FrameLayout>(view, 2131231304) != null) {
                                    val root = view as ConstraintLayout
                                    binding = FragmentChatBinding(
                                        root, txtLabel, edtTxtChatInput, txtInfo, messagesRecycleView, fabSubmit
                                    )
                                    queryManager = ZexaQueryManager(requireContext())
                                    return root
                                }
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = ChatMessageAdapter()
        // stackFromEnd anchors the list to the bottom, so the newest messages appear next to the
        // input field.
        binding?.messagesRecycleView?.apply {
            this.adapter = this@ChatFragment.adapter
            layoutManager = LinearLayoutManager(context).apply {
                stackFromEnd = true
            }
        }
        // The listener is given this fragment and the value 4, and it runs on every submit tap.
        binding?.fabSubmit?.setOnClickListener(ActionClickListener(this, 4))
        viewLifecycleOwner.lifecycleScope.launch { ChatObserveCoroutine(this@ChatFragment).invoke() }

        viewLifecycleOwner.lifecycleScope.launch {
            // This collection runs until the view is destroyed and recomputes modelReady on each
            // value; for example, "Model Ready" gives true and "Downloading 50%" gives false.
            viewModel.modelStatus.collect { status ->
                modelReady = status.contains("Ready", ignoreCase = true)
            }
        }

        // initModel is called only when the model is not ready and the status does not contain
        // "Downloading". That second test is case-sensitive, unlike the "Ready" test, and it keeps
        // a recreated view from starting a second load while one is in progress.
        if (!modelReady && !viewModel.modelStatus.value.contains("Downloading")) {
            viewModel.initModel()
        }
    }

    private fun submitQuery(query: String) {
        // While modelReady is false, only a toast is shown and the typed text stays in the input.
        if (!modelReady) {
            Toast.makeText(context, "AI IS INITIALIZING WAIT TO PROCEED", Toast.LENGTH_SHORT)
                .show()
        } else {
            viewModel.sendMessage(query)
            // The input is cleared only after the message has been passed to the view model.
            binding?.edtTxtChatInput?.text?.clear()

        }

    }

    companion object {
        /**
         * Forwards to the private submitQuery, so code outside the class that holds a fragment
         * reference can trigger the same ready-checked send.
         */
        fun submitQuery(fragment: ChatFragment, query: String) = fragment.submitQuery(query)
    }
}
