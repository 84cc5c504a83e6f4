// Stand-in for expo-updates' startup listener (no registry serves expo-updates).
package events

import state.StartupContext

interface StartupListener {
    fun onStartup(context: StartupContext)
}
