/*
 * Supplies the shared column names, SQLite type strings and row helpers that the app's tables use,
 * and keeps derived totals in step after rows change. A row is always found by a column named
 * after its table plus "_id". Callers flag dependent rows through markRowForUpdate, and
 * runMustUpdate later recomputes buy/sell rows, returns, products, persons and fund accounts.
 * runUpdateAll recomputes the same areas through each repository's broader method. The instance
 * side reads single columns by id and draws a record header on screen; confirming on a removed
 * record clears its flags, flags its dependents and recreates the activity so the header is drawn
 * again.
 */
package tools.DB

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import inventory.InventoryRepository
import fund.FundAccountRepository
import kotlin.math.max
import tools.AppUtils
import tools.Extensions.Companion.getDoubleColumn
import tools.Extensions.Companion.getIntColumn
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.PopUps
import tools.custom_views.BottomView
import tools.custom_views.ViewFactory
import tools.DB.year.YearTable

/**
 * Open so a table can subclass it; the many same-valued aliases let each table or caller use its
 * own name for one column.
 */
open class DbTableHelper {
    // ───────────────────────── Common column names ─────────────────────────────
    @get:JvmName("idColumnName") val idColumn = "id"
    @get:JvmName("infoColumnName") val infoColumn = "info"
    @get:JvmName("sendToServerColumnName") val sendToServerColumn = "send_to_server"
    @get:JvmName("insertTimeColumnName") val insertTimeColumn = "insert_time_milli"

    @get:JvmName("updateTimeColumnName") val updateTimeColumn = "update_time_milli"

    @get:JvmName("insertByUserColumnName") val insertByUserColumn = "insert_by_user"
    @get:JvmName("updateByUserColumnName") val updateByUserColumn = "update_by_user"
    @get:JvmName("removeColumnName") val removeColumn = "remove"
    @get:JvmName("dateTimeColumnName") val dateTimeColumn = "date_time"
    @get:JvmName("yearColumnName") val yearColumn = "year"
    /**
     * The only open column name: a subclass may date its rows by another column, while the base
     * class uses date_time.
     */
    open val dateColumn: String get() = dateTimeColumn
    /**
     * Ownership is the inserting user, so owner, creator and insertBy all resolve to
     * insert_by_user.
     */
    @get:JvmName("ownerColumnName") val ownerColumn get() = insertByUserColumn

    // The same columns under the names some tables and callers use.
    @get:JvmName("sortColumnName") val sortColumn get() = updateTimeColumn
    /** Rows that name a person keep the name in "name". */
    val nameColumn get() = "name"
    val insertByColumn get() = insertByUserColumn
    val updateByColumn get() = updateByUserColumn
    val creatorColumn get() = insertByUserColumn
    val editorColumn get() = updateByUserColumn
    val createdAtColumn get() = insertTimeColumn
    val updatedAtColumn get() = updateTimeColumn
    val IDColumn get() = idColumn
    val IsSynchedColumn get() = sendToServerColumn
    /**
     * Capitalised aliases need their own JvmName, because their default getters
     * (getUpdateTimeColumn and the like) would clash with the functions below.
     */
    @get:JvmName("updateTimeColumnAlias") val UpdateTimeColumn get() = updateTimeColumn
    @get:JvmName("insertTimeColumnAlias") val InsertTimeColumn get() = insertTimeColumn
    @get:JvmName("updateByUserColumnAlias") val UpdateByUserColumn get() = updateByUserColumn
    @get:JvmName("insertByUserColumnAlias") val InsertByUserColumn get() = insertByUserColumn
    val IsRemovedColumn get() = removeColumn
    val id get() = idColumn
    val info get() = infoColumn
    val dateTime get() = dateTimeColumn
    val sentToServer get() = sendToServerColumn
    val updateTime get() = updateTimeColumn
    val insertTime get() = insertTimeColumn
    val updateByUser get() = updateByUserColumn
    val insertByUser get() = insertByUserColumn
    val remove get() = removeColumn
    /** The table's common column names (LegacyDbMigrator writes X.columns.infoColumn); the column list is getColumns(). */
    @get:JvmName("getColumnNames") val columns: DbTableHelper get() = this

