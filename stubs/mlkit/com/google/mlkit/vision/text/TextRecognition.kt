// Stands in for ML Kit's text recognition and its Task, which no registry here serves. Debian's
// Tesseract does the reading, so the lines and boxes are real.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.mlkit.vision.common.InputImage
import java.io.File

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

/** A finished read, handed to each listener as it is added. */
class Task<T>(private val result: Result<T>) {
    fun addOnSuccessListener(listener: (T) -> Unit) = apply { result.onSuccess(listener) }
    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { result.onFailure { listener(it as Exception) } }
}

object TextRecognition {
    fun getClient(options: Any) = TextRecognizer()
}

class TextRecognizer {
    fun process(image: InputImage) = Task(runCatching { read(image.bitmap) })

    /** Tesseract's TSV: level 5 rows are words; block, paragraph and line group them. */
    private fun read(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val p = ProcessBuilder("tesseract", png.path, "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val words = p.inputStream.bufferedReader().readLines().map { it.split('\t') }.filter { it.size > 11 && it[0] == "5" && it[11].isNotBlank() }
        png.delete()
        check(p.waitFor() == 0) { "tesseract failed" }
        return Text(listOf(Text.TextBlock(words.groupBy { it.subList(2, 5) }.values.map { line ->
            val boxes = line.map { w -> w.subList(6, 10).map(String::toInt).let { (l, t, wd, h) -> Rect(l, t, l + wd, t + h) } }
            Text.Line(line.joinToString(" ") { it[11] }, boxes.reduce { a, r -> a.apply { union(r) } })
        })))
    }
}
