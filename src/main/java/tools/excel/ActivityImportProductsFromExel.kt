/*
 * Imports products from the first sheet of an .xls workbook into the local database. A file chosen
 * in the system picker reaches loadFile through onActivityResult. On a background task,
 * readExcelRows fills arrayList with one ProductRow per sheet row, using fixed column indexes, and
 * the adapter lists those rows. The bottom card opens the picker while arrayList is empty. Once
 * rows exist, the first tap shows a warning and later taps run insertProducts in the background.
 * That method writes each product and its optional stock records, then clears the list. The expiry
 * date mode picked in a popup is kept in newDate and stored with every stock record.
 */
package tools.excel

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.card.MaterialCardView

import v0.SheetDialog

import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.store.StoreTable

import inventory.InventoryRepository

import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.util.ArrayList

import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row

import tools.AppUtils
import tools.BackgroundTask
import tools.DB.DB
import tools.DB.DatabaseManager
import tools.DB.KeyValue
import tools.FileUriResolver
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyDateView
import tools.custom_views.MyRecyclerView
import tools.custom_views.MySpinner

/**
 * bottomView, used here as the main button, the hint text and the count line, comes from
 * ActivityRoot.
 */
class ActivityImportProductsFromExel : ActivityRoot() {

    /**
     * Holds one parsed sheet row. Text fields default to an empty string and numeric ones to 0.0,
     * which is also what readTextCell and readNumericCell return for missing or unreadable cells,
     * so no field is ever null.
     */
    class ProductRow {
        var name: String = ""
        var code: String = ""
        var barCode:String = ""
        var unit : String = ""
        var unitSub : String = ""
        var zarib:Double = 0.0
        var buyPrice: Double = 0.0
        var buyPriceSub : Double = 0.0
        var sellPrice: Double = 0.0
        var sellPrice2: Double = 0.0
        var sellPriceSub: Double = 0.0
        var sellPriceSub2: Double = 0.0
        /**
         * Only a value above zero makes insertProducts write a stock input record; outputQuantity
         * likewise controls the output record.
         */
        var inputQuantity: Double = 0.0
        var outputQuantity: Double = 0.0
        /**
         * Kept as text; readExcelRows replaces every '-' with '/' before it is stored.
         */
        var expiryDate : String = ""
        var extraInfo : String = ""
        var invoiceInfo : String = ""
        var tax : String = ""
        var minInventory:Double = 0.0
        var minExpire:Double = 0.0
    }

    /**
     * Shared state for the whole screen. readExcelRows appends to it on the worker thread, the
     * adapter reads it by position, removeItem deletes from it, and insertProducts empties it
     * after saving. Its size also decides what a tap on the bottom card does.
     */
    lateinit var arrayList: ArrayList<ProductRow>

    lateinit var recyclerView: MyRecyclerView
    private val separator = " : "
    /**
     * Zero-based sheet column indexes. With these values a row is read as name 0, code 1, barcode
     * 2, unit 3, sub unit 4, zarib 5, buy price 6, buy price sub 7, sell price 8, sell price 2 9,
     * sell price sub 10, sell price sub 2 11, input 12, output 13, expiry date 14, extra info 15,
     * invoice info 16, tax 17, min inventory 18 and min expire 19.
     */
    private var codeColumn = 1
    private var barCodeColumn = 2
    private var buyPriceColumn = 6
    private var zaribColumn = 5
    private var sellPriceColumn = 8
    private var sellPrice2Column = 9
    private var inputColumn = 12
    private var outputColumn = 13
    private var nameColumn =0
    private var unitColumn = 3
    private var unitSubColumn = 4
    private var buyPriceSubColumn = 7
    private var sellPriceSubColumn = 10
    private var sellPriceSub2Column = 11
    private var expiryDateColumn = 14
    private var extraInfoColumn = 15
    private var invoiceInfoColumn = 16
    private var taxColumn = 17
    private var minInventoryColumn = 18
    private var minExpireColumn =19

