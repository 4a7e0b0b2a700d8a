package com.zenrezo.defendzo.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Offers the APK the admin published in settings/app_update {version_code (Long), apk_url} when
 * its version code is above the installed one.
 */
object UpdateManager {

    fun checkAppUpdate(activity: Activity) {
        FirebaseFirestore.getInstance()
            .collection("settings")
            .document("app_update")
            .get()
            .addOnSuccessListener { doc ->
                val latestVersion = doc.getLong("version_code") ?: return@addOnSuccessListener
                val apkUrl = doc.getString("apk_url").orEmpty()
                if (apkUrl.isBlank() || latestVersion <= installedVersionCode(activity)) return@addOnSuccessListener
                // The read may finish after the activity has gone; a dialog on it would fail.
                if (activity.isFinishing || activity.isDestroyed) return@addOnSuccessListener

                AlertDialog.Builder(activity)
                    .setTitle("Update Available")
                    .setMessage("A new version of the app is available. Please update to continue.")
                    .setPositiveButton("Update") { _, _ ->
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
                    }
                    .setNegativeButton("Later", null)
                    .show()
            }
    }

    private fun installedVersionCode(activity: Activity): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }
}
