package app.zenranex.android

import org.json.JSONArray
import org.json.JSONObject

/** One screen as the core reads it: its name, and its lines in reading order. */
class ScreenRead(val name: String, val text: String)

object ScreenText {

    class Piece(val text: String, val left: Int, val top: Int, val right: Int, val bottom: Int)

    /** Top to bottom; a piece whose middle lies above the row's first bottom joins that row. */
    fun read(name: String, pieces: List<Piece>): ScreenRead {
        val rows = ArrayList<MutableList<Piece>>()
        for (p in pieces.sortedBy { it.top }) {
            val row = rows.lastOrNull()
            if (row != null && (p.top + p.bottom) / 2 < row[0].bottom) row.add(p) else rows.add(mutableListOf(p))
        }
        return ScreenRead(name, rows.joinToString("\n") { r -> r.sortedBy { it.left }.joinToString(" ") { it.text.trim() } })
    }

    fun toJson(list: List<ScreenRead>): String =
        JSONArray(list.map { JSONObject().put("name", it.name).put("text", it.text) }).toString()
}
