/*
 * Creates or edits one purchase or sale invoice: a buy_sell row with its item rows in in_out, a
 * discount, payments in pay_recive with matching withdrawal or deposit rows, and cheques. onCreate
 * reads the intent extras and decides between editing and a new invoice, and between buying and
 * selling. For a new invoice it reserves an id, then builds the form in load() and fills it from a
 * pre-invoice, the stored invoice or a saved draft, and after that from an order. ListMaker keeps
 * the rows in structs, and every change to rows, discount or payment runs calculateTotals, which
 * recomputes totalAmount and the remaining balance shown at the bottom. save() checks the input,
 * then either hands over to saveEdit or inserts the invoice, its rows and the typed payment;
 * confirmDrafts then finalizes the draft cheques and payments tied to buySellId. onPause stores
 * unsaved rows as JSON under lastBuySellDraft, and checkLastDraft offers to restore them.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.rey.material.widget.CheckBox
import fund.FundAccountRepository
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.fund_acc.deposit.DepositTable
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalTable
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.utils.PreInvoiceDao
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.order.OrderTable
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import kotlin.math.abs
import kotlin.math.max
import com.google.gson.reflect.TypeToken
import tools.AppUtils
import tools.Constants
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.DB.Records
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyBtn
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory
import tools.custom_views.my_selector.MySelector
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.my_selector.other.ActivitySelectList
import tools.sms_panel.SmsPanel

/**
 * The screen keeps its state in fields shared by all methods. Wherever one person id is needed
 * (in_out person_id, the invoice name, withdrawal and deposit rows), the code uses the larger of
 * buyerId and sellerId.
 */
class ActivityAddOrEditBuySell : ActivityRoot() {

    /**
     * Discount amount for the whole invoice. save() refuses to go on when both this and
     * edtOffPercent are above zero.
     */
    lateinit var edtOff: MyEditText
    /**
     * Discount percent for the whole invoice, at most five characters and at most 100 on save.
     * When it is above zero, calculateTotals uses it instead of edtOff.
     */
    lateinit var edtOffPercent: MyEditText
    /**
     * The single payment typed directly into the form. Its value is the starting point of
     * payedAmount, and saving creates, updates or deletes the matching pay_recive row.
     */
    lateinit var edtPayRecive: MyEditText
    /**
     * Lists the other non-removed pay_recive rows of this invoice. It is rebuilt by
     * loadPayRecives.
     */
    lateinit var payFlexView: MyFlexView
    /**
     * Lists the non-removed cheques of this invoice. It is rebuilt by loadCheques.
     */
    lateinit var chequeFlexView: MyFlexView
    /**
     * Read once in onCreate and appended to every formatted amount.
     */
    private var currency = ""

    /**
     * Its text is written as the date of the invoice, of each in_out row and of new payments.
     * confirmDrafts also stamps it on confirmed cheques and payments.
     */
    lateinit var edtDateTime: MyDateView
    /**
     * Item 0 selects the percent discount and item 1 the amount discount. Each item clears both
     * discount fields, so only one kind ever holds a value from the selector.
     */
    lateinit var offSelector: MySelector
    /**
     * When checked, a successful save opens the A4 invoice screen for buySellId.
     */
    lateinit var chkGoToInvoice: CheckBox
    /**
     * Visible only for sales. When it is unchecked, rows are saved with tax 0 and calculateTotals
     * adds no tax.
     */
    lateinit var chkHaveTax: CheckBox
    /**
     * True until load() has created chkHaveTax.
     */
    fun isTaxLocked(): Boolean = !::chkHaveTax.isInitialized
    /**
     * Holds the rows in structs and draws them. Its change callback runs calculateTotals.
     */
    lateinit var listMaker: ListMaker
    /**
     * Created in load() on the payment field. updateCheckoutButton hides it when nothing remains
     * to be paid.
     */
    lateinit var btnCheckOut: View
    /**
     * Used for sales only and hidden for purchases. A new sale is prefilled with
     * BuySellRepo.nextInvoiceNumber.
     */
    lateinit var edtInvoiceNumber: MyEditText
    /**
     * -1 when the intent has no buyer_id. For a purchase this side holds Constants.NO_PERSON_ID.
     */
    var buyerId: Long = 0
    var sellerId: Long = 0
    /**
     * The existing id when editing. Otherwise onCreate fills it from DB.generateId before any view
     * or query uses it.
     */
    var buySellId: Long = 0
        private set
    /**
     * -1 when absent. A value above 0 makes onCreate load the rows from that pre-invoice.
     */
    private var preInvoiceId: Long = 0
    /**
     * Read from the extra key "orderr_id", with 0 as the default. A value above 0 replaces the
     * rows with the order's content.
     */
    private var orderId: Long = 0
    /**
     * When editing, it comes from the stored invoice; for a new invoice it is true when buyerId is
     * Constants.NO_PERSON_ID.
     */
    var isBuy = false
        private set
    /**
     * Read from the invoice's update-time column and passed to ImageLoader together with the image
     * name.
     */
    private var imageId = 0L
    lateinit var btnSave: MyBtn
    lateinit var items: ArrayList<ListStruct>
    /**
     * Person pickers are wired only for new invoices: in a purchase only the seller field opens a
     * list, and in a sale only the buyer field does.
     */
    lateinit var edtBuyer: FormFieldView
    lateinit var edtSeller: FormFieldView
    lateinit var edtInfo: MyEditText
    /**
     * Set only when editing and only when the invoice has exactly one non-removed pay_recive row.
     * That row is shown in edtPayRecive and skipped in loadPayRecives, so it is not counted twice.
     */
    private var payReciveId: Long = 0
    /**
     * Shows the remaining amount that calculateTotals computes.
     */
    lateinit var txtTitleBottom: TextView
    lateinit var lytAll: LinearLayout
    /**
     * Set to false once the user confirms the negative-balance popup, so the next save() or
     * saveEdit() skips that check.
     */
    private var warnNegativeBalance = true
    // false once the user chose to save despite the stock shortage
    private var warnStockShortage = true

    /**
     * Sum over the non-removed rows of (fee − row discount + tax) × count, minus the invoice
     * discount.
     */
    private var totalAmount = 0.0
    /**
     * Accumulated row discounts, each multiplied by its count. It is reset on every
     * calculateTotals.
     */
    private var totalOff = 0.0
    /**
     * The edtPayRecive value plus every other non-removed pay_recive row of this invoice, built in
     * loadPayRecives.
     */
    private var payedAmount: Double = 0.0
    /**
     * Sum of this invoice's non-removed cheques whose is_passed is not 3, built in loadCheques.
     */
    private var chequeAmount = 0.0

