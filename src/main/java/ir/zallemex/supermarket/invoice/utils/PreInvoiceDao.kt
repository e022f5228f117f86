/*
 * Reads and writes rows of the pre_invoice table through the shared DbTableHelper/DB helpers, each
 * keyed by a pre-invoice id. getColumns gives the table's schema. The getters read one column of
 * one row. migrateContent rewrites the JSON stored in the content column of live rows, turning
 * one-letter keys into full names. deleteInvoice marks a row through DB, and openEditor opens the
 * editing screen for an id.
 */
package ir.zallemex.supermarket.invoice.utils

import android.app.Activity
import android.content.Intent

import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker

import tools.AppUtils
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue

object PreInvoiceDao : DbTableHelper() {
    /**
     * Returns the object itself.
     */
    val instance get() = this
    fun dateColumn() = dateTimeColumn
    fun getColumns(): List<ColumnDef> =
        listOf(
            ColumnDef(idColumn, primaryKeyType),
            ColumnDef("pre_invoice_id", integerType),
            ColumnDef("person_id", integerType),
            ColumnDef("name", textType),
            ColumnDef("phone", textType),
            ColumnDef("address", textType),
            ColumnDef("content", textType),
            ColumnDef("sum", textType),
            ColumnDef("have_tax", textType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef(infoColumn, textType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),
            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(DbTableHelper.flagColumn, integerDefaultZeroType)
        )

    // Expands the shortened JSON keys of stored pre-invoice content to their full names.
    fun migrateContent() {
        // Only rows with remove = 0 are read, so rows with remove set keep their content
        // unchanged.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * " +
                    "FROM pre_invoice " +
                    "WHERE remove = 0",
            null
        )
        // `use` closes the cursor after the loop, even if an update throws partway through.
        cursor.use { while (cursor.moveToNext()) {
            val longColumn = AppUtils.instance.getLongColumn(cursor, "pre_invoice_id")
            var columnText = AppUtils.instance.getColumnText(cursor, "content")
            // Two short-key layouts exist, and both use "a". The newer one also has upper-case
            // keys up to "E", so a quoted "A" is tested first to pick the layout. Example:
            // {"A":3,"a":"p"} takes this branch and becomes
            // {"service_id":3,"defPriceColumName":"p"}.
            var found = columnText.contains("\"A\"")
            if (found) {
                // Each replace matches only a quoted single letter, and no full name is one, so
                // the order of these calls does not change the result.
                columnText = columnText.replace("\"a\"", "\"defPriceColumName\"")
                columnText = columnText.replace("\"b\"", "\"defPriceColumNameSub\"")
                columnText = columnText.replace("\"c\"", "\"invoice_row_id\"")
                columnText = columnText.replace("\"d\"", "\"product_id\"")
                columnText = columnText.replace("\"e\"", "\"sku_id\"")
                columnText = columnText.replace("\"f\"", "\"store_id\"")
                columnText = columnText.replace("\"g\"", "\"name\"")
                columnText = columnText.replace("\"h\"", "\"isAdvancedProduct\"")
                columnText = columnText.replace("\"i\"", "\"tax\"")
                columnText = columnText.replace("\"j\"", "\"orginal_price\"")
                columnText = columnText.replace("\"k\"", "\"orginal_price_sub\"")
                columnText = columnText.replace("\"l\"", "\"fee\"")
                columnText = columnText.replace("\"m\"", "\"count\"")
                columnText = columnText.replace("\"n\"", "\"zarib\"")
                columnText = columnText.replace("\"o\"", "\"haveSubProduct\"")
                columnText = columnText.replace("\"p\"", "\"isSub\"")
                columnText = columnText.replace("\"q\"", "\"off\"")
                columnText = columnText.replace("\"r\"", "\"off_percent\"")
                columnText = columnText.replace("\"s\"", "\"invoice_info\"")
                columnText = columnText.replace("\"t\"", "\"unit\"")
                columnText = columnText.replace("\"u\"", "\"sub_unit\"")
                columnText = columnText.replace("\"v\"", "\"expire_date\"")
                columnText = columnText.replace("\"w\"", "\"expire_date_type\"")
                columnText = columnText.replace("\"x\"", "\"inout_id\"")
                columnText = columnText.replace("\"y\"", "\"is_remove\"")
                columnText = columnText.replace("\"z\"", "\"price_colume_name\"")
                columnText = columnText.replace("\"A\"", "\"service_id\"")
                columnText = columnText.replace("\"B\"", "\"service_fix_price\"")
                columnText = columnText.replace("\"C\"", "\"invoice_cost_id\"")
                columnText = columnText.replace("\"D\"", "\"back_attach_id\"")
                columnText = columnText.replace(
                    "\"E\"",
                    "\"is_edited\""
                )
                // The rewritten text is saved back to the row whose pre_invoice_id was read from
                // this cursor row.
                DB.instance.updateSingleKeyValue(
                    "pre_invoice", KeyValue("content", columnText), KeyValue(
                        "pre_invoice_id", "$longColumn"
                    ), true
                )
            } else {
                // Older layout with keys "a" to "y" only. The same letter means a different field
                // here: {"a":"p","c":12} becomes {"selectedPriceColumName":"p","product_id":12},
                // while in the newer layout "c" means invoice_row_id.
                found = columnText.contains("\"a\"")
                if (found) {
                    columnText = columnText.replace("\"a\"", "\"selectedPriceColumName\"")
                    columnText = columnText.replace("\"b\"", "\"invoice_row_id\"")
                    columnText = columnText.replace("\"c\"", "\"product_id\"")
                    columnText = columnText.replace("\"d\"", "\"sku_id\"")
                    columnText = columnText.replace("\"e\"", "\"store_id\"")
                    columnText = columnText.replace("\"f\"", "\"name\"")
                    columnText = columnText.replace("\"g\"", "\"tax\"")
                    columnText = columnText.replace("\"h\"", "\"fee\"")
                    columnText = columnText.replace("\"i\"", "\"count\"")
                    columnText = columnText.replace("\"j\"", "\"haveSubProduct\"")
                    columnText = columnText.replace("\"k\"", "\"isSub\"")
                    columnText = columnText.replace("\"l\"", "\"off\"")
                    columnText = columnText.replace("\"m\"", "\"off_percent\"")
                    columnText = columnText.replace("\"n\"", "\"invoice_info\"")
                    columnText = columnText.replace("\"o\"", "\"unit\"")
                    columnText = columnText.replace("\"p\"", "\"sub_unit\"")
                    columnText = columnText.replace("\"q\"", "\"expire_date\"")
                    columnText = columnText.replace("\"r\"", "\"expire_date_type\"")
                    columnText = columnText.replace("\"s\"", "\"inout_id\"")
                    columnText = columnText.replace("\"t\"", "\"is_remove\"")
                    columnText = columnText.replace("\"u\"", "\"service_id\"")
                    columnText = columnText.replace("\"v\"", "\"service_fix_price\"")
                    columnText = columnText.replace("\"w\"", "\"invoice_cost_id\"")
                    columnText = columnText.replace("\"x\"", "\"back_attach_id\"")
                    columnText = columnText.replace(
                        "\"y\"",
                        "\"is_edited\""
                    )
                    DB.instance.updateSingleKeyValue(
                        "pre_invoice", KeyValue("content", columnText), KeyValue(
                            "pre_invoice_id", "$longColumn"
                        ), true
                    )
                }
            }
        } }
    }

