package app.zenranex.android

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.*
import android.view.accessibility.*
import android.webkit.WebView
import android.widget.*
import java.io.File
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*

/** Runs [script] after the core, in Rhino (ES5). */
fun core(script: String): String = Context.enter().let {
    try {
        it.evaluateString(it.initStandardObjects(), File("src/main/assets/zenranex-core.js").readText() + script, "", 1, null).toString()
    } finally { Context.exit() }
}

class CoreTest {
    /** "status lines" of one pattern, over screens given as their text. */
    private fun row(pattern: String, vararg texts: String) = core(";var r = ZenranexCore.analyse(" + ScreenText.toJson(texts.map { ScreenRead("", it) }) +
        ").checklist.filter(function (r) { return r.name == '$pattern'; })[0]; r.status + ' ' + r.lines.map(function (l) { return l.text; })")

    @Test fun aFeeTheBillAddsIsDripPricing() {
        assertEquals("found Handling fee 15", row("Drip Pricing", "Rs 275", "Rs 275\nHandling fee 15"))
        assertEquals("notseen ", row("Drip Pricing", "Handling fee 15", "Handling fee 15"))
        assertEquals("check Handling fee 15", row("Drip Pricing", "Handling fee 15"))
    }

    @Test fun someRowsNeedASecondLineOrScreen() {
        assertEquals("found Out of stock,Try this instead", row("Bait and Switch", "Out of stock\nTry this instead"))
        assertEquals("check Out of stock", row("Bait and Switch", "Out of stock", "Try this instead"))
        assertEquals("found Rate us,Rate us", row("Nagging", "Rate us", "Rate us"))
        assertEquals("check Rate us", row("Nagging", "Rate us"))
    }

    @Test fun aCleanScreenGivesThirteenRowsNoneSeen() = assertEquals("13 0", core(";var c = ZenranexCore.analyse([{name: '', text: " +
        "'Add to cart'}]).checklist; c.length + ' ' + c.filter(function (r) { return r.status != 'notseen'; }).length"))
}

/** Each job from where Android starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowScreenReader::class])
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val opened get() = shadowOf(app).nextStartedActivity
    /** The activities' own windows are no TextView. */
    private val overlays get() = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.filterIsInstance<TextView>()

    @After fun forget() = Pending.screens.clear()

    private fun resultOpened() = assertEquals(ResultActivity::class.java.name, opened.component?.className)
    private fun png(name: String) = javaClass.getResourceAsStream("/$name")!!.readBytes()
    private fun <T : Activity> start(c: Class<T>) = Robolectric.setupActivity(c)
    private fun views(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).let { if (it is ScrollView) it.getChildAt(0) as ViewGroup else it }
        .let { v -> (0 until v.childCount).mapNotNull { v.getChildAt(it) as? TextView } }
    private fun click(text: String) = views(start(MainActivity::class.java)).single { it.text == text }.performClick()

    /** The consent dialog answered with [code]: the service start it led to. */
    private fun consent(code: Int) = start(CaptureConsentActivity::class.java).let {
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, code, consented())
        shadowOf(app).nextStartedService
    }

    @Test fun homeShowsItsSectionsAndTheLastCheck() {
        val shown = views(start(MainActivity::class.java)).joinToString { it.text }
        assertTrue(listOf("01 · Check", "02 · Live", "03 · Share", "Start the bubble").all { it in shown } && "Open the last" !in shown)
        Pending.add(ScreenRead("", "")); Pending.add(ScreenRead("", ""))
        click("Open the last check (2 screens)")
        resultOpened()
    }

    @Test fun startAsksForTheOverlayThenForCaptureConsent() {
        click("Start the bubble")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:app.zenranex.android", opened.run { "$action $dataString" })
        ShadowSettings.setCanDrawOverlays(true)
        click("Start the bubble")
        assertEquals(CaptureConsentActivity::class.java.name, opened.component?.className)
        assertNull(consent(Activity.RESULT_CANCELED))
        assertEquals(BubbleService::class.java.name, consent(Activity.RESULT_OK)?.component?.className)
    }

    @Test fun tappingTheZChecksTheScreenAndStopRemovesIt() {
        val bubble = Robolectric.buildService(BubbleService::class.java, consent(Activity.RESULT_OK)).create().startCommand(0, 1)
        ShadowScreenReader.screen = BitmapFactory.decodeStream(png("bill.png").inputStream())
        overlays.single().performClick()
        assertTrue("Handling fee Rs 15" in Pending.screens.single().text)
        resultOpened()
        click("Stop the bubble")
        bubble.destroy()                                    // as Android does on stopService
        assertTrue(overlays.isEmpty() && !BubbleService.running)
    }

    @Test fun sharedScreenshotsAreReadInOrderAndTheRestSkipped() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)   // as on a phone: no picture, no bitmap
        val uris = listOf("product.png", "bill.png", "robolectric.properties").map {
            Uri.parse(it).apply { shadowOf(app.contentResolver).registerInputStream(this, png(it).inputStream()) }
        }
        Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, ArrayList(uris))).setup()
        assertEquals("Amul Butter 500 g\nPrice Rs 275\nOnly 2 left|Item total Rs 275\nHandling fee Rs 15\nTo pay Rs 290", Pending.screens.joinToString("|") { it.text })
        resultOpened()
    }

    @Test fun thePageGetsTheScreensSharesAndForgets() {
        Pending.add(ScreenRead("Bill", "Rs 290"))
        val activity = start(ResultActivity::class.java)
        val page = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
        assertEquals("file:///android_asset/result.html", page.lastLoadedUrl)
        val bridge = page.getJavascriptInterface("ZenranexApp") as ResultActivity.Bridge
        assertEquals("[{\"name\":\"Bill\",\"text\":\"Rs 290\"}]", bridge.screensJson())
        bridge.share("Zenranex", "Found")
        assertEquals("Found", opened.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT))
        bridge.clear()
        assertTrue(Pending.screens.isEmpty() && activity.isFinishing)
    }

    @Test fun aShopScreenGoesThroughTheCoreOntoTheChip() {
        fun node(text: String, left: Int, top: Int) = AccessibilityNodeInfo().apply {
            this.text = text; packageName = "com.zeptoconsumerapp"; isVisibleToUser = true; setBoundsInScreen(Rect(left, top, left + 90, top + 40))
        }
        val service = Robolectric.setupService(LiveReaderService::class.java)
        fun event(pkg: String) = service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        // Android calls this once it has bound the service.
        LiveReaderService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        val page = shadowOf(LiveReaderService::class.java.getDeclaredField("core").apply { isAccessible = true }.get(service) as WebView)
        page.webViewClient.onPageFinished(WebView(app), "")
        val bill = node("Only 2 left", 0, 100)
        listOf(node("Rs 15", 200, 52), node("Handling fee", 0, 50)).forEach { shadowOf(bill).addChild(it) }
        shadowOf(service).setRootInActiveWindow(bill)
        event("com.zeptoconsumerapp")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        page.lastEvaluatedJavascriptCallback.onReceiveValue("\"" + core(page.lastEvaluatedJavascript) + "\"")
        val chip = overlays.single()
        assertEquals("Z  1 found · 1 to check", chip.text)
        chip.performClick()
        assertEquals("Handling fee Rs 15\nOnly 2 left", Pending.screens.single().text)
        resultOpened()
        event("android")
        assertEquals(View.GONE, chip.visibility)
    }

    @Test fun theDisclosureOpensTheAccessibilitySettings() {
        views(start(DisclosureActivity::class.java)).last().performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened.action)
    }
}
