package galvatix.tansug.bluetoothconnecting

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.provider.MediaStore
import android.view.SurfaceView
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.preference.PreferenceManager

import java.io.File
import java.io.IOException
import java.io.ObjectOutputStream

import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ReceiveActivityTest {

    private lateinit var sender: BluetoothDevice
    private lateinit var dcim: File

    @Before
    fun setUp() {
        grantPermissions()
        sender = pairSender()
        dcim = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM)
        dcim.mkdirs()
    }

    private fun setting(key: String, seconds: Int) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(key, seconds).commit()
    }

    /** Starts ReceiveActivity as MainActivity does, for the paired sender. */
    private fun start(): ReceiveActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), ReceiveActivity::class.java)
            .putExtra(DEVICE_NAME_EXTRA, "Sender")
        return Robolectric.buildActivity(ReceiveActivity::class.java, intent).setup().get()
    }

    /** Starts ReceiveActivity and plays the sending phone once it connects. */
    private fun connect(): Pair<ReceiveActivity, ObjectOutputStream> {
        val activity = start()
        val socket = sender.createRfcommSocketToServiceRecord(BluetoothServerThread.SERVICE_UUID)
        waitFor { socket.isConnected }
        return activity to ObjectOutputStream(shadowOf(socket).inputStreamFeeder)
    }

    private fun ObjectOutputStream.send(width: Int, height: Int) {
        writeObject(Picture().apply { b = jpeg(width, height) })
        flush()
    }

    private fun shown(activity: ReceiveActivity) =
        activity.findViewById<SurfaceView>(R.id.mySurfaceViewGet).background as? BitmapDrawable

    /** Sends a frame and waits until the activity shows it. */
    private fun ObjectOutputStream.sendShown(activity: ReceiveActivity, width: Int, height: Int) {
        val before = shown(activity)
        send(width, height)
        waitFor { shown(activity) !== before }
    }

    @Test
    fun framesFromTheSenderAreShown() {
        val (activity, toReceiver) = connect()
        toReceiver.sendShown(activity, 64, 48)
        assertEquals(64, shown(activity)!!.bitmap.width)
        toReceiver.sendShown(activity, 32, 24)
        assertEquals(32, shown(activity)!!.bitmap.width)
        assertEquals("64 x 48", activity.findViewById<TextView>(R.id.display_size_text).text.toString())
    }

    @Test
    fun aSenderThatNeverAnswersIsNotFound() {
        setting("search_send_device", 1)
        val socket = sender.createRfcommSocketToServiceRecord(BluetoothServerThread.SERVICE_UUID)
        shadowOf(socket).setConnectException(IOException("no sender"))
        socket.close()
        val activity = start()
        waitFor { activity.isFinishing }
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.message_not_found_deveice) }
    }

    @Test
    fun aSenderThatStopsSendingTimesOut() {
        setting("connection_timeout", 1)
        val (activity, toReceiver) = connect()
        toReceiver.send(64, 48)
        waitFor { activity.isFinishing }
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.message_connect_timeout) }
    }

    @Test
    fun aSenderThatLeavesBeforeItsStreamHeaderTimesOutWithoutCrashingTheReader() {
        setting("connection_timeout", 1)
        // As in a fresh app process, no earlier link has left its stream behind.
        ReflectionHelpers.setStaticField(ReadModel::class.java, "inputStream", null)
        val crashes = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val activity = start()
            val socket = sender.createRfcommSocketToServiceRecord(BluetoothServerThread.SERVICE_UUID)
            waitFor { socket.isConnected }
            shadowOf(socket).inputStreamFeeder.close()
            waitFor { activity.isFinishing }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun recordPressesInPictureModeSaveOnePngEach() {
        // Robolectric's media store refuses the DATA column that a legacy-storage app may set;
        // with no provider for "media", inserts are only recorded.
        ShadowContentResolver.registerProviderInternal("media", null)
        val (activity, toReceiver) = connect()
        val record = activity.findViewById<Button>(R.id.record_button)
        record.performClick()
        toReceiver.sendShown(activity, 64, 48)
        val png = dcim.listFiles()!!.single()
        assertTrue(png.name.endsWith(".png"))
        assertEquals(activity.getString(R.string.message_image_saved), ShadowToast.getTextOfLatestToast())
        val registered = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(png.absolutePath, registered.contentValues.getAsString(MediaStore.MediaColumns.DATA))
        toReceiver.sendShown(activity, 64, 48)
        assertEquals(1, dcim.list()!!.size)
        record.performClick()
        toReceiver.sendShown(activity, 64, 48)
        assertEquals(2, dcim.list()!!.size)
    }

    @Test
    fun recordPressesInVideoModeWriteAnMp4() {
        setting("connection_timeout", 15)
        val (activity, toReceiver) = connect()
        activity.findViewById<ImageButton>(R.id.video_button).performClick()
        val record = activity.findViewById<Button>(R.id.record_button)
        record.performClick()
        repeat(5) { toReceiver.sendShown(activity, 64, 48) }
        record.performClick()
        toReceiver.sendShown(activity, 64, 48)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.save_video) }
        val video = dcim.listFiles()!!.single()
        assertTrue(video.name.endsWith(".mp4"))
        val track = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(video)).videoTrack
        assertEquals(5, track.meta.totalFrames)
    }
}
