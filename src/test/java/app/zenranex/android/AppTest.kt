package app.zenranex.android

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.media.projection.MediaProjectionManager.EXTRA_MEDIA_PROJECTION
import android.net.Uri
import android.os.Binder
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
import org.robolectric.shadows.*

/** Runs [script] after the core, in Rhino (ES5). */
fun core(script: String): String = Context.enter().let {
    try {
        it.evaluateString(it.initStandardObjects(), File("src/main/assets/zenranex-core.js").readText() + script, "", 1, null).toString()
    } finally { Context.exit() }
}

/** The number of rows, then "name status lines" of each row seen in [screens]. */
fun check(vararg screens: ScreenRead) = core("var c = ZenranexCore.analyse(${ScreenText.toJson(screens.asList())}).checklist; c.length + ' ' + c.filter(function (r) { " +
    "return r.status != 'notseen'; }).map(function (r) { return r.name + ' ' + r.status + ' ' + r.lines.map(function (l) { return l.text; }); }).join('; ')")

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val opened get() = shadowOf(app).nextStartedActivity
    private val overlays get() = (shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.filterIsInstance<TextView>()

    @After fun forget() = Pending.screens.clear()

    private fun resultOpened() = assertEquals(ResultActivity::class.java.name, opened.component?.className)
    private fun png(name: String) = javaClass.getResourceAsStream("/$name")!!.readBytes()
    private fun texts(v: View): List<TextView> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull(v as? TextView)
    private fun click(text: String) = texts(Robolectric.setupActivity(MainActivity::class.java).window.decorView).single { it.text == text }.performClick()

    /** The service start that consent [code] leads to, with a projection that answers nothing. */
    private fun consent(code: Int) = Robolectric.setupActivity(CaptureConsentActivity::class.java).let {
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, code, Intent().putExtra(EXTRA_MEDIA_PROJECTION, Binder()))
        shadowOf(app).nextStartedService
    }

    @Test fun homeOpensTheLastCheckWhosePageGetsTheScreensSharesAndForgets() {
        val home = Robolectric.setupActivity(MainActivity::class.java)
        assertTrue("android.permission.POST_NOTIFICATIONS" in shadowOf(home).lastRequestedPermission.requestedPermissions)
        val shown = texts(home.window.decorView).joinToString { it.text }
        assertTrue(listOf("01 · Check", "02 · Live", "03 · Share", "Start the bubble").all { it in shown } && "Open the last" !in shown)
        Pending.add(ScreenRead("Bill", "Rs 290"))
        click("Open the last check (1 screens)")
        val result = Robolectric.buildActivity(ResultActivity::class.java, opened).setup().get()
        val page = shadowOf(result.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView)
        val bridge = page.getJavascriptInterface("ZenranexApp") as ResultActivity.Bridge
        assertEquals("""[{"name":"Bill","text":"Rs 290"}]""", bridge.screensJson())
        bridge.share("Zenranex", "Found")
        assertEquals("Found", opened.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT))
        bridge.clear()
        assertTrue(Pending.screens.isEmpty() && result.isFinishing)
    }

    @Test fun theBubbleAsksForOverlayAndConsentChecksATappedScreenAndStops() {
        click("Start the bubble")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:app.zenranex.android", opened.run { "$action $dataString" })
        ShadowSettings.setCanDrawOverlays(true)
        click("Start the bubble")
        assertEquals(CaptureConsentActivity::class.java.name, opened.component?.className)
        assertNull(consent(Activity.RESULT_CANCELED))
        val bubble = Robolectric.buildService(BubbleService::class.java, consent(Activity.RESULT_OK)).create().startCommand(0, 1)
        assertEquals("Bubble", shadowOf(bubble.get()).lastForegroundNotification.channelId)
        ShadowScreenReader.screen = BitmapFactory.decodeStream(png("bill.png").inputStream())
        overlays.single().performClick()
        assertTrue("Handling fee Rs 15" in Pending.screens.single().text)
        resultOpened()
        click("Stop the bubble")
        assertNotNull(shadowOf(app).nextStoppedService)
        bubble.destroy()                                    // as Android does then
        assertTrue(overlays.isEmpty() && !BubbleService.running)
    }

    @Test fun sharedScreenshotsAreReadAndTheBillsNewFeeIsDripPricing() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)   // as on a phone: no picture, no bitmap
        val uris = listOf("product.png", "robolectric.properties", "bill.png").map {
            Uri.parse(it).apply { shadowOf(app.contentResolver).registerInputStream(this, png(it).inputStream()) }
        }
        Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, ArrayList(uris))).setup()
        resultOpened()
        assertEquals(2, Pending.screens.size)
        assertEquals("13 False Urgency found Only 2 left; Drip Pricing found Handling fee Rs 15", check(*Pending.screens.toTypedArray()))
        // A fee that an earlier screen showed is no drip.
        assertEquals("13 False Urgency found Only 2 left", check(*(Pending.screens + Pending.screens.last()).toTypedArray()))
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
        texts(Robolectric.setupActivity(DisclosureActivity::class.java).window.decorView).last().performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened.action)
    }
}
