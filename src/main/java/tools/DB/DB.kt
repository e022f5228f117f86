/*
 * Builds and runs SQL text against the shared SupermarketApp.database for soft deletes, inserts,
 * updates, existence checks and random id generation, assembling each statement from KeyValue
 * lists of columns and values. Writes made with a true sync flag (send_to_server, or shouldDelete
 * in markDeleted) stamp the current time and the SessionManager user name, then call
 * SupermarketApp.sync.syncToServer. Writes made with a false flag set the send-to-server column to
 * 1 and make no sync call. Insert and update extend the lists they receive and rewrite the values
 * in them, so callers should not expect those lists to keep their original contents.
 */
package tools.DB

import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import java.util.Random
import tools.DB.year.YearTable
import tools.Extensions
import tools.activity.login.SessionManager

object DB {
    val instance get() = this
    /**
     * Soft-deletes matching rows by setting the remove column to 1 rather than issuing a DELETE.
     * wheres must be non-empty, because the trailing " AND " is cut off by a fixed five
     * characters.
     */
    fun markDeleted(tb_name: String, wheres: MutableList<KeyValue>, shouldDelete: Boolean){
        var tmpWhere = " WHERE "
        val whereArgs = ArrayList<String>()
        wheres.forEach {
            tmpWhere += it.key + " = ? AND "
            whereArgs.add(it.value)
            // A condition id = "0" makes the whole method return before any SQL runs, because a
            // return inside the inline forEach leaves markDeleted and not just the loop.
            if (it.key == "id" && it.value == "0") return
        }
        tmpWhere = tmpWhere.substring(0, tmpWhere.length - 5) + " "
        // With shouldDelete, the row also gets send-to-server 0, the current time and the user
        // name, and a sync call follows; otherwise only send-to-server 1 is written next to the
        // remove flag.
        val sqlInsertCommand = if (shouldDelete) "UPDATE $tb_name SET ${Person.removeColumn} = 1 " +
                ", ${Person.sendToServerColumn} = 0 , ${Person.updateTimeColumn} = ${System.currentTimeMillis()} " +
                ", ${Person.updateByUserColumn} = '${SessionManager.getUserName()}' $tmpWhere"
        else "UPDATE $tb_name SET ${Person.removeColumn} = 1 , ${Person.sendToServerColumn} = 1 $tmpWhere"
        SupermarketApp.database.execSQL(sqlInsertCommand, whereArgs.toTypedArray())
        if (shouldDelete) SupermarketApp.sync.syncToServer(null, false) {}
    }

    fun markDeletedOne(tb_name: String, where: KeyValue, shouldDelete: Boolean) {
         markDeleted(tb_name, arrayListOf(where), shouldDelete)
    }

    /**
     * Draws a random id in 0..99999999998 and retries recursively until the id is at least 10 and
     * no row in tb_name already has it in the <tb_name>_id column. Example: nextDouble 0.25 gives
     * 24999999999, which is returned if no person row has that person_id.
     */
    fun generateId(tb_name: String): Long {
        val id = (Random().nextDouble() * 99999999999).toLong()
        val tb_id = "${tb_name}_id"
        // The id is a Long, so it is written straight into the SQL text instead of being bound.
        val sqlInsertCommand = "SELECT $tb_id FROM $tb_name WHERE $tb_id = $id;"
        val cursor = SupermarketApp.database.rawQuery(sqlInsertCommand, null)
        val count = cursor.count
        cursor.close()
        return if(id < 10) {
            generateId(tb_name)
        }
        else if(count > 0) generateId(tb_name)
        else id
    }

    /**
     * Gives the same result as generateId under a second name.
     */
    fun getNewId(tb_name: String): Long = generateId(tb_name)

    /**
     * Returns the update-time column of the first row that matches every condition, or 0 when no
     * row matches. Keys containing "id" whose value parses as a Long are written inline, and other
     * pairs are bound as ? arguments. Example: product_id=42 and name=milk give "product_id=42 AND
     * name=?" with the argument milk.
     */
    fun findFirstValue(tb_name: String, wheres: MutableList<KeyValue>): Long {
        var sqlInsertCommand = "SELECT * FROM $tb_name WHERE "
        val whereArgs = ArrayList<String>()
        wheres.forEach {
            val numericValue = it.value.toLongOrNull()
            sqlInsertCommand += if(it.key.contains("id") && numericValue != null)
                "${it.key}=$numericValue AND "
            else {
                whereArgs.add(it.value)
                "${it.key}=? AND "
            }
        }
        sqlInsertCommand = sqlInsertCommand.substring(0, sqlInsertCommand.length - 5) + ";"
        val cursor = SupermarketApp.database.rawQuery(sqlInsertCommand, whereArgs.toTypedArray())
        val value: Long = if (cursor.moveToFirst()) {
            Extensions.getLongColumn(cursor, Person.updateTimeColumn)
        } else {
            0
        }
        cursor.close()
        return value
    }


