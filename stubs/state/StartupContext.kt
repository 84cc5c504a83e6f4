// Stand-in for expo-updates' startup state (no registry serves expo-updates): its values hold
// "isStartupProcedureRunning".
package state

import android.os.Bundle

class StartupContext(private val values: Bundle) {
    fun getValues() = values
}
