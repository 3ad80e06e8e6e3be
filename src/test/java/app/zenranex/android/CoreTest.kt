package app.zenranex.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.mozilla.javascript.Context

/** The core as the page and the live reader load it, in Rhino (ES5). */
object Core {
    fun run(script: String): String = Context.enter().let { cx ->
        try {
            val scope = cx.initStandardObjects()
            cx.evaluateString(scope, File("src/main/assets/zenranex-core.js").readText(), "core", 1, null)
            Context.toString(cx.evaluateString(scope, script, "test", 1, null))
        } finally { Context.exit() }
    }
}

class CoreTest {
    /** "status lines" of one pattern over the screens, each given as its text. */
    private fun row(pattern: String, vararg texts: String) = Core.run("var r = ZenranexCore.analyse(" +
        ScreenText.toJson(texts.mapIndexed { i, t -> ScreenRead("S$i", t) }) + ").checklist.filter(function (r) { " +
        "return r.name === '$pattern'; })[0]; r.status + ' ' + r.lines.map(function (l) { return l.text; })")

    @Test fun aFeeTheBillAddsIsDripPricing() {
        assertEquals("found Handling fee 15", row("Drip Pricing", "Rs 275\nAdd to cart", "Rs 275\nHandling fee 15"))
        assertEquals("notseen ", row("Drip Pricing", "Handling fee 15 applies", "Handling fee 15"))
        assertEquals("check Handling fee 15", row("Drip Pricing", "Handling fee 15"))
    }

    @Test fun aCleanScreenGivesThirteenRowsNoneFound() {
        assertEquals("13 0", Core.run("var c = ZenranexCore.analyse([{name: 'S', text: 'Milk 1 L\\nAdd to cart'}]).checklist;" +
            "c.length + ' ' + c.filter(function (r) { return r.status !== 'notseen'; }).length"))
    }

    @Test fun strongWordsFindWeakerOnesAskAndSomeNeedASecondLineOrScreen() {
        assertEquals("found Only 2 left", row("False Urgency", "Only 2 left"))
        assertEquals("check Limited time offer", row("False Urgency", "Limited time offer"))
        assertEquals("notseen ", row("Disguised Advertisement", "Add to cart"))
        assertEquals("found Out of stock,Try this instead", row("Bait and Switch", "Out of stock\nTry this instead"))
        assertEquals("check Out of stock", row("Bait and Switch", "Out of stock", "Try this instead"))
        assertEquals("found Rate us,Rate us", row("Nagging", "Rate us", "Rate us"))
        assertEquals("check Rate us", row("Nagging", "Rate us"))
    }
}
