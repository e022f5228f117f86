/*
 * Builds the product list for an order, shows it in a pager and stores the chosen counts as JSON
 * in the orderr table. onCreate reads the intent extras and loads products either from the product
 * table or from the start screen's picked entries. It can also drop items that have no stock, then
 * copies the survivors into selectedItems for the pager and restores saved counts when editing.
 * saveOrder keeps counts above zero, merges saved items whose product is no longer listed, and
 * inserts or updates the order row. A locked order asks for authentication before it is saved or
 * left.
 */
package ir.zallemex.supermarket.order.catalog

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.order.ActivityStartCatalog
import ir.zallemex.supermarket.order.OrderTable
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.product.product.Product
import java.lang.reflect.Type
import tools.DB.DB
import tools.DB.KeyValue
import tools.DB.Records
import tools.Extensions
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyBtn
import com.google.gson.reflect.TypeToken

// Product catalog for building or editing an order.
class ActivityCatalog : ActivityRoot() {

    private var title: String? = null
    private var subtitle: String? = null
    private var description: String? = null
    /**
     * Falls back to 0 when the intent carries no person_id extra.
     */
    private var personId: Long   = 0
    /**
     * A value of 0 marks a new order, and onCreate replaces it with a generated id before anything
     * is saved.
     */
    private var orderId: Long    = 0
    /**
     * When true, both leaving the screen and saving are routed through requestAuthentication
     * first.
     */
    private var locked = false

    lateinit var sumView:          TextView
    lateinit var saveButton:       MyBtn
    lateinit var showOnlySelectedView:       TextView

    lateinit var adapter: ProductPagerAdapter
    lateinit var viewPager: ViewPager

    /**
     * Filled by addAll from products, so it holds the same ListStruct objects, and a count changed
     * through either list is seen by the other. Its size is the pager's page count.
     */
    val selectedItems    = ArrayList<ListStruct>()
    private       val products = ArrayList<ListStruct>()

