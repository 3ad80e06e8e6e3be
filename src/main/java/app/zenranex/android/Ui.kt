package app.zenranex.android

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** The few pieces the screens are built of: ink on paper, riso for labels. */
object Ui {

    fun dp(ctx: Context, n: Int) = (n * ctx.resources.displayMetrics.density).toInt()

    fun column(ctx: Context, paddingDp: Int) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        dp(ctx, paddingDp).let { setPadding(it, it, it, it) }
    }

    private fun text(ctx: Context, text: String, sizeSp: Float, color: Int) = TextView(ctx).apply {
        this.text = text; textSize = sizeSp; setTextColor(ctx.getColor(color))
        setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
    }

    fun title(ctx: Context, text: String, sizeSp: Float) = text(ctx, text, sizeSp, R.color.ink).apply { typeface = Typeface.DEFAULT_BOLD }

    fun body(ctx: Context, text: String, muted: Boolean = false) = text(ctx, text, 15f, if (muted) R.color.dim else R.color.ink)

    fun label(ctx: Context, text: String) = text(ctx, text, 12f, R.color.riso).apply { typeface = Typeface.MONOSPACE }

    fun rule(ctx: Context) = View(ctx).apply {
        setBackgroundColor(ctx.getColor(R.color.dim))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1).apply { topMargin = dp(ctx, 16) }
    }

    /** Primary buttons are filled with ink; the others are outlined. */
    fun button(ctx: Context, text: String, primary: Boolean, onClick: () -> Unit) = Button(ctx).apply {
        this.text = text; isAllCaps = false
        setBackgroundResource(if (primary) R.drawable.btn_ink else R.drawable.btn_line)
        setTextColor(ctx.getColor(if (primary) R.color.paper else R.color.ink))
        setOnClickListener { onClick() }
    }
}
