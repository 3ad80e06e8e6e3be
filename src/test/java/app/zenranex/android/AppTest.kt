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
import java.time.Duration
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*

/** Each job from where Android starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowConsentedProjection::class, ShadowScreenReader::class])
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val opened get() = shadowOf(app).nextStartedActivity
    private val result = ResultActivity::class.java.name
    /** The activities' own windows are no TextView. */
    private val overlays get() = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.filterIsInstance<TextView>()

    @After fun forget() = Pending.screens.clear()

    private fun png(name: String) = javaClass.getResourceAsStream("/$name")!!.readBytes()
    private fun <T : Activity> start(c: Class<T>) = Robolectric.setupActivity(c)
    private fun views(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).let {
        if (it is ScrollView) it.getChildAt(0) as ViewGroup else it
    }.let { v -> (0 until v.childCount).mapNotNull { v.getChildAt(it) as? TextView } }
    private fun click(text: String) = views(start(MainActivity::class.java)).single { it.text == text }.performClick()

    /** The consent dialog answered with [code]: the service start it led to. */
    private fun consent(code: Int) = start(CaptureConsentActivity::class.java).let {
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, code, Intent())
        shadowOf(app).nextStartedService
    }

    @Test fun homeShowsItsSectionsAndTheLastCheck() {
        val shown = views(start(MainActivity::class.java)).map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("Zenranex", "01 · Check this screen", "02 · Live reader", "03 · Share screenshots", "Start the bubble")))
        assertFalse(shown.any { it.startsWith("Open the last check") })
        Pending.add(ScreenRead("Product", "Rs 275")); Pending.add(ScreenRead("Bill", "Rs 290"))
        click("Open the last check (2 screens)")
        assertEquals(result, opened.component?.className)
    }

    @Test fun startAsksForTheOverlayThenForCaptureConsent() {
        click("Start the bubble")
        assertEquals("package:app.zenranex.android", opened.apply { assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, action) }.dataString)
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
        assertEquals(result, opened.component?.className)
        click("Stop the bubble")
        bubble.destroy()                                    // as Android does on stopService
        assertTrue(overlays.isEmpty() && !BubbleService.running)
    }

    @Test fun sharedScreenshotsAreReadInOrderAndTheRestSkipped() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)   // as on a phone: no picture, no bitmap
        val uris = listOf("product.png", "bill.png", "note").map { name ->
            Uri.parse(name).also { shadowOf(app.contentResolver).registerInputStream(it, (if (name == "note") byteArrayOf(1) else png(name)).inputStream()) }
        }
        Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, ArrayList(uris))).setup()
        assertEquals("[Amul Butter 500 g\nPrice Rs 275\nOnly 2 left, Item total Rs 275\nHandling fee Rs 15\nTo pay Rs 290]", Pending.screens.map { it.text }.toString())
        assertEquals(result, opened.component?.className)
    }

    @Test fun thePageGetsTheScreensSharesAndForgets() {
        Pending.add(ScreenRead("Bill", "Handling fee 15"))
        val activity = start(ResultActivity::class.java)
        val page = shadowOf(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
        assertEquals("file:///android_asset/result.html", page.lastLoadedUrl)
        val bridge = page.getJavascriptInterface("ZenranexApp") as ResultActivity.Bridge
        assertEquals("[{\"name\":\"Bill\",\"text\":\"Handling fee 15\"}]", bridge.screensJson())
        bridge.share("Zenranex", "Found")
        assertEquals("Found", opened.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT))
        bridge.clear()
        assertTrue(Pending.screens.isEmpty() && activity.isFinishing)
    }

    @Test fun aShopScreenGoesThroughTheCoreOntoTheChip() {
        fun node(text: String?, left: Int, top: Int) = AccessibilityNodeInfo().apply {
            this.text = text; packageName = "com.zeptoconsumerapp"; isVisibleToUser = true; setBoundsInScreen(Rect(left, top, left + 90, top + 40))
        }
        val service = Robolectric.setupService(LiveReaderService::class.java)
        fun event(pkg: String) = service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        // Android calls this once it has bound the service; Robolectric does not bind.
        LiveReaderService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        val core = shadowOf(LiveReaderService::class.java.getDeclaredField("core").apply { isAccessible = true }.get(service) as WebView)
        core.webViewClient.onPageFinished(WebView(app), "")
        // A row read right to left, and a row below it: the text comes in reading order.
        val bill = node(null, 0, 0)
        listOf(node("Rs 15", 200, 52), node("Handling fee", 0, 50), node("Only 2 left", 0, 100)).forEach { shadowOf(bill).addChild(it) }
        shadowOf(service).setRootInActiveWindow(bill)
        event("com.zeptoconsumerapp")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        core.lastEvaluatedJavascriptCallback.onReceiveValue("\"" + Core.run(core.lastEvaluatedJavascript) + "\"")
        val chip = overlays.single()
        assertEquals("Z  1 found · 1 to check", chip.text)
        chip.performClick()
        assertEquals("Handling fee Rs 15\nOnly 2 left", Pending.screens.single().text)
        assertEquals(result, opened.component?.className)
        event("android")
        assertEquals(View.GONE, chip.visibility)
    }

    @Test fun theDisclosureOpensTheAccessibilitySettings() {
        views(start(DisclosureActivity::class.java))[2].performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened.action)
    }
}
