/*
 * Prepares the SQLite database once a user is logged in and provides schema helpers used around
 * it. initialize moves a legacy database folder and creates the app directories. It then opens the
 * database through DatabaseHelper and stores it on SupermarketApp, creates or extends every table,
 * adds id indexes, and calls table helpers that need those tables to exist. The other methods read
 * table metadata or sqlite_master, fetch the newest id of a table, remove draft rows from
 * pay_recive and cheque, and list table names. Every query goes through SupermarketApp.database,
 * so initialize must run before any of them.
 */
package tools.DB

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.cost.CostRepository
import ir.zallemex.supermarket.cost.group.CostGroupTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.invoice.utils.PreInvoiceDao
import ir.zallemex.supermarket.order.OrderTable
import ir.zallemex.supermarket.order.catalog.CatalogTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.group.PersonGroupTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.AttributeTable
import ir.zallemex.supermarket.product.product.attributes.SkuValueTable
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostTable
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import ir.zallemex.supermarket.product.store.StoreTable
import fund.FundAccountRepository
import inventory.InventoryRepository
import java.io.File
import tools.Constants
import tools.Extensions
import tools.SettingTable
import tools.DB.year.YearTable
import tools.activity.login.SessionManager

object DatabaseManager {
    val instance get() = this


    /**
     * Adds a column with the given SQL type text. SQLite rejects a column name the table already
     * has, so callers can check with columnExists first.
     */
    fun addColumn(tb_name: String, colume_name: String, colume_type: String) {
        SupermarketApp.database.execSQL("ALTER TABLE $tb_name ADD COLUMN $colume_name $colume_type")
    }