    /**
     * Function forms of the same names; each returns the same string as its property.
     */
    fun getIdColumn() = idColumn
    fun getInfoColumn() = infoColumn
    fun getSendToServerColumn() = sendToServerColumn
    fun getSentColumn() = sendToServerColumn
    fun getInsertTimeColumn() = insertTimeColumn
    fun getUpdateTimeColumn() = updateTimeColumn
    fun getInsertByUserColumn() = insertByUserColumn
    fun getUpdateByUserColumn() = updateByUserColumn
    fun getRemoveColumn() = removeColumn
    fun getRemovedColumn() = removeColumn
    fun getDeletedColumn() = removeColumn
    fun getDateTimeColumn() = dateTimeColumn
    fun getYearColumn() = yearColumn
    // Lists are sorted by the last change; a row's image is versioned by the same time.
    fun getSortColumn() = updateTimeColumn
    /**
     * Sorting, last change and image version all read update_time_milli, so any update moves a row
     * in lists and gives its image a new version.
     */
    fun getLastChangeColumn() = updateTimeColumn
    fun getImageVersionColumn() = updateTimeColumn
    // The user who inserted a row owns it (a marketer sees only the rows they made).
    fun getOwnerColumn() = insertByUserColumn
    fun getMarketerColumn() = insertByUserColumn
    fun getUserNameColumn() = insertByUserColumn

    // ───────────────────────── SQLite type constants ───────────────────────────
    val primaryKeyType = "INTEGER PRIMARY KEY AUTOINCREMENT "
    /**
     * Type strings are pasted after a quoted column name by createOrUpdateTable, for example
     * 'remove' INTEGER DEFAULT 0.
     */
    val integerType = "INTEGER"
    val integerDefaultZeroType = "INTEGER DEFAULT 0"
    val textType = "TEXT"
    val integerTypeType get() = integerType
    val integerTypeDefaultZero get() = integerDefaultZeroType


    // ───────────────────────── Table helpers ────────────────────────────────────

