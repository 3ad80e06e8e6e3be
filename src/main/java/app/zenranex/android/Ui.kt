package app.zenranex.android

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** The screens' pieces: ink on paper, dim when muted, riso for labels. */
object Ui {

    fun dp(ctx: Context, n: Int) = (n * ctx.resources.displayMetrics.density).toInt()

    fun column(ctx: Context, paddingDp: Int) = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        dp(ctx, paddingDp).let { setPadding(it, it, it, it) }
    }

    fun body(ctx: Context, text: String, muted: Boolean = false) = TextView(ctx).apply {
        this.text = text; textSize = 15f
        setTextColor(ctx.getColor(if (muted) R.color.dim else R.color.ink))
        setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
    }

    fun title(ctx: Context, text: String, sizeSp: Float) = body(ctx, text).apply { textSize = sizeSp; typeface = Typeface.DEFAULT_BOLD }

    fun label(ctx: Context, text: String) = body(ctx, text).apply { textSize = 12f; setTextColor(ctx.getColor(R.color.riso)) }

    fun rule(ctx: Context) = View(ctx).apply { setBackgroundColor(ctx.getColor(R.color.dim)); minimumHeight = 1 }

    /** The live reader's chip and the Z, over other apps. */
    fun floating(ctx: Context, type: Int, yDp: Int, onClick: () -> Unit) = TextView(ctx).apply {
        textSize = 13f; setTextColor(Color.WHITE)
        setBackgroundResource(R.drawable.bubble)
        setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
        typeface = Typeface.DEFAULT_BOLD
        setOnClickListener { onClick() }
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.END; x = dp(ctx, 10); y = dp(ctx, yDp) }
        ctx.getSystemService(WindowManager::class.java).addView(this, lp)
    }

    /** Primary buttons are filled with ink; the others are outlined. */
    fun button(ctx: Context, text: String, primary: Boolean, onClick: () -> Unit) = Button(ctx).apply {
        this.text = text; isAllCaps = false
        setBackgroundResource(if (primary) R.drawable.btn_ink else R.drawable.btn_line)
        setTextColor(ctx.getColor(if (primary) R.color.paper else R.color.ink))
        setOnClickListener { onClick() }
    }
}
