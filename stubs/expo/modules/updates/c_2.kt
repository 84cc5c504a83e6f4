// Stand-in for expo-updates' results (no registry serves expo-updates): a_2 of a check, b_2 of a
// fetch, under the names the app reads.
package expo.modules.updates

import java.util.Date
import org.json.JSONObject

class c_2 {
    sealed class a_2 {
        class a_3(private val error: Exception) : a_2() { fun a() = error }
        class b_2(private val reason: NoUpdateReason) : a_2() { fun a() = reason }
        class c_3(private val commitTime: Date) : a_2() { fun a() = commitTime }
        class e_2(private val update: Update) : a_2() { fun a() = update }
    }

    sealed class b_2 {
        class a_2(private val error: Exception) : b_2() { fun a() = error }
        object b_3 : b_2()
        object c_3 : b_2()
        class e_2(private val update: Update) : b_2() { fun a() = update }
    }
}

enum class NoUpdateReason(private val value: String) {
    NO_UPDATE_ON_SERVER("noUpdateOnServer"),
    ALREADY_IN_USE("updateAlreadyInUse");

    fun i() = value
}

/** An update as the update server's manifest describes it: a() and i() both give that manifest. */
class Update(private val manifest: JSONObject) {
    fun a() = manifest

    fun i() = manifest
}
