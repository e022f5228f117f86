/*
 * Keeps application settings as text rows in the setting table, matched by setting_key. Each
 * reader runs a parameterised query on SupermarketApp.database, reads only the first matching row
 * and closes the cursor. When no row exists, it falls back to a default or zero. The writers count
 * the rows for a key, then update them through DB.updateOneWhere or insert a new row through
 * DB.insert.
 */
package tools

import android.database.Cursor
import android.database.CursorWindow
import ir.zallemex.supermarket.SupermarketApp
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue

object SettingTable : DbTableHelper() {
    /**
     * Gives the same singleton object.
     */
    val instance get() = this
    /**
     * Besides the primary key, the table keeps a separate setting_id, which fixMissingIds fills
     * when it reads 0, plus sync, time, user, removed and flag columns.
     */
    fun getColumns() = listOf(
        ColumnDef(
            IDColumn,
            primaryKeyType
        ),
        ColumnDef("setting_id", integerType),

        ColumnDef("setting_key", textType),

        ColumnDef("setting_value", textType),

        ColumnDef(IsSynchedColumn, integerDefaultZeroType),

        ColumnDef(UpdateTimeColumn, textType),

        ColumnDef(InsertTimeColumn, textType),

        ColumnDef(UpdateByUserColumn, textType),

        ColumnDef(InsertByUserColumn, textType),

        ColumnDef(IsRemovedColumn, integerDefaultZeroType),

        ColumnDef(DbTableHelper.FlagColumn, integerDefaultZeroType)

    )

   /**
    * Only the exact text "true" gives true; "True", "1" and a missing row all give false.
    */
   public fun getBoolean(key: String):Boolean {
    var textBoolean = ""

        var c: Cursor = SupermarketApp.database.rawQuery("SELECT * FROM setting WHERE setting_key = ?", arrayOf(key))
        if (c.moveToFirst()) {
            textBoolean = AppUtils.getColumnText(c, "setting_value")
        }
        c.close()
 
        return textBoolean == "true"
    }
    /**
     * Unlike getBoolean, the default is returned only when no row exists. An existing row holding
     * any text other than "true" gives false.
     */
    public fun getBooleanOrDefault(key: String, default:Boolean):Boolean {
        var value = default
        var c: Cursor = SupermarketApp.database.rawQuery("SELECT * FROM setting WHERE setting_key = ?", arrayOf(key))
        if (c.moveToFirst()) {
            value = AppUtils.getColumnText(c, "setting_value") == "true"
        }
        c.close()
        return value
    }
    public fun getFloatOrDefault(key: String, default:Float):Float {
        var value = default
        var c: Cursor = SupermarketApp.database.rawQuery("SELECT * FROM setting WHERE setting_key = ?", arrayOf(key))
        if (c.moveToFirst()) {
            value = AppUtils.getFloatColumn(c, "setting_value")
        }
        c.close()
        return value
    }
    /**
     * Returns 0 when the key has no row, so a stored 0 and a missing key look the same to callers.
     */
    public fun getInt(key: String):Int {

        var textValue = 0
            var c: Cursor = SupermarketApp.database.rawQuery("SELECT * FROM setting WHERE setting_key = ?", arrayOf(key))
            if (c.moveToFirst()) {
                textValue = AppUtils.getIntColumn(c, "setting_value")
            }
            c.close()

        return textValue
    }

    public fun getIntOrDefault(key: String, default:Int):Int {
        var value = default
        var c: Cursor = SupermarketApp.database.rawQuery("SELECT * FROM setting WHERE setting_key = ?", arrayOf(key))
        if (c.moveToFirst()) {
            value = AppUtils.getIntColumn(c, "setting_value")
        }
        c.close()
        return value
    }
    public fun getLongOrDefault(key: String, default:Long):Long {
        var value = default
        var c: Cursor = SupermarketApp.database.rawQuery("SELECT * FROM setting WHERE setting_key = ?", arrayOf(key))
        if (c.moveToFirst()) {
            value = AppUtils.getLongColumn(c, "setting_value")
        }
        c.close()
        return value
    }
    /**
     * The value is held as Any?, so a missing row with a null default returns the text "null" from
     * toString.
     */
    public fun getLargeString(key: String, default:String?): String {
        var textValue: Any? = default
        // For these three keys, the static CursorWindow size field is raised by reflection before
        // the query so a large value fits in one cursor window. If the field cannot be set, the
        // error is printed and the query still runs.
        if(key == "logo" || key == "sign" || key == "stamp") {
            try {
                val field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
                field.setAccessible(true)
                field.set(null, 10 * 1024 * 1024) //the 10MB is the new size
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
            var c: Cursor = SupermarketApp.database.rawQuery("SELECT setting_value FROM setting WHERE setting_key = ?", arrayOf(key))
            if (c.moveToFirst()) {
                textValue = AppUtils.getColumnText(c, "setting_value")
            }
            c.close()


        return textValue.toString()
    }

    /**
     * Walks every row and gives each one whose setting_id reads 0 a new id from DB.generateId,
     * updating it by its primary key. Rows that already have an id are untouched.
     */
    public fun fixMissingIds(){
        var c = SupermarketApp.database.rawQuery("select ${IDColumn}, setting_id from setting",null)
        while(c.moveToNext()){
            if(CursorReader.readLong(c, "setting_id") == 0L){
                val id = CursorReader.readLong(c, IDColumn)
                val sid = DB.generateId("setting")
                SupermarketApp.database.execSQL("update setting set setting_id = $sid where ${IDColumn} = $id")
            }
        }
        c.close()
    }

    /**
     * Updates when one or more rows match the key and inserts when none do. The count is never
     * negative, so exactly one branch runs. Both branches also write the key itself as a column
     * value.
     */
    fun putString( key:String, value:String)
    {
        var counter = 0

            val c = SupermarketApp.database.rawQuery("SELECT * FROM setting WHERE setting_key = ?", arrayOf(key))
            counter = c.count
            c.close()


        if (counter > 0) {
            var keyVals = ArrayList<KeyValue>()
            keyVals.add(KeyValue("setting_key", key))
            // DB.update doubles the quotes itself.
            keyVals.add(KeyValue("setting_value", value))
            DB.updateOneWhere("setting", keyVals, KeyValue("setting_key", key), true)
        } else if (counter == 0)
        {
            var goodRow = ArrayList<KeyValue>()
            goodRow.add(KeyValue("setting_key", key))
            goodRow.add(KeyValue("setting_value", value))
            DB.insert("setting", goodRow, true)
        }
    }

    /**
     * Stores the Boolean as the text "true" or "false", the same text getBoolean and
     * getBooleanOrDefault compare against.
     */
    fun putBoolean( key:String, value:Boolean)
    {
        var counter = 0
            val c = SupermarketApp.database.rawQuery("SELECT * FROM setting WHERE setting_key = ?", arrayOf(key))
            counter = c.count
            c.close()


        if (counter > 0) {
            val keyVals = ArrayList<KeyValue>()
            keyVals.add(KeyValue("setting_key", key))
            keyVals.add(KeyValue("setting_value", "" + value))
            DB.updateOneWhere("setting", keyVals, KeyValue("setting_key", key), true)
        } else if (counter == 0)
        {
            val goodRow = ArrayList<KeyValue>()
            goodRow.add(KeyValue("setting_key", key))
            goodRow.add(KeyValue("setting_value", "" + value))
            DB.insert("setting", goodRow, true)
        }
    }
}
