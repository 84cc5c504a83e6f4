// Stand-in for expo-updates (no registry serves it), under the names the app calls. f_2.b(context)
// builds the updates controller and runs its startup procedure, f_2.a() returns it; the static
// fields b (the controller) and c (the configuration its startup read) are what a reset clears.
// The update server's answers are described in the README.
package expo.modules.updates

import android.content.Context
import android.net.Uri
import android.os.Bundle
import constants.ConstantsModule
import events.StartupListener
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.time.Instant
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.coroutines.executeAsync
import org.json.JSONObject
import state.StartupContext

class f_2 {
    companion object {
        @JvmField var b: UpdatesController? = null
        @JvmField var c: e_2? = null

        @JvmStatic
        @Synchronized
        fun b(context: Context) {
            if (b != null) return
            val controller = UpdatesController(context.applicationContext)
            c = controller.start()
            b = controller
        }

        @JvmStatic
        fun a(): UpdatesController = b ?: throw IllegalStateException("f_2.b(context) was not called")
    }
}

class UpdatesController(private val context: Context) {
    private val events = StartupEvents()
    private val prefs = context.getSharedPreferences("dev.expo.updates.prefs", Context.MODE_PRIVATE)
    private lateinit var config: e_2
    @Volatile private var found: c_2.a_2? = null

    /** The startup procedure: reads the configuration, the override before the manifest. */
    fun start(): e_2 {
        events.send(running = true)
        val override = prefs.getString("updatesConfigOverride", null)?.let(::JSONObject)
        config = if (override != null) {
            val headers = override.optJSONObject("requestHeaders") ?: JSONObject()
            e_2(Uri.parse(override.getString("updateUrl")), headers.keys().asSequence().associateWith(headers::getString))
        } else {
            val manifest = JSONObject(ConstantsModule(context).getConstants()["manifest"] as String)
            e_2(Uri.parse(manifest.getJSONObject("updates").getString("url")), emptyMap())
        }
        events.send(running = false)
        return config
    }

    fun c() = events

    /** Checks the update server for an update. */
    suspend fun h(): c_2.a_2 {
        val result = try {
            val manifest = get(config.c().toString()).use { if (it.code == 204) null else JSONObject(it.body.string()) }
            when {
                manifest == null -> c_2.a_2.b_2(NoUpdateReason.NO_UPDATE_ON_SERVER)
                manifest.optString("type") == "rollBackToEmbedded" ->
                    c_2.a_2.c_3(Date.from(Instant.parse(manifest.getString("commitTime"))))
                manifest.getString("id") == prefs.getString(UPDATE_ID, null) -> c_2.a_2.b_2(NoUpdateReason.ALREADY_IN_USE)
                else -> c_2.a_2.e_2(Update(manifest))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            c_2.a_2.a_3(e)
        }
        found = result
        return result
    }

    /** Downloads the update that the last check found and records it as the one in use next. */
    suspend fun m(): c_2.b_2 = when (val check = found) {
        is c_2.a_2.e_2 -> try {
            val manifest = check.a().a()
            val bundle = get(manifest.getJSONObject("launchAsset").getString("url")).use { it.body.bytes() }
            File(context.filesDir, "updates").apply { mkdirs() }.resolve(manifest.getString("id")).writeBytes(bundle)
            prefs.edit().putString(UPDATE_ID, manifest.getString("id")).commit()
            c_2.b_2.e_2(check.a())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            c_2.b_2.a_2(e)
        }
        is c_2.a_2.c_3 -> c_2.b_2.c_3
        else -> c_2.b_2.b_3
    }

    private suspend fun get(url: String): Response {
        val response = client.newCall(Request.Builder().url(url).headers(config.b().toHeaders()).build()).executeAsync()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("update server: HTTP ${response.code} for $url")
        }
        return response
    }

    private companion object {
        const val UPDATE_ID = "updateIdInUse"
        val client = OkHttpClient()
    }
}

/** The controller's startup events; a listener registered late is told those it missed. */
class StartupEvents {
    private val listeners = mutableListOf<WeakReference<StartupListener>>()
    private val sent = mutableListOf<Boolean>()

    @Synchronized
    fun a(listener: WeakReference<StartupListener>) {
        listeners += listener
        sent.forEach { tell(listener, it) }
    }

    @Synchronized
    fun send(running: Boolean) {
        sent += running
        listeners.forEach { tell(it, running) }
    }

    private fun tell(listener: WeakReference<StartupListener>, running: Boolean) {
        val values = Bundle().apply { putBoolean("isStartupProcedureRunning", running) }
        listener.get()?.onStartup(StartupContext(values))
    }
}
