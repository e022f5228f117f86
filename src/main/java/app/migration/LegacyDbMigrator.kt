/*
 * Copies a user's records from a legacy SQLite database on external storage into the app's current
 * tables, then reports completion in a popup. importOldData drives the whole run: findDatabase
 * checks storage access and picks the legacy file whose stored account name matches the session
 * user, then one cursor loop per legacy table reads rows, remaps column names and codes, and hands
 * each row to DB.insert. Customers must be read before sellers and before any transaction, because
 * the customer loop fills the list of linked seller ids that later loops use for skipping and for
 * TableManager.resolveSellerId. Each imported record may also bring a picture, which copyPreImage
 * copies into the folder held in backupRoot; importOldData sets backupRoot before anything else.
 */
package app.migration

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import com.google.gson.Gson
import fund.FundAccountRepository
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.cost.CostRepository
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.invoice.utils.PreInvoiceDao
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tools.AppUtils
import tools.Constants
import tools.Extensions
import tools.PopUps
import tools.PriceFormatter
import tools.activity.login.SessionManager
import tools.DB.DB
import tools.DB.DbOpenHelper
import tools.DB.DbTableHelper
import tools.DB.KeyValue

object LegacyDbMigrator {

    /**
     * Read once, when the object is first used; the three folder paths below are built from it at
     * that moment and do not follow later changes.
     */
    private var externalRoot = Environment.getExternalStorageDirectory().absolutePath
    private val superMarketDir = "$externalRoot/SuperMarket/"
    /**
     * Parent of the per-user folders; findDatabase appends the user name and "/DB/" to it when the
     * shared database belongs to another account.
     */
    private val userDir = "$externalRoot/SuperMarket/user/"
    /**
     * Folder of the shared legacy database, tried first by findDatabase. Like the other folder
     * paths it ends with "/", because openDatabase appends the file name directly.
     */
    private val dbDir = "${superMarketDir}DB/"
    /**
     * Target folder for copied pictures. It is empty until importOldData fills it from
     * SupermarketApp.imageDirectory, so copyPreImage must only run after that assignment.
     */
    private var backupRoot = ""

