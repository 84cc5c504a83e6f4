/*
 * Runs a one-shot background update check and download on the IO dispatcher, and maps results from
 * f_2 into this module's CheckResult, FetchResult and UpdateResult types. runStartupProcedure
 * first suspends in initialize until the registered StartupListener reports that the startup
 * procedure has gone from running to finished. It then reads a timeout from the app manifest and
 * applies it to the check and, only when an update is available, to the fetch. The companion's
 * static fields and the private static fields b and c of f_2 are shared across calls;
 * resetSingleton clears f_2's fields before initialization and again in finally. setConfigOverride
 * and setUpdateUrl store an override in SharedPreferences and then clear the same fields.
 */
package app.ota

import android.content.Context
import android.net.Uri
import android.util.Log
import constants.ConstantsModule
import events.StartupListener
import expo.modules.updates.c_2
import expo.modules.updates.e_2
import expo.modules.updates.f_2
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import state.StartupContext

abstract class OtaUpdates {
    companion object {
        /**
         * Stays null until a callback sees the procedure running, and the resume in onStartup
         * requires it to be false, so the waiting coroutine is resumed only after a running report
         * is followed by a not-running one.
         */
        private var startupFinished: Boolean? = null
        /**
         * Holds a strong reference to the listener, because f_2 receives it only through a
         * WeakReference; this field keeps it from being collected while initialize waits.
         */
        private var startupCallback: StartupListener? = null

        private class StartupCallback(private val continuation: CancellableContinuation<Unit>): StartupListener {

            // 啟動流程由執行中轉為結束時，恢復等待中的協程
            override fun onStartup(context: StartupContext) {
                val isStartupProcedureRunning = context.getValues().getBoolean("isStartupProcedureRunning")
                Log.d("OTA", "isStartupProcedureRunning $isStartupProcedureRunning, isStartupFinished $startupFinished")

                // With reports true, true, false: the first two set startupFinished to false, and
                // the third sets it to true and resumes. A later false report does nothing, since
                // startupFinished is no longer false.
                if (startupFinished == false && !isStartupProcedureRunning) {
                    startupFinished = true
                    Log.d("OTA", "initialize Finish")
                    // The isActive check avoids resuming a continuation that was already resumed
                    // or cancelled, which would otherwise throw.
                    if (continuation.isActive) continuation.resume(Unit)
                } else if (isStartupProcedureRunning) {
                    startupFinished = false
                }
            }

        }

        private fun readUpdateTimeout(context: Context): Long {
            val constants = ConstantsModule(context).getConstants()
            // Falls back to 20000 ms when the constants have no string manifest; a manifest string
            // that is not valid JSON makes JSONObject throw instead.
            val manifest = constants["manifest"] as? String ?: return 20_000L
            val json = JSONObject(manifest)
            val extra = json.optJSONObject("extra")
            // optLong also yields the default when the key is absent or not numeric: extra
            // {"otaUpdateTimeout": 5000} gives 5000 ms, and a missing extra gives 20000 ms.
            return extra?.optLong("otaUpdateTimeout", 20_000L) ?: 20_000L
        }

        private suspend fun initialize(context: Context) {
            // Suspends until StartupCallback resumes it; unlike check and fetch, this wait is not
            // wrapped in withTimeout.
            suspendCancellableCoroutine<Unit> { cont ->
                startupCallback = StartupCallback(cont)
                // Clearing b and c first means f_2.b(context) runs with both fields null; the
                // listener is then registered on the object reached through f_2.a().c().
                resetSingleton()
                f_2.b(context)
                f_2.a().c().a(WeakReference(startupCallback))
            }
        }

        /**
         * Suspend 版的 checkForUpdateAsync
         */
        suspend fun checkForUpdate(): CheckResult {
            val result = f_2.a().h()
            when (result) {
                is c_2.a_2.a_3 -> {
                    Log.e("OTA-Update", "Check failed: ${result.a()}")
                    return CheckResult.Failed(result.a())
                }
                is c_2.a_2.b_2 -> {
                    Log.d("OTA-Update", "No update: reason=${result.a().i()}")
                    return CheckResult.NoUpdate(result.a().i())
                }
                is c_2.a_2.c_3 -> {
                    Log.w("OTA-Update", "Rollback to embedded: commitTime=${result.a()}")
                    return CheckResult.Rollback(result.a())
                }
                is c_2.a_2.e_2 -> {
                    // Only the Available case turns its payload into a string, via toString,
                    // before wrapping it.
                    val manifest = result.a().a().toString()
                    Log.d("OTA-Update", "Update available: manifest=$manifest")
                    return CheckResult.Available(manifest)
                }
            }
        }

        /**
         * Suspend 版的 fetchUpdateAsync
         */
        suspend fun fetchUpdate(): FetchResult {
            val result = f_2.a().m()
            when (result) {
                is c_2.b_2.a_2 -> {
                    Log.e("OTA-Update", "Fetch failed: ${result.a()}")
                    return FetchResult.Failed(result.a())
                }
                is c_2.b_2.b_3 -> {
                    Log.w("OTA-Update", "Fetch failure")
                    return FetchResult.Failure
                }
                is c_2.b_2.c_3 -> {
                    Log.w("OTA-Update", "Fetch rollback to embedded")
                    return FetchResult.Rollback
                }
                is c_2.b_2.e_2 -> {
                    // As in checkForUpdate, only the success case is stringified into a manifest;
                    // the other cases carry an error or nothing.
                    val manifest = result.a().i().toString()
                    Log.d("OTA-Update", "Fetch success: manifest=$manifest")
                    return FetchResult.Available(manifest)
                }
            }
        }

        // 透過反射清空 f_2 的靜態單例欄位
        fun resetSingleton() {
            try {
                // A missing field or an access failure is logged and not rethrown, so callers
                // continue even if neither field was cleared.
                val singletonField = f_2::class.java.getDeclaredField("b")
                singletonField.isAccessible = true
                singletonField.set(null, null)
                val singletonCField = f_2::class.java.getDeclaredField("c")

                singletonCField.isAccessible = true
                singletonCField.set(null, null)
                Log.d("OTA", "singletonInstance 已重置")
            } catch (e: Exception) {
                Log.e("OTA", "重置 singleton 失敗", e)
            }
        }

        /**
         * 主入口：完整背景 OTA 更新流程
         */
        suspend fun runStartupProcedure(context: Context): UpdateResult = withContext(Dispatchers.IO) {
            // The try/finally also covers initialize, so the fields are cleared even if the wait
            // for startup is cancelled or throws.
            try {
                initialize(context)
                val timeout = readUpdateTimeout(context)
                Log.d("OTA", "start ota update")

                val check = try {
                    // The timeout applies to check and fetch separately: with the default of 20000
                    // ms, the two together can take up to about 40 seconds after startup finishes.
                    withTimeout(timeout) { checkForUpdate() }
                } catch (e: TimeoutCancellationException) {
                    // On a timeout, the function returns an Error at CHECK directly from
                    // withContext and skips the when below.
                    Log.e("OTA", "checkForUpdateAsync timeout", e)
                    return@withContext UpdateResult.Error(
                        UpdateResult.Stage.CHECK,
                        e
                    )
                }

                // The value of this when, including the value of the try around the fetch, becomes
                // the function's result.
                when (check) {
                    is CheckResult.Failed ->
                        UpdateResult.Error(
                            UpdateResult.Stage.CHECK,
                            check.error
                        )
                    is CheckResult.NoUpdate ->
                        UpdateResult.NoUpdate(check.reason)
                    is CheckResult.Rollback ->
                        UpdateResult.RollBackToEmbedded(UpdateResult.Stage.CHECK, check.commitTime)
                    is CheckResult.Available -> {
                        Log.d("OTA", "start ota fetchUpdateAsync")

                        try {
                            // Fetch runs only for an available update and reuses the same timeout
                            // value.
                            when (val fetch = withTimeout(timeout) { fetchUpdate() }) {
                                is FetchResult.Failed ->
                                    UpdateResult.Error(
                                        UpdateResult.Stage.FETCH,
                                        fetch.error
                                    )
                                is FetchResult.Failure ->
                                    UpdateResult.Error(
                                        UpdateResult.Stage.FETCH,
                                        Throwable("Fetch failed")
                                    )
                                is FetchResult.Rollback ->
                                    UpdateResult.RollBackToEmbedded(UpdateResult.Stage.FETCH)

                                is FetchResult.Available ->
                                    UpdateResult.UpdateDownloaded(fetch.manifest)
                            }
                        } catch (e: TimeoutCancellationException) {
                            Log.e("OTA", "fetchUpdateAsync timeout", e)
                            // A fetch timeout becomes an Error at FETCH; other exceptions
                            // propagate after the finally block runs.
                            UpdateResult.Error(
                                UpdateResult.Stage.FETCH,
                                e
                            )
                        }
                    }


                }
            } finally {
                // Every exit path, a thrown exception or a cancellation included, clears the singleton.
                resetSingleton()
            }
        }


        /**
         * 設置自定義 Expo Updates 配置
         * @param context Android Context，用來取得 SharedPreferences
         * @param config  自訂的設定，如果要清除 override，可傳 null
         */
        fun setConfigOverride(context: Context, config: e_2?) {
            // The override is stored as one JSON string under updatesConfigOverride in the
            // dev.expo.updates.prefs file.
            val prefs = context.getSharedPreferences("dev.expo.updates.prefs", Context.MODE_PRIVATE)
            val edit  = prefs.edit()

            if (config != null) {
                // 將設定序列化成 JSON String
                val obj = JSONObject().apply {
                    put("updateUrl", config.c().toString())
                    // Headers are written as a nested JSON object, so an empty map is stored as
                    // {}.
                    put("requestHeaders", JSONObject(config.b()))
                }
                edit.putString("updatesConfigOverride", obj.toString())
            } else {
                // 清除 override
                edit.remove("updatesConfigOverride")
            }

            // 立刻提交到磁碟
            edit.commit()
            // Runs after the synchronous commit, so the fields are cleared only once the stored
            // override has been written.
            resetSingleton()

        }

        /**
         * Wraps the path with an empty header map, so any previously stored requestHeaders are
         * replaced by an empty object; Uri.parse does no validation of the path.
         */
        fun setUpdateUrl(context: Context, path: String) {
            // 構造 e_2
            val config = e_2(Uri.parse(path), LinkedHashMap<String, String>())

            // 呼叫核心實作
            setConfigOverride(context, config)
        }
    }
}
