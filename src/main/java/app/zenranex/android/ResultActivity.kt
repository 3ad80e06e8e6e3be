package app.zenranex.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * The analysis itself, in a WebView over the bundled `result.html`.
 *
 * This screen hands the page the collected screens. The bridge is one JSON
 * string out, a share sheet and a way to forget.
 */
class ResultActivity : Activity() {

    /**
     * Inner, so the bridge can reach startActivity and finish.
     */
    inner class Bridge {
        /**
         * Bridge methods run on a WebView thread, not the main thread.
         */
        @JavascriptInterface
        fun screensJson(): String = ScreenText.toJson(Pending.screens)

        @JavascriptInterface
        fun share(subject: String, text: String) {
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra(Intent.EXTRA_TEXT, text),
                subject,
            ))
        }

        @JavascriptInterface
        fun clear() {
            // The list is emptied before leaving. finish goes through runOnUiThread because this
            // call is off the main thread.
            Pending.screens.clear()
            runOnUiThread { finish() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wv = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.allowContentAccess = false       // the page needs no content URIs
            // The page sees this object as window.ZenranexApp.
            addJavascriptInterface(Bridge(), "ZenranexApp")
        }
        setContentView(wv)
        wv.loadUrl("file:///android_asset/result.html")
    }
}
