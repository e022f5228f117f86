/*
 * Builds a compact receipt for one buy/sell record and lets the user share it, save it or print
 * it. onCreate binds the views, reads the display settings from SettingTable and calls
 * loadInvoice. loadInvoice reads the record's in_out rows, adds one table row per line plus a
 * totals row through addTableHeader and addRow, and fills the header and footer texts.
 * applyTextStyles then walks the whole layout tree and applies font, boldness, digit style and
 * size. Because it rewrites text already in the views, it must run after loadInvoice and again
 * after each option change. For printing, ActivityScanPrinter must return RESULT_OK before
 * printInvoice rasterises the layout, scales it to the stored paper width and writes it to a
 * Bluetooth socket on a background thread.
 */
package ir.zallemex.supermarket.invoice

import android.Manifest
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ChequeTable
import ir.zallemex.supermarket.invoice.utils.InvoiceFont
import ir.zallemex.supermarket.invoice.utils.InvoiceSettings
import ir.zallemex.supermarket.invoice.utils.ThermalPrintEncoder
import ir.zallemex.supermarket.person.buy_sell.BuySellRepo
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostTable
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import prefs.PrinterPrefs
import tools.AppUtils
import tools.Constants
import tools.Extensions
import tools.PopUps
import tools.PriceFormatter
import tools.SettingTable
import tools.DB.Records
import tools.activity.ActivityRoot
import tools.custom_views.CaptionBar
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MySpinner
import tools.custom_views.ViewFactory
import tools.custom_views.addEditTextButton
import tools.thermal_printer.ui.ActivityScanPrinter

class ActivityInvoiceMini : ActivityRoot() {

    /**
     * Taken from the "buy_sell_id" intent extra. It stays 0 when the extra is missing, and every
     * query in loadInvoice then filters on buy_sell_id = 0.
     */
    private var buySellId = 0L

    /**
     * All lateinit views are bound in onCreate right after setContentView and before loadInvoice
     * or applyTextStyles can read them.
     */
    lateinit var txtInvoiceNumber: TextView
    lateinit var txtBuyerName: TextView
    lateinit var txtDate: TextView
    lateinit var txtSellerInfo: TextView
    lateinit var txtLastSum: TextView
    lateinit var txtPay: TextView
    lateinit var txtOff: TextView
    lateinit var txtInvoiceTitle: TextView
    lateinit var txtInvoicIDesc: TextView
    lateinit var txtInvoiceInfo: TextView
    lateinit var txtPreviousDebt: TextView



    lateinit var lytAll: LinearLayout
    private var imageUri: Uri? = null
    lateinit var tableView: TableLayout
    lateinit var imgLogo: ImageView
    private var dialog: Dialog? = null



    /**
     * The share and save handlers reuse these two fields, and each call replaces them with a
     * bitmap sized to the layout being captured.
     */
    private var canvas: Canvas? = null
    lateinit var bitmap: Bitmap

    /**
     * Target pixel width for the printed image. It is reloaded from "mini_invoice_paper_width" in
     * onCreate and again on every render, and defaultPaperWidth is the value used when that
     * setting is absent.
     */
    private var paperWidth : Int = 0
    private val defaultPaperWidth = 570
    /**
     * Both ids are filled by loadInvoice. Math.max(personId, accountId) then picks the person
     * whose balance is read, so with buyer 12 and seller -1 the balance of 12 is used.
     */
    private var personId = 0L
    private var accountId = 0L
    /**
     * applyTextStyles reloads boldText, persianDigits and textSize from SettingTable on every
     * call, so these fields mirror the stored settings rather than driving them.
     */
    private var boldText = false
    private var persianDigits = false
    private var showSellerInfo = false
    var textSize = 0f
    private var withTax = false
    /**
     * Drives both the number printed in each row and the alternating row colour. loadInvoice
     * resets it to 1, and addRow increments it once per row, including the totals row.
     */
    private var rowNumber = 1
    private var showPreviousDebt = false
    /**
     * Set only to true, and only by the pre-pass in loadInvoice when hideOff is on. When hideOff
     * is on and no line has a discount, the header and every row hide the discount column.
     */
    private var hasOffer = false
    private var hideOff = false


    lateinit var lytHeader : LinearLayout
    lateinit var lytFooter : LinearLayout

    private fun onOptionsClick(view: View) {
        showMorePopup()
    }

    private fun onSaveClick(view: View) {
        saveInvoiceImage()
    }

