package app.zenranex.android

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

/**
 * While one of the listed shopping apps is on screen, read its screen and show
 * a chip with the running checklist.
 *
 * The decisions do not live here. Every pass reduces the screens to one string
 * and hands it to `assets/zenranex-core.js` in a headless WebView. This class is
 * an eye and a mouth: text in, counts out.
 */
class LiveReaderService : AccessibilityService() {

    private var core: WebView? = null
    private var coreReady = false
    private var chip: TextView? = null
    private val screens = ArrayList<ScreenRead>()
    private var currentPkg: String? = null

    /** Re-read settle: the screen keeps animating for a moment after an event. */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One instance, so removeCallbacks can cancel a read that is already queued. Every event
     * restarts the wait.
     */
    private val pending = Runnable { readNow() }

    override fun onServiceConnected() {
        core = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // summarise polls this flag, because a call to ZenranexCore before the script has
                // loaded would have nothing to call.
                override fun onPageFinished(view: WebView, url: String) { coreReady = true }
            }
            // The base URL lets the relative script src resolve to the bundled asset.
            loadDataWithBaseURL(
                "file:///android_asset/", "<script src=\"zenranex-core.js\"></script>",
                "text/html", "utf-8", null
            )
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        // Skipping our own package keeps the chip's text out of the read.
        if (pkg == packageName) return            // never read ourselves
        // Only a window change away from the shops hides the chip. Other events from other
        // packages, such as system UI, leave it alone.
        if (pkg !in ALLOWED) {
            // Left the shops: forget the trail and take the chip away.
            if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                currentPkg = null; hideChip()
            }
            return
        }
        // A new shop starts a fresh trail, so screens from two apps never go into one check.
        if (pkg != currentPkg) { currentPkg = pkg; screens.clear() }
        main.removeCallbacks(pending)
        // A read runs only after 1200 ms with no events.
        main.postDelayed(pending, 1200)           // let the screen settle
    }

    private fun readNow() {
        val root = rootInActiveWindow ?: return
        val pkg = root.packageName?.toString() ?: return
        // Checked again because the active window may have changed during the delay.
        if (pkg !in ALLOWED) return
        val pieces = ArrayList<ScreenText.Piece>()
        collect(root, pieces, 0)
        if (pieces.isEmpty()) return

        val screen = ScreenText.read(NAMES[pkg] ?: pkg, pieces)
        // An unchanged screen is neither stored again nor sent to the core again.
        if (screen.text == screens.lastOrNull()?.text) return   // nothing changed
        screens.add(screen)
        // Keeps the newest Pending.MAX and drops the oldest first.
        while (screens.size > Pending.MAX) screens.removeAt(0)
        summarise()
    }

    private fun collect(n: AccessibilityNodeInfo, out: MutableList<ScreenText.Piece>, depth: Int) {
        // Invisible and password nodes are skipped along with their whole subtree. The depth cap
        // bounds the recursion.
        if (depth > 40 || !n.isVisibleToUser || n.isPassword) return
        val label = (n.text ?: n.contentDescription)?.toString()
        // Text wins. A content description counts only on a leaf, so a container's description
        // does not repeat its children's text.
        if (!label.isNullOrBlank() && (n.text != null || n.childCount == 0)) {
            val r = Rect(); n.getBoundsInScreen(r)
            // Boxes with zero height are dropped.
            if (r.height() > 0) out.add(ScreenText.Piece(label, r.left, r.top, r.right, r.bottom))
        }
        for (i in 0 until n.childCount) n.getChild(i)?.let { collect(it, out, depth + 1) }
    }

    /** Read the accumulated trail and put the fact on the chip. */
    private fun summarise() {
        val wv = core ?: return
        // Retries every 500 ms until the page has loaded.
        if (!coreReady) { main.postDelayed({ summarise() }, 500); return }
        // The core is a script, not a library: call it with the screens.
        val screensJs = ScreenText.toJson(screens)
        wv.evaluateJavascript(
            "(function(s){var a=ZenranexCore.analyse(s);" +
            "var f=0,k=0;a.checklist.forEach(function(r){if(r.status==='found')f++;" +
            "if(r.status==='check')k++;});return f+'|'+k;})($screensJs)"
        ) { result ->
            val parts = result.trim('"').split("|")
            showChip(parts.getOrNull(0)?.toIntOrNull() ?: 0, parts.getOrNull(1)?.toIntOrNull() ?: 0)
        }
    }

    private fun showChip(found: Int, check: Int) {
        // The chip is created and added to the window once, then reused. Hiding it only changes
        // its visibility.
        val view = chip ?: Ui.floating(this, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, 90) {
            // Copies the newest trail into Pending before the result screen reads it.
            Pending.replaceAll(screens)
            // NEW_TASK is needed because this starts from a service, not an activity.
            startActivity(Intent(this@LiveReaderService, ResultActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.also { chip = it }
        view.text = "Z  $found found · $check to check"
        view.visibility = View.VISIBLE
    }

    private fun hideChip() { chip?.visibility = View.GONE }

    override fun onInterrupt() {}
    override fun onDestroy() {
        // runCatching covers the case where removeView throws.
        chip?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
        core?.destroy()
        super.onDestroy()
    }

    companion object {
        /** Package name → the platform name the core's detector reads. */
        val NAMES = mapOf(
            "com.zeptoconsumerapp" to "Zepto",
            "com.grofers.customerapp" to "Blinkit",
            "in.swiggy.android" to "Swiggy",
            "com.bigbasket.mobileapp" to "BigBasket",
            "com.bt.bms" to "BookMyShow",
        )
        /**
         * Adding a package to NAMES is enough to let it be read.
         */
        val ALLOWED = NAMES.keys
    }
}