    companion object Instance {
        /**
         * Column holding 1 on rows whose totals must be recomputed; every alias below returns this
         * same name.
         */
        val mustUpdateFlag = "must_update"
        // The must-update flag under the names the tables use for it.
        val mustUpdateColumn get() = mustUpdateFlag
        val flagColumn get() = mustUpdateFlag
        @get:JvmName("flagColumnAlias") val FlagColumn get() = mustUpdateFlag
        val statusColumn get() = mustUpdateFlag
        val PENDING_RECALC_COLUMN get() = mustUpdateFlag

        /** The flag is local bookkeeping: it is not sent to the server. */
        fun getExcludedColumn() = mustUpdateFlag

        /**
         * markUpdated only forwards to markRowForUpdate, so it also ignores an id of 0.
         */
        fun markUpdated(table: String, id: Long) = markRowForUpdate(table, id)

        /** After a row was removed: recompute what it had flagged. */
        fun notifyChanged() = runMustUpdate()
        fun notifyDataChanged() = runMustUpdate()

        /** Before opening rows of a new year are read from the balances. */
        fun prepare() = runMustUpdate()

        /** After rows were received from the server. */
        fun onSyncDateSaved() = runMustUpdate()
        fun onSyncDateUnchanged() = runMustUpdate()

        /** After the selected year changed or data was imported or removed: every total again. */
        fun reload() = runUpdateAll()
        fun reset() = runUpdateAll()
        fun clearCaches() = runUpdateAll()


        /**
         * Creates the table when it is missing; otherwise it only adds absent columns and never
         * drops or retypes existing ones.
         */
        fun createOrUpdateTable(TABLE: String, array: List<ColumnDef>) {
            if (!DatabaseManager.instance.isTableExists(TABLE)) {
                // For columns a TEXT and b INTEGER the statement becomes: create table if not
                // exists T ('a' TEXT,'b' INTEGER);
                var str = "create table if not exists " + TABLE + " ("

                // Add every column definition to the statement
                for (column in array) {

                    str = str + "'" + column.columeName + "' " + column.dataType + ","

                }
                // Drops the comma left after the last column before closing the list.
                str = str.substring(0, str.length - 1) + ");"

                // Execute the SQL statement

                SupermarketApp.database.execSQL(str)

            } else {
                // If the table already exists, iterate over the list of column definitions
                for (column in array) {
                    // Check if the column already exists in the table
                    if (!DatabaseManager.instance.columnExists(TABLE, column.columeName)) {
                        // If the column does not exist, add it to the table
                        DatabaseManager.instance.addColumn(TABLE, column.columeName, column.dataType)
                    }
                }
            }
        }


        /**
         * Removes the row for good, matched on the table's own id column, unlike the flag-based
         * removal used elsewhere.
         */
        fun deleteRow(table_name: String, id: Long) {
            SupermarketApp.database.execSQL("DELETE FROM " + table_name + " WHERE " + table_name + "_id= " + id)
        }

        /**
         * Runs the per-area recalculation in a fixed order: buy/sell rows, returns, products,
         * persons, fund accounts.
         */
        fun runMustUpdate() {
            Log.i("efswdfve234234qw3fg3efw","mustUpdate")
            BuySellRepo.recalculateAll()
            BackBuySellTable.clearPendingFlags()
            InventoryRepository.instance.recalcFlaggedProducts()
            Person.recalculateMarked()
            FundAccountRepository.instance.recalcFundAccounts()
        }

        /**
         * Marks a single row as needing update; an id of 0 is ignored.
         */
        fun markRowForUpdate(table: String, id: Long) {
            // An id of 0 means no linked row, so nothing is flagged; negative ids still run the
            // update.
            if (id == 0L) return
            // Sets the flag only; nothing is recomputed until runMustUpdate or runUpdateAll runs.
            SupermarketApp.database.execSQL(
                "UPDATE $table SET $mustUpdateFlag = 1 WHERE ${table}_id = $id"
            )

        }

        /**
         * Clears the removed and sent flags of a row and flags dependent entities as needing update.
         */
        fun deleteRowAndDependents(table_name: String, id: Long) {
            // A plain instance supplies the instance-level column names from inside the companion.
            val dbTableHelper = DbTableHelper()
            val keyValues = ArrayList<KeyValue>()
            // Both flags become 0: the row counts as not removed again, and showRecord will show
            // it as not yet sent.
            keyValues.add(KeyValue(dbTableHelper.removeColumn, "0"))
            keyValues.add(KeyValue(dbTableHelper.sendToServerColumn, "0"))
            DB.instance.updateOneWhere(table_name, keyValues, KeyValue("${table_name}_id", "" + id), true)

            // Only in_out, deposit and withdrawal have dependents here; any other table just gets
            // its two flags cleared.
            when (table_name) {
                "in_out" -> {
                    // The in_out row is reread after the update so its links to the invoice,
                    // return and product are known.
                    val row = Records.instance.getInOut(id)
                    val buyId = row.buySellId
                    val backId = row.backBuySellId
                    // Links of 0 or below mean the movement belongs to no invoice, so that branch
                    // is skipped.
                    if (buyId > 0) {
                        markRowForUpdate("buy_sell", buyId)
                        val buyerId = BuySellRepo.getBuyerIdValue(buyId)
                        val sellerId = BuySellRepo.getSellerId(buyId)
                        // Both person rows are marked; an id of 0 is skipped. For example,
                        // buyer 0 and seller 17 marks person 17; buyer 5 and seller 17 marks both
                        // 5 and 17.
                        markRowForUpdate("person", buyerId)
                        markRowForUpdate("person", sellerId)
                    }
                    // A movement linked to a return flags that return and both of its persons the
                    // same way.
                    if (backId > 0) {
                        markRowForUpdate("back_buy_sell", backId)
                        val buyerId = BackBuySellTable.getBuyerId(backId)
                        val sellerId = BackBuySellTable.getSellerId(backId)
                        markRowForUpdate("person", buyerId)
                        markRowForUpdate("person", sellerId)
                    }
                    // The product is flagged so its stock is recomputed from its movements.
                    if (row.productId > 0) {
                        markRowForUpdate("product", row.productId)
                    }
                }
                "deposit" -> {
                    // A deposit or withdrawal flags its person and its fund account; a 0 id on
                    // either is skipped by markRowForUpdate.
                    val deposit = Records.instance.getDeposit(id)
                    markRowForUpdate("person", deposit.personId)
                    markRowForUpdate("fund_acc", deposit.fundAccountId)
                }
                "withdrawal" -> {
                    val withdrawal = Records.instance.getWithdrawal(id)
                    markRowForUpdate("person", withdrawal.personId)
                    markRowForUpdate("fund_acc", withdrawal.fundAccountId)
                }
            }
        }



        /**
         * Same areas and order as runMustUpdate, through each repository's broader method, for a
         * selected-year change, an import or a removal.
         */
        fun runUpdateAll() {
            BuySellRepo.recalculateRows()
            BackBuySellTable.recalcPending()
            InventoryRepository.instance.recalcAllProducts()
            Person.recalculateDirty()
            FundAccountRepository.instance.recalcDirtyFundAccounts()
        }

    }

    // ───────────────────────── On-screen record display ─────────────────────────

