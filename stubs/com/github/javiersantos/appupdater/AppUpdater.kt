// Stand-in for the AppUpdater library (not served), with the members MainActivity calls. The store
// is not rebuilt: the latest version it reports comes from the system property
// appupdater.latestVersion (unset: nothing newer). A newer version than the manifest's versionName
// shows the update-available text; the display is a Toast for every Display value.
package com.github.javiersantos.appupdater

import android.content.Context
import android.widget.Toast
import com.github.javiersantos.appupdater.enums.Display
import com.github.javiersantos.appupdater.enums.UpdateFrom

class AppUpdater(private val context: Context) {
    private var contentOnUpdateAvailable = ""

    /** Every display is a Toast here. */
    @Suppress("UNUSED_PARAMETER")
    fun setDisplay(display: Display) = this

    /** The one store is the setting read in start. */
    @Suppress("UNUSED_PARAMETER")
    fun setUpdateFrom(updateFrom: UpdateFrom) = this

    fun setContentOnUpdateAvailable(content: String) = apply { contentOnUpdateAvailable = content }

    /** The app asks for no "up to date" display, so this text is never shown. */
    @Suppress("UNUSED_PARAMETER")
    fun setContentOnUpdateNotAvailable(content: String) = this

    fun start() {
        val latest = System.getProperty(LATEST_VERSION_PROPERTY) ?: return
        val installed = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: return
        if (isNewer(latest, installed)) {
            Toast.makeText(context, contentOnUpdateAvailable, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        const val LATEST_VERSION_PROPERTY = "appupdater.latestVersion"

        /**
         * Compares dotted versions part by part as numbers; a missing part counts as 0.
         */
        internal fun isNewer(latest: String, installed: String): Boolean {
            val a = latest.split('.').map { it.trim().toIntOrNull() ?: 0 }
            val b = installed.split('.').map { it.trim().toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(a.size, b.size)) {
                val x = a.getOrElse(i) { 0 }
                val y = b.getOrElse(i) { 0 }
                if (x != y) return x > y
            }
            return false
        }
    }
}
