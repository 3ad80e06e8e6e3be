package app.zenranex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.TextView

/** The floating Z: each tap captures the screen, reads it into Pending and opens the check. */
class BubbleService : Service() {

    private var projection: MediaProjection? = null
    private var reader: ImageReader? = null
    private var bubble: TextView? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = getString(R.string.bubble_channel)
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW))
        val note = Notification.Builder(this, channel).setSmallIcon(R.drawable.ic_zenranex).build()
        startForeground(1, note)                            // as the manifest's mediaProjection type

        val mp = getSystemService(MediaProjectionManager::class.java).getMediaProjection(
            intent?.getIntExtra("code", 0) ?: 0, intent?.getParcelableExtra("data") ?: Intent()
        ) ?: return START_NOT_STICKY.also { stopSelf() }
        projection = mp
        // Android wants this before the display; a projection that ends takes the bubble along.
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() { stopSelf() }
        }, Handler(Looper.getMainLooper()))
        val m = resources.displayMetrics
        reader = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2).also {
            mp.createVirtualDisplay("zenranex", m.widthPixels, m.heightPixels, m.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, it.surface, null, null)
        }
        bubble = Ui.floating(this, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 160) { capture() }.apply { text = "Z"; textSize = 20f }
        running = true
        return START_NOT_STICKY
    }

    /** No image yet, or a failed read, changes nothing. */
    private fun capture() {
        val image = reader?.acquireLatestImage() ?: return
        val plane = image.planes[0]
        // Rows may be padded past the width: copy them whole, then crop.
        val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        val bitmap = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
        image.close()
        Ocr.read(bitmap, "Screen ${Pending.screens.size + 1}") { read ->
            read ?: return@read
            Pending.add(read)
            startActivity(Intent(this, ResultActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onDestroy() {
        bubble?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
        projection?.stop()                                  // its display goes with it
        running = false
        super.onDestroy()
    }

    companion object {
        var running = false
    }
}
