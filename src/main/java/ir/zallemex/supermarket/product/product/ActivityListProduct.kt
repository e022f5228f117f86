/*
 * Shows the store's products in a searchable, sortable list and lets the user add stock, remove
 * stock, open details or delete products in bulk. onResume reads the display preferences and calls
 * reloadProducts, which starts a sync and calls loadProducts. loadProducts fills allItems from the
 * database in a background task, sorts it by the saved query or sort key, copies it into
 * visibleItems and then runs the store, group and text filters. Text and tag searches rebuild
 * visibleItems from allItems and notify the Adapter; sort choices save a new query and reload. The
 * Adapter binds each row under the user's permission levels, and the isBottomShown flag marks a
 * load in progress so that searches and reloads started meanwhile stop early.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import tools.AppUtils
import tools.BackgroundTask2
import tools.DB.Records
import tools.Extensions
import tools.ImageLoader
import tools.PriceFormatter
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityBarCodeScaner
import tools.activity.ActivityNavigationParent
import tools.activity.ActivityShowImage
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import tools.custom_views.MyDateView
import tools.custom_views.MyImageView
import tools.custom_views.MyNumberPicker
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import tools.custom_views.ViewFactory
import tools.custom_views.addActionButton
import java.util.Collections
import java.util.Locale

@Suppress(
    "KotlinConstantConditions",
    "PrivatePropertyName",
    "LocalVariableName",
    "UNREACHABLE_CODE",
    "UNUSED_VARIABLE"
)
/**
 * Keeps two lists: allItems, everything loaded and permitted, and visibleItems, the filtered and
 * ordered subset the adapter shows. Filters rebuild visibleItems from allItems without touching
 * the database. Selection state lives on each ProductItem, so it survives a re-filter but not a
 * reload.
 */
class ActivityListProduct : ActivityNavigationParent() {
    lateinit var searchBar: SearchBar
    private var searchWatcher: TextWatcher? = null
    lateinit var recyclerView: MyRecyclerView
    /**
     * The isShow flags and showExpireDate are read from preferences in onResume; the isShow flags
     * steer which lines onBindViewHolder shows.
     */
    var isShowGroup = false
    var isShowInventory = false
    var isShowSellPrice = false
    var isShowSellPrice2 = false
    var showExpireDate = false
    var isShowBuyPrice = false
    var isSelectionMode = false
    /**
     * Permission levels for this screen, read in onCreate. stockMode comes from viewProduct and
     * gates loading, priceMode from viewBuyPrice gates the buy price line, and expireMode from
     * viewInventory gates the inventory line. At partialLevel a row passes only when its imageName
     * equals storeId.
     */
    var stockMode = MarketerPermissions.viewLevel
    var priceMode = MarketerPermissions.viewLevel
    var expireMode = MarketerPermissions.viewLevel
    /**
     * Holds the session user name, not a store number; partial permission checks compare it with
     * each product's imageName.
     */
    var storeId = ""
    var currency = ""
    /**
     * Trimmed text of the search bar, set by applySearch and read by onBindViewHolder to bold
     * matches.
     */
    var searchText = ""
        private set
    /**
     * Sort keys saved under product_list_query in place of SQL; loadProducts recognises them and
     * sorts in memory. sortByStockKey is the key that the expire-date sort row saves.
     */
    val sortByGroupKey: String = "1"
    val sortByNameKey: String = "2"
    val sortByStockKey: String = "3"
    val sortByPriceKey: String = "5"
    /**
     * Selected main group and sub group; 0 means no group filter, and in applySearch a sub group
     * takes the place of the main group test.
     */
    var groupId: Long = 0
    var subGroupId: Long = 0
    /**
     * Store ids picked for the store filter and tag ids picked for the tag filter; both lists are
     * created in onCreate and emptied by resetFilters.
     */
    lateinit var selectedStores: ArrayList<Long>
    lateinit var selectedTags: ArrayList<Long>
    lateinit var adapter: Adapter
    lateinit var numberPicker: MyNumberPicker
    lateinit var sortBtn: View
    lateinit var filterBtn: View
    lateinit var barcodeBtn: View
    lateinit var storeBtn: View
    /**
     * allItems is rebuilt only by loadProducts and shrunk only by deletion. visibleItems holds the
     * same objects as allItems, so stock or selection written on an item shows in both lists.
     */
    val allItems = ArrayList<ProductItem>()
    val visibleItems = ArrayList<ProductItem>()

    /**
     * Binds rows from visibleItems and keeps no data of its own, so every change to visibleItems
     * must be followed by a notify call.
     */
    inner class Adapter : RecyclerView.Adapter<Adapter.ProductViewHolder>() {
        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            viewType: Int
        ): ProductViewHolder {
            return ProductViewHolder(layoutInflater.inflate(R.layout.view_product_item, viewGroup, false))
        }