    /**
     * Does nothing unless a user is logged in.
     */
    fun initialize(context: Context){
        if (!SessionManager.isLoggedIn()) return
        val databaseDir =File(SupermarketApp.dbDirectory)
        val oldDatabaseDir =  File(SupermarketApp.userDirectory + "DB/") //notice "DB" uppercase
        // The move happens before the mkdirs calls, so when the rename succeeds the directory
        // below is already present.
        if(oldDatabaseDir.exists()) oldDatabaseDir.renameTo(databaseDir)

        // mkdirs returns true only when it creates the directory. onDatabaseCreated therefore
        // fires only when no database directory existed, either from earlier runs or from the
        // rename above.
        if (databaseDir.mkdirs()) SupermarketApp.sync.onDatabaseCreated()
        File(SupermarketApp.usersDirectory).mkdirs()
        File(SupermarketApp.tempDirectory).mkdirs()
        File(SupermarketApp.docDirectory).mkdirs()
        File(SupermarketApp.imageDirectory).mkdirs()
        File(SupermarketApp.dbDirectory).mkdirs()

        // Opens db.sqlite in dbDirectory and makes it the shared connection. Every statement
        // below, and every method here and in DB, depends on this connection.
        SupermarketApp.setDatabase(DatabaseHelper(context, "db.sqlite", SupermarketApp.dbDirectory, 1).writableDatabase)

        //add tables if not exist or update old tables for each new add columns
        DbTableHelper.createOrUpdateTable( "person", Person.getTableColumns())
        DbTableHelper.createOrUpdateTable("buy_sell", BuySellRepo.getColumns())
        DbTableHelper.createOrUpdateTable("pay_recive", PayReciveTable.getColumns())
        DbTableHelper.createOrUpdateTable("product", Product.getColumns())
        DbTableHelper.createOrUpdateTable("in_out", InOutDao.getColumns())
        DbTableHelper.createOrUpdateTable("store", StoreTable.getColumns())
        DbTableHelper.createOrUpdateTable("sku", SkuQueries.getColumns())
        DbTableHelper.createOrUpdateTable("inventory", InventoryRepository.getColumns())
        DbTableHelper.createOrUpdateTable("sku_attribute", AttributeTable.getColumns())
        DbTableHelper.createOrUpdateTable("sku_value", SkuValueTable.INSTANCE.columns())
        DbTableHelper.createOrUpdateTable("product_category", ProductCategory.getSchemaColumns())
        DbTableHelper.createOrUpdateTable("cheque", ChequeTable.getColumns())
        DbTableHelper.createOrUpdateTable("pre_invoice", PreInvoiceDao.getColumns())
        DbTableHelper.createOrUpdateTable("cost", CostRepository.getColumns())
        DbTableHelper.createOrUpdateTable("cost_group", CostGroupTable.INSTANCE.columns())
        DbTableHelper.createOrUpdateTable("fund_acc", FundAccountRepository.getColumns())
        DbTableHelper.createOrUpdateTable("deposit", DepositTable.getColumns())
        DbTableHelper.createOrUpdateTable("withdrawal", WithdrawalTable.getColumns())
        DbTableHelper.createOrUpdateTable("back_buy_sell", BackBuySellTable.getColumns())
        DbTableHelper.createOrUpdateTable("setting", SettingTable.getColumns())
        DbTableHelper.createOrUpdateTable("extraDate", ExtraDateTable.getColumns())
        DbTableHelper.createOrUpdateTable("service", ServiceRepository.getColumns())
        DbTableHelper.createOrUpdateTable("invoice_cost", InvoiceCostTable.columns())
        DbTableHelper.createOrUpdateTable("person_group", PersonGroupTable.getColumns())
        DbTableHelper.createOrUpdateTable("orderr", OrderTable.columns())
        DbTableHelper.createOrUpdateTable("catalog", CatalogTable.getColumns())
        DbTableHelper.createOrUpdateTable("year", YearTable.getColumns())

        // IF NOT EXISTS lets these statements run on every start without error.
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS person_id ON person (person_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS buy_sell_id ON buy_sell (buy_sell_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS pay_recive_id ON pay_recive (pay_recive_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS product_id ON product (product_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS in_out_id ON in_out (in_out_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS product_id ON in_out (product_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS sku_id ON in_out (sku_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS back_attach_id ON in_out (back_attach_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS sku_id ON sku (sku_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS inventory_id ON inventory (inventory_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS product_category_id ON product_category (product_category_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS cheque_id ON cheque (cheque_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS pre_invoice_id ON pre_invoice (pre_invoice_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS cost_id ON cost (cost_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS deposit_id ON deposit (deposit_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS withdrawal_id ON withdrawal (withdrawal_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS back_buy_sell_id ON back_buy_sell (back_buy_sell_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS service_id ON service (service_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS invoice_cost_id ON invoice_cost (invoice_cost_id)")
        SupermarketApp.database.execSQL("CREATE INDEX IF NOT EXISTS setting_key ON setting (setting_key)")
        // These calls come after table and index creation because they read or write the tables
        // created above.
        StoreTable.ensureDefaultStore()
        FundAccountRepository.ensureDefaults()
        // Clears draft rows on every initialize, so drafts from an earlier session do not remain.
        deleteDraftRecords()

        AttributeTable.seedDefaults()
        PersonGroupTable.insertDefaults()

        PreInvoiceDao.migrateContent()

        SettingTable.fixMissingIds()
        InOutDao.fixBuySellLinks()
        YearTable.ensureRootYear()
    }



    /**
     * Reads the column names of inTable by selecting no rows; getColumnIndex gives -1 for an
     * absent column. Any exception, such as an unknown table, yields false, and the cursor is
     * closed in every case.
     */
    fun columnExists(inTable: String, columnName: String?): Boolean {
        val db: SQLiteDatabase = SupermarketApp.database
        var cursor: Cursor? = null
        return try {
            cursor = db.rawQuery("SELECT * FROM $inTable LIMIT 0", null)
            cursor.getColumnIndex(columnName) != -1
        } catch (e: Exception) {
            false
        } finally {
            cursor?.close()
        }
    }

    /**
     * Returns the <table>_id of the row with the largest id column, or 1 when the table is empty.
     * Example: with rows whose id runs from 1 to 5, the result is the <table>_id of the row with
     * id 5.
     */
    fun getLastId(table: String): Long {
        val sqlSelectCommand = "SELECT ${table}_id FROM $table ORDER BY id DESC LIMIT 1;"
        val cursor = SupermarketApp.database.rawQuery(sqlSelectCommand, null)
        // The query returns at most one row, so moveToLast lands on the same row that moveToFirst
        // would.
        val i = if (cursor.moveToLast()) {
            Extensions.getLongColumn(cursor, "${table}_id")
        }else 1L
        cursor.close()
        return i
    }

    /**
     * Looks up tableName as a bound argument in the tbl_name column of sqlite_master. Index
     * entries on the table share the same tbl_name, and DISTINCT folds them into one row.
     */
    fun isTableExists(tableName: String): Boolean {
        val sqlSelectCommand = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?"
        val cursor = SupermarketApp.database.rawQuery(sqlSelectCommand, arrayOf(tableName))
        (cursor.count > 0).let {
            cursor.close()
            return it
        }
    }

    /**
     * Removes draft rows from pay_recive and cheque by either marker: the info column equal to
     * Constants.draftMarker, or is_draft = '1'.
     */
    fun deleteDraftRecords() {
        SupermarketApp.database.execSQL("Delete From pay_recive WHERE ${PayReciveTable.infoColumn} = '${Constants.draftMarker}'")
        SupermarketApp.database.execSQL("Delete From cheque WHERE ${ChequeTable.infoColumn} = '${Constants.draftMarker}'")
        SupermarketApp.database.execSQL("Delete From pay_recive WHERE is_draft = '1'")
        SupermarketApp.database.execSQL("Delete From cheque WHERE is_draft = '1'")
    }

    /**
     * Builds and returns a new array of 25 table names on each call.
     */
    fun getTableNames(): Array<String> {
        val people = arrayOf(
            "person", "buy_sell", "product", "pay_recive", "in_out",
            "product_category", "store", "cost", "cost_group", "fund_acc",
            "cheque", "deposit", "withdrawal", "pre_invoice", "back_buy_sell",
            "service", "invoice_cost", "sku", "sku_attribute", "sku_value", "person_group",
            "setting", "orderr", "year", "catalog"
        )
        return people
    }
}