    /**
     * Draws lytAll at its current laid-out size into a JPEG with a fixed name in externalCacheDir,
     * so each share overwrites the previous file. The file is exposed through the
     * "$packageName.provider" FileProvider authority, and FLAG_GRANT_READ_URI_PERMISSION lets the
     * receiving app open that content URI.
     */
    private fun onShareClick(view: View) {
        bitmap = Bitmap.createBitmap(lytAll.width, lytAll.height, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap)
        canvas!!.save()
        lytAll.draw(canvas!!)
        val file = File(externalCacheDir, "mini_invoice.jpg")
        val fOut = FileOutputStream(file)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
        fOut.flush()
        fOut.close()
        val fileUri = FileProvider.getUriForFile(
            this@ActivityInvoiceMini,
            "$packageName.provider", file
        )
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/jpg"
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, getString(R.string.share)))
    }

    /**
     * Checks permissions by API level. On S and later a missing BLUETOOTH_CONNECT shows an
     * explanation popup. From M up to S a missing location permission is requested with code 8.
     * Each branch returns, so the scanner opens only once every check for the running API level
     * passes.
     */
    private fun onPrintClick(view: View) {

        if (ContextCompat.checkSelfPermission(this , Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            PopUps.showBluetoothPermissionPopUp(this)
            return
        }
        if (ContextCompat.checkSelfPermission(this , Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION) , 8)
            return
        }
        if (ContextCompat.checkSelfPermission(this , Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION) , 8)
            return
        }
        if (ContextCompat.checkSelfPermission(this , Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION) , 8)
            return
        }

        // Request code 1000 must match the check in onActivityResult, which starts printInvoice
        // only when the scanner returns RESULT_OK.
        val intent = Intent(this , ActivityScanPrinter::class.java)
        startActivityForResult(intent, 1000)
    }

    /**
     * Each toggle writes its setting before calling applyTextStyles, because applyTextStyles
     * reloads the flags from SettingTable. The key strings must match the reads in onCreate and
     * applyTextStyles exactly.
     */
    private fun onSellerInfoToggled(view: CompoundButton, checked: Boolean) {
        showSellerInfo = checked
        SettingTable.putBoolean("mini_invice_show_seller_info", showSellerInfo)
        applyTextStyles(lytAll)
    }

    private fun onBoldToggled(view: CompoundButton, checked: Boolean) {
        boldText = checked
        SettingTable.putBoolean("mini_invice_bold", boldText)
        applyTextStyles(lytAll)
    }


    private fun onHelpClick(view: View) {
        val title = getString(R.string.printer_width)
        val message = getString(R.string.invoice_printer_width_desc)
        PopUps.showDefaultPopUp(this, title, message)
    }

    /**
     * Only switches visibility; the logo bitmap itself was already set in onCreate, so no restyle
     * is needed.
     */
    private fun onLogoToggled(view: CompoundButton, checked: Boolean) {
        SettingTable.putBoolean("mini_invoice_show_logo", checked)
        if (checked) imgLogo.visibility = View.VISIBLE else imgLogo.visibility = View.GONE
    }

    private fun onPersianDigitsToggled(view: CompoundButton, checked: Boolean) {
        persianDigits = checked
        SettingTable.putBoolean("mini_invice_fa_num", persianDigits)
        applyTextStyles(lytAll)
    }

    /**
     * A null uri, for example when the export returned none, is ignored. Otherwise the viewer
     * opens 500 ms later through a Handler bound to the calling thread's looper.
     */
    private fun openImageLater(uri: Uri?) {
        if (uri == null) return
        val handler = Handler()
        handler.postDelayed({ openImageViewer(uri) }, 500)
    }

    /**
     * setDataAndType sets the URI and MIME type together. A missing viewer app gives the
     * no-activity toast, and any other exception gives the generic error toast.
     */
    private fun openImageViewer(uri: Uri) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.type = "image/jpg"
            intent.setDataAndType(uri, "image/jpg")
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            AppUtils.showToastRes(this, R.string.no_activity_found)
        } catch (e: Exception) {
            AppUtils.showToastRes(this, R.string.error_opening_pdf)
        }
    }


    private fun onPrintFinished() {

    }

    /**
     * The socket and stream are kept as fields so that printInvoice can close the previous
     * connection before opening a new one, and the background thread's finally block can close the
     * current one. bluetoothAddress is only written to the log.
     */
    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    private var bluetoothAddress = ""

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_invoice_mini)
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        val title = getString(R.string.invoice_title)
        setPageTitle(title)

        // These two flags are read before loadInvoice, which uses them to decide discount-column
        // visibility and the previous-debt line.
        showPreviousDebt = SettingTable.getBooleanOrDefault("show_previos_debt", false)
        hideOff = SettingTable.getBooleanOrDefault("hide_off", false)

        lytAll = findViewById(R.id.lytAll)
        txtInvoiceTitle = findViewById(R.id.txtInvoiceTitle)
        txtInvoiceInfo = findViewById(R.id.txtInvoiceInfo)
        txtInvoicIDesc = findViewById(R.id.txtInvoiceDesc)
        tableView = findViewById(R.id.tblPaid)
        txtBuyerName = findViewById(R.id.txtBuyerName)
        txtDate = findViewById(R.id.txtDate)
        txtInvoiceNumber = findViewById(R.id.txtInvoiceNumber)
        txtSellerInfo = findViewById(R.id.txtSellerInfo)
        txtLastSum = findViewById(R.id.txtLastSum)
        txtPay = findViewById(R.id.txtPay)
        txtOff = findViewById(R.id.txtOff)
        lytHeader = findViewById(R.id.lytHeader)
        lytFooter = findViewById(R.id.lytFooter)
        txtPreviousDebt = findViewById(R.id.txtPreviousDebt)
        imgLogo = findViewById(R.id.imgLogo)

        lytAll.setBackgroundColor(ContextCompat.getColor(this, R.color.default_bg))
        paperWidth = SettingTable.getIntOrDefault("mini_invoice_paper_width", defaultPaperWidth)
        // A stored logo string longer than one character counts as present and is decoded into
        // imgLogo. Otherwise the image keeps its layout default and stays hidden by the check
        // below.
        val logoBase64 = SettingTable.getLargeString("logo", "")
        if (logoBase64.length > 1) {
            val logoBitmap = AppUtils.decodeBase64Bitmap(logoBase64)
            imgLogo.setImageBitmap(logoBitmap)
        }


        // The logo is shown only when the switch setting is on and a logo string exists, so
        // turning the switch on without a stored logo still hides it.
        if (SettingTable.getBoolean("mini_invoice_show_logo") &&
            logoBase64.length > 1
        ) imgLogo.visibility = View.VISIBLE else imgLogo.visibility = View.GONE


        // The record's stored totals and the person's totals are recomputed here so that the
        // payment and balance values loadInvoice reads are current.
        BuySellRepo.recalculate(buySellId)
        Person.updateTotals(Math.max(personId, accountId))

        findViewById<View>(R.id.btnMore).setOnClickListener { view ->
            onOptionsClick(view)
        }

        findViewById<View>(R.id.btnSave).setOnClickListener { view ->
            onSaveClick(view)
        }

        findViewById<View>(R.id.btnShare).setOnClickListener { view ->
            onShareClick(view)
        }

        findViewById<View>(R.id.btnPrint).setOnClickListener { view ->
            onPrintClick(view)
        }


        // The fallback is the default_text_size dimension, which applies until the options popup
        // stores a value.
        textSize = SettingTable.getFloatOrDefault(
            "mini_invoice_text_size",
            AppUtils.getDimensionDp(R.dimen.default_text_size)
        )

        boldText = SettingTable.getBoolean("mini_invice_bold")
        persianDigits = SettingTable.getBoolean("mini_invice_fa_num")
        showSellerInfo = SettingTable.getBoolean("mini_invice_show_seller_info")

        // loadInvoice must fill the views first, because applyTextStyles converts digits in the
        // text that is already displayed.
        loadInvoice()
        applyTextStyles(lytAll)
    }

    /**
     * Reapplies styles each time the screen returns to the foreground, so stored setting changes
     * show without reloading the invoice.
     */
    override fun onResume() {
        super.onResume()
        applyTextStyles(lytAll)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK){
                printInvoice()
            }
        }
    }

    /**
     * Fills the whole receipt in one pass. It detects discounts, adds the header, then adds one
     * row per in_out line in invoice_row_id order while accumulating count, discount and amount.
     * Next it adds a totals row and computes paid, invoice-level discount, optional previous debt
     * and the remaining balance. Calling it twice would append a second set of rows to tableView,
     * because nothing here clears the table.
     */
    fun loadInvoice() {
        rowNumber = 1

        var totalCount = 0.0
        var totalDiscount = 0.0
        var totalAmount = 0.0

        // For the default buyer the line quantity comes from the "input" column; otherwise it
        // comes from "output".
        val isDefaultId = BuySellRepo.isDefaultBuyer(buySellId)
        withTax = BuySellRepo.hasTax(buySellId)

        personId = BuySellRepo.getBuyerIdValue(buySellId)
        accountId = BuySellRepo.getSellerId(buySellId)
        val date = BuySellRepo.getDateTime(buySellId)

        txtBuyerName.text = getString(R.string.customer)+" : "+Person.getName(personId)

        // When seller info is on, the seller line is filled only when accountId is -1, using the
        // stored business name. For any other seller id the view keeps its layout visibility.
        if (showSellerInfo) {
            if (accountId == -1L) {
                txtSellerInfo.visibility = View.VISIBLE
                val businessName = SettingTable.getLargeString("seller_name", "")
                txtSellerInfo.text = getString(R.string.business)+" : "+businessName
            }
        } else {
            txtSellerInfo.visibility = View.GONE
        }


        // This pre-pass must run before addTableHeader, because the header decides from hasOffer
        // whether to keep the discount column. A single line with a positive fixed or percent
        // discount is enough to keep the column.
        if (hideOff){
            val offRows = SupermarketApp.database.rawQuery("SELECT off , off_percent FROM in_out WHERE remove = 0 AND buy_sell_id = $buySellId" , null)
            while (offRows.moveToNext()){
                if (Extensions.getDoubleColumn(offRows , "off") > 0.0) hasOffer = true
                if (Extensions.getDoubleColumn(offRows , "off_percent") > 0.0) hasOffer = true
            }
            offRows.close()
        }


        // Headers:
        addTableHeader()

        // Rows come back in invoice_row_id order, which sets the printed row numbering; removed
        // lines (remove = 0 filter) are skipped.
        val rows = SupermarketApp.database.rawQuery(
            "SELECT * FROM in_out WHERE remove = 0 AND buy_sell_id = " +
                    buySellId +
                    " ORDER BY invoice_row_id",
            null
        )
        while (rows.moveToNext()) {

            val productId = Extensions.getLongColumn(rows, "product_id")
            val skuId = Extensions.getLongColumn(rows, "sku_id")
            val serviceId = Extensions.getLongColumn(rows, "service_id")
            val invoiceCostId = Extensions.getLongColumn(rows, "invoice_cost_id")

            val fee = Extensions.getDoubleColumn(rows, "fee")


            var off = Extensions.getDoubleColumn(rows, "off")
            val offPercent = Extensions.getDoubleColumn(rows, "off_percent")

            val tax = Extensions.getDoubleColumn(rows, "tax")
            val invoiceInfo = Extensions.getStringColumn(rows, "invoice_info")
            val isSub = Extensions.getIntColumn(rows, "is_sub") == 1
            val ni = if (isDefaultId) Extensions.getDoubleColumn(rows, "input") else
                Extensions.getDoubleColumn(rows, "output")

            var name = Extensions.getStringColumn(rows, "name")
            var unit = ""

            var code = ""

            val productName: String
            // The first matching branch names the line, checked in the order product, service,
            // invoice cost, SKU. Only the product branch sets a code. When the chosen name is
            // empty, the stored "name" column is kept.
            when {
                productId > 0 -> {
                    productName = Product.getName(productId)
                    code = Product.getProductCode(productId)
                    unit = if (isSub) Product.getUnitSubOrDefault(productId)
                    else Product.getUnitOrDefault(productId)
                }
                serviceId > 0 -> {
                    productName = ServiceRepository.getServiceName(serviceId)
                    unit = ServiceRepository.getUnitOrDefault(serviceId)
                }
                invoiceCostId > 0 -> {
                    productName = InvoiceCostTable.nameOf(invoiceCostId)
                    unit = InvoiceCostTable.unitOf(invoiceCostId)
                }
                skuId > 0 -> productName = Product.getName(productId) + " " + SkuQueries.getName(skuId)
                else -> productName = ""
            }

            totalCount = AppUtils.sumDoubles(totalCount, ni)
            if (productName.isNotEmpty()) name = productName

            // A percentage discount replaces the fixed one and is taken per unit of fee. For
            // example, fee 200 with offPercent 10 gives off 20.
            if (offPercent > 0) off = offPercent / 100 * fee

            // off is per unit, so the line discount is off times quantity; off 20 with quantity 3
            // adds 60.
            totalDiscount = AppUtils.sumDoubles(totalDiscount, off * ni)


            // Tax applies only when the record has tax and the line rate is positive, and it is
            // charged on the discounted fee. For example, fee 200, off 20 and tax 9 give 16.2, and
            // quantity 3 gives amount (200 - 20 + 16.2) * 3 = 588.6.
            val taxAmount = if (withTax && tax > 0) AppUtils.sumDoubles(fee, -off) * tax / 100 else 0.0
            val amount = AppUtils.sumDoubles(fee, -off, taxAmount) * ni
            totalAmount += amount


            // add rows:
            val rowData = ActivityInvoiceA4.InvoiceRow()
            // In line rows the discount field holds the per-unit discount, while the totals row
            // below holds the accumulated discount for all quantities.
            rowData.wraper = tableView
            rowData.headerRow = false
            rowData.name = name
            rowData.unit = unit
            rowData.count = ni
            rowData.fee = fee
            rowData.discount = off
            rowData.taxAmount = taxAmount
            rowData.amount = amount
            rowData.code = code
            rowData.invoiceInfo = invoiceInfo

            addRow(rowData)
        }
        rows.close()


        // isTotalRow makes addRow leave the fee cell as inflated. The count here sums quantities
        // across all lines, whatever their units.
        val rowData = ActivityInvoiceA4.InvoiceRow()
        rowData.wraper = tableView
        rowData.name  = getString(R.string.sum)
        rowData.headerRow = false
        rowData.isTotalRow = true
        rowData.count = totalCount
        rowData.discount = totalDiscount
        rowData.amount = totalAmount
        addRow(rowData)

        //------------------ Buy sell:
        val buySell = Records.findBuySell(buySellId)
        // The invoice number, date/time text and invoice-level discount all come from this record
        // object rather than from the in_out rows.
        val personIdFromBuySell = buySell.buyerId

        var s = getString(R.string.invoice_code) +
                " : " +
                buySell.invoiceNumber
        txtInvoiceNumber.text = s

        // The title falls back to the default_invoice_title string. The description line appears
        // only when the stored text is longer than one character.
        txtInvoiceTitle.text = SettingTable.getLargeString("invoice_title", getString(R.string.default_invoice_title))
        val desc = SettingTable.getLargeString("invoice_info", "")
        if (desc.length > 1){
            txtInvoicIDesc.visibility = View.VISIBLE
            txtInvoicIDesc.text = desc
        }else{
            txtInvoicIDesc.visibility = View.GONE
        }

        // The date/time line appears only when "show_invoice_info" is on and the record has a
        // non-empty dateTime.
        val showDateTime = SettingTable.getBooleanOrDefault("show_invoice_info" , false)
        if (showDateTime){
            if (buySell.dateTime.isNotEmpty()){
                txtInvoiceInfo.text = buySell.dateTime
                txtInvoiceInfo.visibility = View.VISIBLE
            } else txtInvoiceInfo.visibility = View.GONE
        }else{
            txtInvoiceInfo.visibility = View.GONE
        }

        // The amount paid is the cheque total for this record plus the recorded payment. updatePay
        // runs first so that getPay returns a recomputed value.
        val chequeTotal = ChequeTable.getBuySellAmount(buySellId)
        BuySellRepo.updatePay(buySellId)
        val paidAmount = BuySellRepo.getPay(buySellId)
        val totalPaid = AppUtils.sumDoubles(chequeTotal, paidAmount)


        txtPay.text = getString(R.string.paid)+" : " + PriceFormatter.formatNumber(totalPaid) + " " + SupermarketApp.currency


        // As with line discounts, a percentage replaces the fixed invoice discount, but here it is
        // taken on the whole totalAmount. For example, a total of 1000 at 5 percent gives 50.
        var totalOff = buySell.off
        val percentOff = buySell.offPercent
        if (percentOff > 0.0){
             totalOff = totalAmount * percentOff / 100
        }

        // Remaining balance before previous debt. For example, total 1000, paid 600 and discount
        // 50 give diff 350.
        var diff = AppUtils.sumDoubles(totalAmount, -totalPaid, -totalOff)

        if (totalOff > 0.0){
            txtOff.visibility = View.VISIBLE
            txtOff.text = getString(R.string.off)+" : "+PriceFormatter.formatNumber(totalOff)+" "+SupermarketApp.currency
        }else {
            txtOff.visibility = View.GONE
        }



        //----------------------previous debt ------------------------
        if (showPreviousDebt) {
            Person.updateTotals(Math.max(personId, accountId))
            val inc = Person.getBalance(Math.max(personId, accountId))

            if (accountId == Constants.defaultId) {
                val debt = AppUtils.sumDoubles(inc, -diff)
                txtPreviousDebt.text = getString(R.string.previous_debt) +
                        " : " + PriceFormatter.formatNumber(debt) + " " +
                        SupermarketApp.currency
                diff = inc
            } else if (personId == Constants.defaultId) {
                val debt = AppUtils.sumDoubles(-inc, -diff)
                txtPreviousDebt.text = getString(R.string.previous_debt) +
                        " : " + PriceFormatter.formatNumber(debt) + " " +
                        SupermarketApp.currency
                diff = -inc
            }

        } else {
            txtPreviousDebt.visibility = View.GONE
        }

        txtDate.text = getString(R.string.date) + " : " + date

        // remaining price
        if (diff >= 0) {
            txtLastSum.text = getString(R.string.remaining_price) +
                    " : " + PriceFormatter.formatNumber(diff) + " " +
                    SupermarketApp.currency
        }
        else if (diff < 0) {
            txtLastSum.text = getString(R.string.we_should) +
                    " : " + PriceFormatter.formatNumber(Math.abs(diff)) + " " +
                    SupermarketApp.currency
        }



        AppUtils.dismissSafely(dialog)
    }

    /**
     * Builds the options dialog inside the generic popup layout, hiding its own edit text and
     * label. Each control writes its setting and restyles the receipt immediately, except paper
     * width, which is read only at the next print, and the save button, which recreates the
     * activity.
     */
    fun showMorePopup() {
        val rootView = layoutInflater.inflate(R.layout.popup_layout, null)
        val alertDialog = PopUps.createDialog(self, rootView)
        if (!isFinishing) alertDialog.show()
        val lyt: LinearLayout


        val txtTitl : TextView = rootView.findViewById(R.id.txtTitle)
        txtTitl.text = getString(R.string.extra_options)
        rootView.findViewById<View>(R.id.myEditText_).visibility = View.GONE
        rootView.findViewById<View>(R.id.txt_).visibility = View.GONE
        lyt = rootView.findViewById(R.id.lytAll) as LinearLayout
        lyt.gravity = Gravity.CENTER
        val inputWidth = 1
        val swt1 = ViewFactory.createSwitch(self, lyt, getString(R.string.show_logo), color = getColorCompat(R.color.default_bg), inputWidth = inputWidth)
        val swtBold = ViewFactory.createSwitch(self, lyt, getString(R.string.bold), color = getColorCompat(R.color.default_bg), inputWidth = inputWidth)
        val swtPersianNum = ViewFactory.createSwitch(self, lyt, getString(R.string.persian_mini), color = getColorCompat(R.color.default_bg), inputWidth = inputWidth)
        val swtSeller = ViewFactory.createSwitch(self, lyt, getString(R.string.show_seller_info), color = getColorCompat(R.color.default_bg), inputWidth = inputWidth)


        // Each switch gets its initial state before its listener is attached, so opening the popup
        // does not fire the toggle handlers or rewrite settings.
        swt1.isChecked = SettingTable.getBooleanOrDefault("mini_invoice_show_logo", false)
        swt1.setOnCheckedChangeListener { buttonView, isChecked ->  onLogoToggled(buttonView!!, isChecked)}

        swtPersianNum.isChecked = persianDigits
        swtPersianNum.setOnCheckedChangeListener { buttonView, isChecked ->  onPersianDigitsToggled(buttonView!!, isChecked)}

        swtSeller.isChecked = showSellerInfo
        swtSeller.setOnCheckedChangeListener { buttonView, isChecked ->  onSellerInfoToggled(buttonView!!, isChecked)}

        swtBold.isChecked = boldText
        swtBold.setOnCheckedChangeListener { buttonView, isChecked ->  onBoldToggled(buttonView!!, isChecked)}



        // Items use their index in getFontOptions as the id, and the shown item is found by
        // looking up the last chosen font in that same list. Choosing an item stores the font and
        // restyles the layout.
        val mySppiner = MySpinner(self, lyt, title = getString(R.string.invoice_font)) { item ->
            InvoiceFont.setMiniInvoiceLastFont(item)
            applyTextStyles(lytAll)
        }
        for (i in InvoiceFont.getFontOptions()) {
            mySppiner.addItem(InvoiceFont.getFontOptions().indexOf(i), i.getName())
        }

        mySppiner.setItemToShow(InvoiceFont.getFontOptions().indexOf(InvoiceFont.getMiniInvoiceLastFont()))


        val edtTextSize = MyEditText(self, lyt, title = getString(R.string.text_size), mode = MyEditText.decimalMode)
        val metrics: DisplayMetrics = resources.displayMetrics
        // TextView.textSize is in pixels, so dividing by scaledDensity gives sp. For example, 42
        // px at a scaledDensity of 3.0 shows as 14.
        val currentTextPixel = txtDate.textSize / metrics.scaledDensity
        val s = PriceFormatter.formatNumber(currentTextPixel)
        edtTextSize.setText(s)

        // Values from 2 to 30 inclusive are stored and applied at once. Anything else only shows
        // an invalid-value toast and leaves the stored size unchanged.
        edtTextSize.setWorkWatcher {
            val value = edtTextSize.getFloat()
            if (value < 2 || value > 30) AppUtils.showToastRes(this, R.string.invalid_value) else {
                SettingTable.putString("mini_invoice_text_size", "$value")
                textSize = value
                applyTextStyles(lytAll)
            }
        }


        val edtPaperSize = MyEditText(self, lyt, title = getString(R.string.printer_width), mode = MyEditText.decimalMode)

        edtPaperSize.addEditTextButton(R.string.print_sample) { onHelpClick(it) }

        edtPaperSize.setText("" + SettingTable.getIntOrDefault("mini_invoice_paper_width", defaultPaperWidth))
        // Widths from 100 to 999 are stored and all others are silently ignored. The change has no
        // visible effect here, because renderViewToBitmap rereads the setting at print time.
        edtPaperSize.setWorkWatcher {
            val number = edtPaperSize.getInt()
            if (number >= 100 && number < 1000) {
                SettingTable.putString("mini_invoice_paper_width", "" + number)
            }
        }


        // Accepts 2 to 40 inclusive, stores the size through InvoiceSettings and then calls
        // recreate, so the activity rebuilds and reloads every setting.
        MyBtn(self, lyt, text = getString(R.string.save)) {
            val sd = edtTextSize.getDouble()
            if (sd < 2 || sd > 40) AppUtils.showToastRes(this, R.string.invalid_value) else {
                InvoiceSettings.setInvoiceTextSize(8 , sd.toFloat())
                recreate()
                alertDialog.dismiss()
            }
        }

        AppUtils.setViewEnabled(rootView as ViewGroup)
    }

    /**
     * The header is inserted at index 0, so it stays above every data row. Tax and profit cells
     * are hidden here just as in addRow, so the header and row columns line up. The <br> in each
     * money label puts the currency on a second line.
     */
    fun addTableHeader() {
        val rowView = layoutInflater.inflate(R.layout.invoice_table_row, null)
        val txtNum = rowView.findViewById<TextView>(R.id.txtNum)
        val txtName = rowView.findViewById<TextView>(R.id.txtName)
        val txtTedad = rowView.findViewById<TextView>(R.id.txtUnit)
        val txtOff = rowView.findViewById<TextView>(R.id.txtOff)
        val txtFee = rowView.findViewById<TextView>(R.id.txtFee)
        val txtTotalAmount = rowView.findViewById<TextView>(R.id.txtAmount)
        rowView.findViewById<TextView>(R.id.txtTax).visibility = View.GONE
        rowView.findViewById<TextView>(R.id.txtProfit).visibility = View.GONE
        rowView.setBackgroundColor(ContextCompat.getColor(this, R.color.default_bg2))


        txtNum.text = "*"
        txtName.text = getString(R.string.name)
        txtTedad.text = getString(R.string.count)
        txtOff.text = Html.fromHtml(getString(R.string.off) + "<br>(" + SupermarketApp.currency + ")")
        txtFee.text = Html.fromHtml(getString(R.string.seller_fee) + "<br>(" + SupermarketApp.currency + ")")
        txtTotalAmount.text = Html.fromHtml(getString(R.string.total) + "<br>(" + SupermarketApp.currency + ")")
        if (hideOff && !hasOffer) txtOff.visibility = View.GONE


        tableView.addView(rowView, 0)
    }

    /**
     * First closes any socket and stream left from an earlier print. The view is rendered to a
     * bitmap on the calling thread, and only the connect, encode and write steps run on the new
     * thread. An IOException during connect or write shows a popup on the UI thread, and the
     * finally block closes the socket and stream in every case.
     */
    fun printInvoice(){
        try {
            socket?.close()
            outputStream?.close()
            outputStream?.flush()
        }catch (t : Exception){
            t.printStackTrace()
        }

        Log.i("wqefrdqf3f3", "address = $bluetoothAddress")
        val printBitmap = renderViewToBitmap(lytAll)
        Thread {
        try {
            try {
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

                // The target is the printer stored in PrinterPrefs, not the device picked in this
                // call, and bluetoothAddress is not used for the connection.
                val printer = PrinterPrefs.getPairedPrinter()

                val bluetoothDevice = bluetoothAdapter.getRemoteDevice(printer!!.address)

                val uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
                val socket = bluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid)
                // The new socket and stream are stored in the fields so that the finally block
                // below and the next printInvoice call can close them.
                this.socket = socket

                socket!!.connect()
                val outputStream = socket.outputStream
                this.outputStream = outputStream

                val encoder = ThermalPrintEncoder()
                // The bitmap is converted in two steps, first to a pixel matrix and then to the
                // printer's byte stream, and the result is sent in a single write.
                val data = encoder.toPrintBytes(encoder.toPixelMatrix(printBitmap))


                Log.i("wqefrdqf3f3", "1")
                outputStream?.flush()
                outputStream!!.write(data)
                outputStream.flush()
                Log.i("wqefrdqf3f3", "2")




            } catch (e: IOException) {
                runOnUiThread {
                val title = getString(R.string.printer_device)
                PopUps.showDefaultPopUp(this, title, getString(R.string.unable_print_error))
                }

            }
        } finally {
            try {
                outputStream?.flush()
                socket?.close()
                outputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        Thread { onPrintFinished() }.start()
        }.start()
    }


    /**
     * Each row is preceded by a CaptionBar separator added straight to tableView. The count cell
     * shows the quantity and unit on two lines, and the fee cell is filled only for non-total
     * rows. Even row numbers get default_bg2 and odd ones default_bg, so row 1 differs from the
     * header colour.
     */
    fun addRow(rowStruct: ActivityInvoiceA4.InvoiceRow) {
        val rowView = layoutInflater.inflate(R.layout.invoice_table_row, null)

        var view = rowView
        val txtNum = view.findViewById<TextView>(R.id.txtNum)
        val txtName = view.findViewById<TextView>(R.id.txtName)
        val txtTedad = view.findViewById<TextView>(R.id.txtUnit)
        val txtOff = view.findViewById<TextView>(R.id.txtOff)
        val txtFee = view.findViewById<TextView>(R.id.txtFee)
        val txtTotalAmount = view.findViewById<TextView>(R.id.txtAmount)
        view.findViewById<TextView>(R.id.txtTax).visibility = View.GONE
        view.findViewById<TextView>(R.id.txtProfit).visibility = View.GONE

        txtNum.text = rowNumber.toString() + ""
        txtName.text = rowStruct.name + ""
        txtOff.text =
            "" + Html.fromHtml(PriceFormatter.formatNumber(rowStruct.discount))

        txtTedad.text = Html.fromHtml(
            PriceFormatter.formatNumber(rowStruct.count) +
                    "<br>" + rowStruct.unit
        )

        if (!rowStruct.isTotalRow){
            txtFee.text = PriceFormatter.formatNumber(rowStruct.fee)
        }
        txtTotalAmount.text = PriceFormatter.formatNumber(rowStruct.amount)

        if (rowNumber % 2 == 0) {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.default_bg2))
        } else {
            view.setBackgroundColor(ContextCompat.getColor(this, R.color.default_bg))
        }

        // rowNumber is incremented only after it was used for the label and colour, so the next
        // row gets the next number and the opposite shade.
        rowNumber++
        CaptionBar(self, tableView, lineWidth = 4, color = getColorCompat(R.color.base_color))

        if (hideOff && !hasOffer) txtOff.visibility = View.GONE

        tableView.addView(rowView)
    }