        // Holders are reused, so every part of the row is set on both branches. The permission and
        // selection rules run last so they override the display preferences.
        override fun onBindViewHolder(viewHolder: ProductViewHolder, position: Int) {
            val item = visibleItems[position]
            // search highlight
            if (searchText.isEmpty()) viewHolder.nameText.text = item.productName
            else {
                // Bolds each exact-case occurrence of searchText in the name, then renders the
                // result as HTML.
                var summery = item.productName
                if (item.productName.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))) {
                    summery = summery.replace(searchText, AppUtils.boldIt(searchText))
                } else if (item.productName.contains(searchText)) {
                    summery = summery.replace(searchText, AppUtils.boldIt(searchText))
                }
                viewHolder.nameText.text = Html.fromHtml(summery)
            }
            // Loads the image named after the product id from the product's store into the row's
            // image view.
            viewHolder.imageLoader.displayImage(
                self,
                "product_${item.productId}",
                viewHolder.imageView.img,
                item.storeId
            )
            // The group line shows the main group name, followed by " > " and the sub group name,
            // and each part only when it is longer than one character; for example "Dairy" and
            // "Milk" give "Dairy > Milk".
            if (isShowGroup) {
                viewHolder.groupText.visibility = View.VISIBLE
                if (item.mainGroupName.length > 1) {
                    viewHolder.groupText.visibility = View.VISIBLE
                    viewHolder.groupText.text = item.mainGroupName
                    if (item.subGroupName.length > 1) viewHolder.groupText.append(" > " + item.subGroupName)
                } else viewHolder.groupText.visibility = View.GONE
            } else {
                viewHolder.groupText.visibility = View.GONE
            }
            // show main price
            if (isShowInventory) {
                // A non-null unitPrice means stock is already on the item, from the name or price
                // sort load, the store filter or an earlier async fetch.
                if (item.unitPrice != null) {
                    bindPriceText(this@ActivityListProduct, item, viewHolder)
                } else {
                    viewHolder.priceText.text = Html.fromHtml("${getString(R.string.inventory)} : ")
                    // Stock is loaded off the main thread only while unitPrice is null. The result
                    // is stored on the item on the main thread, so later binds of the same product
                    // render straight from memory; the row is rebound, as its holder may show
                    // another product by then.
                    var model = Records.Summary()
                    // Products with a ratio get a full stock summary; the others get only their
                    // main-unit inventory, placed in rest.
                    BackgroundTask2(this@ActivityListProduct, {
                        model = if (item.hasRatio) InventoryRepository.loadProductStock(item.productId)
                        else Records.Summary().apply { rest = InventoryRepository.getInventoryOnly(item.productId) }
                    }, {
                        item.unitPrice = model.rest
                        item.discountValue = model.balance
                        // Looks the item up by identity because filters may have moved or removed
                        // it while the task ran; -1 means it is no longer shown, and then no row
                        // is rebound.
                        val row = visibleItems.indexOf(item)
                        if (row >= 0) notifyItemChanged(row)
                    })
                }
            } else viewHolder.priceText.visibility = View.GONE
            // the price range of an advanced product is loaded once and shared by buy and sell price
            var range: Product.PriceRange? = null
            // show buy price
            if (isShowBuyPrice) {
                // Starts from the item's own buy price; advanced products then replace it with the
                // range over their variants.
                val buyPriceLabel = getString(R.string.buy_price)
                viewHolder.buyPriceText.text = Html.fromHtml("$buyPriceLabel : ${PriceFormatter.formatPlain(item.buyPrice)} ${currency}")
                viewHolder.buyPriceText.visibility = View.VISIBLE
                // For advanced products a real range, such as max 120 and min 100, shows as "120
                // until 100"; equal values or a zero max show only the min.
                if (item.isAdvanced) {
                    range = Product.getPriceRange(item.productId)
                    if (range.getMaxBuyPrice() > 0.0 && range.getMaxBuyPrice() != range.getMinBuyPrice()) viewHolder.buyPriceText.text = Html.fromHtml("$buyPriceLabel : ${PriceFormatter.formatPlain(range.getMaxBuyPrice())} ${getString(R.string.until)} ${PriceFormatter.formatPlain(range.getMinBuyPrice())} $currency")
                    else viewHolder.buyPriceText.text = Html.fromHtml("$buyPriceLabel : ${PriceFormatter.formatPlain(range.getMinBuyPrice())} $currency")
                }
            } else viewHolder.buyPriceText.visibility = View.GONE
            // show sell price
            if (isShowSellPrice) {
                val sellPriceLabel = getString(R.string.sell_price)
                viewHolder.sellPriceText.text = Html.fromHtml("$sellPriceLabel : ${PriceFormatter.formatPlain(item.sellPrice)} ${currency}")
                viewHolder.sellPriceText.visibility = View.VISIBLE
                if (item.isAdvanced) {
                    // Reuses the range already loaded for the buy price line, so each bind queries
                    // it at most once.
                    if (range == null) range = Product.getPriceRange(item.productId)
                    if (range.getMaxSellPrice() > 0.0 && range.getMaxSellPrice() != range.getMinSellPrice()) viewHolder.sellPriceText.text = Html.fromHtml("$sellPriceLabel : ${PriceFormatter.formatPlain(range.getMaxSellPrice())} ${getString(R.string.until)} ${PriceFormatter.formatPlain(range.getMinSellPrice())} $currency")
                    else viewHolder.sellPriceText.text = Html.fromHtml("$sellPriceLabel : ${PriceFormatter.formatPlain(range.getMinSellPrice())} $currency")
                }
            } else viewHolder.sellPriceText.visibility = View.GONE
            // show sell price2
            if (isShowSellPrice2) {
                val sell2PriceLabel = getString(R.string.sell_price2)
                viewHolder.sellPrice2Text.text = Html.fromHtml("$sell2PriceLabel : ${PriceFormatter.formatPlain(item.sellPrice2)} $currency")
                viewHolder.sellPrice2Text.visibility = View.VISIBLE
            } else viewHolder.sellPrice2Text.visibility = View.GONE
            // Advanced products never show the second sell price, whatever the preference says.
            if (item.isAdvanced) {
                viewHolder.sellPrice2Text.visibility = View.GONE
            }
            // input button
            viewHolder.primaryButton.setOnClickListener {
                // Opens the input/output editor for this product with type "input"; the secondary
                // button passes "output".
                startActivity(
                    Intent(self, ActivityAddOrEditInputOutput::class.java)
                        .putExtra("product_id", item.productId)
                        .putExtra("type", "input")
                )
            }
            // export button
            viewHolder.secondaryButton.setOnClickListener {
                startActivity(
                    Intent(self, ActivityAddOrEditInputOutput::class.java)
                        .putExtra("product_id", item.productId)
                        .putExtra("type", "output")
                )
            }
            viewHolder.detailButton.setOnClickListener {
                // Opens the product's bottom sheet with both the item and its id and store.
                ActivityViewProduct.showBottomSheet(self, item, item.productId, item.storeId)
            }
            // item on click
            viewHolder.itemLayout.setOnClickListener {
                // In selection mode a tap toggles the item and animates the badge; outside it the
                // tap opens the product view. refreshSelectionCount ends selection mode when the
                // last item is cleared, and then it rebinds all rows.
                if (isSelectionMode) {
                    item.isSelected = !item.isSelected
                    refreshSelectionCount()
                    if (item.isSelected) {
                        viewHolder.checkBadge.visibility = View.VISIBLE
                        val selectionAnim = AnimationUtils.loadAnimation(self, R.anim.selection_anim)
                        viewHolder.checkBadge.startAnimation(selectionAnim)
                    } else {
                        val selectionAnim = AnimationUtils.loadAnimation(self, R.anim.deselection_anim)
                        viewHolder.checkBadge.startAnimation(selectionAnim)
                        viewHolder.checkBadge.visibility = View.GONE
                    }
                } else {
                    startActivity(Intent(self, ActivityViewProduct::class.java).putExtra("product_id", item.productId))
                }

            }
            viewHolder.imageView.img.setOnClickListener {
                // An image that has loaded opens full screen; with no drawable, the tap acts as a
                // tap on the row.
                if (viewHolder.imageView.img.drawable != null)
                    ActivityShowImage.start(
                        self,
                        "",
                        "product_${item.productId}",
                        item.storeId)
                else
                    viewHolder.itemLayout.callOnClick()
            }

            // checking permissions
            if (priceMode == MarketerPermissions.viewLevel) {
                // These checks only hide views and run after the price and inventory blocks, so a
                // permission always wins over the preferences. priceMode hides buy prices and
                // expireMode hides the inventory line; at partialLevel only products whose
                // imageName differs from storeId are hidden.
                viewHolder.buyPriceText.visibility = View.GONE
            }
            if (priceMode == MarketerPermissions.partialLevel && storeId != item.imageName)
                viewHolder.buyPriceText.visibility = View.GONE
            if (expireMode == MarketerPermissions.viewLevel)
                viewHolder.priceText.visibility = View.GONE
            if (expireMode == MarketerPermissions.partialLevel && storeId != item.imageName)
                viewHolder.priceText.visibility = View.GONE
            // Both action buttons are made visible here; the selection block below decides their
            // final state.
            viewHolder.primaryButton.visibility = View.VISIBLE
            viewHolder.secondaryButton.visibility = View.VISIBLE

            // The placeholder is replaced below when an expiry note exists, and the line is hidden
            // otherwise.
            viewHolder.expireText.text = "expire date"
            // expiry date
            if (item.expireNote.isNotEmpty()) {
                // expireNote is filled only when loadProducts ran with sortByStockKey, so the
                // other sorts show no expiry line.
                viewHolder.expireText.text = Html.fromHtml(item.expireNote)
                viewHolder.expireText.visibility = View.VISIBLE
            } else {
                viewHolder.expireText.visibility = View.GONE
            }
            // Selection mode shows the check badge for selected items and hides the detail, input
            // and output buttons on every row.
            if (isSelectionMode) {
                if (item.isSelected)
                    viewHolder.checkBadge.visibility = View.VISIBLE
                else
                    viewHolder.checkBadge.visibility = View.GONE
                viewHolder.detailButton.visibility = View.GONE
                viewHolder.primaryButton.visibility = View.GONE
                viewHolder.secondaryButton.visibility = View.GONE
            } else {
                viewHolder.detailButton.visibility = View.VISIBLE
                viewHolder.checkBadge.visibility = View.GONE
                viewHolder.primaryButton.visibility = View.VISIBLE
                viewHolder.secondaryButton.visibility = View.VISIBLE
            }
            // on selection
            viewHolder.itemLayout.setOnLongClickListener {
                // A long press on the row starts selection mode with this item selected; returning
                // true consumes the press.
                enterSelectionMode(this@ActivityListProduct, item)
                true
            }
            // Like the row's, this listener consumes the long press, so releasing it is no tap.
            viewHolder.imageView.img.setOnLongClickListener {
                enterSelectionMode(this@ActivityListProduct, item)
                true
            }
        }

        // Writes the inventory line from unitPrice and discountValue. Callers must have set
        // unitPrice, and also discountValue when the product has a ratio. It returns without
        // touching the view under the same expireMode rules that hide the line later in
        // onBindViewHolder.
        fun bindPriceText(
            product: ActivityListProduct,
            item: ProductItem,
            viewHolder: ProductViewHolder
        ) {
            if (product.expireMode == MarketerPermissions.viewLevel) return
            if (product.expireMode == MarketerPermissions.partialLevel && item.imageName != product.storeId) return
            viewHolder.priceText.visibility = View.VISIBLE
            // Without a ratio the line is the stock in the main unit, such as "12 kg".
            var summery = PriceFormatter.formatAmount(item.unitPrice!!) + " " + item.unit
            if (item.hasRatio) {
                // With a ratio, splitQuantity turns the main and sub-unit figures into a main
                // amount and a remainder; a zero remainder drops the "and ... subUnit" part.
                val model = Product.splitQuantity(item.unitPrice!!, item.discountValue!!, item.ratio)
                summery = PriceFormatter.formatAmount(model.rest) + " " + item.unit
                if (model.balance != 0.0)
                    summery = summery + " " + product.getString(R.string.and) + " " + PriceFormatter.formatAmount(model.balance) + " " + item.subUnit
            } else {
                // For products without a ratio the stock itself is the calculated value, so the
                // negative check below sees it; ratio products keep whatever calculatedPrice the
                // load set, if any.
                item.calculatedPrice = item.unitPrice!!
            }
            // Negative stock gets a bold warning label in place of the inventory label.
            if (item.calculatedPrice != null && item.calculatedPrice!! < 0.0) {
                viewHolder.priceText.text = Html.fromHtml(AppUtils.boldIt(product.getString(R.string.negative_inventory)) + " : " + summery)
                return
            }
            viewHolder.priceText.text = Html.fromHtml(product.getString(R.string.inventory) + " : " + summery)
        }

        // Starts selection mode from a long press. It is ignored when selection mode is already
        // on, so a second long press never selects another item.
        private fun enterSelectionMode(
            product: ActivityListProduct,
            item: ProductItem
        ) {
            if (product.isSelectionMode) return
            product.isSelectionMode = !product.isSelectionMode
            item.isSelected = true

            // All visible rows are rebound so each shows its badge and loses its buttons; then the
            // counter and the filter/selection bar are updated.
            product.adapter.notifyItemRangeChanged(0, product.visibleItems.size)
            product.refreshSelectionCount()
            product.updateFilterBar()
        }

        override fun getItemCount(): Int {
            return visibleItems.size
        }

        // Views are looked up once per holder; the input and output rows are built in code and
        // added to actionLayout.
        inner class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val itemLayout: LinearLayout = view.findViewById(R.id.product_row_activity_list_products_item_linearlayout)
            val extraLayout: LinearLayout = view.findViewById(R.id.extra_layout)
            val nameText: TextView = view.findViewById(R.id.product_name_text_view_activity_list_products)
            val buyPriceText: TextView = view.findViewById(R.id.buy_price_text_view_activity_list_products)
            val sellPriceText: TextView = view.findViewById(R.id.sell_price_text_view_activity_list_products)
            val sellPrice2Text: TextView = view.findViewById(R.id.sell_price2_text_view_activity_list_products)
            val priceText: TextView = view.findViewById(R.id.price_text_view_activity_list_products)
            val groupText: TextView = view.findViewById(R.id.group_text_view_activity_list_products)
            val imageView: MyImageView = view.findViewById(R.id.image_activity_list_products)
            val activityNameText: TextView = view.findViewById(R.id.activity_name_text_view_item)
            val detailButton: TextView = view.findViewById(R.id.detail_button)
            val expireText = view.findViewById<TextView>(R.id.expire_text_item_product)
            val actionLayout = view.findViewById<LinearLayout>(R.id.action_layout)
            val checkBadge: TextView = view.findViewById(R.id.check_button)
            /**
             * Each holder owns its own ImageLoader.
             */
            val imageLoader = ImageLoader()
            val primaryButton: View
            val secondaryButton: View

            init {
                checkBadge.setText(getString(R.string.decheck))
                // input
                val input = ViewFactory.createIconTitleRow(
                    self,
                    getString(R.string.input_product),
                    R.string.icon_more_vert,
                    null,
                    null
                )
                // export
                val output = ViewFactory.createIconTitleRow(
                    self,
                    getString(R.string.output_product),
                    R.string.icon_minus,
                    null,
                    null
                )
                primaryButton = input
                secondaryButton = output
                // Output is added before input, so it comes first in actionLayout's order.
                actionLayout.addView(output)
                actionLayout.addView(input)

                imageView.setLabel(R.string.icon_reports)
                imageView.setCornerRadios(AppUtils.getDimensionPx(R.dimen.circle_radios))
                AppUtils.applyFontsToViews(itemLayout)
            }
        }
    }

    /**
     * Sets up the views, action buttons and adapter. The buttons and adapter are lateinit and must
     * exist before onResume calls reloadProducts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchBar = findViewById(R.id.search_bar_activity_list_products)
        // activity_products is shared with other lists; this screen's search bar and list start hidden.
        searchBar.visibility = View.VISIBLE
        titleResId = R.string.product
        currency = SupermarketApp.currency
        // stockMode, priceMode and expireMode are read once here, while the barcode and filter
        // buttons query viewProduct again on every tap.
        stockMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.viewProduct)
        priceMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.viewBuyPrice)
        expireMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.viewInventory)
        storeId = SessionManager.getUserName()
        selectedStores = ArrayList()
        recyclerView = findViewById(R.id.product_recycler_view_activity_list_product)
        recyclerView.visibility = View.VISIBLE
        (findViewById<View>(R.id.add_category_spinner_activity_all_report)).visibility = View.GONE
        selectedTags = ArrayList()
        findViewById<View>(R.id.add_product_button_list_products).setOnClickListener {
            resetFilters(false)
            // Filters are reset first in every case. Without a local or server premium flag,
            // adding is blocked once 5 products exist: with 5 ids the pro popup shows, with 4 the
            // add dialog opens.
            if (!PremiumManager.isPremiumLocal && !PremiumManager.isPremiumServer && Product.allProductIds.size >= 5) {
                PopUps.showProPopUp(this)
                return@setOnClickListener
            }
            Product.showAddProductDialog(self)
        }
        // Both rows open ActivitySelectStore in report mode and differ only in isBackupReport:
        // true for the stores report, false for the stores stock.
        storeBtn = searchBar.addActionButton(R.string.store) {
            val view = layoutInflater.inflate(R.layout.view_pop_holder_layout, null)
            val dialog = PopUps.createDialog(self, view)
            if (!isFinishing) dialog.show()
            view.findViewById<TextView>(R.id.text_pop_title).text = getText(R.string.store)
            val layout = view.findViewById<LinearLayout>(R.id.main_linear_layout_pop_confirm_advance_filter)
            AppUtils.addRowView(
                self,
                layout,
                getString(R.string.show_stores_report),
                getString(R.string.icon_business)
            ) {
                startActivity(
                    Intent(
                        self,
                        ActivitySelectStore::class.java
                    )
                        .putExtra("isSelection", false)
                        .putExtra("isBackupReport", true)
                        .putExtra("action", "report")
                )
                dialog.dismiss()
            }
            AppUtils.addRowView(
                self,
                layout,
                getString(R.string.show_stores_stock),
                getString(R.string.icon_reports)
            ) {
                startActivity(
                    Intent(
                        self,
                        ActivitySelectStore::class.java
                    )
                        .putExtra("isSelection", false)
                        .putExtra("isBackupReport", false)
                        .putExtra("action", "report")
                )
                dialog.dismiss()
            }
            AppUtils.applyFontsToViews(view as ViewGroup)
        }
        barcodeBtn = searchBar.addActionButton(R.string.barcode) {
            // A user whose viewProduct level is viewLevel gets the access denied toast instead of
            // the scanner.
            if (MarketerPermissions.getPermissionLevel(MarketerPermissions.viewProduct) == MarketerPermissions.viewLevel) {
                AppUtils.showToastRes(this, R.string.access_denied_insufficient_permission)
                return@addActionButton
            }
            // The scanner opens only when checkCameraPermission returns true.
            if (AppUtils.checkCameraPermission(self)) {
                ActivityBarCodeScaner.open(this) { code ->
                    if (!code.isNullOrEmpty()) {
                        // Every product whose barcode equals the scanned code opens an input
                        // screen, so duplicate barcodes open one screen each; the toast shows only
                        // when none match.
                        var isFound = false
                        for (item in allItems) {
                            if (item.barCode == code) {
                                startActivity(
                                    Intent(self, ActivityAddOrEditInputOutput::class.java)
                                        .putExtra("product_id", item.productId)
                                        .putExtra("type", "input")
                                )
                                isFound = true
                            }
                        }
                        if (!isFound)
                            AppUtils.showToastRes(this, R.string.no_result_found_for_your_search)
                    }
                }
            }
        }
        // The category picker's callback replaces the tag list, drops any store filter and calls
        // applyGroupFilter. That call only writes the summary; the narrowing happens when
        // applySearch next runs.
        filterBtn = searchBar.addActionButton(R.string.filter) {
            if (MarketerPermissions.getPermissionLevel(MarketerPermissions.viewProduct) == MarketerPermissions.viewLevel) {
                AppUtils.showToastRes(this, R.string.access_denied_insufficient_permission)
                return@addActionButton
            }
            ActivityChooseCategory.launch(
                self,
                isSelectMode = true,
                work = { mainId, subId, tagIds ->
                        groupId = mainId
                        subGroupId = subId
                        selectedTags = ArrayList()
                        selectedStores.clear()
                        selectedTags.addAll(tagIds)
                        applyGroupFilter()
                }
            )
        }
        sortBtn = searchBar.addActionButton(R.string.sort) {
            showSortDialog()
        }


        numberPicker = findViewById(R.id.number_picker_activity_all_product)


        // The adapter must be attached before showNoStoreState below notifies it.
        adapter = Adapter()
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setAdapter(adapter)
        recyclerView.showEmptyState(R.drawable.empty_calculator_5, R.string.the_list_is_empty)
        // Pull to refresh clears the search text without firing the watcher, drops all filters and
        // reloads.
        swipeRefresh.setOnRefreshListener {
            setSearchText("")
            searchText = ""
            resetFilters(false)
            reloadProducts()
        }
        showNoStoreState()
        installSearchWatcher()
        // Admins get a warnings button once the alert counts have been computed.
        checkExpiredInventory()
    }

    /**
     * Display preferences are reread on every resume so that changes made elsewhere apply, then
     * the list is reloaded from the database.
     */
    override fun onResume() {
        super.onResume()
        isShowGroup = SupermarketApp.preferences.getBoolean("chkShowGroup", true)
        isShowSellPrice = SupermarketApp.preferences.getBoolean("chkShowSellPrice", false)
        isShowSellPrice2 = SupermarketApp.preferences.getBoolean("chkShowSellPrice2", false)
        showExpireDate = SupermarketApp.preferences.getBoolean("chkShowExpireDate", false)
        isShowBuyPrice = SupermarketApp.preferences.getBoolean("chkShowBuyPrice", false)
        isShowInventory = SupermarketApp.preferences.getBoolean("chkShowInventory", true)
        reloadProducts()
    }

    /**
     * Returns at once when there is no group and no tag. Otherwise it locks the search bar, writes
     * the group path and the "#"-prefixed tag names into it as HTML, and rebinds. It does no
     * filtering itself; that is left to applySearch's group branch.
     */
    fun applyGroupFilter() {
        if (groupId == 0L && selectedTags.size == 0) {
            return
        }
        searchBar.setEnable(false)
        searchBar.setOnClear {
            resetFilters(false)
        }
        var summery = ""
        if (groupId > 0) summery += ProductCategory.getCategoryName(groupId)
        if (subGroupId > 0) summery += " - ${ProductCategory.getCategoryName(subGroupId)}"
        var tagSummery = ""
        for (tagId in selectedTags)
            // Each tag is placed before the ones already written, so tags A then B read "#B  #A
            // ".
            tagSummery = "#" + ProductCategory.getCategoryName(tagId) + "  " + tagSummery
        setSearchText(summery + "<br>" + tagSummery)
        adapter.notifyDataSetChanged()
        updateStatusBar()
    }

    /**
     * applySearch runs after every edit; setSearchText removes this watcher around its own edits.
     */
    fun installSearchWatcher() {
        searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                applySearch()
            }
        }
        searchBar.editText.addTextChangedListener(searchWatcher)
    }

    /**
     * Returns at once when no store is selected. Otherwise visibleItems is rebuilt from all stock
     * rows: a row whose endId is a selected store and whose rest or balance is positive adds the
     * product with id startId and copies that row's figures onto it.
     */
    fun applyStoreFilter() {
        if (selectedStores.size == 0) return
        searchBar.setEnable(false)
        searchBar.setOnClear {
            searchBar.setEnable(true)
            resetFilters(false)
            selectedStores.clear()
        }
        var summery = ""
        for (id in selectedStores) summery = summery + StoreTable.getStoreName(id) + " - "
        setSearchText(summery)
        val list = InventoryRepository.loadAllStockRows()
        visibleItems.clear()
        adapter.notifyDataSetChanged()
        for (model in list) {
            if (selectedStores.contains(model.endId))
                run {
                    for (item in allItems) {
                        // A product with stock in two selected stores is added twice as the same
                        // object, which holds the figures of the later row.
                        if (model.balance > 0.0 || model.rest > 0.0)
                            if (model.startId == item.productId) {
                                item.unitPrice = model.rest
                                item.discountValue = model.balance
                                visibleItems.add(item)
                            }
                    }
                }
        }
        adapter.notifyDataSetChanged()
        updateStatusBar()
    }

    /**
     * Rebuilds visibleItems from allItems for the current search text, or for the group and tags
     * when either is set; the text is not matched while a group or tag filter is active.
     */
    fun applySearch() {
        try {
            searchText = searchBar.text.trim().toString()
            if (groupId <= 0 && selectedTags.size <= 0) {
                // With a store filter and no group or tags, the bar text is the store summary, so
                // the store result is kept as it is.
                if (selectedStores.size > 0) {
                    return
                }
                // Empty text reloads everything through onResume instead of filtering.
                if (searchText.isEmpty()) {
                    onResume()
                    return
                }
                visibleItems.clear()
                adapter.notifyDataSetChanged()
                for (item in allItems) {
                    // A load in progress owns allItems, so the search stops here; loadProducts
                    // runs it again when it finishes if the bar still holds text.
                    if (isBottomShown) {
                        return
                    }
                    // Scores restart from 0 on every search. The whole text found in the name adds
                    // 10, then each matching word adds 10 for a case-insensitive name match, or
                    // score() otherwise.
                    item.matchScore = 0
                    val parts = searchText.split(" ")
                    if (item.productName.contains(searchText)) {
                        item.matchScore += 10
                    }
                    for (s in parts) {
                        // A word matches if it appears in the name, in the name with digits
                        // normalised, in the name or sku text after one letter is replaced by
                        // another on both sides, in the barcode, main group name or product code.
                        // The last fallback is a case-insensitive name match, and a word that
                        // fails all of these is skipped.
                        if (!(item.productName.contains(s)) && !(AppUtils.normalizeDigits(item.productName)
                                .contains(AppUtils.normalizeDigits(s))) && !(item.productName.replace(
                                "آ",
                                "ا"
                            ).contains(s.replace("آ", "ا"))) && !(item.productName.replace(
                                "آ",
                                "ا"
                            ).contains(s.replace("آ", "ا"))) && !(item.tagsText.replace(
                                "آ",
                                "ا"
                            ).contains(s.replace("آ", "ا"))) && !(AppUtils.normalizeDigits(item.barCode).contains(
                                AppUtils.normalizeDigits(s)
                            )) && !(item.mainGroupName.contains(s)) && !(item.productCode.contains(
                                s
                            ))
                        ) {
                            if (!(item.productName.lowercase(Locale.getDefault())
                                    .contains(s.lowercase(Locale.getDefault())))
                            ) {
                                continue  // skip
                            }
                        }
                        // For example, searching "milk 1L" in "Milk 1L" fails the whole-text
                        // check, but each word matches the lowercased name, for a total of 20.
                        if (item.productName.lowercase(Locale.getDefault())
                                .contains(s.lowercase(Locale.getDefault()))
                        ) {
                            item.matchScore += 10
                        } else {
                            item.matchScore += score(item.productName, searchText)
                        }

                        // An item that matches several words is listed once but scores for each
                        // word.
                        if (!visibleItems.contains(item)) visibleItems.add(item)
                    }
                }
                // Highest score comes first; equal scores fall back to ascending productId, so the
                // order is the same between searches.
                Collections.sort(visibleItems) { a, b ->
                    val sc = Integer.compare(b.matchScore, a.matchScore)
                    if (sc == 0) {
                        return@sort java.lang.Long.compare(a.productId, b.productId)
                    }
                    sc
                }
                adapter.notifyDataSetChanged()
                updateStatusBar()
            } else {
                // A sub group, when set, replaces the main group test: only items with that
                // subGroupId stay.
                if (groupId > 0) {
                    visibleItems.clear()
                    adapter.notifyDataSetChanged()
                    for (item in allItems) {
                        if (isBottomShown) {
                            return
                        }
                        if (subGroupId > 0) {
                            if (item.subGroupId == subGroupId) visibleItems.add(item)
                        } else {
                            if (item.mainGroupId == groupId) visibleItems.add(item)
                        }
                    }
                }
                // Tags narrow the current list, which is the group result or, without a group,
                // everything visibleItems held. An item is kept for each selected tag among the
                // "#"-separated ids of its tags text.
                if (selectedTags.size > 0) {
                    val list = ArrayList<ProductItem>()
                    list.addAll(visibleItems)
                    visibleItems.clear()
                    // An item carrying two selected tags is added once per tag.
                    for (item in list) {
                        if (isBottomShown) {
                            return
                        }
                        for (id in selectedTags) {
                            // tags is split on "#" and compared as text, so "#4#17" holds 4 and 17
                            // but not 1.
                            if (item.tags.split("#").contains(id.toString())) {
                                visibleItems.add(item)
                            }
                        }
                    }
                    list.clear()
                }
                Log.i("wefwqefwe", "arrayToShow size = " + visibleItems.size)
                adapter.notifyDataSetChanged()
                updateStatusBar()
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Sets the bar text as HTML without firing applySearch. Any non-empty text, whether a search
     * or a filter summary, hides the four action buttons, and empty text shows them again.
     */
    fun setSearchText(string: String) {
        searchBar.editText.removeTextChangedListener(searchWatcher)

        searchBar.editText.setText(Html.fromHtml(string))
        searchBar.editText.addTextChangedListener(searchWatcher)
        if (string.isNotEmpty()) {

            filterBtn.visibility = View.GONE
            barcodeBtn.visibility = View.GONE
            sortBtn.visibility = View.GONE
            storeBtn.visibility = View.GONE
        } else {
            filterBtn.visibility = View.VISIBLE
            barcodeBtn.visibility = View.VISIBLE
            sortBtn.visibility = View.VISIBLE
            storeBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Saves either a full SQL query or one of the sort keys; buildProductQuery reads it back and
     * loadProducts tells the two apart.
     */
    fun setProductQuery(query: String) {
        SettingTable.putString("product_list_query", query)
    }

    override fun onBackPressed() {
        // Back first clears the bar, which fires the watcher and so applySearch. It next leaves
        // selection mode, and only then closes the screen.
        if (searchBar.editText.text.length > 0) {
            searchBar.editText.setText("")
            return
        }

        if (isSelectionMode) {
            clearSelection()
            return
        }
        super.onBackPressed()
    }

    /**
     * One loaded product row plus the display state the list adds to it: stock, search score,
     * expiry and selection.
     */
    class ProductItem {
        var productId: Long = 0
        // Stock of the product summed over its stores (rest in the unit, balance in the sub unit).
        var rest = 0.0
        var balance = 0.0
        var productCode: String = ""
        var productName: String = ""
        var buyPrice: Double = 0.0
        /**
         * Stock in the main unit, taken from a summary's rest; null until it has been loaded for
         * this item.
         */
        var unitPrice: Double? = null
        /**
         * Stock expressed in main units, that is unit stock plus sub-unit stock divided by ratio;
         * used by the price sort and the negative stock warning.
         */
        var calculatedPrice: Double? = null
        /**
         * Stock in the sub unit, taken from a summary's balance and set together with unitPrice.
         */
        var discountValue: Double? = null
        var sellPrice: Double = 0.0
        var sellPrice2: Double = 0.0
        var ratio: Double = 0.0
        /**
         * Set from is_advanced_product; advanced products show price ranges and add their sku
         * names to tagsText.
         */
        var isAdvanced: Boolean = true
        var unit: String = ""
        var subUnit: String = ""
        var hasRatio: Boolean = false
        var barCode: String = ""
        var mainGroupId: Long = 0
        var subGroupId: Long = 0
        var mainGroupName: String = ""
        var subGroupName: String = ""
        /**
         * Search score from applySearch; higher scores are listed first.
         */
        var matchScore: Int = 0
        /**
         * Earliest expiry time among the product's records; Long.MAX_VALUE means none was found,
         * so those items sort last by expiry.
         */
        var expireTime: Long = Long.MAX_VALUE
        var expireNote: String = ""
        var storeId: Long = 0
        /**
         * Compared with storeId for the partial permission levels.
         */
        var imageName: String = ""
        /**
         * Sku names joined by spaces for advanced products, searched along with the name.
         */
        var tagsText: String = ""
        /**
         * "#"-separated category ids from the tags column, used by the tag filter.
         */
        var tags: String = ""
        var isSelected = false
    }

    /**
     * Swaps the filter bar for the selection bar when entering selection mode, rebuilding the
     * delete icon each time; any other call shows the filter bar again.
     */
    fun updateFilterBar() {
        val filterLayout = findViewById<RelativeLayout>(R.id.filter_parent_activity_products_list)
        val selectionLayout = findViewById<LinearLayout>(R.id.selection_layout_activity_all_product)
        if (isSelectionMode && selectionLayout.visibility == View.GONE) {
            filterLayout.visibility = View.GONE
            selectionLayout.visibility = View.VISIBLE
            val optionsLayout = findViewById<LinearLayout>(R.id.options_menu)
            optionsLayout.removeAllViews()

            ViewFactory.createIconView(
                self,
                optionsLayout,
                R.string.delete,
                getColorCompat(R.color.red2_color_dark)
            ) {
                confirmDeleteSelected()
            }
        } else {
            filterLayout.visibility = View.VISIBLE
            selectionLayout.visibility = View.GONE
        }
    }

    fun confirmDeleteSelected() {
        // Only admins, or users whose editPerson level equals lockedLevel, reach the dialog;
        // everyone else gets the access denied toast.
        if (!MarketerPermissions.isAdmin && MarketerPermissions.getPermissionLevel(MarketerPermissions.editPerson) != MarketerPermissions.lockedLevel) {
            AppUtils.showToastRes(this, R.string.access_denied_insufficient_permission)
            return
        }
        // The count covers every selected item, including ones hidden by the current filter.
        var counter = 0
        for (item in allItems) if (item.isSelected) counter++
        val message = AppUtils.boldIt(getString(R.string.are_you_sure_to_delete) + " " + counter + " " + getString(R.string.products))
        val cancelTitle = getString(R.string.cancel2)
        PopUps.showDefaultPopUp(
            activity = this,
            title = message,
            desc = "",
            noText = cancelTitle
        ) {
            // Each selected product is deleted, its row removal notified, and the item dropped
            // from visibleItems. allItems is pruned after the loop rather than inside it, so the
            // iteration over it stays valid.
            for (item in allItems)
                if (item.isSelected) {
                    Product.deleteProduct(item.productId, true)
                    // The removal is notified before the list changes, so the index is the row's
                    // current position; a row hidden by a search has none.
                    val row = visibleItems.indexOf(item)
                    if (row >= 0) adapter.notifyItemRemoved(row)
                    visibleItems.remove(item)
                    updateStatusBar()
                }
            allItems.removeAll { it.isSelected }
            clearSelection()
        }
    }

    /**
     * Leaves selection mode: the counter goes to 0, every item is deselected, the filter bar
     * returns and the visible rows are rebound.
     */
    fun clearSelection() {
        isSelectionMode = false
        numberPicker.setNumber(0)
        for (item in allItems) item.isSelected = false
        updateFilterBar()
        adapter.notifyItemRangeChanged(0, visibleItems.size)
    }

    /**
     * Counts the selected items across allItems and shows the count in numberPicker; reaching 0
     * leaves selection mode. The cancel button's listener is set again on each call.
     */
    fun refreshSelectionCount() {
        var count = 0
        for (item in allItems) if (item.isSelected) count++
        numberPicker.setNumber(count)
        if (count == 0) {
            isSelectionMode = false
            updateFilterBar()
            adapter.notifyItemRangeChanged(0, visibleItems.size)
        }

        val cancelButton = findViewById<View>(R.id.cancel)
        cancelButton.setOnClickListener { clearSelection() }
    }

    /**
     * With viewProduct at viewLevel, this empties both lists and shows the access denied empty
     * state; at any other level it does nothing.
     */
    fun showNoStoreState() {
        if (MarketerPermissions.getPermissionLevel(MarketerPermissions.viewProduct) == MarketerPermissions.viewLevel) {
            allItems.clear()
            visibleItems.clear()
            recyclerView.showEmptyState(
                R.drawable.empty_brifcase_4,
                R.string.access_denied_insufficient_permission
            )
            adapter.notifyDataSetChanged()
            updateStatusBar()
        }
    }

    /**
     * Shows and enables the search bar buttons and runs the premium check, whose callback may
     * empty the list again through showNoStoreState. It then loads at once, and again when the
     * sync reports new data.
     */
    fun reloadProducts() {
        swipeRefresh.isRefreshing = true
        filterBtn.visibility = View.VISIBLE
        barcodeBtn.visibility = View.VISIBLE
        sortBtn.visibility = View.VISIBLE
        storeBtn.visibility = View.VISIBLE
        filterBtn.isEnabled = true
        barcodeBtn.isEnabled = true
        sortBtn.isEnabled = true
        storeBtn.isEnabled = true
        searchBar.setHint(getString(R.string.search_product))
        PremiumManager.checkPremium(false, this) {
            showNoStoreState()
        }

        SupermarketApp.sync.start(this) { newSync ->
            if (newSync) loadProducts()
        }
        loadProducts()
    }

    /**
     * Uses isBottomShown as a busy flag. It is set here and cleared on both exits, so a second
     * call during a load returns at once. Selection is cleared before loading because the items
     * are rebuilt.
     */
    fun loadProducts() {
        if (isBottomShown) return
        isBottomShown = true
        searchBar.setHint(getString(R.string.search_product))
        allItems.clear()
        clearSelection()
        // With stockMode at viewLevel nothing is loaded; the list shows access denied and the busy
        // flag is released.
        if (stockMode == MarketerPermissions.viewLevel) {
            recyclerView.showEmptyState(
                R.drawable.empty_brifcase_4,
                R.string.access_denied_insufficient_permission
            )
            allItems.clear()
            visibleItems.clear()
            adapter.notifyDataSetChanged()
            isBottomShown = false
            updateStatusBar()
            swipeRefresh.isRefreshing = false
            return
        }

        BackgroundTask2(
            this, {
                val isAdvanced = PremiumManager.isAdvancedProduct
                InventoryRepository.recalcFlaggedProducts()

                // The saved query decides both which SQL runs and which in-memory sort follows.
                val query = buildProductQuery()
                // Cache all balances once
                val allStockList = InventoryRepository.loadStockRows()

                // A sort key or "expire_date" is not SQL, so the default newest-first query runs
                // and the sorting happens afterwards; anything else is run as it was saved.
                val cursor: Cursor = if (query == "expire_date" || query == sortByGroupKey || query == sortByNameKey || query == sortByStockKey || query == sortByPriceKey) {
                    val tempQuery = "SELECT * FROM product where remove = 0 ORDER BY ${Product.sortColumn} desc;"
                    SupermarketApp.database.rawQuery(tempQuery, null)
                } else {
                    SupermarketApp.database.rawQuery(query, null)
                }
                var expiries: List<Records.InOut>? = null
                while (cursor.moveToNext()) {
                    // At partialLevel, products whose image column differs from storeId are
                    // skipped, and rows with product_id 0 are skipped too.
                    if (stockMode == MarketerPermissions.partialLevel && Extensions.getStringColumn(cursor, Product.image_column) != storeId)
                        continue
                    val item = ProductItem()
                    item.productId = Extensions.getLongColumn(cursor, "product_id")
                    if (item.productId == 0L) continue
                    item.productCode = Extensions.getStringColumn(cursor, "product_code")
                    item.productName = Extensions.getStringColumn(cursor, "name")
                    item.unit = Extensions.getStringColumn(cursor, "unit")
                    item.subUnit = Extensions.getStringColumn(cursor, "unit_sub")
                    item.ratio = Extensions.getDoubleColumn(cursor, "zarib")
                    item.isAdvanced = Extensions.getIntColumn(cursor, "is_advanced_product") == 1
                    // A positive ratio column marks a product that has a sub unit.
                    item.hasRatio = Extensions.getDoubleColumn(cursor, "zarib") > 0.0
                    item.barCode = Extensions.getStringColumn(cursor, "bar_code")
                    item.mainGroupId = Extensions.getLongColumn(cursor, "main_group")
                    item.subGroupId = Extensions.getLongColumn(cursor, "sub_group")

                    item.mainGroupName = ProductCategory.getCategoryName(item.mainGroupId)
                    item.subGroupName = ProductCategory.getCategoryName(item.subGroupId)

                    item.tags = Extensions.getStringColumn(cursor, "tags")
                    item.buyPrice = Extensions.getDoubleColumn(cursor, "buy_price")
                    item.sellPrice = Extensions.getDoubleColumn(cursor, "sell_price")
                    item.sellPrice2 = Extensions.getDoubleColumn(cursor, "sell_price2")
                    item.storeId = Extensions.getLongColumn(cursor, Product.store_id_column)
                    item.imageName = Extensions.getStringColumn(cursor, Product.image_column)
                    // Sku names are appended only when the premium advanced-product feature is on
                    // and the row itself is advanced.
                    if (isAdvanced && Extensions.getIntColumn(cursor, "is_advanced_product") == 1) {
                        val items = Product.getSkuNames(item.productId)
                        for (sku in items) {
                            item.tagsText += " $sku"
                        }
                    }
                    // Only the name and price sorts fill stock here, taking the last stock row
                    // whose startId matches. Other sorts leave unitPrice null, and rows then fetch
                    // their stock as they bind.
                    if (query.contains(sortByNameKey) || query.contains(sortByPriceKey)) {
                        var model = Records.Summary()
                        for (stock in allStockList) {
                            if (stock.startId == item.productId) model = stock
                        }
                        item.unitPrice = model.rest
                        item.discountValue = model.balance
                        // With ratio 0 the value is the unit stock; otherwise 2 units and 6 sub
                        // units at ratio 12, for example, give 2 + 6 / 12 = 2.5.
                        if (item.ratio == 0.0)
                            item.calculatedPrice = item.unitPrice
                        else
                            item.calculatedPrice = item.unitPrice!! + (item.discountValue!! / item.ratio)
                        if (item.calculatedPrice == null) item.calculatedPrice = 0.0
                    }
                    try {
                        allItems.add(item)
                    } catch (e: Exception) {

                    }
                    // The expire-date sort fetches the expiring items once per load. For each
                    // product it keeps the earliest parsed expiry with its date text, plus the lot
                    // number for date-mode entries.
                    if (query.contains(sortByStockKey)) {

                        if (expiries == null) expiries = Product.expiringItems
                        val itemExpiries = ArrayList<Records.InOut>()
                        for (model in expiries) {
                            if (model.productId == item.productId) itemExpiries.add(model)
                        }
                        for (model in itemExpiries) {
                            val time = AppUtils.parseTimeToLong(model.expiryDate)
                            if (time < item.expireTime) {
                                item.expireTime = time
                                item.expireNote =
                                    getString(R.string.expire_date1) + " : " + model.expiryDate
                                if (model.expiryDateType == MyDateView.modeDate)
                                    item.expireNote += " (" + Extensions.removeSpaces(
                                        model.lotNumber
                                    ) + ")"
                            }
                            // An item that has expiry records but no parsed time below
                            // Long.MAX_VALUE gets 0, so it sorts first.
                            if (item.expireTime == Long.MAX_VALUE) item.expireTime = 0
                        }
                    }
                }
                cursor.close()
                // Group and name sorts are ascending by text, the price sort is descending by
                // calculatedPrice, and the expire-date sort is ascending by expireTime.
                if (query.contains(sortByGroupKey)) {
                    try {
                        Collections.sort(
                            allItems
                        ) { o1: ProductItem, o2: ProductItem -> o1.mainGroupName.compareTo(o2.mainGroupName) }
                    } catch (e: Exception) {

                    }
                } else if (query.contains(sortByNameKey)) {
                    try {
                        Collections.sort(allItems) { o1: ProductItem, o2: ProductItem ->
                            o1.productName.compareTo(o2.productName)
                        }
                    } catch (e: Exception) {

                    }
                } else if (query.contains(sortByPriceKey)) {
                    // compareValues puts null before any number, so the swapped arguments give the
                    // highest value first and null last.
                    try {
                        Collections.sort(allItems) { o1: ProductItem, o2: ProductItem ->
                            compareValues(o2.calculatedPrice, o1.calculatedPrice)
                        }
                    } catch (e: Exception) {

                    }
                } else if (query.contains(sortByStockKey)) {
                    Collections.sort(allItems) { o1: ProductItem, o2: ProductItem ->
                        o1.expireTime.compareTo(o2.expireTime)
                    }
                }
            }, {
                // After the background work, the completion resets visibleItems to the full list,
                // writes the group summary and applies the store filter; when the bar holds text,
                // applySearch then narrows by group, tags or text.
                visibleItems.clear()
                visibleItems.addAll(allItems)
                adapter.notifyDataSetChanged()
                applyGroupFilter()
                applyStoreFilter()
                updateStatusBar()
                swipeRefresh.isRefreshing = false
                // The generic empty state is set first and replaced by the "no product" state when
                // nothing was loaded.
                recyclerView.showEmptyState(R.drawable.empty_calculator_5, R.string.the_list_is_empty)
                if (allItems.size == 0)
                    recyclerView.showEmptyState(
                        R.drawable.empty_file_zoom_21,
                        R.string.there_is_no_product
                    )
                // The flag is cleared before applySearch, which would otherwise stop at its first
                // isBottomShown check.
                isBottomShown = false
                if (searchBar.text.length > 0)
                    applySearch()
            }
        )
    }

    fun checkExpiredInventory() {
        // For admins only, this computes the alert counts in the background and adds a warnings
        // button, which stays hidden when both counts are 0 or less. Every call adds another
        // button.
        if (!MarketerPermissions.isAdmin) return
        // An ActivityReportRoot instance is created only to run calculateAlertCounts; the counts
        // are then read as static members of that class.
        val reportRoot = ActivityReportRoot()
        BackgroundTask2(
            this, {
                reportRoot.calculateAlertCounts()
            }, {
                val expiredCount = ActivityReportRoot.expiringSoonCount
                val lowInventoryCount = ActivityReportRoot.lowInventoryCount
                val alertBtn = searchBar.addActionButton(R.string.warnings, null)
                if (lowInventoryCount <= 0L && expiredCount <= 0L) {
                    alertBtn.visibility = View.GONE
                    alertBtn.isEnabled = false
                } else {
                    alertBtn.setOnClickListener {
                        val view = layoutInflater.inflate(R.layout.view_pop_holder_layout, null)
                        val dialog = PopUps.createDialog(self, view)
                        if (!isFinishing) dialog.show()
                        view.findViewById<TextView>(R.id.text_pop_title).text = getText(R.string.warnings)
                        val layout = view.findViewById<LinearLayout>(R.id.main_linear_layout_pop_confirm_advance_filter)
                        // The dialog lists only the kinds with a nonzero count, and both rows open
                        // ActivityReportRoot.
                        if (expiredCount > 0L) {
                            AppUtils.addRowView(
                                self,
                                layout,
                                getString(R.string.expired_products),
                                getString(R.string.icon_business)
                            ) {
                                dialog.dismiss()
                                startActivity(Intent(self, ActivityReportRoot::class.java))
                            }
                        }
                        if (lowInventoryCount > 0L) {
                            AppUtils.addRowView(
                                self,
                                layout,
                                getString(R.string.low_inventory_products),
                                getString(R.string.icon_business)
                            ) {
                                dialog.dismiss()
                                startActivity(Intent(self, ActivityReportRoot::class.java))
                            }
                        }
                        AppUtils.applyFontsToViews(view as ViewGroup)
                    }
                    alertBtn.isEnabled = true
                    alertBtn.visibility = View.VISIBLE
                    alertBtn.setValueToShow(" ")
                }
            }
        )
    }

    /**
     * Clears the group, sub group, tags and stores and unlocks the search bar, but leaves the
     * bar's text. With refresh true it reloads through onResume.
     */
    fun resetFilters(refresh: Boolean) {
        groupId = 0
        subGroupId = 0
        selectedTags.clear()
        selectedStores.clear()
        searchBar.setEnable(true)
        if (refresh) onResume()
    }

    /**
     * Each choice saves a query or sort key, clears the bar, drops the filters and reloads. Newest
     * and oldest save SQL ordered by Product.sortColumn; the others save a key.
     */
    fun showSortDialog() {
        val view = layoutInflater.inflate(R.layout.view_pop_holder_layout, null)
        val dialog = PopUps.createDialog(this, view)
        if (!isFinishing) dialog.show()
        view.findViewById<TextView>(R.id.text_pop_title).setText(getText(R.string.sort))
        val layout = view.findViewById<LinearLayout>(R.id.main_linear_layout_pop_confirm_advance_filter)
        AppUtils.addRowView(
            self,
            layout,
            getString(R.string.newest),
            getString(R.string.sort_by)
        ) {
            setProductQuery(
                "SELECT * FROM product where remove = 0  ORDER BY ${Product.sortColumn} desc;"
            )
            setSearchText("")
            resetFilters(false)
            reloadProducts()
            dialog.dismiss()
        }
        AppUtils.addRowView(
            self,
            layout,
            getString(R.string.oldest),
            getString(R.string.sort_by)
        ) {

            setProductQuery(
                "SELECT * FROM product where remove = 0  ORDER BY ${Product.sortColumn} asc;"
            )
            setSearchText("")
            resetFilters(false)
            reloadProducts()
            dialog.dismiss()
        }
        AppUtils.addRowView(
            self,
            layout,
            getString(R.string.group),
            getString(R.string.sort)
        ) {

            setProductQuery(sortByGroupKey)
            setSearchText("")
            resetFilters(false)
            reloadProducts()
            dialog.dismiss()
        }
        AppUtils.addRowView(
            self,
            layout,
            getString(R.string.name_),
            getString(R.string.sort_by2)
        ) {

            setProductQuery(sortByNameKey)
            setSearchText("")
            resetFilters(false)
            reloadProducts()
            dialog.dismiss()
        }
        AppUtils.addRowView(
            self,
            layout,
            getString(R.string.price),
            getString(R.string.sort_by2)
        ) {

            setProductQuery(sortByPriceKey)
            setSearchText("")
            resetFilters(false)
            reloadProducts()
            dialog.dismiss()
        }
        AppUtils.addRowView(
            self,
            layout,
            getString(R.string.expire_date1),
            getString(R.string.sort_by3)
        ) {

            setProductQuery(sortByStockKey)
            setSearchText("")
            resetFilters(false)
            reloadProducts()
            dialog.dismiss()
        }
        AppUtils.applyFontsToViews(view as ViewGroup)
    }

    /**
     * Shows the number of visible items and, for the name and price sorts only, the sum of their
     * stock. The bar is hidden when the preference is off or the list is empty.
     */
    fun updateStatusBar() {
        val isEnabled = SupermarketApp.preferences.getBoolean("showStatusBar", true)
        if (!isEnabled) {
            findViewById<View>(R.id.status_bar_activity_list_products).visibility = View.GONE
            return
        }
        val count = visibleItems.size.toLong()
        if (count == 0L)
            findViewById<View>(R.id.status_bar_activity_list_products).visibility = View.GONE
        else
            findViewById<View>(R.id.status_bar_activity_list_products).visibility = View.VISIBLE
        val sumView = findViewById<TextView>(R.id.sum_text_view_activity_list_all_contact)
        val sizeView = findViewById<TextView>(R.id.size_text_view_activity_list_all_contact)
        // True only when the saved query is exactly the name or price key, the two sorts that fill
        // unitPrice for every item at load.
        val priceBuild =
            !(buildProductQuery() != sortByNameKey && buildProductQuery() != sortByPriceKey)
        if (!priceBuild) findViewById<View>(R.id.sum_layout_activity_list_products).visibility =
            View.GONE
        else {
            var sum = 0.0
            for (item in visibleItems) {
                if (item.unitPrice == null) continue
                var unitPrice = item.unitPrice!!
                // For a ratio product with positive sub-unit stock, the unit stock and the
                // sub-unit stock divided by ratio are passed to AppUtils.applyDiscount.
                if (item.ratio != 0.0 && item.discountValue!! > 0.0)
                    if (AppUtils.divideDoubles(item.discountValue!!, item.ratio) > 0.0)
                        unitPrice = AppUtils.applyDiscount(
                            unitPrice,
                            AppUtils.divideDoubles(item.discountValue!!, item.ratio)
                        )
                // Items with zero or negative stock add nothing, so negative stock never lowers
                // the sum.
                if (unitPrice <= 0) continue
                sum += unitPrice

            }
            findViewById<View>(R.id.sum_layout_activity_list_products).visibility =
                View.VISIBLE
            sumView.text =
                Html.fromHtml(
                    "${getString(R.string.sum)} ${PriceFormatter.formatSigned(sum)} ${getString(R.string.currency_unit)}"
                )

        }
        sizeView.text =
            Html.fromHtml(
                getString(R.string.count) + " " + AppUtils.formatNumberText("" + count) + " " + getString(R.string.pcs)
            )
        // The count and sum blink on every update.
        val blink = AnimationUtils.loadAnimation(self, R.anim.anim_blinking)
        sizeView.startAnimation(blink)
        sumView.startAnimation(blink)
    }

    /**
     * Returns the saved query or, when none is saved, SQL for products with remove = 0, newest
     * first by Product.sortColumn.
     */
    fun buildProductQuery(): String {
        var query = "SELECT * FROM product WHERE remove = 0  order by ${Product.sortColumn} desc;"
        query = SettingTable.getLargeString("product_list_query", query)

        return query
    }


    companion object {
        /**
         * For each space-separated word, counts its occurrences in main that start at index 1 or
         * later, at 2 points each; a match at index 0 does not count. For example, main "tea tea"
         * with word "tea" matches only at 4, giving 2. main must not be null.
         */
        fun score(main: String?, subString: String): Int {
            val words = subString.split(" ").toTypedArray()
            var result = 0
            for (s in words) {
                val length = main!!.length
                // i runs from 1 to length - 1, and the length check keeps substring within the
                // string.
                for (i in 1..<length) {
                    if (main.length >= i + s.length) if (main.substring(
                            i,
                            i + s.length
                        ) == s
                    ) result += 2
                }
            }
            return result
        }
    }
}