    /**
     * Inserts one row after filling in any missing <tb_name>_id (from generateId), the update and
     * insert times (both the same currentTime) and, for tables listed by
     * YearTable.getSelectableFields, the year column from SupermarketApp.year.
     */
    fun insert(tb_name: String, keyValues: MutableList<KeyValue>, send_to_server: Boolean) {
        val currentTime = System.currentTimeMillis()

        if (!KeyValue.containsKey(keyValues, "${tb_name}_id"))
            keyValues.add(KeyValue("${tb_name}_id", "${generateId(tb_name)}"))
        if (!KeyValue.containsKey(keyValues, Person.updateTimeColumn))
            keyValues.add(KeyValue(Person.updateTimeColumn, "$currentTime"))
        if (!KeyValue.containsKey(keyValues, Person.insertTimeColumn))
            keyValues.add(KeyValue(Person.insertTimeColumn, "$currentTime"))
        if (YearTable.getSelectableFields().contains(tb_name)) {
            if (!KeyValue.containsKey(keyValues, InOutDao.yearColumn))
                keyValues.add(KeyValue(InOutDao.yearColumn, "${SupermarketApp.year}"))
        }

       // Without sync, the send-to-server column is set to 1; with sync, the insert-user and
       // update-user columns are appended instead.
       if (!send_to_server)
           keyValues.add(KeyValue(Person.sendToServerColumn, "1"))
       else {
           keyValues.add(KeyValue(Person.insertByUserColumn, "${SessionManager.getUserName()}"))
           keyValues.add(KeyValue(Person.updateByUserColumn, "${SessionManager.getUserName()}"))
       }

        var sqlInsertColumnsNames = ""
        var sqlInsertColumnsValues = ""

        // Every value becomes a quoted text literal: each ? is stripped and each single quote is
        // doubled, so it's is written as 'it''s'. The rewritten value is stored back into the
        // caller's KeyValue.
        keyValues.forEach {
            it.value = it.value.replace("?","")
            if (it.value.contains("'")) {
                it.value = it.value.replace("'", "''")
            }
            sqlInsertColumnsNames += "${it.key},"
            sqlInsertColumnsValues += "'${it.value}',"
        }
        // Drops the trailing comma from both lists; keyValues cannot be empty here because the id
        // and time columns are present at this point.
        sqlInsertColumnsNames = sqlInsertColumnsNames.substring(0, sqlInsertColumnsNames.length - 1)
        sqlInsertColumnsValues = sqlInsertColumnsValues.substring(0, sqlInsertColumnsValues.length - 1)
        val sqlInsertCommand = "INSERT INTO $tb_name " +
                "(${sqlInsertColumnsNames})" +
                " VALUES" +
                " (${sqlInsertColumnsValues})"
        SupermarketApp.database.execSQL(sqlInsertCommand)
        if(send_to_server)
        SupermarketApp.sync.syncToServer(null, false) {}
    }

    /**
     * True when at least one row matches all conditions; the conditions are built the same way as
     * in findFirstValue.
     */
    fun exists(tb_name: String, wheres: MutableList<KeyValue>): Boolean {
        var sqlSelectCommand = "SELECT * FROM $tb_name WHERE "
        val whereArgs = ArrayList<String>()
        wheres.forEach {
            val numericValue = it.value.toLongOrNull()
            sqlSelectCommand += if(it.key.contains("id") && numericValue != null)
                "${it.key}=$numericValue AND "
            else {
                whereArgs.add(it.value)
                "${it.key}=? AND "
            }
        }
        sqlSelectCommand = sqlSelectCommand.substring(0, sqlSelectCommand.length - 5) + ";"
        val cursor = SupermarketApp.database.rawQuery(sqlSelectCommand, whereArgs.toTypedArray())
        val count = cursor.count
        cursor.close()
        return count > 0
    }

    /**
     * Updates matching rows. The send-to-server column is always appended to values. When
     * send_to_server is true, the update time and user are added as well, unless the caller
     * already set them.
     */
    fun update(tb_name: String, values: MutableList<KeyValue>, wheres: MutableList<KeyValue>, send_to_server: Boolean) {

        if (send_to_server) {
            val currentTime = System.currentTimeMillis()
            values.add(KeyValue(Person.sendToServerColumn, "0"))
            if (!KeyValue.containsKey(values, Person.updateTimeColumn))
                values.add(KeyValue(Person.updateTimeColumn, "$currentTime"))
            if (!KeyValue.containsKey(values, Person.updateByUserColumn))
                values.add(KeyValue(Person.updateByUserColumn, "${SessionManager.getUserName()}"))
        }
        else{
            values.add(KeyValue(Person.sendToServerColumn, "1"))
        }

        var sqlUpdateCommand = "UPDATE $tb_name SET "
        // Values go inline as quoted literals with single quotes doubled; only the where values
        // are bound as arguments.
        values.forEach {
            if (it.value.contains("'"))
                it.value = it.value.replace("'", "''")

            sqlUpdateCommand += "${it.key} = '${it.value}',"

        }
        sqlUpdateCommand = sqlUpdateCommand.substring(0, sqlUpdateCommand.length - 1)
        var tmpWhere = " WHERE "
        val whereArgs = ArrayList<String>()
        wheres.forEach {
            tmpWhere += it.key + " = ? AND "
            whereArgs.add(it.value)
            // Same id = "0" guard as in markDeleted: the method returns with no update and no
            // sync.
            if (it.key == "id" && it.value == "0") return
        }
        tmpWhere = tmpWhere.substring(0, tmpWhere.length - 5)

        sqlUpdateCommand += tmpWhere
        SupermarketApp.database.execSQL(sqlUpdateCommand, whereArgs.toTypedArray())
        if(send_to_server) SupermarketApp.sync.syncToServer(null, false) {}

    }

    /**
     * Wraps the single condition in a fresh list, but update still appends to the caller's values
     * list.
     */
    fun updateOneWhere(tb_name: String, values: MutableList<KeyValue>, where: KeyValue, send_to_server: Boolean) {
        update(tb_name,values, arrayListOf(where),send_to_server)
    }

    /**
     * Both lists are fresh, so the columns that update appends never reach the caller; keyValue
     * itself may still have its quotes doubled.
     */
    fun updateSingleKeyValue(tb_name: String, keyValue: KeyValue, where: KeyValue, send_to_server: Boolean) {
        update(tb_name, arrayListOf(keyValue), arrayListOf(where), send_to_server)
    }
}
