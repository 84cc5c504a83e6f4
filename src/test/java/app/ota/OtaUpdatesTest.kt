/*
 * Runs OtaUpdates.runStartupProcedure against an update server set by setUpdateUrl, with one
 * queued response per request, and checks each UpdateResult. The cases are a download then no
 * update, a rollback, errors tagged with the stage that failed, a manifest timeout, and a config
 * override. A run checks the manifest first and fetches the bundle only when the check finds an
 * update.
 */
package app.ota

import android.content.Context
import android.net.Uri
import expo.modules.updates.e_2
import java.time.Instant
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OtaUpdatesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        OtaUpdates.setUpdateUrl(context, server.url("/manifest").toString())
    }

    @After
    fun close() = server.close()

    private fun run() = runBlocking { OtaUpdates.runStartupProcedure(context) }

    /**
     * launchAsset points back at this server, so a fetch asks for /<id>.bundle.
     */
    private fun manifest(id: String) =
        JSONObject().put("id", id).put("launchAsset", JSONObject().put("url", server.url("/$id.bundle"))).toString()

    @Test
    fun updateIsDownloadedThenNoUpdate() {
        server.enqueue(MockResponse(body = manifest("u1")))
        server.enqueue(MockResponse(body = "bundle"))
        server.enqueue(MockResponse(body = manifest("u1")))
        server.enqueue(MockResponse(code = 204))

        assertEquals(UpdateResult.UpdateDownloaded(JSONObject(manifest("u1")).toString()), run())
        // The same id is now recorded as in use, so the second run stops at the check.
        assertEquals(UpdateResult.NoUpdate("updateAlreadyInUse"), run())
        // A 204 answer means no update on the server.
        assertEquals(UpdateResult.NoUpdate("noUpdateOnServer"), run())
        assertEquals(listOf("/manifest", "/u1.bundle", "/manifest", "/manifest"), List(4) { server.takeRequest().target })
    }

    @Test
    fun checkOutcomes() {
        server.enqueue(MockResponse(body = """{"type":"rollBackToEmbedded","commitTime":"2026-01-02T03:04:05Z"}"""))
        server.enqueue(MockResponse(code = 500))

        // rollBackToEmbedded ends the run at the check, with commitTime parsed as an instant.
        assertEquals(UpdateResult.RollBackToEmbedded(UpdateResult.Stage.CHECK, Date.from(Instant.parse("2026-01-02T03:04:05Z"))), run())
        // HTTP 500 on the manifest fails the check.
        assertEquals(UpdateResult.Stage.CHECK, (run() as UpdateResult.Error).stage)
    }

    @Test
    fun fetchErrorIsAnErrorAtFetch() {
        server.enqueue(MockResponse(body = manifest("u2")))
        server.enqueue(MockResponse(code = 404))

        // The manifest passes the check, so the 404 on the bundle fails the fetch.
        assertEquals(UpdateResult.Stage.FETCH, (run() as UpdateResult.Error).stage)
    }

    @Test
    fun checkThatOutlastsTheManifestTimeoutIsAnErrorAtCheck() {
        // app.config sets extra.otaUpdateTimeout to 5000 ms.
        server.enqueue(MockResponse.Builder().body(manifest("u3")).headersDelay(8, TimeUnit.SECONDS).build())

        // The 8 s header delay outlasts that limit, and the cancellation comes back as an Error
        // rather than being thrown.
        val result = run() as UpdateResult.Error
        assertEquals(UpdateResult.Stage.CHECK, result.stage)
        assertTrue(result.error is TimeoutCancellationException)
    }

    @Test
    fun configOverrideSendsTheNextRunToItsUrlAndNullRemovesIt() {
        MockWebServer().use { other ->
            other.start()
            other.enqueue(MockResponse(code = 204))
            // The override brings its own URL and headers, and the next run uses them in place of
            // setUpdateUrl's address.
            OtaUpdates.setConfigOverride(context, e_2(Uri.parse(other.url("/next").toString()), mapOf("expo-channel-name" to "beta")))

            assertEquals(UpdateResult.NoUpdate("noUpdateOnServer"), run())
            assertEquals("beta", other.takeRequest().headers["expo-channel-name"])
            // The default server got no request.
            assertEquals(0, server.requestCount)
        }
        OtaUpdates.setConfigOverride(context, null)
        assertFalse(context.getSharedPreferences("dev.expo.updates.prefs", Context.MODE_PRIVATE).contains("updatesConfigOverride"))
    }
}
