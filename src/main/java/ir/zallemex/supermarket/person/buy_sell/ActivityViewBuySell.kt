/*
 * Shows one buy or sell record in full and offers the actions that work on it. ActivityViewBuySell
 * checks the id and view permission in onCreate. onResume then clears drafts and calls
 * loadBuySell, which recalculates the record, reads its row and rebuilds the field views inside
 * lytAll from an empty layout, so every return to the screen shows current data. A record counts
 * as a buy when its buyer is Constants.NO_ID, and that flag picks the labels, permissions and rows
 * shown. The companion object holds click handlers that receive the activity, plus shared flows
 * (delete, invoice options, the online invoice link with its QR code, and the action bottom sheet)
 * that any ActivityRoot can call.
 */
package ir.zallemex.supermarket.person.buy_sell

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable
import com.github.alexzhirkevich.customqrgenerator.vector.createQrVectorOptions
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape

import de.hdodenhof.circleimageview.CircleImageView

import network.JsonPostRequest

import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.back_from_buy_sale.BackBuySellTable
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import kotlin.math.max

import tools.AppUtils
import tools.BackgroundTask2
import tools.Benefit
import tools.Constants
import tools.CursorUtils
import tools.DB.DatabaseManager
import tools.DB.DbTableHelper
import tools.DB.Records
import tools.DialogUtils
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import v0.SheetDialog
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import tools.custom_views.my_selector.MySelector
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.sms_panel.SmsPanel

/**
 * Screen for a single buy_sell row, opened with the "buy_sell_id" extra; a missing extra reads as
 * 0 and closes the screen with a not-found toast.
 */
class ActivityViewBuySell : ActivityRoot() {

    /**
     * Id of the shown record; public for reading so the companion handlers can use it through the
     * activity reference, written only inside this class.
     */
    var buySellId: Long = 0
        private set
    /**
     * Both ids are reset to 0 and refilled on every loadBuySell, so they reflect the last load;
     * showBottomSheet reads its own copy from Records instead.
     */
    var buyerId: Long = 0
        private set
    var sellerId: Long = 0
        private set
    /**
     * First taken from BuySellRepo in onCreate for the title and permission check, then
     * overwritten in loadBuySell from the loaded buyer id; true means the buyer is
     * Constants.NO_ID.
     */
    var isBuyMode: Boolean = false
        private set
    /**
     * Update time from the last loaded row, passed to ImageLoader together with the
     * "buy_sell_$buySellId" key.
     */
    private var updateTime: Long = 0