    /**
     * Renders a compact “record header” section (ID, created/updated, sync state, removed state).
     */
    fun showRecord(activity: Activity, wraper: ViewGroup, tableName: String, id: Long) {
        // Reads the whole row; a missing row leaves all values at their defaults below.
        val mSQL = "SELECT * FROM $tableName WHERE ${tableName}_id = $id limit 1"
        val db = SupermarketApp.database
        val cursor = db.rawQuery(mSQL, null)

        // With no row, both times stay 0, so the edit line is not shown and the record shows as
        // not sent and not removed.
        var insertTimeMilli = 0L
        var updateTimeMilli = 0L
        var insertUserName = ""
        var updateUserName = ""
        var send = 0
        var removed = 0

        var strYear = ""
        if (cursor.moveToFirst()) {
            removed = cursor.getIntColumn(removeColumn)
            insertTimeMilli = cursor.getLongColumn(insertTimeColumn)
            updateTimeMilli = cursor.getLongColumn(updateTimeColumn)
            insertUserName = cursor.getStringColumn(insertByUserColumn)
            updateUserName = cursor.getStringColumn(updateByUserColumn)
            send = cursor.getIntColumn(sendToServerColumn)

            // Only tables that YearTable lists as selectable carry a year, so only those get the
            // year's name appended to the id line.
            if (YearTable.instance.getSelectableFields().contains(tableName)) {
                val year = cursor.getIntColumn(InOutDao.yearColumn)
                val strYearname = YearTable.instance.getYearName(year)
                strYear = "  -  دوره مالی: $strYearname"
            }
        }
        // The cursor is closed before any views are built; all values are already copied out.
        cursor.close()

        // Empty text views act as spacing above the header.
        ViewFactory.createTextView(activity, wraper, "")
        ViewFactory.createTextView(activity, wraper, "")

        ViewFactory.createTextView(activity, wraper, "")

        // Read from the application context, so the word is the same on every screen.
        val user = SupermarketApp.getContext().getString(R.string.user)

        // Selectable text lets the user copy the record number.
        ViewFactory.createTextView(activity, wraper, "${activity.getString(R.string.somaremoaye_record)}: $id$strYear",
            R.color.b90, gravity = Gravity.CENTER, isBold = true
        ).apply { setTextIsSelectable(true) }

        ViewFactory.createTextView(activity, wraper, "${activity.getString(R.string.saved_by)}: $insertUserName $user " + AppUtils.wrapSmall(
                AppUtils.formatDateTime(insertTimeMilli, true)), R.color.b90, gravity = Gravity.CENTER)


        // A row never edited keeps equal times: insert 1000 and update 1000 show no edit line,
        // while update 2000 shows it.
        if (updateTimeMilli != insertTimeMilli) {
            ViewFactory.createTextView(
                activity, wraper,
                "${activity.getString(R.string.edit_by)}: $updateUserName $user " + AppUtils.wrapSmall(AppUtils.formatDateTime(updateTimeMilli, true)),
                R.color.b90,
                gravity = Gravity.CENTER
            )
        }


        // Sync state and its icon share one centred horizontal row.
        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER }
        wraper.addView(row)

        // sync status
        if (send == 1) {
            // send_to_server of 1 shows the archived label with a green check; any other value
            // shows the sync icon. The tag "icon" marks the icon view.
            ViewFactory.createTextView(activity, row, activity.getString(R.string.archived), R.color.b90)
            ViewFactory.createTextView(activity, row, activity.getString(R.string.icon_check), R.color.green)
                .apply { tag = "icon" }
        } else {
            ViewFactory.createTextView(activity, row, activity.getString(R.string.no_archived), R.color.b90)
            ViewFactory.createTextView(activity, row, activity.getString(R.string.icon_sync), R.color.sky)
                .apply { tag = "icon" }
        }

        // removed status; tapping the label asks for confirmation
        if (removed == 1) {
            // Created without a parent, then added at index 0 so the removed label sits above the
            // whole header.
            val removedTv = ViewFactory.createTextView(
                activity, text = activity.getString(R.string.removed_record),
                color = R.color.sky, gravity = Gravity.CENTER
            ) {
                showDeleteConfirm(activity, activity, tableName, id, it)
            }
            // Tapping the label leads through the confirm popup to deleteRowAndDependents.
            wraper.addView(removedTv, 0)

            // hide bottom view if present
            if (activity.findViewById<View?>(R.id.bottomView) != null) {
                // A removed record hides the bottom view, checked for first because not every
                // screen has one.
                val bottomView = activity.findViewById<BottomView>(R.id.bottomView)
                bottomView.hide()
                bottomView.visibility = View.GONE
                // Hidden again after the current layout pass, so a later show during layout does
                // not leave it visible.
                bottomView.post { hideBottomView(activity) }
            }
        }

