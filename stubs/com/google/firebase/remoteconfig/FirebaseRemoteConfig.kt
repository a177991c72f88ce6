// Replacement for Firebase Remote Config (firebase-config, not served), with no server: the "remote" values are
// local ones set with setLocalValues (none by default). fetchAndActivate makes the latest local values active,
// at most once per minimum fetch interval; getters read active values first, then the defaults.
package com.google.firebase.remoteconfig

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()
    private var active: Map<String, String> = emptyMap()
    private var minimumFetchIntervalMillis = 12 * 60 * 60 * 1000L
    private var lastFetchAt: Long? = null

    @Synchronized
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        minimumFetchIntervalMillis = settings.minimumFetchIntervalInSeconds * 1000
        return Tasks.forResult(null)
    }

    @Synchronized
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.clear()
        defaults.forEach { (k, v) -> this.defaults[k] = v.toString() }
        return Tasks.forResult(null)
    }

    /** True when this call made changed values active. */
    @Synchronized
    fun fetchAndActivate(): Task<Boolean> {
        val now = SystemClock.elapsedRealtime()
        val last = lastFetchAt
        if (last != null && now - last < minimumFetchIntervalMillis) return Tasks.forResult(false)
        lastFetchAt = now
        val fetched = localValues
        val changed = fetched != active
        active = fetched
        return Tasks.forResult(changed)
    }

    @Synchronized
    fun getString(key: String): String = active[key] ?: defaults[key] ?: ""

    @Synchronized
    fun getKeysByPrefix(prefix: String): Set<String> = (active.keys + defaults.keys).filter { it.startsWith(prefix) }.toSet()

    /** 0 when the key has no value or the value is not a number, as in Firebase. */
    fun getLong(key: String): Long = getString(key).trim().toLongOrNull() ?: 0L

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @Volatile
        private var localValues: Map<String, String> = emptyMap()

        fun getInstance(): FirebaseRemoteConfig = shared

        /** Sets the values the next due fetchAndActivate makes active (the stand-in's "server" side). */
        @JvmStatic
        fun setLocalValues(values: Map<String, Any>) {
            localValues = values.mapValues { it.value.toString() }
        }
    }
}
