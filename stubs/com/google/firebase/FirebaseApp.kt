// Stand-in for the Firebase core SDK (FirebaseApp, FirebaseOptions): named apps over one in-memory "cloud project".
// Every app has its own sign-in state; all apps share one account store, one Firestore database and one storage.
// initializeApp(ctx) (the default app, called by Application.onCreate) starts a fresh, empty world.
package com.google.firebase

import android.content.Context
import java.io.File

class FirebaseOptions internal constructor()

class FirebaseApp private constructor(internal val name: String, val options: FirebaseOptions) {
    // Per-app services (e.g. this app's FirebaseAuth).
    internal val components = HashMap<String, Any>()

    companion object {
        private const val DEFAULT = "[DEFAULT]"
        private val apps = LinkedHashMap<String, FirebaseApp>()
        // Services shared by all apps: account store, database, storage.
        private val world = HashMap<String, Any>()
        @Volatile internal var context: Context? = null

        @JvmStatic fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        @JvmStatic fun initializeApp(context: Context): FirebaseApp? = synchronized(apps) {
            // This clears every app and all shared data, while Firebase instead returns the
            // default app that already exists.
            apps.clear()
            world.clear()
            this.context = context.applicationContext ?: context
            File(context.filesDir, "storage").deleteRecursively()
            FirebaseApp(DEFAULT, FirebaseOptions()).also { apps[DEFAULT] = it }
        }

        @JvmStatic fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp = synchronized(apps) {
            check(name !in apps) { "FirebaseApp name $name already exists!" }
            if (this.context == null) this.context = context.applicationContext ?: context
            FirebaseApp(name, options).also { apps[name] = it }
        }

        @JvmStatic fun getInstance(): FirebaseApp = synchronized(apps) {
            apps[DEFAULT] ?: throw IllegalStateException(
                "Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.")
        }

        @JvmStatic fun getInstance(name: String): FirebaseApp = synchronized(apps) {
            apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
        }

        @Suppress("UNCHECKED_CAST")
        internal fun <T : Any> shared(key: String, make: () -> T): T = synchronized(apps) { world.getOrPut(key, make) as T }
    }
}

private val idChars = ('A'..'Z') + ('a'..'z') + ('0'..'9')

internal fun randomId(length: Int): String = (1..length).map { idChars.random() }.joinToString("")
