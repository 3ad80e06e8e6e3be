// Stands in for ML Kit's Latin recogniser options.
package com.google.mlkit.vision.text.latin

object TextRecognizerOptions {
    val DEFAULT_OPTIONS = this
}
