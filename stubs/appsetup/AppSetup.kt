// Stand-in for the app's Firebase set-up (Firebase is served by no registry here): reads the
// remote-config server's address from the app's firebase.properties, on its class path.
package appsetup

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.util.Properties

object AppSetup {
    fun initialize(context: Context) {
        val settings = Properties()
        context.classLoader.getResourceAsStream("firebase.properties")?.use { settings.load(it) }
        FirebaseRemoteConfig.serverUrl = settings.getProperty("remoteConfigUrl")
    }
}
