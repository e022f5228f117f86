package app.migration

import android.database.sqlite.SQLiteDatabase

/** Product names in the legacy database, for records that keep only a product id. */
object ProductNameLookup {
    /** The legacy product's name, or "" when it is not found. */
    fun getProductName(db: SQLiteDatabase, productId: Long): String {
        val cursor = db.rawQuery("SELECT name FROM product WHERE product_id = ?", arrayOf("" + productId))
        val name = if (cursor.moveToFirst()) cursor.getString(0) ?: "" else ""
        cursor.close()
        return name
    }
}
