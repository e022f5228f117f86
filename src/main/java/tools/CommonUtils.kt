/*
 * Exposes two Extensions helpers as static functions, so Java callers can write
 * CommonUtils.cleanText(text) and CommonUtils.getStringColumn(cursor, name).
 */
package tools

import android.database.Cursor
import tools.Extensions.Companion.cleanText
import tools.Extensions.Companion.getStringColumn

/** Text helpers shared by the catalog screens. */
object CommonUtils {
    @JvmStatic
    fun cleanText(text: String): String = text.cleanText()

    @JvmStatic
    fun getStringColumn(cursor: Cursor, columnName: String): String = cursor.getStringColumn(columnName)
}