    private var progressDialog: Dialog? = null
    /**
     * Set before the background insert starts and cleared in its completion callback, so taps made
     * while saving are ignored.
     */
    private var savingInProgress = false
    /**
     * Makes the first save tap show a warning popup instead of saving. Nothing resets it, so every
     * later tap saves directly.
     */
    private var warningShown = false

    private var adapter: ProductAdapter? = null

    /**
     * Written into every in_out record's expiry_date_type. It starts as MyDateView.modeNone and
     * changes only through the spinner in showDateTypePopup.
     */
    private var newDate = MyDateView.modeNone

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_import_product)

        if (MarketerPermissions.isDenied(MarketerPermissions.accessKey(),0L)){
            this.showErrorAndFinish()
        }
        disableSwipeRefresh()

        updateTitle(getString(R.string.excelImport))

        recyclerView = findViewById(R.id.recyclerView)
        arrayList = ArrayList()
        // The card is the main action: onCardClick chooses between picking a file and saving, and
        // loadFile switches the center text to the save label once rows are loaded.
        bottomView.cardView.setOnClickListener { onCardClick() }
        bottomView.txtCenter.setText(R.string.reqExcelFile)
        bottomView.txtRight.setOnClickListener { onRightTextClick() }

        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        adapter = ProductAdapter()
        recyclerView.setAdapter(adapter)
    }


    private fun onRightTextClick(){
        showImportOptions()
    }


    /**
     * An empty list means nothing is loaded, so the tap opens the picker; otherwise it saves.
     * Because insertProducts clears the list, the tap after a finished save opens the picker
     * again.
     */
    private fun onCardClick() {
        if (arrayList.size == 0) {
            openFilePicker()
        } else {
            saveProducts()
        }
    }

    /**
     * Returns at once when AppUtils.checkStoragePermission refuses. The result comes back in
     * onActivityResult under ActivitySetting.fileRequestCode().
     */
    fun openFilePicker() {
        if (!AppUtils.checkStoragePermission(self)) return

        val defaultIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Any MIME type may be picked; loadFile filters by file extension afterwards.
            type = "*/*"
        }

        val samsungIntent = Intent("com.sec.android.app.myfiles.PICK_DATA").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        }

        // If some app handles the samsungIntent action, the chooser is built on it and the generic
        // ACTION_GET_CONTENT intent is added as an extra initial choice; otherwise only the
        // generic intent is offered.
        val chooserIntent = if (packageManager.resolveActivity(samsungIntent, 0) != null) {
            Intent.createChooser(samsungIntent, getString(R.string.selectFile)).apply {
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(defaultIntent))
            }
        } else {
            Intent.createChooser(defaultIntent, getString(R.string.selectFile))
        }

        try {
            startActivityForResult(chooserIntent, ActivitySetting.fileRequestCode())
        } catch (ex: ActivityNotFoundException) {
            AppUtils.showToastRes(this, R.string.cantSelect)
        }
    }

    /**
     * Posts ProductExcelRequest and treats a successful response body as a URL, which openUrl
     * opens. The loading dialog is passed to both listeners, so either outcome dismisses it.
     */
    fun sendExcelRequest(){

        val dialog = AppUtils.createLoadingDialog(this)

        val listener = Response.Listener<String> { response ->
            openUrl(dialog ,response)
        }

        val errorListener = Response.ErrorListener { error ->
            showRequestError(dialog, error)
        }

        val request = ProductExcelRequest(listener, errorListener)
        // 15000 ms timeout and one retry. With backoff multiplier 1.0, Volley doubles the timeout
        // for the retry to 30000 ms.
        request.setRetryPolicy(DefaultRetryPolicy(
            15000,
            1,
            1.0f
        ))

        SupermarketApp.addToRequestQueue(request, "")
    }


    /**
     * Runs on the BackgroundTask worker. For each ProductRow it inserts a product, reads back its
     * id, optionally writes in and out stock records, and has InventoryRepository recalculate that
     * product's stock. The user name, date label and default store are read once, so all rows
     * share them.
     */
    fun insertProducts(){

        val userName = SessionManager.getUserName()
        val dateTime = AppUtils.dateTimeLabel()
        val storeId = StoreTable.defaultStoreId
        for (productRow in arrayList){

            //------insertInDb product
            var miliTime = System.currentTimeMillis()
            // The id comes from DB.generateId and the remove column is fixed to '0'. The remaining
            // 21 placeholders follow the column list in order and match the 21 entries of sqlArgs.
            val sql5 = "INSERT INTO product (" +
                    "product_id , name , product_code , bar_code , buy_price , buy_price_sub , sell_price , " +
                    "sell_price2 , sell_price_sub , sell_price_sub2 , unit , unit_sub , ${Product.infoColumn}," +
                    "invoice_info,zarib," +
                    "tax," +
                    "min_inventory,min_expire,${Product.removeColumn}," +
                    "${Product.insertTimeColumn},${Product.updateTimeColumn},${Product.insertByUserColumn},${Product.updateByUserColumn}) VALUES " +
                    "(" + DB.generateId("product") + ",?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'0',?,?,?,?)"

            // cell values are bound, not concatenated, so quotes in the sheet cannot break the statement
            val sqlArgs = arrayOf<Any?>(
                productRow.name, productRow.code, productRow.barCode,
                productRow.buyPrice.toString(), productRow.buyPriceSub.toString(), productRow.sellPrice.toString(), productRow.sellPrice2.toString(), productRow.sellPriceSub.toString(), productRow.sellPriceSub2.toString(),
                productRow.unit, productRow.unitSub, productRow.extraInfo, productRow.invoiceInfo,
                productRow.zarib.toString(), productRow.tax, productRow.minInventory.toString(), productRow.minExpire.toString(),
                miliTime.toString(), miliTime.toString(), userName.toString(), userName.toString()
            )

            SupermarketApp.database.execSQL(sql5, sqlArgs)
            // Read right after this row's insert so the id belongs to it. Both in_out records and
            // the recalculation use this id.
            val productId = DatabaseManager.getLastId("product")

            // Zero, negative or unreadable quantities (read as 0.0) add no stock record.
            if (productRow.inputQuantity > 0){
                val inoutTable = InOutDao
                val values1 = ArrayList<KeyValue>()
                values1.add(KeyValue( "product_id",""+productId))
                values1.add(KeyValue( "store_id",""+storeId))
                values1.add(KeyValue( "input",""+productRow.inputQuantity))
                // The input record is priced at the row's buyPrice.
                values1.add(KeyValue( "price",""+productRow.buyPrice))
                values1.add(KeyValue( "expiry_date",""+productRow.expiryDate))
                // Every row gets the same mode, whatever newDate holds when saving runs.
                values1.add(KeyValue( "expiry_date_type",""+newDate))
                values1.add(KeyValue( inoutTable.dateTimeColumn,""+dateTime))
                values1.add(KeyValue( inoutTable.sendToServerColumn,"0"))
                values1.add(KeyValue( inoutTable.infoColumn, getString(R.string.excelImportInfo)))
                DB.insert("in_out",values1,true)
            }

            // The output record is priced at buyPriceSub and written with is_sub set to 1.
            if (productRow.outputQuantity > 0){
                val inoutTable = InOutDao
                val values1 = ArrayList<KeyValue>()
                values1.add(KeyValue( "product_id",""+productId))
                values1.add(KeyValue( "store_id",""+storeId))
                values1.add(KeyValue( "output",""+productRow.outputQuantity))
                values1.add(KeyValue( "price",""+productRow.buyPriceSub))
                values1.add(KeyValue( "expiry_date",""+productRow.expiryDate))
                values1.add(KeyValue( "expiry_date_type",""+newDate))
                values1.add(KeyValue( inoutTable.dateTimeColumn,""+dateTime))
                values1.add(KeyValue( inoutTable.sendToServerColumn,"0"))
                values1.add(KeyValue( inoutTable.infoColumn, getString(R.string.excelImportInfo)))
                values1.add(KeyValue( "is_sub","1"))
                DB.insert("in_out",values1,true)
            }

            // Runs after both records are written so they are counted. It also runs when neither
            // record was written.
            InventoryRepository.recalcProductInventory(productId)
        }

        // Emptying the list is why the completion callback in saveProducts reports a count of 0
        // and why the next card tap opens the picker.
        arrayList.clear()
    }

    /**
     * The first call only shows a warning popup and returns; later calls save. insertProducts runs
     * behind a "please wait" dialog. The completion callback dismisses the dialog, refreshes the
     * now-empty list, shows a done popup and clears savingInProgress.
     */
    fun saveProducts(){
        if (!warningShown){
            warningShown = true
            PopUps.showDefaultPopUp(self,getString(R.string.productInsertWarning) , getString(R.string.support))
            return
        }
        if (savingInProgress) return
        savingInProgress = true

        progressDialog = AppUtils.createMessageDialog(this,false,getString(R.string.pleaseWait))
        BackgroundTask(this,{
            insertProducts()
        },{
            AppUtils.dismissSafely(progressDialog)
            findViewById<TextView>(R.id.txtTitle).setText(R.string.insertProducts)
            adapter!!.notifyDataSetChanged()
            PopUps.showDefaultPopUp(self,getString(R.string.readProductDone) , getString(R.string.readProductDoneInfo))
            // arrayList was cleared by insertProducts, so this shows 0.
            bottomView.txtTitleBottom.text = "${getString(R.string.products)} : ${arrayList.size} ${getString(R.string.productNew)}"
            savingInProgress = false
        })
    }

    /**
     * خواندن عدد از سلول و جلوگیری از Crash در صورت خالی یا نادرست بودن
     */
    fun readNumericCell(row: Row, index: Int): Double {
        // A missing cell has a null cellType and yields 0.0, as do formula, boolean and blank
        // cells. Text cells go through AppUtils.parseNumber, and any exception thrown by that
        // parse or by POI also yields 0.0.
        return try {
            val cell = row.getCell(index)
            when (cell?.cellType) {
                CellType.NUMERIC -> cell.numericCellValue
                CellType.STRING  -> AppUtils.parseNumber(cell.stringCellValue)
                else              -> 0.0
            }
        } catch (_: Exception) {
            0.0
        }
    }

    /**
     * خواندن متن از سلول و جلوگیری از Crash
     */
    fun readTextCell(row: Row, index: Int): String {
        return try {
            val cell = row.getCell(index)
            when (cell?.cellType) {
                CellType.NUMERIC -> {
                    // Numeric cells are cut toward zero to an integer string without exponent
                    // notation. For example, 12.9 becomes "12" and 1234567890123.0 becomes
                    // "1234567890123", which keeps long codes and barcodes readable.
                    BigDecimal(cell.numericCellValue).toBigInteger().toString()
                }
                CellType.STRING -> {
                    cell.stringCellValue
                }
                else -> ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * خواندن تمام ردیف‌ها و ذخیره اطلاعات محصولات
     */
    fun readExcelRows(myFile: File? , fileExt:String) {
        // Runs inside loadFile's background task and appends to arrayList without clearing it;
        // loadFile clears the list first. An xlsx file is refused with a message before any
        // parsing.
        var fis: FileInputStream? = null
        var myWorkBook: HSSFWorkbook? = null
        try {
            fis = FileInputStream(myFile)

            if (fileExt == "xlsx")
            {
                AppUtils.showMessage(this,"فایل xlsx فعلا پشتیبانی نمیشود")
                return
            }

            // HSSFWorkbook reads only the binary .xls format, which is why xlsx is turned away
            // above.
            myWorkBook = HSSFWorkbook(fis)
            val mySheet = myWorkBook.getSheetAt(0)

            // The sheet iterator yields only rows present in the file, so gaps are skipped. Every
            // present row, including any header row, becomes a ProductRow.
            for (row in mySheet) {
                val obj = ProductRow().apply {
                    this.name = readTextCell(row, nameColumn)
                    this.code = readTextCell(row, codeColumn)
                    this.barCode = readTextCell(row, barCodeColumn)
                    this.buyPrice = readNumericCell(row, buyPriceColumn)
                    this.buyPriceSub = readNumericCell(row, buyPriceSubColumn)
                    this.sellPrice = readNumericCell(row, sellPriceColumn)
                    this.sellPrice2 = readNumericCell(row, sellPrice2Column)
                    this.sellPriceSub = readNumericCell(row, sellPriceSubColumn)
                    this.sellPriceSub2 = readNumericCell(row, sellPriceSub2Column)
                    this.inputQuantity = readNumericCell(row, inputColumn)
                    this.outputQuantity = readNumericCell(row, outputColumn)
                    this.zarib = readNumericCell(row, zaribColumn)
                    this.unit = readTextCell(row, unitColumn)
                    this.unitSub = readTextCell(row, unitSubColumn)
                    this.expiryDate = readTextCell(row, expiryDateColumn)
                    this.extraInfo = readTextCell(row, extraInfoColumn)
                    this.invoiceInfo = readTextCell(row, invoiceInfoColumn)
                    this.tax = readTextCell(row, taxColumn)
                    this.minInventory = readNumericCell(row, minInventoryColumn)
                    this.minExpire = readNumericCell(row, minExpireColumn)
                    this.expiryDate = readTextCell(row, expiryDateColumn)
                    // A date written with '-' separators is stored with '/' separators instead.
                    if (expiryDate.length>0 && expiryDate.contains("-")){
                        this.expiryDate = expiryDate.replace("-" , "/")
                    }
                    this.extraInfo = readTextCell(row, extraInfoColumn)
                }

                arrayList.add(obj)
            }

            fis.close()

        } catch (ex: Exception) {
            // Any failure while opening or parsing shows one generic message. Rows appended before
            // the failure stay in arrayList and are listed.
            AppUtils.showMessage(this,"error 7")
        } finally {
            // In the finally block, so the workbook and stream are also released after the xlsx
            // return and after errors.
            try { myWorkBook?.close() } catch (_: Exception) {}
            try { fis?.close() } catch (_: Exception) {}
        }
    }
    /**
     * If the path taken from the picker Uri is not an existing file (as with a content Uri),
     * FileUriResolver is tried. A resolver failure is swallowed and then caught by the exists
     * check. Only names ending in xls or xlsx pass. Parsing runs on a BackgroundTask whose
     * completion callback refreshes the list, shows the save label, and opens the expiry date mode
     * popup.
     */
    fun loadFile(file: File,uri:Uri?) {

        var myFile = file
        if (!file.exists()) {
            try {
                myFile = FileUriResolver.from(this,uri)
            } catch (ex: Exception) {
            }
        }

        if (!myFile.exists()) {
            AppUtils.showToastRes(this, R.string.fileNotFound)
            return
        }

        // The extension is read from the resolved file's name, not from the picker Uri.
        val uri = Uri.fromFile(myFile)
        val extention =
            MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        if (extention != "xls" && extention != "xlsx") {
            AppUtils.showToastRes(this, R.string.notExcelFile)
            return
        }


        progressDialog = AppUtils.createLoadingDialog(this)

        // The old rows are cleared and the adapter notified on the UI thread before the worker
        // starts filling the list.
        arrayList.clear()
        adapter!!.notifyDataSetChanged()

        BackgroundTask(this,{

            readExcelRows(myFile,extention)

        },{

            adapter!!.notifyDataSetChanged()
            bottomView.txtCenter.setText(R.string.saveProducts)

            AppUtils.dismissSafely(progressDialog)
            showDateTypePopup()

            bottomView.txtTitleBottom.text =
                "${getString(R.string.products)} : ${arrayList.size} ${getString(R.string.productItems)}"
        })
    }


    /**
     * Only picker results with RESULT_OK are handled, so a cancelled pick does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ActivitySetting.fileRequestCode() && resultCode == RESULT_OK) {
            if (data == null) {
                AppUtils.showToastRes(this,R.string.error)
               return
            }

            val resultUri = data.getData()
            if (resultUri != null) {
                // The raw Uri path is tried as a file first; loadFile falls back to the Uri itself
                // when that path does not exist.
                loadFile(File(resultUri.getPath()),resultUri)
            } else {
                AppUtils.showToastRes(this,R.string.fileNotSelected)
            }
        }
    }


    /**
     * Shows each ProductRow as an HTML-formatted card. Tapping a card's details area drops that
     * row before it is saved.
     */
    inner class ProductAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Notifies the removal at the row's current index, removes the row, and after 460 ms runs
         * a full refresh so the remaining holders rebind with their new positions. The bottom
         * count updates at once.
         */
        private fun removeItem(item: ProductRow, v: View) {
            val index = arrayList.indexOf(item)
            adapter!!.notifyItemRemoved(index)
            arrayList.remove(item)
            Handler().postDelayed({ notifyAdapter() }, 460)
            bottomView.txtTitleBottom.text = "${getString(R.string.products)} : ${arrayList.size} ${getString(R.string.productNew)}"
        }

        private fun notifyAdapter() {
            adapter!!.notifyDataSetChanged()
        }

        inner class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val cardView: MaterialCardView
            val detailsLayout: LinearLayout
            val contentText: TextView

            init {
                cardView = itemView.findViewById(R.id.cardView)
                detailsLayout = itemView.findViewById(R.id.dataLayout)
                contentText = itemView.findViewById(R.id.txtBody)

                AppUtils.disable3DEffect(cardView)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(
                R.layout.item_product, parent,
                false
            )

            return ProductViewHolder(view)
        }

        override fun getItemCount(): Int {
            return arrayList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem((holder as ProductViewHolder), position)
        }


        /**
         * Builds one HTML string of label and value lines joined by <br>, with paired values
         * separated by ' | ', and renders it with Html.fromHtml. Prices and quantities go through
         * PriceFormatter.formatNumber, while minExpire and minInventory show as raw Double text
         * such as 5.0.
         */
        fun bindItem(holder: ProductViewHolder, position: Int) {

            val item = arrayList[position]

            val content = ""+
                AppUtils.wrapBold(getString(R.string.product)) + separator + item.name + "<br>" +
                AppUtils.wrapBold(getString(R.string.webCode)) + separator + item.code + "<br>" +
                AppUtils.wrapBold(getString(R.string.barCode)) + separator + item.barCode + "<br>" +
                AppUtils.wrapBold(getString(R.string.buyPrice)) + separator + PriceFormatter.formatNumber(item.buyPrice)+ "   |   " +
                AppUtils.wrapBold(getString(R.string.buyPriceSub)) + separator + PriceFormatter.formatNumber(item.buyPriceSub)+ "<br>" +
                AppUtils.wrapBold(getString(R.string.sellPrice)) + separator + PriceFormatter.formatNumber(item.sellPrice) + "   |   " +
                AppUtils.wrapBold(getString(R.string.sellPrice2)) + separator + PriceFormatter.formatNumber(item.sellPrice2) + "<br>" +
                AppUtils.wrapBold(getString(R.string.sellPriceSub)) + separator + PriceFormatter.formatNumber(item.sellPriceSub) + "   |   " +
                AppUtils.wrapBold(getString(R.string.sellPriceSub2)) + separator + PriceFormatter.formatNumber(item.sellPriceSub2) + "<br>" +
                AppUtils.wrapBold(getString(R.string.inputs)) + separator + PriceFormatter.formatNumber(item.inputQuantity) + "<br>" +
                AppUtils.wrapBold(getString(R.string.output)) + separator + PriceFormatter.formatNumber(item.outputQuantity) + "<br>" +
                AppUtils.wrapBold(getString(R.string.unit)) + separator + item.unit+ "   |   " +
                AppUtils.wrapBold(getString(R.string.subUnit)) + separator + item.unitSub + "<br>" +
                AppUtils.wrapBold(getString(R.string.expiryDate)) + separator + item.expiryDate + "<br>" +
                AppUtils.wrapBold(getString(R.string.extraInfo)) + separator + item.extraInfo + "<br>" +
                AppUtils.wrapBold(getString(R.string.invoiceInfo)) + separator + item.invoiceInfo + "<br>" +
                AppUtils.wrapBold(getString(R.string.tax)) + separator + item.tax+ "<br>" +
                AppUtils.wrapBold(getString(R.string.minExpire)) + separator + item.minExpire + "<br>" +
                AppUtils.wrapBold(getString(R.string.minInventory)) + separator + item.minInventory + "<br>"


            holder.contentText.text = Html.fromHtml(content)
            // The listener captures the item, not the position, so removeItem still finds the
            // right row after earlier rows have been removed.
            holder.detailsLayout.setOnClickListener { v -> removeItem(item, v) }
        }
    }

    /**
     * Dismisses the loading dialog and opens the response text with ACTION_VIEW. If no app can
     * open it, an error toast is shown instead.
     */
    private fun openUrl(dialog: Dialog,url: String){
        AppUtils.dismissSafely(dialog)
        try {

            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        } catch (ex: Exception) {
            AppUtils.dismissSafely(dialog)
            AppUtils.showToastRes(this, R.string.error)
        }
    }

    /**
     * Reports the Volley error, then dismisses the loading dialog created in sendExcelRequest.
     */
    private fun showRequestError(dialog: Dialog, error: VolleyError){
        AppUtils.showVolleyError(this,error)
        AppUtils.dismissSafely(dialog)
    }


    /**
     * Bottom sheet opened from the right text. One item reopens the expiry date mode popup; the
     * other fetches a URL from the server through sendExcelRequest and opens it.
     */
    fun showImportOptions() {

        val dialog  = SheetDialog(this)
        val sheetView  = layoutInflater.inflate(R.layout.sheet_import_product, null)

        val txtTitle = sheetView.findViewById<TextView>(R.id.txtTitle)
        txtTitle.setText(getText(R.string.xlsxImportFast))

        var layout = sheetView.findViewById<LinearLayout>(R.id.layItems)


        AppUtils.addSheetItem(self,layout,getString(R.string.expiryDateType),getString(R.string.expiryDate2)) { showDateTypePopup() }

        AppUtils.addSheetItem(self,layout,getString(R.string.excelProductFile),getString(R.string.excelProductFileInfo)) { sendExcelRequest() }


        AppUtils.showBottomSheet(self,dialog,sheetView)
    }


    /**
     * Reuses the sheet_email layout with its email field hidden, and places a MySpinner in its
     * item container. The dialog is shown only while the activity is not finishing. Item 1 sets
     * newDate to modeNone and item 2 to modeText. The spinner opens on item newDate + 1. Confirm
     * only dismisses the dialog, because the spinner callback has already stored the choice that
     * insertProducts reads.
     */
    fun showDateTypePopup() {
        val sheetView  = layoutInflater.inflate(R.layout.sheet_email, null)
        val dialog  = PopUps.createDialog(this,sheetView)

        if (!isFinishing){
            dialog.show()
        }

        val container = sheetView.findViewById<LinearLayout>(R.id.layItems)

        val field = MySpinner(this,container) { i ->
                when (i) {
                   1 -> newDate = MyDateView.modeNone
                   2 -> newDate = MyDateView.modeText
                }
            }

        field.addItem(getString(R.string.companionDate))
        field.addItem(getString(R.string.newDate))

        field.setHintAndDescText(getString(R.string.expiryDateType))
        field.setPopupTitle(getString(R.string.expiryDateType))
        field.setSelected(true)
        field.setItemToShow(newDate + 1)

        val txtTitle = sheetView.findViewById<TextView>(R.id.txtHeader)
        val txtContent = sheetView.findViewById<TextView>(R.id.txtContent)
        val txtConfirm = sheetView.findViewById<TextView>(R.id.txtConfirm)
        val editTextEmail = sheetView.findViewById<View>(R.id.editTextEmail)

        editTextEmail.visibility = View.GONE


        txtTitle.setText(R.string.expiryDateTypeTitle)
        txtContent.setText(R.string.expiryDateInfo)

        txtConfirm.setOnClickListener {
            v -> dismissOnClick(dialog,v)
        }

        AppUtils.disable3DEffect(sheetView as ViewGroup)
    }

    private fun dismissOnClick(dialog: Dialog, view: View){
        dialog.dismiss()
    }

}