    /**
     * Container that every loadBuySell clears and refills; assigned only after the id and
     * permission checks pass. When onCreate calls finish() and returns early, Android skips
     * onResume, so the unassigned lateinit is never reached.
     */
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_buy_sell)
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        isBuyMode = BuySellRepo.isDefaultBuyer(buySellId)
        // The title is set before the id check; with id 0 the screen closes right after.
        setPageTitle(getString(if (isBuyMode) R.string.buy_page else R.string.sale_page))

        if (buySellId == 0L) {
            AppUtils.showToastRes(this, R.string.not_found)
            finish()
            return
        }

        // The permission depends on the mode, viewBuy for buys and viewSell for sales; a denial
        // ends the screen before any views or listeners are wired.
        if (isBuyMode) {
            if (MarketerPermissions.isDenied(MarketerPermissions.viewBuy, buySellId)) {
                showErrorAndFinish()
                return
            }
        } else {
            if (MarketerPermissions.isDenied(MarketerPermissions.viewSell, buySellId)) {
                showErrorAndFinish()
                return
            }
        }

        lytAll = findViewById(R.id.lytAll)
        findViewById<View>(R.id.imgEdit).setOnClickListener { onEditClick(this, it) }
        findViewById<View>(R.id.imgMore).setOnClickListener { onBottomSheetClick(this, it) }
        // Pull-to-refresh goes through onRefresh, which syncs and reloads.
        swipeRefresh.setOnRefreshListener { onRefresh(this) }
    }

    override fun onResume() {
        super.onResume()
        // Drafts are removed first and the record is reloaded next; the image call comes last
        // because it uses the updateTime that loadBuySell has just read.
        DatabaseManager.deleteDraftRecords()
        loadBuySell()
        ImageLoader().displayImage(this, "buy_sell_$buySellId", img, updateTime)

    }

    // ─── Load ──────────────────────────────────────────────────────────────────

    fun loadBuySell() {
        // Runs before the query, so the row read below reflects whatever BuySellRepo.recalculate
        // writes.
        BuySellRepo.recalculate(buySellId)
        // Every load starts from an empty layout and empty columns, so repeated onResume or
        // refresh calls never duplicate fields.
        lytAll.removeAllViews()
        columns.clear()
        // Reset so that a missing or removed row leaves both ids at 0 instead of values from an
        // earlier load.
        buyerId = 0; sellerId = 0

        var amount = 0.0
        var pay = 0.0
        var off = 0.0
        var offPercent = 0.0
        var sendStatus = 0
        var info = ""
        var dateTime = ""
        var invoiceNumber = 0L

        // Only rows with remove = 0 match; if none match, every local keeps its default above, and
        // if several matched, the last one read would win.
        SupermarketApp.database.rawQuery("SELECT * FROM buy_sell where remove = 0 AND buy_sell_id = '$buySellId' ;", null).use { cursor ->
            while (cursor.moveToNext()) {
                buyerId = CursorUtils.getLongColumn(cursor, "buyer_id")
                sellerId = CursorUtils.getLongColumn(cursor, "seller_id")
                amount = CursorUtils.getDoubleColumn(cursor, "amount")
                pay = CursorUtils.getDoubleColumn(cursor, "pay")
                off = CursorUtils.getDoubleColumn(cursor, "off")
                offPercent = CursorUtils.getDoubleColumn(cursor, "off_percent")
                sendStatus = CursorUtils.getIntColumn(cursor, "send_status")
                info = CursorUtils.getStringColumn(cursor, BuySellRepo.infoColumn)
                dateTime = CursorUtils.getStringColumn(cursor, BuySellRepo.dateTimeColumn)
                invoiceNumber = CursorUtils.getLongColumn(cursor, "invoice_number")
                updateTime = CursorUtils.getLongColumn(cursor, BuySellRepo.updateTimeColumn)
            }
        }

        // A record whose buyer and seller are both NO_ID is not shown; the screen closes with a
        // toast.
        if (buyerId == Constants.NO_ID && sellerId == Constants.NO_ID) {
            AppUtils.showToastRes(this, R.string.defult_record_cant_be_deleted)
            finish()
            return
        }

        // Recomputed from the row: a NO_ID buyer makes the record a buy, and any other buyer makes
        // it a sale. Example: buyerId = NO_ID with sellerId = 42 gives the buy labels.
        isBuyMode = (buyerId == Constants.NO_ID)
        // The image view is recreated on each load and registered through setImageView; tapping it
        // offers an image import.
        setImageView(MyImageView(self, lytAll, callback = { PopUps.showImportImageDialog(self) }).imageView)

        // Delivery selector, shown only for sales with shipping control on. Items are added in the
        // order delivered (7), sent (3), not sent (0), so index 0 stands for status 7 and index 2
        // for status 0.
        if (!isBuyMode && PremiumManager.isShippingControl) {
            MySelector(self, lytAll, labelText = getString(R.string.delivery_status)).apply {
                addItem(SupermarketApp.context.getString(R.string.delivered)) { BuySellRepo.updateSendStatus(buySellId, 7) }
                addItem(SupermarketApp.context.getString(R.string.sent)) { BuySellRepo.updateSendStatus(buySellId, 3) }
                addItem(SupermarketApp.context.getString(R.string.not_sent)) { BuySellRepo.updateSendStatus(buySellId, 0) }
                // Select current item after layout
                when (sendStatus) {
                    // Status 0 selects index 2, 3 selects index 1 and 7 selects index 0; any other
                    // stored value leaves no item selected.
                    0 -> post { selectItemTwo(this) }
                    3 -> post { selectItemOne(this) }
                    7 -> post { selectItemZero(this) }
                }
            }
        }

        // Only the counterparty opens a person page: in a sale the buyer row responds to taps, in
        // a buy the seller row.
        FormFieldView(self, lytAll, Person.getName(buyerId), label = getString(R.string.buyer), onClick = { if (!isBuyMode) Person.openPersonView(self, buyerId) })
        FormFieldView(self, lytAll, Person.getName(sellerId), label = getString(R.string.seller), onClick = { if (isBuyMode) Person.openPersonView(self, sellerId) })

        FormFieldView(self, lytAll, PriceFormatter.formatAmount(amount), label = "${getString(if (isBuyMode) R.string.buy_amount else R.string.sale_amount)} (${SupermarketApp.currency})")

        // The paid or received total, with a button that opens the matching pay or receive list
        // for this record.
        FormFieldView(self, lytAll, PriceFormatter.formatAmount(pay), label = "${getString(if (isBuyMode) R.string.payed else R.string.recieved)} (${SupermarketApp.currency})").apply {
            addButton(getString(if(isBuyMode) R.string.buyers_account else R.string.sellers_account), R.string.ic_accounts) { onOpenListsClick(this@ActivityViewBuySell, it) }
        }
        // Calculate cheque amount
        val calculatedCheque = ChequeTable.getBuySellAmount(buySellId)
        // Cheque total linked to this record, with a button that opens the cheque list filtered by
        // this id.
        FormFieldView(self, lytAll, PriceFormatter.formatAmount(calculatedCheque), label = "${getString(R.string.cheque)} (${SupermarketApp.currency})").apply {
            addButton(getString(R.string.accounts), R.string.ic_accounts) { onChequeClick(this@ActivityViewBuySell, it) }
        }

        // The invoice body comes from BuySellRepo.createInvoiceView with 0L as its third argument;
        // a tap on the body opens the invoice options popup.
        val lytInvoice = CollapsibleLayout(this, lytAll, title = getString(if (isBuyMode) R.string.invoice else R.string.purchase_invoice))
        lytInvoice.lytBody.addView(BuySellRepo.createInvoiceView(this, buySellId, 0L))
        lytInvoice.lytBody.setOnClickListener { onInvoiceClick(this, it) }

        // A fixed discount is shown only when it is positive.
        if (off > 0) {
            FormFieldView(self, lytAll, PriceFormatter.formatAmount(off), label = "${getString(R.string.discount)} (${SupermarketApp.currency})")
        }
        // A percent discount is turned into an amount from the record's in_out lines, not from the
        // stored amount. Each line counts max(input, output) units at its price. Example: lines of
        // 2 × 1000 and 4 × 500 give 4000, and 10 percent makes off 400.
        if (offPercent > 0) {
            var totalInOutPrice = 0.0
            SupermarketApp.database.rawQuery("SELECT * FROM in_out WHERE buy_sell_id = $buySellId and ${InOutDao.removeColumn} = 0", null).use { cursorinout ->
                while (cursorinout.moveToNext()) {
                    val price = CursorUtils.getDoubleColumn(cursorinout, "price")
                    val count = max(
                        CursorUtils.getDoubleColumn(cursorinout, "input"),
                        CursorUtils.getDoubleColumn(cursorinout, "output")
                    )
                    val total = (count * price)
                    totalInOutPrice = AppUtils.sumAmounts(totalInOutPrice, total)
                }
            }
            // off is overwritten here, so when a percent is set the benefit below subtracts this
            // computed amount instead of the stored off.
            off = (totalInOutPrice * offPercent / 100)
            val percentTxt = PriceFormatter.formatAmount(offPercent)
            val offTxt = PriceFormatter.formatAmount(off)
            val totalTxt = "$percentTxt ${getString(R.string.percent)} " +
                    "($offTxt ${SupermarketApp.currency})"
            FormFieldView(self, lytAll, totalTxt, label = "${getString(R.string.discount)} (${SupermarketApp.currency})")
        }
        FormFieldView(self, lytAll, dateTime, label = getString(if (isBuyMode) R.string.buy_date_time else R.string.sale_date_time))
        // The invoice number row exists only for sales.
        if (!isBuyMode) {
            FormFieldView(self, lytAll, "$invoiceNumber", label = getString(R.string.factor_number))
        }
        FormFieldView(self, lytAll, info, label = getString(R.string.info))

        // Read a second time for the debt line; it calls the same method with the same id as the
        // cheque field above.
        val finalCheque = ChequeTable.getBuySellAmount(buySellId)

        // Remaining debt = amount − pay − cheques. Example: amount 1000, pay 600 and cheques 300
        // show 100.
        findViewById<TextView>(R.id.tvPayedReceived).text = getString(R.string.remaining_debt) + " " +
                PriceFormatter.formatNumber(AppUtils.sumAmounts(amount, -pay, -finalCheque)) + " " + SupermarketApp.currency

        // Benefit is shown only for sales and only to admins. The field shows a wait button until
        // Benefit reports the price; then the text is set and the button is removed.
        if (!isBuyMode && MarketerPermissions.isAdmin) {
            val fvBenefit = FormFieldView(this, lytAll, label = "${getString(R.string.benefit)} (${SupermarketApp.currency})")
            fvBenefit.showWaitBtn()

            Benefit().showBenefit(this, "buy_sell", buySellId) { price ->
                // Subtract the discount from the total benefit
                val netProfit = AppUtils.sumAmounts(price, -off)

                fvBenefit.setTextContent(PriceFormatter.formatPlain(netProfit))
                fvBenefit.clearButtons()
            }
        }

        // The return row appears only when BackBuySellTable lists at least one in_out id for this
        // record; it opens the back_buy_sell list filtered by this id.
        if (BackBuySellTable.getInOutIds(buySellId).size > 0) {
            FormFieldView(this, lytAll, getString(R.string.return_factor), label = getString(R.string.buy_return_record), onClick = {
                startActivity(Intent(self, ActivityLists::class.java)
                    .putExtra("table_name", "back_buy_sell")
                    .putExtra("buy_sell_id", buySellId))
            })
        }

        // Product lines are appended last, then fonts are applied over the whole window so every
        // view added in this load is covered.
        Product.showRecord(this, lytAll, "buy_sell", buySellId)
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    // ─── Refresh ───────────────────────────────────────────────────────────────

    private fun onRefresh(activity: ActivityViewBuySell) {
        // The spinner is stopped at once. The screen reloads immediately from local data and again
        // when sync reports success, so a successful sync rebuilds the layout twice.
        activity.swipeRefresh.isRefreshing = false
        SupermarketApp.sync.start(activity) { if (it) activity.loadBuySell() }

        activity.loadBuySell()
    }

    /**
     * Handlers here take the screen or any ActivityRoot as a parameter, so list and report screens
     * can reuse the delete, invoice and bottom sheet flows.
     */
    companion object {
        // ── Selector helpers ─────────────────────────────────────────────────

        private fun selectItemZero(selector: MySelector) {
            // Selecting with runWork = false only shows the stored status; firing the
            // listener would call updateSendStatus again on every load.
            selector.selectItem(0, runWork = false)
        }
        /**
         * Index 2 is the not-sent item, status 0.
         */
        private fun selectItemTwo(selector: MySelector) {
            selector.selectItem(2, runWork = false)
        }
        /**
         * Index 1 is the sent item, status 3.
         */
        private fun selectItemOne(selector: MySelector) {
            selector.selectItem(1, runWork = false)
        }
        // ── Button click handlers ────────────────────────────────────────────

        private fun onOpenListsClick(activity: ActivityViewBuySell, view: View) {
            // A buy opens the pay list and a sale the receive list, both filtered by this record's
            // id.
            if (activity.isBuyMode) {
                activity.startActivity(Intent(activity.self, ActivityLists::class.java)
                    .putExtra("table_name", ActivityLists.getPayType())
                    .putExtra("buy_sell_id", activity.buySellId))
            } else {
                activity.startActivity(Intent(activity.self, ActivityLists::class.java)
                    .putExtra("table_name", ActivityLists.getReceiveType())
                    .putExtra("buy_sell_id", activity.buySellId))
            }
        }

        /**
         * Opens the cheque list filtered by this record.
         */
        private fun onChequeClick(activity: ActivityViewBuySell, view: View) {
            activity.startActivity(Intent(activity.self, ActivityLists::class.java)
                .putExtra("table_name", "cheque")
                .putExtra("buy_sell_id", activity.buySellId))
        }

        /**
         * Opens the same two-choice invoice popup used by the bottom sheet.
         */
        private fun onInvoiceClick(activity: ActivityViewBuySell, view: View) {
            showInvoiceOptions(activity.self, activity.buySellId)
        }

        /**
         * Opens the edit screen; onResume reloads the record when the user comes back.
         */
        private fun onEditClick(activity: ActivityViewBuySell, view: View) {
            activity.startActivity(Intent(activity.self, ActivityAddOrEditBuySell::class.java)
                .putExtra("buy_sell_id", activity.buySellId))
        }

        /**
         * Passes 0 as the index; a delete started from this screen finishes the screen and never
         * touches a list position.
         */
        private fun onBottomSheetClick(activity: ActivityViewBuySell, view: View) {
            showBottomSheet(activity.self, activity.buySellId, 0)
        }

        /**
         * Asks for confirmation, and only the confirm action deletes. position is the row index in
         * the calling list or report screen.
         */
        fun confirmDelete(activity: ActivityRoot, buySellId: Long, position: Int) {
            PopUps.showDefaultPopUp(activity, AppUtils.wrapRed(activity.getString(R.string.delete_transaction_record)),
                activity.getString(R.string.delete)) { deleteBuy(activity, buySellId, activity, position) }
        }

        /**
         * At the only call site shown, thisApply and activity are the same object.
         */
        private fun deleteBuy(thisApply: ActivityRoot, buySellId: Long, activity: ActivityRoot, position: Int) {
            // The first block deletes the record (passing true to BuySellRepo.deleteBuySell) and
            // notifies DbTableHelper; the second updates the calling screen.
            BackgroundTask2(thisApply,
                { BuySellRepo.deleteBuySell(buySellId,true) ; DbTableHelper.notifyChanged() },
                {
                    // Report and list screens drop the row, this screen finishes, and any other
                    // activity type gets no UI update.
                    when (activity) {
                        is ActivityReport -> {
                            // allItems.remove reads shownItems[position] before removeAt drops it;
                            // swapping the two would remove the following item from allItems.
                            activity.allItems.remove(activity.shownItems[position])
                            activity.adapter.notifyItemRemoved(position)
                            activity.shownItems.removeAt(position)
                        }
                        is ActivityLists -> {
                            activity.allItems.remove(activity.shownItems[position])
                            activity.adapter.notifyItemRemoved(position)
                            activity.shownItems.removeAt(position)
                        }
                        is ActivityViewBuySell -> thisApply.finish()
                    }
                })
        }

        // ── Invoice sending ──────────────────────────────────────────────────

        fun sendInvoiceOnline(activity: ActivityRoot, buySellId: Long) {
            // The wait dialog is dismissed by whichever callback runs, success or error.
            val wait = AppUtils.showWaitDialog(activity)
            val stringRequest = object : JsonPostRequest(
                Request.Method.POST, "https://www.market-app.example/app/supermarket/invoice.php",
                { response -> showInvoiceLink(wait, activity, response) },
                { error -> onInvoiceError(wait, activity, error) }
            ) {
                // Request body: action, record id and the session's user name and password, added
                // to the params from AppUtils.buildRequestParams.
                override fun getParams() = AppUtils.buildRequestParams().apply {
                    this["action"] = "add_invoice_online"
                    this["buy_sell_id"] = buySellId.toString()
                    this["username"] = SessionManager.userName
                    this["password"] = SessionManager.password
                }
            }
            // 180000 ms timeout, zero retries and a multiplier of 1.0 give a single attempt that
            // may wait up to three minutes.
            stringRequest.retryPolicy = DefaultRetryPolicy(180000, 0, 1.0f)
            // Queued on the app-wide request queue with an empty tag.
            SupermarketApp.addRequest(stringRequest, "")
        }

        /**
         * Two-choice popup: one callback opens the invoice settings and the other the A4 invoice,
         * both for this record.
         */
        fun showInvoiceOptions(activity: ActivityRoot, buySellId: Long) {
            PopUps.showDefaultPopUp(activity, activity.getString(R.string.invoice_ar), activity.getString(R.string.what_do_you_do),
                activity.getString(R.string.preview_invoice), activity.getString(R.string.invoice_ar),
                { openInvoiceSettings(activity, buySellId) }) { openInvoiceA4(activity, buySellId) }
        }

        /**
         * Closes the wait dialog before reporting the Volley error, so the error is not hidden
         * behind it.
         */
        private fun onInvoiceError(wait: Dialog, activity: ActivityRoot, error: VolleyError) {
            AppUtils.dismissSafely(wait)
            AppUtils.showVolleyError(activity, error)
        }

        private fun openInvoiceA4(activity: ActivityRoot, buySellId: Long) {
            activity.startActivity(Intent(activity, ActivityInvoiceA4::class.java).putExtra("buy_sell_id", buySellId))
        }

        private fun openInvoiceSettings(activity: ActivityRoot, buySellId: Long) {
            activity.startActivity(Intent(activity, ActivityInvoiceSettings::class.java).putExtra("buy_sell_id", buySellId))
        }
        // ── Invoice link dialog ──────────────────────────────────────────────

        private fun showInvoiceLink(wait: Dialog, activity: ActivityRoot, response: String) {
            AppUtils.dismissSafely(wait)
            // A body that is exactly "error" counts as a failure; any other body is used as the
            // invoice link.
            if (response == "error") {
                AppUtils.showToastRes(activity, R.string.connect_to_server_failed); return
            }
            val layoutQr = activity.layoutInflater.inflate(R.layout.layout_invoice_link_qr, null)
            val alertDialog = PopUps.createDialog(activity, layoutQr)
            // The dialog is shown only if the activity is not finishing; the views below are
            // filled whether or not it was shown.
            if (!activity.isFinishing) activity.runOnUiThread { showDialog(alertDialog) }

            val lytAll = layoutQr.findViewById<LinearLayout>(R.id.lytAll)
            val txtLink = layoutQr.findViewById<TextView>(R.id.txtLink)
            val txtCopy = layoutQr.findViewById<TextView>(R.id.txtCopy)
            val txtView = layoutQr.findViewById<TextView>(R.id.txtView)
            txtView.text = activity.getString(R.string.preview_invoice)

            val txtViewPdf = layoutQr.findViewById<TextView>(R.id.txtViewPdf)
            txtViewPdf.text = activity.getString(R.string.download_link)
            txtLink.text = Html.fromHtml(activity.getString(R.string.invoice_online))
            txtCopy.text = Html.fromHtml(response)
            // txtView, labelled preview, opens the link and txtViewPdf, labelled download link,
            // copies it; both close the dialog.
            txtView.setOnClickListener { onCopyLinkClick(activity, response, alertDialog, it) }
            txtViewPdf.setOnClickListener { onOpenLinkClick(activity, response, alertDialog, it) }

            AppUtils.applyFontToViews(layoutQr as ViewGroup)

            // QR style: 0.125 padding, a circular logo at 0.25 of the code size, the primary
            // colour for dark pixels and balls, and rounded pixel, ball and frame shapes.
            val options = createQrVectorOptions {
                padding = 0.125f
                background { drawable = ContextCompat.getDrawable(activity, R.drawable.qr_background) }
                logo {
                    drawable = ContextCompat.getDrawable(activity, R.drawable.logo)
                    size = 0.25f
                    padding = QrVectorLogoPadding.Natural(0.2f)
                    shape = QrVectorLogoShape.Circle
                }
                colors {
                    dark = QrVectorColor.Solid(ContextCompat.getColor(activity, R.color.colorPrimary))
                    ball = QrVectorColor.Solid(ContextCompat.getColor(activity, R.color.colorPrimary))
                }
                shapes {
                    darkPixel = QrVectorPixelShape.RoundCorners(0.5f)
                    ball = QrVectorBallShape.RoundCorners(0.25f)
                    frame = QrVectorFrameShape.RoundCorners(0.25f)
                }
            }
            // The whole response string is encoded as a URL QR code.
            val data = QrData.Url(response)
            val qrDrawable = QrCodeDrawable(data, options)
            val imageView = ImageView(activity)
            imageView.setImageDrawable(qrDrawable)
            // The ImageView is added before its size is set: it has no layoutParams until addView
            // gives it the LinearLayout defaults, so setting width first would fail on null.
            lytAll.addView(imageView)
            lytAll.gravity = Gravity.CENTER
            imageView.layoutParams.width = AppUtils.getDimensionPx(R.dimen.size_200).toInt()
            imageView.layoutParams.height = AppUtils.getDimensionPx(R.dimen.size_200).toInt()

            // Spacing below the QR code
            lytAll.addView(TextView(activity)); lytAll.addView(TextView(activity)); lytAll.addView(TextView(activity))
        }

        private fun showDialog(alertDialog: Dialog) { alertDialog.show() }

        /**
         * Opens the link through AppUtils.openViewIntent, then closes the dialog; wired to
         * txtView.
         */
        private fun onCopyLinkClick(activity: ActivityRoot, response: String, alertDialog: Dialog, view: View) {
            AppUtils.openViewIntent(activity, response)
            alertDialog.dismiss()
        }

        /**
         * Copies the link to the clipboard, then closes the dialog; wired to txtViewPdf.
         */
        private fun onOpenLinkClick(activity: ActivityRoot, response: String, alertDialog: Dialog, view: View) {
            AppUtils.copyToClipboard(activity, response)
            alertDialog.dismiss()
        }

        // ── showBottomSheet ───────────────────────────────────────────────────────
        fun showBottomSheet(activity: ActivityRoot, buySellId: Long, index: Int) {
            // Reads the record through Records rather than activity fields, so this works when
            // called from list screens; the mode is derived as in loadBuySell.
            val buySell = Records.getBuySell(buySellId)
            val buyid = buySell.buyerId
            val sellerId = buySell.sellerId
            val updateTime = buySell.updateTime
            val isBuyMode = (buyid == Constants.NO_ID)
            val bottomSheetDialog_ = SheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.layout_view_more, null)
            val lytItems = view.findViewById<LinearLayout>(R.id.lytAll)
            val imgPerson = view.findViewById<CircleImageView>(R.id.imgPerson)

            view.findViewById<TextView>(R.id.titleText).text = activity.getText(R.string.invoice_and_handling)
            // The image is cleared first, then ImageLoader fills it using the record's update
            // time.
            imgPerson.setImageBitmap(null)
            ImageLoader().displayImage(activity, "buy_sell_$buySellId", imgPerson, updateTime)

            // SMS row only for sales with the SMS panel enabled; it opens a confirmation popup
            // whose action calls SmsPanel.sendSellSms.
            if (PremiumManager.isSmsPanel && !isBuyMode) {
                AppUtils.addRowView(activity, lytItems, activity.getString(R.string.send_sms) + " (" + activity.getString(R.string.sales_receipt) + ")", activity.getString(R.string.sms_description)) {
                    PopUps.showDefaultPopUp(activity, "\u0627\u0631\u0633\u0627\u0644 \u067e\u06cc\u0627\u0645\u06a9 \u0641\u0631\u0648\u0634", "", activity.getString(R.string.send_pattern), "") { SmsPanel.sendSellSms(activity, buySellId) }
                    bottomSheetDialog_.dismiss()
                }
            }

            // Online invoice row only with the premium server feature; it starts sendInvoiceOnline
            // and closes the sheet.
            if (PremiumManager.isPremiumServer) {
                AppUtils.addRowView(activity, lytItems, activity.getString(R.string.invoice_online), activity.getString(R.string.online)) {
                    sendInvoiceOnline(activity, buySellId)
                    bottomSheetDialog_.dismiss()
                }
            }

            AppUtils.addRowView(activity, lytItems, activity.getString(R.string.edit), activity.getString(R.string.edit_record)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditBuySell::class.java).putExtra("buy_sell_id", buySellId))
                bottomSheetDialog_.dismiss()
            }

            // Unlike the other rows, this one leaves the sheet open while the invoice options
            // popup shows.
            AppUtils.addRowView(activity, lytItems, activity.getString(R.string.print_invoice), activity.getString(R.string.send_or_print)) {
                showInvoiceOptions(activity, buySellId)
            }

            // A buy gets the payment entry and a sale the receipt; both pass payer = buyer id and
            // receiver = seller id.
            AppUtils.addRowView(activity, lytItems, activity.getString(if (buyid == Constants.NO_ID) R.string.payment_sanad else R.string.receipt_part),
                activity.getString(R.string.cash_accounts)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditPayRecive::class.java).putExtra("buy_sell_id", buySellId).putExtra("payer_id", buyid).putExtra("receiver_id", sellerId))
                bottomSheetDialog_.dismiss()
            }

            AppUtils.addRowView(activity, lytItems, activity.getString(R.string.cheque_section), activity.getString(R.string.cheque_description)) {
                // The cheque form gets the same record, payer and receiver extras as the payment
                // entry.
                activity.startActivity(Intent(activity, ActivityAddOrEditCheque::class.java).putExtra("buy_sell_id", buySellId).putExtra("payer_id", buyid).putExtra("receiver_id", sellerId))
                bottomSheetDialog_.dismiss()
            }

            AppUtils.addRowView(activity, lytItems, activity.getString(R.string.sms_invoice), activity.getString(R.string.sms_description)) {
                DialogUtils.showInvoiceDialog(activity, buySellId)
                bottomSheetDialog_.dismiss()
            }

            AppUtils.addRowView(activity, lytItems, activity.getString(R.string.delete_invoice), activity.getString(R.string.delete_record)) {
                // Delete needs edit permission for the mode. On denial the calling activity shows
                // its error and finishes, and the sheet is not dismissed.
                if (isBuyMode) {
                    if(MarketerPermissions.isDenied(MarketerPermissions.editBuy, buySellId)) {
                        activity.showErrorAndFinish()
                        return@addRowView
                    }
                } else {
                    if(MarketerPermissions.isDenied(MarketerPermissions.editSell, buySellId)) {
                        activity.showErrorAndFinish()
                        return@addRowView
                    }
                }
                // index passes through as the list position that deleteBuy removes on success.
                confirmDelete(activity, buySellId, index)
                bottomSheetDialog_.dismiss()
            }

            // Rows are added before the sheet is shown, so all of them appear together.
            AppUtils.showBottomSheet(activity, bottomSheetDialog_, view)
        }
    }
}
