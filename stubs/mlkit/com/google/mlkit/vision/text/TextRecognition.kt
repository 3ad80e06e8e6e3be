// Stands in for ML Kit's text recognition, which no registry here serves. Tesseract (Debian's
// tesseract-ocr) does the reading, so the lines and boxes are real.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val text: String, val boundingBox: Rect?)
}

object TextRecognition {
    fun getClient(options: Any) = TextRecognizer()
}

class TextRecognizer {
    fun process(image: InputImage): Task<Text> = try { Task(read(image), null) } catch (e: Exception) { Task(null, e) }

    /** Level 5 rows of Tesseract's TSV are words; block, paragraph and line number group them. */
    private fun read(image: InputImage): Text {
        val b = image.bitmap
        val img = BufferedImage(b.width, b.height, BufferedImage.TYPE_INT_ARGB)
        img.setRGB(0, 0, b.width, b.height, IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }, 0, b.width)
        val png = File.createTempFile("ocr", ".png")
        ImageIO.write(img, "png", png)
        val p = ProcessBuilder("tesseract", png.path, "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val words = p.inputStream.bufferedReader().readLines().map { it.split('\t') }.filter { it.size > 11 && it[0] == "5" && it[11].isNotBlank() }
        png.delete()
        check(p.waitFor() == 0) { "tesseract failed" }
        return Text(words.groupBy { it[2] }.values.map { block ->
            Text.TextBlock(block.groupBy { it.subList(3, 5) }.values.map { line ->
                val boxes = line.map { w -> w.subList(6, 10).map(String::toInt).let { (l, t, wd, h) -> Rect(l, t, l + wd, t + h) } }
                Text.Line(line.joinToString(" ") { it[11] }, boxes.reduce { a, r -> a.apply { union(r) } })
            })
        })
    }
}
