package app.zenranex.android

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle

/** "Check with Zenranex" in the share sheet: each shared screenshot is read into Pending. */
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        next(if (intent.action == Intent.ACTION_SEND) listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM))
            else intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty(), 0, 0)
    }

    /** One image at a time, in the order shared. An item that is no readable image is skipped. */
    private fun next(uris: List<Uri>, i: Int, read: Int) {
        if (i == uris.size) {
            if (read > 0) startActivity(Intent(this, ResultActivity::class.java))
            return finish()
        }
        val bitmap = runCatching { contentResolver.openInputStream(uris[i])?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
            ?: return next(uris, i + 1, read)
        Ocr.read(bitmap, "Screenshot ${i + 1}") { s ->
            s?.let { Pending.add(it) }
            next(uris, i + 1, if (s == null) read else read + 1)
        }
    }
}
