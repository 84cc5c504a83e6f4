/*
 * Fetch outcomes: an error, a failure or rollback with no data, or an available manifest.
 */
package app.ota

/**
 * Outcome of fetchUpdate.
 */
sealed class FetchResult {
    data class Failed(val error: Throwable) : FetchResult()
    object Failure : FetchResult()
    object Rollback : FetchResult()
    data class Available(val manifest: String) : FetchResult()
}
