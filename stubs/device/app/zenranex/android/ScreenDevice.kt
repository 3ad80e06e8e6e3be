// Stands in, for tests, for the phone's screen: an image reader that shows the picture a test sets.
package app.zenranex.android

import android.graphics.Bitmap
import android.media.Image
import android.media.ImageReader
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ImageReader::class)
class ShadowScreenReader {
    /** One RGBA_8888 plane, rows unpadded. */
    @Implementation
    fun acquireLatestImage(): Image? = screen?.let { b ->
        val bytes = ByteBuffer.allocate(b.byteCount).also { b.copyPixelsToBuffer(it) }
        object : Image() {
            override fun getFormat() = 1
            override fun getWidth() = b.width
            override fun getHeight() = b.height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf<Plane>(object : Plane() {
                override fun getRowStride() = b.width * 4
                override fun getPixelStride() = 4
                override fun getBuffer() = bytes.rewind() as ByteBuffer
            })
            override fun close() {}
        }
    }

    companion object {
        var screen: Bitmap? = null
    }
}
