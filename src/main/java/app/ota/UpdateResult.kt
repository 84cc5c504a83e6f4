package app.ota

import java.util.Date

/**
 * Outcome of runStartupProcedure; Stage marks whether check or fetch produced it.
 */
sealed class UpdateResult {
    data class UpdateDownloaded(val manifest: String) : UpdateResult()
    data class NoUpdate(val reason: String?) : UpdateResult()
    data class RollBackToEmbedded(
        val stage: Stage,
        val commitTime: Date? = null
    ) : UpdateResult()
    data class Error(
        val stage: Stage,
        val error: Throwable?
    ) : UpdateResult()

    enum class Stage {
        CHECK,
        FETCH,
    }
}
