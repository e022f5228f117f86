/*
 * Shows the SKUs of one product in a searchable list. Rows come from the local sku table, and
 * rows, prices and inventory are hidden according to the marketer's permission levels and the
 * display preferences. onCreate reads the product id, permissions and preferences and wires up the
 * search box, pull-to-refresh and add button. onResume then calls loadSkus, which fills allItems
 * from the database and copies it into visibleItems. filterSkus narrows visibleItems from allItems
 * on every search edit, and the inner Adapter binds only visibleItems, reading inventory lazily
 * per row in a background task.
 */
package ir.zallemex.supermarket.product.product.sku

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.makeramen.roundedimageview.RoundedImageView
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import tools.AppUtils
import tools.BackgroundTask
import tools.Extensions
import tools.ImageLoader
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar

class ActivitySKUList : ActivityRoot() {

    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: Adapter
    lateinit var searchBar: SearchBar
    /**
     * Read from the "product_id" extra in onCreate; it stays 0 when the extra is missing.
     */
    var productId: Long = 0
        private set
    var showInventory: Boolean = false
        private set
    var showBuyPrice: Boolean = false
        private set
    var showSellPrice: Boolean = false
        private set
    private var showExpireDate: Boolean = false
    /**
     * allItems holds every row loaded for the product after the partial-access filter, while
     * visibleItems is the searched subset the adapter binds; loadSkus refills both together.
     */
    private val allItems: ArrayList<SkuItem> = ArrayList()
    val visibleItems: ArrayList<SkuItem> = ArrayList()
    /**
     * All three modes start at getViewLevel() and are replaced in onCreate with the marketer's
     * actual permission levels.
     */
    private var inventoryMode: Int = MarketerPermissions.getViewLevel()
    var buyPriceMode: Int = MarketerPermissions.getViewLevel()
        private set
    var sellPriceMode: Int = MarketerPermissions.getViewLevel()
        private set
    /**
     * Set to the session user name in onCreate; under partial access, rows whose insert-by-user
     * value equals it count as the user's own.
     */
    var filterKey: String = ""
        private set
    var productName: String = ""
        private set
    var currency: String = ""
        private set

    fun loadSkus() {
        // When the product-view level equals the view level, nothing is queried: both lists are
        // emptied and an error empty state replaces the list.
        if (inventoryMode == MarketerPermissions.getViewLevel()) {
            recyclerView.showEmptyState(R.drawable.ic_error, R.string.can_not_show_product)
            allItems.clear()
            visibleItems.clear()
            mAdapter.notifyDataSetChanged()
            return
        }
        // isBottomShown is true only while rows are being read and is reset at the end of the
        // load.
        isBottomShown = true
        allItems.clear()
        val cursor = SupermarketApp.getDatabase()
            .rawQuery("SELECT * FROM sku WHERE remove = 0 and product_id = " + productId, null)

        while (cursor.moveToNext()) {
            // With partial access only the SKUs inserted by the current user are listed
            if (inventoryMode == MarketerPermissions.getPartialLevel()) {
                if (Extensions.getStringColumn(cursor, SkuQueries.getInsertByUserColumn()) != filterKey) {
                    continue
                }
            }
            // The attributes text is read twice: once formatted for display and once to extract
            // the color value.
            val item = SkuItem()
            item.skuId = Extensions.getLongColumn(cursor, "sku_id")
            item.name = Extensions.getStringColumn(cursor, "name")
            item.skuCode = Extensions.getStringColumn(cursor, "sku_code")
            item.attributes = SkuQueries.formatAttributes(Extensions.getStringColumn(cursor, "attributes"))
            item.buyPrice = Extensions.getDoubleColumn(cursor, "buy_price")
            item.sellPrice = Extensions.getDoubleColumn(cursor, "sell_price")
            item.updateTime = Extensions.getLongColumn(cursor, SkuQueries.getUpdateTimeColumn())
            item.insertUser = Extensions.getStringColumn(cursor, SkuQueries.getInsertByUserColumn())
            item.colorCode = SkuQueries.getColorValue(Extensions.getStringColumn(cursor, "attributes"))
            allItems.add(item)
        }

        // Every loaded row is shown again after a reload, and then the current search text is
        // reapplied.
        cursor.close()
        visibleItems.clear()
        visibleItems.addAll(allItems)
        mAdapter.notifyDataSetChanged()
        filterSkus()

        // Stops the refresh spinner whether the load came from a swipe or from onResume.
        swipeRefresh.isRefreshing = false
        isBottomShown = false
    }

