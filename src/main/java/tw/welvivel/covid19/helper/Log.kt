/*
 * Thin wrapper over android.util.Log with one function per level, each passing tag and message
 * through unchanged.
 */
package tw.welvivel.covid19.helper

/**
 * The app's logging entry point, handed on to android.util.Log.
 */
object Log {
    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        android.util.Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        android.util.Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        android.util.Log.e(tag, msg)
    }
}
