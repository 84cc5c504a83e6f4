// Stand-in for Firebase Remote Config (no registry serves it). fetch() asks the remote-config
// server that AppSetup names for a JSON object of string values, on a thread of its own, and hands
// back the real gms Task; within the minimum fetch interval of the last successful fetch it makes
// no request and keeps the values it has.
package com.google.firebase.remoteconfig

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import kotlin.concurrent.thread

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds = 12 * 3600L
    }
}

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit) =
    FirebaseRemoteConfigSettings(FirebaseRemoteConfigSettings.Builder().apply(init).minimumFetchIntervalInSeconds)

class FirebaseRemoteConfig private constructor() {
    @Volatile private var settings = remoteConfigSettings {}
    @Volatile private var values = emptyMap<String, String>()
    @Volatile private var lastFetch: Long? = null

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun fetch(): Task<Void?> {
        val source = TaskCompletionSource<Void?>()
        thread {
            try {
                val last = lastFetch
                if (last == null || SystemClock.elapsedRealtime() - last >= settings.minimumFetchIntervalInSeconds * 1000) {
                    val url = serverUrl ?: throw IllegalStateException("AppSetup.initialize was not called")
                    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (!response.isSuccessful) throw IOException("remote config: HTTP ${response.code}")
                        val json = JSONObject(response.body.string())
                        values = json.keys().asSequence().associateWith { json.getString(it) }
                    }
                    lastFetch = SystemClock.elapsedRealtime()
                }
                source.setResult(null)
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    fun getString(key: String): String = values[key] ?: ""

    companion object {
        val instance = FirebaseRemoteConfig()
        @Volatile internal var serverUrl: String? = null
        private val client = OkHttpClient()
    }
}
