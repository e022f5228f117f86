/*
 * Builds a form that collects an order's title, person, description, date-time, product choice and
 * display flags, then hands them as intent extras to ActivityCatalog and closes itself. A positive
 * "orderr_id" extra puts the screen in edit mode, which checks the edit permission and fills the
 * fields from the orderr row; otherwise it checks the add permission. Products are either all
 * products (the default), the entries of a chosen catalog, or a hand-picked list. The current
 * picks live in the companion object, which is reset on each onCreate.
 */
package ir.zallemex.supermarket.order

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.rey.material.widget.CheckBox

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.order.catalog.ActivityCatalog
import ir.zallemex.supermarket.order.catalog.CatalogTable
import ir.zallemex.supermarket.person.person.Person

import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyBtn
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect

class ActivityStartCatalog : ActivityRoot() {
    /**
     * Zero means a new order; it is only set from the intent extra in onCreate.
     */
    var orderId: Long = 0
        private set
    /**
     * Stays 0 until a person is picked or loaded from an existing order, and is sent to
     * ActivityCatalog as is.
     */
    var personId: Long = 0
    lateinit var edtProducts: FormFieldView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)

        // A missing extra gives 0, so the screen opens in add mode.
        orderId = intent.getLongExtra("orderr_id", 0L)
        this.isEdit = orderId > 0

        setPageTitle("\u0634\u0631\u0648\u0639 \u0633\u0641\u0627\u0631\u0634")
        if(this.isEdit){
            setPageTitle("\u0648\u06cc\u0631\u0627\u06cc\u0634 \u0633\u0641\u0627\u0631\u0634")
        }
        // The companion list is static, so it is replaced here to drop picks left over from an
        // earlier screen.
        selectedProducts = arrayListOf()

        val llMain = findViewById<LinearLayout>(R.id.llMain)

        if (this.isEdit) {
            // Editing checks the permission against this order's id, while adding checks it with
            // id 0.
            if (MarketerPermissions.isDenied(MarketerPermissions.editOrderPermission, orderId)) {
                this.showErrorAndFinish()
            }
        } else {
            if (MarketerPermissions.isDenied(MarketerPermissions.addOrderPermission, 0L)) {
                this.showErrorAndFinish()
            }
        }

        // ------------------------------------------------------------------------------------------------

        val edtTitle = MyEditText(
            this,
            llMain,
            label = getString(R.string.title) + Extensions.hintSuffix(" (" + this.getString(R.string.required) + ")")
        )
        val edtPerson = FormFieldView(
            rootActivity,
            llMain,
            label = getString(R.string.person) + Extensions.hintSuffix(" (" + this.getString(R.string.required) + ")")
        )
        edtPerson.setOnClickListener {
            ActivitySelectList.startSelectionWithIntent(rootActivity, "person") { selectedPersonId ->
                personId = selectedPersonId
                edtPerson.textContent = Person.getName(personId)
            }
        }

        val edtInfo = MyEditText(
            this,
            llMain,
            label = getString(R.string.description) + Extensions.hintSuffix(" (" + this.getString(R.string.required) + ")")
        )

        val edtDateTime = MyDateView(
            this,
            llMain,
            hintDescText = getString(R.string.order_datetime),
            mode = MyDateView.modeDateTime,
            dateTimeToShow = AppUtils.currentDateTime()
        )

        // ------------------------------------------------ products selection
        val llCatalog = LinearLayout(this)
        llCatalog.orientation = LinearLayout.HORIZONTAL
        llMain.addView(llCatalog)

        MyBtn(this, llCatalog, text = getString(R.string.catalog), style = MyBtn.typeOutlined){

            ActivitySelectList.startSelectionWithIntent(rootActivity, "catalog") { catalogId ->
                selectedProducts.clear()

                // Catalog content is a "#"-separated string, and empty pieces are skipped, so
                // "a#b#" gives two entries. A null content becomes "" and yields no entries.
                for(productStr in CatalogTable.instance.getContent(catalogId).orEmpty().split("#")) {
                    if(productStr.isNotEmpty()) {
                        selectedProducts.add(productStr)
                    }
                }
                // A catalog choice replaces the "all products" mode with the loaded list, and the
                // field shows its formatted count.
                chkProducts.setCheckedImmediately(false)
                edtProducts.setTextAsHtml("${PriceFormatter.formatNumber(selectedProducts.size)} ${this.getString(R.string.item)}")
            }
        }

        (ViewFactory.createTextView(this, llCatalog, getString(R.string.byCatalog), gravity = Gravity.CENTER)
            .layoutParams as LinearLayout.LayoutParams).weight = 1F

        // checkbox for selecting or removing check
        // check means that all the products are selected
        chkProducts = ViewFactory.createCheckBox(this, llCatalog, getString(R.string.all_products), true, getColorCompat(R.color.red)).apply {
            (this.layoutParams as LinearLayout.LayoutParams).width = LinearLayout.LayoutParams.WRAP_CONTENT
        }

        edtProducts = FormFieldView(rootActivity, llMain, label = getString(R.string.product_selection))

        chkProductsByInventory = ViewFactory.createCheckBox(this, llMain, getString(R.string.products_by_inventory), true, getColorCompat(R.color.red))

        // Checked means all products, so the hand-picked field is hidden and the by-inventory
        // option is shown. Unchecking swaps the two.
        chkProducts.setOnCheckedChangeListener { _, b ->
            edtProducts.visibility = if (b) View.GONE else View.VISIBLE
            chkProductsByInventory.visibility = if (!b) View.GONE else View.VISIBLE
        }
        chkProducts.setCheckedImmediately(true)

        edtProducts.setOnClickListener {
            // The picker opens with the current list, and its result replaces that list entirely.
            ActivityProductSelect.startProductSelection(this, selectedProducts = selectedProducts) { products: ArrayList<String> ->
                selectedProducts.clear()
                selectedProducts.addAll(products)
                edtProducts.setTextAsHtml("${PriceFormatter.formatNumber(products.size)} ${this.getString(R.string.item)}")
            }
        }

        val chkShowInventory = ViewFactory.createCheckBox(this, llMain, "\u0646\u0645\u0627\u06cc\u0634 \u0645\u0648\u062c\u0648\u062f\u06cc", textColor = getColorCompat(R.color.red))
        val chkShowBuyPrice = ViewFactory.createCheckBox(this, llMain, "\u0646\u0645\u0627\u06cc\u0634 \u0642\u06cc\u0645\u062a \u062e\u0631\u06cc\u062f", textColor = getColorCompat(R.color.red))

        // Non-admins get both flags forced off and hidden, so the "inventory" and "buy_price"
        // extras are always false for them.
        if (!MarketerPermissions.isAdmin()) {
            chkShowInventory.setCheckedImmediately(false)
            chkShowInventory.visibility = View.GONE
            chkShowBuyPrice.setCheckedImmediately(false)
            chkShowBuyPrice.visibility = View.GONE
        }
        // ------------------------------------------------ products selection end

        // if order is editing, show the values
        if (this.isEdit) {
            // orderId is a Long, so only digits reach the query text.
            val orders = SupermarketApp.database.rawQuery("SELECT * FROM orderr where orderr_id = $orderId", null)
            // Each row overwrites the fields, so the last row wins. With no row, the fields keep
            // their defaults and personId stays 0.
            while (orders.moveToNext()) {
                edtTitle.setText(Extensions.getStringColumn(orders, "title"))
                edtInfo.setText(Extensions.getStringColumn(orders, OrderTable.instance.infoColumn))
                edtDateTime.setText(Extensions.getStringColumn(orders, OrderTable.instance.dateTimeColumn))
                personId = Extensions.getLongColumn(orders, "person_id")
                edtPerson.textContent = Person.getName(personId)
            }
            orders.close()
        }

        val llIconTexts = LinearLayout(this)
        llIconTexts.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        llMain.addView(llIconTexts)


        val ivLock = ViewFactory.createTextView(this, llIconTexts, getString(R.string.lock))
        ivLock.tag = "icon"

        val chkLock = ViewFactory.createCheckBox(this, llIconTexts, "\u0642\u0641\u0644 \u0635\u0641\u062d\u0647", false, getColorCompat(R.color.red))
        // The listener only swaps the text of the neighbouring label between the lock and unlock
        // strings.
        chkLock.setOnCheckedChangeListener {_, b ->
            if(b) ivLock.text = getString(R.string.lock)
            if(!b) ivLock.text = getString(R.string.unlock)
        }
        // Set after the listener is attached, so the page starts locked and the label matches.
        chkLock.isChecked = true

        if(!this.isEdit) {
            ViewFactory.createTextView(this, llMain, getString(R.string.look_recomendation))
        }

        // Space
        ViewFactory.createTextView(this, llMain, "")
        // Submit
        MyBtn(this, llMain, text = getString(R.string.register)) {

            // Only an empty hand-picked or catalog list blocks submission. In "all products" mode
            // the list is not checked, and no other field is validated here.
            if(!chkProducts.isChecked && selectedProducts.size == 0) {
                AppUtils.showMessage(this@ActivityStartCatalog, getString(R.string.no_item_exists_in_catalog))
                return@MyBtn Unit
            }

            // Every form value travels as an extra. The description and date-time use the column
            // names from OrderTable as keys, and the product choice stays in the companion object.
            val intent = Intent(this, ActivityCatalog::class.java)
                .putExtra("person_id", personId)
                .putExtra("title", edtTitle.getString())
                .putExtra(OrderTable.instance.infoColumn, edtInfo.getString())
                .putExtra(OrderTable.instance.dateTimeColumn, edtDateTime.getString())
                .putExtra("lock", chkLock.isChecked)
                .putExtra("inventory", chkShowInventory.isChecked)
                .putExtra("buy_price", chkShowBuyPrice.isChecked)

            // The order id is added only when editing, so a missing "orderr_id" extra marks a new
            // order.
            if(this.isEdit) intent.putExtra("orderr_id", orderId)

            this.startActivity(intent)
            // The form is finished so that going back from ActivityCatalog does not return to it.
            this.finish()
        }
    }

    /**
     * These are static and lateinit, so reading them before any onCreate of this screen throws.
     * Every instance of this screen shares and overwrites them.
     */
    companion object ProductSelection {
        lateinit var chkProducts: CheckBox
        lateinit var chkProductsByInventory: CheckBox
        lateinit var selectedProducts: ArrayList<String>
    }

    /**
     * Swipe refresh is turned off on each resume, not just once in onCreate.
     */
    override fun onResume() {
        super.onResume()

        this.disableSwipeRefresh()
    }
}
