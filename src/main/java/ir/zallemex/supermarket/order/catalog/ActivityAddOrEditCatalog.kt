/*
 * Lets an admin build a catalog: a title plus an ordered list of product and SKU references,
 * stored in the "catalog" table as one '#'-joined string. onCreate reads catalog_id from the
 * intent, and a positive id switches to edit mode, which loads the saved row into the title field
 * and the items list. The product selector, drag reordering and per-row removal all change that
 * one items list, which the inner adapter reads directly. Confirming the bottom action turns items
 * into a string with joinItems and either inserts a new row or updates the existing one, then
 * closes the screen.
 */
package ir.zallemex.supermarket.order.catalog

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import kotlin.jvm.internal.Ref
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.Extensions
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.activity.ActivityRoot
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyRecyclerView
import tools.my_selector.product.ActivityProductSelect

class ActivityAddOrEditCatalog : ActivityRoot() {
    /**
     * Ordered catalog entries, each a kind prefix followed by an id, such as "product42" or
     * "sku7". The adapter, the selector callback and joinItems all work on this same list.
     */
    val items = ArrayList<String>()
    private var catalogId = 0L
    lateinit var edtTitle: MyEditText
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: CatalogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_catalog)
        // A missing extra gives 0, which means a new catalog. Any positive value is treated as the
        // row id to edit.
        catalogId = intent.getLongExtra("catalog_id", 0L)
        if (!MarketerPermissions.isAdmin()) showErrorAndFinish()
        // isFingerprintPending serves as the edit-mode flag for the rest of the activity, choosing
        // the title here, loading in onCreate and the save path in onExitConfirmed.
        isFingerprintPending = catalogId > 0L
        setToolbarTitle(if (isFingerprintPending) "ویرایش کاتالوگ" else "ثبت کاتالوگ جدید")

        val linearLayout = findViewById<LinearLayout>(R.id.linear_layout)

        val addGroupButton = MyBtn(this, text = "افزودن کالا به کاتالوگ",
            onClick = {
                ActivityProductSelect.open(self, selectedIds = items, notifyWithString = {
                    items.clear()
                    items.addAll(it)
                    mAdapter.notifyDataSetChanged()
                })
            })

        edtTitle = MyEditText(this, linearLayout, text = "عنوان کاتالوگ")

        linearLayout.addView(addGroupButton)

        recyclerView = MyRecyclerView(this)
        linearLayout.addView(recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        mAdapter = CatalogAdapter()
        recyclerView.setAdapter(mAdapter)

        // The helper is created lazily on first access here, so mAdapter is already assigned when
        // its drag callback can run.
        itemTouchHelper.attachToRecyclerView(recyclerView.recycleView)

        bottomView.setCenterClickListener(MyAsynTaskNew2({ onExitConfirmed() }))


        // Loading runs before the empty-state check below, so a stored catalog with entries does
        // not show the empty placeholder.
        if (isFingerprintPending) loadCatalog()
        // Pull-to-refresh only redraws from the in-memory items list. It does not reload from the
        // database.
        swipeRefresh.setOnRefreshListener { refreshAdapter(this) }
        if (items.size == 0)
            recyclerView.showEmptyState(R.drawable.ic_vector_chargeable, R.string.there_is_no_product_chose)
    }

    override fun onExitConfirmed() {
        // In edit mode the update path is taken without the non-empty title check that a new
        // catalog must pass.
        if (isFingerprintPending) {
            updateCatalog()
        } else {
            if (edtTitle.getString().isEmpty()) {
                AppUtils.showToastRes(this, R.string.please_input_catalog_title)
                return
            }
            val keyValues = ArrayList<KeyValue>()
            keyValues.add(KeyValue("title", "${edtTitle.getString()}"))
            keyValues.add(KeyValue("content", "${joinItems()}"))
            DB.insert("catalog", keyValues, true)
            finish()
        }
    }

    /**
     * Each non-empty entry is followed by '#', so the result keeps a trailing separator. For
     * example, ["product3", "", "sku9"] gives "product3#sku9#", and an empty list gives "".
     */
    fun joinItems(): String {
        var joinedItems = ""
        for (item in items) {
            if (item.isNotEmpty()) joinedItems += item + "#"
        }
        return joinedItems
    }

    /**
     * Only the first matching row is read. If no row matches, the title is left unchanged and
     * items stays empty.
     */
    fun loadCatalog() {
        items.clear()
        val query = "SELECT * FROM catalog WHERE  catalog_id = $catalogId"
        val cursor = SupermarketApp.database.rawQuery(query, null)
        if (cursor.moveToFirst()) {
            edtTitle.setText(Extensions.getStringColumn(cursor, "title"))
            // Splitting "product3#sku9#" yields a trailing empty piece, which is dropped here.
            // This makes the format round-trip with joinItems.
            for (item in Extensions.getStringColumn(cursor, "content").split("#")) {
                if (item.isNotEmpty()) items.add(item)
            }

        }
        cursor.close()
    }

    private val itemTouchHelper by lazy {
        // Allows only vertical dragging. Swipe directions are 0, so rows cannot be swiped away and
        // onSwiped does nothing.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // The list is reordered first, then the adapter is told, so the rows redrawn after
                // the move read the new order.
                mAdapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)
                mAdapter.notifyItemMoved(viewHolder.adapterPosition, target.adapterPosition)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, i: Int) {}

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    viewHolder?.itemView?.scaleY = 0.95f
                    viewHolder?.itemView?.alpha = 0.9f
                }
            }
        })
    }

    inner class CatalogAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The adapter keeps no copy of the data. Its count and its bindings always reflect the
         * activity's items.
         */
        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ItemViewHolder {
            val root = LayoutInflater.from(this@ActivityAddOrEditCatalog).inflate(R.layout.layout_selected_user, viewGroup, false)
            return ItemViewHolder(root)
        }

        inner class ItemViewHolder(root: View) : RecyclerView.ViewHolder(root) {
            val container = root.findViewById<LinearLayout>(R.id.container)
            val titleView = root.findViewById<TextView>(R.id.title)
            private val subtitleView = root.findViewById<TextView>(R.id.subtitle)
            private val hiddenView = root.findViewById<TextView>(R.id.hidden)
            val actionView = root.findViewById<TextView>(R.id.action)
            val image = root.findViewById<RoundedImageView>(R.id.image)
            val imageLoader = ImageLoader()

            /**
             * Every row shows its action view labelled as remove, and the hidden view is
             * collapsed.
             */
            init {
                actionView.visibility = View.VISIBLE
                hiddenView.visibility = View.GONE
                titleView.tag = "m"
                actionView.text = this@ActivityAddOrEditCatalog.getString(R.string.remove)
                AppUtils.setViewVisible(container)
            }
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
            bindItem(viewHolder as ItemViewHolder, i)
        }

        /**
         * Removes the entry and reinserts it at the target index. For example, moving from 0 to 2
         * in [a, b, c] gives [b, c, a].
         */
        fun moveItem(fromPosition: Int, toPosition: Int) {
            isImageCropped = true
            val fromItem = items[fromPosition]
            items.removeAt(fromPosition)
            if (toPosition < fromPosition)
                items.add(toPosition, fromItem)
            else
                items.add(toPosition, fromItem)
        }

        fun bindItem(viewHolder: ItemViewHolder, i: Int) {
            val item = items[i]
            // LongRef boxes the ids so that the click lambdas below capture a holder whose value
            // is set later in this method.
            val productId = Ref.LongRef()
            val skuId = Ref.LongRef()
            // The prefix is stripped and the rest parsed. "product42" gives product id 42. Text
            // after the prefix that is not numeric makes toLong throw.
            if (item.contains("product"))
                productId.element = item.replace("product", "").toLong()
            if (item.contains("sku"))
                skuId.element = item.replace("sku", "").toLong()
            // Any entry without a positive product id falls to the SKU branch. An entry with
            // neither prefix is shown as SKU id 0.
            if (productId.element > 0L) {
                viewHolder.titleView.text = Html.fromHtml(Product.getName(productId.element))
                viewHolder.imageLoader.displayImageWithDefaults(self, "product_${productId.element}", viewHolder.image)
                viewHolder.container.setOnClickListener { openProduct(this@ActivityAddOrEditCatalog, productId, it) }
            } else {
                viewHolder.titleView.text = Html.fromHtml(SkuQueries.getName(skuId.element))
                viewHolder.imageLoader.displayImageWithDefaults(self, "sku_${skuId.element}", viewHolder.image)
                viewHolder.container.setOnClickListener { openSku(this@ActivityAddOrEditCatalog, skuId, it) }
            }
            // The entry string is captured here rather than the position, so a removal looks up
            // the current index after any reordering.
            viewHolder.actionView.setOnClickListener { removeItem(this@ActivityAddOrEditCatalog, item, it) }
        }

        /**
         * The index is found by value with indexOf, so if the same entry appears twice, the first
         * occurrence is the one removed.
         */
        private fun removeItem(activity: ActivityAddOrEditCatalog, itemString: String, view: View) {
            activity.mAdapter.notifyItemRemoved(activity.items.indexOf(itemString))
            activity.items.removeAt(activity.items.indexOf(itemString))
        }

        private fun openSku(activity: ActivityAddOrEditCatalog, skuIdRef: Ref.LongRef, it: View) {
            SkuQueries.openSku(activity, skuIdRef.element)
        }

        private fun openProduct(activity: ActivityAddOrEditCatalog, productIdRef: Ref.LongRef, it: View) {
            Product.openViewProduct(activity, productIdRef.element)
        }
    }

    /**
     * Overwrites both the title and the content of the row whose catalog_id matches, then confirms
     * with a toast and closes.
     */
    fun updateCatalog() {
        val keyValues = ArrayList<KeyValue>()
        keyValues.add(KeyValue("title", "${edtTitle.getString()}"))
        keyValues.add(KeyValue("content", "${joinItems()}"))
        DB.updateOneWhere("catalog", keyValues, KeyValue("catalog_id", "$catalogId"), true)
        AppUtils.showToastRes(this, R.string.catalog_updated)
        finish()
    }

    private fun refreshAdapter(activity: ActivityAddOrEditCatalog) {
        activity.mAdapter.notifyDataSetChanged()
    }
}
