package example

import alraro.AlraRoModule
import android.os.Looper
import app.ota.OtaUpdates
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.Promise
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does the host's part and no more: creates AlraRoModule with the application context, calls the
 * functions that -Dcalls names ("init 30;refresh;getApiDomain", arguments as JavaScript values)
 * and prints each result; with -Dota=URL it runs the OTA flow as the app does. See the README.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val host = ModuleHolder(AlraRoModule(), context)
        for (call in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
            val words = call.trim().split(Regex("\\s+"))
            val args = JSONArray("[${words.drop(1).joinToString(",")}]")
            val result = runCatching { await(host.call(words[0], List(args.length()) { args.get(it) })) }
            println("${words[0]}: ${result.getOrElse { "error: $it" }}")
        }
        val ota = System.getProperty("ota", "")
        if (ota.isNotBlank()) {
            OtaUpdates.setUpdateUrl(context, ota)
            println("runStartupProcedure: ${runBlocking { OtaUpdates.runStartupProcedure(context) }}")
        }
    }

    companion object {
        /** Lets the main looper run until [promise] settles, at most 30 s, and gives its result. */
        fun await(promise: Promise): Any? {
            var waited = 0
            while (!promise.isSettled) {
                check(waited++ < 3000) { "no answer within 30 s" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            return promise.result()
        }
    }
}
