// Stand-in for expo-updates' configuration (no registry serves expo-updates): c() the update URL,
// b() the request headers.
package expo.modules.updates

import android.net.Uri

class e_2(private val url: Uri, private val headers: Map<String, String>) {
    fun c() = url

    fun b() = headers
}
