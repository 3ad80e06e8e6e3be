package app.zenranex.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings

/** What the live reader reads, said before the user turns it on. */
class DisclosureActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Ui.column(this, 22).apply {
            addView(Ui.body(context, getString(R.string.live_reader_description)))
            addView(Ui.button(context, "Open accessibility settings", true) {
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            })
        })
    }
}
