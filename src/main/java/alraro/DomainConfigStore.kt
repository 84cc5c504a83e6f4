/*
 * Keeps the remote config JSON as one string under a single key in the private preferences file
 * alraro.domain_config; getConfigJson gives null until setConfigJson has run, and parses the
 * stored text on each call.
 */
package alraro

import android.content.Context
import org.json.JSONObject

/**
 * The decrypted domain config (apiDomains, otaDomains, githubUrl) last read from remote config.
 */
class DomainConfigStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("alraro.domain_config", Context.MODE_PRIVATE)

    fun getConfigJson(): JSONObject? = prefs.getString(KEY, null)?.let(::JSONObject)

    fun setConfigJson(json: JSONObject) {
        prefs.edit().putString(KEY, json.toString()).apply()
    }

    companion object {
        private const val KEY = "config"

        fun getInstance(context: Context) = DomainConfigStore(context.applicationContext)
    }
}
