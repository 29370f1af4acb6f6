/*
 * Keeps the running Application in a static field so code without a Context can reach it after
 * onCreate.
 */
package tw.welvivel.covid19

import android.app.Application

class BaseApplication : Application() {

    companion object {
        @Suppress("LateinitUsage")
        lateinit var instance: BaseApplication
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
