/*
 * Keeps the product fields plus the group ids, tag ids and variable attribute ids in memory; the
 * category and attribute pickers replace these through callbacks. onCreate checks the free limit
 * and treats a positive product_id extra as edit mode. In that mode it fills the fields and lists
 * from the product row. save checks the name, the duplicate-name warning and the tax, and turns
 * the lists into '#'-prefixed strings. It then either updates the row, or inserts a new one
 * flagged advanced and opens the SKU list for its id.
 */
package ir.zallemex.supermarket.product.product

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.category.ActivityChooseCategory
import ir.zallemex.supermarket.product.category.ProductCategory
import ir.zallemex.supermarket.product.product.attributes.AttributeTable
import ir.zallemex.supermarket.product.product.sku.ActivitySKUList
import tools.DB.DB
import tools.DB.KeyValue
import tools.PopUps
import tools.activity.buy.PremiumManager
import tools.activity.ActivityRoot
import tools.my_selector.other.ActivitySelectList

/**
 * Adds or edits an advanced product: a product (is_advanced_product = 1) whose stock, prices and
 * barcodes live in its SKUs. The product row holds the shared fields (name, code, unit, category
 * and tags, notes, tax, alerts, online text, and its variables: the attributes its SKUs choose a
 * value of, stored "#id#id"); the SKUs are added from the SKU list, which opens
 * after a new product is saved. Extra "product_id" (Long) edits that product; the result extra
 * "product_id" is "product<id>", as for a simple product.
 */
class ActivityAddOrEditProductAdvanced : ActivityRoot() {

    /**
     * Read from the extra. On add, save replaces it with a generated id before the insert and the
     * SKU list use it.
     */
    private var productId = 0L
    private var mainGroupId = 0L
    private var subGroupId = 0L
    private val selectedTags = ArrayList<Long>()
    private val variables = ArrayList<Long>()
    /**
     * True until the first taken-name warning, so that warning shows at most once per screen.
     */
    private var checkName = true

