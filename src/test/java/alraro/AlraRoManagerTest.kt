/*
 * Robolectric tests that run AlraRoManager against a MockWebServer and check the domain lists it
 * reads from remote config and from a JSON URL, its manifest getters and its JSON helpers.
 * fetchDomains serves one remote-config response, then runs init and fetchRemoteConfig, and the
 * getters then read what was stored. The tests share the DomainConfigStore singleton and a server
 * that is closed after each test.
 */
package alraro

import android.content.Context
import android.content.ContextWrapper
import example.HostExample.Companion.await
import expo.modules.kotlin.Promise
import java.io.IOException
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlraRoManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun close() = server.close()

    private val config = """{"apiDomains":["http://api.test"],"otaDomains":"not a list"}"""

    /** Serves [domains] as the remote-config value Domains and fetches it as the app does. */
    private fun fetchDomains(domains: String) {
        // The started check lets one test call fetchDomains three times on the same fixed port.
        if (!server.started) server.start(8091)
        server.enqueue(MockResponse(body = JSONObject().put("Domains", domains).toString()))
        // init runs before each fetch.
        AlraRoManager.init(context, 0)
        val fetched = Promise()
        AlraRoManager.fetchRemoteConfig { fetched.resolve(it) }
        // await blocks until the fetch callback resolves the promise, and the fetch must report
        // true.
        assertEquals(true, await(fetched))
    }

    @Test
    fun getDomainListDecryptsWithShortNameElseWithDefault() {
        // Keyed with "alraro", the name getShortName returns. The non-list otaDomains gives an
        // empty list, and the store keeps the decrypted JSON.
        fetchDomains(encrypt(config, "alraro"))
        assertEquals(listOf("http://api.test"), AlraRoManager.getApiDomains(context))
        assertEquals(emptyList<String>(), AlraRoManager.getOtaDomains(context))
        assertEquals(JSONObject(config).toString(), DomainConfigStore.getInstance(context).getConfigJson().toString())

        fetchDomains(encrypt(config, "default"))
        assertEquals(listOf("http://api.test"), AlraRoManager.getDomainList(context, "apiDomains"))

        // With neither the short name nor "default" as key, getApiDomains throws JSONException,
        // which the empty catch accepts.
        fetchDomains(encrypt(config, "another app"))
        try {
            AlraRoManager.getApiDomains(context)
            throw AssertionError("no exception")
        } catch (e: JSONException) {
        }
    }

    @Test
    fun fetchDomainsSuspendTakesTheShortNameEntryElseDefault() {
        server.start()
        // githubUrl points fetchDomainsSuspend at this server instead of the fixed URL.
        DomainConfigStore.getInstance(context).setConfigJson(JSONObject().put("githubUrl", server.url("/domains.json")))
        val own = """{"otaDomains":["http://ota.own"],"apiDomains":["http://api.own"]}"""
        val shared = """{"otaDomains":["http://ota.shared"]}"""
        // The "AlRaRo" entry is taken over "default", even though its case differs from the short
        // name "alraro".
        server.enqueue(MockResponse(body = JSONObject().put("default", encrypt(shared, "default")).put("AlRaRo", encrypt(own, "AlRaRo")).toString()))
        // With only "default" usable, OTA domains come from the shared entry, and API domains are
        // empty because shared has no apiDomains.
        server.enqueue(MockResponse(body = JSONObject().put("default", encrypt(shared, "default")).put("other", "x").toString()))
        // A 500 reply gives two empty lists rather than an exception.
        server.enqueue(MockResponse(code = 500, body = "error"))

        runBlocking {
            assertEquals(Pair(listOf("http://ota.own"), listOf("http://api.own")), AlraRoManager.fetchDomainsSuspend(context))
            assertEquals(Pair(listOf("http://ota.shared"), emptyList<String>()), AlraRoManager.fetchDomainsSuspend(context))
            assertEquals(Pair(emptyList<String>(), emptyList<String>()), AlraRoManager.fetchDomainsSuspend(context))
        }

        // With no githubUrl stored, the fixed URL is requested; the proxy selector sees it and sends
        // it to the server, whose error yields two empty lists.
        DomainConfigStore.getInstance(context).setConfigJson(JSONObject())
        server.enqueue(MockResponse(code = 500))
        val requested = mutableListOf<URI>()
        val proxySelector = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Records each requested URI and routes the connection to the mock server, so no real
            // host is contacted.
            override fun select(uri: URI) = listOf(server.proxyAddress).also { requested += uri }
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        try {
            assertEquals(Pair(emptyList<String>(), emptyList<String>()), runBlocking { AlraRoManager.fetchDomainsSuspend(context) })
        } finally {
            // Restoring the default selector keeps later tests from being routed to this server.
            ProxySelector.setDefault(proxySelector)
        }
        // This shows the request without githubUrl went to the fixed GitHub raw-content host.
        assertEquals("raw.githubusercontent.com", requested.first().host)
    }

    @Test
    fun manifestGettersAndJsonChecks() {
        assertEquals("alraro", AlraRoManager.getShortName(context))
        // These values come from the test app's own app.config.
        assertEquals("http://localhost:8093/api", AlraRoManager.getApiUrl(context))
        assertEquals("http://localhost:8092/manifest", AlraRoManager.getUpdatesUrl(context))
        // With no extra section, the short name and API URL fall back to empty strings, and with
        // no updates section, the updates URL does too.
        val noExtra = withManifest("""{"updates":{}}""")
        assertEquals("", AlraRoManager.getShortName(noExtra))
        assertEquals("", AlraRoManager.getApiUrl(noExtra))
        assertEquals("", AlraRoManager.getUpdatesUrl(withManifest("{}")))

        // Surrounding whitespace and top-level arrays both count as valid JSON.
        assertTrue(AlraRoManager.isValidJson(""" {"a":1} """))
        assertTrue(AlraRoManager.isValidJson("[1,2]"))
        assertFalse(AlraRoManager.isValidJson("{not json}"))
        assertFalse(AlraRoManager.isValidJson("plain text"))

        // A non-array apiDomains ("b") gives an empty list, not a one-item list.
        assertEquals(Pair(listOf("a"), emptyList<String>()), AlraRoManager.parseDomains(JSONObject("""{"otaDomains":["a"],"apiDomains":"b"}""")))
    }

    /** The app's context, with [manifest] as its app.config. */
    private fun withManifest(manifest: String): Context = object : ContextWrapper(context) {
        override fun getClassLoader() = object : ClassLoader(context.classLoader) {
            // Returns the given manifest for every resource name, so the getters read it in place
            // of the app's app.config.
            override fun getResourceAsStream(name: String) = manifest.byteInputStream()
        }
    }
}
