package app.zenranex.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.ScrollView

class MainActivity : Activity() {
    private lateinit var root: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = Ui.column(this, 22)
        setContentView(ScrollView(this).apply { addView(root) })
        if (Build.VERSION.SDK_INT >= 33)
            // Uses request code 1. The answer is not handled here.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    /**
     * Rebuilt on every resume, so the buttons follow the bubble state and Pending after a return
     * from settings.
     */
    override fun onResume() { super.onResume(); render() }

    private fun render() {
        // Clears the column so each render starts from empty.
        root.removeAllViews()
        root.addView(Ui.title(this, "Zenranex", 34f))
        root.addView(Ui.body(this,
            "Checks the shopping app on your screen against the 13 dark patterns " +
            "in the CCPA Guidelines, 2023. Everything is read on this phone; the " +
            "app has no internet permission.", muted = true))

        root.addView(Ui.rule(this))
        root.addView(Ui.label(this, "01 · Check this screen"))
        root.addView(Ui.body(this,
            "A small Z floats over Zepto, Blinkit or any app. Tap it on the product, " +
            "the cart and the bill: each tap reads that screen and adds it to one check."))
        if (BubbleService.running) {
            root.addView(Ui.button(this, "Stop the bubble", false) {
                stopService(Intent(this, BubbleService::class.java))
                // Re-render to swap the stop button for the start button.
                render()
            })
        } else {
            root.addView(Ui.button(this, "Start the bubble", true) { startBubble() })
        }

        root.addView(Ui.rule(this))
        root.addView(Ui.label(this, "02 · Live reader"))
        root.addView(Ui.body(this,
            "Not in this download. Android blocks downloaded apps that use the " +
            "accessibility permission it needs, so the live reader will come with " +
            "the Google Play version.", muted = true))

        root.addView(Ui.rule(this))
        root.addView(Ui.label(this, "03 · Share screenshots"))
        root.addView(Ui.body(this,
            "Took screenshots already? Share them from the gallery and pick " +
            "“Check with Zenranex”. Add the product page and the bill to compare the fees."))

        // Offered only when there are screens to show.
        if (Pending.screens.isNotEmpty()) {
            root.addView(Ui.button(this,
                "Open the last check (${Pending.screens.size} screens)", false) {
                startActivity(Intent(this, ResultActivity::class.java))
            })
        }

        root.addView(Ui.rule(this))
        root.addView(Ui.body(this,
            "Zenranex flags; it does not accuse. Each result says Found, Check this " +
            "or Not seen, and what was checked. Technical evidence, not a legal finding.",
            muted = true))
    }

    private fun liveReaderOn() = false

    private fun openSettingsOrDisclosure(accessibility: Boolean) {
        startActivity(
            if (accessibility) Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            else Intent(this, DisclosureActivity::class.java)
        )
    }

    private fun startBubble() {
        // Overlay permission first; the screen-capture consent comes after it.
        if (!Settings.canDrawOverlays(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            return
        }
        startActivity(Intent(this, CaptureConsentActivity::class.java))
    }
}
