/*
 * Builds a ranked "top" report for one of six report keys passed in the intent. loadData reads
 * in_out, pay_recive or buy_sell rows and skips removed, zero-amount, out-of-range or rejected
 * rows. It folds the rest into one TopItem per product, SKU or person by summing amounts and
 * counting rows. The result is sorted largest total first and copied into shownItems, which
 * TopsAdapter renders as a name, a formatted total and a bar scaled against the first row. Tapping
 * a row opens a popup that opens the product or person, or hides the row with a fade and rescales
 * the bars.
 */
package ir.zallemex.supermarket.report.report_all

import android.app.Dialog
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuQueries

import tools.AppUtils
import tools.BackgroundTask2
import tools.Constants
import tools.Extensions
import tools.PriceFormatter
import tools.activity.ActivityRoot

class ActivityTops : ActivityRoot() {
    lateinit var recyclerView: RecyclerView
    lateinit var infoText: TextView
    lateinit var totalText: TextView
    var adapter: TopsAdapter? = null

    /**
     * Report key from the intent. loadData and the popup compare it against the ReportQueries
     * keys, and a null value ends the activity in onCreate.
     */
    var reportName: String? = null
    /**
     * Both bounds come from the intent and default to 0. They are compared, inclusively, with the
     * value AppUtils.parseTimeToLong returns for each row's date column, so they must be in that
     * same unit.
     */
    private var startDate = 0L
    private var endDate = 0L
    /**
     * True only when both bounds are positive. A single bound, such as startDate = 5 with endDate
     * = 0, turns filtering off entirely rather than giving an open range.
     */
    private var hasDateRange = false
    var progressDialog: Dialog? = null
    /**
     * A row's bar is barScale * total pixels wide, where barScale is the list width divided by the
     * largest shown total. For example, width 600 and top total 200 give 3.0, so a row totalling
     * 50 draws 150 pixels. barScale stays at its last value when there are no rows or the top
     * total is not positive.
     */
    var barWidth = 0
    var barScale = 0f
    /**
     * Every aggregated entry, searched by indexOfItem while loading. Removal in the popup touches
     * only shownItems, so this list keeps all entries.
     */
    private val items = ArrayList<TopItem>()
    /**
     * The list the adapter binds, filled from items after sorting, so index 0 holds the largest
     * total.
     */
    val shownItems = ArrayList<TopItem>()

