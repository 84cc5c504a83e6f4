package app.domaincheck

import android.util.Log
import alraro.DomainStatus
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel

object DomainChecker {

    enum class ProbeResult {
        OK,
        DNS_FAIL,
        HTTP_ERROR,
        BLOCK_PAGE,
        INVALID_FORMAT,
        EMPTY_RESPONSE,
        TIMEOUT,
        UNKNOWN_ERROR
    }

    private fun classifyResponse(code: Int, body: String?): ProbeResult {
        // Redirects are followed, so a 3xx code only gets here when HttpURLConnection does not
        // follow it, for example a switch between http and https. It still counts as reachable.
        return if (code in 200..399) {
            if (body.isNullOrBlank()) ProbeResult.EMPTY_RESPONSE else ProbeResult.OK
        } else {
            ProbeResult.HTTP_ERROR
        }
    }

    // Probes the domain `total` times; OK when at least half of the probes succeed.
    // A timeout propagates to the caller.
    private suspend fun checkWithTimeout(domain: String, total: Int): ProbeResult  {

        return try {
            // The 3500 ms budget covers every probe in sequence, each of which can spend up to
            // 1500 ms on DNS plus 1500 ms each on connect and read.
            withTimeout(3500) {
                var successCount = 0
                var lastResult: ProbeResult = ProbeResult.UNKNOWN_ERROR

                repeat(total) {
                    val result = probeDomain(domain)

                    lastResult = result

                    if (result == ProbeResult.OK) {
                        successCount++
                    }
                }

                // Integer division sets the bar: 2 probes need 1 success, 3 probes also need 1, 4
                // need 2.
                if (successCount >= total / 2) {
                    ProbeResult.OK
                } else {
                    // Below the bar, the result of the final probe is reported, not the most
                    // common one.
                    lastResult

                }
            }
        } catch (e: CancellationException) {
            throw e

        } catch (e: Throwable) {
            ProbeResult.UNKNOWN_ERROR

        }
    }

    suspend fun probeDomain(domain: String): ProbeResult = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val url = URL(domain)
            val host = url.host

            // Whether the host is an IPv4 literal
            val isIp = Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(host)
            if (!resolveWithTimeout(host)) {
                return@withContext ProbeResult.DNS_FAIL
            }

            val target = when {

                // If it's a valid IPv4, do not change it
                isIp -> domain
                // If it's a valid IPv6, do not change it
                host.contains(":") && !domain.startsWith("http") -> domain
                // else reduce to scheme, host and port
                else -> toOrigin(domain)
            }

            Log.e("Domain test:", target)

            conn = (URL(target).openConnection() as HttpURLConnection).apply {
                connectTimeout = 1500
                readTimeout = 1500
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "Mozilla/5.0 MobileApp")
                doInput = true
            }

            val code = conn.responseCode

            // errorStream can be null. The body is then null, but a code outside 200..399 is
            // HTTP_ERROR regardless.
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream
            val body = stream?.use { BufferedReader(InputStreamReader(it)).use { reader -> reader.readText() } }

            classifyResponse(code, body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SocketTimeoutException) {
            ProbeResult.TIMEOUT

        } catch (e: UnknownHostException) {
            ProbeResult.DNS_FAIL

        } catch (e: SSLHandshakeException) {
            ProbeResult.HTTP_ERROR

        } catch (e: Exception) {
            ProbeResult.UNKNOWN_ERROR
        } finally {
            conn?.disconnect()
        }
    }
    fun toOrigin(url: String): String {
        val u = URL(url)
        val portPart =
            if (u.port == -1 || u.port == u.defaultPort) "" else ":${u.port}"
        return "${u.protocol}://${u.host}$portPart"
    }

    suspend fun checkDomains(domains: List<String>, probeTimes: Int = 2): DomainStatus = coroutineScope {
        Log.i("Domain test start!", domains.toString())
        if (domains.isEmpty()) {
            Log.w("AlraRoManager", "getDomainsStatus: domain list is empty")
            return@coroutineScope DomainStatus(null, emptyList())
        }

        // Unlimited capacity means send never suspends, so each probe coroutine finishes as soon
        // as its check is done.
        val channel = Channel<Pair<String, ProbeResult>>(Channel.UNLIMITED)

        // Probe each domain concurrently on the IO dispatcher
        domains.forEach { domain ->
            launch(Dispatchers.IO) {
                val domainResult = try {
                    Log.i("Domain test ready!", domain)
                    checkWithTimeout(domain, probeTimes)
                } catch (_: TimeoutCancellationException) {
                    Log.w("Domain test", "Timeout hit for $domain")
                    ProbeResult.TIMEOUT
                } catch (_: Throwable) {
                    ProbeResult.UNKNOWN_ERROR
                }
                channel.send(domain to domainResult)
            }
        }

        val results = mutableMapOf<String, ProbeResult>()

        // The first OK taken from the channel is the fastest domain to finish, not the earliest in
        // the list.
        var firstOK: String? = null

        // Exactly one result arrives per launched coroutine, duplicates included, so receiving
        // domains.size times never waits forever.
        repeat(domains.size) {
            val (domain, domainResult) = channel.receive()
            results[domain] = domainResult
            if (firstOK == null && domainResult == ProbeResult.OK) {
                Log.i("Domain first!", domain)
                firstOK = domain
            }
        }
        Log.i("Domain test done!", firstOK.toString())

        channel.close()

        // All other domains are listed whatever their result; duplicate inputs collapse to one map
        // entry.
        val availableDomains = results.filterKeys { it != firstOK }.keys.toList()

        DomainStatus(firstOK, availableDomains)
    }

    suspend fun resolveWithTimeout(host: String, timeout: Long = 1500): Boolean = withContext(Dispatchers.IO) {
        try {
            withTimeout(timeout) {
                val inetAddress = InetAddress.getByName(host)
                return@withTimeout inetAddress.hostAddress != "0.0.0.0" && inetAddress.hostAddress != "127.0.0.1"
            }
        } catch (_: Exception) {
            false
        }
    }
}