    /**
     * Set once from the intent in onCreate; the private setter keeps it read-only outside this
     * class.
     */
    var inventoryMode: Boolean = false
        private set
    var buyPriceMode : Boolean = false
        private set
    /**
     * A locked order passes the back press on only after authentication. Otherwise a popup is
     * shown with finish() and saveOrder() as its callbacks, so leaving with or without saving is
     * up to the user.
     */
    override fun onBackPressed() {
        if(locked)
            requestAuthentication { super.onBackPressed() }
        else
            PopUps.showDefaultPopUp(self,getString(R.string.exchange_title),getString(R.string.exchange_save_desc),getString(R.string.save),getString(R.string.no_thanks),{finish()},null,{saveOrder()})
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        autoLoad = false
        setContentView(R.layout.activity_catalog)

        title        = intent.getStringExtra("title")
        subtitle     = intent.getStringExtra(OrderTable.dateTimeColumn)
        description  = intent.getStringExtra(OrderTable.infoColumn)
        personId   = intent.getLongExtra("person_id", 0)
        // The extra key follows the table's own orderr spelling.
        orderId    = intent.getLongExtra("orderr_id", 0)
        locked  = intent.getBooleanExtra("lock", false)
        inventoryMode = intent.getBooleanExtra("inventory", false)
        buyPriceMode  = intent.getBooleanExtra("buy_price", false)
        adapter      = ProductPagerAdapter(supportFragmentManager)
        viewPager    = findViewById(R.id.viewPager)
        sumView      = findViewById(R.id.textViewSum)
        saveButton   = findViewById(R.id.saveButtonSave)
        showOnlySelectedView   = findViewById(R.id.show_orders)

        viewPager.adapter = adapter

        // Editing an existing order keeps its id
        isEdit = orderId > 0

        // New order: generate an id
        if (!isEdit)
            // The fresh id has no row yet, so the lookup in saveOrder finds nothing and the first
            // save takes the insert branch.
            orderId = DB.generateId("orderr")

        saveButton.setText("ذخیره لیست")
        saveButton.setOnClickListener { onSaveClicked(it) }
        showOnlySelectedView.setOnClickListener {onShowSelectedClicked(it)  }
        // Load products
        if (ActivityStartCatalog.chkProducts.isChecked) {
            // Checked before the loop: partialLevel filters rows inside it, while the view-only
            // level leaves at once.
            val permission = MarketerPermissions.getPermissionLevel(MarketerPermissions.viewProduct)
            // A view-only level closes the screen here, before any product is loaded and before
            // the empty-list check.
            if(permission == MarketerPermissions.viewLevel) { finish(); return }
            val currentUser = SessionManager.getUserName()
            // Only rows with remove = 0 are read, newest first by Product.sortColumn in descending
            // order.
            val productCols = SupermarketApp.database.rawQuery(
                    "SELECT * FROM product where remove = 0 ORDER BY ${Product.sortColumn} desc;", null)
            while (productCols.moveToNext()) {
                // At the partial level only products inserted by the logged-in user are listed.
                if(permission == MarketerPermissions.partialLevel && Extensions.getStringColumn(productCols, Product.insertByUserColumn) != currentUser ) continue
                if(permission == MarketerPermissions.viewLevel) continue
                val listStruct = ListStruct()
                listStruct.product_id   = Extensions.getLongColumn(productCols, "product_id")
                listStruct.name        = Extensions.getStringColumn(productCols, "name")
                listStruct.selectedPriceColumName = "sell_price"
                listStruct.unit        = Extensions.getStringColumn(productCols, "unit")
                // fee is read from whichever column selectedPriceColumName names, here always
                // sell_price.
                listStruct.fee         = Extensions.getDoubleColumn(productCols, listStruct.selectedPriceColumName)
                listStruct.sub_unit     = Extensions.getStringColumn(productCols, "unit_sub")
                listStruct.invoice_info = Extensions.getStringColumn(productCols, "invoice_info")
                // A nonzero zarib marks a product that has a sub unit.
                listStruct.haveSubProduct = Extensions.getDoubleColumn(productCols, "zarib") != 0.0
                // Counts start at zero and are only filled from the saved order when editing.
                listStruct.count       = 0.0
                listStruct.tax         = Extensions.getDoubleColumn(productCols, "tax")
                products.add(listStruct)
            }
            productCols.close()
        } else {
            for (s in ActivityStartCatalog.selectedProducts) {
                // Entries containing sku are skipped. The rest carry a product prefix before the
                // id, so "product42" loads product 42, and a non-numeric remainder makes toLong
                // throw.
                if (s.contains("sku")) continue
                val p = Records.productById(s.replace("product", "").toLong())
                val listStruct = ListStruct()
                listStruct.product_id   = p.id
                listStruct.name        = p.name
                listStruct.selectedPriceColumName = "sell_price"
                listStruct.unit        = p.unit
                listStruct.fee         = p.sellPrice
                listStruct.sub_unit     = p.unitSub
                listStruct.invoice_info = p.invoiceInfo
                listStruct.haveSubProduct = p.zarib != 0.0
                listStruct.count       = 0.0
                listStruct.tax         = p.tax
                products.add(listStruct)
            }
        }

        // The stock filter runs only when the whole catalog is loaded and the inventory box is
        // also ticked.
        if(ActivityStartCatalog.chkProducts.isChecked && ActivityStartCatalog.chkProductsByInventory.isChecked) {
            val summaries = InventoryRepository.loadStockRows()
            // The loop walks a copy, because removing from the list being iterated would throw
            // ConcurrentModificationException.
            val pRemove = java.util.ArrayList(products)
            for(p : ListStruct in  pRemove) {
                val f0 = summaries.filter { it.id == p.product_id }
                if (f0.isNotEmpty()) {
                    val f1 = f0.first()
                    // Only products whose first stock row has rest above zero stay: rest 0 or -1
                    // removes the product, rest 2.5 keeps it.
                    if (f1.rest <= 0) {
                        products.remove(p)
                    }
                }
                else { // no stock row for this product
                    products.remove(p)
                }
            }
            pRemove.clear()
        }
        // Filled after filtering, so the pager shows exactly the remaining products.
        selectedItems.addAll(products)

        // An empty catalog reports an error on the current activity and closes the screen before
        // any saved content is read.
        if (products.isEmpty()) {
            ActivityRoot.runOnCurrentActivity { PopUps.showDefaultPopUp(it, getString(R.string.errorr_s), getString(R.string.factor_fail_empty)) }
            finish()
            return
        }

        // Saved counts are matched back by product_id. A saved item whose product is no longer
        // listed is kept as saved on the next save. If several saved items share a product_id, the
        // last one wins.
        if (isEdit) {
            // The runtime type for List<ListStruct> lets Gson build ListStruct elements rather
            // than untyped maps.
            val type: Type = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
            val items = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(OrderTable.getContent(orderId), type)
            for (p in products)
                for (item in items) {
                    if (p.product_id == item.product_id) {
                        p.count = item.count
                    }
                }
        }

        // Called once products and restored counts are in place, so the pager builds its pages
        // from the final list.
        adapter.notifyDataSetChanged()
    }