    /**
     * Read once in onCreate and appended to the money labels of the four person reports.
     */
    private var currencyUnit = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tops)

        reportName = intent.getStringExtra("reportName")
        startDate = intent.getLongExtra("startDate", 0L)
        endDate = intent.getLongExtra("endDate", 0L)
        val info = intent.getStringExtra("info")

        hasDateRange = startDate > 0L && endDate > 0L

        // This check runs after the extras are read but before any view lookup, so finish() plus
        // return leaves the activity with no views bound and nothing loaded.
        if (reportName == null) {
            AppUtils.showToastRes(this, R.string.error_in_passing_value)
            finish()
            return
        }

        currencyUnit = SupermarketApp.currency

        recyclerView = findViewById(R.id.recycler_view)
        infoText = findViewById(R.id.info_text)
        totalText = findViewById(R.id.total_text)

        // The info extra is parsed as HTML, so tags in it render as styling rather than as text.
        if (info != null) infoText.text = Html.fromHtml(info)

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = TopsAdapter()

        progressDialog = AppUtils.createProgressDialog(this)
        // The first block only fills items and shownItems. The second reads shownItems to size the
        // bars and then attaches the adapter, so it relies on the first having run.
        BackgroundTask2(this, {
            loadData()
        }, {
            // The width is read from the list at this point, after loading, and barScale is
            // derived from it.
            barWidth = recyclerView.width
            if (shownItems.size > 0) {
                val max = shownItems[0].total
                // Because shownItems is sorted descending, shownItems[0].total is the maximum. The
                // guard leaves barScale unchanged when that maximum is zero or negative.
                if (max > 0.0) barScale = (barWidth / max).toFloat()
            }
            recyclerView.adapter = adapter
            adapter!!.notifyDataSetChanged()
            AppUtils.dismissSafely(progressDialog)
        })
    }

    /**
     * Linear scan of items (not shownItems) for the first entry with this id, returning -1 when
     * none matches. Each add*Row call uses it, so loading costs one scan per accepted row.
     */
    fun indexOfItem(id: Long): Int {
        val index = items.indexOfFirst {
            id == it.id
        }
        return index
    }

    /**
     * Clears both lists first, so calling it again rebuilds them rather than appending. Only one
     * branch runs per report key, and an unknown key leaves both lists empty with no title set.
     * Each branch reads non-removed rows, adds SupermarketApp.yearFilter as a further SQL
     * fragment, applies its remaining filters in Kotlin and hands each accepted cursor row to an
     * add*Row helper.
     */
    fun loadData() {
        items.clear()
        shownItems.clear()

        if (reportName == ReportQueries.mostOutputKey) {
            setPageTitle(getString(R.string.top_output))

            // Only product_id, output and the date column are read below, so the query selects
            // just those plus the row id.
            val query =
                "SELECT in_out_id,product_id,output," + InOutDao.dateTimeColumn + " FROM in_out " +
                        " WHERE " + InOutDao.removeColumn + " = 0 " + SupermarketApp.yearFilter
            val cursor = SupermarketApp.database.rawQuery(query, null)
            while (cursor.moveToNext()) {
                val productId = Extensions.getLongColumn(cursor, "product_id")
                val amount = Extensions.getDoubleColumn(cursor, "output")
                // Rows with zero output are skipped, so they add neither to the total nor to the
                // count.
                if (amount == 0.0) continue

                // Only products that Product.isSimpleProduct accepts are ranked.
                if (!Product.isSimpleProduct(productId)) continue

                if (hasDateRange) {
                    val dateTime = AppUtils.parseTimeToLong(
                        Extensions.getStringColumn(
                            cursor, InOutDao.dateTimeColumn
                        )
                    )
                    // The range is inclusive, so a row dated exactly startDate or endDate is kept.
                    if (dateTime in startDate..endDate)
                        addProductOutputRow(cursor, this, productId)

                } else {
                    addProductOutputRow(cursor, this, productId)
                }
            }
            cursor.close()

        } else if (reportName == ReportQueries.mostInputKey) {
            setPageTitle(getString(R.string.top_input))

            // SELECT * is used because this branch also reads sku_id and input alongside the date
            // column.
            val query =
                "SELECT * FROM in_out WHERE " + InOutDao.removeColumn + " = 0 " +
                        SupermarketApp.yearFilter
            val cursor = SupermarketApp.database.rawQuery(query, null)
            while (cursor.moveToNext()) {
                val productId = Extensions.getLongColumn(cursor, "product_id")
                if (!Product.isSimpleProduct(productId)) continue

                val skuId = Extensions.getLongColumn(cursor, "sku_id")
                val amount = Extensions.getDoubleColumn(cursor, "input")
                if (amount == 0.0) continue

                if (hasDateRange) {
                    val dateTime = AppUtils.parseTimeToLong(
                        Extensions.getStringColumn(
                            cursor, InOutDao.dateTimeColumn
                        )
                    )
                    if (dateTime in startDate..endDate) {
                        addProductInputRow(cursor, skuId, this, productId)
                    }
                } else {
                    addProductInputRow(cursor, skuId, this, productId)
                }
            }
            cursor.close()

        } else if (reportName == ReportQueries.mostPayKey) {
            setPageTitle(getString(R.string.top_pay_persons))

            // Payments whose payer is CASH_PERSON_ID, totalled per receiver_id.
            val query =
                "SELECT pay_recive_id,payer_id,receiver_id,amount," + PayReciveTable.dateTimeColumn + " FROM pay_recive " +
                        " WHERE " + PayReciveTable.removeColumn + " = 0 " +
                        SupermarketApp.yearFilter +
                        " AND payer_id = " + Constants.CASH_PERSON_ID

            val cursor = SupermarketApp.database.rawQuery(query, null)
            while (cursor.moveToNext()) {
                val receiverId = Extensions.getLongColumn(cursor, "receiver_id")
                // A payment from CASH_PERSON_ID to itself is ignored, as is any receiver that
                // Person.existsPerson rejects. Ranked ids are therefore only those existsPerson
                // accepts.
                if (receiverId == Constants.CASH_PERSON_ID) continue
                if (!Person.existsPerson(receiverId)) continue

                if (hasDateRange) {
                    val dateTime = AppUtils.parseTimeToLong(
                        Extensions.getStringColumn(
                            cursor, PayReciveTable.dateTimeColumn
                        )
                    )
                    if (dateTime in startDate..endDate) {
                        addReceiverRow(cursor, this, receiverId)
                    }
                } else {
                    addReceiverRow(cursor, this, receiverId)
                }
            }
            cursor.close()

        } else if (reportName == ReportQueries.mostBuyKey) {
            setPageTitle(getString(R.string.top_buy_persons))

            // Rows where buyer_id is CASH_PERSON_ID, totalled per seller_id.
            val query =
                "SELECT buy_sell_id,seller_id,amount," + BuySellRepo.dateTimeColumn + " FROM buy_sell" +
                        " WHERE " + BuySellRepo.removeColumn + " = 0 " +
                        SupermarketApp.yearFilter +
                        " AND buyer_id = " + Constants.CASH_PERSON_ID + " "

            val cursor = SupermarketApp.database.rawQuery(query, null)
            while (cursor.moveToNext()) {
                val sellerId = Extensions.getLongColumn(cursor, "seller_id")
                if (sellerId == Constants.CASH_PERSON_ID) continue
                if (!Person.existsPerson(sellerId)) continue

                if (hasDateRange) {
                    val dateTime = AppUtils.parseTimeToLong(
                        Extensions.getStringColumn(
                            cursor, BuySellRepo.dateTimeColumn
                        )
                    )
                    if (dateTime in startDate..endDate)
                        addSellerRow(cursor, this, sellerId)

                } else {
                    addSellerRow(cursor, this, sellerId)
                }
            }
            cursor.close()

        } else if (reportName == ReportQueries.mostReceiveKey) {
            setPageTitle(getString(R.string.top_receive_person))

            // Rows where receiver_id is CASH_PERSON_ID, totalled per payer_id.
            val query =
                "SELECT pay_recive_id,payer_id,amount," + PayReciveTable.dateTimeColumn + " FROM pay_recive " +
                        " WHERE " + PayReciveTable.removeColumn + " = 0 " +
                        SupermarketApp.yearFilter +
                        " AND receiver_id = " + Constants.CASH_PERSON_ID + " "

            val cursor = SupermarketApp.database.rawQuery(query, null)
            while (cursor.moveToNext()) {
                val payerId = Extensions.getLongColumn(cursor, "payer_id")
                if (payerId == Constants.CASH_PERSON_ID) continue
                if (!Person.existsPerson(payerId)) continue

                if (hasDateRange) {
                    val dateTime = AppUtils.parseTimeToLong(
                        Extensions.getStringColumn(
                            cursor, PayReciveTable.dateTimeColumn
                        )
                    )
                    if (dateTime in startDate..endDate) {
                        addPayerRow(cursor, this, payerId)
                    }
                } else {
                    addPayerRow(cursor, this, payerId)
                }
            }
            cursor.close()

        } else if (reportName == ReportQueries.mostSellKey) {
            setPageTitle(getString(R.string.top_sell_person))

            // Rows where seller_id is CASH_PERSON_ID, totalled per buyer_id.
            val query =
                "SELECT buy_sell_id,buyer_id,amount," + BuySellRepo.dateTimeColumn + " FROM buy_sell " +
                        " WHERE " + BuySellRepo.removeColumn + " = 0 " +
                        SupermarketApp.yearFilter +
                        " AND seller_id = " + Constants.CASH_PERSON_ID + " "

            val cursor = SupermarketApp.database.rawQuery(query, null)
            while (cursor.moveToNext()) {
                val buyerId = Extensions.getLongColumn(cursor, "buyer_id")
                if (buyerId == Constants.CASH_PERSON_ID) continue
                if (!Person.existsPerson(buyerId)) continue

                if (hasDateRange) {
                    val dateTime = AppUtils.parseTimeToLong(
                        Extensions.getStringColumn(
                            cursor, BuySellRepo.dateTimeColumn
                        )
                    )
                    if (dateTime in startDate..endDate) {
                        addBuyerRow(cursor, this, buyerId)
                    }
                } else {
                    addBuyerRow(cursor, this, buyerId)
                }
            }
            cursor.close()
        }

        // Sorts by total descending, which is why the comparator compares o2 to o1. The sort is
        // stable, so ties keep the order in which entries were first added. shownItems receives
        // the same objects, not copies.
        items.sortWith { o1, o2 -> o2.total.compareTo(o1.total) }
        shownItems.addAll(items)
    }

    /**
     * Folds one output row into the entry for productId. A new entry starts with count 1 and total
     * equal to the amount, while an existing one gains 1 and the amount and has its label rebuilt
     * from the new total. For example, outputs of 2.0 then 3.5 for one product give count 2, total
     * 5.5, and a label of the formatted 5.5 followed by the product's unit or the default unit
     * string.
     */
    private fun addProductOutputRow(cursor: Cursor, tops: ActivityTops, productId: Long) {
        val amount = Extensions.getDoubleColumn(cursor, "output")
        val index = tops.indexOfItem(productId)
        if (index == -1) {
            val item = TopItem()
            item.id = productId
            item.name = Product.getName(productId)
            item.total = amount
            item.count = 1.0
            item.label =
                PriceFormatter.formatPlain(amount) + " " + Product.getUnitOrDefault(
                    productId,
                    getString(R.string.default_unit)
                )
            tops.items.add(item)
        } else {
            tops.items[index].count += 1
            tops.items[index].total += amount
            tops.items[index].label = PriceFormatter.formatPlain(tops.items[index].total) + " " +
                    Product.getUnitOrDefault(productId, getString(R.string.default_unit))
        }
    }

    /**
     * With a positive skuId, entries are matched by product id together with the name "product
     * name - sku name", so each SKU of a product becomes its own row. Without one, the row is
     * grouped by product id through indexOfItem. Rows whose productId is not positive are dropped.
     */
    private fun addProductInputRow(
        cursor: Cursor,
        skuId: Long,
        tops: ActivityTops,
        productId: Long
    ) {
        val amount = Extensions.getDoubleColumn(cursor, "input")
        if (skuId > 0) {
            val skuName = Product.getName(productId) + " - " + SkuQueries.getName(skuId)
            val index = tops.items.indexOfFirst { it.id == productId && it.name == skuName }
            if (index == -1) {
                val item = TopItem()
                item.id = productId
                item.name = skuName
                item.total = amount
                item.count = 1.0
                item.label =
                    PriceFormatter.formatPlain(amount) + " " + Product.getUnitOrDefault(
                        productId,
                        getString(R.string.default_unit)
                    )
                tops.items.add(item)
            } else {
                tops.items[index].count += 1
                tops.items[index].total += amount
                tops.items[index].label = PriceFormatter.formatPlain(tops.items[index].total) +
                        " " + Product.getUnitOrDefault(productId, getString(R.string.default_unit))
            }

        } else {
            if (productId > 0) {
                val index = tops.indexOfItem(productId)
                if (index == -1) {
                    val item = TopItem()
                    item.id = productId
                    item.name = Product.getName(productId)
                    item.total = amount
                    item.count = 1.0
                    item.label = PriceFormatter.formatPlain(amount) + " " +
                            Product.getUnitOrDefault(productId, getString(R.string.default_unit))
                    tops.items.add(item)
                } else {
                    tops.items[index].count += 1
                    tops.items[index].total += amount
                    tops.items[index].label = PriceFormatter.formatPlain(tops.items[index].total) +
                            " " + Product.getUnitOrDefault(
                        productId,
                        getString(R.string.default_unit)
                    )
                }
            }
        }
    }

    /**
     * Follows the same fold as the product rows, but the label uses currencyUnit instead of a
     * product unit. Entries here are keyed on the receiver of a cash payment.
     */
    private fun addReceiverRow(cursor: Cursor, tops: ActivityTops, receiverId: Long) {
        val amount = Extensions.getDoubleColumn(cursor, "amount")
        val index = tops.indexOfItem(receiverId)
        if (index == -1) {
            val item = TopItem()
            item.id = receiverId
            item.name = Person.getName(receiverId)
            item.total = amount
            item.count = 1.0
            item.label =
                PriceFormatter.formatPlain(amount) + " " + tops.currencyUnit
            tops.items.add(item)
        } else {
            tops.items[index].count += 1
            tops.items[index].total += amount
            tops.items[index].label = PriceFormatter.formatPlain(tops.items[index].total) + " " +
                    tops.currencyUnit
        }
    }

    /**
     * Called from the mostBuyKey branch with seller_id as its id argument, so entries here are
     * keyed and named by that seller.
     */
    private fun addSellerRow(cursor: Cursor, tops: ActivityTops, buyerId: Long) {
        val amount = Extensions.getDoubleColumn(cursor, "amount")
        val index = tops.indexOfItem(buyerId)
        if (index == -1) {
            val item = TopItem()
            item.id = buyerId
            item.name = Person.getName(buyerId)
            item.total = amount
            item.count = 1.0
            item.label =
                PriceFormatter.formatPlain(amount) + " " + tops.currencyUnit
            tops.items.add(item)
        } else {
            tops.items[index].count += 1
            tops.items[index].total += amount
            tops.items[index].label = PriceFormatter.formatPlain(tops.items[index].total) + " " +
                    tops.currencyUnit
        }
    }

    /**
     * Keys entries on the payer of money received by CASH_PERSON_ID, labelled with currencyUnit.
     */
    private fun addPayerRow(cursor: Cursor, tops: ActivityTops, payerId: Long) {
        val amount = Extensions.getDoubleColumn(cursor, "amount")
        val index = tops.indexOfItem(payerId)
        if (index == -1) {
            val item = TopItem()
            item.id = payerId
            item.name = Person.getName(payerId)
            item.total = amount
            item.count = 1.0
            item.label = PriceFormatter.formatPlain(amount) + " " + tops.currencyUnit
            tops.items.add(item)
        } else {
            tops.items[index].count += 1
            tops.items[index].total += amount
            tops.items[index].label = PriceFormatter.formatPlain(tops.items[index].total) +
                    " " + tops.currencyUnit
        }
    }

    /**
     * Keys entries on the buyer in sales made by CASH_PERSON_ID, labelled with currencyUnit.
     */
    private fun addBuyerRow(cursor: Cursor, tops: ActivityTops, buyerId: Long) {
        val amount = Extensions.getDoubleColumn(cursor, "amount")
        val index = tops.indexOfItem(buyerId)
        if (index == -1) {
            val item = TopItem()
            item.id = buyerId
            item.name = Person.getName(buyerId)
            item.total = amount
            item.count = 1.0
            item.label = PriceFormatter.formatPlain(amount) + " " + tops.currencyUnit
            tops.items.add(item)
        } else {
            tops.items[index].count += 1
            tops.items[index].total += amount
            tops.items[index].label = PriceFormatter.formatPlain(tops.items[index].total) +
                    " " + tops.currencyUnit
        }
    }

    /**
     * Builds a title-less dialog on a transparent background with two option rows. It is shown
     * only while the activity is not finishing, though its views are still filled afterwards.
     * selectedStruct is the TopItem captured at bind time; TopItem does not override equals, so
     * removal finds it by identity rather than by a position that may have shifted.
     */
    fun showItemPopup(container: View, selectedStruct: TopItem) {
        val inflater = layoutInflater
        val builder = Dialog(this)
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE)
        builder.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.popup_menu_listview, null)
        builder.setContentView(view)
        builder.setCanceledOnTouchOutside(true)
        if (!self.isFinishing) builder.show()

        val popupTitle = view.findViewById<TextView>(R.id.popup_title)
        popupTitle.text = self.getString(R.string.options)

        val linearLayout = view.findViewById<LinearLayout>(R.id.linear_layout)

        // The popup layout's label and remark lines are hidden because this menu has only a title
        // and rows.
        view.findViewById<View>(R.id.label_text).visibility = View.GONE
        view.findViewById<View>(R.id.remark_text).visibility = View.GONE

        AppUtils.addRowView(
            self, linearLayout,
            getString(R.string.view_item), getString(R.string.title_goto_item)
        ) {
            builder.dismiss()

            // The report key decides which screen the id belongs to: the two product reports open
            // the product, and the four person reports open the person.
            if (reportName == ReportQueries.mostOutputKey || reportName == ReportQueries.mostInputKey) {
                Product.openViewProduct(self, selectedStruct.id)

            } else if (reportName == ReportQueries.mostBuyKey ||
                reportName == ReportQueries.mostSellKey ||
                reportName == ReportQueries.mostPayKey ||
                reportName == ReportQueries.mostReceiveKey
            ) {
                Person.openPersonView(self, selectedStruct.id)
            }
        }

        AppUtils.addRowView(
            self, linearLayout,
            getString(R.string.remove), getString(R.string.title_remove_item)
        ) {
            // The position is captured before removal so that notifyItemRemoved below reports
            // where the row used to be.
            val index = shownItems.indexOf(selectedStruct)
            builder.dismiss()
            shownItems.remove(selectedStruct)
            // Bars are rescaled against the new first row. Removing a top entry of 200 when the
            // next is 120, on a 600-pixel list, changes barScale from 3.0 to 5.0, so the remaining
            // bars grow.
            barWidth = recyclerView.width
            if (shownItems.size > 0) {
                val max = shownItems[0].total.toDouble()
                if (max != 0.0) barScale = (barWidth.toFloat() / max).toFloat()
            }
            val animation = AnimationUtils.loadAnimation(
                self, R.anim.fade_out_anim
            )
            // fillAfter keeps the faded row invisible until the adapter drops it.
            animation.fillAfter = true
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    adapter!!.notifyItemRemoved(index)
                    // The full refresh 350 ms later rebinds every row, so the alternating
                    // backgrounds and new bar widths reach rows whose positions shifted.
                    Handler().postDelayed({ adapter!!.notifyDataSetChanged() }, 350)
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })
            container.startAnimation(animation)
            builder.dismiss()
        }

        // Runs after both option rows are added, so it covers them as well.
        AppUtils.setEnabledRecursive(view as ViewGroup)
    }

    /**
     * One ranked entry. total is the summed amount, count is the number of rows folded in (held as
     * a Double and shown through PriceFormatter.formatNumber), and label is the formatted total
     * with its unit or currency.
     */
    class TopItem {
        var id = 0L
        var total = 0.0
        var count = 0.0
        var name = ""
        var label = ""
    }

    inner class TopsAdapter :
        RecyclerView.Adapter<TopsAdapter.TopsViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): TopsViewHolder {
            val view = LayoutInflater.from(this@ActivityTops)
                .inflate(R.layout.recycler_row_tops, parent, false)
            return TopsViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: TopsViewHolder,
            position: Int
        ) {
            // Both texts go through Html.fromHtml, so markup inside a name or label is rendered
            // rather than shown literally. The first line shows the name and how many rows were
            // folded in.
            val tops = shownItems[position]
            holder.labelText.text =
                Html.fromHtml(
                    tops.name + " (" + PriceFormatter.formatNumber(tops.count) + " " +
                            getString(R.string.time) + ") "
                )
            holder.detailText.text = Html.fromHtml(tops.label)
            val layoutParams = holder.barView.layoutParams
            // Bar width in pixels, truncated toward zero by toInt.
            layoutParams.width = (barScale * tops.total).toInt()
            holder.barView.layoutParams = layoutParams
            // A new listener is set on every bind, replacing the one from the view's previous
            // item, so a recycled row opens the popup for its current item.
            holder.container.setOnClickListener {
                showItemPopup(
                    holder.container,
                    tops
                )
            }
            // Even positions get the dark gray stripe. Odd ones clear the background explicitly
            // because a recycled view may still carry the stripe from an even position.
            if (position % 2 == 0) {
                holder.container.setBackgroundColor(ContextCompat.getColor(self, R.color.dark_gray))
            } else {
                holder.container.background = null
            }
        }

        override fun getItemCount(): Int {
            return shownItems.size
        }

        inner class TopsViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val container: LinearLayout = itemView.findViewById(R.id.container)
            val labelText: TextView = itemView.findViewById(R.id.label_text)
            val detailText: TextView = itemView.findViewById(R.id.detail_text)
            val barView: TextView = itemView.findViewById(R.id.view_bar)

            /**
             * Runs once when the holder is created, not on every bind.
             */
            init {
                AppUtils.setEnabledRecursive(container)
            }
        }
    }
}
