/*
 * Persists two DomainStatus values as JSON strings under the keys api and ota in the preferences
 * file alraro.domains. save writes both in one edit, applied asynchronously, and each getter
 * parses its key back, giving an empty status when nothing is stored.
 */
package alraro

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The probed API and OTA domain lists, kept from one launch to the next.
 */
object DomainStore {
    private const val PREFS = "alraro.domains"

    fun getApiDomains(context: Context): DomainStatus = read(context, "api")

    fun getOtaDomains(context: Context): DomainStatus = read(context, "ota")

    fun save(context: Context, api: DomainStatus, ota: DomainStatus) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("api", toJson(api))
            .putString("ota", toJson(ota))
            .apply()
    }

    private fun toJson(status: DomainStatus): String =
        JSONObject().put("firstOK", status.firstOK).put("availableDomains", JSONArray(status.availableDomains)).toString()

    private fun read(context: Context, key: String): DomainStatus {
        val stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
            ?: return DomainStatus(null, emptyList())
        val json = JSONObject(stored)
        val others = json.getJSONArray("availableDomains")
        // A null firstOK was dropped by put in toJson, so optString falls back to null here.
        return DomainStatus(json.optString("firstOK", null), List(others.length()) { others.getString(it) })
    }
}