    /**
     * Adds edtPayRecive back because payedAmount already contains it, so the result is what
     * remains if the typed payment were zero. For example, total 1000, another payment 300 and 700
     * typed gives payedAmount 1000 and remain 1000 − 1000 − 0 + 700 = 700, so the button stays
     * visible.
     */
    fun updateCheckoutButton() {
        val remain = AppUtils.sumDoubles(totalAmount, -payedAmount, -chequeAmount, edtPayRecive.double)
        // The visibility change is posted to the UI thread; the button is shown first and then
        // hidden when nothing remains.
        runOnUiThread {
            btnCheckOut.visibility = View.VISIBLE
            if (remain <= 0)
                btnCheckOut.visibility = View.GONE
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        super.onKeyDown(keyCode, event)
        // Volume-down starts the row scanner only when the isScanByKeyVolumeDown preference is on
        // and ListMaker has a scanner. In that case the key event is consumed.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && SupermarketApp.preferences.getBoolean("isScanByKeyVolumeDown", false) && listMaker.scanner != null) {
            listMaker.scanner!!.start()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // The camera is released while the screen is paused and restarted in onResume.
        if (listMaker.scanner != null) {
            listMaker.scanner?.stopCamera()
        }

        // save() and saveEdit() put isSaved on the intent before finish(), so the pause that
        // follows a successful save clears the draft instead of storing it.
        val isSaved = intent.getBooleanExtra("isSaved", false)
        // A draft is kept only for a new, unsaved invoice that has rows, and removed rows are
        // dropped from the JSON. In every other case the stored draft is emptied.
        if (!isFingerprintPending && isSaved == false && listMaker.structs.size > 0) {
            SettingTable.putString("lastBuySellDraft", Gson().toJson(listMaker.structs.filter { it.is_remove == false }))
        } else
            SettingTable.putString("lastBuySellDraft", "")
    }

    override fun onResume() {
        super.onResume()

        if (listMaker.scanner != null) {
            listMaker.scanner?.startCamera()
        }

        // Payment and cheque screens opened from this form write rows tied to buySellId, so
        // returning here reloads both lists and the totals.
        loadPayRecives()
        loadCheques()
        calculateTotals()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The product picker returns product_id as a string prefixed with "product" or "sku".
        if (requestCode == Product.requestCode && resultCode == RESULT_OK) {
            val extra = data?.extras
            val productId = if (data != null && extra != null) {
                extra.getString("product_id")
            } else null

            // A "product…" id opens the row popup directly. A "sku…" id first opens an sku list
            // filtered by the rest of the string and then loads "sku" plus the chosen id into the
            // popup.
            if (productId!!.startsWith("product")) {
                listMaker.loadProductInPopup(this, null, null, productId)
            } else if (productId.startsWith("sku")) {
                ActivitySelectList.startSelectionWithIntent(self, "sku", filter = productId.replace("sku", "")) {
                    listMaker.loadProductInPopup(this, null, null, "sku$it")
                }
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_add_or_edit_buy_sell)
        disableSwipeRefresh()

        currency = SupermarketApp.getCurrency()
        buyerId = intent.getLongExtra("buyer_id", -1)
        sellerId = intent.getLongExtra("seller_id", -1)
        preInvoiceId = intent.getLongExtra("pre_invoice_id", -1)
        orderId = intent.getLongExtra("orderr_id", 0)
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        // True exactly when an existing invoice id was passed, and from here on it marks edit mode
        // throughout the class.
        isFingerprintPending = buySellId > 0

        isBuy = if (isFingerprintPending) BuySellRepo.isDefaultBuyer(buySellId)
        else buyerId == Constants.NO_PERSON_ID

        // The thread is joined at once, so onCreate blocks until the new id exists. load() and the
        // payment and cheque buttons depend on buySellId.
        val thread = Thread {
            if (!isFingerprintPending)
                buySellId = DB.generateId("buy_sell")
        }
        thread.start()
        thread.join()

        if (isFingerprintPending) {
            setPageTitle(if (isBuy)
                getString(R.string.buy_edit)
            else
                getString(R.string.sell_edit))
        } else {
            setPageTitle(if (isBuy)
                getString(R.string.buy)
            else
                getString(R.string.sell))
        }

        // A new invoice whose buyer and seller are both Constants.NO_PERSON_ID shows a toast and
        // closes the screen.
        if (!isFingerprintPending &&
            ((buyerId == Constants.NO_PERSON_ID && sellerId == Constants.NO_PERSON_ID)))
            run {
                AppUtils.showToastRes(this, R.string.buyer_seller_must_selected)
                finish()
                return
            }

        // Edit mode checks editBuy or editSell against the invoice id, while a new invoice checks
        // addBuy or addSell with 0. showErrorAndFinish runs whenever canAccess returns true.
        if (isFingerprintPending) {
            if (isBuy) {
                if (MarketerPermissions.canAccess(MarketerPermissions.editBuy, buySellId))
                    showErrorAndFinish()
            } else {
                if (MarketerPermissions.canAccess(MarketerPermissions.editSell, buySellId))
                    showErrorAndFinish()
            }
        } else {
            if (isBuy) {
                if (MarketerPermissions.canAccess(MarketerPermissions.addBuy, 0L)) {
                    showErrorAndFinish()
                }
            } else {
                if (MarketerPermissions.canAccess(MarketerPermissions.addSell, 0L)) {
                    showErrorAndFinish()
                }
            }
        }

        items = ArrayList()
        lytAll = findViewById(R.id.lytAll)
        txtTitleBottom = findViewById(R.id.txtTitleBottom)
        warnNegativeBalance = true
        // load() creates every view, so it must run before the fill steps below, which write into
        // those views and into listMaker.
        load()
        // A pre-invoice takes priority over edit mode. A draft is offered only for a new invoice
        // that has no pre-invoice.
        if (preInvoiceId > 0)
            loadFromPreInvoice()
        else if (isFingerprintPending) {
            fillByLastValues()
        } else {
            checkLastDraft()
        }
        // Runs after the fills above and replaces the row list with the order's content.
        if (orderId > 0)
            loadFromOrder()

        // Only new sales get a suggested invoice number; editing keeps the stored one.
        if (!isFingerprintPending && !isBuy)
            edtInvoiceNumber.setText(BuySellRepo.nextInvoiceNumber.toString() + "")
    }

    /**
     * Inserts one in_out row for a struct without an inout_id. Removed structs are skipped,
     * invoice_row_id is the struct's position plus 1, and price is the per-unit value from
     * calculateRowPrice.
     */
    fun saveInOut(inOut: ListStruct) {
        if (inOut.is_remove) return

        val list = arrayListOf(
            KeyValue("name", inOut.name),
            KeyValue("invoice_row_id", "${listMaker.structs.indexOf(inOut) + 1}"),
            KeyValue("product_id", "${inOut.product_id}"),
            KeyValue("sku_id", "${inOut.sku_id}"),
            KeyValue("service_id", "${inOut.service_id}"),
            KeyValue("invoice_cost_id", "${inOut.invoice_cost_id}"),
            KeyValue("service_fix_price", "${inOut.service_fix_price}"),
            KeyValue("store_id", "${inOut.store_id}"),
            KeyValue("person_id", "${max(buyerId, sellerId)}"),
            KeyValue("is_sub", if (inOut.isSub) "1" else "0"),
            KeyValue("buy_sell_id", "$buySellId"),
            KeyValue("fee", "${inOut.fee}"),
            KeyValue("price", "${calculateRowPrice(inOut)}"),
            KeyValue("off", "${inOut.off}"),
            KeyValue("off_percent", "${inOut.off_percent}"),
            KeyValue("unit", "${inOut.unit}"),
            KeyValue("invoice_info", "${inOut.invoice_info}"),
            KeyValue(InOutDao.dateTimeColumn, edtDateTime.string),
            KeyValue("expiry_date", inOut.expire_date),
            KeyValue("expiry_date_type", "${inOut.expire_date_type}"))

        // Purchases put count in input and sales put it in output. Only sales write a tax column,
        // and it is 0 unless chkHaveTax is checked.
        if (isBuy) {
            list.add(KeyValue("input", "${inOut.count}"))
            list.add(KeyValue("output", "0"))
        } else {
            list.add(KeyValue("input", "0"))
            list.add(KeyValue("output", "${inOut.count}"))
            list.add(KeyValue("tax", "${if (chkHaveTax.isChecked) inOut.tax else "0"}"))
        }
        DB.insert("in_out", list, true)
        // Marks both the product and its inventory row for update, keyed by product_id.
        DbTableHelper.markRowForUpdate("product", inOut.product_id)
        DbTableHelper.markRowForUpdate("inventory", inOut.product_id)
    }

    /**
     * Returns the per-unit price. A positive amount discount is used first, otherwise the percent
     * discount, then tax is added on the discounted fee when chkHaveTax is checked. For example,
     * fee 200 with off_percent 10 gives 180, and tax 9 adds 16.2 to reach 196.2. In
     * calculateTotals a positive off_percent takes precedence over off instead.
     */
    fun calculateRowPrice(struct: ListStruct): Double {
        var fee = struct.fee
        if (struct.off > 0)
            fee = AppUtils.sumDoubles(fee, -struct.off)
        else if (struct.off_percent > 0)
            fee = AppUtils.sumDoubles(fee, -(struct.off_percent * fee / 100))
        return if (chkHaveTax.isChecked && struct.tax > 0)
                AppUtils.sumDoubles(fee, (struct.tax * fee / 100))
        else fee
    }

    fun loadCheques() {
        // The list and chequeAmount are rebuilt from scratch on every call, so repeated calls do
        // not add up.
        chequeFlexView.resetFlex()
        chequeAmount = 0.0
        val query = "SELECT * FROM cheque WHERE buy_sell_id = $buySellId AND ${ChequeTable.removeColumn} = 0"
        val cursor = SupermarketApp.database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            val chequeId = Extensions.getLongColumn(cursor, "cheque_id")
            val isPassed = Extensions.getIntColumn(cursor, "is_passed")
            val amount = Extensions.getDoubleColumn(cursor, "amount")
            // Cheques with is_passed 3 are still listed but are left out of chequeAmount.
            if (isPassed != 3)
                chequeAmount = AppUtils.sumDoubles(chequeAmount, amount)
            val view = ViewFactory.createFlexItem(this, "${PriceFormatter.formatNumber(amount)} $currency")
            chequeFlexView.addFlexItem(view)

            // Cheques whose info column equals Constants.EXTRA_FLAG get a delete action that
            // removes the row and reloads the list. All others show their status label and open
            // the cheque view.
            if (Extensions.getStringColumn(cursor, ChequeTable.infoColumn) == Constants.EXTRA_FLAG) {
                view.findViewById<View>(R.id.delete).setOnClickListener {
                    PopUps.showDefaultPopUp(self, getString(R.string.attention), getString(R.string.delete_are_you_sure), onYes = {
                        DbTableHelper.deleteRow("cheque", chequeId)
                        chequeFlexView.removeItem(view)
                        loadCheques()
                    })
                }
            } else {
                (view.findViewById<View>(R.id.delete) as TextView).text = ChequeTable.getStatusLabel(isPassed)
                view.setOnClickListener {
                    ChequeTable.openView(self, chequeId)
                }
            }
        }
        cursor.close()
        // chequeAmount changes the remaining balance, so totals are recomputed before the summary
        // line is shown or hidden.
        calculateTotals()

        if (chequeAmount > 0)
            chequeFlexView.showError(getString(R.string.cheque_amount) + " ${PriceFormatter.formatNumber(chequeAmount)} $currency")
        else
            chequeFlexView.hideError()
    }

    fun saveEdit() {
        // For sales, an invoice number that is present must be non-zero and must not be used by
        // another invoice. Passing buySellId keeps this invoice from counting as its own
        // duplicate.
        if (!isBuy && edtInvoiceNumber.string.isNotEmpty()) {
            if (edtInvoiceNumber.long == 0L) {
                AppUtils.showToastRes(this, R.string.invoice_number_invalid)
                edtInvoiceNumber.setHintDescRes(R.string.field_is_required)
                return
            } else if (BuySellRepo.hasDuplicateInvoiceNumber(edtInvoiceNumber.long, buySellId)) {
                PopUps.showDefaultPopUp(
                    self, getString(R.string.attention), getString(R.string.invoice_number_exist),
                    noText = ""
                )
                edtInvoiceNumber.setHintDescRes(R.string.invoice_number_repeated)
                return
            }
        }

        runOnUiThread {
            loadPayRecives()
        }
        calculateTotals()
        // payedAmount already contains edtPayRecive, so remain is total minus all payments and
        // cheques. For example, total 500 with 600 paid gives −100 and shows the warning until the
        // user dismisses it.
        val remain = AppUtils.sumDoubles(totalAmount, -payedAmount, -chequeAmount)
        if (warnNegativeBalance && remain < 0) {
            showNegativeBalanceWarning()
            return
        } else if (edtOff.double > 0 && totalAmount < 0) {
            PopUps.showDefaultPopUp(self, getString(R.string.attention), getString(R.string.buy_sell_off_warning))
            edtOff.setHintDescRes(R.string.field_is_required)
            return
        }
        // Only the single payment tracked by payReciveId is synced here. Other payments are
        // handled by their own screens and by confirmDrafts.
        if (payReciveId > 0) {
            // if pay edittext value is zero, we delete pay_rec by payReciveId
            if (edtPayRecive.double == 0.0) {
                PayReciveTable.delete(payReciveId, true)
            } else {
                // if there is an old pay value we do update
                val list = ArrayList<KeyValue>()
                list.add(KeyValue("amount", "${edtPayRecive.double}"))
                DB.updateOneWhere("pay_recive", list, KeyValue("pay_recive_id", "$payReciveId"), true)
                if (isBuy) {
                    // For a purchase, the withdrawal linked to the payment gets the new price, and
                    // that fund account's balance is refreshed, but only when the amount changed.
                    val withDrawalID: Long = WithdrawalTable.findIdByPayRecive(payReciveId)
                    if (WithdrawalTable.findPrice(withDrawalID) != edtPayRecive.double) {
                        val listWithDraw = ArrayList<KeyValue>()
                        listWithDraw.add(KeyValue("price", "${edtPayRecive.double}"))
                        DB.updateOneWhere("withdrawal", listWithDraw, KeyValue("withdrawal_id", "$withDrawalID"), true)
                        FundAccountRepository.refreshBalance(WithdrawalTable.findFundAccId(withDrawalID))
                    }
                } else {
                    // For a sale, the deposit found for the payment is updated in the same way as
                    // the withdrawal for a purchase.
                    val depositID: Long = DepositTable.findLastIdByPayReciveId(payReciveId)
                    if (DepositTable.sumPriceByFundAccId(depositID) != edtPayRecive.double) {
                        val listDeposit = ArrayList<KeyValue>()
                        listDeposit.add(KeyValue("price", "${edtPayRecive.double}"))
                        DB.updateOneWhere("deposit", listDeposit, KeyValue("deposit_id", "$depositID"), true)
                        FundAccountRepository.refreshBalance(DepositTable.sumByFundAccId(depositID))
                    }
                }
            }
            // if there is a value in pay_rec editText but there is not any payRecive we do insert
        } else if (edtPayRecive.double > 0) {
            // A new payment row is inserted as a draft with its own generated id. confirmDrafts,
            // called below, finalizes it with the persons and date.
            val payRecKey: Long = DB.generateId("pay_recive")
            var listKeyValue = arrayListOf(
                KeyValue("pay_recive_id", "$payRecKey"),
                KeyValue("buy_sell_id", "$buySellId"),
                KeyValue("payer_id", "$buyerId"),
                KeyValue("receiver_id", "$sellerId"),
                KeyValue("amount", "${edtPayRecive.double}"),
                KeyValue("fund_acc_id", "${FundAccountRepository.getCurrentFundAccountId()}"),
                KeyValue(PayReciveTable.dateTimeColumn, "${edtDateTime.string}"),
                KeyValue("is_draft", "1")
            )
            DB.insert("pay_recive", listKeyValue, false)
            // A purchase payment becomes a withdrawal and a sale payment becomes a deposit, both
            // on the current fund account, which is then refreshed.
            if (isBuy) {
                listKeyValue = arrayListOf(
                    KeyValue("price", "${edtPayRecive.double}"),
                    KeyValue("pay_recive_id", "$payRecKey"),
                    KeyValue("fund_acc_id", "${FundAccountRepository.getCurrentFundAccountId()}"),
                    KeyValue(WithdrawalTable.dateTimeColumn, "${edtDateTime.string}"),
                    KeyValue("person_id", "${max(buyerId, sellerId)}"))
                DB.insert("withdrawal", listKeyValue, true)
                FundAccountRepository.refreshBalance(FundAccountRepository.getCurrentFundAccountId())
            } else {
                listKeyValue = arrayListOf(
                    KeyValue("price", "${edtPayRecive.double}"),
                    KeyValue("pay_recive_id", "$payRecKey"),
                    KeyValue("fund_acc_id", "${FundAccountRepository.getCurrentFundAccountId()}"),
                    KeyValue(DepositTable.dateTimeColumn, "${edtDateTime.string}"),
                    KeyValue("person_id", "${max(buyerId, sellerId)}"))
                DB.insert("deposit", listKeyValue, true)
                FundAccountRepository.refreshBalance(FundAccountRepository.getCurrentFundAccountId())
            }
        }

        if (croppedBitmap != null) {
            AppUtils.saveBitmapToFile(croppedBitmap!!, "buy_sell_$buySellId.jpg")
        }
        // When the invoice date changed, every kept row is flagged as edited so the loop below
        // rewrites its date.
        if (BuySellRepo.readString("buy_sell", BuySellRepo.dateTimeColumn, buySellId) != edtDateTime.string) {
            listMaker.structs.forEach {
                if (!it.is_remove)
                    it.is_edited = true
            }
        }
        val list = ArrayList<KeyValue>()
        list.add(KeyValue("name", "${Person.getName(max(buyerId, sellerId))}"))
        list.add(KeyValue("amount", "$totalAmount"))
        list.add(KeyValue("pay", "${payedAmount}"))
        list.add(KeyValue("off", "${edtOff.double}"))
        list.add(KeyValue("off_percent", "${edtOffPercent.double}"))
        if (!isBuy)
            list.add(KeyValue("have_tax", if (chkHaveTax.isChecked) "1" else "0"))
        // Each entry of columns supplies a buy_sell column name and the input view whose value is
        // stored in it.
        columns.forEach {
            list.add(KeyValue("${it.columnName}", AppUtils.getInputValue(it.edt)))
        }
        DB.updateOneWhere("buy_sell", list, KeyValue("buy_sell_id", "$buySellId"), true)
        // Drafts are confirmed before the rows are written, using the persons and date on the
        // form.
        confirmDrafts()
        var inOut: ListStruct
        for (i in listMaker.structs.indices) {
            inOut = listMaker.structs[i]
            // A row whose stored position differs from its current one is rewritten, so reordering
            // or removing rows renumbers invoice_row_id.
            if (inOut.invoice_row_id != listMaker.structs.indexOf(inOut) + 1) inOut.is_edited = true
            // Removed rows are flagged through InOutDao.setRemoved rather than left out. Rows with
            // inout_id 0 were added in this session and are inserted.
            if (inOut.is_remove) {
                InOutDao.setRemoved(inOut.inout_id, true)
            } else if (inOut.is_edited) {
                if (inOut.inout_id == 0L) {
                    saveInOut(inOut)
                } else {
                    val list2 = ArrayList<KeyValue>()
                    list2.add(KeyValue("name", inOut.name))
                    list2.add(KeyValue("store_id", "${inOut.store_id}"))
                    list2.add(KeyValue("invoice_row_id", "${listMaker.structs.indexOf(inOut) + 1}"))
                    list2.add(KeyValue("price", "${calculateRowPrice(inOut)}"))
                    list2.add(KeyValue("fee", "${inOut.fee}"))
                    list2.add(KeyValue("off", "${inOut.off}"))
                    list2.add(KeyValue("is_sub", if (inOut.isSub) "1" else "0"))
                    list2.add(KeyValue("off_percent", "${inOut.off_percent}"))
                    list2.add(KeyValue(InOutDao.dateTimeColumn, edtDateTime.string))
                    list2.add(KeyValue("invoice_info", inOut.invoice_info))
                    list2.add(KeyValue("tax", if (chkHaveTax.isChecked) "${inOut.tax}" else "0"))
                    list2.add(KeyValue("service_fix_price", inOut.service_fix_price.toString() + ""))
                    list2.add(KeyValue("unit", "${inOut.unit}"))
                    list2.add(KeyValue("expiry_date", inOut.expire_date))
                    list2.add(KeyValue("expiry_date_type", "${inOut.expire_date_type}"))
                    if (isBuy) {
                        list2.add(KeyValue("input", "${inOut.count}"))
                        list2.add(KeyValue("output", "0"))
                    } else {
                        list2.add(KeyValue("input", "0"))
                        list2.add(KeyValue("output", "${inOut.count}"))
                    }
                    DB.updateOneWhere("in_out", list2, KeyValue("in_out_id", "${inOut.inout_id}"), true)
                    if (inOut.product_id > 0) {
                        DbTableHelper.markRowForUpdate("product", inOut.product_id)
                    }
                }
            }
        }
        // Both persons and the invoice are marked before runMustUpdate is called.
        DbTableHelper.markRowForUpdate("person", buyerId)
        DbTableHelper.markRowForUpdate("person", sellerId)
        DbTableHelper.markRowForUpdate("buy_sell", buySellId)
        DbTableHelper.runMustUpdate()
        AppUtils.showToastRes(this, R.string.saved)
        // openInvoice also calls finish().
        if (chkGoToInvoice.isChecked) {
            openInvoice()
        }

        // Read in onPause, which then clears the stored draft instead of saving one.
        intent.putExtra("isSaved", true)

        finish()
        DatabaseManager.deleteDraftRecords()
    }

    // Moves the draft cheques and payments of this invoice into their final state
    fun confirmDrafts() {
        // Only cheques of this invoice that are still drafts and not removed are confirmed. They
        // receive the current persons and date and is_draft 0.
        DB.update(
            "cheque",
            arrayListOf(
                KeyValue("payer_id", "$buyerId"),
                KeyValue("receiver_id", "$sellerId"),
                KeyValue("is_draft", "0"),
                KeyValue(ChequeTable.dateTimeColumn, "${edtDateTime.string}")),
            arrayListOf(
                KeyValue("is_draft", "1"),
                KeyValue(ChequeTable.removeColumn, "0"),
                KeyValue("buy_sell_id", "$buySellId")),
            true)
        // Each draft payment of this invoice is passed to PayReciveTable.save with the buyer,
        // seller and date from the form.
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM pay_recive WHERE buy_sell_id = '$buySellId'  and  is_draft = '1'", null)
        while (cursor.moveToNext()) {
            PayReciveTable.save(Extensions.getLongColumn(cursor, "pay_recive_id"), buyerId, sellerId, edtDateTime.string, true)
        }
        cursor.close()
    }

    /**
     * Loads an existing invoice: first the header into the form, then its non-removed in_out rows
     * into listMaker.structs, then the single payment when there is exactly one, and finally the
     * image.
     */
    fun fillByLastValues() {
        val cursor2 = SupermarketApp.database.rawQuery("SELECT * FROM buy_sell where buy_sell_id = '$buySellId' ;", null)
        if (cursor2.moveToFirst()) {
            buyerId = Extensions.getLongColumn(cursor2, "buyer_id")
            sellerId = Extensions.getLongColumn(cursor2, "seller_id")
            edtBuyer.setText(Person.getName(buyerId))
            edtSeller.setText(Person.getName(sellerId))
            edtOff.setText(Extensions.getDoubleColumn(cursor2, "off"))
            edtOffPercent.setText(Extensions.getDoubleColumn(cursor2, "off_percent"))
            edtInfo.setText(Extensions.getStringColumn(cursor2, BuySellRepo.infoColumn))
            edtDateTime.setText(Extensions.getStringColumn(cursor2, BuySellRepo.dateTimeColumn))
            // The update-time column is passed to ImageLoader as imageId.
            imageId = Extensions.getLongColumn(cursor2, BuySellRepo.updateTimeColumn)
            if (!isBuy)
                chkHaveTax.setCheckedImmediately(Extensions.getIntColumn(cursor2, "have_tax") == 1)

            if (Extensions.getLongColumn(cursor2, "invoice_number") > 0) {
                edtInvoiceNumber.setText("${Extensions.getLongColumn(cursor2, "invoice_number")}")
            }
            // A positive off_percent selects the percent item, otherwise the amount item is
            // selected. Selecting an item clears both fields, and the when block below writes the
            // stored value back.
            if (Extensions.getDoubleColumn(cursor2, "off_percent") > 0) {
                offSelector.selectItem(0)
            } else {
                offSelector.selectItem(1)
            }
        }
        when {
            Extensions.getDoubleColumn(cursor2, "off") > 0 -> {
                offSelector.selectItem(1)
                edtOff.setText(Extensions.getDoubleColumn(cursor2, "off"))
            }
            Extensions.getDoubleColumn(cursor2, "off_percent") > 0 -> {
                offSelector.selectItem(0)
                edtOffPercent.setText(Extensions.getDoubleColumn(cursor2, "off_percent"))
            }
        }
        cursor2.close()

        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM in_out WHERE buy_sell_id = $buySellId AND ${InOutDao.removeColumn} = 0", null)

        var struct: ListStruct
        while (cursor.moveToNext()) {
            struct = ListStruct()
            struct.name = Extensions.getStringColumn(cursor, "name")
            struct.invoice_row_id = Extensions.getIntColumn(cursor, "invoice_row_id")
            struct.inout_id = Extensions.getLongColumn(cursor, "in_out_id")
            struct.store_id = Extensions.getLongColumn(cursor, "store_id")
            struct.product_id = Extensions.getLongColumn(cursor, "product_id")
            struct.sku_id = Extensions.getLongColumn(cursor, "sku_id")
            struct.service_id = Extensions.getLongColumn(cursor, "service_id")
            struct.invoice_cost_id = Extensions.getLongColumn(cursor, "invoice_cost_id")
            struct.fee = Extensions.getDoubleColumn(cursor, "fee")
            struct.off = Extensions.getDoubleColumn(cursor, "off")
            struct.invoice_info = Extensions.getStringColumn(cursor, "invoice_info")
            struct.off_percent = Extensions.getDoubleColumn(cursor, "off_percent")
            struct.service_fix_price = Extensions.getDoubleColumn(cursor, "service_fix_price")
            struct.isSub = Extensions.getIntColumn(cursor, "is_sub") == 1
            // A product with a non-zero zarib is marked as having a sub product.
            struct.haveSubProduct = Product.getZarib(struct.product_id) != 0.0
            if (isBuy)
                struct.count = Extensions.getDoubleColumn(cursor, "input")
            else
                struct.count = Extensions.getDoubleColumn(cursor, "output")
            // Product rows take their name, units and tax from the current product, and get the
            // buy or sell price column matching isSub. An sku row appends the sku name.
            if (struct.product_id > 0) {
                struct.name = Records.loadProduct(struct.product_id).name
                struct.unit =
                    Product.getUnitOrDefault(struct.product_id)
                struct.sub_unit =
                    Product.getUnitSubOrDefault(struct.product_id)
                struct.isSub = Extensions.getIntColumn(cursor, "is_sub") == 1
                struct.tax = Product.getTax(struct.product_id)
                // Product and service rows are flagged as edited, so saveEdit rewrites them with
                // the current values. Invoice-cost rows and free rows are rewritten only when
                // something changes them.
                struct.is_edited = true
                if (struct.isSub) {
                    struct.selectedPriceColumName = if (isBuy) "buy_price_sub" else "sell_price_sub"
                } else {
                    struct.selectedPriceColumName = if (isBuy) "buy_price" else "sell_price"
                }
                if (struct.sku_id > 0) {
                    val sku = Records.loadSku(struct.sku_id)
                    struct.name += " ${sku.name}"
                }
            } else if (struct.service_id > 0) {
                val service = Records.loadService(struct.service_id)
                struct.name = service.name
                struct.unit = service.unit
                struct.tax = ServiceRepository.getServiceTax(struct.service_id)
                struct.is_edited = true
            } else if (struct.invoice_cost_id > 0) {
                val invoiceCost = Records.loadInvoiceCost(struct.invoice_cost_id)
                struct.name = invoiceCost.name
                struct.unit = invoiceCost.unit
            } else {
                struct.unit = Extensions.getStringColumn(cursor, "unit")
            }
            listMaker.structs.add(struct)
        }
        cursor.close()
        val payquery = "SELECT * FROM pay_recive where buy_sell_id = '${buySellId}' and remove = 0;"
        val payRec = SupermarketApp.database.rawQuery(payquery, null)
        // With more than one payment none is placed in the field, and all of them appear in
        // payFlexView through loadPayRecives.
        if (payRec.count == 1 && payRec.moveToFirst()) {
            payReciveId = Extensions.getLongColumn(payRec, "pay_recive_id")
            val amount = Extensions.getDoubleColumn(payRec, "amount")
            edtPayRecive.setText(amount)
        }
        payRec.close()

        // Rows are shown in their saved invoice order.
        listMaker.structs.sortWith { left, right -> Integer.compare(left.invoice_row_id, right.invoice_row_id) }

        listMaker.rebuildRows()

        ImageLoader().displayImageWithDefaults(this, "buy_sell_$buySellId", imageView, imageId)
    }

    /**
     * The pre-invoice content is a JSON list of ListStruct and replaces the row list. The buyer is
     * taken from the pre-invoice.
     */
    fun loadFromPreInvoice() {
        val content: String = PreInvoiceDao.getContent(preInvoiceId)
        val type = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
        listMaker.structs = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(content, type)
        listMaker.rebuildRows()
        buyerId = PreInvoiceDao.getPersonId(preInvoiceId)
        edtBuyer.setText(Person.getName(buyerId))
    }

    /**
     * The order content replaces the rows in the same JSON form. The buyer stays the one from the
     * intent; only its name is refreshed.
     */
    fun loadFromOrder() {
        val content = OrderTable.getContent(orderId)
        val type = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
        listMaker.structs = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(content, type)
        listMaker.rebuildRows()
        edtBuyer.setText(Person.getName(buyerId))
    }

    /**
     * Only a stored draft longer than one character is offered. Both answers clear the stored
     * draft, so it is offered once.
     */
    fun checkLastDraft() {
        val draft = SettingTable.getLargeString("lastBuySellDraft", "")

        if (draft.length > 1) {
            PopUps.showDefaultPopUp(self, getString(R.string.attention), getString(R.string.draft_is_found), getString(R.string.load), getString(R.string.cancel), onYes = {
                val type = TypeToken.getParameterized(List::class.java, ListStruct::class.java).type
                listMaker.structs = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(draft, type)
                var needTax = false
                listMaker.structs.forEach {
                    // Restored rows carry their tax, so for a sale the tax box is ticked when any
                    // row has tax above zero.
                    if (it.tax > 0)
                        needTax = true
                }
                if (!isBuy)
                    chkHaveTax.setCheckedImmediately(needTax)
                listMaker.rebuildRows()
                SettingTable.putString("lastBuySellDraft", "")
            }, onNo = {
                SettingTable.putString("lastBuySellDraft", "")
            })
        }
    }

    /**
     * Opens the A4 view of this invoice and closes the form.
     */
    fun openInvoice() {
        startActivity(Intent(this, ActivityInvoiceA4::class.java).putExtra("buy_sell_id", buySellId))
        finish()
    }

    /**
     * For each non-removed row, a positive off_percent replaces off as fee × percent / 100. Tax is
     * added on the discounted fee and the sum is multiplied by count. For example, fee 100 with
     * 10% off gives 90, tax 9 adds 8.1, and count 2 gives 196.2. An invoice discount of 5% then
     * leaves 186.39.
     */
    fun calculateTotals() {
        totalAmount = 0.0
        totalOff = 0.0
        listMaker.structs.forEach {
            if (!it.is_remove) {
                var fee = it.fee
                var off = it.off
                if (it.off_percent > 0)
                    off = (it.fee * it.off_percent / 100)
                fee = AppUtils.sumDoubles(fee, -off)
                // chkHaveTax is created after listMaker in load(), so the check avoids reading it
                // before it exists.
                val tax = if (::chkHaveTax.isInitialized && chkHaveTax.isChecked && it.tax > 0)
                        (it.tax * fee / 100) else 0.0
                val rowTotal: Double = AppUtils.sumDoubles(fee, tax)
                totalAmount = AppUtils.sumDoubles(totalAmount, rowTotal * it.count)
                totalOff = AppUtils.sumDoubles(totalOff, off * it.count)
            }
        }
        val off = edtOff.double
        // The invoice percent discount is taken on the total after row discounts and tax, and it
        // overrides the amount discount.
        val discount = if (edtOffPercent.double > 0) totalAmount * edtOffPercent.double / 100 else off
        totalAmount = AppUtils.sumDoubles(totalAmount, -discount)
        val remain = AppUtils.sumDoubles(totalAmount, -payedAmount, -chequeAmount)

        runOnUiThread {
            // A non-negative remainder shows the buy or sell label. A negative one shows its
            // absolute value with the overpaid text, parsed as HTML.
            if (remain >= 0) {
                if (isBuy)
                    txtTitleBottom.text = getString(R.string.remaining_buy_label) + " : " + PriceFormatter.formatNumber(remain) + " $currency"
                else
                    txtTitleBottom.text = getString(R.string.remaining_sell_label) + " : " + PriceFormatter.formatNumber(remain) + " $currency"
            } else
                txtTitleBottom.text = Html.fromHtml(getString(R.string.remaining_to_pay_positive) + " ${PriceFormatter.formatLocalized(abs(remain))} $currency")
        }
        updateCheckoutButton()
    }

    /**
     * Checks run in this order: both discount kinds, percent above 100, hand-over to saveEdit when
     * editing, a person present, rows present, stock, negative balance, a negative total after
     * discount, and the invoice number. Each failed check returns without writing anything.
     */
    fun save() {
        if (edtOffPercent.double > 0 && edtOff.double > 0) {
            PopUps.showDefaultPopUp(this, getString(R.string.attention), getString(R.string.off_warning))
            return
        }

        if (edtOffPercent.double > 100) {
            PopUps.showDefaultPopUp(this, getString(R.string.attention), getString(R.string.off_percent_warning))
            return
        }
        if (isFingerprintPending) {
            saveEdit()
            return
        } else if (buyerId <= 0 && sellerId <= 0) {
            AppUtils.showToastRes(this, R.string.need_buyer_seller)
            return
        } else if (listMaker.structs.isEmpty()) {
            AppUtils.showToastRes(this, R.string.invoice_is_empty)
            return
        }

        // validateStock returns false while it shows its popup. Choosing "save anyway" there calls
        // save() again with the check turned off.
        if (!validateStock()) return

        runOnUiThread {
            loadPayRecives()
        }
        calculateTotals()
        val remain = AppUtils.sumDoubles(totalAmount, -payedAmount, -chequeAmount)
        if (warnNegativeBalance && remain < 0) {
            showNegativeBalanceWarning()
            return
        } else if (edtOff.double > 0 && totalAmount < 0) {
            PopUps.showDefaultPopUp(self, getString(R.string.attention), getString(R.string.buy_sell_off_warning))
            edtOff.setHintDescRes(R.string.field_is_required)

            return
        } else if (!isBuy && edtInvoiceNumber.string.isNotEmpty()) {
            if (edtInvoiceNumber.long == 0L) {
                AppUtils.showToastRes(this, R.string.invoice_number_invalid)
                edtInvoiceNumber.setHintDescRes(R.string.field_is_required)
                return
            } else if (BuySellRepo.hasDuplicateInvoiceNumber(edtInvoiceNumber.long, 0L)) {
                PopUps.showDefaultPopUp(
                    self, getString(R.string.attention), getString(R.string.invoice_number_exist),
                    noText = ""
                )
                edtInvoiceNumber.setHintDescRes(R.string.invoice_number_repeated)
                return
            }
        }
        if (croppedBitmap != null) {
            AppUtils.saveBitmapToFile(croppedBitmap!!, "buy_sell_$buySellId.jpg")
        }
        // The typed payment is stored as a draft pay_recive row. confirmDrafts below finalizes it
        // with the date and persons.
        if (edtPayRecive.double > 0) {
            val listPayRec = ArrayList<KeyValue>()
            listPayRec.add(KeyValue("buy_sell_id", "$buySellId"))
            listPayRec.add(KeyValue("payer_id", "$buyerId"))
            listPayRec.add(KeyValue("receiver_id", "$sellerId"))
            listPayRec.add(KeyValue("amount", "${edtPayRecive.double}"))
            listPayRec.add(KeyValue("fund_acc_id", "${FundAccountRepository.getCurrentFundAccountId()}"))
            listPayRec.add(KeyValue("is_draft", "1"))
            DB.insert("pay_recive", listPayRec, false)
        }
        val list = ArrayList<KeyValue>()
        list.add(KeyValue("buy_sell_id", "$buySellId"))
        list.add(KeyValue("name", "${Person.getName(max(buyerId, sellerId))}"))
        list.add(KeyValue("buyer_id", "$buyerId"))
        list.add(KeyValue("seller_id", "$sellerId"))
        list.add(KeyValue("amount", "$totalAmount"))
        list.add(KeyValue("pay", "${payedAmount}"))
        list.add(KeyValue("off", "${edtOff.double}"))
        list.add(KeyValue("off_percent", "${edtOffPercent.double}"))

        if (!isBuy)
            list.add(KeyValue("have_tax", if (!chkHaveTax.isChecked) "0" else "1"))

        columns.forEach {
            list.add(KeyValue("${it.columnName}", AppUtils.getInputValue(it.edt)))
        }
        DB.insert("buy_sell", list, true)

        // saveInOut skips removed rows, so only kept rows are inserted.
        listMaker.structs.forEach {
            saveInOut(it)
        }
        confirmDrafts()
        /* update customer total pay and total amount */
        Person.updateTotals(buyerId)
        // Both sides are updated, whichever of them is the real person.
        Person.updateTotals(sellerId)
        // Stock is recalculated for each row's product after the rows exist.
        for (struct in listMaker.structs) {
            InventoryRepository.recalcProduct(struct.product_id)
        }
        AppUtils.showToastRes(this, R.string.saved_successfully)

        if (chkGoToInvoice.isChecked) {
            openInvoice()
        }

        intent.putExtra("isSaved", true)

        // isSaved is set before finish(), so onPause clears the draft.
        finish()

        DatabaseManager.deleteDraftRecords()
        // The SMS offer is shown through ActivityRoot.withActivity after this screen has finished.
        // It appears only for sales when the SMS panel is enabled, and its button sends the sale
        // SMS for buySellId.
        if (!isBuy && PremiumManager.getIsSmsPanel()) {
            ActivityRoot.withActivity {
                PopUps.showDefaultPopUp(it, getString(R.string.attention), "فروش با موفقیت ثبت شد.", "ارسال پیامک", "", onYes = {
                    SmsPanel.sendSellSms(this@ActivityAddOrEditBuySell, buySellId)
                })
            }
        }
    }

    /**
     * Builds the form top to bottom: image, seller and buyer fields, item list, discount row,
     * payment section with payments and cheques, date, invoice number, description, tax box,
     * go-to-invoice box and save button.
     */
    fun load() {
        imageView = MyImageView(self, lytAll) {
            PopUps.showImportImageDialog(this@ActivityAddOrEditBuySell)
        }.img
        edtSeller = FormFieldView(self, lytAll, title = getString(R.string.seller))
        edtBuyer = FormFieldView(self, lytAll, title = getString(R.string.buyer))

        // The pickers are wired only for a new invoice. In a purchase the seller field opens the
        // seller list, and in a sale the buyer field opens the buyer list. Admins also see the
        // chosen person's balance.
        if (!isFingerprintPending) {
            edtBuyer.setText(Person.getName(buyerId))
            edtSeller.setText(Person.getName(sellerId))

            edtSeller.setOnClickListener {
                if (!isBuy) return@setOnClickListener
                ActivitySelectList.startSelectionWithIntent(self, ActivitySelectList.typeSellers) {
                    sellerId = it
                    edtSeller.setText(Person.getName(sellerId))
                    if (MarketerPermissions.isAdmin()) {
                        edtSeller.setText(Person.getName(sellerId) + "  (" + getString(R.string.credit_balance_colon) + ": " + PriceFormatter.formatSigned(Person.getBalance(sellerId)) + " " + SupermarketApp.getCurrency() + ")")
                    }
                }
            }

            edtBuyer.setOnClickListener {
                if (isBuy) return@setOnClickListener
                ActivitySelectList.startSelectionWithIntent(self, ActivitySelectList.typeBuyers) {
                    buyerId = it
                    edtBuyer.setText(Person.getName(buyerId))
                    if (MarketerPermissions.isAdmin()) {
                        edtBuyer.setText(Person.getName(buyerId) + "  (" + getString(R.string.credit_balance_colon) + ": " + PriceFormatter.formatSigned(Person.getBalance(buyerId)) + " " + SupermarketApp.getCurrency() + ")")
                    }
                }
            }
        }

        // The mode follows isBuy, and every row change recomputes the totals.
        listMaker = ListMaker(self, lytAll, if (isBuy) ListMaker.modePurchase() else ListMaker.modeSale()) {
            calculateTotals()
        }
        ViewFactory.createTextRow(this, lytAll, "")
        ViewFactory.createTextRow(this, lytAll, getString(R.string.off_colon), gravity = Gravity.CENTER)


        // Holds the two discount fields and the selector side by side. Below, each gets width 0
        // and weight 1, so all three share the width equally.
        val orientation = LinearLayout(this)
        orientation.orientation = LinearLayout.HORIZONTAL
        orientation.gravity = Gravity.CENTER
        lytAll.addView(orientation)
        edtOff = MyEditText(self, orientation, title = getString(R.string.off_amount), mode = MyEditText.decimalMode)
        edtOff.setWorkWatcher {
            calculateTotals()
        }
        edtOffPercent = MyEditText(self, orientation, title = getString(R.string.off_percent), mode = MyEditText.decimalMode, maxLength = 5)
        edtOffPercent.setWorkWatcher {
            calculateTotals()
        }
        offSelector = MySelector(self, orientation, title = Extensions.removeSpaces(getString(R.string.off_type)))
        offSelector.addItem("   " + getString(R.string.percent) + "   ") {
            edtOffPercent.visibility = View.VISIBLE
            edtOff.visibility = View.GONE
            edtOff.setText("")
            edtOffPercent.setText("")
            calculateTotals()
        }
        offSelector.addItem("   " + getString(R.string.value) + "   ") {
            edtOff.visibility = View.VISIBLE
            edtOffPercent.visibility = View.GONE
            edtOff.setText("")
            edtOffPercent.setText("")
            calculateTotals()
        }

        (offSelector.layoutParams as LinearLayout.LayoutParams).width = 0
        (edtOff.layoutParams as LinearLayout.LayoutParams).width = 0
        (edtOffPercent.layoutParams as LinearLayout.LayoutParams).width = 0

        (offSelector.layoutParams as LinearLayout.LayoutParams).weight = 1F
        (edtOff.layoutParams as LinearLayout.LayoutParams).weight = 1F
        (edtOffPercent.layoutParams as LinearLayout.LayoutParams).weight = 1F

        // A new invoice starts with the last selector item, the amount discount. In edit mode
        // fillByLastValues selects the item.
        if (!isFingerprintPending)
            offSelector.setSelectionLast(false)

        val payCol = CollapsibleLayout(self, lytAll, title = getString(if (isBuy) R.string.pay_buy_is_set else R.string.pay_sell_is_set))

        edtPayRecive = MyEditText(self, payCol.lytBody, mode = MyEditText.decimalMode)
        // payedAmount starts from this field, so typing reloads the payment list and the totals.
        edtPayRecive.setWorkWatcher {
            loadPayRecives()
            calculateTotals()
        }
        // Computes the remainder without the typed payment and fills it in when positive. Using
        // the earlier numbers, total 1000 with 300 paid elsewhere sets the field to 700.
        btnCheckOut = edtPayRecive.addButton(getString(R.string.checkout), R.string.icon_checkout) {
            calculateTotals()
            val remain = AppUtils.sumDoubles(totalAmount, -payedAmount, -chequeAmount, edtPayRecive.double)
            if (remain > 0)
                edtPayRecive.setText(remain)
        }
        updateCheckoutButton()
        if (isBuy)
            edtPayRecive.setHintDesc(getString(R.string.pay_amount_hint_buy))
        else
            edtPayRecive.setHintDesc(getString(R.string.pay_amount_hint_sell))

        payFlexView = MyFlexView(self)
        payFlexView.setClearBtnVisibility(false)
        payCol.lytBody.addView(payFlexView)
        // Opening a payment needs a person. The new payment is tied to buySellId and listed when
        // onResume reloads.
        payFlexView.addButton(getString(if (isBuy) R.string.add_buy_pay_rec else R.string.add_sell_pay_rec), R.string.icon_add_pay) {
            if (max(buyerId, sellerId) <= 0) {
                AppUtils.showToastRes(this, R.string.need_buyer_seller)
                return@addButton
            }

            val intent = Intent(this, ActivityAddOrEditPayRecive::class.java)
            intent.putExtra("payer_id", buyerId)
            intent.putExtra("receiver_id", sellerId)
            intent.putExtra("buy_sell_id", buySellId)
            intent.putExtra(Constants.EXTRA_FLAG, true)
            startActivity(intent)
        }
        chequeFlexView = MyFlexView(self)
        chequeFlexView.setHintAndDescText(getString(if (isBuy) R.string.buy_cheque_hint else R.string.sell_cheque_hint))
        chequeFlexView.setClearBtnVisibility(false)
        // Request code 50 is not handled in onActivityResult; the cheque list is refreshed by
        // onResume.
        chequeFlexView.addButton(getString(R.string.add_cheque), R.string.icon_add_cheque) {

            if (max(buyerId, sellerId) <= 0) {
                AppUtils.showToastRes(this, R.string.need_buyer_seller)
                return@addButton
            }

            val intent = Intent(this, ActivityAddOrEditCheque::class.java)
            intent.putExtra("payer_id", buyerId)
            intent.putExtra("receiver_id", sellerId)
            intent.putExtra("buy_sell_id", buySellId)
            intent.putExtra(Constants.EXTRA_FLAG, true)
            startActivityForResult(intent, 50)
        }
        payCol.lytBody.addView(chequeFlexView)

        edtDateTime = MyDateView(self, lytAll, title = getString(if (isBuy) R.string.buy_date_time else R.string.sell_date_time), dateTimeToShow = AppUtils.dateTimeLabel)
        // addColumn pairs each of these views with its buy_sell column.
        addColumn(edtDateTime, BuySellRepo.dateTimeColumn)

        edtInvoiceNumber = MyEditText(self, lytAll, title = getString(R.string.invoice_number), mode = MyEditText.integerMode)
        addColumn(edtInvoiceNumber, "invoice_number")
        if (isBuy)
            edtInvoiceNumber.visibility = View.GONE

        edtInfo = MyEditText(self, lytAll, title = getString(R.string.invoice_description), maxLine = 10, maxLength = 1000)
        addColumn(edtInfo, BuySellRepo.infoColumn)

        chkHaveTax = ViewFactory.createCheckBox(self, lytAll, getString(R.string.includes_taxes))
        // For sales, toggling tax rebuilds the rows; for purchases the box is hidden.
        if (!isBuy) {
            chkHaveTax.setOnCheckedChangeListener { _, _ -> listMaker.rebuildRows() }
        } else {
            chkHaveTax.visibility = View.GONE
        }
        chkGoToInvoice = ViewFactory.createCheckBox(self, lytAll, getString(R.string.goto_invoice))

        // Purchases save at once. Sales may first wait for SupermarketApp.sync.checkServer when
        // the checkServerBeforSaveList preference is on, and save() runs in its callback.
        btnSave = MyBtn(this, lytAll, title = getString(R.string.btn_save), onClick = {
            if (isBuy) {
                save()
            } else {
                if ((SupermarketApp.preferences.getBoolean("checkServerBeforSaveList", false))) {
                    SupermarketApp.sync.checkServer(this, false) { _ ->
                        save()
                    }
                } else save()
            }
        })
    }

    // Returns false and asks the user when a sold row exceeds the available stock
    fun validateStock(): Boolean {
        if (!warnStockShortage) return true
        if (isBuy) return true

        var title = ""
        var nomberInvoiceRow = 0

        for (struct in this.listMaker.structs) {
            if (!struct.is_remove && struct.product_id != 0L) {
                // When editing, the quantity this row already holds is added back to the available
                // stock, because saving replaces it. For example, a row that held 5 with rest 2
                // allows a new count of up to 7.
                var count = if (isFingerprintPending) InOutDao.getMaxAmount(struct.inout_id) else 0.0
                // An edited row stored in sub units is converted to main units by dividing by
                // zarib, unless zarib is 0.
                if (isFingerprintPending && InOutDao.isSub(struct.inout_id)) {
                    val zarib = Product.getZarib(struct.product_id)
                    if (zarib != 0.0) {
                        count /= zarib
                    }
                }
                // Sku rows compare against the sku's own rest. Sub-unit rows with zarib divide the
                // requested count by zarib and also add balance / zarib to the available amount.
                if (struct.sku_id > 0) {
                    if (struct.count <= InventoryRepository.loadSkuTotal(struct.sku_id).rest + count) continue
                } else if (struct.isSub) {
                    val item = InventoryRepository.findProductStock(struct.product_id)
                    val zarib = Product.getZarib(struct.product_id)
                    if (zarib == 0.0) {
                        if (struct.count <= AppUtils.sumDoubles(item.rest, count)) continue
                    } else {
                        if (struct.count / zarib <= AppUtils.sumDoubles(item.rest, count, item.balance / zarib)) continue
                    }
                } else if (struct.count <= InventoryRepository.findProductStock(struct.product_id).rest + count) {
                    continue
                }
                // The names of rows that fail are collected for the message.
                title += struct.name + "\n"
                nomberInvoiceRow++
            }
        }

        if (nomberInvoiceRow > 0) {
            val stock = getString(R.string.stock_lower).replace("#", "\n$title")
            // "Edit" closes the popup and keeps the form open. "Save anyway" turns the check off
            // and runs save() again.
            PopUps.showDefaultPopUp(
                self, getString(R.string.attention), stock,
                getString(R.string.edit), getString(R.string.save_anyway),
                onNo = {
                    warnStockShortage = false
                    save()
                }, onYes = {})
            return false
        }

        return true
    }

    /**
     * Totals are recomputed first, then the paid-amount line shows payedAmount with the buy or
     * sell label, or is hidden when nothing is paid.
     */
    private fun updatePayLabel() {
        calculateTotals()
        if (payedAmount > 0) {
            if (isBuy)
                payFlexView.showError(getString(R.string.paid_amount_buy) + " " + PriceFormatter.formatNumber(payedAmount) + " $currency")
            else
                payFlexView.showError(getString(R.string.paid_amount_sell) + " " + PriceFormatter.formatNumber(payedAmount) + " $currency")
        } else
            payFlexView.hideError()
    }

    fun loadPayRecives() {
        payFlexView.resetFlex()
        // Starts from the typed payment so payedAmount covers every payment of the invoice.
        payedAmount = edtPayRecive.double
        val query = "SELECT * FROM pay_recive WHERE buy_sell_id = $buySellId AND ${PayReciveTable.removeColumn} = 0"
        val cursor = SupermarketApp.database.rawQuery(query, null)
        while (cursor.moveToNext()) {
            val isDraftPay = Extensions.getStringColumn(cursor, "is_draft") == "1"
            val payRecId = Extensions.getLongColumn(cursor, "pay_recive_id")
            // The row shown in edtPayRecive is skipped because its amount is already in the field.
            if (payReciveId == payRecId)
                continue
            val amount = Extensions.getDoubleColumn(cursor, "amount")

            payedAmount += amount
            val view = ViewFactory.createFlexItem(this, "${PriceFormatter.formatNumber(amount)} $currency")
            payFlexView.addFlexItem(view)
            // Draft payments can be deleted from here. Confirmed ones hide the delete control and
            // open their view instead.
            if (isDraftPay) {
                view.findViewById<View>(R.id.delete).setOnClickListener {
                    PopUps.showDefaultPopUp(self, getString(R.string.attention), getString(R.string.delete_are_you_sure), onYes = {
                        DbTableHelper.deleteRow("pay_recive", payRecId)
                        payFlexView.removeItem(view)
                        loadPayRecives()
                    })
                }
            } else {
                view.findViewById<View>(R.id.delete).visibility = View.GONE
                view.setOnClickListener {
                    PayReciveTable.openViewActivity(self, payRecId)
                }
            }
        }
        cursor.close()
        // Ends by recomputing totals, so every load of the payment list updates the remaining
        // balance.
        updatePayLabel()
    }

    // Shown when the remaining balance is negative
    fun showNegativeBalanceWarning() {
        // The confirm button turns the warning off and calls save() again. For an existing
        // invoice, save() goes on to saveEdit, which then skips the same check.
        PopUps.showDefaultPopUp(
            self,
            getString(R.string.negative_balance_title),
            getString(R.string.remaining_balance_negative_message),
            getString(R.string.dont_show_again),
            getString(R.string.cancel),
            onYes = {
                // Disable the warning for the rest of this session and continue saving
                warnNegativeBalance = false
                save()
            }
        )
    }
}
