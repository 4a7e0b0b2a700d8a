package com.zenrezo.defendzo

import android.app.Application
import com.google.firebase.FirebaseApp

class DefendzoApp : Application() {

    override fun onCreate() {
        super.onCreate()

        // ✅ Initialize Firebase
        FirebaseApp.initializeApp(this)
    }
}
