/*
 * Every reader goes through raw, which looks the column up and gives null for a missing column or
 * a SQL null; the number readers then pass the text through latin before parsing. CursorReader and
 * CursorHelper only forward to CursorUtils, as do the short getString, getLong, getInt and
 * getDouble names.
 */
package tools

import android.database.Cursor

/**
 * Reads one column of the cursor's current row by name. A missing column, a null value or text
 * that is no number reads as 0 (or "" for text); Persian and Arabic digits are read as Latin ones.
 */
object CursorUtils {
    private fun raw(cursor: Cursor, column: String): String? {
        val index = cursor.getColumnIndex(column)
        // getColumnIndex returns -1 for an unknown name instead of throwing, which is how a
        // missing column ends up as null here.
        if (index < 0 || cursor.isNull(index)) return null
        return cursor.getString(index)
    }

    private fun latin(text: String): String {
        val sb = StringBuilder(text.length)
        for (ch in text) {
            sb.append(
                when (ch) {
                    in '\u06F0'..'\u06F9' -> '0' + (ch - '\u06F0')
                    in '\u0660'..'\u0669' -> '0' + (ch - '\u0660')
                    else -> ch
                }
            )
        }
        // Trimmed after mapping, so padded text such as " 12 " still parses.
        return sb.toString().trim()
    }

    fun getStringColumn(cursor: Cursor, column: String): String = raw(cursor, column) ?: ""

    fun getLongColumn(cursor: Cursor, column: String): Long {
        val text = latin(raw(cursor, column) ?: return 0L)
        // Whole numbers parse directly; otherwise the text is read as a Double and truncated
        // toward zero, so "12.7" gives 12, "-3.9" gives -3, and anything else gives 0.
        return text.toLongOrNull() ?: text.toDoubleOrNull()?.toLong() ?: 0L
    }

    /**
     * toInt keeps only the low 32 bits, so a stored value beyond the Int range wraps instead of
     * failing.
     */
    fun getIntColumn(cursor: Cursor, column: String): Int = getLongColumn(cursor, column).toInt()

    fun getDoubleColumn(cursor: Cursor, column: String): Double {
        val text = latin(raw(cursor, column) ?: return 0.0)
        return text.toDoubleOrNull() ?: 0.0
    }

    fun getString(cursor: Cursor, column: String): String = getStringColumn(cursor, column)
    fun getLong(cursor: Cursor, column: String): Long = getLongColumn(cursor, column)
    fun getInt(cursor: Cursor, column: String): Int = getIntColumn(cursor, column)
    fun getDouble(cursor: Cursor, column: String): Double = getDoubleColumn(cursor, column)
}

/** The same column readers under the names some callers use. */
object CursorReader {
    fun readLong(cursor: Cursor, column: String): Long = CursorUtils.getLongColumn(cursor, column)
    fun readDouble(cursor: Cursor, column: String): Double = CursorUtils.getDoubleColumn(cursor, column)
    fun readString(cursor: Cursor, column: String): String = CursorUtils.getStringColumn(cursor, column)
}

object CursorHelper {
    fun getLongColumn(cursor: Cursor, column: String): Long = CursorUtils.getLongColumn(cursor, column)
    fun getStringColumn(cursor: Cursor, column: String): String = CursorUtils.getStringColumn(cursor, column)
    fun getDoubleColumn(cursor: Cursor, column: String): Double = CursorUtils.getDoubleColumn(cursor, column)
    fun getIntColumn(cursor: Cursor, column: String): Int = CursorUtils.getIntColumn(cursor, column)
}
