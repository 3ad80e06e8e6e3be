// Stands in for the phone's screen, which Robolectric cannot give: shadows that only tests
// register. The projection is granted as after consent; the reader gives the picture a test sets.
package app.zenranex.android

import android.content.Intent
import android.graphics.Bitmap
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaProjectionManager::class)
class ShadowConsentedProjection {
    /** The system side: valid, allowed to project, and doing nothing else. */
    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent) = MediaProjection(RuntimeEnvironment.getApplication(),
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when (m.returnType) { Boolean::class.java -> true; Int::class.java -> 0; else -> null }
        } as IMediaProjection)
}

@Implements(ImageReader::class)
class ShadowScreenReader {
    /** One RGBA_8888 plane of the screen, rows unpadded. */
    @Implementation
    fun acquireLatestImage(): Image? = screen?.let { b ->
        val bytes = ByteBuffer.allocate(b.width * b.height * 4)
        for (y in 0 until b.height) for (x in 0 until b.width) b.getPixel(x, y).let { bytes.putInt(it shl 8 or (it ushr 24)) }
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