    /**
     * Matching is a case-sensitive substring test on the SKU code or the name. For example, the
     * query "12" keeps an item with code "A123" and drops one named "B45" with code "X9". An empty
     * query restores every loaded item.
     */
    fun filterSkus() {
        val query = searchBar.editText.text.toString()
        if (query.length == 0) {
            visibleItems.clear()
            visibleItems.addAll(allItems)
            mAdapter.notifyDataSetChanged()
            return
        }
        visibleItems.clear()

        for (item in allItems) {
            if ((item.skuCode.contains(query) || item.name.contains(query)) && !visibleItems.contains(item)) {
                visibleItems.add(item)
            }
        }

        mAdapter.notifyDataSetChanged()
    }

    /**
     * Order matters here. productId must be read before Product.getName uses it, and mAdapter must
     * be assigned before onResume calls loadSkus, which notifies it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sku_list)
        productId = intent.getLongExtra("product_id", 0L)
        // Marketers whose product-view level equals the view level get the error screen.
        if (MarketerPermissions.getPermissionLevel(MarketerPermissions.getViewProduct()) == MarketerPermissions.getViewLevel()) {
            showErrorAndFinish()
        }
        currency = SupermarketApp.getCurrency()
        inventoryMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.getViewProduct())
        buyPriceMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.getViewBuyPrice())
        // sellPriceMode takes the inventory-view permission level; in the adapter it decides
        // whether the inventory line is shown.
        sellPriceMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.getViewInventory())
        filterKey = SessionManager.getUserName()
        // Inventory is shown unless that preference is turned off, while both prices and the
        // expire date stay hidden unless turned on.
        showInventory = SupermarketApp.getPreferences().getBoolean("chkShowInventory", true)
        showBuyPrice = SupermarketApp.getPreferences().getBoolean("chkShowBuyPrice", false)
        showSellPrice = SupermarketApp.getPreferences().getBoolean("chkShowSellPrice", false)
        showExpireDate = SupermarketApp.getPreferences().getBoolean("chkShowExpireDate", false)
        productName = Product.getName(productId)
        searchBar = findViewById(R.id.layout_search)
        searchBar.setHint(getString(R.string.search_sku))
        recyclerView = findViewById(R.id.recycler)
        setToolbarTitle(getString(R.string.title_activity_sku))
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = Adapter()
        recyclerView.adapter = mAdapter
        // Refilters after each edit of the search text.
        searchBar.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                filterSkus()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        swipeRefresh.setOnRefreshListener { loadSkus() }
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener { loadSkus() }
        findViewById<View>(R.id.fab_add).visibility = View.VISIBLE
        // Opens the add screen for this product; when it closes, onResume reloads the list, so a
        // new SKU appears.
        findViewById<View>(R.id.fab_add).setOnClickListener {
            startActivity(Intent(self, ActivityAddOrEditSKU::class.java).putExtra("product_id", productId))
        }
    }

    override fun onResume() {
        super.onResume()
        loadSkus()
    }

    inner class Adapter : RecyclerView.Adapter<Adapter.SkuViewHolder>() {

        override fun onBindViewHolder(viewHolder: SkuViewHolder, position: Int) {
            val item = visibleItems[position]

            // Shows the inventory amount, respecting the inventory permission level
            fun bindInventory(item: SkuItem, viewHolder: SkuViewHolder) {
                if (sellPriceMode == MarketerPermissions.getViewLevel()) {
                    return
                }
                if (sellPriceMode == MarketerPermissions.getPartialLevel() && item.insertUser != filterKey) {
                    return
                }
                viewHolder.inventoryView.visibility = View.VISIBLE
                if (item.inventory!! < 0.0) {
                    viewHolder.inventoryView.text = Html.fromHtml(
                        getString(2131952226) + " : " + PriceFormatter.formatNumber(-item.inventory!!) + " " + productName
                    )
                } else {
                    viewHolder.inventoryView.text = Html.fromHtml(
                        getString(2131952883) + " : " + PriceFormatter.format(item.inventory) + " " + productName
                    )
                }
            }

            viewHolder.imageLoader.loadImage(self, "sku_" + item.skuId, viewHolder.imageView, item.updateTime)
            viewHolder.titleView.text = Html.fromHtml(AppUtils.formatTitle(item.name))
            if (item.attributes.length > 0) {
                viewHolder.titleView.append(Html.fromHtml("<br>" + AppUtils.formatSubtitle(item.attributes)))
            }
            if (showInventory) {
                if (item.inventory != null) {
                    bindInventory(item, viewHolder)
                } else {
                    // Inventory is not loaded yet. The label shows with no value while a
                    // background task reads the amount and stores it on the item, so later binds
                    // of the same SkuItem skip the read.
                    viewHolder.inventoryView.text = Html.fromHtml(getString(2131952883) + " : ")
                    BackgroundTask(
                        this@ActivitySKUList,
                        { item.inventory = InventoryRepository.getInventory(item.skuId) },
                        {
                            // The holder may have been recycled for another row by the time the
                            // read finishes; this identity check binds only if it still shows this
                            // item.
                            if (visibleItems.getOrNull(viewHolder.adapterPosition) === item) {
                                bindInventory(item, viewHolder)
                            }
                        }
                    )
                }
            } else {
                viewHolder.inventoryView.visibility = View.GONE
            }
            // Tags are cleared in both branches because a recycled holder may still hold a color
            // view from a previous row.
            if (item.colorCode.length > 0) {
                viewHolder.tagLayout.removeAllViews()
                val colorView = SkuQueries.makeColorView(self, "#" + item.colorCode)
                viewHolder.tagLayout.addView(colorView)
            } else {
                viewHolder.tagLayout.removeAllViews()
            }
            if (showBuyPrice) {
                viewHolder.buyPriceView.text = Html.fromHtml(
                    getString(2131952001) + " : " + PriceFormatter.format(item.buyPrice) + " " + currency
                )
                viewHolder.buyPriceView.visibility = View.VISIBLE
            } else {
                viewHolder.buyPriceView.visibility = View.GONE
            }
            if (showSellPrice) {
                viewHolder.sellPriceView.text = Html.fromHtml(
                    getString(2131953872) + " : " + PriceFormatter.format(item.sellPrice) + " " + currency
                )
                viewHolder.sellPriceView.visibility = View.VISIBLE
            } else {
                viewHolder.sellPriceView.visibility = View.GONE
            }
            viewHolder.editButton.setOnClickListener {
                // The position is looked up at click time, so it matches the current filtered
                // list.
                ActivityViewSKU.showSkuOptions(self, visibleItems.indexOf(item), productId, item.skuId, item.updateTime)
            }
            viewHolder.detailLayout.setOnClickListener {
                ActivityViewSKU.showSkuOptions(self, visibleItems.indexOf(item), productId, item.skuId, item.updateTime)
            }
            // These permission checks run last so they override the visibility set from the
            // preferences above: buy price follows buyPriceMode, and the inventory line follows
            // sellPriceMode.
            if (buyPriceMode == MarketerPermissions.getViewLevel()) {
                viewHolder.buyPriceView.visibility = View.GONE
            }
            if (buyPriceMode == MarketerPermissions.getPartialLevel() && filterKey != item.insertUser) {
                viewHolder.buyPriceView.visibility = View.GONE
            }
            if (sellPriceMode == MarketerPermissions.getViewLevel()) {
                viewHolder.inventoryView.visibility = View.GONE
            }
            if (sellPriceMode == MarketerPermissions.getPartialLevel() && filterKey != item.insertUser) {
                viewHolder.inventoryView.visibility = View.GONE
            }
        }

        override fun getItemCount(): Int {
            return visibleItems.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SkuViewHolder {
            val view = LayoutInflater.from(this@ActivitySKUList).inflate(2131558523, viewGroup, false)
            return SkuViewHolder(view)
        }

        /**
         * Looks up the row views once per holder, and each holder gets its own ImageLoader.
         */
        inner class SkuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val detailLayout: LinearLayout = view.findViewById(2131362338)
            val tagLayout: LinearLayout = view.findViewById(2131362288)
            val titleView: TextView = view.findViewById(2131362820)
            val inventoryView: TextView = view.findViewById(2131362798)
            val buyPriceView: TextView = view.findViewById(2131362724)
            val sellPriceView: TextView = view.findViewById(2131362856)
            val imageView: RoundedImageView = view.findViewById(2131362212)
            private val labelView: TextView = view.findViewById(2131362792)
            val editButton: TextView = view.findViewById(2131362812)
            val imageLoader: ImageLoader

            /**
             * Setup that is the same for every row runs once here rather than on each bind.
             */
            init {
                labelView.text = getString(2131952688)
                view.findViewById<View>(2131362779).visibility = View.GONE
                imageLoader = ImageLoader()
                AppUtils.setClickEffect(detailLayout)
            }
        }
    }

    /**
     * Mutable row model built by loadSkus. inventory stays null until the adapter's background
     * read fills it, and since a reload creates fresh items, inventory is read again after each
     * reload.
     */
    class SkuItem {
        var skuId: Long = 0
        var updateTime: Long = 0
        var sellPrice: Double = 0.0
        var buyPrice: Double = 0.0
        var inventory: Double? = null
        var name: String = ""
        var attributes: String = ""
        var colorCode: String = "  "
        var skuCode: String = ""
        var insertUser: String = ""
    }
}
