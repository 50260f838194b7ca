package galvatix.tansug.bluetoothconnecting

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.view.SurfaceView

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

const val DEVICE_NAME_EXTRA = "galvatix.tansug.bluetoothconnecting.DEVICE_NAME"

/** Grants what a user grants at MainActivity's permission request. */
fun grantPermissions() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.CAMERA
    )
}

/** Pairs a sending device called [name] with this phone. */
fun pairSender(name: String = "Sender"): BluetoothDevice {
    val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    shadowOf(device).setName(name)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(device))
    return device
}

/** Starts SendActivity and gives it the preview surface, as the screen does when it shows. */
fun startWithSurface(): SendActivity {
    val activity = Robolectric.buildActivity(SendActivity::class.java).setup().get()
    val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.mySurfaceView)).fakeSurfaceHolder
    holder.callbacks.forEach {
        it.surfaceCreated(holder)
        it.surfaceChanged(holder, 0, 640, 480)
    }
    return activity
}

/**
 * Runs the main looper until [condition] holds, for twenty seconds at most. Its clock, which the
 * app's code reads, moves on about as fast as real time.
 */
fun waitFor(condition: () -> Boolean) {
    repeat(2000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
    fail("condition not met in time")
}

fun jpeg(width: Int, height: Int): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val out = ByteArrayOutputStream()
    ImageIO.write(image, "jpg", out)
    return out.toByteArray()
}
