/*
 * Creates or edits a pre-invoice for either a selected person or a buyer typed in by hand, then
 * saves its item rows as JSON in the pre_invoice table. onCreate builds the form, and when a
 * pre_invoice_id extra above 0 is passed, loadPreInvoice and a direct query restore the rows,
 * date, tax flag and buyer fields. updateTotal is the one place sum is computed; the ListMaker
 * callback, the tax check box, onResume and the save step all call it. onExitConfirmed validates,
 * writes on a background task, then offers follow-up screens. The companion functions build the
 * bottom sheet and delete flow, which take any Activity and act differently when it is an
 * ActivityInvoiceList.
 */
package ir.zallemex.supermarket.invoice.preInvoice

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView

import v0.SheetDialog

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rey.material.widget.CheckBox

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.ActivityInvoiceList
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.invoice.utils.PreInvoiceDao
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListMaker
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product

import com.google.gson.reflect.TypeToken

import tools.AppUtils
import tools.BackgroundTask2
import tools.CursorUtils
import tools.DB.DB
import tools.DB.KeyValue
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyBtn
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.TitleDescRow
import tools.custom_views.ViewFactory
import tools.my_selector.other.ActivitySelectList

class ActivityPreInvoiceMaker : ActivityRoot() {
    lateinit var lytAll: LinearLayout
    lateinit var listMaker: ListMaker
    lateinit var chkHaveTax: CheckBox
    lateinit var txtPersonName: FormFieldView
    lateinit var edtPersonName: MyEditText
    lateinit var edtPersonPhone: MyEditText
    lateinit var edtPersonAddress: MyEditText
    lateinit var chkRahgozar: CheckBox
    /**
     * 0 means no registered person is chosen; onExitConfirmed refuses to save in that state unless
     * chkRahgozar is checked.
     */
    var personId: Long = 0
    /**
     * 0 means not yet saved; any value above 0 makes onExitConfirmed update instead of insert.
     */
    var preInvoiceId: Long = 0
    /**
     * Rebuilt from zero on every updateTotal call and written to the "sum" column on save.
     */
    var sum: Double = 0.0
    lateinit var txtSumRows: TextView
    lateinit var txtDateTime: TextView
    /**
     * Shared by the date row and the sum row so both TitleDescRow tables use the same column
     * widths.
     */
    private val columnWidths = arrayListOf<Number>(40, 10, 40, 10)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_invoice_maker)

        // Both extras default to 0, which opens an empty new pre-invoice with no person chosen.
        personId = intent.getLongExtra("person_id", 0)
        preInvoiceId = intent.getLongExtra("pre_invoice_id", 0)
        setTitleResId(R.string.new_invoice)
        disableSwipeRefresh()
        lytAll = findViewById(R.id.lytAll)

        chkRahgozar = ViewFactory.createCheckBox(self, lytAll, getString(R.string.independently), false, 0, 0)
        // The picker opens unless both ids are above 0, so a saved pre-invoice for person 7
        // ignores taps, while a new one can switch buyers freely.
        txtPersonName = FormFieldView(self, lytAll, "", false, false, getString(R.string.client_name), 5000, 1, 0, 0) {
            /* when invoice is not saved yet, It's possible to change the person */
            if (!(preInvoiceId > 0 && personId > 0)){
                ActivitySelectList.launcher.startSelectionWithIntent(self, ActivitySelectList.launcher.typeBuyers, 0L, null, null) { selectedId ->
                    personId = selectedId
                    txtPersonName.setTextContent(Person.getName(personId))
                }
            }
        }

        edtPersonName = MyEditText(self, lytAll, "", getString(R.string.client_name), false, 0, 0 , 60, null, false, false, 0)
        edtPersonPhone = MyEditText(self, lytAll, "", getString(R.string.phone), false, 0, MyEditText.defaultInputType, 60, null, false, false, 0)
        edtPersonAddress = MyEditText(self, lytAll, "", getString(R.string.address), false, 0, 0, 60, null, false, false, 0)
        // The three typed-buyer fields start hidden in both branches; with a person given, the
        // check box is hidden too, so the buyer cannot be switched to typed mode.
        if (personId > 0){
            chkRahgozar.visibility = View.GONE
            edtPersonName.visibility = View.GONE
            edtPersonPhone.visibility = View.GONE
            edtPersonAddress.visibility = View.GONE
        } else {
            edtPersonName.visibility = View.GONE
            edtPersonPhone.visibility = View.GONE
            edtPersonAddress.visibility = View.GONE
            txtPersonName.visibility = View.VISIBLE
        }
        // Either toggle direction resets personId to 0 and clears the shown name, so a picked
        // person is never saved together with typed fields and unchecking means picking again.
        chkRahgozar.setOnCheckedChangeListener { _, checked ->
            if (checked){
                edtPersonName.visibility = View.VISIBLE
                edtPersonPhone.visibility = View.VISIBLE
                edtPersonAddress.visibility = View.VISIBLE
                txtPersonName.visibility = View.GONE
            } else {
                edtPersonName.visibility = View.GONE
                edtPersonPhone.visibility = View.GONE
                edtPersonAddress.visibility = View.GONE
                txtPersonName.visibility = View.VISIBLE
            }
            personId = 0
            txtPersonName.setTextAsHtml("")
        }

        txtPersonName.setTextContent(Person.getName(personId))

        // invoice info
        val personSection = CollapsibleLayout(self, lytAll, Gravity.NO_GRAVITY, 0f, getString(R.string.invoice_info) , false, false, null, 0, "")
        val lytPersonInfo = TableLayout(self)
        personSection.lytBody.addView(lytPersonInfo)

        txtDateTime = TitleDescRow(self, lytPersonInfo, getString(R.string.invoice_date), "", Gravity.RIGHT, columnWidths, null).txtDesc
        ViewFactory.applyZebraStripes(self, lytPersonInfo, false)

        // The dialog starts from the date text already shown; its button copies the MyDateView
        // string back into txtDateTime, and that text is only written to the database when the
        // pre-invoice is saved.
        personSection.setOnClickListener {
            val rootView = layoutInflater.inflate(R.layout.row_dialog_change_date_time, null)
            val dialogEditPerson = PopUps.createDialog(self, rootView)
            // Showing a dialog on a finishing activity is skipped.
            if (!isFinishing) {
                dialogEditPerson.show()
            }

            val lytAll = rootView.findViewById<LinearLayout>(R.id.lytAll)
            lytAll.gravity = Gravity.CENTER
            val txtTitr = rootView.findViewById<TextView>(R.id.txtTitr)
            txtTitr.text = getString(R.string.edit)

            val currentDateTime =  txtDateTime.text.toString()
            val dateField = MyDateView(self, lytAll, null, "",  getString(R.string.invoice_date),  currentDateTime, 0, MyDateView.modeNone, false, false)
            MyBtn(self, lytAll, 0, getString(R.string.date_time_label), 0, false, 0, 0f, 0f, 0, 0, null) {
                txtDateTime.text = dateField.string
                dialogEditPerson.dismiss()
            }
            AppUtils.instance.showDialogView(rootView as ViewGroup, false)
        }

        // list
        listMaker = ListMaker( self, lytAll, ListMaker.modeOther() ) {
            updateTotal()
        }

        // options
        val optionsSection = CollapsibleLayout(self, lytAll, Gravity.NO_GRAVITY, 0f, getString(R.string.options) , false, false, null, 0, "")
        chkHaveTax = ViewFactory.createCheckBox(self, optionsSection.lytBody, getString(R.string.have_tax), false, 0, 0)

        // cost
        val costSection = CollapsibleLayout(self, lytAll, Gravity.NO_GRAVITY, 0f, getString(R.string.cost) , false, false, null, 0, "")
        val lytRows = TableLayout(self)
        costSection.lytBody.addView(lytRows)
        // Animates rows being added to or removed from the cost table.
        lytRows.layoutTransition = LayoutTransition()

        // sum rows
        txtSumRows = TitleDescRow(self, lytRows, getString(R.string.cost_sum), "", Gravity.RIGHT, columnWidths, null).txtDesc

        // buttons
        findViewById<View>(R.id.lytBack).setOnClickListener {
            onExitConfirmed()
        }
        // Index 0 is passed because this screen is not the invoice list, so a delete from here
        // ends in deleteInvoice finishing this activity.
        bottomView.txtRight.setOnClickListener {
            showBottomSheet(self, 0, personId, preInvoiceId)
        }

        // update toolbar title
        updateTitle(getString(R.string.new_pre_invoice) + " " + getString(R.string.for_) + " " + Person.getName(personId))

        if (preInvoiceId > 0){
            // Loads rows, date and tax flag first; the query below then fills only the buyer
            // fields.
            loadPreInvoice()
            // update toolbar title
            setTitleResId(R.string.edit_pre_invoice)

            // Rows with remove other than 0 are excluded; if no row matches, personId keeps the
            // value from the intent extra.
            val cursor = SupermarketApp.database.rawQuery("SELECT * FROM pre_invoice WHERE pre_invoice_id = $preInvoiceId AND remove = 0", null)
            while (cursor.moveToNext()){
                personId = CursorUtils.getLong(cursor, "person_id")
                // A stored person_id of 0 marks a typed buyer, matching how onExitConfirmed writes
                // the row.
                if (personId == 0L){
                    chkRahgozar.visibility = View.VISIBLE
                    chkRahgozar.setCheckedImmediately(true)
                    edtPersonName.setText(CursorUtils.getString(cursor, "name"))
                    edtPersonPhone.setText(CursorUtils.getString(cursor, "phone"))
                    edtPersonAddress.setText(CursorUtils.getString(cursor, "address"))
                } else {
                    chkRahgozar.visibility = View.GONE
                    txtPersonName.setTextAsHtml(Person.getName(personId))
                }
            }
            cursor.close()
        } else {
            // A new pre-invoice starts at the current date label and hides the bottom action until
            // a first save gives it an id.
            txtDateTime.text = AppUtils.instance.dateTimeLabel
            bottomView.txtRight.visibility = View.GONE
        }

        // Attached only after loading, so restoring the tax flag inside loadPreInvoice does not go
        // through this listener.
        chkHaveTax.setOnCheckedChangeListener { _, _ ->
            listMaker.rebuildRows()
            updateTotal()
        }
    }

    override fun onExitConfirmed() {
        // A pre-invoice must have either a picked person or a typed name; each failed check shows
        // a popup and leaves without saving.
        if (!chkRahgozar.isChecked && personId == 0L){
            PopUps.showDefaultPopUp(self , getString(R.string.error) , getString(R.string.select_person))
            return
        }
        if (chkRahgozar.isChecked && edtPersonName.string.isEmpty()){
            PopUps.showDefaultPopUp(self , getString(R.string.error) , getString(R.string.enter_name))
            return
        }

        val dialogWait = AppUtils.instance.showWaitDialog(self, false)
        BackgroundTask2(this, {

            // With tax off, every row's tax is zeroed before serializing; loadPreInvoice later
            // refills tax from Product for rows whose product_id is above 0.
            if (!chkHaveTax.isChecked){
                listMaker.structs.forEach {
                    it.tax = 0.0
                }
            }

            // remove removed items
            val toRemoveItems = ArrayList<ListStruct>()
            // Iterates over a copy because removing from listMaker.structs while iterating it
            // directly would break the loop.
            toRemoveItems.addAll(listMaker.structs)
            toRemoveItems.forEach {
                if (it.is_remove)
                    listMaker.structs.remove(it)
            }

            // update {sum} before saving the record
            updateTotal()
            val gson = Gson()
            val keyValues = ArrayList<KeyValue>()
            // The JSON written here is what loadPreInvoice parses back into ListStruct objects.
            keyValues.add(KeyValue("content", gson.toJson(listMaker.structs)))
            // Typed mode stores person_id "0" with the typed fields; otherwise the three text
            // columns are written empty so the cursor branch in onCreate shows the picked person.
            if (chkRahgozar.isChecked){
                keyValues.add(KeyValue("person_id", "0"))
                keyValues.add(KeyValue("name", edtPersonName.string))
                keyValues.add(KeyValue("phone", edtPersonPhone.string))
                keyValues.add(KeyValue("address", edtPersonAddress.string))
            } else {
                keyValues.add(KeyValue("person_id", personId.toString()))
                keyValues.add(KeyValue("name", ""))
                keyValues.add(KeyValue("phone", ""))
                keyValues.add(KeyValue("address", ""))
            }
            keyValues.add(KeyValue("sum", sum.toString()))
            // Stored as "1" or "0"; loadPreInvoice reads it back through PreInvoiceDao.hasTax.
            keyValues.add(KeyValue("have_tax", if(chkHaveTax.isChecked) "1" else "0"))
            keyValues.add(KeyValue(PreInvoiceDao.dateTimeColumn, txtDateTime.text.toString()))
            if (preInvoiceId > 0){
                DB.instance.updateOneWhere("pre_invoice", keyValues, KeyValue("pre_invoice_id", preInvoiceId.toString()), true)
            } else {
                DB.instance.insert("pre_invoice", keyValues, true)
                // preInvoiceId is set from PreInvoiceDao.getInvoiceCount(), so any later save from
                // this screen takes the update branch.
                preInvoiceId = PreInvoiceDao.getInvoiceCount()
            }

        }, {
            // Runs after the background block; the bottom action is shown now that preInvoiceId is
            // set.
            AppUtils.instance.dismissSafely(dialogWait)
            bottomView.txtRight.visibility = View.VISIBLE
            showSaveOptions()
        })
    }

    /**
     * Options shown after the pre-invoice is saved
     **/
    fun showSaveOptions() {
        // The first lambda opens ActivityInvoiceSettings and the last opens ActivityInvoiceA4,
        // each carrying the saved preInvoiceId.
        PopUps.showDefaultPopUp(
            self, getString(R.string.return_page),
            getString(R.string.select_after_save),
            getString(R.string.edit_invoice),
            getString(R.string.return_page)
        , {
                val intent = Intent(self, ActivityInvoiceSettings::class.java)
                    .putExtra("pre_invoice_id", preInvoiceId)
                startActivity(intent)
        }, null, {
                val intentA4 = Intent(self, ActivityInvoiceA4::class.java)
                    .putExtra("pre_invoice_id", preInvoiceId)
                startActivity(intentA4)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles a product selection: ids starting with "product" are added straight away, while
        // "sku" ids open a second selection list.
        if (requestCode == Product.requestCode && resultCode == Activity.RESULT_OK) {
            val id = data?.extras?.getString("product_id")!!
            if (id.startsWith("product")) {
                listMaker.addItemFromCode(this, null, null, id)
            } else if (id.startsWith("sku")) {
                // Strips the prefix to get the parent, e.g. "sku12" gives "12", and the chosen
                // child is added back as "sku" followed by its id.
                val skuParent = id.replace("sku", "")
                ActivitySelectList.launcher.startSelectionWithIntent(self, "sku", 0L, skuParent, null) { selectedSkuId ->
                    listMaker.addItemFromCode(this, null, null, "sku$selectedSkuId")
                }
            }
        }
    }

    fun loadPreInvoice() {
        // Reads the stored JSON content, the date text and the tax flag for preInvoiceId.
        var contents = PreInvoiceDao.getContent(preInvoiceId)
        val info = PreInvoiceDao.getInvoiceInfo(preInvoiceId)
        txtDateTime.text = info
        chkHaveTax.setCheckedImmediately(PreInvoiceDao.hasTax(preInvoiceId))

        // A parameterized type token is needed because Gson cannot recover the ListStruct element
        // type of a generic List on its own.
        val typeToken = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
        listMaker.structs = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(contents, typeToken)
        listMaker.structs.forEach {
            // Rows linked to a product take the product's current tax, replacing zeros saved with
            // tax off; rows with product_id 0 or below keep their stored tax.
            if (it.product_id > 0){
                it.tax = Product.getTax(it.product_id)
            }
        }
        // Rows are rebuilt only after tax values are refreshed, so the rebuilt rows see the
        // updated values.
        listMaker.rebuildRows()
    }

    override fun onPause() {
        super.onPause()
        // Stops the scanner while the screen is not in front; onKeyDown can start it again.
        listMaker.scanner?.stop()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the title with the current person's name and recomputes the total when the
        // screen returns.
        updateTitleOnUi((getString(R.string.pre_invoice) + " " + getString(R.string.for_) + " " + Person.getName(personId)))
        updateTotal()
    }

    fun updateTotal(){
        sum = 0.0
        // Per row: off_percent above 0 overrides off with fee * off_percent / 100; tax applies to
        // fee minus off; the unit result times count is added. Example: fee 1000, off_percent 10
        // gives off 100, tax 9 gives (1000 - 100) * 9 / 100 = 81, unit 981, count 2 adds 1962.
        listMaker.structs.forEach {
            // Rows flagged is_remove never count toward the sum.
            if (it.is_remove) return@forEach
            var off = it.off
            if (it.off_percent > 0) {
                off = it.fee * it.off_percent / 100
            }
            var tax = 0.0
            if (chkHaveTax.isChecked && it.tax > 0){
                // tax = (fee - off) * tax / 100
                tax = (AppUtils.instance.addAmounts(it.fee, -off)) * it.tax / 100
            }
            val feeAfterOffAndTax = AppUtils.instance.addAmounts(it.fee, -off, tax)
            sum = AppUtils.instance.addAmounts(sum, (feeAfterOffAndTax) * it.count)
        }

        runOnUiThread {
            // The last branch is reached only if sum is NaN, since both comparisons are false for
            // NaN.
            if (sum >= 0){
                txtSumRows.text = Html.fromHtml(PriceFormatter.instance.formatPlain(sum) + " " + SupermarketApp.currency)
            } else if(sum < 0){
                txtSumRows.text = getString(R.string.invalid_amount)
            } else {
                txtSumRows.setHint(R.string.empty)
            }
        }
    }

    // Volume down starts the scanner
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        val scanner = listMaker.scanner
        // Volume down starts the ListMaker scanner and consumes the key only when the
        // isScanByKeyVolumeDown preference is on and a scanner exists; otherwise the key gets
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && SupermarketApp.getPreferences().getBoolean("isScanByKeyVolumeDown",false)) {
            if (scanner != null) {
                scanner.start()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        /**
         * Shows a confirmation popup; only its last lambda deletes, so cancelling leaves the
         * pre-invoice untouched.
         */
        fun showDeleteDialog(activity: Activity, index: Int, preInvoiceId: Long){
            PopUps.showDefaultPopUp(activity , activity.getString(R.string.delete_invoice),
                activity.getString(R.string.delete_invoice_message),
                activity.getString(R.string.delete),
                activity.getString(R.string.cancel), null, null){
               deleteInvoice(preInvoiceId, activity, index)
            }
        }

        private fun deleteInvoice(preInvoiceId: Long, activity: Activity, index: Int) {
            // After deleting through PreInvoiceDao, an ActivityInvoiceList drops the entry at
            // index and notifies its adapter, so index must match the adapter position; any other
            // activity is finished.
            PreInvoiceDao.deleteInvoice(preInvoiceId, true)
            AppUtils.instance.showMessage(activity , activity.getString(R.string.deleted))
            if (activity is ActivityInvoiceList) {
                activity.invoices.remove(activity.invoices[index])
                activity.adapter!!.notifyItemRemoved(index)
            } else {
                activity.finish()
            }
        }

        /**
         * @param index is index of invoice in [ActivityInvoiceList]
         */
        fun showBottomSheet(activity: Activity, index: Int,  personId: Long, preInvoiceId: Long) {
            // Builds a sheet with two rows, each dismissing the sheet after its action: one opens
            // ActivityAddOrEditBuySell with pre_invoice_id and buyer_id set from the arguments,
            // the other opens the delete confirmation.
            val bottomSheetDialog = SheetDialog(activity)
            val rootView = activity.layoutInflater.inflate(R.layout.bottom_sheet_base, null)
            // update title
            rootView.findViewById<TextView>(R.id.txtTitle).text = activity.getText(R.string.new_invoice)

            val lytMenuItems = rootView.findViewById<LinearLayout>(R.id.lytAll)!!

            AppUtils.instance.addTextRowView(activity, lytMenuItems, activity.getString(R.string.add_to_factor), activity.getString(R.string.sell_to_this_person), 0) {
                val intent = Intent(activity, ActivityAddOrEditBuySell::class.java)
                intent.putExtra("pre_invoice_id", preInvoiceId)
                intent.putExtra("buyer_id", personId)
                activity.startActivity(intent)
                bottomSheetDialog.dismiss()
            }

            AppUtils.instance.addTextRowView(activity, lytMenuItems, activity.getString(R.string.delete_invoice), activity.getString(R.string.delete_invoice_desc), 0) {
                showDeleteDialog(activity, index, preInvoiceId)
                bottomSheetDialog.dismiss()
            }

            AppUtils.instance.showBottomSheet(activity, bottomSheetDialog, rootView)
        }
    }
}
