package com.zenrezo.defendzo

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp

/**
 * Provides WorkManager's configuration and initialises Firebase before any activity is created.
 */
class DefendzoApp : Application(), Configuration.Provider {

    override fun onCreate() {
        super.onCreate()

        // ✅ Initialize Firebase
        FirebaseApp.initializeApp(this)
    }

    // WorkManager initialises itself on demand from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