        ViewFactory.createTextView(activity, wraper, "")
        ViewFactory.createTextView(activity, wraper, "")
    }

    // ───────────────────────── Generic single-column reads ──────────────────────


    fun readLong(tableName: String, columeName: String, id: Long): Long {
        // An empty column name returns 0 without querying.
        if (columeName.isEmpty()) return 0L
        val cur = SupermarketApp.database
            .rawQuery("SELECT $columeName FROM  $tableName WHERE ${tableName}_id = $id LIMIT 1", null)
        var out = 0L
        // No matching row leaves the result at 0, so 0 cannot tell a missing row from a stored 0.
        if (cur.moveToFirst()) out = cur.getLongColumn(columeName)
        cur.close()
        return out
    }

    fun readInt(tableName: String, columeName: String, id: Long): Int {
        if (columeName.isEmpty()) return 0
        val cur = SupermarketApp.database
            .rawQuery("SELECT $columeName FROM $tableName WHERE ${tableName}_id = $id LIMIT 1", null)
        // A missing row yields -1 here, while an empty column name still yields 0.
        var out = -1
        if (cur.moveToFirst()) out = cur.getIntColumn(columeName)
        cur.close()
        return out
    }

    fun readDouble(tableName: String, columeName: String, id: Long): Double {
        if (columeName.isEmpty()) return 0.0
        val cur = SupermarketApp.database
            .rawQuery("SELECT $columeName FROM $tableName WHERE ${tableName}_id = $id LIMIT 1", null)
        // No matching row returns 0.0.
        var out = 0.0
        if (cur.moveToFirst()) out = cur.getDoubleColumn(columeName)
        cur.close()
        return out
    }

    fun readString(tableName: String, columeName: String, id: Long): String {
        if (columeName.isEmpty()) return ""
        val cur = SupermarketApp.database
            .rawQuery("SELECT $columeName FROM  $tableName WHERE ${tableName}_id = $id LIMIT 1", null)
        // No matching row returns an empty string.
        var out = ""
        if (cur.moveToFirst()) out = cur.getStringColumn(columeName)
        cur.close()
        return out
    }

    // The same reads under the names the tables use: (table, column, "<table>_id" value).
    fun getLongById(tableName: String, columeName: String, id: Long) = readLong(tableName, columeName, id)
    /**
     * Aliases only: each returns exactly what the matching read method returns, including its
     * missing-row default.
     */
    fun getIntById(tableName: String, columeName: String, id: Long) = readInt(tableName, columeName, id)
    fun getDoubleById(tableName: String, columeName: String, id: Long) = readDouble(tableName, columeName, id)
    fun getStringById(tableName: String, columeName: String, id: Long) = readString(tableName, columeName, id)
    fun getLong(tableName: String, columeName: String, id: Long) = readLong(tableName, columeName, id)
    fun getString(tableName: String, columeName: String, id: Long) = readString(tableName, columeName, id)

    /** Reads a text column of the row whose "<table>_id" is id (YearTable: the year's name). */
    fun getStringColumnWithWhere(tableName: String, columeName: String, id: Number): String =
        readString(tableName, columeName, id.toLong())

    // ───────────────────────── Private UI helpers ───────────────────────────────

    private fun hideBottomView(activity: Activity) {
        // Same steps as in showRecord, for the delayed second hide.
        val bottomView = activity.findViewById<BottomView>(R.id.bottomView)
        bottomView.visibility = View.GONE
        bottomView.hide()
    }

    /**
     * Shows a confirmation popup; on confirm updates the row and its dependents, then recreates the activity.
     */
    private fun showDeleteConfirm(activity: Activity, owner: Activity, tableName: String, id: Long,   boxRef: View) {
        // Nothing changes unless the user confirms in the popup.
        PopUps.showDefaultPopUp(
            activity,
            title = owner.getString(R.string.remove_record_title),
            desc = owner.getString(R.string.remove_record_message)
        ) {
            deleteAndRecreate(tableName, id, owner)
        }
    }

    /**
     * Flags first, then recreates the activity, so showRecord runs again and reads the cleared
     * flags.
     */
    private fun deleteAndRecreate(tableName: String, id: Long, owner: Activity) {
        Instance.deleteRowAndDependents(tableName, id)
        // The screen is rebuilt straight after the update; the removed label is no longer shown
        // because remove is now 0.
        owner.recreate()
    }
}
