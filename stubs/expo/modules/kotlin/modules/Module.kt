// Stand-in for Expo modules core (no registry serves it): a module, its definition DSL and the
// conversion of JavaScript arguments to the types that a function's lambda declares.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONObject
import kotlin.reflect.KClass

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, (List<Any?>, Promise) -> Unit>)

class ModuleDefinitionBuilder {
    var name = ""
    val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args, promise -> promise.resolve(body(fromJs(args.getOrNull(0), P0::class) as P0)) }
    }

    inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) {
        functions[name] = { _, promise -> promise.resolve(body()) }
    }

    /**
     * A lambda that takes a [Promise] settles it itself. A member extension, so that a lambda
     * with no parameter resolves to the form above.
     */
    fun ModuleDefinitionBuilder.AsyncFunction(name: String, body: (Promise) -> Unit) {
        functions[name] = { _, promise -> body(promise) }
    }

    fun fromJs(value: Any?, type: KClass<*>): Any? = when {
        value == null || value == JSONObject.NULL -> null
        value is Number && type == Int::class -> value.toInt()
        else -> type.javaObjectType.cast(value)
    }
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).let { ModuleDefinitionData(it.name, it.functions) }
