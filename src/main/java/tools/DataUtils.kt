package tools

import android.database.Cursor

/** Column reads that give 0 or "" for a missing or null column. */
object DataUtils {
    @JvmStatic
    fun getString(cursor: Cursor, columnName: String): String = AppUtils.getColumnText(cursor, columnName)

    @JvmStatic
    fun getLong(cursor: Cursor, columnName: String): Long = AppUtils.getLongColumn(cursor, columnName)

    @JvmStatic
    fun getDouble(cursor: Cursor, columnName: String): Double = AppUtils.getDoubleColumn(cursor, columnName)

    @JvmStatic
    fun parseLong(text: String?): Long = AppUtils.parseLongSafe(text)
}