    /**
     * The getters below read one column of pre_invoice for the given id through the inherited
     * readString/readLong/readInt helpers.
     */
    fun getContent(i: Long): String {
        return readString("pre_invoice", "content", i)
    }

    fun getInvoiceInfo(i: Long): String {
        // Returns the text of the date-time column, not the info column.
        return readString("pre_invoice", dateTimeColumn, i)
    }

    fun getInvoiceCount(): Long {
        // Returns the value getLastId gives for pre_invoice; no rows are counted here.
        return DatabaseManager.instance.getLastId("pre_invoice")
    }

    fun getAddress(i: Long): String {
        return readString("pre_invoice", "address", i)
    }

    fun getPersonId(i: Long): Long {
        return readLong("pre_invoice", "person_id", i)
    }

    fun getName(i: Long): String {
        return readString("pre_invoice", "name", i)
    }

    fun getPhone(i: Long): String {
        return readString("pre_invoice", "phone", i)
    }

    fun hasTax(i: Long): Boolean {
        // True only when the stored value equals 1; any other value gives false.
        return readInt("pre_invoice", "have_tax", i) == 1
    }

    fun deleteInvoice(i: Long, z: Boolean) {
        // Finds the row by pre_invoice_id and passes z on to markDeletedOne unchanged.
        DB.instance.markDeletedOne(
            "pre_invoice", KeyValue(
                "pre_invoice_id", "$i"
            ), z
        )
    }

    fun openEditor(activity: Activity, j: Long) {
        // The id goes in as a Long extra under "pre_invoice_id", so the editor has to read it back
        // as a long.
        activity.startActivity(
            Intent(activity, ActivityPreInvoiceMaker::class.java).putExtra(
                "pre_invoice_id",
                j
            )
        )
    }
}
