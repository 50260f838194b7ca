package galvatix.tansug.bluetoothconnecting

import android.graphics.Rect
import android.graphics.YuvImage

import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stands in, in tests, for the device's native JPEG encoder behind YuvImage, which does nothing
 * under Robolectric: NV21 to JPEG with javax.imageio.
 */
@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var image: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val data = image.yuvData
        val frame = image.width * image.height
        val rgb = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (y in 0 until rectangle.height()) {
            for (x in 0 until rectangle.width()) {
                val px = rectangle.left + x
                val py = rectangle.top + y
                val luma = (data[py * image.width + px].toInt() and 0xff) - 16
                val chroma = frame + (py / 2) * image.width + (px and 1.inv())
                val v = (data[chroma].toInt() and 0xff) - 128
                val u = (data[chroma + 1].toInt() and 0xff) - 128
                val r = (1.164 * luma + 1.596 * v).toInt().coerceIn(0, 255)
                val g = (1.164 * luma - 0.813 * v - 0.391 * u).toInt().coerceIn(0, 255)
                val b = (1.164 * luma + 2.018 * u).toInt().coerceIn(0, 255)
                rgb.setRGB(x, y, (r shl 16) or (g shl 8) or b)
            }
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val param = writer.defaultWriteParam
        param.compressionMode = ImageWriteParam.MODE_EXPLICIT
        param.compressionQuality = quality / 100f
        ImageIO.createImageOutputStream(stream).use {
            writer.output = it
            writer.write(null, IIOImage(rgb, null, null), param)
        }
        writer.dispose()
        return true
    }
}
