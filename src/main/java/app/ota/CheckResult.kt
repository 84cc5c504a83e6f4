/*
 * One of four check outcomes: an error, no update with an optional reason, a rollback time, or
 * manifest text.
 */
package app.ota

import java.util.Date

/**
 * Outcome of checkForUpdate.
 */
sealed class CheckResult {
    data class Failed(val error: Throwable) : CheckResult()
    data class NoUpdate(val reason: String?) : CheckResult()
    data class Rollback(val commitTime: Date) : CheckResult()
    data class Available(val manifest: String) : CheckResult()
}
