/*
 * Lays out a table of rows from the companion's shared list as a series of fixed-size page views
 * on screen, then draws each page into an Android PdfDocument and writes it to savePath. onCreate
 * sizes the pages from the screen width. It then either shows the options dialog or builds the
 * pages at once; the dialog collects the title, text size, orientation and visible columns before
 * building. populatePages puts every row on the first page, then scheduleFit and addPage call each
 * other after layout, moving overflowing rows onto new pages until none overflow. The bottom
 * button then runs exportPdf, which saves the file through writeDocument.
 */
package tools

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.updateLayoutParams
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs
import tools.activity.login.SessionManager
import tools.custom_views.BottomView
import tools.custom_views.CaptionBar
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory
import tools.excel.xls.XlsRow

class ActivityPdf : AppCompatActivity() {

    /**
     * Holds every page view in order; exportPdf turns each child into one PDF page.
     */
    lateinit var lytAll: LinearLayout
    /**
     * List layout that rows are currently placed in; addPage switches it to each new page's list.
     */
    lateinit var currentLyt: LinearLayout
    /**
     * Root of the newest page; scheduleFit measures row positions from its top edge.
     */
    lateinit var lytPage: LinearLayout

    /**
     * Number of pages made so far, reset by populatePages; addHeaderRow checks it to leave the
     * first page without a repeated header, and addPage shows it as the page label.
     */
    private var pageCount = 0
    private var colorEven = 0
    private var colorOdd = 0


    /**
     * Landscape pages use the width divided by this ratio and portrait pages the width times it,
     * so a 1080 px wide screen gives 763 or 1527 px.
     */
    private val aspectRatio = 1.414 // A4 portrait ratio

    private var screenWidth = 0
    private var pageHeight = 0

    /**
     * Stays null until a write succeeds, and from then on blocks any later write.
     */
    private var savedFile: File? = null
    private var progressDialog: Dialog? = null
    /**
     * Text size in sp for every cell and page label; read from settings and replaced by the dialog
     * value before the pages are built.
     */
    private var textSize = 0


