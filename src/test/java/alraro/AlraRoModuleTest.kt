/*
 * Drives AlraRoModule through ModuleHolder as the app's JavaScript would. When no remote-config
 * server answers, refresh first falls back to the backup at the stored githubUrl. It then takes
 * the lists from remote config, and inside the fetch interval it sends nothing.
 */
package alraro

import example.HostExample.Companion.await
import expo.modules.kotlin.ModuleHolder
import java.time.Duration
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AlraRoModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val host = ModuleHolder(AlraRoModule(), context)

    private fun call(name: String, vararg args: Any?) = await(host.call(name, args.toList()))

    @Test
    fun refreshFillsDomainListsFromBackupOfflineThenFromRemoteConfig() {
        val live = domainServer()
        val dead = "http://127.0.0.2:1"
        val backup = MockWebServer().apply { start() }
        val backupConfig = JSONObject().put("apiDomains", JSONArray(listOf(live.origin())))
        backup.enqueue(MockResponse(body = JSONObject().put("default", encrypt(backupConfig.toString(), "default")).toString()))
        // A launch before this one stored the backup URL.
        DomainConfigStore.getInstance(context).setConfigJson(JSONObject().put("githubUrl", backup.url("/domains.json")))

        call("init", 30)
        // No remote-config server answers: the lists come from the backup.
        assertEquals(false, call("refresh"))
        assertEquals(listOf(live.origin()), call("getApiDomain"))
        assertEquals(emptyList<String>(), call("getOtaDomain"))

        MockWebServer().use { remote ->
            remote.start(8091)
            val config = JSONObject()
                .put("apiDomains", JSONArray(listOf(dead, live.origin())))
                .put("otaDomains", JSONArray(listOf("$dead/ota")))
            remote.enqueue(MockResponse(body = JSONObject().put("Domains", encrypt(config.toString(), "alraro")).toString()))
            assertEquals(true, call("refresh"))
            // Probing puts the answering origin first, so [dead, live] comes back as [live, dead].
            assertEquals(listOf(live.origin(), dead), call("getApiDomain"))
            // No OTA domain answers, so the list keeps its single entry.
            assertEquals(listOf("$dead/ota"), call("getOtaDomain"))

            // Within the 30 s fetch interval no request is made.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
            assertEquals(true, call("refresh"))
            assertEquals(1, remote.requestCount)
        }
        // Once remote config had succeeded, the backup was not read again.
        assertEquals(1, backup.requestCount)
    }
}
