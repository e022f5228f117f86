/*
 * Stores product categories in the product_category table: type 1 rows are roots, type 2 rows name
 * a root in parent, and type 3 rows are listed without a parent. Inserts, renames and soft deletes
 * go through DB.instance, single-field reads go through the inherited readString and readInt, and
 * the list readers run raw SQL on SupermarketApp.database and skip rows whose REMOVE flag is set.
 * isNameExists and deleteCategory build on those readers, and getCategoryPath turns a product's
 * main and sub group ids into a display path.
 */
package ir.zallemex.supermarket.product.category

import ir.zallemex.supermarket.SupermarketApp
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.DB.Records
import tools.Extensions

object ProductCategory : DbTableHelper() {

    /**
     * Lists, deletes and renames identify rows by product_category_id, which is a separate column
     * from the idColumn primary key.
     */
    fun getSchemaColumns(): List<ColumnDef> {
        return listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("product_category_id", integerType),
            ColumnDef("type", integerType),
            ColumnDef("name", textType),
            ColumnDef("parent", integerType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType)
        )
    }

    class CategoryItem {
        var id: Long = 0
        var name: String = ""
        val parentId: Long = 0
    }

    fun addRootCategory(categoryName: String): Long {
        val kv = arrayListOf(
            KeyValue("name", categoryName),
            KeyValue("type", "1")
        )
        DB.instance.insert("product_category", kv, true)
        // The id returned comes from DatabaseManager.getLastId for this table, read after the
        // insert has run.
        return getLastInsertId()

    }

    fun addSubCategory(rootCategoryId: Long, categoryName: String): Long {
        val kv = arrayListOf(
            KeyValue("name", categoryName),
            KeyValue("type", "2"),
            KeyValue("parent", "" + rootCategoryId)
        )
        DB.instance.insert("product_category", kv, true)
        return getLastInsertId()

    }

    fun getLastInsertId(): Long {
        return DatabaseManager.instance.getLastId("product_category")
    }

    fun getCategoryName(categoryId: Long): String {
        return readString("product_category", "name", categoryId)
    }

    fun getSubCategories(rootCategoryId: Long): ArrayList<CategoryItem> {
        val items = ArrayList<CategoryItem>()
        val db = SupermarketApp.database
        // Only type 2 rows under this parent with REMOVE equal to 0 are returned, and each item's
        // id is taken from product_category_id.
        val cursor = db.rawQuery(
            "SELECT * FROM product_category WHERE type = '2' AND parent = $rootCategoryId AND REMOVE = 0 ",
            null
        )
        while (cursor.moveToNext()) {
            val item = CategoryItem()
            item.id = Extensions.getLongColumn(cursor, "product_category_id")
            item.name = Extensions.getStringColumn(cursor, "name")
            items.add(item)
        }
        cursor.close()
        return items
    }

    fun getCategoryType(categoryId: Long): Int {
        return readInt("product_category", "type", categoryId)
    }

    /**
     * Compares names exactly against non-removed siblings only. For types 1 and 3 (tags),
     * parentId is ignored, and any other type reports false.
     */
    fun isNameExists(name: String, parentId: Long, type: Int): Boolean {
        val curr = when (type) {
            1 -> getRootCategories()
            2 -> getSubCategories(parentId)
            3 -> getTypeThreeCategories()
            else -> return false
        }
        // The check is case-sensitive, so "Dairy" and "dairy" count as different names.
        return  curr.any { it.name == name }
    }

    fun getRootCategories(): ArrayList<CategoryItem> {
        val items = ArrayList<CategoryItem>()
        val db = SupermarketApp.database
        val cursor = db.rawQuery(
            "SELECT * FROM product_category WHERE type = '1' AND REMOVE = 0",
            null
        )
        while (cursor.moveToNext()) {
            val item = CategoryItem()
            item.id = Extensions.getLongColumn(cursor, "product_category_id")
            item.name = Extensions.getStringColumn(cursor, "name")
            items.add(item)
        }
        cursor.close()
        return items
    }

    fun deleteCategory(categoryId: Long) {

        // The row is marked removed before its type is read, so the type lookup runs against a row
        // that is already flagged.
        DB.instance.markDeletedOne("product_category", KeyValue("product_category_id", "" + categoryId), true)

        if (getCategoryType(categoryId) == 1)
            // When the removed row is a root, its children, keyed by parent equal to this id, are
            // also marked removed and then drop out of getSubCategories.
            DB.instance.markDeletedOne("product_category", KeyValue("parent", "" + categoryId), true)

    }

    fun getTypeThreeCategories(): ArrayList<CategoryItem> {
        val items = ArrayList<CategoryItem>()
        val db = SupermarketApp.database
        val cursor = db.rawQuery(
            "SELECT * FROM product_category WHERE type = '3' AND REMOVE = 0",
            null
        )
        while (cursor.moveToNext()) {
            val item = CategoryItem()
            item.id = Extensions.getLongColumn(cursor, "product_category_id")
            item.name = Extensions.getStringColumn(cursor, "name")
            items.add(item)
        }
        cursor.close()
        return items
    }

    fun getCategoryPath(productId: Long): String {
        val product = Records.instance.getProduct(productId)

        val mainGroupName = readString("product_category", "name", product.mainGroup)
        val subGroupName  = readString("product_category", "name", product.subGroup)

        // For example, main "Dairy" with sub "Milk" gives "Dairy > Milk". An empty sub name gives
        // just "Dairy". An empty main name gives "" even when the sub group has a name.
        return when {
            mainGroupName.isEmpty() -> ""
            subGroupName.isEmpty()  -> mainGroupName
            else                    -> "$mainGroupName > $subGroupName"
        }
    }

    /**
     * تغییر نام یک دسته‌بندی
     */
    fun renameCategory(itemId: Long, newName: String) {
        // Only the name column changes, on the row matched by product_category_id, and the
        // trailing true is passed just as in the inserts.
        DB.instance.updateSingleKeyValue(
            "product_category",
            KeyValue("name", newName),
            KeyValue("product_category_id", "" + itemId),
            true
        )
    }
}
