package app.zenranex.android

/**
 * The eight screens most recently shared in.
 *
 * One process hosts the share activity, the bubble capture and the result
 * screen, so this shared front works without a registry, preferences or a
 * database, and it never outlives the process.
 */
object Pending {
    const val MAX = 8
    val screens = ArrayList<ScreenRead>()

    fun add(s: ScreenRead) {
        screens.add(s)
        // Oldest first, so the list never holds more than MAX.
        while (screens.size > MAX) screens.removeAt(0)
    }

    fun replaceAll(list: List<ScreenRead>) {
        screens.clear()
        // The newest MAX are copied in, in order, so later changes to the caller's list do not
        // touch this one.
        screens.addAll(list.takeLast(MAX))
    }
}
