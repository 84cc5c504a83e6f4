// Stand-in for Expo modules core's Promise (no registry serves it): what an AsyncFunction
// settles, kept until the host reads it.
package expo.modules.kotlin

class Promise {
    @Volatile private var value: Any? = null
    @Volatile private var error: Throwable? = null
    @Volatile var isSettled = false
        private set

    fun resolve(value: Any?) {
        this.value = value
        isSettled = true
    }

    fun reject(error: Throwable) {
        this.error = error
        isSettled = true
    }

    /** What the promise resolved with; throws the error it was rejected with. */
    fun result(): Any? = error?.let { throw it } ?: value
}
