/*
 * Shows a list of language models and lets the user download, delete or pick one, with the larger
 * model locked behind a premium flag. onCreate builds the view binding by hand and fills the
 * shared models list. It marks each card from what is on disk or in the app assets, then attaches
 * ModelAdapter and starts two coroutines. One reads the premium flag once; the other keeps card
 * status and progress in step with ModelDownloader.progressMap. Both mutate the models,
 * premiumUnlocked and selectedModel fields that ModelAdapter reads when it binds each row.
 */
package com.elnolio.aioffline.ui

import databinding.ActivityModelSelectionBinding
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.elnolio.aioffline.R
import com.elnolio.aioffline.data.ModelDownloader
import com.elnolio.aioffline.data.PreferenceManager
import app.callbacks.ActionClickListener
import app.callbacks.DownloadStatus
import app.callbacks.FormClickListener
import app.callbacks.ModelActionListener
import app.callbacks.ModelCard
import app.callbacks.ModelSelectionCallback
import app.callbacks.ScreenClickListener
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ModelSelectionActivity : AppCompatActivity() {

    lateinit var binding: ActivityModelSelectionBinding
    lateinit var adapter: ModelAdapter
    val models = ArrayList<ModelCard>()
    /**
     * Set to the last card found downloaded, either at startup or when a download reaches 100; it
     * stays null if none is.
     */
    var selectedModel: ModelDownloader.ModelInfo? = null
    lateinit var preferenceManager: PreferenceManager
    /**
     * Read by ModelAdapter.onBindViewHolder to decide whether premium rows are usable; it starts
     * false until the preference arrives.
     */
    var premiumUnlocked = false

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager = PreferenceManager(this)

        // Inflate the layout and bind its required child views
        val rootView = layoutInflater.inflate(R.layout.activity_model_selection, null, false)
        // Each required child is looked up by ID and a missing one fails fast with its resource
        // name, before the binding is assembled from them.
        val button = ViewBindings.findChildViewById<MaterialButton>(rootView, R.id.button)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.button))
        val button1 = ViewBindings.findChildViewById<MaterialButton>(rootView, R.id.button1)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.button1))
        val recyclerView = ViewBindings.findChildViewById<RecyclerView>(rootView, R.id.recyclerView)
            ?: throw NullPointerException("Missing required view with ID: " + rootView.resources.getResourceName(R.id.recyclerView))
        val layout = rootView as CoordinatorLayout
        binding = ActivityModelSelectionBinding(layout, button, button1, recyclerView)
        setContentView(layout)

        // Check premium status
        lifecycleScope.launch {
            // first() takes only the current premium value, so a later change to the preference is
            // not picked up while this screen is open.
            premiumUnlocked = preferenceManager.isPremium().first()
            // The value may arrive before the adapter is assigned below; the check avoids touching
            // an uninitialized lateinit, and the adapter then binds with the fresh value anyway.
            if (::adapter.isInitialized) {
                adapter.notifyDataSetChanged()
            }
        }

        // Cleared first so the list holds exactly these two cards, in this order, which fixes the
        // adapter positions used by notifyItemChanged.
        models.clear()
        models.add(ModelCard("ZEXA 3 - 0.6B", "0.6B", "480MB", 480, "Fast", ModelDownloader.MODEL_0_5B))
        models.add(ModelCard("ZEXA 3 - 1.7B", "1.7B", "1.3GB", 1280, "Balanced", ModelDownloader.MODEL_1_5B))

        models.forEach { card ->
            val modelFile = ModelDownloader.getModelFile(this, card.modelInfo)
            // A file counts as downloaded once it reaches 90% of the expected size; with
            // expectedSizeMB of 480 that is 480 * 1048576 * 9 / 10 = 452,984,832 bytes.
            val isDownloaded = modelFile.exists() && modelFile.length() >= card.modelInfo.expectedSizeMB * 1024L * 1024 * 9/10
            
            // Check if model is available in assets
            var isInAssets = false
            // Opening and immediately closing the asset only tests that it exists; any exception
            // means it is not bundled.
            try {
                assets.open(card.modelInfo.fileName).use { }
                isInAssets = true
            } catch (e: Exception) {
                isInAssets = false
            }

            // A downloaded file takes precedence over a bundled asset; if neither holds, the card
            // keeps the status ModelCard gave it.
            if (isDownloaded) {
                card.status = DownloadStatus.DOWNLOADED
                selectedModel = card.modelInfo
                binding.continueButton.isEnabled = true
            } else if (isInAssets) {
                card.status = DownloadStatus.AVAILABLE
            }
        }

        // The adapter shares this same models list, so status changes made here show up on the
        // next bind.
        adapter = ModelAdapter(models, ModelSelectionCallback(this, 0))
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter

        binding.button1.setOnClickListener(FormClickListener(this, 3))
        binding.button.setOnClickListener(ActionClickListener(this, 3))

        lifecycleScope.launch {
            // Launched after the adapter is assigned, so notifyItemChanged below always has an
            // adapter to call.
            ModelDownloader.progressMap.collect { progressMap ->
                models.forEachIndexed { index, model ->
                    val progress = progressMap[model.modelInfo.fileName]
                    if (progress != null) {
                        // 0 to 99 is in progress, 100 is complete and selects the model, and -1
                        // only reverts a card that was downloading; any other value leaves the
                        // card as it was but still rebinds it.
                        when {
                            progress in 0..99 -> {
                                model.status = DownloadStatus.DOWNLOADING
                                model.progress = progress
                            }
                            progress == 100 -> {
                                model.status = DownloadStatus.DOWNLOADED
                                model.progress = 100
                                selectedModel = model.modelInfo
                                binding.continueButton.isEnabled = true
                            }
                            progress == -1 && model.status == DownloadStatus.DOWNLOADING -> {
                                model.status = DownloadStatus.AVAILABLE
                            }
                        }
                        // Only cards with an entry in the map are rebound, one row at a time,
                        // instead of the whole list.
                        adapter.notifyItemChanged(index)
                    }
                }
            }
        }
    }

    /**
     * Declared inner so binding can read the activity's premiumUnlocked flag and pass the activity
     * to click listeners.
     */
    inner class ModelAdapter(
        val models: ArrayList<ModelCard>,
        val clickListener: ModelSelectionCallback
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_model, parent, false)
            return ModelViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as ModelViewHolder
            val model = models[position]
            // The premium check goes by the display name, so any card whose name contains "1.7B"
            // is gated.
            val isPremiumModel = model.name.contains("1.7B")
            val canUse = !isPremiumModel || premiumUnlocked

            // A premium row reads "name (Premium Only)" while locked and "name (Premium)" once
            // unlocked; other rows show the plain name.
            vh.nameText.text = if (isPremiumModel && !premiumUnlocked) 
                "${model.name} (Premium Only)" 
            else 
                if (isPremiumModel) "${model.name} (Premium)" else model.name

            // Update UI based on premium status
            if (!canUse) {
                vh.nameText.setTextColor(Color.parseColor("#94A3B8"))
                vh.actionButton.alpha = 0.5f
                vh.actionButton.setBackgroundResource(android.R.drawable.ic_lock_lock)
                // A locked row's button gets a different listener and a lock icon instead of the
                // per-model action.
                vh.actionButton.setOnClickListener(ScreenClickListener(this@ModelSelectionActivity, 1))
            } else {
                vh.nameText.setTextColor(Color.parseColor("#0369A1"))
                vh.nameText.alpha = 1f
                vh.actionButton.isEnabled = true
                vh.actionButton.alpha = 1f
                // The icon follows status: AVAILABLE shows download, DOWNLOADED shows delete, and
                // every other status, including DOWNLOADING, shows cancel.
                vh.actionButton.setBackgroundResource(when (model.status) {
                    DownloadStatus.AVAILABLE -> android.R.drawable.stat_sys_download
                    DownloadStatus.DOWNLOADED -> android.R.drawable.ic_menu_delete
                    else -> android.R.drawable.ic_menu_close_clear_cancel
                })
                vh.actionButton.setOnClickListener(ModelActionListener(0, this, model))
            }

            // Progress views are shown only while downloading, so recycled rows do not keep a
            // stale bar.
            vh.progressBar.visibility = if (model.status == DownloadStatus.DOWNLOADING) 
                View.VISIBLE else View.GONE
            vh.percentText.visibility = if (model.status == DownloadStatus.DOWNLOADING) 
                View.VISIBLE else View.GONE
            // The safe cast leaves the bar untouched if the layout's progressBar is not a
            // LinearProgressIndicator.
            if (model.status == DownloadStatus.DOWNLOADING) {
                (vh.progressBar as? LinearProgressIndicator)?.progress = model.progress
            }
            // The percent text is always set, but it is visible only while downloading.
            vh.percentText.text = "${model.progress}%"
            vh.paramsText.text = model.params
            vh.sizeText.text = model.sizeLabel
            vh.speedText.text = model.speed
        }

        override fun getItemCount() = models.size

        /**
         * Child views are found once per holder, and each rebind reuses them.
         */
        inner class ModelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameText: TextView = itemView.findViewById(R.id.modelName)
            val actionButton: Button = itemView.findViewById(R.id.actionButton)
            val progressBar: View = itemView.findViewById(R.id.progressBar)
            val percentText: TextView = itemView.findViewById(R.id.progressPercent)
            val paramsText: TextView = itemView.findViewById(R.id.modelParams)
            val sizeText: TextView = itemView.findViewById(R.id.modelSize)
            val speedText: TextView = itemView.findViewById(R.id.modelSpeed)
        }
    }
}