    /**
     * Opens the system screen where the user grants this package the all-files access permission.
     * The package Uri makes that screen show this app. The result is not awaited, so the user has
     * to start the import again afterwards.
     */
    private fun requestAllFilesAccess(activity: Activity) {
        val uri = Uri.fromParts("package", activity.packageName, null)
        val intent = Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /**
     * Final notice shown by importOldData after every table loop has finished.
     */
    private fun showTransferDone(activity: Activity) {
        PopUps.showDefaultPopUp(activity, "توجه", "انتقال اطلاعات انجام شد.")
    }

    /**
     * Copies the legacy picture "<root>/<folder>/<old prefix><id>.jpg" to "<backupRoot>/<new
     * prefix><id>.jpg" when the source file exists; a missing picture is skipped without notice.
     * For example, root ".../SuperMarket/", folder "customer", prefixes "customer_" and "person_"
     * and id 12 copy customer_12.jpg to person_12.jpg. The record id is kept, so the new picture
     * stays linked to the imported row with the same id.
     */
    fun copyPreImage(root_address: String, folder_name: String, oldPreImageName: String, preImageName: String, id: Long) {
        // rootAddress already ends with "/", so this path contains "//". A doubled slash still
        // resolves to the same file on Android.
        val oldImage = File("$root_address/$folder_name/${oldPreImageName + id}.jpg")
        if (oldImage.exists()) {
            // The target folder is created on each copy, so copying also works when the image
            // directory does not exist yet.
            val newImageFolder = File(backupRoot)
            newImageFolder.mkdirs()
            val newImage = File(newImageFolder, (preImageName + id) + ".jpg")
            AppUtils.copyFile(oldImage, newImage)
        }
    }

    /**
     * Returns the legacy database together with the root folder its pictures live under, or null
     * when storage access is missing or no candidate belongs to the logged-in user. The shared
     * folder is tried first and the per-user folder second. A candidate is accepted only when its
     * stored accountUserName equals SessionManager.getUserName(), so data from another account is
     * never returned.
     */
    fun findDatabase(activity: Activity): Pair<SQLiteDatabase, String>? {
        // Both checks must pass. checkStoragePermission may open the settings prompt as a side
        // effect and then returns false, which ends this call with null.
        if (!AppUtils.hasStoragePermissions(activity)) return null
        if (!checkStoragePermission(activity)) return null

        val userName = SessionManager.getUserName()
        val databaseDirectory = dbDir
        // openDatabase returns null when db.sqlite is missing, so the null check below covers "no
        // file" as well as "wrong owner".
        val database = openDatabase(databaseDirectory)
        // In this case images sit next to the DB folder, so the shared SuperMarket root is
        // returned as the image root.
        if (database != null && userName == getAccountUserName(database)) {
            return Pair(database, superMarketDir)
        }
        // A database that was opened but belongs to another user is closed before the next
        // candidate is tried, so no handle is left open.
        database?.close()
        // Per-user layout, for example ".../SuperMarket/user/ali/DB/" for the user name "ali"; its
        // pictures are under ".../SuperMarket/user/ali/".
        val oldDatabaseDirectory = "$userDir$userName/DB/"
        val database0 = openDatabase(oldDatabaseDirectory)
        if (database0 != null && userName == getAccountUserName(database0)) {
            return Pair(database0, "$userDir$userName/")
        }
        database0?.close()
        return null
    }

    /**
     * Opens "<address>db.sqlite", where the address must end with a path separator, and returns
     * null without creating anything when the file is absent. The existence check comes first
     * because opening the file through an open helper could otherwise create a new empty database
     * at that path.
     */
    fun openDatabase(address: String): SQLiteDatabase? {
        val dbFile = File(address + "db.sqlite")
        if (!dbFile.exists()) {
            return null
        }
        // The helper gets the folder and file name separately, with version 1, and the database is
        // requested for reading only.
        val dbOpenHelper = DbOpenHelper(SupermarketApp.getContext(), "db.sqlite", address, 1)
        return dbOpenHelper.getReadableDatabase()
    }

    /**
     * Reads a REAL column by name. If the column is missing from the cursor, getColumnIndex
     * returns -1 and Cursor.getDouble then throws, so the names used must exist in the legacy
     * schema.
     */
    fun readDoubleColumn(cursor: Cursor, key: String) = cursor.getDouble(cursor.getColumnIndex(key))

    /**
     * Reads the account name stored in the legacy option table. It returns an empty string when
     * that option row is missing, and then findDatabase treats the file as belonging to another
     * user.
     */
    fun getAccountUserName(db: SQLiteDatabase): String {
        // Only the first matching row is used; any further rows with the same key are ignored.
        val cursor = db.rawQuery("select * from option where option_key = 'accountUserName'", null)
        val result = if (cursor.moveToFirst()) {
            AppUtils.getColumnText(cursor, "option_value")
        } else ""
        cursor.close()
        return result
    }

    /**
     * Returns true on API levels below 30, where AppUtils.hasStoragePermissions is the only gate.
     * From Android 11 on, reading files outside app storage also needs all-files access. Without
     * it a popup asks for access, and its button opens the system settings screen.
     */
    fun checkStoragePermission(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                PopUps.showDefaultPopUp(activity, "نیاز به دسترسی",
                    "اپلیکیشن برای خواندن دیتابیس نیاز به دسترسی حافظه دارد. لطفا در منوی بعد این دسترسی را تایید نمایید.", "باشه") {
                    requestAllFilesAccess(activity)
                }
                // Returns false right away, without waiting for the user's choice, so the caller
                // stops; the import has to be started again once access is granted.
                return false
            }
        }
        return true
    }

    /**
     * Runs the full migration in a fixed table order: customers, sellers, categories, products,
     * customer purchases, customer payments, seller purchases, seller payments, stock inputs,
     * stock outputs, fund accounts, deposits, withdrawals, costs, returns, cheques, invoices.
     * Every loop reads only rows not flagged removed, except the category and invoice loops, and
     * skips a row when DB.exists returns true for its id in the target table. Messages are posted
     * with runOnUiThread, so the method can be called from a worker thread.
     */
    fun importOldData(activity: Activity) {
        // Must come before any copyPreImage call, since that method writes into backupRoot.
        backupRoot = SupermarketApp.imageDirectory
        // May prompt for storage access and return null. The user then sees the "no data found"
        // message with code 1.
        val foundDatabase = findDatabase(activity)
        if (foundDatabase == null) {
            activity.runOnUiThread { AppUtils.showMessage(activity, "اطلاعاتی یافت نشد. کد ۱") }
            return
        }
        val database = foundDatabase.first
        if (database == null) {
            activity.runOnUiThread { AppUtils.showMessage(activity, "اطلاعاتی یافت نشد. کد ۲") }
            return
        }
        // Base folder of the legacy picture subfolders (customer, seller, inventory, fund, cost,
        // def, cheque) used by the copyPreImage calls.
        val rootAddress = foundDatabase.second
        // Ids of sellers that are linked to a customer
        val items = ArrayList<Long>()

        items.clear()
        // Customers are imported first because this loop collects linked seller ids into items,
        // and the seller, payment, withdrawal, return and cheque loops all read that list.
        var cursor = database.rawQuery("SELECT * FROM customer WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            // The linked id is collected before the existence check, so items is complete even
            // when the customer was already imported in an earlier run.
            val periodInt = Extensions.getLongColumn(cursor, "connect_to_seller")
            if (periodInt > 0) items.add(periodInt)
            val customerId = Extensions.getLongColumn(cursor, "customer_id")
            // The legacy customer id becomes the person_id, so later rows that use customer_id as
            // a person reference stay linked without remapping.
            if (DB.exists("person", arrayListOf(KeyValue("person_id", "" + customerId)))) continue
            val values = arrayListOf(KeyValue("person_id", Extensions.getStringColumn(cursor, "customer_id")),
                KeyValue("name", Extensions.getStringColumn(cursor, "name")),
                KeyValue("phone", Extensions.getStringColumn(cursor, "phone")),
                KeyValue("address", Extensions.getStringColumn(cursor, "address")),
                KeyValue("postal_code", Extensions.getStringColumn(cursor, "code_post")))
            values.add(KeyValue(Person.columns.infoColumn, Extensions.getStringColumn(cursor, "info")))
            values.add(KeyValue(Person.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")))
            values.add(KeyValue(Person.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")))
            values.add(KeyValue(Person.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")))
            values.add(KeyValue(Person.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            // Group codes joined with "#": a customer linked to a seller gets "1#2#" and is listed
            // in both groups, while a plain customer gets "1#". The seller loop uses "2#" alone.
            if (Extensions.getLongColumn(cursor, "connect_to_seller") > 0) values.add(KeyValue("person_group", "1#2#"))
            else values.add(KeyValue("person_group", "1#"))
            DB.insert("person", values, true)
            // Customer pictures are stored as "customer_<id>.jpg" and become "person_<id>.jpg".
            copyPreImage(rootAddress, "customer", "customer_", "person_", Extensions.getLongColumn(cursor, "customer_id"))
        }
        cursor.close()
        // Sellers share the person table with customers and keep their legacy seller_id as
        // person_id. This works only while seller and customer ids do not clash: a seller whose id
        // already exists as a person is skipped by the check below.
        cursor = database.rawQuery("SELECT * FROM seller WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val sellerId = "" + Extensions.getLongColumn(cursor, "seller_id")
            if (DB.exists("person", arrayListOf(KeyValue("person_id", sellerId)))) continue
            Log.i("vqwevwevwe", "Seller")
            // Same value as sellerId above, but as a Long so it can be compared with the entries
            // in items.
            val sellerId0 = Extensions.getLongColumn(cursor, "seller_id")
            // Sellers linked to a customer were already imported with the customer
            if (items.contains(sellerId0)) continue
            val values = arrayListOf(KeyValue("person_id", Extensions.getStringColumn(cursor, "seller_id")),
                KeyValue("name", Extensions.getStringColumn(cursor, "name")),
                KeyValue("phone", Extensions.getStringColumn(cursor, "phone")),
                KeyValue("address", Extensions.getStringColumn(cursor, "address")))
            values.add(KeyValue(Person.columns.infoColumn, Extensions.getStringColumn(cursor, "info")))
            values.add(KeyValue(Person.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")))
            values.add(KeyValue(Person.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")))
            values.add(KeyValue(Person.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")))
            values.add(KeyValue(Person.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            values.add(KeyValue("person_group", "2#"))
            DB.insert("person", values, true)
            copyPreImage(rootAddress, "seller", "seller_", "person_", Extensions.getLongColumn(cursor, "seller_id"))
        }
        cursor.close()
        // Categories are read without a remove filter, so removed legacy categories are also
        // copied.
        cursor = database.rawQuery("SELECT * FROM category", null)
        while (cursor.moveToNext()) {
            val categoryId = "" + Extensions.getLongColumn(cursor, "category_id")
            if (DB.exists("product_category", arrayListOf(KeyValue("product_category_id", categoryId)))) continue
            var type = Extensions.getStringColumn(cursor, "type")
            // Legacy type code "0" is stored as "3"; all other type codes are copied unchanged.
            if (type == "0") type = "3"
            val values = arrayListOf(KeyValue("product_category_id", Extensions.getStringColumn(cursor, "category_id")),
                KeyValue("name", Extensions.getStringColumn(cursor, "name")),
                KeyValue("type", type),
                KeyValue("parent", Extensions.getStringColumn(cursor, "parent")))
            DB.insert("product_category", values, true)
        }
        cursor.close()
        // Each product keeps its legacy product_id, which the in_out rows from the shopping lists
        // below refer to.
        cursor = database.rawQuery("SELECT * FROM product WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val productId = "" + Extensions.getLongColumn(cursor, "product_id")
            if (DB.exists("product", arrayListOf(KeyValue("product_id", productId)))) continue
            val values = arrayListOf(KeyValue("product_id", Extensions.getStringColumn(cursor, "product_id")),
                KeyValue("name", Extensions.getStringColumn(cursor, "name")),
                KeyValue("buy_price", "" + readDoubleColumn(cursor, "buy_price")),
                KeyValue("sell_price", "" + readDoubleColumn(cursor, "sell_price")),
                KeyValue("bar_code", Extensions.getStringColumn(cursor, "bar_code")),
                KeyValue("product_code", Extensions.getStringColumn(cursor, "product_code")),
                KeyValue(Product.columns.infoColumn, Extensions.getStringColumn(cursor, "info")),
                KeyValue("unit", Extensions.getStringColumn(cursor, "unit")),
                KeyValue("min_inventory", Extensions.getStringColumn(cursor, "inventory_alert")),
                KeyValue("min_expire", Extensions.getStringColumn(cursor, "expiry_date_alert_count")),
                KeyValue(Product.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(Product.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(Product.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(Product.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            // Group entries are prefixed: 1 = main group, 2 = sub group, 0 = tag
            val groups = Extensions.getStringColumn(cursor, "gruop").split("&&")
            // Resolved ids of the entries with prefix "0", later joined into one "#"-terminated
            // string.
            val tags = ArrayList<Long>()
            // Each entry's first character picks the target and the rest is passed to
            // GroupResolver.resolveGroupId together with the legacy database. For example
            // "15&&27&&03" resolves "5" as the main group, "7" as the sub group and "3" as a tag.
            // Entries with any other first character, including an empty string from an empty
            // column, are ignored. If several entries share prefix "1" or "2", each adds its own
            // KeyValue.
            groups.forEach {
                if (it.startsWith("1")) {
                    val mainGroup = GroupResolver.resolveGroupId(database, it.removePrefix("1")).toString()
                    values.add(KeyValue("main_group", mainGroup))
                } else if (it.startsWith("2")) {
                    val subGroup = GroupResolver.resolveGroupId(database, it.removePrefix("2")).toString()
                    values.add(KeyValue("sub_group", subGroup))
                } else if (it.startsWith("0")) {
                    val tag = GroupResolver.resolveGroupId(database, it.removePrefix("0"))
                    tags.add(tag)
                }
            }
            // Resolved tags 4 and 11 give "4#11#", with a "#" after each id. The tags key is left
            // out when no entry starts with "0".
            if (tags.size > 0) {
                var allTags = ""
                tags.forEach { allTags += "$it#" }
                values.add(KeyValue("tags", allTags))
            }
            DB.insert("product", values, true)
            copyPreImage(rootAddress, "inventory", "product_", "product_", Extensions.getLongColumn(cursor, "product_id"))
        }
        cursor.close()
        // A legacy customer purchase becomes one buy_sell row with the customer as buyer and -1 as
        // seller. Its shopping-list items become in_out rows with an output quantity that share
        // the same buy_sell_id.
        cursor = database.rawQuery("SELECT * FROM customer_buy WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val customerBuyId = "" + Extensions.getLongColumn(cursor, "customer_buy_id")
            if (DB.exists("buy_sell", arrayListOf(KeyValue("buy_sell_id", customerBuyId)))) continue
            // Kept as the raw column text and reused unchanged as person_id for each in_out row of
            // this purchase.
            val customerId = Extensions.getStringColumn(cursor, "customer_id")
            val values = arrayListOf(KeyValue("buy_sell_id", Extensions.getStringColumn(cursor, "customer_buy_id")),
                KeyValue("buyer_id", customerId),
                KeyValue("seller_id", "-1"),
                KeyValue("send_status", "0"),
                KeyValue("invoice_number", ""),
                KeyValue(BuySellRepo.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "customer_buy_date") + " - " + Extensions.getStringColumn(cursor, "customer_buy_time") + ":00"),
                KeyValue("amount", "" + readDoubleColumn(cursor, "buy")),
                KeyValue(BuySellRepo.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(BuySellRepo.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(BuySellRepo.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")))
            values.add(KeyValue(BuySellRepo.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            // Builds the line rows first and then decides the "off" and info values of the
            // purchase by comparing the list total with the recorded amount.
            run {
                var totalRealPrice = 0.0
                val shopping_list = Extensions.getStringColumn(cursor, "customer_shoping_list")
                // A list text of five characters or fewer is treated as having no items, for
                // example "[]" or "[[]]". The purchase is then imported as one summary line in the
                // else branch.
                if (shopping_list.length > 5) {
                    // Each element is expected to be an inner array [product id, product name,
                    // count, unit price], read by position below.
                    val shoppingArray = AppUtils.parseJsonArray(shopping_list)
                    val shoppingListCount = shoppingArray.length()
                    for (j in 0 until shoppingListCount) {
                        try {
                            // An element that is not an array, or fails any of the reads below, is
                            // skipped by the JSONException catch. Elements before it are already
                            // inserted and stay in place.
                            val shopItem = shoppingArray.getJSONArray(j) ?: continue
                            val productId = AppUtils.getLongFromArray(shopItem, 0)
                            val productName = AppUtils.getStringFromArray(shopItem, 1)
                            val count = AppUtils.getDoubleFromArray(shopItem, 2)
                            val price = AppUtils.getDoubleFromArray(shopItem, 3)
                            // Running list total, built by adding price × count for each element
                            // with AppUtils.addPrecise. For example, items 1000 × 2 and 500 × 1
                            // give 2500.
                            totalRealPrice = AppUtils.addPrecise(totalRealPrice, price * count)
                            val inOutValues = arrayListOf(KeyValue("person_id", customerId),
                                KeyValue("product_id", "" + productId),
                                KeyValue("buy_sell_id", Extensions.getStringColumn(cursor, "customer_buy_id")),
                                KeyValue("name", productName),
                                KeyValue("fee", "" + price),
                                KeyValue("price", "" + price),
                                KeyValue("output", "" + count),
                                KeyValue("store_id", "1"),
                                KeyValue(InOutDao.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "customer_buy_date") + " - " + Extensions.getStringColumn(cursor, "customer_buy_time") + ":00"),
                                KeyValue(InOutDao.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                                KeyValue(InOutDao.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                                KeyValue(InOutDao.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                                KeyValue(InOutDao.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
                            // One output line per list item. Fee and price both hold the unit
                            // price, and the whole purchase is booked against store 1.
                            DB.insert("in_out", inOutValues, true)
                        } catch (_: JSONException) {
                        }
                    }
                    // The recorded purchase amount, compared with the list total to balance the
                    // two.
                    val totalValue = readDoubleColumn(cursor, "buy")
                    // Example: list total 2500 and recorded amount 3000. The extra 500 is booked
                    // as a balancing in_out row with product_id 0, quantity 1 and fee 500, so the
                    // line rows add up to the recorded amount. The legacy discount is kept as it
                    // was.
                    if (totalRealPrice < totalValue) {
                        val profit = AppUtils.addPrecise(totalValue, -totalRealPrice)
                        val inOutValues = arrayListOf(KeyValue("person_id", customerId),
                            KeyValue("product_id", "0"),
                            KeyValue("buy_sell_id", Extensions.getStringColumn(cursor, "customer_buy_id")),
                            KeyValue("name", "خرید مشتری"),
                            KeyValue(InOutDao.columns.infoColumn, "این سند برای اختلاف قیمت لیست و قیمت وارد شده در سند ثبت شده است. برای کسب اطلاعات بیشتر از این صفحه اسکرین شات گرفته و برای پشتیبان ارسال کنید. توضیحات تکمیلی ارایه خواهد شد."),
                            KeyValue("fee", "" + profit),
                            KeyValue("price", "" + profit),
                            KeyValue("output", "1"),
                            KeyValue("store_id", "1"),
                            KeyValue(InOutDao.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "customer_buy_date") + " - " + Extensions.getStringColumn(cursor, "customer_buy_time") + ":00"),
                            KeyValue(InOutDao.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                            KeyValue(InOutDao.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                            KeyValue(InOutDao.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                            KeyValue(InOutDao.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
                        DB.insert("in_out", inOutValues, true)
                        values.add(KeyValue("off", "" + readDoubleColumn(cursor, "offs")))
                        values.add(KeyValue(BuySellRepo.columns.infoColumn, Extensions.getStringColumn(cursor, "info")))
                    } else if (totalRealPrice > totalValue) {
                        // Example: list total 2500, recorded amount 2000 and legacy discount 100.
                        // The new discount is 100 + (2500 − 2000) = 600, so the list total minus
                        // the discount matches the recorded amount, and the info text gets a note
                        // about the raised discount.
                        val newOff = "" + AppUtils.addPrecise(readDoubleColumn(cursor, "offs"), AppUtils.addPrecise(-totalValue, totalRealPrice))
                        values.add(KeyValue("off", newOff))
                        values.add(KeyValue(BuySellRepo.columns.infoColumn, Extensions.getStringColumn(cursor, "info") + " - تخفیف کلی فروش با توجه به اختلاف قیمت، افزایش داشت."))
                    } else {
                        // List total and recorded amount are equal, so the discount and info text
                        // are copied unchanged.
                        values.add(KeyValue("off", "" + readDoubleColumn(cursor, "offs")))
                        values.add(KeyValue(BuySellRepo.columns.infoColumn, Extensions.getStringColumn(cursor, "info")))
                    }
                } else {
                    // Without a usable list, the purchase becomes one in_out row: fee holds the
                    // full recorded amount and price holds the amount minus the legacy discount.
                    // Example: amount 3000 with discount 200 gives fee 3000 and price 2800.
                    val totalValue = readDoubleColumn(cursor, "buy")
                    val inOutValues = arrayListOf(KeyValue("person_id", customerId),
                        KeyValue("product_id", "0"),
                        KeyValue("buy_sell_id", Extensions.getStringColumn(cursor, "customer_buy_id")),
                        KeyValue("name", "خرید مشتری"),
                        KeyValue(InOutDao.columns.infoColumn, "انتفال از نسخه قدیمی"),
                        KeyValue("fee", "" + totalValue),
                        KeyValue("price", "" + AppUtils.addPrecise(totalValue, -readDoubleColumn(cursor, "offs"))),
                        KeyValue("output", "1"),
                        KeyValue("store_id", "1"),
                        KeyValue(InOutDao.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "customer_buy_date") + " - " + Extensions.getStringColumn(cursor, "customer_buy_time") + ":00"),
                        KeyValue(InOutDao.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                        KeyValue(InOutDao.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                        KeyValue(InOutDao.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                        KeyValue(InOutDao.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
                    DB.insert("in_out", inOutValues, true)
                    values.add(KeyValue(BuySellRepo.columns.infoColumn, Extensions.getStringColumn(cursor, "info")))
                }
            }
            // The buy_sell row is inserted after its lines, so it includes the off and info values
            // chosen above.
            DB.insert("buy_sell", values, true)
            copyPreImage(rootAddress, "customer", "customer_buy_", "buy_sell_", Extensions.getLongColumn(cursor, "customer_buy_id"))
        }
        cursor.close()
        // Customer payments become pay_recive rows with the customer as payer and -1 as receiver.
        // Each row points to its purchase through the legacy customer_buy_id.
        cursor = database.rawQuery("SELECT * FROM customer_pay WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val payReciveId = "" + Extensions.getLongColumn(cursor, "customer_pay_id")
            if (DB.exists("pay_recive", arrayListOf(KeyValue("pay_recive_id", payReciveId)))) continue
            // The fund account is taken from the first non-removed legacy deposit linked to this
            // payment. The lookup reads the legacy database, so it does not depend on the order of
            // the later deposit import.
            var selected = database.rawQuery("SELECT * FROM deposit WHERE remove = 0 and customer_pay_id = " + Extensions.getStringColumn(cursor, "customer_pay_id") + " limit 1", null)
            // 0 is stored when no deposit points to this payment.
            val fundAccId = if (selected.moveToFirst()) Extensions.getLongColumn(selected, "fund_acc_id") else 0L
            selected.close()
            val values = arrayListOf(KeyValue("pay_recive_id", Extensions.getStringColumn(cursor, "customer_pay_id")),
                KeyValue("buy_sell_id", Extensions.getStringColumn(cursor, "customer_buy_id")),
                KeyValue("payer_id", Extensions.getStringColumn(cursor, "customer_id")),
                KeyValue("receiver_id", "-1"),
                KeyValue("off", "0"),
                KeyValue("fund_acc_id", "" + fundAccId),
                KeyValue(PayReciveTable.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "customer_pay_date") + " - " + Extensions.getStringColumn(cursor, "customer_pay_time") + ":00"),
                KeyValue("amount", "" + readDoubleColumn(cursor, "pay")),
                KeyValue(PayReciveTable.columns.infoColumn, Extensions.getStringColumn(cursor, "info")),
                KeyValue("method", Extensions.getStringColumn(cursor, "method")),
                KeyValue(PayReciveTable.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(PayReciveTable.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(PayReciveTable.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(PayReciveTable.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            DB.insert("pay_recive", values, true)
            copyPreImage(rootAddress, "customer", "customer_pay_", "pay_recive_", Extensions.getLongColumn(cursor, "customer_pay_id"))
        }
        cursor.close()
        // Seller purchases mirror the customer purchase import with the roles swapped: buyer is
        // -1, the seller is the counterparty, and list items become input lines instead of output
        // lines.
        cursor = database.rawQuery("SELECT * FROM seller_buy WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val buySellId = "" + Extensions.getLongColumn(cursor, "seller_buy_id")
            if (DB.exists("buy_sell", arrayListOf(KeyValue("buy_sell_id", buySellId)))) continue
            var sellerId = Extensions.getLongColumn(cursor, "seller_id")
            // A seller linked to a customer was not imported as a separate person, so its id is
            // passed to TableManager.resolveSellerId, and the returned id is used as seller_id and
            // as person_id of every line.
            if (items.contains(sellerId)) sellerId = TableManager.resolveSellerId(database, sellerId)
            // The purchase date and time are stored under the key named by
            // InOutDao.columns.dateTimeColumn. The customer purchase loop uses the key from
            // BuySellRepo for the same field.
            val values = arrayListOf(KeyValue("buy_sell_id", Extensions.getStringColumn(cursor, "seller_buy_id")),
                KeyValue("buyer_id", "-1"),
                KeyValue("seller_id", "" + sellerId),
                KeyValue("send_status", "0"),
                KeyValue("invoice_number", ""),
                KeyValue(InOutDao.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "seller_buy_date") + " - " + Extensions.getStringColumn(cursor, "seller_buy_time") + ":00"),
                KeyValue("amount", "" + readDoubleColumn(cursor, "buy")),
                KeyValue(BuySellRepo.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(BuySellRepo.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(BuySellRepo.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")))
            values.add(KeyValue(BuySellRepo.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            run {
                var totalRealPrice = 0.0
                val firstShoppingList = Extensions.getStringColumn(cursor, "seller_shoping_list")
                // Same five-character threshold as the customer branch: a shorter text is handled
                // as a purchase without items.
                if (firstShoppingList.length > 5) {
                    val firstShoppingArray = AppUtils.parseJsonArray(firstShoppingList)
                    val firstShoppingListCount = firstShoppingArray.length()
                    for (j in 0 until firstShoppingListCount) {
                        try {
                            val shopItem = firstShoppingArray.getJSONArray(j) ?: continue
                            val productId = AppUtils.getLongFromArray(shopItem, 0)
                            val productName = AppUtils.getStringFromArray(shopItem, 1)
                            val count = AppUtils.getDoubleFromArray(shopItem, 2)
                            val price = AppUtils.getDoubleFromArray(shopItem, 3)
                            totalRealPrice = AppUtils.addPrecise(totalRealPrice, price * count)
                            // Input line: the purchased quantity goes into "input", with fee and
                            // price both set to the unit price.
                            val inOutValues = arrayListOf(KeyValue("person_id", "" + sellerId),
                                KeyValue("product_id", "" + productId),
                                KeyValue("buy_sell_id", Extensions.getStringColumn(cursor, "seller_buy_id")),
                                KeyValue("name", productName),
                                KeyValue("fee", "" + price),
                                KeyValue("price", "" + price),
                                KeyValue("input", "" + count),
                                KeyValue("store_id", "1"),
                                KeyValue(InOutDao.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "seller_buy_date") + " - " + Extensions.getStringColumn(cursor, "seller_buy_time") + ":00"),
                                KeyValue(InOutDao.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                                KeyValue(InOutDao.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                                KeyValue(InOutDao.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                                KeyValue(InOutDao.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
                            DB.insert("in_out", inOutValues, true)
                        } catch (_: JSONException) {
                        }
                    }
                    // Balanced exactly as in the customer branch. For example, list total 900
                    // against recorded amount 1000 adds an input line of 100.
                    val totalValue = readDoubleColumn(cursor, "buy")
                    if (totalRealPrice < totalValue) {
                        val profit = AppUtils.addPrecise(totalValue, -totalRealPrice)
                        val inOutValues = arrayListOf(KeyValue("person_id", "" + sellerId),
                            KeyValue("product_id", "0"),
                            KeyValue("buy_sell_id", Extensions.getStringColumn(cursor, "seller_buy_id")),
                            KeyValue("name", "خرید از فروشنده"),
                            KeyValue(InOutDao.columns.infoColumn, "این سند برای اختلاف قیمت لیست و قیمت وارد شده در سند ثبت شده است. برای کسب اطلاعات بیشتر از این صفحه اسکرین شات گرفته و برای پشتیبان ارسال کنید. توضیحات تکمیلی ارایه خواهد شد."),
                            KeyValue("fee", "" + profit),
                            KeyValue("price", "" + profit),
                            KeyValue("input", "1"),
                            KeyValue("store_id", "1"),
                            KeyValue(InOutDao.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "seller_buy_date") + " - " + Extensions.getStringColumn(cursor, "seller_buy_time") + ":00"),
                            KeyValue(InOutDao.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                            KeyValue(InOutDao.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                            KeyValue(InOutDao.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                            KeyValue(InOutDao.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
                        DB.insert("in_out", inOutValues, true)
                        // String.format("%s", x) and the "" + x used elsewhere both produce
                        // Double.toString output, for example "50.0".
                        values.add(KeyValue("off", String.format("%s", readDoubleColumn(cursor, "offs"))))
                        values.add(KeyValue(BuySellRepo.columns.infoColumn, Extensions.getStringColumn(cursor, "info")))
                    } else if (totalRealPrice > totalValue) {
                        // Example: list total 1200, recorded amount 1000 and discount 0 give a
                        // discount of 0 + (1200 − 1000) = 200.
                        val newOff = "" + AppUtils.addPrecise(readDoubleColumn(cursor, "offs"), AppUtils.addPrecise(-totalValue, totalRealPrice))
                        values.add(KeyValue("off", newOff))
                        values.add(KeyValue(BuySellRepo.columns.infoColumn, Extensions.getStringColumn(cursor, "info") + " - تخفیف کلی فروش با توجه به اختلاف قیمت، افزایش داشت."))
                    } else {
                        values.add(KeyValue("off", "" + readDoubleColumn(cursor, "offs")))
                        values.add(KeyValue(BuySellRepo.columns.infoColumn, Extensions.getStringColumn(cursor, "info")))
                    }
                } else {
                    // Without a list, one input line stands in for the whole purchase: fee is the
                    // recorded amount and price is that amount minus the legacy discount.
                    val totalValue = readDoubleColumn(cursor, "buy")
                    val inOutValues = arrayListOf(KeyValue("person_id", "" + sellerId),
                        KeyValue("product_id", ""),
                        KeyValue("buy_sell_id", Extensions.getStringColumn(cursor, "seller_buy_id")),
                        KeyValue("name", "خرید از فروشنده"),
                        KeyValue("store_id", "1"),
                        KeyValue("fee", totalValue.toString()),
                        KeyValue("price", AppUtils.addPrecise(totalValue, -readDoubleColumn(cursor, "offs")).toString()),
                        KeyValue("input", "1"),
                        KeyValue("store_id", "1"),
                        KeyValue(InOutDao.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "seller_buy_date") + " - " + Extensions.getStringColumn(cursor, "seller_buy_time") + ":00"),
                        KeyValue(InOutDao.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                        KeyValue(InOutDao.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                        KeyValue(InOutDao.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                        KeyValue(InOutDao.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
                    DB.insert("in_out", inOutValues, true)
                    values.add(KeyValue(BuySellRepo.columns.infoColumn, Extensions.getStringColumn(cursor, "info")))
                }
            }
            // Seller purchase pictures are renamed from "seller_buy_<id>" to "buy_sell_<id>".
            DB.insert("buy_sell", values, true)
            copyPreImage(rootAddress, "seller", "seller_buy_", "buy_sell_", Extensions.getLongColumn(cursor, "seller_buy_id"))
        }
        cursor.close()
        // Seller payments become pay_recive rows with -1 as payer and the possibly resolved seller
        // as receiver.
        cursor = database.rawQuery("SELECT * FROM seller_pay WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val payReciveId = "" + Extensions.getLongColumn(cursor, "seller_pay_id")
            if (DB.exists("pay_recive", arrayListOf(KeyValue("pay_recive_id", payReciveId)))) continue
            var sellerId = Extensions.getLongColumn(cursor, "seller_id")
            if (items.contains(sellerId)) sellerId = TableManager.resolveSellerId(database, sellerId)
            // The fund account comes from the first non-removed legacy withdrawal linked to this
            // payment, or 0 when none is linked.
            var selected = database.rawQuery("SELECT * FROM withdrawal WHERE remove = 0 and seller_pay_id = " + Extensions.getStringColumn(cursor, "seller_pay_id") + " limit 1", null)
            val fundAccId = if (selected.moveToFirst()) Extensions.getLongColumn(selected, "fund_acc_id") else 0L
            selected.close()
            val values = arrayListOf(KeyValue("pay_recive_id", Extensions.getStringColumn(cursor, "seller_pay_id")),
                KeyValue("buy_sell_id", Extensions.getStringColumn(cursor, "seller_buy_id")),
                KeyValue("payer_id", "-1"),
                KeyValue("receiver_id", "" + sellerId),
                KeyValue("off", "0"),
                KeyValue("fund_acc_id", "" + fundAccId),
                KeyValue("method", Extensions.getStringColumn(cursor, "method")),
                KeyValue(PayReciveTable.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "seller_pay_date") + " - " + Extensions.getStringColumn(cursor, "seller_pay_time") + ":00"),
                KeyValue("amount", "" + readDoubleColumn(cursor, "pay")),
                KeyValue(PayReciveTable.columns.infoColumn, Extensions.getStringColumn(cursor, "info")),
                KeyValue(PayReciveTable.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(PayReciveTable.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(PayReciveTable.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(PayReciveTable.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            DB.insert("pay_recive", values, true)
            copyPreImage(rootAddress, "seller", "seller_pay_", "pay_recive_", Extensions.getLongColumn(cursor, "seller_pay_id"))
        }
        cursor.close()
        // Manual stock inputs. Inputs that belong to a seller purchase are skipped below, because
        // that purchase's shopping list already produced its input lines.
        cursor = database.rawQuery("SELECT * FROM input WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val inOutId = "" + Extensions.getLongColumn(cursor, "input_id")
            if (DB.exists("in_out", arrayListOf(KeyValue("in_out_id", inOutId)))) continue
            // Any positive seller_buy_id counts as linked, even when that purchase was removed and
            // so not imported.
            if (Extensions.getLongColumn(cursor, "seller_buy_id") > 0) continue
            // The legacy buy price goes into both price and fee, and buy_sell_id is left empty
            // because the input belongs to no purchase.
            val values = arrayListOf(KeyValue("in_out_id", Extensions.getStringColumn(cursor, "input_id")),
                KeyValue("product_id", Extensions.getStringColumn(cursor, "product_id")),
                KeyValue("buy_sell_id", ""),
                KeyValue("input", "" + readDoubleColumn(cursor, "input")),
                KeyValue("off", "0"),
                KeyValue("is_sub", "0"),
                KeyValue("store_id", "1"),
                KeyValue(InOutDao.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "input_date") + " - " + Extensions.getStringColumn(cursor, "input_time") + ":00"),
                KeyValue("price", "" + readDoubleColumn(cursor, "buy_price")),
                KeyValue("fee", "" + readDoubleColumn(cursor, "buy_price")),
                KeyValue(InOutDao.columns.infoColumn, Extensions.getStringColumn(cursor, "info")),
                KeyValue(InOutDao.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(InOutDao.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(InOutDao.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(InOutDao.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            DB.insert("in_out", values, true)
            copyPreImage(rootAddress, "inventory", "input_", "in_out_", Extensions.getLongColumn(cursor, "input_id"))
        }
        cursor.close()
        // Manual stock outputs, handled like inputs: outputs linked to a customer purchase are
        // skipped below because its list lines were already imported.
        cursor = database.rawQuery("SELECT * FROM output WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val inOutId = "" + Extensions.getLongColumn(cursor, "output_id")
            if (DB.exists("in_out", arrayListOf(KeyValue("in_out_id", inOutId)))) continue
            // Any positive customer_buy_id counts as linked.
            if (Extensions.getLongColumn(cursor, "customer_buy_id") > 0) continue
            val values = arrayListOf(KeyValue("in_out_id", Extensions.getStringColumn(cursor, "output_id")),
                KeyValue("product_id", Extensions.getStringColumn(cursor, "product_id")),
                KeyValue("buy_sell_id", ""),
                KeyValue("output", "" + readDoubleColumn(cursor, "output_count")),
                KeyValue("off", "0"),
                KeyValue("is_sub", "0"),
                KeyValue("store_id", "1"),
                KeyValue(InOutDao.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "output_date") + " - " + Extensions.getStringColumn(cursor, "output_time") + ":00"),
                KeyValue("price", "" + readDoubleColumn(cursor, "sell_price")),
                KeyValue("fee", "" + readDoubleColumn(cursor, "sell_price")),
                KeyValue(InOutDao.columns.infoColumn, Extensions.getStringColumn(cursor, "info")),
                KeyValue(InOutDao.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(InOutDao.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(InOutDao.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(InOutDao.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            DB.insert("in_out", values, true)
            copyPreImage(rootAddress, "inventory", "output_", "in_out_", Extensions.getLongColumn(cursor, "output_id"))
        }
        cursor.close()
        // Fund accounts keep their legacy ids, which the pay_recive, deposit, withdrawal and
        // cheque rows above and below already use.
        cursor = database.rawQuery("SELECT * FROM fund_acc WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val fundAccId = "" + Extensions.getLongColumn(cursor, "fund_acc_id")
            if (DB.exists("fund_acc", arrayListOf(KeyValue("fund_acc_id", fundAccId)))) continue
            val values = arrayListOf(KeyValue("fund_acc_id", Extensions.getStringColumn(cursor, "fund_acc_id")),
                KeyValue("name", Extensions.getStringColumn(cursor, "name")),
                KeyValue("type", Extensions.getStringColumn(cursor, "type")),
                KeyValue("owner_name", Extensions.getStringColumn(cursor, "owner_name")),
                KeyValue("account_number", Extensions.getStringColumn(cursor, "account_number")),
                KeyValue("card_number", Extensions.getStringColumn(cursor, "card_number")),
                KeyValue("shaba_number", Extensions.getStringColumn(cursor, "shaba_number")),
                KeyValue("bank_branch", Extensions.getStringColumn(cursor, "bank_branch")),
                KeyValue(FundAccountRepository.columns.infoColumn, Extensions.getStringColumn(cursor, "info")),
                KeyValue(FundAccountRepository.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(FundAccountRepository.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(FundAccountRepository.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(FundAccountRepository.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            DB.insert("fund_acc", values, true)
            // Pictures live under the legacy "fund" folder and keep the same prefix.
            copyPreImage(rootAddress, "fund", "fund_acc_", "fund_acc_", Extensions.getLongColumn(cursor, "fund_acc_id"))
        }
        cursor.close()
        // Deposits keep their links to payment, cheque and withdrawal. The legacy customer_pay_id
        // becomes pay_recive_id, matching the ids given to customer payments above.
        cursor = database.rawQuery("SELECT * FROM deposit WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val depositId = "" + Extensions.getLongColumn(cursor, "deposit_id")
            if (DB.exists("deposit", arrayListOf(KeyValue("deposit_id", depositId)))) continue
            // The legacy date_time only gets ":00" appended, so it is expected to end in hours and
            // minutes.
            val values = arrayListOf(KeyValue("deposit_id", Extensions.getStringColumn(cursor, "deposit_id")),
                KeyValue("fund_acc_id", Extensions.getStringColumn(cursor, "fund_acc_id")),
                KeyValue("pay_recive_id", Extensions.getStringColumn(cursor, "customer_pay_id")),
                KeyValue("cheque_id", Extensions.getStringColumn(cursor, "cheque_id")),
                KeyValue("withdrawal_id", Extensions.getStringColumn(cursor, "withdrawal_id")),
                KeyValue("person_id", Extensions.getStringColumn(cursor, "customer_id")),
                KeyValue("price", "" + readDoubleColumn(cursor, "price")),
                KeyValue(DepositTable.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "date_time") + ":00"),
                KeyValue(DepositTable.columns.infoColumn, Extensions.getStringColumn(cursor, "info")),
                KeyValue(DepositTable.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(DepositTable.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(DepositTable.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(DepositTable.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            DB.insert("deposit", values, true)
            copyPreImage(rootAddress, "fund", "deposit_", "deposit_", Extensions.getLongColumn(cursor, "deposit_id"))
        }
        cursor.close()
        // Withdrawals carry the seller as person_id, resolved through items like the seller loops
        // above, and map seller_pay_id to pay_recive_id.
        cursor = database.rawQuery("SELECT * FROM withdrawal WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val withdrawalId = "" + Extensions.getLongColumn(cursor, "withdrawal_id")
            if (DB.exists("withdrawal", arrayListOf(KeyValue("withdrawal_id", withdrawalId)))) continue
            var sellerId = Extensions.getLongColumn(cursor, "seller_id")
            // The same seller id rule as the seller payment loop, so a withdrawal and its payment
            // point to the same person.
            if (items.contains(sellerId)) sellerId = TableManager.resolveSellerId(database, sellerId)
            // The date-time key is added after this list: a 10-character date-only value gets " -
            // 01:00:00" appended, any other value gets ":00".
            val values = arrayListOf(KeyValue("withdrawal_id", Extensions.getStringColumn(cursor, "withdrawal_id")),
                KeyValue("fund_acc_id", Extensions.getStringColumn(cursor, "fund_acc_id")),
                KeyValue("pay_recive_id", Extensions.getStringColumn(cursor, "seller_pay_id")),
                KeyValue("cheque_id", Extensions.getStringColumn(cursor, "cheque_id")),
                KeyValue("cost_id", Extensions.getStringColumn(cursor, "cost_id")),
                KeyValue("deposit_id", Extensions.getStringColumn(cursor, "deposit_id")),
                KeyValue("person_id", "" + sellerId),
                KeyValue("price", "" + readDoubleColumn(cursor, "price")),
                KeyValue(WithdrawalTable.columns.infoColumn, Extensions.getStringColumn(cursor, "info")),
                KeyValue(WithdrawalTable.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(WithdrawalTable.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(WithdrawalTable.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(WithdrawalTable.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            // A date without time gets a default time
            if (Extensions.getStringColumn(cursor, "date_time").length == 10) values.add(KeyValue(WithdrawalTable.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "date_time") + " - 01:00:00"))
            else values.add(KeyValue(WithdrawalTable.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "date_time") + ":00"))
            DB.insert("withdrawal", values, true)
            copyPreImage(rootAddress, "fund", "withdrawal_", "withdrawal_", Extensions.getLongColumn(cursor, "withdrawal_id"))
        }
        cursor.close()
        // Costs are copied field for field; pay_from_id keeps the legacy value unchanged.
        cursor = database.rawQuery("SELECT * FROM cost WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val costId = "" + Extensions.getLongColumn(cursor, "cost_id")
            if (DB.exists("cost", arrayListOf(KeyValue("cost_id", costId)))) continue
            // from_date and to_date are copied as text, while add_date gets ":00" appended to
            // become the cost's date-time.
            val values = arrayListOf(KeyValue("cost_id", Extensions.getStringColumn(cursor, "cost_id")),
                KeyValue("name", Extensions.getStringColumn(cursor, "name")),
                KeyValue("from_date", Extensions.getStringColumn(cursor, "from_date")),
                KeyValue("to_date", Extensions.getStringColumn(cursor, "to_date")),
                KeyValue("pay_from_id", Extensions.getStringColumn(cursor, "pay_from_id")),
                KeyValue("price", "" + readDoubleColumn(cursor, "price")),
                KeyValue(CostRepository.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "add_date") + ":00"),
                KeyValue(CostRepository.columns.infoColumn, Extensions.getStringColumn(cursor, "info")),
                KeyValue(CostRepository.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(CostRepository.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(CostRepository.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(CostRepository.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            DB.insert("cost", values, true)
            copyPreImage(rootAddress, "cost", "cost_", "cost_", Extensions.getLongColumn(cursor, "cost_id"))
        }
        cursor.close()
        // Legacy returns become back_buy_sell rows. Details that have no column of their own
        // (product, count, unit price, settlement) are written into the info text instead.
        cursor = database.rawQuery("SELECT * FROM back_from_sale WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val backBuySellId = "" + Extensions.getLongColumn(cursor, "back_from_sale_id")
            if (DB.exists("back_buy_sell", arrayListOf(KeyValue("back_buy_sell_id", backBuySellId)))) continue
            val customerId = Extensions.getLongColumn(cursor, "customer_id")
            var sellerId = Extensions.getLongColumn(cursor, "seller_id")
            // Zero or negative customer or seller ids are stored as "-1" below, the same value
            // used for the missing side of a purchase.
            if (items.contains(sellerId)) sellerId = TableManager.resolveSellerId(database, sellerId)
            val values = arrayListOf(KeyValue("back_buy_sell_id", Extensions.getStringColumn(cursor, "back_from_sale_id")),
                KeyValue("buyer_id", if (customerId > 0) "" + customerId else "-1"),
                KeyValue("seller_id", if (sellerId > 0) "" + sellerId else "-1"),
                KeyValue(BackBuySellTable.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "date_time") + ":00"),
                KeyValue(BackBuySellTable.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(BackBuySellTable.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(BackBuySellTable.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(BackBuySellTable.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            // The info text is built in order: the legacy note, a line per side (one for a
            // customer return, one for a seller return), then the product name, count and unit
            // price formatted by PriceFormatter, and finally a settlement line.
            var info = Extensions.getStringColumn(cursor, "info")
            val productId = Extensions.getLongColumn(cursor, "product_id")
            // The product name is looked up in the legacy database by the return's product_id.
            val productName = ProductNameLookup.getProductName(database, productId)
            // A newline is added only after a non-empty legacy note, so the text does not start
            // with an empty line.
            if (info.isNotEmpty()) info += "\n"
            if (customerId > 0) info += "برگشت از فروش\n"
            if (sellerId > 0) info += "برگشت از خرید\n"
            info += "کالای: " + productName + "\nتعداد: " + PriceFormatter.formatNumber(Extensions.getDoubleColumn(cursor, "count")) + "\nفی: " + PriceFormatter.formatNumber(Extensions.getDoubleColumn(cursor, "price"))
            // back_pay_status 2 and 1 each add their own settlement sentence; any other value adds
            // nothing.
            if (Extensions.getIntColumn(cursor, "back_pay_status") == 2) info += "\nمبلغ معادل پرداخت شد."
            else if (Extensions.getIntColumn(cursor, "back_pay_status") == 1) info += "\nمبلغ معادل به حساب قبلی اعمال شد."
            values.add(KeyValue(BackBuySellTable.columns.infoColumn, info))
            DB.insert("back_buy_sell", values, true)
            copyPreImage(rootAddress, "def", "back_from_sale_", "back_buy_sell_", Extensions.getLongColumn(cursor, "back_from_sale_id"))
        }
        cursor.close()
        // Cheques keep their legacy id and fund account. Receiver and payer names are joined as
        // one name, presumably because the legacy row fills only one of them.
        cursor = database.rawQuery("SELECT * FROM cheque WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            val chequeId = "" + Extensions.getLongColumn(cursor, "cheque_id")
            if (DB.exists("cheque", arrayListOf(KeyValue("cheque_id", chequeId)))) continue
            val values = arrayListOf(KeyValue("cheque_id", Extensions.getStringColumn(cursor, "cheque_id")),
                KeyValue("fund_acc_id", Extensions.getStringColumn(cursor, "fund_acc_id")),
                KeyValue("name", Extensions.getStringColumn(cursor, "receiver_name") + Extensions.getStringColumn(cursor, "payer_name")),
                KeyValue("is_passed", Extensions.getStringColumn(cursor, "is_passed")),
                KeyValue("bank_name", Extensions.getStringColumn(cursor, "bank_name")),
                KeyValue("cheque_number", Extensions.getStringColumn(cursor, "cheque_number")),
                KeyValue(ChequeTable.columns.dateTimeColumn, Extensions.getStringColumn(cursor, "received_date") + ":00"),
                KeyValue("due_date", Extensions.getStringColumn(cursor, "due_date")),
                KeyValue("amount", "" + readDoubleColumn(cursor, "cheque_price")),
                KeyValue(ChequeTable.columns.infoColumn, Extensions.getStringColumn(cursor, "info")),
                KeyValue(ChequeTable.columns.insertByUserColumn, Extensions.getStringColumn(cursor, "insert_by_user")),
                KeyValue(ChequeTable.columns.updateByUserColumn, Extensions.getStringColumn(cursor, "modify_by_user")),
                KeyValue(ChequeTable.columns.insertTimeColumn, Extensions.getStringColumn(cursor, "in5ert_date")),
                KeyValue(ChequeTable.columns.updateTimeColumn, Extensions.getStringColumn(cursor, "last_edit_date")))
            // Only transaction_type 1 or 3 sets buy_sell_id from transaction_id; other types leave
            // the cheque without a purchase link.
            var id = Extensions.getLongColumn(cursor, "transaction_id")
            var type = Extensions.getIntColumn(cursor, "transaction_type")
            if (type == 1 || type == 3) values.add(KeyValue("buy_sell_id", "" + id))
            var selleId = Extensions.getLongColumn(cursor, "seller_id")
            // Resolved like the other seller references, so a cheque paid to a customer-linked
            // seller points to the same person as that seller's purchases.
            if (items.contains(selleId)) selleId = TableManager.resolveSellerId(database, selleId)
            var chequeType = Extensions.getIntColumn(cursor, "type")
            // Type 2 is handled as a cheque paid by the shop: Constants.selfPersonId is the payer
            // and the seller is the receiver. Every other type is taken as received from the
            // customer, with selfPersonId as receiver.
            if (chequeType == 2) {
                values.add(KeyValue("payer_id", "" + Constants.selfPersonId))
                values.add(KeyValue("receiver_id", "" + selleId))
            } else {
                // A received cheque can also name a seller. When that resolved id is positive it
                // is stored as transfer_to_id.
                var sellerId = Extensions.getLongColumn(cursor, "seller_id")
                if (items.contains(sellerId)) sellerId = TableManager.resolveSellerId(database, sellerId)
                if (sellerId > 0) values.add(KeyValue("transfer_to_id", "" + sellerId))
                values.add(KeyValue("receiver_id", "" + Constants.selfPersonId))
                values.add(KeyValue("payer_id", Extensions.getStringColumn(cursor, "customer_id")))
            }
            DB.insert("cheque", values, true)
            copyPreImage(rootAddress, "cheque", "cheque_", "cheque_", Extensions.getLongColumn(cursor, "cheque_id"))
        }
        cursor.close()
        // Legacy invoices become pre_invoice rows. The whole loop reads the JSON stored in each
        // row's content column, and any failure skips just that invoice.
        cursor = database.rawQuery("SELECT * FROM invoice", null)
        while (cursor.moveToNext()) {
            val invoiceId = "" + Extensions.getLongColumn(cursor, "invoice_id")
            // Invoices are read without a remove filter and keep their legacy invoice_id as
            // pre_invoice_id.
            if (DB.exists("pre_invoice", arrayListOf(KeyValue("pre_invoice_id", invoiceId)))) continue
            // An exception anywhere in this block, such as content that is not valid JSON, drops
            // only the current invoice before anything is inserted.
            try {
                val list = ArrayList<ListStruct>()
                val data = Extensions.getStringColumn(cursor, "content")
                val jsonObject = JSONObject(data)
                val productList = AppUtils.getJsonArray(jsonObject, "product_list")
                val listCount = productList.length()
                var totalSum = 0.0
                // Each product_list element is an array [name, price text, count text, product
                // code]. A malformed element is skipped by the inner catch while the other
                // elements are still imported.
                for (j in 0 until listCount) {
                    try {
                        // The casts require the name, price and count to be JSON strings. Numbers
                        // stored there raise a ClassCastException, and the inner catch skips that
                        // element.
                        val productInfoList = productList.get(j) as JSONArray
                        val productName = productInfoList.get(0) as String
                        val price = AppUtils.parseDouble(productInfoList.get(1) as String)
                        val count = AppUtils.parseDouble(productInfoList.get(2) as String)
                        // The fourth element is stored as the product_id of the list entry.
                        val productCode = AppUtils.getLongFromArray(productInfoList, 3)
                        totalSum += price * count
                        val option = ListStruct()
                        option.name = productName
                        option.product_id = productCode
                        option.count = count
                        option.fee = price
                        list.add(option)
                    } catch (_: Exception) {
                    }
                }
                // Date text from the nested date object, stored as the pre-invoice date-time
                // without the ":00" suffix used elsewhere.
                val d = AppUtils.getStringFromJson(AppUtils.getJsonObject(jsonObject, InvoiceJsonKeys.dateObject), InvoiceJsonKeys.dateField)
                val customer = AppUtils.getJsonObject(jsonObject, InvoiceJsonKeys.customerObject)
                val js_name = AppUtils.getStringFromJson(customer, InvoiceJsonKeys.nameField)
                val js_phone = AppUtils.getStringFromJson(customer, InvoiceJsonKeys.phoneField)
                val js_address = AppUtils.getStringFromJson(customer, InvoiceJsonKeys.addressField)
                // Unlike the other tables, the insert and update times and users come from the
                // current clock in epoch milliseconds and the current session user, not from the
                // legacy row.
                val date = "" + System.currentTimeMillis()
                val userName = SessionManager.getUserName()
                // The item list is stored as Gson JSON of the ListStruct entries. sum is the plain
                // double total of price × count; for example items 300 × 2 and 150 × 1 give 750.0.
                var values = arrayListOf(KeyValue("pre_invoice_id", Extensions.getStringColumn(cursor, "invoice_id")),
                    KeyValue("content", "" + Gson().toJson(list)),
                    KeyValue("sum", "" + totalSum),
                    KeyValue("name", js_name),
                    KeyValue("phone", js_phone),
                    KeyValue("address", js_address),
                    KeyValue(PreInvoiceDao.columns.dateTimeColumn, d),
                    KeyValue(PreInvoiceDao.columns.insertByUserColumn, userName),
                    KeyValue(PreInvoiceDao.columns.updateByUserColumn, userName),
                    KeyValue(PreInvoiceDao.columns.insertTimeColumn, date),
                    KeyValue(PreInvoiceDao.columns.updateTimeColumn, date))
                DB.insert("pre_invoice", values, true)
            } catch (_: Exception) {
            }
        }
        // This cursor is closed here; the legacy database itself stays open until after the final
        // popup is posted.
        cursor.close()
        // Called once after all inserts rather than after each row.
        DbTableHelper.clearCaches()

        // Posted to the UI thread because the popup is shown from code that may run off the main
        // thread.
        activity.runOnUiThread { LegacyDbMigrator.showTransferDone(activity) }
        // Closing the legacy handle here releases the database opened by findDatabase. The early
        // returns above exit before this line.
        database.close()
    }
}
