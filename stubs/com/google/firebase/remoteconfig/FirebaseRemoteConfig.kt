// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which no registry here
// serves; written from how this app calls it. Firebase's config server is not here: its stand-in is
// a key=value file on this machine whose path the system property firebase.remoteconfig.server
// names. Without that property or file, a fetch fails as an offline one does.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.Properties

class FirebaseRemoteConfig private constructor() {
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private var defaults: Map<String, String> = emptyMap()
    private var activated: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /** Completes with true when the fetched values differ from those active before. */
    fun fetchAndActivate(): Task<Boolean> {
        // Every call reads the file anew and never consults the stored settings or their minimum
        // fetch interval, unlike Firebase, which serves cached values within that interval.
        val server = System.getProperty(SERVER_PROPERTY)?.let(::File)
        if (server == null || !server.isFile) {
            return Tasks.forException(IOException("Remote config server unreachable"))
        }
        val fetched = Properties().apply { server.reader().use(::load) }
            .let { values -> values.stringPropertyNames().associateWith(values::getProperty) }
        val changed = fetched != activated
        activated = fetched
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = activated[key] ?: defaults[key] ?: ""

    companion object {
        const val SERVER_PROPERTY = "firebase.remoteconfig.server"

        private val default by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = default
    }
}
