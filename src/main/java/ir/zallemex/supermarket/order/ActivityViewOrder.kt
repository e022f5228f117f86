/*
 * Shows one saved order. onCreate reads the order's row by the id passed in the launching Intent,
 * parses its JSON content column into ListStruct items with Gson, and builds the screen on a
 * LinearLayout root: mobile, note, info text, record details and a RecyclerView of items. onResume
 * re-reads the same row and redraws the list. The bottom bar opens either the companion's action
 * sheet or the catalog for this order. The companion sheet is also used by ActivityOrderList, and
 * after a delete it updates whichever of the two screens opened it.
 */
package ir.zallemex.supermarket.order

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.makeramen.roundedimageview.RoundedImageView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product

import tools.AppUtils
import tools.Extensions.Companion.cleanText
import tools.Extensions.Companion.getStringColumn
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory
import com.google.gson.reflect.TypeToken
import v0.SheetDialog

class ActivityViewOrder : ActivityRoot() {
    /**
     * Stays 0 until onCreate reads the "orderr_id" extra. It is 0 too when the extra is missing,
     * because that is the default passed to getLongExtra.
     */
    private var orderId: Long = 0
    /**
     * Holds the parsed item list from the order's content column. It stays null when no row
     * matches, and the adapter reads it with !! on every count and bind.
     */
    var items: ArrayList<ListStruct>? = null
        private set
    lateinit var mAdapter: OrderItemAdapter
    lateinit var recyclerView: MyRecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        // The same extra key is used by every Intent this file builds, so screens started from
        // here reopen the same order.
        orderId = intent.getLongExtra("orderr_id", 0)
        // When canAccess returns true for viewOrder on this order, the screen shows an error and
        // closes before any view or the adapter is created. onResume relies on that case through
        // its isInitialized check.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewOrder, orderId)) {
            showErrorAndFinish()
            return
        }
        val root = findViewById<LinearLayout>(R.id.outer)
        // Created empty and first in root so the info block sits near the top. It is filled or
        // hidden once the order row is read.
        val txtInfo = ViewFactory.createTextView(this, root, "")

        ViewFactory.createTextView(this, root, getString(R.string.view_order).cleanText())

        // RecyclerView
        recyclerView = MyRecyclerView(this).apply {
            root.addView(this)
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@ActivityViewOrder)
        }

        mAdapter = OrderItemAdapter()
        recyclerView.adapter = mAdapter

        bottomView.txtRight.setOnClickListener { v -> showOptions(this, v) }
        bottomView.txtCenter.setOnClickListener { v -> openCatalog(this, v) }

        // Only the first matching row is used. If none matches, items, title, note and mobile are
        // left untouched, and the empty-items check below closes the screen.
        SupermarketApp.database
            .rawQuery("SELECT * FROM orderr WHERE  orderr_id = " + orderId, null).use { cursor ->
            if (cursor.moveToFirst()) {
                val content = cursor.getStringColumn("content")
                // Builds the runtime type List<ListStruct> so Gson creates typed ListStruct
                // elements. Without it, Gson would produce generic maps that fail on access. Gson
                // fills List types with an ArrayList, which is why the cast below holds.
                val type = TypeToken.getParameterized(MutableList::class.java, ListStruct::class.java).type
                items = GsonBuilder().create().fromJson<Any?>(content, type) as ArrayList<ListStruct>?

                pageTitle = cursor.getStringColumn("title")
                val note = cursor.getStringColumn("note")
                val mobile = cursor.getStringColumn("mobile")

                // نمایش شماره همراه
                if (mobile.isNotEmpty()) {
                    // Inserted at index 0, so it goes above everything already in root. The note,
                    // inserted later at index 0 as well, ends up above the mobile field.
                    root.addView(
                        FormFieldView(
                            this, null, mobile, title = "\u0634\u0645\u0627\u0631\u0647 \u062a\u0645\u0627\u0633", gravity = Gravity.RIGHT
                        ),
                        0
                    )
                }

                // نمایش پیام سفارش
                if (note.isNotEmpty()) {
                    root.addView(
                        FormFieldView(
                            this, null, note, title = "\u067e\u06cc\u0627\u0645 \u0633\u0641\u0627\u0631\u0634 \u062f\u0647\u0646\u062f\u0647", gravity = Gravity.RIGHT
                        ),
                        0
                    )
                }

                // عنوان پیش‌فرض
                if (pageTitle.isEmpty()) {
                    pageTitle = getString(R.string.search_contact_person)
                }

                // نمایش اطلاعات جانبی
                if (cursor.getStringColumn(OrderTable.infoColumn).isNotEmpty()) {
                    // The info and date/time columns are joined with <br> and rendered as HTML.
                    // For example, info "Paid" and date "10:30" become two lines. The date is
                    // shown only when info is non-empty.
                    txtInfo.text = Html.fromHtml(
                        cursor.getStringColumn(OrderTable.infoColumn) + "<br>" +
                                cursor.getStringColumn(OrderTable.dateTimeColumn) + "<br>"
                    )
                } else {
                    txtInfo.visibility = View.GONE
                }
            }
        }

        // نمایش جزئیات سفارش
        OrderTable.showRecord(this, root, "orderr", orderId)

        // These blank text views only add vertical space at the bottom, so the list isn't hidden
        // behind the bottom bar.
        ViewFactory.createTextView(this, root, "") // padding
        ViewFactory.createTextView(this, root, "")

        ViewFactory.createTextView(this, root, "") // padding
        ViewFactory.createTextView(this, root, "")
        ViewFactory.createTextView(this, root, "")
        ViewFactory.createTextView(this, root, "")

        // بررسی لیست اقلام سفارش
        if (items == null || items!!.size == 0) {
            // The popup goes to whichever activity is current rather than this one, so it can
            // still be seen after the finish() call below closes this screen.
            ActivityRoot.runOnCurrentActivity { activity: Activity ->
                PopUps.showDefaultPopUp(
                    activity,
                    getString(R.string.waring_).toString(),
                    getString(R.string.order_list_is_empty).toString()
                )
            }

            // onCreate does not return here. The views built above stay in place until the
            // activity is destroyed.
            finish()
        }
    }


    override fun onResume() {
        super<ActivityRoot>.onResume()
        refreshOnResume()
    }

    /** Reloads the order's items, which ActivityStartCatalog may have changed, and redraws the list. */
    private fun refreshOnResume() {
        // mAdapter is unset when onCreate returned early on the permission check, and touching it
        // would throw.
        if (!::mAdapter.isInitialized) return
        // Reads only the content column and replaces items as a whole, then redraws everything
        // with notifyDataSetChanged because positions may have changed.
        SupermarketApp.database.rawQuery("SELECT content FROM orderr WHERE orderr_id = ?", arrayOf(orderId.toString())).use { cursor ->
            if (cursor.moveToFirst()) items = GsonBuilder().create().fromJson<Any?>(cursor.getStringColumn("content"),
                TypeToken.getParameterized(MutableList::class.java, ListStruct::class.java).type) as ArrayList<ListStruct>?
        }
        if (items != null) mAdapter.notifyDataSetChanged()
    }

    private fun showOptions(activity: Activity, view: View?) {
        // Passes position 0, which is only read by the ActivityOrderList branch of the delete
        // action. Here the sheet's delete simply finishes this screen.
        showBottomSheet(activity, orderId, 0)
    }

    private fun openCatalog(activity: Activity, view: View?) {
        startActivity(
            Intent(activity, ActivityStartCatalog::class.java).putExtra(
                "orderr_id", orderId
            )
        )
    }

    // Adapter
    inner class OrderItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Holds the views of one order_item row. The badge view is hidden once at creation, so
         * rebinding never shows it.
         */
        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var layout: LinearLayout = view.findViewById<LinearLayout>(R.id.item_layout)
            var nameView: TextView = view.findViewById<TextView>(R.id.item_name)
            private var countView: TextView = view.findViewById<TextView>(R.id.item_price)
            private var badgeView: TextView = view.findViewById<TextView>(R.id.item_id)
            private var priceView: TextView = view.findViewById<TextView>(R.id.item_total)
            var imageView: RoundedImageView = view.findViewById<RoundedImageView>(R.id.item_image)
            /**
             * Each holder owns its own loader, so image requests are tied to the row's view.
             */
            var imageLoader: ImageLoader = ImageLoader()

            init {
                badgeView.visibility = View.GONE
                AppUtils.setClickEffect(layout)
                nameView.tag = "m"
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@ActivityViewOrder).inflate(R.layout.order_item, parent, false)
            return ItemViewHolder(view)
        }

        fun bindItem(holder: ItemViewHolder, position: Int) {
            // Builds one HTML block: name, line break, the count label, the formatted count, then
            // the unit. For example, name "Milk", count 2 and unit "box" give "Milk", a line
            // break, then the label, ": ", formatted 2 and " box".
            val item = items!![position]
            // متن آیتم
            val block = (item.name + "<br>" + getString(R.string.count) + ": "
                    + PriceFormatter.formatNumber(item.count) + " " + item.unit)
            holder.nameView.text = Html.fromHtml(block)

            // تصویر محصول
            holder.imageLoader.displayImageWithDefaults(
                this@ActivityViewOrder,
                "product_" + item.product_id,
                holder.imageView,
                0L
            )

            // کلیک → نمایش محصول
            holder.layout.setOnClickListener { view -> onItemClick(this@ActivityViewOrder, item, view) }
        }

        override fun getItemCount(): Int {
            return items!!.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder only ever returns ItemViewHolder, so this cast holds for every
            // row.
            bindItem(holder as ItemViewHolder, position)
        }

        private fun onItemClick(activity: Activity, item: ListStruct, view: View?) {
            Product.openViewProduct(activity, item.product_id)
        }
    }

    companion object {
        /**
         * Builds a sheet with four actions for one order: edit the buyer's buy/sell record, view
         * the order, continue it in the catalog, and delete it. position is the order's index in
         * ActivityOrderList.filteredOrders and is used only by delete.
         */
        fun showBottomSheet(activity: Activity, orderId: Long, position: Int) {
            val dialog: SheetDialog = SheetDialog(activity)

            val sheetView = activity.getLayoutInflater().inflate(R.layout.slide_panel_view, null)
            (sheetView.findViewById<View?>(R.id.txt) as TextView).text = activity.getString(R.string.proccess)

            val layout = sheetView.findViewById<LinearLayout>(R.id.outer)

            AppUtils.addSheetItem(
                activity,
                layout,
                activity.getString(R.string.contact_person_detail),
                activity.getString(R.string.proccess)
            ) {
                // Resolves the buyer from the order and passes both ids, so the edit screen opens
                // for this order's buyer.
                val buyerId = OrderTable.getBuyerId(orderId)
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditBuySell::class.java)
                        .putExtra("buyer_id", buyerId)
                        .putExtra("orderr_id", orderId)
                )
            }

            // مشاهده سفارش
            AppUtils.addSheetItem(
                activity,
                layout,
                activity.getString(R.string.view_order),
                activity.getString(R.string.view)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityViewOrder::class.java)
                        .putExtra("orderr_id", orderId)
                )
            }

            // ادامه ثبت سفارش
            AppUtils.addSheetItem(activity, layout, activity.getString(R.string.go_to_catalog), activity.getString(R.string.continue_order)) {
                activity.startActivity(
                    Intent(activity, ActivityStartCatalog::class.java)
                        .putExtra("orderr_id", orderId)
                )
            }

            AppUtils.addSheetItem(
                activity,
                layout,
                activity.getString(R.string.remove),
                activity.getString(R.string.remove_order)
            ) {
                // Non-admins get a toast and nothing is deleted or confirmed.
                if (!MarketerPermissions.isAdmin()) {
                    AppUtils.showToastRes(activity, R.string.marketer_can_not_do_this)
                    return@addSheetItem
                }
                // The confirmation names the customer linked to the order, and deletion happens
                // only in onYes.
                PopUps.showDefaultPopUp(
                    activity,
                    AppUtils.formatLabel(activity.getString(R.string.customer)) + " : " + Person.getName(OrderTable.getPersonId(orderId)),
                    activity.getString(R.string.submit_delete),
                    onYes = {
                        OrderTable.deleteRecord(orderId, true)
                        AppUtils.showToastRes(activity, R.string.msg_your_data_successfully_deleted)
                        if (activity is ActivityViewOrder) activity.finish()
                        else if (activity is ActivityOrderList) {
                            // Looks up the row by the given position, then notifies the adapter at
                            // that row's index in filteredOrders. The order is removed from both
                            // allOrders and filteredOrders, so neither list keeps it.
                            val orderItem = activity.filteredOrders.get(position)
                            activity.mAdapter.notifyItemRemoved(activity.filteredOrders.indexOf(orderItem))
                            activity.allOrders.remove(orderItem)
                            activity.filteredOrders.remove(orderItem)
                            dialog.cancel()
                        }
                    })
            }
            // Shown only after all four items have been added to the layout.
            AppUtils.showBottomSheet(activity, dialog, sheetView)
        }
    }
}
