/*
 * Applies rows received as JSON arrays to the local database, with one sync method per table. Each
 * method reads a row's id, looks that id up in its table and compares the result with the row's
 * update-time field. Rows that match are skipped, and so are removed rows whose lookup gives 0.
 * Every other row is turned into a KeyValue list with toPair and written through
 * DB.instance.updateOneWhere when the lookup is positive, or through DB.instance.insert otherwise.
 * Some methods then pass related row ids to DbTableHelper.markRowForUpdate. The shared column
 * names, such as remove, update time and insert time, come from each table's DbTableHelper object,
 * so the JSON has to use those same names.
 */
package tools.sync

import fund.FundAccountRepository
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
import tools.AppUtils
import tools.Extensions
import tools.SettingTable
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.DB.year.YearTable

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

object JsonSyncWriter {
    /**
     * JSON field that every numeric-keyed sync method reads as the row id, which then becomes the
     * value of the table's own id column. syncSetting does not use it and reads "setting_key"
     * instead.
     */
    private val localIdKey: String = "local_id"


    /**
     * Builds one column/value pair whose column name is the same string as the JSON key, with the
     * value read as a string through AppUtils.getStringFromJson. Because the key is reused as the
     * column name, every field listed in a sync method must be spelled exactly like its database
     * column. Missing keys are handled by getStringFromJson, not here.
     */
    fun toPair(ob: JSONObject, key: String): KeyValue {
        return KeyValue(key, AppUtils.instance.getStringFromJson(ob, key))
    }

    /**
     * Returns true as soon as jo holds a non-null value under any name from
     * DatabaseManager.getTableNames(). With org.json, isNull is true both for an absent key and
     * for an explicit JSON null, so neither case counts. An empty table-name list, or an object
     * whose keys match no table, gives false.
     */
    fun hasAnyKey(jo: JSONObject): Boolean {
        // Loops over the table names in the order DatabaseManager returns them and stops at the
        // first hit, so later names are not checked once one is found.
        for (tableName in DatabaseManager.getTableNames()) {
            if (!jo.isNull(tableName)) return true
        }
        return false
    }


