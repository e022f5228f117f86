package app.migration

import android.database.sqlite.SQLiteDatabase

/**
 * A legacy seller linked to a customer (customer.connect_to_seller) is imported as that
 * customer's person row, so records of the seller must point at the customer's id instead.
 */
object TableManager {
    /** The id of the customer linked to this seller, or the seller id itself when none is. */
    fun resolveSellerId(db: SQLiteDatabase, sellerId: Long): Long {
        val cursor = db.rawQuery(
            "SELECT customer_id FROM customer WHERE connect_to_seller = ? AND remove = 0",
            arrayOf("" + sellerId)
        )
        val id = if (cursor.moveToFirst()) cursor.getLong(0) else sellerId
        cursor.close()
        return id
    }
}
