/*
 * Lets a user pick an .xls spreadsheet, reads each row of its first sheet into a PersonRow and
 * lists the rows for review. It then writes them into the local person table, adding a debt record
 * in pay_recive for any row with a positive amount. The bottom card drives the flow: with an empty
 * list it opens the file picker, whose result goes through onActivityResult and loadFile to
 * readWorkbook; with rows loaded it calls startSaving, which savePersons follows. arrayList is the
 * shared state: loadFile fills it, the adapter shows it, tapping a row removes it, and savePersons
 * clears it. A bottom sheet offers a help entry that asks the server for a template link and opens
 * it.
 */
package tools.excel

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import v0.SheetDialog
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.card.MaterialCardView
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import network.JsonPostRequest
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row
import tools.AppUtils
import tools.BackgroundTask2
import tools.Constants
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.FileUriResolver
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyRecyclerView

class ActivityImportPersonFromExel : ActivityRoot() {

    private var nameColumn = 0
    private var amountColumn = 1
    private var phoneColumn = 2
    private var addressColumn = 3
    private var economicCodeColumn = 4
    private var birthdayColumn = 5
    private var nationalCodeColumn = 6
    private var descriptionColumn = 7
    private var postalCodeColumn = 8
    /**
     * Placed between each bold label and its value in the HTML that bindItem builds for a row.
     */
    private var separator = " : "
    /**
     * Set while a save is running so a repeated tap on the bottom card cannot start a second
     * savePersons over the same list; it is reset only in the save's completion block.
     */
    private var loading = false
    /**
     * Holds whichever dialog is current: the progress dialog from loadFile or the message dialog
     * from startSaving, each dismissed in its own completion block.
     */
    private var progressDialog: Dialog? = null
    /**
     * Stays true once the notice has been shown, so only the first save attempt in the activity's
     * lifetime is turned into a notice and later taps go straight to saving.
     */
    private var confirmShown = false
    lateinit var mAdapter: PersonAdapter
    /**
     * Rows read from the sheet. Its size decides whether the bottom card picks a file or saves,
     * and the adapter reads it directly, so every change has to be followed by a notify call.
     */
    lateinit var arrayList: ArrayList<PersonRow>
    lateinit var recyclerView: MyRecyclerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_from_excel)
        val permission = MarketerPermissions.addPerson
        val isAllow = !MarketerPermissions.canAccess(permission, 0L)
        if (!isAllow) {
            showErrorAndFinish()
        }
        setTitle(getString(R.string.import_from_excel))
        disableSwipeRefresh()
        recyclerView = findViewById(R.id.recyclerView)
        arrayList = ArrayList()
        bottomView.cardView.setOnClickListener({
            // An empty list means a file has to be chosen first; otherwise the loaded rows are
            // saved. The list is empty at start, after a save, or after every row was removed.
            if (arrayList.size == 0)//first time
                pickFile()
            else
                startSaving()
        })
        bottomView.txtCenter.setText(R.string.select_excel_file)
        // The right-hand text opens the help sheet that leads to the template link.
        bottomView.txtRight.setOnClickListener {
            showBottomSheet()
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = PersonAdapter()
        recyclerView.adapter = mAdapter

    }

    /**
     * Two-step save. The first call only shows the import notice and returns, so the user has to
     * tap again. The later call shows a blocking dialog and hands savePersons to BackgroundTask2;
     * the second block then dismisses the dialog, refreshes the list and shows a success popup.
     */
    fun startSaving() {
        if (!confirmShown) {
            confirmShown = true
            PopUps.showDefaultPopUp(
                self,
                getString(R.string.attention),
                getString(R.string.import_persons_from_excel_notice)
            )
            return
        }
        if (loading) return
        loading = true
        progressDialog = AppUtils.createMessageDialog(
            this,
            false,
            getString(R.string.saving_pease_wait)
        )
        BackgroundTask2(this, { savePersons() }, {
            AppUtils.dismissSafely(progressDialog)
            findViewById<TextView>(R.id.txtHeader).setText(R.string.read_file)
            mAdapter.notifyDataSetChanged()
            PopUps.showDefaultPopUp(
                self,
                getString(R.string.succeed),
                getString(R.string.import_persons_from_excel_success_message)
            )
            // savePersons has already cleared arrayList, so this count reads zero after a
            // successful save.
            bottomView.txtTitleBottom.text = getString(R.string.count_label) + " : " +
                    arrayList.size + " " + getString(R.string.newPerson)
            loading = false
        })
    }

    /**
     * Inserts one person row per entry in arrayList, then empties the list. Each row gets a fresh
     * id from generateId and the current user as both inserter and updater. Insert and update time
     * are both that row's millisecond clock, status is '1', and the remove and send-to-server
     * flags are '0'.
     */
    fun savePersons() {
        val userFullName = SessionManager.userName
        for (row in arrayList) {
            val time = System.currentTimeMillis()
            val q = Person
            val personId = DB.instance.generateId("person")
            // Row values are bound as arguments so quotes in the sheet cannot break the statement
            val sql = "INSERT INTO person (person_id , name , phone,address,postal_code," + q.infoColumn +
                    ",birthday,code_eghtesadi,code_shenase_meli," + DbTableHelper.statusColumn + "," +
                    q.removeColumn + "," + q.sendToServerColumn + "," + q.insertTimeColumn + "," +
                    q.updateTimeColumn + "," + q.insertByUserColumn + "," + q.updateByUserColumn +
                    ") VALUES (" + personId + ",?,?,?,?,?,?,?,?,'1','0','0','" +
                    time + "','" + time + "',?,?)"
            // The ten bound values follow the order of the ? marks: name, phone, address, postal
            // code, description into the info column, birthday, economic code, national code, then
            // the user name twice.
            SupermarketApp.database.execSQL(
                sql,
                arrayOf<Any?>(
                    row.name, row.phone, row.address, row.postalCode, row.description,
                    row.birthday, row.economicCode, row.nationalCode, userFullName, userFullName
                )
            )
            // A positive amount is stored as a debt: one pay_recive row with this person as
            // receiver_id and Constants.payerId as payer_id. For example, 250000 in column B gives
            // amount "250000.0". Zero, negative or unreadable amounts, which readDouble turns into
            // 0.0, add no such row.
            if (row.amount > 0) {
                val q2 = PayReciveTable.instance
                val values = ArrayList<KeyValue>()
                values.add(KeyValue("receiver_id", "" + personId))
                values.add(KeyValue("payer_id", "" + Constants.payerId))
                values.add(KeyValue("amount", "" + row.amount))
                values.add(KeyValue(q2.dateTimeColumn, "" + AppUtils.getDateTimeLabel()))
                values.add(KeyValue(q2.sendToServerColumn, "0"))
                values.add(KeyValue(q2.infoColumn, getString(R.string.debt)))
                values.add(KeyValue(q2.insertByUserColumn, userFullName))
                values.add(KeyValue(q2.updateByUserColumn, userFullName))
                DB.instance.insert("pay_recive", values, true)
            }
        }
        // Clearing here makes the next card tap open the file picker again instead of saving the
        // same rows a second time.
        arrayList.clear()
    }

    /**
     * Builds a bottom sheet whose only entry is the help item, which starts downloadTemplate.
     */
    fun showBottomSheet() {
        val sheetDialog = SheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_setting, null)
        view.findViewById<TextView>(R.id.txtHeader).text = getText(R.string.select_action_)
        val container = view.findViewById<LinearLayout>(R.id.container)

        AppUtils.addRowView(self, container, getString(R.string.help_), getString(R.string.help_doc)) {
            downloadTemplate()
        }
        AppUtils.showBottomSheet(self, sheetDialog, view)

    }

    /**
     * Adapter over the activity's own arrayList; it keeps no copy, so what it shows depends on the
     * last notify call after the list changed.
     */
    inner class PersonAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Renders one row as HTML lines of bold label, separator and value. The debt and economic
         * code share one line split by a bar, and the amount is formatted through PriceFormatter.
         */
        fun bindItem(viewHolder: PersonViewHolder, i: Int) {
            val item = arrayList.get(i)
            val builder = AppUtils.wrapBold(getString(R.string.name)) + separator + item.name + "<br>" +
                    AppUtils.wrapBold(getString(R.string.phone)) + separator + item.phone + "<br>" +
                    AppUtils.wrapBold(getString(R.string.address)) + separator + item.address + "<br>" +
                    AppUtils.wrapBold(getString(R.string.debt)) + separator + PriceFormatter.formatNumber(item.amount) + "   |   " +
                    AppUtils.wrapBold(getString(R.string.economic_code_)) + separator + item.economicCode + "<br>" +
                    AppUtils.wrapBold(getString(R.string.date_created)) + separator + item.birthday + "<br>" +
                    AppUtils.wrapBold(getString(R.string.code_shnase_meli)) + separator + item.nationalCode + "<br>" +
                    AppUtils.wrapBold(getString(R.string.postal_code)) + separator + item.postalCode + "<br>" +
                    AppUtils.wrapBold(getString(R.string.description)) + separator + item.description + "<br>"

            viewHolder.textView.text = Html.fromHtml(builder)
            // The index is looked up at click time with indexOf rather than taken from the bind
            // position, so it stays right after earlier rows were removed; removeItem ignores -1.
            viewHolder.layout.setOnClickListener {
                removeItem(this@ActivityImportPersonFromExel, arrayList.indexOf(item), item, it)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): PersonViewHolder {
            val v = layoutInflater.inflate(R.layout.xr_custom_row, viewGroup, false)
            return PersonViewHolder(v)
        }

        override fun getItemCount(): Int {
            return arrayList.size
        }

        override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as PersonViewHolder, position)
        }

        inner class PersonViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
            private val card: MaterialCardView = view.findViewById(R.id.card)
            val layout: LinearLayout = view.findViewById(R.id.layout)
            val textView: TextView = view.findViewById(R.id.textView)

            /**
             * Each card gets the same title text and is enabled once when the holder is created,
             * not on every bind.
             */
            init {
                val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
                txtTitle.text = getText(R.string.import_persons_from_excel_info)
                AppUtils.setCardEnabled(card)
            }

        }
    }

    /**
     * One spreadsheet row. Empty strings and 0.0 stand for cells that were missing, of another
     * type or unreadable.
     */
    class PersonRow {
        var name = ""
        var phone = ""
        var address = ""
        var amount = 0.0
        var economicCode = ""
        var birthday = ""
        var nationalCode = ""
        var description = ""
        var postalCode = ""
    }

    /**
     * Removes a reviewed row when the user taps it. An empty list puts the bottom text back to the
     * file-selection prompt, so the next card tap picks a file again; the count line is rewritten
     * in both cases.
     */
    private fun removeItem(activity: ActivityImportPersonFromExel, position: Int, item: PersonRow, it: View?) {
        if (position < 0) return
        activity.mAdapter.notifyItemRemoved(position)
        activity.arrayList.remove(item)
        if (activity.arrayList.size == 0) {
            activity.bottomView.txtCenter.setText(R.string.select_excel_file)
        }
        activity.bottomView.txtTitleBottom.text = activity.getString(R.string.count_label) + " : " +
                activity.arrayList.size + " " + activity.getString(R.string.combination)
    }


    /**
     * Opens a chooser for any file type, and does nothing if the storage permission check fails.
     * When a handler for the PICK_DATA action resolves, it becomes the chooser's main target and
     * the generic GET_CONTENT picker is added as an initial extra choice; otherwise only the
     * GET_CONTENT picker is offered.
     */
    fun pickFile() {
        if (!AppUtils.checkStoragePermission(self)) {
            return
        }
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT)
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE)
        galleryIntent.type = "*/*"
        val samsungIntent = Intent("com.sec.android.app.myfiles.PICK_DATA")
        samsungIntent.addCategory(Intent.CATEGORY_DEFAULT)
        val openInChooser: Intent
        val resInfo = packageManager.resolveActivity(samsungIntent, 0)
        openInChooser = if (resInfo != null) {
            val chooserIntent = Intent.createChooser(
                samsungIntent,
                getString(R.string.select_a_file)
            )
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                arrayOf(galleryIntent)
            )
            chooserIntent
        } else {
            Intent.createChooser(
                galleryIntent,
                getString(R.string.select_a_file)
            )
        }
        // With no app able to handle the chooser, a toast is shown instead of letting the
        // exception end the activity.
        try {
            startActivityForResult(
                openInChooser,
                ActivitySetting.requestCode
            )
        } catch (e: ActivityNotFoundException) {
            AppUtils.showToastRes(
                this,
                R.string.no_app_found
            )
        }
    }

    /**
     * Only the picker's request code with RESULT_OK is handled, so a cancelled pick does nothing.
     * The URI's path is wrapped in a File first; loadFile falls back to FileUriResolver when that
     * path is not a real file, as with content URIs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ActivitySetting.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null)
                    AppUtils.showToastRes(
                        this,
                        R.string.error_import_file
                    )
                else {
                    val uri = data.data
                    if (uri != null) {
                        loadFile(File(uri.path), uri)
                    } else {
                        AppUtils.showToastRes(
                            this,
                            R.string.error_on_read_file
                        )
                    }
                }
            }
        }
    }

    /**
     * Resolves the picked file, checks its extension, clears the old rows and reads the new ones
     * through readWorkbook. If resolving throws, the exception is dropped and the still missing
     * file leads to the file-not-found toast.
     */
    fun loadFile(file: File, uri: Uri) {
        var f = file
        if (!f.exists()) {
            try {
                f = FileUriResolver.from(this, uri)
            } catch (ignored: Exception) {
            }
        }
        if (!f.exists()) {
            AppUtils.showToastRes(
                this,
                R.string.file_not_found
            )
            return
        }
        // mime holds the file extension taken from the file URI, for example "xls" for a path
        // ending in list.xls; only xls and xlsx pass this check.
        val mime = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(f).toString())
        if (mime != "xls" && mime != "xlsx") {
            AppUtils.showToastRes(
                this,
                R.string.selected_file_not_valid
            )
            return
        }
        progressDialog = AppUtils.showProgressDialog(this)
        // Old rows are cleared and the adapter told before the read starts, so rows from an
        // earlier file are not shown while the new one is read.
        arrayList.clear()
        mAdapter.notifyDataSetChanged()
        bottomView.txtCenter.setText(R.string.read_file)
        // After the read, the count line shows how many rows were loaded; for example, a sheet of
        // 12 rows shows 12, and the next card tap then saves them.
        BackgroundTask2(this, { readWorkbook(f, mime) }, {
            mAdapter.notifyDataSetChanged()
            findViewById<TextView>(R.id.txtHeader).setText(R.string.read_file)
            AppUtils.dismissSafely(progressDialog)
            bottomView.txtTitleBottom.text = getString(R.string.count_label) + " : " +
                    arrayList.size + " " + getString(R.string.newPerson)
        })
    }

    /**
     * Reads only the first sheet of an .xls workbook with HSSFWorkbook, and turns .xlsx away with
     * a message without adding rows. The constructor loads the whole workbook, so the stream is
     * closed right after. Every row is imported, including any header row, and a missing value
     * gets an empty string or 0.0.
     */
    fun readWorkbook(file: File, fileExt: String) {
        if (fileExt == "xlsx") {
            AppUtils.showMessage(this, "فایل xlsx فعلا پشتیبانی نمیشود")
            return
        }
        val inputStream = FileInputStream(file)
        val myWorkBook = try { HSSFWorkbook(inputStream) } finally { inputStream.close() }
        val mySheet = myWorkBook.getSheetAt(0)
        for (myRow in mySheet) {
            val item = PersonRow()
            item.name = readString(myRow, nameColumn)
            item.phone = readString(myRow, phoneColumn)
            item.address = readString(myRow, addressColumn)
            item.amount = readDouble(myRow, amountColumn)
            item.economicCode = readString(myRow, economicCodeColumn)
            item.description = readString(myRow, descriptionColumn)
            item.birthday = readString(myRow, birthdayColumn)
            item.postalCode = readString(myRow, postalCodeColumn)
            item.nationalCode = readString(myRow, nationalCodeColumn)
            arrayList.add(item)
        }
        inputStream.close()
    }

    /**
     * Returns a cell as text. Numbers are cut to their integer part through BigDecimal so long
     * codes do not come out in exponent form: 9121234567.0 gives "9121234567" and 12.7 gives "12".
     * Text cells are returned as they are. A missing cell, for which getCell gives null, or any
     * other type such as a formula or boolean, gives an empty string.
     */
    fun readString(row: Row, colIndex: Int): String {
        try {
            val cell = row.getCell(colIndex)
            if (cell.cellType == CellType.NUMERIC) {
                val n = BigDecimal(cell.numericCellValue).toBigInteger().toString()
                return "" + n
            } else if (cell.cellType == CellType.STRING) {
                return cell.stringCellValue
            }
        } catch (ex: Exception) {
        }
        return ""
    }

    /**
     * Returns a number cell as it is and parses a text cell with AppUtils.parseDouble. A missing
     * cell, another cell type or any exception gives 0.0, which savePersons treats as no debt.
     */
    fun readDouble(row: Row, colIndex: Int): Double {
        try {
            val cell = row.getCell(colIndex)
            if (cell.cellType == CellType.NUMERIC) return cell.numericCellValue else if (cell.cellType == CellType.STRING) return AppUtils.parseDouble(
                cell.stringCellValue
            )
        } catch (ex: Exception) {
        }
        return 0.0
    }

    /**
     * Asks the server for the template link and opens it. The request waits 15000 ms and retries
     * once with a backoff multiplier of 1, and the progress dialog is closed on both success and
     * error.
     */
    fun downloadTemplate() {
        val progressDialog = AppUtils.showProgressDialog(this)
        val request = ExcelFileRequest(Response.Listener { response: String ->
            openLink(progressDialog, this, response)
        }, Response.ErrorListener { error: VolleyError ->
            showVolleyError(this, progressDialog, error)
        })
        //متد setRetryPolicy را در کنار بقیه‌ی متدهای ما قرار داده و مشخصات خواسته شده را پاس می‌دهیم
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1f))
        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * POST request whose form parameters are the app's common ones from buildRequestParams plus an
     * action and a key naming the template entry; its response body is read as the link to open.
     */
    class ExcelFileRequest(listener: Response.Listener<String>, errorListener: Response.ErrorListener) : JsonPostRequest(
        Request.Method.POST,
        "http://www.market-app.example/app/supermarket/actions.php",
        listener,
        errorListener
    ) {
        override fun getParams(): MutableMap<String, String> {
            val map = AppUtils.buildRequestParams()
            map.put("action", "getContactUs")
            map.put("key", "personExcelFileNew")
            return map
        }
    }

    companion object {
        /**
         * Treats the response body as a URL and opens it with ACTION_VIEW. If no app can open it,
         * or starting fails for any other reason, an error toast is shown.
         */
        private fun openLink(
            progressDialog: Dialog,
            activity: ActivityImportPersonFromExel,
            url: String
        ) {
            AppUtils.dismissSafely(progressDialog)
            try {
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )
            } catch (e: Exception) {
                AppUtils.dismissSafely(progressDialog)
                AppUtils.showToastRes(
                    activity,
                    R.string.error_import_file
                )
            }
        }

        /**
         * Reports the Volley error through AppUtils and then closes the progress dialog.
         */
        private fun showVolleyError(
            activity: ActivityImportPersonFromExel,
            progressDialog: Dialog,
            error: VolleyError
        ) {
            AppUtils.showVolleyError(activity, error)
            AppUtils.dismissSafely(progressDialog)
        }
    }
}
