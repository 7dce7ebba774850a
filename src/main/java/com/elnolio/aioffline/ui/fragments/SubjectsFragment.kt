/*
 * Shows the subjects emitted by SubjectsViewModel as a vertical list, or an empty-state text when
 * there are none. onCreateView inflates the layout and builds the binding by hand from two
 * required child views, throwing if either is absent. onViewCreated then attaches a layout manager
 * and collects the view model's flow for as long as the view exists. Each emission switches
 * visibility between the list and the empty text. The binding is valid only between onCreateView
 * and onDestroyView.
 */
package com.elnolio.aioffline.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.elnolio.aioffline.viewmodel.SubjectsViewModel
import databinding.FragmentSubjectsBinding
import kotlinx.coroutines.launch

class SubjectsFragment : Fragment() {

    /**
     * Non-null only while the view exists; every !! below depends on running inside that window.
     */
    private var binding: FragmentSubjectsBinding? = null
    private val viewModel: SubjectsViewModel by viewModels()

    class SubjectsViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(2131427388, container, false)
        // Bind the required child views by id; the id of the first missing one is reported
        var missingId = 2131231239
        val recyclerSubjects = ViewBindings.findChildViewById<RecyclerView>(view, missingId)
        if (recyclerSubjects != null) {
            missingId = 2131231387
            val textEmpty = ViewBindings.findChildViewById<TextView>(view, missingId)
            if (textEmpty != null) {
                val root = view as ConstraintLayout
                binding = FragmentSubjectsBinding(root, recyclerSubjects, textEmpty)
                return root
            }
        }
        // Reached only when a lookup returned null; missingId still holds the id that failed, so
        // the message names that view.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding!!.recyclerSubjects.layoutManager = LinearLayoutManager(requireContext())

        // Scoped to the view lifecycle, so collection is cancelled when the view is destroyed
        // rather than when the fragment is.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.subjects.collect { items ->
                if (items.isNotEmpty()) {
                    binding!!.textEmpty.visibility = View.GONE
                    binding!!.recyclerSubjects.visibility = View.VISIBLE
                    // A new adapter replaces the old one on each non-empty emission, since
                    // SubjectsAdapter holds an immutable list.
                    binding!!.recyclerSubjects.adapter = SubjectsAdapter(items)
                } else {
                    binding!!.textEmpty.visibility = View.VISIBLE
                    // The previous adapter stays attached but hidden, so the old rows reappear
                    // only if a later emission sets a new one.
                    binding!!.recyclerSubjects.visibility = View.GONE
                }
            }
        }
    }
}
