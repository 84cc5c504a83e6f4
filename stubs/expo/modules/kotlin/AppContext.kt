// Stand-in for Expo modules core (no registry serves it): the host's part. It hands a module the
// app's context and calls the module's functions by name with JavaScript values, as the app's
// JavaScript does, each on the calling thread.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module

class AppContext(val reactContext: Context?)

class ModuleHolder(module: Module, reactContext: Context?) {
    private val definition = module.apply { appContext = AppContext(reactContext) }.definition()

    /** Calls [function] with [args] (JSON numbers, strings, booleans, JSONObject.NULL). */
    fun call(function: String, args: List<Any?>): Promise {
        val promise = Promise()
        try {
            val body = definition.functions[function]
                ?: throw IllegalArgumentException("${definition.name} has no function '$function'")
            body(args, promise)
        } catch (e: Exception) {
            promise.reject(e)
        }
        return promise
    }
}
