/*
 * Shows frames received from a paired Bluetooth device and lets the user save them as PNG pictures
 * or record them into an MP4 video. In onCreate, setThread starts a BluetoothClientThread for the
 * bonded device named in the intent, and the mode and record buttons only set flags. setPicture
 * handles each incoming bitmap and posts all of its view work to mainHandler. The next frame to
 * arrive acts on those flags: it saves one PNG, starts the encoder or stops it, and while
 * isRecording is set every later frame is queued to BitmapToVideoEncoder. A group of handler
 * runnables hides and reshows the action bar, the controls and the system bars in two delayed
 * stages, and onPause cancels the client and aborts any recording.
 */
package galvatix.tansug.bluetoothconnecting

import android.bluetooth.BluetoothAdapter
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar

import org.json.JSONException

import unnamed.BitmapToVideoEncoder

class ReceiveActivity : AppCompatActivity() {
    /**
     * Created without an explicit looper, so it uses the looper of the thread that builds the
     * activity; it only ever carries the hide and show runnables.
     */
    private val hideHandler = Handler()
    /**
     * Second stage of hide(), run UI_ANIMATION_DELAY ms after the action bar is hidden; the
     * immersive-sticky flags keep the status and navigation bars hidden, and a user swipe shows
     * them only briefly.
     */
    private val hidePart2Runnable = Runnable {
        fullscreenContent.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    /**
     * Second stage of show(), run after the system bars are back, so the action bar and controls
     * reappear last.
     */
    private val showPart2Runnable = Runnable {
        supportActionBar?.show()
        fullscreenContentControls.visibility = View.VISIBLE
    }
    /**
     * show() sets this to true and hide() sets it to false, and toggle() hides when it is true, so
     * true means the bars and controls are currently shown.
     */
    private var isFullscreen: Boolean = false
    /**
     * Cleared by the first frame, so the size label shows the dimensions of that first frame only.
     */
    private var isFirst: Boolean = true;
    /**
     * Assigned in onCreate before any frame can reach setPicture or onPause.
     */
    private lateinit var bitmapToVideoEncoder: BitmapToVideoEncoder
    /**
     * Bound to the main looper in onCreate; toasts and view changes from setPicture, notFoundSend,
     * stopThread and the encoder callback all go through it.
     */
    lateinit var mainHandler: Handler

    private val hideRunnable = Runnable {
        hide()
    }
    /**
     * On touch down this restarts the 3-second auto-hide timer; it returns false so the event
     * still reaches the view's other handlers.
     */
    private val delayHideTouchListener = View.OnTouchListener { view, motionEvent ->
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS)
            }
            MotionEvent.ACTION_UP -> view.performClick()
            else -> {
            }
        }
        false
    }

    /**
     * Stays null when no bonded device matches, and is reset to null after cancel; setThread only
     * creates a client while this is null.
     */
    private var client: BluetoothClientThread? = null
    private var rw: ReadModel? = null

    private lateinit var fullscreenContent: TextView
    private lateinit var fullscreenContentControls: RelativeLayout
    /**
     * Defaults to 30 and is then loaded from preferences; while isAutoRate is false, setPicture
     * replaces it with the measured frame arrival rate, and it is passed to the encoder when
     * recording starts.
     */
    private var frameRate: Int = 30
    private var isRecording: Boolean = false
    /**
     * A one-shot request set by the record button and consumed by the next non-null frame.
     */
    private var isSavePicture: Boolean = false
    /**
     * When true, the record button starts or stops video recording; when false, it saves a single
     * PNG.
     */
    private var isCamera: Boolean = false
    /**
     * The visibility that hide() gives the controls: VISIBLE when "display_setting" is on,
     * otherwise GONE.
     */
    private var displayView: Int = 0
    private var isAutoRate = false
    /**
     * Null until the first frame arrives; after that it holds the time of the previous frame, used
     * to measure the gap to the next one.
     */
    private var prevTime: Long? = null

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
        }
    }

    /**
     * Wires the surface and buttons, starts the Bluetooth client, builds the encoder and reads
     * three preferences.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        isFullscreen = true

        fullscreenContent = findViewById(R.id.fullscreen_content)
        fullscreenContentControls = findViewById(R.id.fullscreen_content_controls)
        findViewById<SurfaceView>(R.id.mySurfaceViewGet).setOnClickListener {
            toggle()
        }
        findViewById<SurfaceView>(R.id.mySurfaceViewGet).holder.addCallback(surfaceCallback)

        setThread()


        mainHandler = Handler(Looper.getMainLooper())
        setEnableButton()
        // This button is enabled only while isCamera is false, so a click switches to video mode
        // and shows the video icons with the button_4 record look.
        findViewById<ImageButton>(R.id.video_button).setOnClickListener {
            isCamera = !isCamera
            setEnableButton()
            // Context.getDrawable(int) exists from API 21, so older versions fall back to
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<ImageButton>(R.id.camera_button).background = getDrawable(R.drawable.camera_gray);
            } else {
                findViewById<ImageButton>(R.id.camera_button).background = getResources().getDrawable(R.drawable.camera_gray);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<ImageButton>(R.id.video_button).background = getDrawable(R.drawable.video);
            } else {
                findViewById<ImageButton>(R.id.video_button).background = getResources().getDrawable(R.drawable.video);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<Button>(R.id.record_button).background = getDrawable(R.drawable.button_4);
            } else {
                findViewById<Button>(R.id.record_button).background = getResources().getDrawable(R.drawable.button_4);
            }

            // Swaps the heights of the two underline views so that their sizes follow the selected
            // mode. The old camera height is saved first because camera_line_view is reassigned
            // before video_line_view; for example, heights 6 and 2 become 2 and 6.
            val cameraLineHeight = findViewById<View>(R.id.camera_line_view).height
            findViewById<View>(R.id.camera_line_view).layoutParams =
                LinearLayout.LayoutParams(
                    findViewById<View>(R.id.camera_line_view).width,
                    findViewById<View>(R.id.video_line_view).height
                )
            findViewById<View>(R.id.video_line_view).layoutParams =
                LinearLayout.LayoutParams(
                    findViewById<View>(R.id.video_line_view).width,
                    cameraLineHeight
                )

        }
        // The reverse of the video button: it is enabled only in video mode, and a click returns
        // to picture mode with the camera icons and the button_3 record look.
        findViewById<ImageButton>(R.id.camera_button).setOnClickListener {
            isCamera = !isCamera
            setEnableButton()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<ImageButton>(R.id.camera_button).background = getDrawable(R.drawable.camera);
            } else {
                findViewById<ImageButton>(R.id.camera_button).background = getResources().getDrawable(R.drawable.camera);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<ImageButton>(R.id.video_button).background = getDrawable(R.drawable.video_gray);
            } else {
                findViewById<ImageButton>(R.id.video_button).background = getResources().getDrawable(R.drawable.video_gray);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<Button>(R.id.record_button).background = getDrawable(R.drawable.button_3);
            } else {
                findViewById<Button>(R.id.record_button).background = getResources().getDrawable(R.drawable.button_3);
            }
            // Performs the same height swap, so each mode change flips the two lines back.
            val cameraLineHeight = findViewById<View>(R.id.camera_line_view).height
            findViewById<View>(R.id.camera_line_view).layoutParams =
                LinearLayout.LayoutParams(
                    findViewById<View>(R.id.camera_line_view).width,
                    findViewById<View>(R.id.video_line_view).height
                )
            findViewById<View>(R.id.video_line_view).layoutParams =
                LinearLayout.LayoutParams(
                    findViewById<View>(R.id.video_line_view).width,
                    cameraLineHeight
                )

        }
        // Every click only raises isSavePicture, and the work happens when the next frame arrives.
        findViewById<Button>(R.id.record_button).setOnClickListener {
            isSavePicture = true
            if (isCamera) {
                if (!isRecording) {
                    // Not recording yet, so the button takes the recording look (button_5);
                    // otherwise it goes back to the video-mode look (button_4).
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        it.background = getDrawable(R.drawable.button_5);
                    } else {
                        it.background = getResources().getDrawable(R.drawable.button_5);
                    }
                    it.setEnabled(false);
                } else {
                    it.setEnabled(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        it.background = getDrawable(R.drawable.button_4);
                    } else {
                        it.background = getResources().getDrawable(R.drawable.button_4);
                    }
                }
            }
        }

        // Completion is reported through mainHandler, so the toast runs on the main looper
        // whichever thread the encoder calls back on.
        bitmapToVideoEncoder =
            BitmapToVideoEncoder(object : BitmapToVideoEncoder.IBitmapToVideoEncoderCallback {
                override fun onEncodingComplete(outputFile: File?) {
                    mainHandler.post {
                        Toast.makeText(application, getString(R.string.save_video), Toast.LENGTH_LONG)
                            .show()
                    }
                }
            })

        // Missing keys fall back to: controls hidden, 30 frames per second, and automatic rate
        // off.
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val display_setting = pref.getBoolean("display_setting", false)
        frameRate = pref.getInt("frame_par_second", 30)
        isAutoRate = pref.getBoolean("frame_par_second_auto", false)
        if (display_setting) {
            displayView = View.VISIBLE;
        } else {
            displayView = View.GONE;
        }

    }

    /**
     * The Up arrow simply closes the activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true;
    }

    /**
     * Only one mode button is enabled at a time, namely the one whose click leaves the current
     * mode.
     */
    fun setEnableButton() {
        findViewById<ImageButton>(R.id.camera_button).setEnabled(isCamera);
        findViewById<ImageButton>(R.id.video_button).setEnabled(!isCamera);
    }

    /**
     * Hides the UI 100 ms after creation.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        delayedHide(100)
    }

    private fun toggle() {
        if (isFullscreen) {
            hide()
        } else {
            show()
        }
    }

    /**
     * The controls take displayView rather than always GONE, so they stay visible when
     * "display_setting" is on. Removing any pending showPart2Runnable stops a recent show() from
     * bringing the action bar back.
     */
    private fun hide() {
        supportActionBar?.hide()
        fullscreenContentControls.visibility = displayView
        isFullscreen = false
        hideHandler.removeCallbacks(showPart2Runnable)
        hideHandler.postDelayed(hidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Setting only the layout flags makes the system bars reappear while the content keeps its
     * full-screen layout.
     */
    private fun show() {
        fullscreenContent.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        isFullscreen = true
        hideHandler.removeCallbacks(hidePart2Runnable)
        hideHandler.postDelayed(showPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Removing before posting means repeated calls restart the timer instead of stacking hides.
     */
    private fun delayedHide(delayMillis: Int) {
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, delayMillis.toLong())
    }

    /**
     * All delays are in milliseconds.
     */
    companion object {
        private const val AUTO_HIDE = true
        private const val AUTO_HIDE_DELAY_MILLIS = 3000
        private const val UI_ANIMATION_DELAY = 300
    }

    /**
     * The toast uses the application context and is queued on the main looper, so it still shows
     * after finish() closes the activity.
     */
    fun notFoundSend() {
        mainHandler.post {
            Toast.makeText(application, getString(R.string.message_not_found_deveice), Toast.LENGTH_LONG)
                .show()
        };
        finish();
    }

    /**
     * Any exception from cancel() is ignored so that the timeout toast and finish() always follow.
     */
    fun stopThread() {
        //クライアントの切断
        try {
            if (client != null) {
                client?.cancel()
                client = null
            }
        } catch (e: Exception) {
        }
        mainHandler.post {
            Toast.makeText(
                application,
                getString(R.string.message_connect_timeout),
                Toast.LENGTH_LONG
            ).show()
        };

        finish();
    }

    /**
     * Looks up the device name from the intent extras; a missing bundle or extra falls back to an
     * empty name for the comparison.
     */
    fun setThread() {
        //クライアントの制御
        val intent = getIntent()
        val bundle: Bundle? = intent.getExtras()
        val deviceName = bundle?.getString("galvatix.tansug.bluetoothconnecting.DEVICE_NAME") ?: ""
        val myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices = myBluetoothAdapter.getBondedDevices()
        // A client is created only when none exists. It goes to the first bonded device whose name
        // matches, and if none matches, nothing starts.
        if (pairedDevices != null) {
            if (client == null) {
                for (dev in pairedDevices) {
                    if (deviceName == dev.name) {
                        client = BluetoothClientThread(
                            this,
                            dev,
                            myBluetoothAdapter
                        )
                        client?.start()
                        break
                    }
                }
            }
        }
    }

    /**
     * Displays each bitmap, updates the measured frame rate, and acts on any pending save or
     * record request.
     */
    fun setPicture(bitmap: Bitmap?) {
        try {
            if (!isAutoRate) {
                if (prevTime == null) {
                    prevTime = System.currentTimeMillis();
                } else {
                    val endTime = System.currentTimeMillis();
                    // Interval in milliseconds between this frame and the previous one.
                    val diffTime = (endTime - prevTime!!);
                    prevTime = System.currentTimeMillis();

                    try {
                        // For example, a 40 ms gap gives 1000 / 40 = 25 fps, and a 1500 ms gap
                        // gives 0, which is raised to the minimum of 1.
                        val rate = (1000 / diffTime.toDouble()).toInt();
                        if (rate < 1) {
                            frameRate = 1;
                        } else {
                            frameRate = rate;
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace();
                        return;
                    }
                }
            }

            // The bitmap is applied on the main looper because it touches views. Frames are shown
            // as the SurfaceView's background drawable; surfaceCallback does nothing with the surface.
            mainHandler.post {
                findViewById<SurfaceView>(R.id.mySurfaceViewGet).setBackground(
                    BitmapDrawable(
                        getResources(),
                        bitmap
                    )
                )
                if (isFirst) {
                    isFirst = false;
                    findViewById<TextView>(R.id.display_size_text).text =
                            bitmap?.getWidth().toString() + " x " + bitmap?.getHeight().toString();
                }

                // The request stays pending until a non-null frame arrives, because that frame is
                // what gets saved or sets the video size.
                if (isSavePicture && bitmap != null) {
                    isSavePicture = false
                    //画像保存の場合
                    if (!isCamera) {
                        //写真の保存
                        saveAsPngImage(bitmap);
                    } else {
                        if (!isRecording) {
                            //録画開始
                            isRecording = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // The video goes into the external DCIM directory under a
                                // timestamp name, with this frame's width and height and the
                                // current frameRate.
                                var picPath: File = File(Environment.getExternalStorageDirectory().getAbsolutePath().toString() + '/' + Environment.DIRECTORY_DCIM, getFileName(".mp4"))
                                bitmapToVideoEncoder.startEncoding(
                                    bitmap.getWidth(),
                                    bitmap.getHeight(),
                                    picPath,
                                    frameRate
                                );
                                Toast.makeText(
                                    application,
                                    getString(R.string.message_start_recording),
                                    Toast.LENGTH_SHORT
                                ).show()
                                // Disabling the camera button stops the mode from changing while a
                                // recording is running.
                                findViewById<ImageButton>(R.id.camera_button).setEnabled(false);
                            } else {
                                Toast.makeText(
                                    application,
                                    getString(R.string.message_not_recording),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }


                        } else {
                            //録画終了
                            isRecording = false
                            // Stops encoding and enables the camera button again, so the user can
                            // switch back to picture mode.
                            bitmapToVideoEncoder.stopEncoding()

                            findViewById<ImageButton>(R.id.camera_button).setEnabled(true);
                        }
                        // Re-enables the record button that the click handler disabled.
                        findViewById<Button>(R.id.record_button).setEnabled(true);
                    }
                }
                // The frame that starts a recording is queued too, since isRecording is already
                // true here; the frame that stops it is not queued.
                if (isRecording && bitmap != null) {
                    bitmapToVideoEncoder.queueFrame(bitmap)
                }
            };
        } catch (e: JSONException) {
            e.printStackTrace();
        }

    }

    /**
     * Cancels the client, and any running recording is stopped and aborted, so the activity holds
     * no connection or encoder while paused.
     */
    override fun onPause() {
        super.onPause()
        //終了
        if (client != null) {
            client?.cancel()
            client = null
        }
        if (isRecording) {
            bitmapToVideoEncoder.stopEncoding()
            bitmapToVideoEncoder.abortEncoding()
            isRecording = false
            findViewById<ImageButton>(R.id.camera_button).setEnabled(true);
        }
    }

    /**
     * Writes the PNG into the external DCIM directory, then registers its path through the
     * MediaStore DATA column so it appears in media queries. The success toast appears only if
     * both steps finish without an exception; errors are only printed.
     */
    fun saveAsPngImage(bitmap: Bitmap) {
        try {
            var picPath: File = File(
                Environment.getExternalStorageDirectory().getAbsolutePath()
                    .toString() + '/' + Environment.DIRECTORY_DCIM, getFileName(".png")
            )
            val fileOutputStream: FileOutputStream =
                FileOutputStream(picPath);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();

            val values = ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            values.put(MediaStore.MediaColumns.DATA, picPath.getAbsolutePath());
            getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            );
            Toast.makeText(application, getString(R.string.message_image_saved), Toast.LENGTH_SHORT).show()
        } catch (e: FileNotFoundException) {
            e.printStackTrace();
        } catch (e: IOException) {
            e.printStackTrace();
        }
    }

    /**
     * Builds year_month_day_hour_minute_second_millisecond plus the given extension. The month is
     * made 1-based by adding 1, and no field is zero-padded: minute 9, second 5 and millisecond 7
     * give "..._9_5_7.png".
     */
    protected fun getFileName(expand: String): String {
        val date = Calendar.getInstance();
        return date.get(Calendar.YEAR).toString() + "_" + (date.get(Calendar.MONTH) + 1) + "_" + date.get(
            Calendar.DATE
        ) + "_" + date.get(Calendar.HOUR_OF_DAY) + "_" + date.get(Calendar.MINUTE) + "_" + date.get(
            Calendar.SECOND
        ) + "_" + date.get(Calendar.MILLISECOND) + expand;
    }

}
