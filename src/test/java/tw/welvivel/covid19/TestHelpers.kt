/*
 * Shared setup for the Robolectric tests: the current Application, reflective access to the app's
 * private state, direct SQL reads of its database, device switches for permission and Bluetooth, a
 * polling wait, and a reset. The app's singletons keep their state across tests, so resetApp
 * clears data and settings instead of relying on a fresh process.
 */
package tw.welvivel.covid19

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.os.AsyncTask
import backend.BackendServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import tw.welvivel.covid19.bluetooth.BLEManager
import tw.welvivel.covid19.database.COVID19Database
import tw.welvivel.covid19.manager.DataBaseManager
import tw.welvivel.covid19.manager.UserManager

/**
 * Read on each use, since Robolectric gives each test a new Application.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

const val LOCATION = Manifest.permission.ACCESS_FINE_LOCATION

/**
 * The adapter the app holds: BLEManager keeps the one of the first test, while Robolectric makes a
 * new default adapter for each test.
 */
val adapter: BluetoothAdapter get() = BLEManager.field("adapter")

/** A private field of the app's, for state the app keeps to itself. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** The first column of the app database's rows for sql. */
fun rows(sql: String): List<String> =
    DataBaseManager.field<COVID19Database>("db").openHelper.readableDatabase.query(sql).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
    }

/** The stored contacts as "hashed key rssi", oldest first. */
fun contacts() = rows("SELECT hashedBase64Key || ' ' || rssi FROM ContactedKey ORDER BY id")

/** Tracking needs the location permission and Bluetooth on (and the stored setting). */
fun setDevice(permission: Boolean, bluetooth: Boolean) {
    // Both branches set the state explicitly, so the result never depends on a default.
    if (permission) shadowOf(app).grantPermissions(LOCATION) else shadowOf(app).denyPermissions(LOCATION)
    shadowOf(adapter).setEnabled(bluetooth)
}

/**
 * Runs the app's AsyncTask work at once on the calling thread, so its results reach the main looper
 * before the next idle.
 */
fun runAsyncTasksInline() = AsyncTask.setDefaultExecutor { it.run() }

/** Runs the main looper until condition holds, while network threads work. */
fun idleUntil(condition: () -> Boolean) {
    // 500 rounds with a 10 ms pause allow about five seconds, plus the idle time, before the test
    // fails.
    repeat(500) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

/**
 * The backend stand-in on a free port, accepting pass code 1234, with the app pointed at it: used
 * before APIService is, it lasts as long as the test class's JVM.
 */
val backend: BackendServer by lazy {
    // Port 0 lets the system pick a free port; the property is set from the real port once the
    // server has started.
    BackendServer(0, setOf("1234")).start().also { System.setProperty("backend.url", "http://127.0.0.1:${it.port}/") }
}

/**
 * What each test of the launched app starts from: the backend stand-in up, AsyncTask work inline,
 * no stored data and no stored user settings (the app's objects outlive each test's Application).
 */
fun resetApp() {
    // Touching the lazy value starts the server on first use; later calls reuse it.
    backend
    runAsyncTasksInline()
    DataBaseManager.clearAllData()
    UserManager.clearUserInfo()
}
