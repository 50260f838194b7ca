package galvatix.tansug.bluetoothconnecting

import android.bluetooth.BluetoothServerSocket
import android.hardware.Camera
import android.widget.TextView

import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowYuvImage::class])
class SendActivityTest {

    @Before
    fun setUp() {
        grantPermissions()
    }

    @Test
    fun previewFramesReachTheConnectedPeerAndTheActivityListensAgainWhenItLeaves() {
        val activity = startWithSurface()
        val status = activity.findViewById<TextView>(R.id.child_screen_content)
        waitFor { status.text.toString() == activity.getString(R.string.message_wait_connecting) }

        val server = ReflectionHelpers.getField<BluetoothServerThread>(activity, "btServerThread")
        val serverSocket = ReflectionHelpers.getField<BluetoothServerSocket>(server, "serverSocket")
        val peer = shadowOf(serverSocket).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"))
        val toSender = ObjectOutputStream(shadowOf(peer).inputStreamFeeder)
        val received = LinkedBlockingQueue<Picture>()
        Thread {
            val fromSender = ObjectInputStream(shadowOf(peer).outputStreamSink)
            repeat(2) { received.put(fromSender.readObject() as Picture) }
        }.start()
        waitFor { status.text.toString() == activity.getString(R.string.message_client_connecting) }

        val camera = shadowOf(ReflectionHelpers.getField<Camera>(activity, "myCamera"))
        val frameBytes = 640 * 480 * 3 / 2
        camera.invokePreviewCallback(ByteArray(frameBytes) { 0x20 })
        camera.invokePreviewCallback(ByteArray(frameBytes) { 0xd0.toByte() })
        val first = ImageIO.read(ByteArrayInputStream(received.poll(10, TimeUnit.SECONDS)!!.b))
        val second = ImageIO.read(ByteArrayInputStream(received.poll(10, TimeUnit.SECONDS)!!.b))
        assertEquals(640, first.width)
        assertEquals(480, first.height)
        assertFalse(first.getRGB(0, 0) == second.getRGB(0, 0))

        toSender.close()
        waitFor { status.text.toString() == activity.getString(R.string.message_wait_connecting) }
        assertNotSame(server, ReflectionHelpers.getField(activity, "btServerThread"))
    }

    @Test
    fun withNoStoredSizeThePreviewTakesTheLastSupportedSize() {
        val parameters = Camera.open().parameters
        shadowOf(parameters).addSupportedPreviewSize(176, 144)
        startWithSurface()
        val last = parameters.supportedPreviewSizes.last()
        assertEquals(176, last.width)
        assertEquals(last, parameters.previewSize)
    }
}
