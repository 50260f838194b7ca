package galvatix.tansug.bluetoothconnecting

import android.widget.Button

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app's launcher screen under Robolectric, the Android host on this machine, and prints
 * what it shows. Not a test: run it with `mvn -B test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("== ${activity.title} ==")
        for (id in listOf(R.id.send_button, R.id.receive_button, R.id.settings_button)) {
            println("[ ${activity.findViewById<Button>(id).text} ]")
        }
    }
}
