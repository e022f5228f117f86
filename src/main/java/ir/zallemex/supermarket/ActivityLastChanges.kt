/*
 * Builds an admin-only feed of recent record changes across the shop's tables, optionally limited
 * to one user, and shows it in a list that three colored checkboxes filter by kind. loadChanges
 * queries each table inside a background block, turns every row into a ChangeItem marked add,
 * update or delete, and sorts the whole set newest first into changeList. Its completion block
 * copies changeList into items, the list the adapter draws, and then calls updateVisibleItems,
 * which walks changeList and, through syncItem, inserts or removes entries of items so that only
 * checked kinds show while time order is kept. The inherited isBottomShown flag marks a running
 * load and blocks filtering meanwhile, and reloadPending queues one further load. Tapping a row
 * opens the screen for that row's table and id.
 */
package ir.zallemex.supermarket

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.CompoundButtonCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import fund.FundAccountRepository
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.cost.CostRepository
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.order.catalog.CatalogTable
import ir.zallemex.supermarket.order.OrderTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import tools.AppUtils
import tools.BackgroundTask2
import tools.Constants
import tools.CursorUtils
import tools.ImageLoader
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView
import java.util.Collections

/**
 * Holds two lists of ChangeItem: changeList with every change from the last load, and items with
 * the subset now shown. Only the completion of loadChanges and syncItem write items, and
 * isBottomShown keeps the two from running over each other, since syncItem reads changeList while
 * a load is filling it only when that flag is false.
 */
class ActivityLastChanges : ActivityRoot() {

    lateinit var recyclerView: MyRecyclerView
    /**
     * Reads items on every bind and count, so each change to items is paired with a notify call on
     * this adapter.
     */
    lateinit var mAdapter: LastChangesAdapter
    lateinit var lytCheckBoxes: LinearLayout
    /**
     * Read from the intent extra named username. Null lists changes by every user; any other value
     * limits the queries to rows whose insert-by or update-by column equals it.
     */
    var username: String? = null
        private set
    /**
     * Each box gates one kind of change; they are created in createCheckBoxes and read in
     * updateVisibleItems through syncItem.
     */
    lateinit var chkAdd: CheckBox
    lateinit var chkUpdate: CheckBox
    lateinit var chkDelete: CheckBox

    /**
     * The three kind colors are read in onCreate before the checkboxes exist, since the checkbox
     * text and tint and the row badges painted in bindItem all use them.
     */
    var addColor = 0
        private set
    var updateColor = 0
        private set
    var deleteColor = 0
        private set
    /**
     * Rows currently shown, always a subset of changeList and kept in the same newest-first order
     * by syncItem.
     */
    val items = ArrayList<ChangeItem>()
    /**
     * Every change from the last load, sorted by timestamp descending. It is cleared at the start
     * of each load and filled only by the background block.
     */
    val changeList = ArrayList<ChangeItem>()
    /**
     * Set in onCreate before the first load, because every cheque title appends it after the
     * formatted amount.
     */
    var currency = ""
        private set
    // Set when a reload is asked for while a load is running; that load's completion runs it.
    private var reloadPending = false

    /**
     * Sets up the list, the filter row and pull-to-refresh, then starts the first load. The admin
     * check comes before all setup: for a non-admin the early return leaves every lateinit field
     * unset and no query runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_last_changes)
        if (!MarketerPermissions.isAdmin) {
            AppUtils.showToastRes(this, R.string.must_admin_to_see)
            finish()

            return
        }
        // currency and username are both read here, before loadChanges, which uses them while
        // building titles and filters.
        currency = SupermarketApp.currency
        username = intent.getStringExtra("username")
        setToolbarTitle(getString(R.string.last_changes))
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        // The list scrolls vertically with one row per ChangeItem; the adapter created below draws
        // from items.
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = LastChangesAdapter()
        recyclerView.setAdapter(mAdapter)

        val root = findViewById<LinearLayout>(R.id.rootLayout)
        // Colors must be read before createCheckBoxes, which tints each box with them; reading
        // them later would leave the boxes and their text colored with zero.
        deleteColor = getColorCompat(R.color.red)
        addColor = getColorCompat(R.color.green)
        updateColor = getColorCompat(R.color.blue)

        // The filter row is built in code and added at index 0 of the root layout, so it sits
        // above the layout's other children.
        lytCheckBoxes = LinearLayout(self)
        lytCheckBoxes.setOrientation(LinearLayout.HORIZONTAL)
        root.addView(lytCheckBoxes, 0)
        lytCheckBoxes.setGravity(Gravity.CENTER)
        createCheckBoxes()
        // A pull starts a sync and a load at the same moment. If the sync reports success while
        // that load is still running, the second loadChanges call only sets reloadPending, and the
        // running load's completion then starts one more load so the synced rows appear.
        swipeRefresh.setEnabled(true)
        swipeRefresh.setOnRefreshListener({
            SupermarketApp.sync.start(this) {
                if (it) {
                    loadChanges()
                }
            }
            loadChanges()
        })
        // The first load runs after createCheckBoxes because its completion calls
        // updateVisibleItems, which reads all three boxes.
        loadChanges()
    }

    /**
     * Makes the delete, update and add boxes in that order, each with its label, text color and
     * button tint in its kind's color. addCheckBox attaches them one after another to
     * lytCheckBoxes, so the row holds them in this order.
     */
    fun createCheckBoxes() {
        chkDelete = CheckBox(this)
        chkDelete.setText(getString(R.string.delete))
        chkDelete.setTextColor(deleteColor)
        CompoundButtonCompat.setButtonTintList(chkDelete, ColorStateList.valueOf(deleteColor))
        addCheckBox(chkDelete)

        chkUpdate = CheckBox(this)
        chkUpdate.setText(getString(R.string.update))
        chkUpdate.setTextColor(updateColor)
        CompoundButtonCompat.setButtonTintList(chkUpdate, ColorStateList.valueOf(updateColor))
        addCheckBox(chkUpdate)

        chkAdd = CheckBox(this)
        chkAdd.setText(getString(R.string.adding))
        chkAdd.setTextColor(addColor)
        CompoundButtonCompat.setButtonTintList(chkAdd, ColorStateList.valueOf(addColor))
        addCheckBox(chkAdd)
    }

