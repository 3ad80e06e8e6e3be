package app.zenranex.android

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

/**
 * On-device text recognition for a shared screenshot.
 */
object Ocr {

    /**
     * The client is created on first use and shared by later reads.
     */
    private val recognizer by lazy {
        // Latin script recogniser.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /** The words, each box in pixels from the top-left: exactly the shape [ScreenText] wants. */
    fun read(bitmap: Bitmap, name: String, done: (ScreenRead?) -> Unit) {
        // Rotation 0: the bitmap is taken as it stands.
        recognizer.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { text: Text ->
                val pieces = text.textBlocks.flatMap { block ->
                    block.lines.mapNotNull { line ->
                        val b = line.boundingBox ?: return@mapNotNull null
                        ScreenText.Piece(line.text, b.left, b.top, b.right, b.bottom)
                    }
                }
                // Success always calls back with a read, even when no lines were found. Failure
                // calls back with null.
                done(ScreenText.read(name, pieces))
            }
            .addOnFailureListener { done(null) }
    }
}
