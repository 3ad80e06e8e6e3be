// Stands in for the phone's screen, which Robolectric cannot give, for tests only: the answer the
// system's consent dialog returns, and a shadow image reader that shows the picture a test sets.
package app.zenranex.android

import android.content.Intent
import android.graphics.Bitmap
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Consent given: a projection that is valid, may project, and does nothing else. */
fun consented() = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Binder().apply {
    attachInterface(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
        when (m.returnType) { Boolean::class.java -> true; Int::class.java -> 0; else -> null }
    } as IMediaProjection, IMediaProjection.Stub.DESCRIPTOR)
})

@Implements(ImageReader::class)
class ShadowScreenReader {
    /** One RGBA_8888 plane of the screen, rows unpadded. */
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
