package com.elnolio.ai.zimsec

import android.app.Application
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.elnolio.ai.zimsec.core.DateGuardCore

class ZEXAApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        
        // Ensure the GMS security provider is installed on older devices
        try {
            // Failure is only logged, and startup continues with whatever security provider the
            // device already has.
            ProviderInstaller.installIfNeeded(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Initialize Secure Date Guard
        DateGuardCore.init(this)

        // Configure Firestore for offline persistence
        val firestore = FirebaseFirestore.getInstance()
        val settings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true)
            .build()
        // Firestore accepts settings only before any other Firestore call, so they are applied
        // during application startup.
        firestore.firestoreSettings = settings
    }
}