    fun saveOrder() {
        val products = ArrayList<ListStruct>()
        // Only listed items with a count above zero are stored, plus saved items whose product is
        // not listed. This local list shadows the field, so the clear at the end leaves the
        // catalog intact.
        for(p in this.products) if(p.count>0) products.add(p) // remove zero count items
        if (isEdit) {
            val type: Type = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
            val items = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(OrderTable.getContent(orderId), type)
            // Example: listed A with count 2 and B with count 0, and saved C whose product is
            // gone, store [A, C].
            for (item in items) if (this.products.none { it.product_id == item.product_id }) products.add(item)
        }

        // Only the filtered list is serialized; zero-count items of the catalog are left out of
        // the stored content.
        val content = Gson().toJson(products)

        val list = arrayListOf(
                KeyValue("title", "$title"),
                KeyValue(OrderTable.infoColumn, "$description"),
                KeyValue(OrderTable.dateTimeColumn, "$subtitle"),
                KeyValue("person_id", personId.toString()),
                KeyValue("content", content),
                KeyValue(OrderTable.dateTimeColumn, "$subtitle")
        )
        // An existing, non-removed row for this id decides between insert and update.
        val countId = SupermarketApp.database.rawQuery("SELECT * FROM orderr WHERE orderr_id = $orderId and remove = 0",null)
        if(countId.count ==0) { // insert order
            // orderr_id is added only on insert; on update it serves as the WHERE key instead.
            list.add(KeyValue("orderr_id", orderId.toString()))
            DB.insert("orderr", list, true)
        }
        else
            DB.updateOneWhere("orderr",list , KeyValue("orderr_id", orderId.toString()), true)
        countId.close()
        products.clear()
    }

    /**
     * In both branches the order is saved and then the screen finishes; a locked order waits for
     * authentication first.
     */
    private fun onSaveClicked(it: View) {
        if(locked)
            requestAuthentication { saveOrder() ; finish() }
        else
        {
            saveOrder() ; finish()
        }
    }
    /**
     * Builds a preview from the current counts only, without saving anything to the database.
     */
    private fun onShowSelectedClicked(it: View) {
        val products = ArrayList<ListStruct>()
        // Same zero-count filter as saveOrder, but saved items whose product is no longer listed
        // are not merged in.
        for(p in this.products) if(p.count>0) products.add(p)
        OrderTable.buildOrderView(this@ActivityCatalog,products)
    }

    /**
     * Pages track selectedItems: getCount returns its size, and each page is a ProductFragment
     * created from its position.
     */
    inner class ProductPagerAdapter(
            fm: FragmentManager
    ) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int = selectedItems.size
        override fun getItem(position: Int): Fragment = ProductFragment.newInstance(position)
    }
}
