package alraro

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * RN interface
 */
class AlraRoModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("AlraRoModule")

        // A missing interval uses 60 seconds; without a React context init is skipped silently.
        Function("init") { fetchInterval: Int? ->
            appContext.reactContext?.let { AlraRoManager.init(it, fetchInterval?.toLong() ?: 60L) }
            Unit
        }

        // Resolves with whether the fetch succeeded, once the stored domain lists are brought up
        // to date; fetched values are not activated here.
        AsyncFunction("refresh") { promise: Promise ->
            AlraRoManager.fetchRemoteConfig { success ->
                CoroutineScope(Dispatchers.IO).launch {
                    appContext.reactContext?.let { AlraRoManager.refreshDomains(it) }
                    promise.resolve(success)
                }
            }
        }
        // Reads stored domains rather than remote config; no React context yields an empty list.
        AsyncFunction("getApiDomain") {
            appContext.reactContext?.let { context ->
                return@AsyncFunction DomainStore.getApiDomains(context).list()
            }

            return@AsyncFunction emptyList()
        }
        AsyncFunction("getOtaDomain") {
            appContext.reactContext?.let { context ->
                return@AsyncFunction DomainStore.getOtaDomains(context).list()
            }
            return@AsyncFunction emptyList()
        }
    }
}
