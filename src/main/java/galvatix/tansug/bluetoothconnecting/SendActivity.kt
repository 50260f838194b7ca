package galvatix.tansug.bluetoothconnecting

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.preference.PreferenceManager

import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * SendActivity.
 *
 * A [AppCompatActivity] that get iamge-data from camera and SurfaceView for previewing it and
 * send that data over Bluetooth.
 */

/**
 * An example full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 */
@Suppress("LocalVariableName")
class SendActivity : AppCompatActivity() {

    /**
     * Once variable to switch wether showing action-bar or not.
     */
    private var isFullscreen: Boolean = false
    private lateinit var fullscreenContent: TextView
    private lateinit var fullscreenContentControls: LinearLayout
    private val hideHandler = Handler()

    /**
     * Hide the status and navigation bar.
     *
     * @see hide
     */
    @SuppressLint("InlinedApi")

    private val hidePart2Runnable = Runnable {
        // Remove the status and navigation bar.
        fullscreenContent.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    private val showPart2Runnable = Runnable {
        // Show the system bar
        supportActionBar?.show()
        fullscreenContentControls.visibility = View.VISIBLE
    }
    private val hideRunnable = Runnable { this.hide() }

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    private val delayHideTouchListener = View.OnTouchListener { view, motionEvent ->
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS)
            }
            // performClick on ACTION_UP keeps click handling and accessibility consistent with
            // touch handling.
            MotionEvent.ACTION_UP -> view.performClick()
            else -> {
            }
        }
        // Returning false lets the event continue to the view's normal handling.
        false
    }

    /// Callbacks for getting size of image-data, and show it.
    private val callback: SurfaceHolder.Callback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            try {
                // Camera.open() with no argument opens the first back-facing camera and returns
                // null if there is none.
                myCamera = Camera.open()
                val params = myCamera?.parameters
                // NV21 must match the format getImageFromYUV passes to YuvImage.
                params?.previewFormat = ImageFormat.NV21

                if (!size.isNullOrEmpty()) {
                    // The preview size preference is stored as "width x height". SettingsActivity
                    // stores "" when it could not read the camera's sizes.
                    cameraWidth = size?.split(" x ")?.toTypedArray()?.get(0)!!.toInt()
                    cameraHeight = size?.split(" x ")?.toTypedArray()?.get(1)!!.toInt()
                } else {
                    // With no stored size, the last entry of the supported preview sizes is used.
                    val previewSizes = params!!.supportedPreviewSizes
                    val previewSize = previewSizes.get(previewSizes.lastIndex)
                    cameraWidth = previewSize.width
                    cameraHeight = previewSize.height
                }

                val pictureSizes = params!!.supportedPictureSizes
                val pictureSize = pictureSizes.get(minOf(10, pictureSizes.lastIndex))
                params.setPreviewSize(cameraWidth, cameraHeight)
                params.setPictureSize(pictureSize.width, pictureSize.height)
                myCamera?.parameters = params
                val pixelFormat = params.previewFormat
                val bits = ImageFormat.getBitsPerPixel(pixelFormat)
                // NV21 uses 12 bits per pixel, so 640 x 480 needs 640 * 480 * 12 / 8 = 460800
                // bytes. A buffer smaller than one frame is dropped from the queue and no frame is
                // delivered.
                val bufferSize = cameraWidth * cameraHeight * bits / 8

                mCallbackBuffer = ByteArray(bufferSize)

                myCamera?.addCallbackBuffer(mCallbackBuffer)
                myCamera?.setPreviewCallbackWithBuffer(mPreviewCallback)
                // Preview itself is started in surfaceChanged, after the display has been set
                // here.
                myCamera?.setPreviewDisplay(holder)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun surfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
        ) {
            myCamera?.startPreview()
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The callback is cleared before stopping and releasing. Setting myCamera to null
            // turns the later myCamera?. calls into no-ops.
            myCamera?.setPreviewCallback(null)
            myCamera?.stopPreview()
            myCamera?.release()
            myCamera = null
        }
    }

    private lateinit var mCallbackBuffer: ByteArray
    private var compressSize = 50
    private var size: String? = null
    private var cameraHeight = 0
    private var cameraWidth = 0
    private var interval: Long = 0
    private var myCamera: Camera? = null
    private var btServerThread: BluetoothServerThread? = null
    /**
     * Runs once per filled frame. Only one buffer is queued, so it has to be handed back to the
     * camera or no further frames arrive.
     */
    private val mPreviewCallback = Camera.PreviewCallback { data, _ ->
        myCamera?.addCallbackBuffer(mCallbackBuffer)
        try {
            if (btServerThread != null) {
                btServerThread?.write(getImageFromYUV(data, cameraWidth, cameraHeight)!!)
                // Sleeping here blocks the frame callback for interval milliseconds
                // (send_interval, default 50). This caps how often frames are sent.
                Thread.sleep(interval)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Whether or not the system UI should be auto-hidden after
         * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
         */
        private const val AUTO_HIDE = true

        /**
         * If [AUTO_HIDE] is set, the number of milliseconds to wait after
         * user interaction before hiding the system UI.
         */
        private const val AUTO_HIDE_DELAY_MILLIS = 3000

        /**
         * Some older devices needs a small delay between UI widget updates
         * and a change of the status and navigation bar.
         */
        private const val UI_ANIMATION_DELAY = 300
    }

    /**
     * The server thread exists only between onResume and onPause. Each resume creates a new one.
     */
    override fun onResume() {
        super.onResume()
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        btServerThread =
            BluetoothServerThread(
                this,
                bluetoothAdapter
            )
        btServerThread?.start()
    }

    override fun onPause() {
        super.onPause()
        if (btServerThread != null) {
            btServerThread?.cancel()
            btServerThread = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null check makes this harmless when onPause has already cancelled the thread.
        if (btServerThread != null) {
            btServerThread?.cancel()
            btServerThread = null
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        isFullscreen = true

        // Set up the user interaction to manually show or hide the system UI.
        fullscreenContent = findViewById(R.id.fullscreen_content)
        fullscreenContentControls = findViewById(R.id.fullscreen_content_controls)

        /// Get preview size, compression and send interval.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        size = sharedPreferences.getString("preview_size", null)
        // JPEG quality passed to compressToJpeg, from 0 to 100.
        compressSize = sharedPreferences.getInt("compress_size", 50)
        interval = sharedPreferences.getInt("send_interval", 50).toLong()

        /// Event-handler when touching SurfaceView.
        findViewById<SurfaceView>(R.id.mySurfaceView).setOnClickListener {
            toggle()
        }

        /// Ready for SurfaceView to get/draw image from camera.
        val holder = findViewById<SurfaceView>(R.id.mySurfaceView).holder
        holder.addCallback(callback)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100)
    }

    /**
     * isFullscreen is true while the action bar and controls are shown. hide() clears it and
     * show() sets it.
     */
    private fun toggle() {
        if (isFullscreen) {
            hide()
        } else {
            show()
        }
    }

    @Suppress("DEPRECATION")
    private fun hide() {
        // Hide action-bar
        supportActionBar?.hide()
        fullscreenContentControls.visibility = View.GONE
        isFullscreen = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        hideHandler.removeCallbacks(showPart2Runnable)
        // Removing the pending show first means that only the last of hide or show takes effect
        // after the 300 ms delay.
        hideHandler.postDelayed(hidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    @Suppress("DEPRECATION")
    @SuppressLint("InlinedApi")
    private fun show() {
        // Show the system bar
        fullscreenContent.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        isFullscreen = true

        // Schedule a runnable to display UI elements after a delay
        hideHandler.removeCallbacks(hidePart2Runnable)
        // Removing the pending hide first keeps a pending hide from undoing this show.
        hideHandler.postDelayed(showPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in [delayMillis], canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        // At most one hide is ever pending. A new call resets the delay.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, delayMillis.toLong())
    }

    /**
     * Make image data to byte-array.
     *
     * @param data [ByteArray] which gets from camera.
     * @param w [Int] width of compressing.
     * @param h [Int] height of compressing.
     */
    fun getImageFromYUV(data: ByteArray?, w: Int, h: Int): ByteArray? {
        val format = ImageFormat.NV21
        val outputStream = ByteArrayOutputStream()
        // The rect covers the whole frame, so w and h must be the preview size the buffer was
        // filled with.
        YuvImage(data, format, w, h, null).compressToJpeg(
            Rect(0, 0, w, h),
            compressSize,
            outputStream
        )
        return outputStream.toByteArray()
    }

    fun restartThread() {
        if (btServerThread != null) {
            btServerThread?.cancel()
            btServerThread = null
        }
        // The old thread is always cancelled. A new one is started only if the activity is not
        // destroyed.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return
        }
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        btServerThread =
            BluetoothServerThread(
                this,
                bluetoothAdapter
            )
        btServerThread?.start()
    }

    fun setConnectText() {
        // hideHandler was created on the main thread, so the toast and text update run there
        // whichever thread calls this.
        hideHandler.post{
            Toast.makeText(
                applicationContext,
                getString(R.string.message_client_connecting),
                Toast.LENGTH_LONG
            ).show()

            findViewById<TextView>(R.id.child_screen_content)
                .text = getString(R.string.message_client_connecting)
        }
    }

    fun setWaitText() {
        hideHandler.post{
            Toast.makeText(
                applicationContext,
                getString(R.string.message_wait_connecting),
                Toast.LENGTH_LONG
            ).show()

            findViewById<TextView>(R.id.child_screen_content)
                .text = getString(R.string.message_wait_connecting)
        }
    }
}