    /**
     * Syncs the "fund_acc" table. For each element it skips unchanged rows and removed rows with
     * no local match, then updates or inserts keyed by "fund_acc_id". Unlike the deposit and
     * withdrawal methods, it marks no other rows for update afterwards.
     */
    fun syncFundAcc(jsonArray: JSONArray) {
        // Taken as the DbTableHelper interface so that only that interface's column-name getters
        // are used below. Pointing it at another helper would change which JSON keys and columns
        // are read for the shared fields.
        val tableHelper: DbTableHelper = FundAccountRepository
        for (i in 0 until jsonArray.length()) {
            // org.json returns array elements as Any. This cast throws ClassCastException for an
            // element that is not a JSON object, and that ends the whole loop, so rows after it
            // are not applied.
            val ob = jsonArray[i] as JSONObject
            // This value is used three times in the loop: in the lookup, in the update's where
            // clause and as the id column value on insert.
            val id = Extensions.jsonLong(ob, localIdKey)

            // The lookup result decides the row's path. If it equals the incoming update-time
            // value, the row is skipped. If it is 0 and the row is flagged removed, the row is
            // skipped. If it is above 0, the row is updated. Any other value sends the row to
            // insert.
            val shouldEdit = DB.instance.findFirstValue(
                "fund_acc",
                arrayListOf(KeyValue("fund_acc_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            // Worked example: a lookup of 42 with an incoming update time of 42 skips the row. A
            // lookup of 42 with an incoming update time of 57 falls through to the update branch.
            // When both values are 0, this check skips the row before the remove flag is even
            // read.
            if (shouldEdit == Extensions.jsonLong(ob, tableHelper.getUpdateTimeColumn())) continue
            // getInt throws JSONException when the remove field is missing or is not numeric, and
            // that stops the loop. A remove flag of 1 on a row whose lookup is 0 is not inserted,
            // so a row deleted elsewhere is never created here just to hold the removed state.
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // This list is shared by both branches. It leaves out the id and insert-time columns,
            // so an update never rewrites the primary key or the original insert time. The insert
            // branch appends both below.
            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, "owner_name"),
                toPair(ob, "type"),
                toPair(ob, "bank_branch"),
                toPair(ob, "shaba_number"),
                toPair(ob, "account_number"),
                toPair(ob, "card_number"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            // A positive lookup is treated as "row exists". The whole value list is written over
            // the row matched by fund_acc_id, which includes the remove flag, so a row removed
            // elsewhere stays stored but becomes flagged as removed.
            if (shouldEdit > 0) {
                //it`s edit
                DB.instance.updateOneWhere(
                    "fund_acc",
                    values,
                    KeyValue("fund_acc_id", "$id"),
                    false
                )

            } else {
                //it`s insert
                values.add(KeyValue("fund_acc_id", "$id"))
                // The insert time is only taken from the JSON for new rows. That keeps the
                // sender's insert time on a row created here and leaves it untouched on later
                // edits.
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                // Inserts the row under the sender's id rather than a newly generated one, so
                // later sync rounds for the same row find it through the same id.
                DB.instance.insert("fund_acc", values, false)

            }

        }
    }


    /**
     * Syncs the "buy_sell" table with the same skip and update-or-insert rules as syncFundAcc,
     * keyed by "buy_sell_id". After writing, it marks this buy_sell row and one person row through
     * DbTableHelper.markRowForUpdate. The order matters: the row must be written first, so that
     * whatever markRowForUpdate does sees the synced values.
     */
    fun syncBuySell(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = BuySellRepo
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            // Same lookup contract as in syncFundAcc: a match with the incoming update time skips
            // the row, a positive value updates it, and 0 leads to an insert unless the row is
            // flagged removed.
            val shouldEdit = DB.instance.findFirstValue(
                "buy_sell",
                arrayListOf(KeyValue("buy_sell_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(ob, tableHelper.getUpdateTimeColumn())) continue
            // Removed rows with no local match are skipped here. Because this happens before the
            // writes and marks, no person row is marked for them either.
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            val values = arrayListOf(
                toPair(ob, "seller_id"),
                toPair(ob, "buyer_id"),
                toPair(ob, "amount"),
                toPair(ob, "off"),
                toPair(ob, "off_percent"),
                toPair(ob, "name"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, "invoice_number"),
                toPair(ob, "send_status"),
                toPair(ob, "have_tax"),
                toPair(ob, tableHelper.getYearColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            // Edit path, taken when the lookup returned a value above 0. The seller, buyer and
            // amount fields are overwritten together with the other values in the list.
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "buy_sell",
                    values,
                    KeyValue("buy_sell_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("buy_sell_id", "$id"))
                // The insert branch adds the insert-time column, and the id column just above it,
                // after the shared values list has been built.
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))
                DB.instance.insert("buy_sell", values, false)
            }

            // Runs for both the edit and the insert path, so a buy_sell row is marked every time
            // this method writes it. Skipped rows never reach this line.
            DbTableHelper.markRowForUpdate(
                "buy_sell",
                id
            )
            // Only the larger of seller_id and buyer_id is passed. For example, seller 5 and buyer
            // 12 mark person 12 only, and person 5 is not marked here.
            DbTableHelper.markRowForUpdate(
                "person",
                max(
                    Extensions.jsonLong(ob, "seller_id"),
                    Extensions.jsonLong(ob, "buyer_id")
                )
            )
        }
    }

    /**
     * Syncs the "product_category" table keyed by "product_category_id". It writes name, parent
     * and type plus the shared audit columns, and marks no related rows.
     */
    fun syncProductCategory(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = ProductCategory
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "product_category",
                arrayListOf(KeyValue("product_category_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(ob, tableHelper.getUpdateTimeColumn())) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // This list has no info column, unlike most other tables here. Any info value in the
            // JSON is therefore not written for categories.
            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, "parent"),
                toPair(ob, "type"),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "product_category",
                    values,
                    KeyValue("product_category_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("product_category_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("product_category", values, false)
            }

        }
    }

    /**
     * Syncs the "sku" table keyed by "sku_id", following the same skip and update-or-insert flow
     * as syncFundAcc. No related product row is marked after the write, even though product_id is
     * among the written fields.
     */
    fun syncSku(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = SkuQueries.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "sku",
                arrayListOf(KeyValue("sku_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(ob, tableHelper.getUpdateTimeColumn())) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // The prices, barcode, attributes and stock thresholds all pass through toPair as
            // strings. How they are converted to column types is decided by DB.instance, not here.
            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, "product_id"),
                toPair(ob, "sku_code"),
                toPair(ob, "buy_price"),
                toPair(ob, "sell_price"),
                toPair(ob, "sell_price2"),
                toPair(ob, "attributes"),
                toPair(ob, "bar_code"),
                toPair(ob, "min_expire"),
                toPair(ob, "min_inventory"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, "invoice_info"),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "sku",
                    values,
                    KeyValue("sku_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("sku_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("sku", values, false)
            }

        }
    }

    /**
     * Syncs the "sku_attribute" table keyed by "sku_attribute_id". It writes name, type and info
     * plus the shared audit columns, with no marking of related rows.
     */
    fun syncSkuAttribute(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = AttributeTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "sku_attribute",
                arrayListOf(KeyValue("sku_attribute_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(ob, tableHelper.getUpdateTimeColumn())) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, "type"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "sku_attribute",
                    values,
                    KeyValue("sku_attribute_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("sku_attribute_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("sku_attribute", values, false)
            }

        }
    }

    /**
     * Syncs the "sku_value" table keyed by "sku_value_id". The helper object is reached through
     * SkuValueTable.INSTANCE, while most other tables use .instance or the object itself; the flow
     * is otherwise the same as syncFundAcc.
     */
    fun syncSkuValue(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = SkuValueTable.INSTANCE
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "sku_value",
                arrayListOf(KeyValue("sku_value_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(ob, tableHelper.getUpdateTimeColumn())) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // sku_attribute_id is copied as a plain field. The parent attribute row is neither
            // checked nor marked, so a value can reference an attribute that has not been synced
            // yet if the arrays arrive in that order.
            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, "sku_attribute_id"),
                toPair(ob, "color_code"),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "sku_value",
                    values,
                    KeyValue("sku_value_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("sku_value_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("sku_value", values, false)
            }

        }
    }

    /**
     * Syncs the "invoice_cost" table keyed by "invoice_cost_id". It writes name, price, unit, info
     * and invoice_info plus the shared audit columns, with no marking of related rows.
     */
    fun syncInvoiceCost(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = InvoiceCostTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "invoice_cost",
                arrayListOf(KeyValue("invoice_cost_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(ob, tableHelper.getUpdateTimeColumn())) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, "price"),
                toPair(ob, "unit"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, "invoice_info"),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "invoice_cost",
                    values,
                    KeyValue("invoice_cost_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("invoice_cost_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("invoice_cost", values, false)
            }

        }
    }

    /**
     * Syncs the "deposit" table keyed by "deposit_id". On edit it first reads a fund account value
     * for the stored row, then writes the new values. Afterwards it marks both that earlier
     * fund_acc id and the incoming one, so a deposit that changes account marks both accounts.
     */
    fun syncDeposit(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = DepositTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "deposit",
                arrayListOf(KeyValue("deposit_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // "pay_recive_id" appears twice, so that column is given two times in the same list.
            // Both copies carry the same value from the JSON.
            val values = arrayListOf(
                toPair(ob, "fund_acc_id"),
                toPair(ob, "pay_recive_id"),
                toPair(ob, "pay_recive_id"),
                toPair(ob, "withdrawal_id"),
                toPair(ob, "cheque_id"),
                toPair(ob, "price"),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getYearColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            // Stays 0L on the insert path. The first markRowForUpdate call below then receives 0
            // for new deposits.
            var oldFundAcId = 0L
            // DepositTable.instance.sumByFundAccId is called before updateOneWhere. That way it
            // reads the deposit as stored before this edit, not the values being written.
            if (shouldEdit > 0) {
                //edit
                oldFundAcId = DepositTable.instance.sumByFundAccId(id)
                DB.instance.updateOneWhere(
                    "deposit",
                    values,
                    KeyValue("deposit_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("deposit_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("deposit", values, false)
            }

            // Marks the fund_acc value read before the edit, or 0L for an insert.
            DbTableHelper.markRowForUpdate(
                "fund_acc",
                oldFundAcId
            )
            // Marks the fund account named in the incoming row. When the account did not change,
            // this is the same id as the call above. Example: stored account 3 moved to 7 marks 3
            // and then 7.
            DbTableHelper.markRowForUpdate(
                "fund_acc",
                Extensions.jsonLong(ob, "fund_acc_id")
            )

        }
    }

    /**
     * Syncs the "withdrawal" table keyed by "withdrawal_id". Like syncDeposit, it captures the
     * stored fund account before an edit and marks both the old and the new fund_acc rows
     * afterwards. The WithdrawalTable object serves both as the DbTableHelper and as the source of
     * findFundAccId.
     */
    fun syncWithdrawal(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = WithdrawalTable
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "withdrawal",
                arrayListOf(KeyValue("withdrawal_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            val values = arrayListOf(
                toPair(ob, "fund_acc_id"),
                toPair(ob, "pay_recive_id"),
                toPair(ob, "person_id"),
                toPair(ob, "deposit_id"),
                toPair(ob, "cheque_id"),
                toPair(ob, "cost_id"),
                toPair(ob, "price"),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getYearColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            // Holds the fund account the row had before this edit. It keeps its 0L default when
            // the row is inserted.
            var oldFundAcId = 0L
            if (shouldEdit > 0) {
                //edit
                oldFundAcId = WithdrawalTable.findFundAccId(id)
                // Called only after findFundAccId has run. Reversing the two would make the lookup
                // return the new account, and the old account would then never be marked.
                DB.instance.updateOneWhere(
                    "withdrawal",
                    values,
                    KeyValue("withdrawal_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("withdrawal_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("withdrawal", values, false)
            }

            // These two calls together cover both sides of a move between fund accounts. A row
            // that keeps its account marks the same id twice.
            DbTableHelper.markRowForUpdate(
                "fund_acc",
                oldFundAcId
            )
            DbTableHelper.markRowForUpdate(
                "fund_acc",
                Extensions.jsonLong(ob, "fund_acc_id")
            )

        }
    }

    /**
     * Syncs the "person" table keyed by "person_id", writing contact, tax-code, location, birthday
     * and group fields. Other methods here mark person rows, but this one marks nothing itself.
     */
    fun syncPerson(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = Person
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "person",
                arrayListOf(KeyValue("person_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // The keys "code_eghtesadi" and "code_shenase_meli" are column names that must match
            // the JSON exactly, because toPair uses one string for both.
            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, "phone"),
                toPair(ob, "address"),
                toPair(ob, "postal_code"),
                toPair(ob, "code_eghtesadi"),
                toPair(ob, "code_shenase_meli"),
                toPair(ob, "location"),
                toPair(ob, "birthday"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, "person_group"),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "person",
                    values,
                    KeyValue("person_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("person_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("person", values, false)
            }

        }
    }

    /**
     * Syncs the "product" table keyed by "product_id". It uses the longest field list in the file,
     * covering prices for both units, the "zarib" field, dimensions and the online fields, and it
     * marks no related rows.
     */
    fun syncProduct(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = Product
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "product",
                arrayListOf(KeyValue("product_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // Every listed key becomes a column in the write. Adding a product column means adding
            // it here; a JSON field left off this list is silently dropped.
            val values = arrayListOf(
                toPair(ob, "product_code"),
                toPair(ob, "is_advanced_product"),
                toPair(ob, "name"),
                toPair(ob, "main_group"),
                toPair(ob, "sub_group"),
                toPair(ob, "tags"),
                toPair(ob, "unit"),
                toPair(ob, "unit_sub"),
                toPair(ob, "buy_price"),
                toPair(ob, "sell_price"),
                toPair(ob, "sell_price2"),
                toPair(ob, "buy_price_sub"),
                toPair(ob, "sell_price_sub"),
                toPair(ob, "sell_price_sub2"),
                toPair(ob, "zarib"),
                toPair(ob, "invoice_info"),
                toPair(ob, "variables"),
                toPair(ob, "bar_code"),
                toPair(ob, "min_expire"),
                toPair(ob, "min_inventory"),
                toPair(ob, "tax"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, "weight"),
                toPair(ob, "height"),
                toPair(ob, "width"),
                toPair(ob, "length"),
                toPair(ob, "is_online"),
                toPair(ob, "online_off"),
                toPair(ob, "online_info"),
                toPair(ob, "online_key_value"),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "product",
                    values,
                    KeyValue("product_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("product_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("product", values, false)
            }

        }
    }

    /**
     * Syncs the "cheque" table keyed by "cheque_id", writing the account, parties, amount, dates
     * and is_passed. No fund_acc, buy_sell or person rows are marked after the write.
     */
    fun syncCheque(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = ChequeTable
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "cheque",
                arrayListOf(KeyValue("cheque_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // The cheque's own date-time and year columns come from the helper, while
            // "transfer_date_time" and "due_date" are read under those fixed names.
            val values = arrayListOf(
                toPair(ob, "fund_acc_id"),
                toPair(ob, "buy_sell_id"),
                toPair(ob, "cheque_number"),
                toPair(ob, "bank_name"),
                toPair(ob, "payer_id"),
                toPair(ob, "receiver_id"),
                toPair(ob, "transfer_to_id"),
                toPair(ob, "pay_for"),
                toPair(ob, "amount"),
                toPair(ob, "transfer_date_time"),
                toPair(ob, "due_date"),
                toPair(ob, "is_passed"),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, tableHelper.getYearColumn()),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "cheque",
                    values,
                    KeyValue("cheque_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("cheque_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("cheque", values, false)
            }

        }
    }

    /**
     * Syncs the "pay_recive" table keyed by "pay_recive_id". After writing, it marks only the
     * larger of payer_id and receiver_id in "person". Neither the buy_sell row nor the fund_acc
     * row named in the record is marked.
     */
    fun syncPayRecive(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = PayReciveTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "pay_recive",
                arrayListOf(KeyValue("pay_recive_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // The record carries buy_sell_id and fund_acc_id as plain fields. They are written as
            // given, without checking that those rows exist locally.
            val values = arrayListOf(
                toPair(ob, "buy_sell_id"),
                toPair(ob, "fund_acc_id"),
                toPair(ob, "payer_id"),
                toPair(ob, "receiver_id"),
                toPair(ob, "amount"),
                toPair(ob, "off"),
                toPair(ob, "method"),
                toPair(ob, "is_marketer"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, tableHelper.getYearColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "pay_recive",
                    values,
                    KeyValue("pay_recive_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("pay_recive_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("pay_recive", values, false)
            }

            // Example: payer 9 and receiver 4 mark person 9 only. If both ids are 0, the call gets
            // 0.
            DbTableHelper.markRowForUpdate(
                "person",
                max(Extensions.jsonLong(ob, "payer_id"), Extensions.jsonLong(ob, "receiver_id"))
            )

        }
    }

    /**
     * Syncs the "back_buy_sell" table keyed by "back_buy_sell_id". It writes buyer, seller and
     * amount plus the dated audit columns, then marks the larger of buyer_id and seller_id in
     * "person".
     */
    fun syncBackBuySell(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = BackBuySellTable
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "back_buy_sell",
                arrayListOf(KeyValue("back_buy_sell_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            val values = arrayListOf(
                toPair(ob, "buyer_id"),
                toPair(ob, "seller_id"),
                toPair(ob, "amount"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, tableHelper.getYearColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "back_buy_sell",
                    values,
                    KeyValue("back_buy_sell_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("back_buy_sell_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("back_buy_sell", values, false)
            }

            // Runs after both the edit and the insert path. Only one person id is passed, which is
            // the greater of the two, the same as in syncBuySell.
            DbTableHelper.markRowForUpdate(
                "person",
                max(Extensions.jsonLong(ob, "buyer_id"), Extensions.jsonLong(ob, "seller_id"))
            )


        }
    }

    /**
     * Syncs the "in_out" table keyed by "in_out_id". After each write it marks four related rows,
     * in "buy_sell", "back_buy_sell", "product" and "person", using the ids carried in the synced
     * record.
     */
    fun syncInOut(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = InOutDao
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "in_out",
                arrayListOf(KeyValue("in_out_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // The list carries links to product, sku, store, invoice, service, invoice cost and
            // back buy/sell rows. Only four of these links are marked afterwards; sku, store and
            // service rows are not.
            val values = arrayListOf(
                toPair(ob, "product_id"),
                toPair(ob, "sku_id"),
                toPair(ob, "store_id"),
                toPair(ob, "buy_sell_id"),
                toPair(ob, "person_id"),
                toPair(ob, "name"),
                toPair(ob, "invoice_row_id"),
                toPair(ob, "input"),
                toPair(ob, "output"),
                toPair(ob, "fee"),
                toPair(ob, "price"),
                toPair(ob, "off"),
                toPair(ob, "off_percent"),
                toPair(ob, "tax"),
                toPair(ob, "unit"),
                toPair(ob, "is_sub"),
                toPair(ob, "is_finish"),
                toPair(ob, "no_benefit"),
                toPair(ob, "expiry_date"),
                toPair(ob, "invoice_info"),
                toPair(ob, "expiry_date_type"),
                toPair(ob, "service_id"),
                toPair(ob, "service_fix_price"),
                toPair(ob, "invoice_cost_id"),
                toPair(ob, "back_buy_sell_id"),
                toPair(ob, "back_attach_id"),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getYearColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "in_out",
                    values,
                    KeyValue("in_out_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("in_out_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("in_out", values, false)
            }

            // Each of the four marks below takes its id straight from the JSON, so a link the
            // record does not use passes whatever Extensions.jsonLong returns for that field.
            DbTableHelper.markRowForUpdate(
                "buy_sell",
                Extensions.jsonLong(ob, "buy_sell_id")
            )
            // Marked on every in_out write, including rows that also name a buy_sell_id.
            DbTableHelper.markRowForUpdate(
                "back_buy_sell",
                Extensions.jsonLong(ob, "back_buy_sell_id")
            )
            // The product is marked, but the sku row named by sku_id is not.
            DbTableHelper.markRowForUpdate(
                "product",
                Extensions.jsonLong(ob, "product_id")
            )
            // Marks the person_id of the in_out record itself, not a buyer or seller taken from
            // the linked buy_sell row.
            DbTableHelper.markRowForUpdate(
                "person",
                Extensions.jsonLong(ob, "person_id")
            )

        }
    }

    /**
     * Syncs the "pre_invoice" table keyed by "pre_invoice_id". It writes the content, sum,
     * person_id, tax flag and contact fields plus the audit columns, with no marking of related
     * rows.
     */
    fun syncPreInvoice(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = PreInvoiceDao
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "pre_invoice",
                arrayListOf(KeyValue("pre_invoice_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // Name, phone and address are stored on the pre-invoice itself, in addition to
            // person_id. They are written as the JSON gives them and are not read from the person
            // table.
            val values = arrayListOf(
                toPair(ob, "content"),
                toPair(ob, "sum"),
                toPair(ob, "person_id"),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, "have_tax"),
                toPair(ob, "name"),
                toPair(ob, "phone"),
                toPair(ob, "address"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "pre_invoice",
                    values,
                    KeyValue("pre_invoice_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("pre_invoice_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("pre_invoice", values, false)
            }

        }
    }

    /**
     * Syncs the "service" table keyed by "service_id", writing the fixed-price flag, price, tax,
     * unit, info and invoice_info, with no related marks.
     */
    fun syncService(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = ServiceRepository.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "service",
                arrayListOf(KeyValue("service_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // Both "fix_price" and "price" are copied as given. This method does not check how the
            // two relate.
            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, "fix_price"),
                toPair(ob, "price"),
                toPair(ob, "tax"),
                toPair(ob, "unit"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, "invoice_info"),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "service",
                    values,
                    KeyValue("service_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("service_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("service", values, false)
            }

        }
    }

    /**
     * Syncs the "store" table keyed by "store_id". It writes name, phone and address with the
     * remove and user/update-time audit columns, and no info column.
     */
    fun syncStore(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = StoreTable
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "store",
                arrayListOf(KeyValue("store_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // This list has no info or year column, so the rows written here never change those
            // columns for stores.
            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, "phone"),
                toPair(ob, "address"),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "store",
                    values,
                    KeyValue("store_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("store_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("store", values, false)
            }

        }
    }

    /**
     * Syncs the "cost" table keyed by "cost_id". It writes the price, the date range, pay_from_id
     * and cost_group_id plus the audit columns, and marks neither the cost group nor the payer.
     */
    fun syncCost(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = CostRepository.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "cost",
                arrayListOf(KeyValue("cost_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // cost_group_id is written as a plain field. syncCostGroup must run for the referenced
            // group to exist locally; this method does not create it.
            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, "price"),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, "from_date"),
                toPair(ob, "to_date"),
                toPair(ob, "pay_from_id"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, "cost_group_id"),
                toPair(ob, tableHelper.getYearColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "cost",
                    values,
                    KeyValue("cost_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("cost_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("cost", values, false)
            }

        }
    }

    /**
     * Syncs the "cost_group" table keyed by "cost_group_id", writing only name and info plus the
     * audit columns.
     */
    fun syncCostGroup(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = CostGroupTable.INSTANCE
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "cost_group",
                arrayListOf(KeyValue("cost_group_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "cost_group",
                    values,
                    KeyValue("cost_group_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("cost_group_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("cost_group", values, false)
            }

        }
    }

    /**
     * Syncs the table named "orderr", keyed by "orderr_id". It writes title, content, person_id,
     * note, mobile, info and date-time plus the audit columns, and marks nothing afterwards.
     */
    fun syncOrder(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = OrderTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            // The table and key spellings "orderr" and "orderr_id" are used in all three DB calls
            // of this method and must stay consistent across them.
            val shouldEdit = DB.instance.findFirstValue(
                "orderr",
                arrayListOf(KeyValue("orderr_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            val values = arrayListOf(
                toPair(ob, "title"),
                toPair(ob, "content"),
                toPair(ob, "person_id"),
                toPair(ob, "note"),
                toPair(ob, "mobile"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere("orderr", values, KeyValue("orderr_id", "$id"), false)

            } else {
                //insert
                values.add(KeyValue("orderr_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("orderr", values, false)
            }

        }
    }

    /**
     * Syncs the "catalog" table keyed by "catalog_id". It writes title, content, info, is_online
     * and date-time plus the audit columns, with no related marks.
     */
    fun syncCatalog(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = CatalogTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "catalog",
                arrayListOf(KeyValue("catalog_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            val values = arrayListOf(
                toPair(ob, "title"),
                toPair(ob, "content"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, "is_online"),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "catalog",
                    values,
                    KeyValue("catalog_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("catalog_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("catalog", values, false)
            }

        }
    }

    /**
     * Syncs the "year" table keyed by "year_id". It writes name, info and date-time plus the audit
     * columns. Other tables hold a year column read through getYearColumn, but none of them is
     * marked here.
     */
    fun syncYear(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = YearTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            val id = Extensions.jsonLong(ob, localIdKey)
            val shouldEdit = DB.instance.findFirstValue(
                "year",
                arrayListOf(KeyValue("year_id", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            val values = arrayListOf(
                toPair(ob, "name"),
                toPair(ob, tableHelper.getInfoColumn()),
                toPair(ob, tableHelper.getDateTimeColumn()),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "year",
                    values,
                    KeyValue("year_id", "$id"),
                    false
                )

            } else {
                //insert
                values.add(KeyValue("year_id", "$id"))
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                DB.instance.insert("year", values, false)
            }

        }
    }


    /**
     * Syncs the "setting" table, whose rows are keyed by the string "setting_key" instead of the
     * numeric local id. It uses the same skip and update-or-insert rules, except that the key is
     * already in the values list, so insert adds only the insert time. A "currency" key also
     * triggers SupermarketApp.setCurrency(null).
     */
    fun syncSetting(jsonArray: JSONArray) {
        val tableHelper: DbTableHelper = SettingTable.instance
        for (i in 0 until jsonArray.length()) {
            val ob = jsonArray[i] as JSONObject
            // Read with Extensions.jsonString because setting keys are strings. The "$id" lookups
            // below then match on that text.
            val id = Extensions.jsonString(ob, "setting_key")
            // Checked before the skip tests, so setCurrency(null) runs for every incoming currency
            // row, even one that turns out unchanged or is skipped as removed.
            if (id == "currency") {
                SupermarketApp.setCurrency(null)
            }
            // The lookup uses setting_key as its condition, and its result is compared the same
            // way as in the numeric tables: equal to the update time means skip, positive means
            // update.
            val shouldEdit = DB.instance.findFirstValue(
                "setting",
                arrayListOf(KeyValue("setting_key", "$id"))
            ) // skip unchanged rows and removed rows that are not stored locally

            if (shouldEdit == Extensions.jsonLong(
                    ob,
                    tableHelper.getUpdateTimeColumn()
                )
            ) continue
            // A removed setting with no local match is skipped, the same as for other tables. The
            // currency call above has already run by then.
            if (ob.getInt(tableHelper.getRemoveColumn()) == 1 && shouldEdit == 0L) continue

            // setting_key is part of the shared values, so an update rewrites the key with the
            // same value it is matched on. The insert branch does not need to append it again.
            val values = arrayListOf(
                toPair(ob, "setting_key"),
                toPair(ob, "setting_value"),
                toPair(ob, tableHelper.getRemoveColumn()),
                toPair(ob, tableHelper.getInsertByUserColumn()),
                toPair(ob, tableHelper.getUpdateByUserColumn()),
                toPair(ob, tableHelper.getUpdateTimeColumn())
            )
            // Updates the row whose setting_key equals the incoming key. The where value comes
            // from the same string that was used for the lookup.
            if (shouldEdit > 0) {
                //edit
                DB.instance.updateOneWhere(
                    "setting",
                    values,
                    KeyValue("setting_key", "$id"),
                    false
                )

            } else {
                //insert
                values.add(toPair(ob, tableHelper.getInsertTimeColumn()))

                // At this point the values list holds setting_key, setting_value, the audit
                // columns and the appended insert time. No separate id column is written for
                // settings.
                DB.instance.insert("setting", values, false)
            }

        }
    }

}
