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

    private val frames = LinkedBlockingQueue<Bitmap>()
    @Volatile private var stopped = false
    @Volatile private var aborted = false

    /** Starts a video of [frameRate] frames a second in [outputFile]; the frames give its size. */
    fun startEncoding(width: Int, height: Int, outputFile: File, frameRate: Int) {
        frames.clear()
        stopped = false
        aborted = false
        Thread { encode(outputFile, frameRate) }.start()
    }

    fun queueFrame(bitmap: Bitmap) {
        frames.add(bitmap)
    }

    /** Encodes what is queued, closes the file and reports it. */
    fun stopEncoding() {
        stopped = true
    }

    /** Drops what is queued and ends the work without reporting. */
    fun abortEncoding() {
        aborted = true
        frames.clear()
    }

    private fun encode(outputFile: File, frameRate: Int) {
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
