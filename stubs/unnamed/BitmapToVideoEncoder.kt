/*
 * Stand-in for the outside video encoder that ReceiveActivity is written against and that no
 * registry serves. It has only the members ReceiveActivity calls and hands the encoding on to
 * jcodec's AndroidSequenceEncoder (H.264 in MP4), on a worker thread.
 */
package unnamed

import android.graphics.Bitmap

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.jcodec.api.android.AndroidSequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.Rational

class BitmapToVideoEncoder(private val callback: IBitmapToVideoEncoderCallback) {

    interface IBitmapToVideoEncoderCallback {
        fun onEncodingComplete(outputFile: File?)
    }

    private var worker: Worker? = null

    /** Starts a video of [frameRate] frames a second in [outputFile]; the frames give its size. */
    fun startEncoding(width: Int, height: Int, outputFile: File, frameRate: Int) {
        worker = Worker(outputFile, frameRate).also { it.start() }
    }

    fun queueFrame(bitmap: Bitmap) {
        worker?.frames?.add(bitmap)
    }

    /** Encodes what is queued, closes the file and reports it. */
    fun stopEncoding() {
        worker?.stopped = true
    }

    /** Drops what is queued and ends the work without reporting. */
    fun abortEncoding() {
        worker?.apply {
            aborted = true
            frames.clear()
        }
    }

    /** One recording, with its own queue, so that a new one never takes an older one's frames. */
    private inner class Worker(private val outputFile: File, private val frameRate: Int) : Thread() {
        val frames = LinkedBlockingQueue<Bitmap>()
        @Volatile var stopped = false
        @Volatile var aborted = false

        override fun run() {
            val channel = NIOUtils.writableChannel(outputFile)
            try {
                val encoder = AndroidSequenceEncoder(channel, Rational.R(frameRate, 1))
                while (!aborted) {
                    val frame = frames.poll(100, TimeUnit.MILLISECONDS)
                    if (frame != null) {
                        encoder.encodeImage(frame)
                    } else if (stopped) {
                        break
                    }
                }
                if (aborted) return
                encoder.finish()
            } finally {
                NIOUtils.closeQuietly(channel)
            }
            callback.onEncodingComplete(outputFile)
        }
    }
}