    /**
     * Rebuilds changeList with sixteen queries over fourteen tables, in_out being read twice and
     * fund_acc once per type, and then publishes the result to the screen. Values are spliced into
     * the SQL text, as every rawQuery here passes null for its arguments.
     */
    fun loadChanges() {
        // While this is true, updateVisibleItems does nothing. Toggling a checkbox during a load
        // therefore never walks changeList while the task below is filling it. The completion
        // block resets it. A reload asked for meanwhile (the sync callback) waits for it.
        if (isBottomShown) {
            reloadPending = true
            return
        }
        isBottomShown = true
        // The wait dialog and the refresh spinner stay up until the completion block clears both.
        val dialog = AppUtils.showWaitDialog(this)
        // Only changeList is cleared; items keeps the old rows, so the screen keeps showing the
        // previous list until the completion block swaps in the new one.
        changeList.clear()
        swipeRefresh.setRefreshing(true)

        // The first block does all querying and sorting and writes only to changeList; the second,
        // the completion, touches items and the adapter. Every query in the first block opens a
        // cursor and closes it right after its loop.
        BackgroundTask2(this, {

            // Quotes are doubled so the user name stays inside the SQL string literal
            val escapedUsername = username?.replace("'", "''")

            // Clause for tables that are filtered by user and by the app's year filter. Example:
            // for the user shop'1 it reads WHERE ( insert-by = 'shop''1' OR update-by = 'shop''1'
            // ) followed by the year filter text, where insert-by and update-by are the Person
            // column constants.
            var whereNameByUserId =
                " WHERE ( ${Person.insertByUserColumn} = '$escapedUsername' OR ${Person.updateByUserColumn} = '$escapedUsername' )  ${SupermarketApp.yearFilter} "
            // With no user only the year filter remains, and every occurrence of AND is removed
            // from it so it can follow WHERE directly. escapedUsername is null in that case and
            // the clause built above, which would hold the text null, is replaced before any use.
            if (username == null) {

                whereNameByUserId =
                    " WHERE ${SupermarketApp.yearFilter.replace("AND", "")}"
            }


            // Same user clause without the year filter. It serves person, product, sku, orderr and
            // catalog directly, and the two fund_acc queries after WHERE is stripped from it.
            var whereByUserId =
                " WHERE ( ${Person.insertByUserColumn} = '$escapedUsername' OR ${Person.updateByUserColumn} = '$escapedUsername' ) "

            // No user means no WHERE at all for those tables, so every row is read.
            if (username == null) {

                whereByUserId = ""
            }
            // People are filtered by user only; the year filter does not apply to this table.
            val csrPerson = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM person $whereByUserId ",
                    null
                )

            // Every table below follows one rule: a row whose remove column is 1 becomes a delete,
            // a row whose insert and update time strings are equal becomes an add, and any other
            // row becomes an update. The timestamp is always the update time.
            while (csrPerson.moveToNext()) {
                val item = ChangeItem()
                // id keeps the row key for openItemEditor. imageUrl joins the table name and id
                // with an underscore, for example person_42, and refId holds the update time
                // column, which bindItem passes to the image loader.
                item.id = CursorUtils.getLongColumn(csrPerson, "person_id")
                item.tableName = "person"
                item.type = R.string.person
                item.imageUrl = "person_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrPerson, Person.updateTimeColumn)

                // Rows marked removed are still present in the table with the flag at 1, so they
                // appear here as deletions, dated by their update time.
                if (CursorUtils.getIntColumn(
                        csrPerson,
                        Person.removeColumn
                    ) == 1
                ) {
                    item.title = getString(R.string.remove) + " : " +
                            CursorUtils.getStringColumn(csrPerson, "name")
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrPerson,
                                Person.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    // A row whose insert time equals its update time was never edited
                    if (CursorUtils.getStringColumn(csrPerson, Person.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrPerson,
                            Person.updateTimeColumn
                        )
                    ) {
                        // Adds show the insert time and updates show the update time; either way
                        // the sort key set below is the update time.
                        item.title = getString(R.string.add) + " : " +
                                CursorUtils.getStringColumn(csrPerson, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrPerson,
                                    Person.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_person) + " : " +
                                CursorUtils.getStringColumn(csrPerson, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrPerson,
                                    Person.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                // The sort key for the final ordering; it is the same column the delete and update
                // subtitles show.
                item.timestamp = CursorUtils.getLongColumn(csrPerson, Person.updateTimeColumn)
                changeList.add(item)
            }
            csrPerson.close()

            // Buy and sell records are filtered by user and by year.
            val csrBuySell = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM buy_sell $whereNameByUserId  ",
                    null
                )

            while (csrBuySell.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrBuySell, "buy_sell_id")
                item.type = R.string.buy_sell
                item.tableName = "buy_sell"
                item.imageUrl = "buy_sell_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrBuySell, Person.updateTimeColumn)
                // The seller and buyer ids decide both which label is used and whose name is
                // shown.
                val sellerId = CursorUtils.getLongColumn(csrBuySell, "seller_id")
                val buyerId = CursorUtils.getLongColumn(csrBuySell, "buyer_id")

                // Both names are looked up for every row, although each title uses only one of
                // them.
                var sellerName = Person.getName(sellerId)
                var buyerName = Person.getName(buyerId)
                if (CursorUtils.getIntColumn(
                        csrBuySell,
                        BuySellRepo.removeColumn
                    ) == 1
                ) {
                    // When the seller is the cash person the row reads as a sale and names the
                    // buyer; otherwise it reads as a purchase and names the seller. The same
                    // choice repeats in the add and update branches.
                    item.title = if (sellerId == Constants.CASH_PERSON_ID)
                        getString(R.string.remove_sell) + " : $buyerName"
                    else
                        getString(R.string.remove_buy) + " : $sellerName"
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrBuySell,
                                BuySellRepo.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(csrBuySell, BuySellRepo.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrBuySell,
                            BuySellRepo.updateTimeColumn
                        )
                    ) {
                        item.title = if (sellerId == Constants.CASH_PERSON_ID)
                            getString(R.string.add_sell) + " : $buyerName"
                        else
                            getString(R.string.add_buy) + " : $sellerName"
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrBuySell,
                                    BuySellRepo.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = if (sellerId == Constants.CASH_PERSON_ID)
                            getString(R.string.update_sell) + " : $buyerName"
                        else
                            getString(R.string.update_buy) + " : $sellerName"
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrBuySell,
                                    BuySellRepo.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                // The update time orders this row among the rows of every other table after the
                // sort.
                item.timestamp =
                    CursorUtils.getLongColumn(csrBuySell, BuySellRepo.updateTimeColumn)
                changeList.add(item)
            }
            csrBuySell.close()


            // Payments and receipts are filtered by user and by year.
            val csrPayRecive = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM pay_recive $whereNameByUserId ",
                    null
                )

            while (csrPayRecive.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrPayRecive, "pay_recive_id")
                item.type = R.string.pay_recive
                item.tableName = "pay_recive"
                item.imageUrl = "pay_recive_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrPayRecive, Person.updateTimeColumn)
                // Read once and used for the branch below; the other tables read the flag inline.
                val isRemoved =
                    CursorUtils.getIntColumn(csrPayRecive, PayReciveTable.removeColumn) == 1

                val receiverId = CursorUtils.getLongColumn(csrPayRecive, "receiver_id")
                val payerId = CursorUtils.getLongColumn(csrPayRecive, "payer_id")

                var receiverName = Person.getName(receiverId)
                var payerName = Person.getName(payerId)

                // When the receiver is the cash person the row reads as a receipt and names the
                // payer; otherwise it reads as a payment and names the receiver. The add and
                // update branches make the same choice.
                if (isRemoved) {
                    item.title = if (receiverId == Constants.CASH_PERSON_ID)
                        getString(R.string.remove_recive) + " : $payerName"
                    else
                        getString(R.string.remove_pay) + " : $receiverName"
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrPayRecive,
                                Person.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(csrPayRecive, PayReciveTable.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrPayRecive,
                            PayReciveTable.updateTimeColumn
                        )
                    ) {
                        item.title = if (receiverId == Constants.CASH_PERSON_ID)
                            getString(R.string.add_recive) + " : $payerName"
                        else
                            getString(R.string.add_pay) + " : $receiverName"
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrPayRecive,
                                    PayReciveTable.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = if (receiverId == Constants.CASH_PERSON_ID)
                            getString(R.string.update_recive) + " : $payerName"
                        else
                            getString(R.string.update_pay) + " : $receiverName"
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrPayRecive,
                                    PayReciveTable.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrPayRecive, PayReciveTable.updateTimeColumn)
                changeList.add(item)
            }
            csrPayRecive.close()
            // Products are filtered by user only, with no year filter.
            val csrProduct = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM product $whereByUserId ",
                    null
                )

            while (csrProduct.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrProduct, "product_id")
                item.type = R.string.product
                item.tableName = "product"
                item.imageUrl = "product_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrProduct, Person.updateTimeColumn)

                // Product titles use the row's name column after the remove, add or update product
                // label.
                if (CursorUtils.getIntColumn(
                        csrProduct,
                        Product.removeColumn
                    ) == 1
                ) {
                    item.title = getString(R.string.remove_product) + " : " +
                            CursorUtils.getStringColumn(csrProduct, "name")
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrProduct,
                                Product.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(csrProduct, Product.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrProduct,
                            Product.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_product) + " : " +
                                CursorUtils.getStringColumn(csrProduct, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrProduct,
                                    Product.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_product) + " : " +
                                CursorUtils.getStringColumn(csrProduct, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrProduct,
                                    Product.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp = CursorUtils.getLongColumn(csrProduct, Product.updateTimeColumn)
                changeList.add(item)
            }
            csrProduct.close()

            // SKU rows reuse the product labels and the product type text, but keep tableName sku,
            // so a tap opens the SKU screen rather than the product screen.
            val csrSku = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM sku $whereByUserId",
                    null
                )

            while (csrSku.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrSku, "sku_id")
                item.type = R.string.product
                item.tableName = "sku"
                item.imageUrl = "sku_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrSku, Person.updateTimeColumn)

                if (CursorUtils.getIntColumn(
                        csrSku,
                        SkuQueries.removeColumn
                    ) == 1
                ) {
                    item.title = getString(R.string.remove_product) + " : " +
                            CursorUtils.getStringColumn(csrSku, "name")
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrSku,
                                SkuQueries.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(csrSku, SkuQueries.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrSku,
                            SkuQueries.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_product) + " : " +
                                CursorUtils.getStringColumn(csrSku, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrSku,
                                    SkuQueries.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_product) + " : " +
                                CursorUtils.getStringColumn(csrSku, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrSku,
                                    SkuQueries.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp = CursorUtils.getLongColumn(csrSku, SkuQueries.updateTimeColumn)
                changeList.add(item)
            }
            csrSku.close()


            // in_out is read twice with the same query: this pass lists rows with a non-zero input
            // amount, and the next pass lists rows with a non-zero output amount.
            val csrInput = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM in_out $whereNameByUserId ",
                    null
                )

            while (csrInput.moveToNext()) {
                val item = ChangeItem()

                // The skip comes before any field is set, so a skipped row adds nothing to
                // changeList.
                if (CursorUtils.getDoubleColumn(csrInput, "input") == 0.0) {
                    continue
                }

                item.id = CursorUtils.getLongColumn(csrInput, "in_out_id")
                item.type = R.string.input_output
                item.tableName = "in_out"
                item.imageUrl = "in_out_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrInput, Person.updateTimeColumn)

                if (CursorUtils.getIntColumn(
                        csrInput,
                        InOutDao.removeColumn
                    ) == 1
                ) {
                    item.title = getString(R.string.remove_input) + " : " +
                            CursorUtils.getStringColumn(csrInput, "name")
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrInput,
                                InOutDao.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(csrInput, InOutDao.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrInput,
                            InOutDao.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_input) + " : " +
                                CursorUtils.getStringColumn(csrInput, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrInput,
                                    InOutDao.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_input) + " : " +
                                CursorUtils.getStringColumn(csrInput, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrInput,
                                    InOutDao.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrInput, InOutDao.updateTimeColumn)
                changeList.add(item)
            }
            csrInput.close()


            // Second pass over the same in_out rows, this time for output; the items get the
            // output type text and output labels.
            val csrOutput = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM in_out $whereNameByUserId ",
                    null
                )

            while (csrOutput.moveToNext()) {
                val item = ChangeItem()

                // Example: input 5 and output 0 gives only the input item; input 0 and output 3
                // gives only this output item; input 5 and output 3 gives two items with the same
                // id and tableName, which stay distinct in items because ChangeItem compares by
                // identity. A row with both amounts at zero yields no item.
                if (CursorUtils.getDoubleColumn(csrOutput, "output") == 0.0) {
                    continue
                }

                item.id = CursorUtils.getLongColumn(csrOutput, "in_out_id")
                item.type = R.string.output
                item.tableName = "in_out"
                item.imageUrl = "in_out_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrOutput, Person.updateTimeColumn)

                if (CursorUtils.getIntColumn(
                        csrOutput,
                        InOutDao.removeColumn
                    ) == 1
                ) {
                    item.title = getString(R.string.remove_output) + " : " +
                            CursorUtils.getStringColumn(csrOutput, "name")
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrOutput,
                                InOutDao.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(csrOutput, InOutDao.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrOutput,
                            InOutDao.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_output) + " : " +
                                CursorUtils.getStringColumn(csrOutput, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrOutput,
                                    InOutDao.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_output) + " : " +
                                CursorUtils.getStringColumn(csrOutput, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrOutput,
                                    InOutDao.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrOutput, InOutDao.updateTimeColumn)
                changeList.add(item)
            }
            csrOutput.close()

            // Costs are filtered by user and by year and titled with their name column.
            val csrCost = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM cost $whereNameByUserId ",
                    null
                )

            while (csrCost.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrCost, "cost_id")
                item.type = R.string.cost
                item.tableName = "cost"
                item.imageUrl = "cost_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrCost, Person.updateTimeColumn)

                if (CursorUtils.getIntColumn(
                        csrCost,
                        CostRepository.removeColumn
                    ) == 1
                ) {
                    item.title = getString(R.string.remove_cost) + " : " +
                            CursorUtils.getStringColumn(csrCost, "name")
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrCost,
                                CostRepository.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(csrCost, CostRepository.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrCost,
                            CostRepository.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_cost) + " : " +
                                CursorUtils.getStringColumn(csrCost, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrCost,
                                    CostRepository.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_cost) + " : " +
                                CursorUtils.getStringColumn(csrCost, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrCost,
                                    CostRepository.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrCost, CostRepository.updateTimeColumn)
                changeList.add(item)
            }
            csrCost.close()

            // Cheques are filtered by user and by year; their titles carry an amount rather than a
            // name.
            val csrCheque = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM cheque $whereNameByUserId ",
                    null
                )