// Save invoice:
    fun saveInvoiceImage() {

        // Captures the myLinear wrapper rather than lytAll and exports it with a timestamped name
        // through ActivityInvoiceA4.exportToFile. The returned URI is opened in a viewer 500 ms
        // later.
        val wrapperLayout = findViewById<LinearLayout>(R.id.myLinear)

        bitmap = Bitmap.createBitmap(
            wrapperLayout.width,
            wrapperLayout.height,
            Bitmap.Config.ARGB_8888
        )

        canvas = Canvas(bitmap)
        canvas!!.save()
        wrapperLayout.draw(canvas!!)
        val fileName = "Invoice_"+AppUtils.getFileSafeTimestamp()+".jpg"
        imageUri = ActivityInvoiceA4.exportToFile(self, bitmap, fileName)
        openImageLater(imageUri)
    }

    /**
     * Scales both axes by the same factor, so the aspect ratio is kept. For example, a 1080 x 2400
     * bitmap scaled to 570 uses factor 0.5278 and becomes about 570 x 1267. The input bitmap is
     * recycled, so callers must not use it afterwards.
     */
    fun scaleBitmap(bm: Bitmap, targetWidth: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        val scale = targetWidth.toFloat() / width
        val matrix = Matrix().apply {
            postScale(scale, scale)
        }
        val scaledBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false)
        bm.recycle() // free original
        return scaledBitmap
    }

    /**
     * Returns null while the view has not been laid out yet. A new ARGB bitmap starts transparent,
     * so it is filled white before the view is drawn to give the print an opaque background. The
     * paper width is reread here so that a change made in the popup applies to the next print.
     */
    fun renderViewToBitmap(view: View?): Bitmap? {
        if (view!!.width == 0 || view.height == 0) {
            return null // view not ready yet
        }
        val mainBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mainBitmap)
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        paperWidth = SettingTable.getIntOrDefault("mini_invoice_paper_width", defaultPaperWidth)
        return scaleBitmap(mainBitmap, paperWidth) // scaled bitmap
    }


    /**
     * Recurses into every nested ViewGroup and styles each TextView it finds, rereading the
     * settings on every call. The digit conversion rewrites each view's current text, so it must
     * run after the text is set. Only the invoice title gets 1.2 times the size, so 14 becomes
     * 16.8. TextView.textSize set from a float is taken as sp.
     */
    fun applyTextStyles(viewGroup: ViewGroup?) {
        val typeface = InvoiceFont.getMiniInvoiceLastFont().typeface

        boldText = SettingTable.getBooleanOrDefault("mini_invice_bold", false)
        persianDigits = SettingTable.getBooleanOrDefault("mini_invice_fa_num", false)
        textSize =
            SettingTable.getFloatOrDefault(
                "mini_invoice_text_size",
                AppUtils.getDimensionDp(R.dimen.default_text_size)
            )

        for (i in 0 until viewGroup!!.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is ViewGroup) {
                applyTextStyles(child)
            } else if (child is TextView) {
                // font family
                if (boldText) {
                    child.setTypeface(typeface, Typeface.BOLD)
                } else {
                    child.typeface = typeface
                }

                // digits transform
                if (persianDigits) {
                    child.text = AppUtils.replaceDigitsWithPersian(child.text.toString())
                } else {
                    child.text = AppUtils.normalizeDigits(child.text.toString())
                }

                if (child == txtInvoiceTitle)
                    child.textSize = (textSize * 1.2).toFloat()
                else child.textSize = textSize

            }
        }

        // Forces a redraw of the root layout so that the new styles show at once.
        lytAll.invalidate() // refresh view
    }





}