    private lateinit var edtName: EditText
    private lateinit var edtCode: EditText
    private lateinit var edtUnit: EditText
    private lateinit var edtInfo: EditText
    private lateinit var edtInvoiceInfo: EditText
    private lateinit var edtTax: EditText
    private lateinit var edtMinInventory: EditText
    private lateinit var edtMinExpire: EditText
    private lateinit var edtOnlineInfo: EditText
    private lateinit var txtGroup: TextView
    private lateinit var txtVariables: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_or_edit_product_advanced)
        // The free limit of the simple product form holds here too.
        if (!PremiumManager.isPremiumLocal && !PremiumManager.isPremiumServer && Product.allProductIds.size >= 5) {
            PopUps.showProPopUp(this)
            finish()
            return
        }
        productId = intent.getLongExtra("product_id", 0L)
        // Edit mode is a product id passed in, as in the simple product form.
        fingerprintPending = productId > 0
        updateTitle(getString(if (fingerprintPending) R.string.add_product_submit_text else R.string.title_activity_add_product))

        edtName = findViewById(R.id.edtName)
        edtCode = findViewById(R.id.edtCode)
        edtUnit = findViewById(R.id.edtUnit)
        edtInfo = findViewById(R.id.edtInfo)
        edtInvoiceInfo = findViewById(R.id.edtInvoiceInfo)
        edtTax = findViewById(R.id.edtTax)
        edtMinInventory = findViewById(R.id.edtMinInventory)
        edtMinExpire = findViewById(R.id.edtMinExpire)
        edtOnlineInfo = findViewById(R.id.edtOnlineInfo)
        txtGroup = findViewById(R.id.txtGroup)

        txtGroup.setOnClickListener {
            var tags = ""
            // Prepends, so tags [3, 7] become "#7#3", the same form that save writes.
            for (tag in selectedTags) tags = "#$tag$tags"
            // The callback replaces the main group, sub group and tags together, then refreshes
            // the label.
            ActivityChooseCategory.launch(this, productId, mainGroupId, subGroupId, tags, true) { main, sub, tagIds ->
                mainGroupId = main
                subGroupId = sub
                selectedTags.clear()
                selectedTags.addAll(tagIds)
                updateGroupText()
            }
        }
        txtVariables = findViewById(R.id.txtVariables)
        txtVariables.setOnClickListener {
            // A copy is passed, so the picker never holds the list that this screen clears in the
            // callback.
            ActivitySelectList.startSelection(this, "sku_attribute", selected = ArrayList(variables)) { ids ->
                variables.clear()
                variables.addAll(ids)
                updateVariablesText()
            }
        }
        val btnSkus = findViewById<TextView>(R.id.btnSkuList)
        // Hidden on add, because a new product has no id for its SKUs until save, which then opens
        // the list itself.
        btnSkus.visibility = if (fingerprintPending) View.VISIBLE else View.GONE
        btnSkus.setOnClickListener { openSkuList() }
        findViewById<View>(R.id.btnSave).setOnClickListener { save() }

        // Loads before the labels are refreshed, so they show the stored groups and variables.
        if (fingerprintPending) loadProduct()
        updateGroupText()
        updateVariablesText()
    }

    private fun loadProduct() {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM product WHERE product_id = ?", arrayOf("" + productId)
        )
        if (cursor.moveToFirst()) {
            // A null value reads as empty text, so numeric columns that fail to parse below fall
            // back to 0.
            fun text(column: String): String = cursor.getString(cursor.getColumnIndexOrThrow(column)) ?: ""
            edtName.setText(text("name"))
            edtCode.setText(text("product_code"))
            edtUnit.setText(text("unit"))
            edtInfo.setText(text("info"))
            edtInvoiceInfo.setText(text("invoice_info"))
            edtTax.setText(text("tax"))
            edtMinInventory.setText(text("min_inventory"))
            edtMinExpire.setText(text("min_expire"))
            edtOnlineInfo.setText(text("online_info"))
            mainGroupId = text("main_group").toLongOrNull() ?: 0L
            subGroupId = text("sub_group").toLongOrNull() ?: 0L
            // Tags are stored as "#id#id"; empty pieces are skipped.
            for (tag in text("tags").split("#")) {
                // For "#7#3" the split gives "", "7" and "3"; the empty piece and any non-numeric
                // or non-positive piece are dropped.
                val id = tag.toLongOrNull() ?: 0L
                if (id > 0) selectedTags.add(id)
            }
            variables.addAll(Product.getVariableIds(productId))
        }
        cursor.close()
    }

    private fun updateGroupText() {
        var tags = ""
        // Tag names come out in reverse list order, each with a '#' in front and two spaces after.
        for (id in selectedTags) tags = "#${ProductCategory.getCategoryName(id)}  $tags"
        // The placeholder shows only while there is no main group and no tag, so a sub group alone
        // still shows it.
        txtGroup.text = if (mainGroupId == 0L && selectedTags.isEmpty()) getString(R.string.category)
        else "${ProductCategory.getCategoryName(mainGroupId)} - ${ProductCategory.getCategoryName(subGroupId)} $tags"
    }

    private fun updateVariablesText() {
        txtVariables.text = if (variables.isEmpty()) getString(R.string.variants)
        else variables.joinToString(" - ") { AttributeTable.getAttributeName(it) }
    }

    private fun save() {
        val name = edtName.text.toString().trim()
        if (name.isEmpty()) {
            edtName.error = getString(R.string.na_enter_product_name_error)
            return
        }
        if (checkName && Product.isProductNameTaken(name, productId)) {
            // Warned once; a second save goes through with the same name.
            checkName = false
            Toast.makeText(this, R.string.product_name_taken_lc, Toast.LENGTH_LONG).show()
            return
        }
        // Text that is not a number counts as 0 and passes; 100 or more is refused.
        if ((edtTax.text.toString().toDoubleOrNull() ?: 0.0) >= 100) {
            edtTax.error = getString(R.string.discount_percent_must_be_lower_than_x)
            return
        }
        var tags = ""
        for (tag in selectedTags) tags = "#$tag$tags"
        // Numeric fields are stored parsed, so "abc" in tax becomes "0.0" and a blank expiry
        // becomes "0". Variables become "#4#9" in selection order.
        val values = arrayListOf(
            KeyValue("name", name),
            KeyValue("product_code", edtCode.text.toString()),
            KeyValue("unit", edtUnit.text.toString()),
            KeyValue("info", edtInfo.text.toString()),
            KeyValue("invoice_info", edtInvoiceInfo.text.toString()),
            KeyValue("tax", "" + (edtTax.text.toString().toDoubleOrNull() ?: 0.0)),
            KeyValue("min_inventory", "" + (edtMinInventory.text.toString().toDoubleOrNull() ?: 0.0)),
            KeyValue("min_expire", "" + (edtMinExpire.text.toString().toLongOrNull() ?: 0L)),
            KeyValue("online_info", edtOnlineInfo.text.toString()),
            KeyValue("main_group", "" + mainGroupId),
            KeyValue("sub_group", "" + subGroupId),
            KeyValue("tags", tags),
            KeyValue("variables", variables.joinToString("") { "#$it" })
        )
        // Edit path: only the listed columns change, so the row keeps its id and its
        // is_advanced_product value.
        if (fingerprintPending) {
            DB.updateOneWhere("product", values, KeyValue("product_id", "" + productId), true)
            Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_SHORT).show()
            // The result id carries the "product" prefix, for example "product42".
            setResult(RESULT_OK, Intent().putExtra("product_id", "product$productId"))
            finish()
            return
        }
        // Stored in productId so that openSkuList below passes the new id.
        productId = DB.generateId("product")
        values.add(KeyValue("product_id", "" + productId))
        values.add(KeyValue("is_advanced_product", "1"))
        DB.insert("product", values, true)
        Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_SHORT).show()
        setResult(RESULT_OK, Intent().putExtra("product_id", "product$productId"))
        // A new advanced product has no SKU yet: its SKU list opens next.
        openSkuList()
        // The SKU list is started first, so finishing leaves it in front with the result already
        // set.
        finish()
    }

    private fun openSkuList() {
        startActivity(Intent(this, ActivitySKUList::class.java).putExtra("product_id", productId))
    }
}