            while (csrCheque.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrCheque, "cheque_id")
                item.type = R.string.cheque
                item.tableName = "cheque"
                item.imageUrl = "cheque_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrCheque, Person.updateTimeColumn)

                // The label reads pay when the payer is the cash person (the shop pays), else
                // receive. It is followed by the formatted amount and the currency read in
                // onCreate, and it is reused by all three title variants below.
                val csrName =
                    if (CursorUtils.getLongColumn(csrCheque, "payer_id") == Constants.CASH_PERSON_ID)
                        getString(R.string.pay_cheque) + " : " + PriceFormatter.formatNumber(
                            CursorUtils.getDoubleColumn(csrCheque, "amount")
                        ) + " $currency"
                    else
                        getString(R.string.receive_cheque) + " : " + PriceFormatter.formatNumber(
                            CursorUtils.getDoubleColumn(csrCheque, "amount")
                        ) + " $currency"


                // Each title below puts the remove, add or update cheque text in front of the
                // label built above.
                if (CursorUtils.getIntColumn(csrCheque, ChequeTable.removeColumn)
                    == 1
                ) {
                    item.title = getString(R.string.remove_cheque) + " : " +
                            csrName
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrCheque,
                                ChequeTable.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(csrCheque, ChequeTable.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrCheque,
                            ChequeTable.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_cheque) + " : " +
                                csrName
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrCheque,
                                    ChequeTable.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_cheque) + " : " +
                                csrName
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrCheque,
                                    ChequeTable.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrCheque, ChequeTable.updateTimeColumn)
                changeList.add(item)
            }
            csrCheque.close()



            // fund_acc rows are split by their type column into a deposit query and a withdrawal
            // query. With a user, the user clause goes after AND by removing WHERE from
            // whereByUserId; no year filter applies to these two queries.
            val csrFundDeposit = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM fund_acc WHERE type = ${FundAccountRepository.depositType()} ${if (username == null) "" else "AND" + whereByUserId.replace(
                        "WHERE",
                        ""
                    )}",
                    null
                )

            // Deposit-type fund accounts are titled with their name column and use the fund
            // account labels.
            while (csrFundDeposit.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrFundDeposit, "fund_acc_id")
                item.type = R.string.fund_deposit
                item.tableName = "fund_acc"
                item.imageUrl = "fund_acc_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrFundDeposit, Person.updateTimeColumn)

                if (CursorUtils.getIntColumn(
                        csrFundDeposit,
                        FundAccountRepository.removeColumn
                    ) == 1
                ) {
                    item.title = getString(R.string.remove_fund_account) + " : " +
                            CursorUtils.getStringColumn(csrFundDeposit, "name")
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrFundDeposit,
                                FundAccountRepository.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(
                            csrFundDeposit,
                            FundAccountRepository.insertTimeColumn
                        ) == CursorUtils.getStringColumn(
                            csrFundDeposit,
                            FundAccountRepository.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_fund_account) + " : " +
                                CursorUtils.getStringColumn(csrFundDeposit, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrFundDeposit,
                                    FundAccountRepository.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_fund_account) + " : " +
                                CursorUtils.getStringColumn(csrFundDeposit, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrFundDeposit,
                                    FundAccountRepository.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrFundDeposit, FundAccountRepository.updateTimeColumn)
                changeList.add(item)
            }
            csrFundDeposit.close()


            // Same query for the withdrawal type. Its items get the withdrawal texts but the same
            // tableName, so a tap on either type opens the fund account screen.
            val csrFundWithdrawal = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM fund_acc WHERE type = ${FundAccountRepository.withdrawalType()} ${if (username == null) "" else "AND" + whereByUserId.replace(
                        "WHERE",
                        ""
                    )}",
                    null
                )

            while (csrFundWithdrawal.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrFundWithdrawal, "fund_acc_id")
                item.type = R.string.fund_withdrawal
                item.tableName = "fund_acc"
                item.imageUrl = "fund_acc_${item.id}"
                item.refId =
                    CursorUtils.getLongColumn(csrFundWithdrawal, Person.updateTimeColumn)

                if (CursorUtils.getIntColumn(
                        csrFundWithdrawal,
                        FundAccountRepository.removeColumn
                    ) == 1
                ) {
                    item.title = getString(R.string.remove_fund_withdrawal) + " : " +
                            CursorUtils.getStringColumn(csrFundWithdrawal, "name")
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrFundWithdrawal,
                                FundAccountRepository.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(
                            csrFundWithdrawal,
                            FundAccountRepository.insertTimeColumn
                        ) == CursorUtils.getStringColumn(
                            csrFundWithdrawal,
                            FundAccountRepository.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_fund_withdrawal) + " : " +
                                CursorUtils.getStringColumn(csrFundWithdrawal, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrFundWithdrawal,
                                    FundAccountRepository.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_fund_withdrawal) + " : " +
                                CursorUtils.getStringColumn(csrFundWithdrawal, "name")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrFundWithdrawal,
                                    FundAccountRepository.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(
                        csrFundWithdrawal,
                        FundAccountRepository.updateTimeColumn
                    )
                changeList.add(item)
            }
            csrFundWithdrawal.close()


            // Deposits are filtered by user and by year.
            val csrDeposit = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM deposit $whereNameByUserId ",
                    null
                )

            while (csrDeposit.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrDeposit, "deposit_id")
                item.type = R.string.deposit
                item.tableName = "deposit"
                item.imageUrl = "deposit_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrDeposit, Person.updateTimeColumn)

                val isRemoved =
                    CursorUtils.getIntColumn(csrDeposit, DepositTable.removeColumn) == 1

                // The title names the fund account looked up by fund_acc_id rather than a name
                // column of the deposit row.
                val fundAccId = CursorUtils.getLongColumn(csrDeposit, "fund_acc_id")

                val fundAccName =
                    FundAccountRepository.getFundAccountName(fundAccId)

                if (isRemoved) {
                    item.title = getString(R.string.remove_deposit) + " : " +
                            fundAccName
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrDeposit,
                                DepositTable.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(csrDeposit, DepositTable.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrDeposit,
                            DepositTable.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_deposit) + " : " +
                                fundAccName
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrDeposit,
                                    DepositTable.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_deposit) + " : " +
                                fundAccName
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrDeposit,
                                    DepositTable.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrDeposit, DepositTable.updateTimeColumn)
                changeList.add(item)
            }
            csrDeposit.close()

            // Withdrawals mirror deposits: filtered by user and by year, and titled with the
            // linked fund account's name.
            val csrWithdrawal = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM withdrawal $whereNameByUserId ",
                    null
                )

            while (csrWithdrawal.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrWithdrawal, "withdrawal_id")
                item.type = R.string.withdrawal
                item.tableName = "withdrawal"
                item.imageUrl = "withdrawal_${item.id}"
                item.refId = CursorUtils.getLongColumn(csrWithdrawal, Person.updateTimeColumn)

                val isRemoved =
                    CursorUtils.getIntColumn(csrWithdrawal, WithdrawalTable.removeColumn) == 1

                // The fund account name is looked up per row, as for deposits.
                val fundAccId = CursorUtils.getLongColumn(csrWithdrawal, "fund_acc_id")

                val fundAccName =
                    FundAccountRepository.getFundAccountName(fundAccId)

                if (isRemoved) {
                    item.title = getString(R.string.remove_withdrawal) + " : " +
                            fundAccName
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrWithdrawal,
                                WithdrawalTable.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(csrWithdrawal, WithdrawalTable.insertTimeColumn) ==
                        CursorUtils.getStringColumn(
                            csrWithdrawal,
                            WithdrawalTable.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_withdrawal) + " : " +
                                fundAccName
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrWithdrawal,
                                    WithdrawalTable.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_withdrawal) + " : " +
                                fundAccName
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrWithdrawal,
                                    WithdrawalTable.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrWithdrawal, WithdrawalTable.updateTimeColumn)
                changeList.add(item)
            }
            csrWithdrawal.close()

            // Returns of purchases and sales are filtered by user and by year; their refId comes
            // from this table's own update time column.
            val csrBackBuySell = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM back_buy_sell $whereNameByUserId ",
                    null
                )

            while (csrBackBuySell.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrBackBuySell, "back_buy_sell_id")
                item.type = R.string.back_buy_sell
                item.tableName = "back_buy_sell"
                item.imageUrl = "back_buy_sell_${item.id}"
                item.refId =
                    CursorUtils.getLongColumn(csrBackBuySell, BackBuySellTable.updateTimeColumn)

                val isRemoved =
                    CursorUtils.getIntColumn(
                        csrBackBuySell,
                        BackBuySellTable.removeColumn
                    ) == 1

                val sellerId = CursorUtils.getLongColumn(csrBackBuySell, "seller_id")
                val buyerId = CursorUtils.getLongColumn(csrBackBuySell, "buyer_id")

                // Only one name is shown: that of the larger of the two ids. Example: seller 3 and
                // buyer 17 give the name of person 17.
                val nameLong = Math.max(sellerId, buyerId)

                val personName = Person.getName(nameLong)


                if (isRemoved) {
                    item.title = getString(R.string.remove_back) + " : " +
                            personName
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrBackBuySell,
                                BackBuySellTable.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(
                            csrBackBuySell,
                            BackBuySellTable.insertTimeColumn
                        ) ==
                        CursorUtils.getStringColumn(
                            csrBackBuySell,
                            BackBuySellTable.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_back) + " : " +
                                personName
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrBackBuySell,
                                    BackBuySellTable.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_back) + " : " +
                                personName
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrBackBuySell,
                                    BackBuySellTable.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrBackBuySell, BackBuySellTable.updateTimeColumn)
                changeList.add(item)
            }
            csrBackBuySell.close()

            // Orders are filtered by user only and titled with their title column; openItemEditor
            // has no branch for orderr, so tapping one opens nothing.
            val csrOrder = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM orderr $whereByUserId ",
                    null
                )

            while (csrOrder.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrOrder, "orderr_id")
                item.type = R.string.back_buy_sell
                item.tableName = "orderr"
                item.imageUrl = "orderr_${item.id}"
                item.refId =
                    CursorUtils.getLongColumn(csrOrder, OrderTable.updateTimeColumn)

                if (CursorUtils.getIntColumn(
                        csrOrder,
                        OrderTable.removeColumn
                    ) == 1
                ) {
                    item.title = getString(R.string.remove_order) + " : " +
                            CursorUtils.getStringColumn(csrOrder, "title")
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrOrder,
                                OrderTable.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(
                            csrOrder,
                            OrderTable.insertTimeColumn
                        ) == CursorUtils.getStringColumn(
                            csrOrder,
                            OrderTable.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_order) + " : " +
                                CursorUtils.getStringColumn(csrOrder, "title")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrOrder,
                                    OrderTable.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_order) + " : " +
                                CursorUtils.getStringColumn(csrOrder, "title")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrOrder,
                                    OrderTable.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrOrder, OrderTable.updateTimeColumn)
                changeList.add(item)
            }
            csrOrder.close()

            // Catalogs are filtered by user only and titled with their title column; like orders,
            // they have no opener in openItemEditor.
            val csrCatalog = SupermarketApp.getDatabase()
                .rawQuery(
                    "SELECT * FROM catalog $whereByUserId ",
                    null
                )

            while (csrCatalog.moveToNext()) {
                val item = ChangeItem()
                item.id = CursorUtils.getLongColumn(csrCatalog, "catalog_id")
                item.type = R.string.back_buy_sell
                item.tableName = "catalog"
                item.imageUrl = "catalog_${item.id}"
                item.refId =
                    CursorUtils.getLongColumn(csrCatalog, CatalogTable.updateTimeColumn)

                if (CursorUtils.getIntColumn(
                        csrCatalog,
                        CatalogTable.removeColumn
                    ) == 1
                ) {
                    item.title = getString(R.string.catalog_remove) + " : " +
                            CursorUtils.getStringColumn(csrCatalog, "title")
                    item.subtitle = AppUtils
                        .formatTimeAgo(
                            CursorUtils.getLongColumn(
                                csrCatalog,
                                CatalogTable.updateTimeColumn
                            )
                        )
                    item.kind = deleteType
                } else {
                    if (CursorUtils.getStringColumn(
                            csrCatalog,
                            CatalogTable.insertTimeColumn
                        ) == CursorUtils.getStringColumn(
                            csrCatalog,
                            CatalogTable.updateTimeColumn
                        )
                    ) {
                        item.title = getString(R.string.add_catalog) + " : " +
                                CursorUtils.getStringColumn(csrCatalog, "title")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrCatalog,
                                    CatalogTable.insertTimeColumn
                                )
                            )
                        item.kind = addType
                    } else {
                        item.title = getString(R.string.update_catalog) + " : " +
                                CursorUtils.getStringColumn(csrCatalog, "title")
                        item.subtitle = AppUtils
                            .formatTimeAgo(
                                CursorUtils.getLongColumn(
                                    csrCatalog,
                                    CatalogTable.updateTimeColumn
                                )
                            )
                        item.kind = updateType
                    }
                }

                item.timestamp =
                    CursorUtils.getLongColumn(csrCatalog, CatalogTable.updateTimeColumn)
                changeList.add(item)
            }
            csrCatalog.close()



            // Sorts newest first by comparing j to i. Example: timestamps 100, 300 and 200 become
            // 300, 200, 100. Collections.sort is stable, so rows with equal timestamps keep query
            // order, people before buy and sell rows and so on down the list above.
            Collections.sort(changeList) { i, j ->
                j.timestamp.compareTo(
                    i.timestamp
                )
            }
        }, {
            // items first receives every change and the adapter redraws all of it;
            // updateVisibleItems then removes the kinds whose boxes are unchecked. isBottomShown
            // must be false before that call, or updateVisibleItems would return at once and the
            // filters would not apply.
            items.clear()
            items.addAll(changeList)
            mAdapter.notifyDataSetChanged()
            swipeRefresh.setRefreshing(false)
            isBottomShown = false
            updateVisibleItems()
            // The dialog is closed only after the list and filters are in place.
            AppUtils.dismissSafely(dialog)
            // At most one extra load follows, however many reloads were asked for during this one,
            // since reloadPending is a single flag.
            if (reloadPending) {
                reloadPending = false
                loadChanges()
            }
        })
    }

    /**
     * Kind codes stored in ChangeItem.kind; updateVisibleItems maps each one to its checkbox and
     * bindItem maps each one to its color.
     */
    val addType = 1



    val updateType = 2


    val deleteType = 3


    /**
     * Sets the same orientation, gravity and top padding on the row at every call, then pads the
     * box sideways, adds it, and wires it to re-filter the list.
     */
    fun addCheckBox(checkBox: CheckBox) {
        lytCheckBoxes.run {
            this@run.setOrientation(LinearLayout.HORIZONTAL)
            this@run.setGravity(Gravity.CENTER)
            this@run.setPadding(0, 20, 0, 0)
        }

        checkBox.setPadding(0 + 15, 0, 0 + 15, 0)
        lytCheckBoxes.addView(checkBox)
        checkBox.setTag("m")

        checkBox.setLayoutDirection(View.LAYOUT_DIRECTION_RTL)

        // Boxes start checked, so the first load shows every kind. setChecked runs before the
        // listener is attached, so it starts no update.
        checkBox.setChecked(true)
        // A toggle re-syncs every item, not only those of the toggled kind; the others already
        // match their boxes, so only the toggled kind actually changes.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            updateVisibleItems()
        }
    }

    /**
     * Makes items match the checkboxes by walking changeList in order and passing each item with
     * the box of its kind to syncItem. While a load is running it returns without change. Kinds
     * other than the three codes would match no branch, but every item built in loadChanges has
     * one of them.
     */
    fun updateVisibleItems() {
        for (item in changeList) {
            if (isBottomShown) {
                return
            }
            when (item.kind) {
                addType -> syncItem(this, chkAdd, item)
                updateType -> syncItem(this, chkUpdate, item)
                deleteType -> syncItem(this, chkDelete, item)
            }
        }
    }

    /**
     * Makes one item's presence in items match one box: a checked box adds the item if missing, an
     * unchecked box removes it if present. contains and indexOf compare ChangeItem by identity,
     * since the class does not override equals.
     */
    private fun syncItem(changes: ActivityLastChanges, box: CheckBox, item: ChangeItem) {
        if (box.isChecked) {
            if (!changes.items.contains(item)) {
                // The item goes after the shown items that precede it in changeList, which keeps
                // items newest first. Example: changeList is [update, add, delete] with only the
                // delete shown, so a re-checked add goes in at index 0, before the delete.
                val index = changes.changeList.subList(0, changes.changeList.indexOf(item))
                    .count { changes.items.contains(it) }
                changes.items.add(index, item)
                // The position is read back after the insert and equals index.
                changes.mAdapter.notifyItemInserted(changes.items.indexOf(item))
            }
        } else {
            if (changes.items.contains(item)) {
                // The position is read while the item is still in the list, since indexOf returns
                // -1 once it is gone.
                changes.mAdapter.notifyItemRemoved(changes.items.indexOf(item))
                changes.items.remove(item)
            }
        }
    }

    /**
     * Mutable holder for one listed change, filled field by field in loadChanges. It keeps default
     * identity equality, which syncItem's lookups depend on.
     */
    class ChangeItem {
        /**
         * Row key within its table, passed to the opener chosen in openItemEditor.
         */
        var id: Long = 0
        /**
         * String resource id naming the record type, shown through setText in bindItem.
         */
        var type = 0
        /**
         * Update time of the row, used as the sort key.
         */
        var timestamp: Long = 0
        /**
         * The update time read again, passed as the last argument of displayImageWithDefaults.
         */
        var refId: Long = 0
        /**
         * One of addType, updateType or deleteType; it picks the checkbox and the badge color.
         */
        var kind = 0

        var title = ""
        /**
         * Chooses the opener in openItemEditor; both in_out passes and both fund_acc queries share
         * a value.
         */
        var tableName = ""
        /**
         * Key in the form table_id handed to the image loader.
         */
        var imageUrl = ""
        /**
         * Relative time text from AppUtils.formatTimeAgo.
         */
        var subtitle = ""
    }

    /**
     * Draws items, not changeList. As an inner class it reads the activity's items, colors and
     * kind codes directly.
     */
    inner class LastChangesAdapter :
        RecyclerView.Adapter<LastChangesAdapter.ChangeViewHolder>() {

        inner class ChangeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout
            val labelView: TextView
            val titleView: TextView
            val amountView: TextView
            val imageView: RoundedImageView
            val subtitleView: TextView
            /**
             * Each holder keeps its own loader, used again whenever the holder is rebound.
             */
            val imageLoader: ImageLoader = ImageLoader()


            init {
                container = view.findViewById(R.id.container_menu_item)
                labelView = view.findViewById(R.id.item_label)
                titleView = view.findViewById(R.id.item_title)
                amountView = view.findViewById(R.id.amount_view)
                imageView = view.findViewById(R.id.image_view)
                subtitleView = view.findViewById(R.id.subtitle_view)
                AppUtils.setViewVisibility(container)
                // amountView serves as a color badge: bindItem paints its background with the
                // kind's color.
                amountView.setVisibility(View.VISIBLE)
            }
        }

        /**
         * Routes a tap to the screen for the row's table with the row's id. Table names with no
         * branch here, orderr and catalog, match nothing in the when and open no screen.
         */
        private fun openItemEditor(
            item: ChangeItem,
            changes: ActivityLastChanges,
            view: View
        ) {
            when (item.tableName) {
                "pay_recive" -> PayReciveTable.openViewActivity(changes.self, item.id)
                "withdrawal" -> WithdrawalTable.openWithdrawal(changes.self, item.id)
                "cheque" -> ChequeTable.openView(changes.self, item.id)
                "back_buy_sell" -> BackBuySellTable.openView(changes.self, item.id)
                "in_out" -> InOutDao.openDetails(changes.self, item.id)
                "person" -> Person.openPersonView(changes.self, item.id)
                "buy_sell" -> BuySellRepo.openViewBuySell(changes.self, item.id)
                "product" -> Product.openViewProduct(changes.self, item.id)
                "sku" -> SkuQueries.openSku(changes.self, item.id)
                "cost" -> CostRepository.openView(changes.self, item.id)
                "fund_acc" -> FundAccountRepository.openFundAccount(changes.self, item.id)
                "deposit" -> DepositTable.openDeposit(changes.self, item.id)
            }
        }

        /**
         * Fills a recycled holder from items[i]: the label gets the action title, titleView the
         * time-ago text and subtitleView the type resource. A new click listener is set on each
         * bind, so a recycled view opens the item now bound to it.
         */
        fun bindItem(viewHolder: ChangeViewHolder, i: Int) {
            val item = items[i]
            viewHolder.labelView.setText(item.title)
            viewHolder.titleView.setText(item.subtitle)
            viewHolder.subtitleView.setText(item.type)
            // Every built item has one of the three kinds, so one of these branches always
            // replaces the color left from an earlier bind.
            if (item.kind == addType) {
                viewHolder.amountView.setBackgroundColor(addColor)
            }
            if (item.kind == updateType) {
                viewHolder.amountView.setBackgroundColor(updateColor)
            }
            if (item.kind == deleteType) {
                viewHolder.amountView.setBackgroundColor(deleteColor)
            }
            viewHolder.imageLoader.displayImageWithDefaults(
                self,
                item.imageUrl,
                viewHolder.imageView,
                item.refId
            )
            viewHolder.container.setOnClickListener {
                openItemEditor(item, this@ActivityLastChanges, it)
            }

        }

        /**
         * Inflates one row without attaching it to the parent; the RecyclerView attaches it
         * itself.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ChangeViewHolder {
            return ChangeViewHolder(
                layoutInflater.inflate(
                    R.layout.item_grid_menu,
                    viewGroup,
                    false
                )
            )
        }

        /**
         * Counts items, so the list grows and shrinks with the checkbox filters.
         */
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ChangeViewHolder, i: Int) {
            bindItem(holder, i)
        }
    }
}
