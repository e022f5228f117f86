/*
 * Describes the sku_attribute table's columns and offers small lookups and updates on it through
 * the app's shared database and the DbTableHelper base. seedDefaults inserts attribute 1 with a
 * localized name and type 1. It then adds the twelve entries from getDefaultColors as sku_value
 * rows under that attribute. It returns early when attribute 1 already exists, so repeated calls
 * do not insert the seed rows twice.
 */
package ir.zallemex.supermarket.product.product.attributes

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.Extensions

object AttributeTable : DbTableHelper() {
    val instance get() = this
    // Creates the built-in color attribute (id 1) and its default values when it does not exist yet.
    fun seedDefaults() {
        val res = SupermarketApp.database.rawQuery("SELECT * FROM sku_attribute WHERE sku_attribute_id = 1 LIMIT 1;", null)
        if (res.count > 0) {
            res.close()
            return
        }
        res.close()
        SupermarketApp.database.execSQL("INSERT INTO sku_attribute (sku_attribute_id , name , type) VALUES ( '1' , '${SupermarketApp.context.getString(R.string.color)}', '1')")
        val colors = getDefaultColors()

        // Value ids are the list index plus 11, so the first entry gets 11 and the twelfth gets
        // 22. The attribute id and these value ids are fixed, not taken from getNextId.
        colors.forEach {
            val cv = arrayListOf(
                KeyValue("sku_value_id", "${colors.indexOf(it) + 11}"),
                KeyValue("sku_attribute_id", "1"),
                KeyValue("name", it.key),
                KeyValue("color_code", it.value)
            )
            DB.insert("sku_value", cv, false)
        }
    }

    /**
     * Column list for sku_attribute: the bookkeeping columns named by DbTableHelper plus
     * sku_attribute_id, name and type, with type stored as text even though getAttributeType reads
     * it as an Int.
     */
    fun getColumns() = listOf(
        ColumnDef(idColumn, primaryKeyType),
        ColumnDef("sku_attribute_id", integerType),
        ColumnDef("name", textType),
        ColumnDef("type", textType),
        ColumnDef(infoColumn, textType),
        ColumnDef(sendToServerColumn, integerDefaultZeroType),
        ColumnDef(updateTimeColumn, textType),
        ColumnDef(insertTimeColumn, textType),
        ColumnDef(updateByUserColumn, textType),
        ColumnDef(insertByUserColumn, textType),
        ColumnDef(removeColumn, integerDefaultZeroType),
    )

    class IdPair (
        val first: Long,
        var second: Long
    )

    /**
     * Property form of getNextId. Its JVM getter is renamed because the default name, getNextId,
     * would clash with the function below, and each read queries the database again.
     */
    @get:JvmName("nextIdValue") val nextId get() = getNextId()

    fun getNextId(): Long {
        return DatabaseManager.getLastId("sku_attribute")
    }

    fun getAttributeName(id: Long): String {
        val query = "SELECT name FROM sku_attribute WHERE sku_attribute_id = $id;"
        val res = SupermarketApp.database.rawQuery(query, null)
        var name = ""
        // If no row has this id, the empty string set above is returned.
        if (res.moveToFirst())
            name = Extensions.getStringColumn(res, "name")
        res.close()
        return name
    }

    fun getAttributeType(id: Long): Int {
        return readInt("sku_attribute", "type", id)
    }

    fun setRemoved(id: Long, remove: Boolean) {
        DB.markDeletedOne("sku_attribute", KeyValue("sku_attribute_id", "$id"), remove)
    }

    /**
     * Each key is a display name and each value is a six-digit hex code without '#'. seedDefaults
     * stores these in the name and color_code columns.
     */
    fun getDefaultColors(): ArrayList<KeyValue> {
        val colors = arrayListOf<KeyValue>()
        colors.add(KeyValue("سفید", "FFFFFF"))
        colors.add(KeyValue("مشکی", "000000"))
        colors.add(KeyValue("قرمز", "FF0000"))
        colors.add(KeyValue("آبی", "0000FF"))
        colors.add(KeyValue("سبز", "00FF00"))
        colors.add(KeyValue("زرد", "FFFF00"))
        colors.add(KeyValue("نارنجی", "FFBF00"))
        colors.add(KeyValue("بنفش", "8b008b"))
        colors.add(KeyValue("خاکستری", "808080"))
        colors.add(KeyValue("قهوه\u200cای", "8b4513"))
        colors.add(KeyValue("طلایی", "ffd700"))
        colors.add(KeyValue("نقره\u200cای", "dcdcdc"))
        return colors
    }
}