    @SuppressLint("SetTextI18n")
    private fun populatePages() {
        // Reset so the first addPage below counts as page 1 and gets no repeated header.
        pageCount = 0
        colorEven = Extensions.resolveColor(this, R.color.colorForeground)
        colorOdd = ContextCompat.getColor(this, R.color.colorWindowBackground)

        // A null view makes addPage only create the first page and point currentLyt at its list.
        addPage(null, 0)
        // Row 0 is the header row: it is placed on the first page like the others, and its texts
        // also label every later page.
        for ((index, row) in arrayList.withIndex()) {

            val lyt = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            // columns are added right to left
            for (col in row.cells.indices.reversed()) {
                // A null selection shows every column; otherwise only the indices ticked in the
                // dialog are shown.
                if (selectedColumns == null || selectedColumns!!.contains(col.toLong())) {
                    // Width is shared out by weight, using the cell's number, so columns keep the
                    // same ratios in every row.
                    createTextView(row.cells[col].text).apply {
                        lyt.addView(this)
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            row.cells[col].number.toFloat()
                        )
                    }
                }
            }

            // Index 0 shows the column label instead of a number, so data rows count from 1.
            val number = if (index == 0) getString(R.string.pdf_row_number) else "$index"
            createTextView(number).apply {
                lyt.addView(this)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                maxWidth = AppUtils.getDimensionPx(2131165305).toInt()
            }

            // All rows go onto the first page here; scheduleFit splits off the overflow later.
            currentLyt.addView(lyt)
        }
        // Splitting has to wait for layout, since row positions on screen are only known after the
        // views are placed.
        scheduleFit()
    }

    /**
     * Once savedFile is set, later calls write nothing. The document is always closed, and on
     * success savedFile marks the file as written.
     */
    private fun writeDocument(document: PdfDocument) {
        if (savedFile != null) {
            document.close()
            return
        }
        // Writes to the path set in the companion; missing parent folders are created first.
        val file = File(savePath)
        file.parentFile?.mkdirs()
        var fileOutputStream: FileOutputStream? = null
        try {
            fileOutputStream = FileOutputStream(file)
            contentResolver.openOutputStream(Uri.fromFile(file))?.close()
            document.writeTo(fileOutputStream)
            fileOutputStream.close()
            // Set only after writeTo and close both return, so a failed write leaves it null and
            // exportPdf reports the error.
            savedFile = file
        } catch (e: IOException) {
            AppUtils.showMessage(this, getString(R.string.pdf_write_error) + "\n\n" + e.message)
            e.printStackTrace()
            fileOutputStream?.close()
        } finally {
            document.close()
        }
        fileOutputStream?.close()
    }

    private var textColor = 0


    @SuppressLint("SetTextI18n")
    fun createTextView(string: String): TextView {
        val view = TextView(this)
        // Only numeric strings with a dot or comma are reformatted as numbers: "1234.5" goes
        // through PriceFormatter, while "42" or plain text is parsed as HTML.
        if (AppUtils.isNumeric(string) && (string.contains(".") || string.contains(","))) {
            view.text = PriceFormatter.formatNumber(AppUtils.parseDouble(string))
        } else {
            view.text = Html.fromHtml(string)
        }
        // Color and size are read from fields at call time, so textSize must hold its final value
        // before any view is built.
        view.setTextColor(textColor)
        view.typeface = SupermarketApp.thinFont
        view.textSize = textSize.toFloat()
        view.maxWidth = AppUtils.getDimensionPx(2131165239).toInt()
        view.gravity = Gravity.CENTER
        view.setPadding(6, 2, 6, 2)
        return view
    }

    /**
     * Column indices to show, held as Long values; null means all columns. The dialog fills it
     * with every index and removes the ones the user unticks.
     */
    private var selectedColumns: ArrayList<Long>? = null

    @SuppressLint("SetTextI18n")
    fun showUserSelectColumePopup() {
        // Seeds the size field from the saved setting, falling back to a dimension resource.
        textSize = SettingTable.getIntOrDefault(
            "pdf_export_text_size_2",
            AppUtils.getDimensionDp(2131165738).toInt()
        )
        val dialogView = layoutInflater.inflate(R.layout.pop_dialog, null)
        val alertDialog = PopUps.createDialog(this@ActivityPdf, dialogView)

        // The show is skipped while the activity is finishing.
        if (!isFinishing) {
            alertDialog.show()
        }

        val lytContent = dialogView.findViewById<LinearLayout>(R.id.lyt_all)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tvTitle)
        val tvHintSize = dialogView.findViewById<TextView>(R.id.tv_size)
        val tvOk = dialogView.findViewById<TextView>(R.id.btn_ok)
        dialogView.findViewById<View>(R.id.popUp_title).visibility = View.GONE
        tvTitle.setText(R.string.filter_hint_title)
        tvHintSize.setText(R.string.filter_maxSize)
        tvOk.setText(R.string.report)
        val edtTitle =
            MyEditText(
                this@ActivityPdf,
                wrapLayout = lytContent,
                text = ActivityPdf.title,
                label = getString(R.string.pdf_name_hint),
                maxLine = 3,
                maxLength = 100
            )
        val edtTextSize =
            MyEditText(
                mContext = this@ActivityPdf,
                wrapLayout = lytContent,
                text = textSize.toString(),
                label = getString(R.string.pdf_size_hint),
                inputType = MyEditText.typeNumber()
            )

        val checkBox = layoutInflater.inflate(R.layout.item_checkbox, null)
            .findViewById<CheckBox>(R.id.checkbox)
        checkBox.text = "صفحات گزارش بصورت عمودی باشد"
        lytContent.addView(checkBox)
        lytContent.addView(ViewFactory.createTextView(this@ActivityPdf, text = ""))
        val captionColor = Extensions.resolveColor(this@ActivityPdf, R.color.colorDark)
        CaptionBar(
            this@ActivityPdf,
            lytContent,
            "ستون\u200cها",
            color = captionColor
        )
        // The orientation choice is stored per user by prefixing the key with the session user
        // name, and it is read back each time the dialog opens.
        checkBox.setCheckedImmediately(
            SupermarketApp.preferences.getBoolean(SessionManager.userName.plus("pdf_report_vertical"), false)
        )
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            SupermarketApp.preferences.edit()
                .putBoolean(SessionManager.userName.plus("pdf_report_vertical"), isChecked)
                .apply()
        }

        // Warns while typing if the size leaves the 3..30 range; the OK button enforces the same
        // bounds.
        edtTextSize.setWorkWatcher {
            val size = edtTextSize.getInt()
            val message = when {
                size < 3 -> R.string.pdf_size_hint_min
                size > 30 -> R.string.pdf_size_hint_max
                else -> return@setWorkWatcher
            }
            AppUtils.showToast(this@ActivityPdf, message)
        }

        // Starts with every column selected, matching the checkboxes, which all begin ticked.
        this@ActivityPdf.selectedColumns = ArrayList()
        this@ActivityPdf.selectedColumns!!.clear()

        // Column names come from row 0, so the shared list must not be empty here.
        for (index in 0..<arrayList[0].cells.size) {
            val item = layoutInflater.inflate(R.layout.item_checkbox, null)
            val columnCheckBox = item.findViewById<CheckBox>(R.id.checkbox)
            columnCheckBox.text = arrayList[0].cells[index].text.replace("\n", " ")
            columnCheckBox.isChecked = true
            this@ActivityPdf.selectedColumns!!.add(index.toLong())
            columnCheckBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    this@ActivityPdf.selectedColumns!!.add(index.toLong())
                    return@setOnCheckedChangeListener
                }
                // remove is given a Long, so it drops that value rather than the item at that
                // position.
                this@ActivityPdf.selectedColumns!!.remove((index.toLong()))
            }
            lytContent.addView(item)
        }
        var gotoSaveFile = false
        tvOk.setOnClickListener {
            // Only a ticked orientation box switches to the portrait height; otherwise the
            // landscape height from onCreate stays.
            if (checkBox.isChecked) {
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                screenWidth = displayMetrics.widthPixels
                pageHeight = (screenWidth * aspectRatio).toInt()
            }
            val size = edtTextSize.getInt()

            when {
                size < 3 -> {
                    AppUtils.showToast(this@ActivityPdf, R.string.pdf_size_hint_min)
                    return@setOnClickListener

                }

                size > 30 -> {
                    AppUtils.showToast(this@ActivityPdf, R.string.pdf_size_hint_max)
                    return@setOnClickListener
                }

                else -> {}
            }

            // Set before the dismiss so the dismiss listener keeps the rows and the activity.
            gotoSaveFile = true
            progressDialog = AppUtils.createMessageDialog(
                this@ActivityPdf,
                false,
                getString(R.string.creating_pdf_wait)
            )
            ActivityPdf.title = edtTitle.getString()
            textSize = size
            // Saved as a string and read back next time with getIntOrDefault.
            SettingTable.putString("pdf_export_text_size_2", "${edtTextSize.getInt()}")
            alertDialog.dismiss()
            // populatePages runs 50 ms later on the main thread, after the dialog has been
            // dismissed.
            Handler().postDelayed({
                populatePages()
            }, 50)
        }
        // Closing the dialog without a valid OK clears the shared rows and ends the activity.
        // gotoSaveFile is set only after the size check passes, just before the dialog is
        // dismissed.
        alertDialog.setOnDismissListener {
            if (!gotoSaveFile) arrayList.clear()
            if (!gotoSaveFile) finish()
        }
        AppUtils.applyWindowInsets(dialogView as ViewGroup)
    }

    companion object {
        /**
         * Must be set before the activity starts; row 0 is treated as the header, and cancelling
         * the dialog clears the list.
         */
        lateinit var arrayList: ArrayList<XlsRow>
        var savePath = ""
        var title = ""
        /**
         * When false, onCreate builds the pages straight away with all columns and the saved text
         * size.
         */
        var showColumnSelect = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.setFarsiLocale(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_show)
        lytAll = findViewById(R.id.lyt_all)
        findViewById<SwipeRefreshLayout>(R.id.swipe).isEnabled = false

        findViewById<View>(R.id.activity_title).setOnClickListener {
            finish()
        }

        textSize = SettingTable.getIntOrDefault(
            "pdf_export_text_size_2",
            AppUtils.getDimensionDp(2131165738).toInt()
        )
        textColor = ContextCompat.getColor(this, R.color.myTxtColor)
        findViewById<TextView>(R.id.tvTitle).setText(R.string.report)

        val bottomView = findViewById<BottomView>(R.id.btn_complete)
        bottomView.apply {
            txtRight.visibility = View.GONE
            txtHelp.visibility = View.GONE
            txtCenter.setText(R.string.export_pdf)
            cardView.setOnClickListener {
                exportPdf()
            }
        }

        // Default pages are landscape: height is width divided by the ratio, so 1080 / 1.414 gives
        // 763 px.
        DisplayMetrics().also {
            windowManager.defaultDisplay.getMetrics(it)
            screenWidth = it.widthPixels
            pageHeight = (screenWidth / aspectRatio).toInt()
        }

        if (showColumnSelect) showUserSelectColumePopup()
        else populatePages()

        AppUtils.applyWindowInsets(findViewById<ViewGroup>(R.id.mainlayout))
    }

    fun addHeaderRow(lyt: LinearLayout) {
        // The first page already holds row 0 as its top row, so only later pages get a copy of the
        // header.
        if (pageCount == 1) return
        val headerRow = LinearLayout(this@ActivityPdf).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        arrayList[0].apply {
            for (col in cells.indices.reversed()) {
                if (selectedColumns == null || selectedColumns!!.contains(col.toLong())) {
                    // Built the same way as the rows in populatePages, so header cells line up
                    // with the columns below them.
                    createTextView(cells[col].text)
                        .apply {
                            headerRow.addView(this)
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                cells[col].number.toFloat()
                            )
                        }
                }
            }
            createTextView(getString(R.string.pdf_row_number))
                .apply {
                    headerRow.addView(this)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    maxWidth = AppUtils.getDimensionPx(2131165305).toInt()
                }
        }
        // Same color as the even rows.
        headerRow.setBackgroundColor(Extensions.resolveColor(this@ActivityPdf, R.color.colorForeground))
        lyt.addView(headerRow)
    }

    fun scheduleFit() {
        var finish = true
        currentLyt.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Positions are read in a posted task, after the rows have been laid out.
        currentLyt.post {
            // moves the first row that overflows the page, and all rows after it, to a new page
            for (i in currentLyt.children) {
                val rect = AppUtils.getScreenRect(lytPage)
                val lytRect = AppUtils.getScreenRect(i)
                // Distance from the page top to the row's bottom on screen; with a 1527 px page, a
                // row ending 1600 px below the top is moved.
                val difference = abs(rect.top - lytRect.bottom)
                // Backgrounds alternate by position in the current list, so the colors restart on
                // each page.
                i.setBackgroundColor(if (currentLyt.indexOfChild(i) % 2 == 0) colorEven else colorOdd)
                if (difference >= pageHeight) {
                    // Position 1 is never moved: on later pages it is the first row under the
                    // header, so moving it would only repeat the same split.
                    if (currentLyt.indexOfChild(i) == 1) continue
                    val index = currentLyt.indexOfChild(i)
                    currentLyt.removeView(i)
                    // addPage moves this row and all later rows to a new page, then calls
                    // scheduleFit again for that page.
                    addPage(i, index)
                    finish = false
                    break
                }
                finish = true
            }

            // The progress dialog closes only on a pass where no row overflowed, which ends the
            // chain of pages.
            if (finish) {
                AppUtils.dismissSafely(progressDialog)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    fun addPage(i: View?, index: Int) {
        // Counted first, so the header check and the page label both see the new number.
        pageCount++
        val pageBinding = layoutInflater.inflate(R.layout.pdf_fit_item, null)
        val pageView = (pageBinding as ViewGroup)
        lytPage = pageView.findViewById(R.id.root)
        lytAll.addView(pageView)

        // Each page is sized to the current screenWidth and pageHeight, which scheduleFit compares
        // rows against and exportPdf uses for the PDF pages.
        lytPage.updateLayoutParams<LinearLayout.LayoutParams> {
            width = screenWidth
            height = pageHeight
        }

        val layout = pageView.findViewById<LinearLayout>(R.id.lyt_list)
        addHeaderRow(layout)

        val tvNumber = pageView.findViewById<TextView>(R.id.tvNumber)
        val tvPageTitle = pageView.findViewById<TextView>(R.id.tvTitle)
        tvPageTitle.textSize = textSize.toFloat()

        tvNumber.text = "${getString(R.string.page)} : $pageCount"
        tvNumber.textSize = textSize.toFloat()
        tvPageTitle.text = ActivityPdf.title
        tvPageTitle.typeface = SupermarketApp.thinFont
        tvNumber.typeface = SupermarketApp.thinFont
        if (i == null) {
            currentLyt = layout
            return
        }

        // The overflowing row goes first, under the header if there is one.
        layout.addView(i)
        var position = index
        // After i was removed, later rows slide down to index, so position is stepped back after
        // each move and keeps taking the next row until the old page has none left past index.
        while (position < currentLyt.childCount) {
            val child = currentLyt.getChildAt(position)
            if (child != null) {
                if (layout.indexOfChild(child) == -1) {
                    currentLyt.removeView(child)
                    layout.addView(child)
                    position--
                }
                position++
            }
        }

        if (layout.childCount == 0) {
            AppUtils.dismissSafely(progressDialog)
            return
        }
        // The new page becomes current and is checked again, so each pass adds at most one page.
        currentLyt = layout
        scheduleFit()
    }


    fun exportPdf() {
        progressDialog = AppUtils.createProgressDialog(this)
        // One PageInfo is shared by every page and sized like the on-screen pages.
        val document = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(
            screenWidth, pageHeight, pageCount
        ).create()

        // Each child of lytAll is drawn onto its own PDF page, in order.
        for (i in 0 until lytAll.childCount) {
            val pageView = lytAll.getChildAt(i)
            val page = document.startPage(pageInfo)
            val canvas = page.canvas
            runOnUiThread {
                pageView.draw(canvas)
            }
            document.finishPage(page)
        }

        // Closes the document whether or not anything is written.
        writeDocument(document)
        AppUtils.dismissSafely(progressDialog)

        // After a first successful export savedFile stays set, so later taps show the same file
        // again without writing.
        if (savedFile != null) {
            PopUps.showPdfPopUp(this@ActivityPdf, savePath)
        } else {
            AppUtils.showMessage(this@ActivityPdf, getString(R.string.pdf_write_error))
        }
    }
}
