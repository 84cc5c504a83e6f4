// Stand-in for expo-constants (no registry serves it): the app's manifest is its own config,
// app.config on the app's class path, handed on as JSON text.
package constants

import android.content.Context

class ConstantsModule(private val context: Context) {
    @get:JvmName("constantsMap")
    val constants: Map<String, Any?>
        get() = getConstants()

    fun getConstants(): Map<String, Any?> =
        mapOf("manifest" to context.classLoader.getResourceAsStream("app.config")?.use { it.reader().readText() })
}
