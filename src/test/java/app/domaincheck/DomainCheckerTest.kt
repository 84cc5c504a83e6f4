/*
 * Checks DomainChecker against local servers: checkDomains moves the first domain that answers
 * into firstOK and keeps the rest, and probeDomain classifies each answer as a ProbeResult.
 */
package app.domaincheck

import alraro.DomainStatus
import alraro.domainServer
import alraro.origin
import app.domaincheck.DomainChecker.ProbeResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DomainCheckerTest {
    @Test
    fun checkDomainsPutsTheDomainThatAnswersFirst() = runBlocking {
        val live = domainServer()
        val dead = "http://127.0.0.2:1"
        assertEquals(DomainStatus(live.origin(), listOf(dead)), DomainChecker.checkDomains(listOf(dead, live.origin())))
        // With no domain answering, firstOK is null and every input stays in availableDomains.
        assertEquals(DomainStatus(null, listOf(dead)), DomainChecker.checkDomains(listOf(dead)))
        assertEquals(DomainStatus(null, emptyList()), DomainChecker.checkDomains(emptyList()))
    }

    @Test
    fun probeDomainClassifiesAnswers() = runBlocking {
        assertEquals(ProbeResult.OK, DomainChecker.probeDomain(domainServer().url("/path").toString()))
        assertEquals(ProbeResult.HTTP_ERROR, DomainChecker.probeDomain(domainServer(code = 503).origin()))
        assertEquals(ProbeResult.EMPTY_RESPONSE, DomainChecker.probeDomain(domainServer(body = "").origin()))
        assertEquals(ProbeResult.DNS_FAIL, DomainChecker.probeDomain("http://127.0.0.1:8080"))
        assertEquals("http://127.0.0.2:8080", DomainChecker.toOrigin("http://127.0.0.2:8080/a/b?c=d"))
        // The https default port 443 is dropped along with the path.
        assertEquals("https://example.test", DomainChecker.toOrigin("https://example.test:443/a"))
    }
}
