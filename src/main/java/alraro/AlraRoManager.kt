/*
 * Resolves the app's OTA and API domain lists, preferring an encrypted JSON value from Firebase
 * Remote Config and falling back to a downloaded JSON document when that yields nothing. Both
 * sources are decrypted with CryptoUtil, using either the shortName from the Expo manifest or the
 * "default" key. init sets the minimum fetch interval that fetchRemoteConfig's fetch honours.
 * refreshDomains ties the flow together: it reads the remote lists, falls back to
 * fetchDomainsSuspend, runs each list through DomainChecker and saves the results in DomainStore.
 * DomainConfigStore keeps the last decrypted remote JSON, which getGithubUrl reads back.
 */
package alraro

import android.content.Context
import android.util.Log
import app.domaincheck.DomainChecker
import appsetup.AppSetup
import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings
import constants.ConstantsModule
import expo.modules.nextapp.backupDomain.utils.CryptoUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object AlraRoManager {
    private val defaultKey = "default"
    /**
     * Set only after the first init call, so later calls change nothing, even with a different
     * fetchInterval.
     */
    private var initialized = false
    fun isValidJson(json: String): Boolean {
        return try {
            // This is a cheap shape check before parsing, and the brace only has to appear
            // somewhere. For example, "x{}" passes it, then JSONObject throws and the catch
            // returns false.
            if (json.trim().contains("{") && json.trim().endsWith("}")) {
                JSONObject(json)
            } else if (json.trim().contains("[") && json.trim().endsWith("]")) {
                JSONArray(json)
            } else {
                return false
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    fun getShortName(context: Context): String {
        // Each call builds a fresh ConstantsModule and re-parses the manifest. A missing manifest
        // or "extra" object yields "", and getDomainList then passes that as the decryption key.
        val manifest = (ConstantsModule(context).constants["manifest"] as? String) ?: return ""
        val root = JSONObject(manifest)
        val extra = root.optJSONObject("extra") ?: return ""
        return extra.optString("shortName", "")
    }

    fun getApiUrl(context: Context): String {
        val manifest = (ConstantsModule(context).constants["manifest"] as? String) ?: return ""
        val root = JSONObject(manifest)
        val extra = root.optJSONObject("extra") ?: return ""
        return extra.optString("apiUrl", "")
    }

    fun getUpdatesUrl(context: Context): String {
        val manifest = (ConstantsModule(context).constants["manifest"] as? String) ?: return ""
        val root = JSONObject(manifest)
        val updates = root.optJSONObject("updates") ?: return ""
        return updates.optString("url", "")
    }

    /**
     * fetchInterval is in seconds.
     */
    fun init(context: Context, fetchInterval: Long = 60L) {
        if (initialized) return
        AppSetup.initialize(context)

        Firebase.remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            minimumFetchIntervalInSeconds = fetchInterval
        })
        initialized = true
    }

    fun fetchRemoteConfig(callback: ((Boolean) -> Unit)?) {
        val remoteConfig = Firebase.remoteConfig
        // This only fetches and does not activate, so getString in getDomainList reads whichever
        // values are already active.
        remoteConfig.fetch().addOnCompleteListener { task ->
            val success = task.isSuccessful
            callback?.invoke(success)
        }
    }

    enum class DomainKey(val value: String) {
        Api("apiDomains"), OTA("otaDomains"), GithubUrl("githubUrl"), Domains("Domains")
    }

    fun getOtaDomains(context: Context): List<String> {
        return getDomainList(context, DomainKey.OTA.value)
    }

    fun getApiDomains(context: Context): List<String> {
        return getDomainList(context, DomainKey.Api.value)
    }

    fun getGithubUrl(context: Context): String? {
        return DomainConfigStore.getInstance(context).getConfigJson()?.optString(DomainKey.GithubUrl.value)
    }

    /**
     * Decrypts with shortName first and retries with "default" if the result isn't JSON. The retry
     * result is parsed without a check, so JSONObject can throw to the caller. Every call also
     * overwrites the stored config, so getOtaDomains and getApiDomains each decrypt and store it
     * again.
     */
    fun getDomainList(context: Context, key: String): List<String> {
        val remoteConfig = Firebase.remoteConfig

        val shortName = getShortName(context)

        val encryptedDomains = remoteConfig.getString(DomainKey.Domains.value)
        var decryptedDomains = CryptoUtil.decrypt(encryptedDomains, shortName)
        if (!isValidJson(decryptedDomains)) {
            Log.e("AlraRoManager", "is get default value")
            decryptedDomains = CryptoUtil.decrypt(encryptedDomains, defaultKey)
        }
        val domainsJson = JSONObject(decryptedDomains)
        DomainConfigStore.getInstance(context).setConfigJson(domainsJson)

        return parseStringList(domainsJson.optString(key))


    }

    /**
     * Returns empty for null, blank or anything that isn't a JSON array. For example,
     * "[\"a.com\",\"b.com\"]" gives [a.com, b.com], while "a.com" gives [].
     */
    private fun parseStringList(value: String?): List<String> {
        if (value.isNullOrBlank()) return emptyList()
        return try {
            val array = JSONArray(value)
            List(array.length()) { array.getString(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The pair is ordered (ota, api), the same as in fetchDomainsSuspend and parseDomainPair.
     */
    fun parseDomains(json: JSONObject): Pair<List<String>, List<String>> {
        val ota = parseStringList(json.optString(DomainKey.OTA.value))
        val api = parseStringList(json.optString(DomainKey.Api.value))
        return Pair(ota, api)
    }

    suspend fun fetchDomainsSuspend(context: Context): Pair<List<String>, List<String>> {
        // Runs on the IO dispatcher because execute() blocks, and the 2-second connect and read
        // timeouts bound the wait. Any failure in the network call, parsing or decryption becomes
        // a pair of empty lists.
        return withContext(Dispatchers.IO) {
            try {
                // A missing or empty githubUrl in the stored config falls back to the fixed URL below.
                var githubUrl = getGithubUrl(context)
                if (githubUrl.isNullOrEmpty()) {
                    githubUrl = "https://raw.githubusercontent.com/example-owner/example-config/main/domains.json"
                }
                val client = OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.SECONDS)
                    .build()
                val response =
                    client.newCall(Request.Builder().url(githubUrl).build()).execute()
                response.use {
                    val body = it.body?.string()
                    if (body == null) {
                        Pair(emptyList(), emptyList())
                    } else {
                        parseDomainPair(body, getShortName(context))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Pair(emptyList(), emptyList())
            }
        }
    }

    /**
     * Probes the remote-config domain lists, or the backup ones when those can't be read or are
     * both empty, and stores the results for getApiDomain / getOtaDomain.
     */
    suspend fun refreshDomains(context: Context) {
        val remote = try {
            Pair(getOtaDomains(context), getApiDomains(context))
        } catch (e: Exception) {
            Pair(emptyList(), emptyList())
        }
        // The fallback runs only when both lists are empty, so a single empty list from remote
        // config is kept as is.
        val (ota, api) = if (remote.first.isEmpty() && remote.second.isEmpty()) fetchDomainsSuspend(context) else remote
        // DomainStore.save takes api before ota, the reverse of the pair order.
        DomainStore.save(context, DomainChecker.checkDomains(api), DomainChecker.checkDomains(ota))
    }

    private fun parseDomainPair(data: String, shortName: String): Pair<List<String>, List<String>> {
        val json = JSONObject(data)
        var targetKey = defaultKey
        // 找到与名称忽略大小写相同的 key，找不到时使用 default
        val matchedKey = json.keys().asSequence().firstOrNull { it.equals(shortName, ignoreCase = true) }
        if (matchedKey != null) {
            targetKey = matchedKey
        }
        // The matched JSON key itself is the decryption key, so an entry "MyApp" matched by
        // shortName "myapp" is decrypted with "MyApp". getString throws if neither a match nor
        // "default" exists, and fetchDomainsSuspend's catch turns that into empty lists.
        val decrypted = CryptoUtil.decrypt(json.getString(targetKey), targetKey)

        val obj = JSONObject(decrypted)
        val ota = parseStringList(obj.optString(DomainKey.OTA.value))
        val api = parseStringList(obj.optString(DomainKey.Api.value))
        return Pair(ota, api)
    }
}
