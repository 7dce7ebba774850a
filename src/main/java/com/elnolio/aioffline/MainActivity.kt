/*
 * Hosts the main navigation screen behind two clock checks: onCreate shows a plain layout and
 * stops if TimeTamperGuard reports tampering, otherwise it binds the views, installs a WebView
 * client that blocks paynow.co.zw loads, and wires the bottom navigation and toolbar to the
 * NavController. onStart, skipped when onCreate stopped early, copies a premium flag into the
 * zexa_sub preferences that LocalSubscriptionManager reads, closes the app if DateGuardCore
 * reports tampering, and sends signed-out users to AuthActivity.
 */
package com.elnolio.aioffline

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import androidx.viewbinding.ViewBindings
import app.ui.navigation.NavDestinationListener
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.elnolio.ai.zimsec.core.DateGuardCore
import com.elnolio.aioffline.data.PreferenceManager
import databinding.MainBinding
import com.elnolio.aioffline.ui.AuthActivity
import com.elnolio.aioffline.util.TimeTamperGuard
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    lateinit var binding: MainBinding
    private lateinit var preferenceManager: PreferenceManager
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning here leaves auth unassigned, which onStart detects through isInitialized;
        // binding, preferenceManager and navigation also stay unset on this path.
        if (TimeTamperGuard.checkTimeTampering(this)) {
            setContentView(R.layout.main)
            return
        }

        auth = FirebaseAuth.getInstance()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Inflated with a null parent because it becomes the activity's whole content view right
        // after.
        val view = layoutInflater.inflate(R.layout.activity_main, null, false)
        binding = bindMainLayout(view)
        setContentView(binding.root)

        // Initialize the WebView Client to block Paynow redirects
        binding.webView.webViewClient = PaynowRedirectBlocker()

        preferenceManager = PreferenceManager(this)

        // The cast throws if the container does not hold a NavHostFragment.
        val navHostFragment = supportFragmentManager.findFragmentById(
            R.id.nav_host_fragment
        ) as NavHostFragment
        val navController = navHostFragment.navController

        binding.bottomNav.setupWithNavController(navController)
        setSupportActionBar(binding.toolbar)

        navController.addOnDestinationChangedListener(
            NavDestinationListener(this)
        )
    }

    /**
     * Binds the main layout's views, failing with the resource name of the first required view that is missing.
     */
    private fun bindMainLayout(view: View): MainBinding {
        // missingId is moved forward before each lookup so that, when a lookup returns null, it
        // names that view; for example, bottom_nav and nav_host_fragment present with no toolbar
        // leaves it at toolbar.
        var missingId = R.id.bottom_nav
        val bottomNav = ViewBindings.findChildViewById<BottomNavigationView>(view, R.id.bottom_nav)
        if (bottomNav != null) {
            missingId = R.id.nav_host_fragment
            if (ViewBindings.findChildViewById<FragmentContainerView>(view, R.id.nav_host_fragment) != null) {
                val toolbar = ViewBindings.findChildViewById<MaterialToolbar>(view, R.id.toolbar)
                if (toolbar != null) {
                    val webView = ViewBindings.findChildViewById<WebView>(view, R.id.web_view)
                    if (webView != null) {
                        // The nav host container is checked but not kept in the binding, and the
                        // root must be a ConstraintLayout or the cast throws.
                        return MainBinding(view as ConstraintLayout, bottomNav, toolbar, webView)
                    }
                    missingId = R.id.web_view
                } else {
                    missingId = R.id.toolbar
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * WebViewClient that stops the WebView from loading any URL containing paynow.co.zw;
     * all other URLs get the default handling.
     */
    private class PaynowRedirectBlocker : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            
            // The match is a substring test on the full URL, so the domain appearing in a path or
            // query string is blocked too.
            return if (url.contains("paynow.co.zw")) {
                Log.d("PaynowFix", "Intercepted and blocked external window redirect to: $url")
                true // Returning true stops the WebView from loading the URL
            } else {
                super.shouldOverrideUrlLoading(view, request)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (!::auth.isInitialized) return // clock locked: R.layout.main stays

        // Persist a premium status from PreferenceManager into the local subscription prefs
        lifecycleScope.launch {
            try {
                // The coroutine is launched and not awaited, so the checks below go on without
                // waiting for this write; here has_paid is only ever set to true, and any failure
                // is ignored and leaves it unchanged.
                val isPremiumFromPref = preferenceManager.isPremium().first()
                if (isPremiumFromPref) {
                    getSharedPreferences("zexa_sub", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("has_paid", true)
                        .apply()
                }
            } catch (e: Exception) { }
        }

        // Runs on every start, so coming back to the activity repeats the date validation;
        // tampering ends every activity in the task through finishAffinity.
        val result = DateGuardCore.validateAndSync(this)
        if (result.isTampered) {
            Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
            finishAffinity()
            return
        }

        if (result.isHoliday) {
            Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show()
        }

        val currentUser = auth.currentUser
        if (currentUser == null) {
            // NEW_TASK with CLEAR_TASK empties the existing task so Back cannot return here
            // without signing in, and finish also ends this instance.
            val intent = Intent(this, AuthActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            startActivity(intent)
            finish()
        } else {
            Log.d("MainActivity", "Zexa AI dashboard active for user: ${currentUser.uid}")
        }
    }
}
