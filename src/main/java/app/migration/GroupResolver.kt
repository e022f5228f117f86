package app.migration

import android.database.sqlite.SQLiteDatabase

/**
 * A legacy product names its groups by name ("gruop" entries); the legacy category rows are
 * imported with their own ids, so the id found by name in the legacy database is also the
 * current product_category id.
 */
object GroupResolver {
    /** The legacy category id with this name, or 0 when there is none. */
    fun resolveGroupId(db: SQLiteDatabase, groupName: String): Long {
        val cursor = db.rawQuery("SELECT category_id FROM category WHERE name = ?", arrayOf(groupName))
        val id = if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        cursor.close()
        return id
    }
}
