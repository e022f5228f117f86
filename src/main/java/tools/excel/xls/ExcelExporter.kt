/*
 * Builds an .xls spreadsheet from a list of XlsRow objects and takes the user from choosing
 * columns to an open-or-share prompt. showExportDialog fills the shared selectedColumes with one
 * checkbox per header cell. A save button then calls saveXls or saveXlsx, which call exportExcel;
 * that stores the rows and format in this object's fields and has BackgroundTask2 run saveFile,
 * which writes the output of createWorkbook. Because createWorkbook reads rows and selectedColumes
 * from this shared state, showExportDialog and exportExcel must run before it. After a successful
 * write, showOpenOrShareDialog offers to open or share the file through FileProvider.
 */
package tools.excel.xls

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.VerticalAlignment
import org.apache.poi.ss.usermodel.Workbook
import tools.AppUtils
import tools.BackgroundTask2
import tools.PopUps
import tools.PriceFormatter

object ExcelExporter {

    /**
     * Indices of the header cells whose checkboxes are ticked. It is created in showExportDialog,
     * so createWorkbook throws if it runs before that dialog has been built.
     */
    lateinit var selectedColumes: ArrayList<Int>
    /**
     * Assigned by exportExcel; createWorkbook dereferences it with !!, so it must be set first.
     */
    private var rows: ArrayList<XlsRow>? = null
    /**
     * Chooses the extension in saveFile; when true, saveFile writes no workbook and returns false.
     */
    private var exportAsXlsx = false
    /**
     * Progress dialog dismissed when the background save finishes; it can only be assigned inside
     * this object.
     */
    var progressDialog: Dialog? = null
        private set

    /**
     * Produces an HSSF (binary .xls) workbook with one sheet, copying every row of rows but only
     * the columns listed in selectedColumes, all as text cells.
     */
    fun createWorkbook(): Workbook {
        val wb = HSSFWorkbook()

        // Row 0 is treated as the header and gets a solid fill; body cells differ only by having
        // no fill.
        val headerStyle = wb.createCellStyle().apply {
            fillForegroundColor = 54.toShort()
            fillPattern = FillPatternType.SOLID_FOREGROUND
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.BOTTOM
            wrapText = true
        }

        val bodyStyle = wb.createCellStyle().apply {
            alignment = HorizontalAlignment.CENTER
            verticalAlignment = VerticalAlignment.BOTTOM
            wrapText = true
        }

        val sheet = wb.createSheet("Sheet1")
        rows!!.forEachIndexed { rowIndex, xlsRow ->
            val row = sheet.createRow(rowIndex)
            // Output column counter that advances only for kept cells, so skipped columns leave no
            // gaps: with selection [0, 2] out of three cells, source column 2 lands in column 1.
            // Columns keep their source order whatever order they were ticked in.
            var colIndex = 0
            for (i in xlsRow.cells.indices) {
                if (!selectedColumes.contains(i)) continue

                var text = xlsRow.cells[i].text

                // Only numeric text containing a decimal point is reformatted: "12.5" goes through
                // PriceFormatter, while "125" is written unchanged.
                if (AppUtils.isNumeric(text) && text.contains(".")) {
                    val number = AppUtils.parseDouble(text)
                    text = PriceFormatter.formatNumber(number)
                }

                // HTML line breaks become real newlines, which the wrapText setting in both styles
                // shows as several lines.
                val cleanText = text.replace("<br>", "\n")

                val cell = row.createCell(colIndex)
                cell.setCellValue(cleanText)
                cell.cellStyle = if (rowIndex == 0) headerStyle else bodyStyle

                // Every written column gets the same fixed width; it is set again on each row with
                // the same value.
                sheet.setColumnWidth(colIndex, 3750)
                colIndex++
            }
        }
        return wb
    }

    fun isExternalStorageMounted() = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    fun isExternalStorageReadOnly() = Environment.MEDIA_MOUNTED_READ_ONLY == Environment.getExternalStorageState()

    /**
     * Writes the workbook to docDirectory as fileName plus the extension and returns true only
     * when the write completed; each failure path shows a toast or message and returns false.
     */
    fun saveFile(activity: Activity, fileName: String?): Boolean {
        var success = false

        // Refuses unless external storage is mounted and writable.
        if (!isExternalStorageMounted() || isExternalStorageReadOnly()) {
            AppUtils.showToastRes(activity, R.string.storageCannotRead)
            return false
        }

        val file = File(File(SupermarketApp.docDirectory), fileName + if (exportAsXlsx) ".xlsx" else ".xls")
        val fileOutputStream: FileOutputStream
        // Opening the stream is kept apart from writing, so a failure to create the file is
        // reported before any workbook is built.
        try {
            fileOutputStream = FileOutputStream(file)
        } catch (unused: IOException) {
            AppUtils.showToastRes(activity, R.string.errorSave)
            return false
        } catch (unused: Exception) {
            AppUtils.showToastRes(activity, R.string.errorOccured)
            return false
        }
        try {
            // Choosing xlsx ends here: a message is shown, the stream is closed and false is
            // returned, so exportExcel never offers the open/share prompt.
            if (exportAsXlsx) {
                AppUtils.showMessage(activity, "فایل xlsx فعلا پشتیبانی نمیشود")
                try {
                    fileOutputStream.close()
                } catch (e: Exception) {
                }
                return false
            }

            createWorkbook().write(fileOutputStream)
            success = true
        } catch (e2: IOException) {
            AppUtils.showToastRes(activity, R.string.errorSave)
        } catch (e3: Exception) {
            AppUtils.showToastRes(activity, R.string.errorOccured)
        } finally {
            try {
                fileOutputStream.close()
            } catch (e4: Exception) {
            }
        }
        return success
    }

    fun exportExcel(activity: Activity, rowsData: ArrayList<XlsRow>, fileName: String, isXlsx: Boolean, dialog: Dialog?) {
        exportAsXlsx = isXlsx
        rows = rowsData

        // Row 0 is the header, so a single-row list has no data items; the given dialog is
        // dismissed and nothing is written.
        if (rowsData.size == 1) {
            if (dialog != null) AppUtils.dismissSafely(dialog)
            AppUtils.showMessage(activity, activity.getString(R.string.noItems))
            return
        }

        // Uses the caller's dialog when one is given, otherwise shows a new one; either way the
        // completion block dismisses it.
        progressDialog = dialog ?: AppUtils.showProgressDialog(activity)

        //ref of saveFile boolean
        val saveFlag = Ref.BooleanRef()
        // The first block performs the save and records the result in saveFlag; the second block
        // reads that flag, so it relies on running after the first.
        BackgroundTask2(
            activity,
            { saveFlag.element = saveFile(activity, fileName) },
            {
                // For the report screen, ActivityReportRoot.excelArray is emptied after each
                // attempt, whether or not the save succeeded.
                if (activity is ActivityReportRoot) ActivityReportRoot.excelArray.clear()
                AppUtils.dismissSafely(progressDialog)
                if (saveFlag.element) {
                    showOpenOrShareDialog(
                        activity,
                        SupermarketApp.docDirectory + fileName + if (isXlsx) ".xlsx" else ".xls"
                    )
                }
            }
        )
    }

    /**
     * Shows a popup whose two actions are shareExcelFile and openExcelFile for the saved path.
     */
    fun showOpenOrShareDialog(activity: Activity, path: String?) {
        PopUps.showDefaultPopUpAlt(
            activity,
            activity.getString(R.string.icon_epsFileExcel),
            activity.getString(R.string.dlgExcelWasSavedToPath),
            activity.getString(R.string.cancel),
            activity.getString(R.string.btnOpen),
            { shareExcelFile(activity, path) }
        ) { openExcelFile(activity, path) }
    }

    /**
     * Opens the file in an external viewer through a content URI from the app's FileProvider
     * (authority packageName + ".provider") and grants read access. Any failure, including no app
     * for the type, becomes a toast.
     */
    private fun openExcelFile(activity: Activity, filePath: String?) {
        try {
            val uri = FileProvider.getUriForFile(
                activity,
                activity.packageName + ".provider",
                File(filePath)
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.ms-excel")
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            AppUtils.showToastRes(activity, R.string.noAppAvailableToOpenExcel)
        }
    }

    /**
     * Sends the file through a chooser as an EXTRA_STREAM attachment, or shows a toast when the
     * file does not exist.
     */
    private fun shareExcelFile(activity: Activity, filePath: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        val uri = FileProvider.getUriForFile(
            activity,
            activity.packageName + ".provider",
            File(filePath)
        )

        if (File(filePath).exists()) {
            intent.type = "application/vnd.ms-excel"
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.icon_share)))
        } else {
            AppUtils.showToastRes(activity, R.string.fileNotFound)
        }
    }

    /**
     * Returns at once without storage permission; otherwise it builds the column picker from the
     * first row and wires the two save buttons and the dismiss handling.
     */
    fun showExportDialog(activity: Activity, rowsData: ArrayList<XlsRow>, fileName: String, dialog: Dialog?) {
        if (!AppUtils.checkStoragePermission(activity)) return

        @SuppressLint("InflateParams")
        val contentView = activity.layoutInflater.inflate(R.layout.dlg_save_excel, null)

        val exportDialog = PopUps.createDialog(activity, contentView)
        // The dialog is shown only while the activity is not finishing; its views are set up
        // either way.
        if (!activity.isFinishing) {
            exportDialog.show()
        }

        val columnsContainer: LinearLayout = contentView.findViewById(R.id.pnl)
        val lblSaveAs: TextView = contentView.findViewById(R.id.lblSaveAs)
        val lblColumns: TextView = contentView.findViewById(R.id.lblColumns)
        val btnSaveXlsx: TextView = contentView.findViewById(R.id.btnSaveXlsx)
        val btnSaveXls: TextView = contentView.findViewById(R.id.btnSaveXls)

        lblSaveAs.setText(R.string.lblSaveAs)
        lblColumns.setText(R.string.lblColumns)
        btnSaveXlsx.setText(R.string.btnExcelSaveXlsx)
        btnSaveXls.setText(R.string.btnExcelSaveXls)

        // A fresh list for each dialog, with every column selected by default to match the
        // checkboxes ticked below.
        selectedColumes = ArrayList()
        selectedColumes.clear()

        for (i in rowsData[0].cells.indices) {
            val row = activity.layoutInflater.inflate(R.layout.xls_chk, null)
            val cb: CheckBox = row.findViewById(R.id.checkBox)
            // Header text becomes the checkbox label, with newlines flattened to spaces.
            cb.setText(rowsData[0].cells[i].text.replace("\n", " "))
            cb.isChecked = true
            selectedColumes.add(i)
            cb.setOnCheckedChangeListener { buttonView, isChecked -> onColumnCheckedChanged(i, buttonView, isChecked) }
            columnsContainer.addView(row)
        }

        //takes ref of saveTo variable
        val saveTo = Ref.BooleanRef()
        btnSaveXlsx.setOnClickListener(
            SaveClickListener(
                saveTo, activity, rowsData,
                fileName, exportDialog
            )
        )

        btnSaveXls.setOnClickListener { v: View ->
            saveXls(saveTo, activity, rowsData, fileName, exportDialog, v)
        }
        exportDialog.setOnDismissListener { di: DialogInterface ->
            onExportDismissed(saveTo, rowsData, di)
        }

        AppUtils.animateIn(contentView as ViewGroup)
    }

    /**
     * Keeps selectedColumes in step with the checkboxes; because the list holds Int elements,
     * remove takes the column value, not a position.
     */
    private fun onColumnCheckedChanged(index: Int, buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            selectedColumes.add(index)
        } else {
            selectedColumes.remove(index)
        }
    }

    /**
     * Called by SaveClickListener for the xlsx button; forwards to saveXlsx.
     */
    fun onSaveXlsxClick(saveTo: Ref.BooleanRef, activity: Activity, rowsData: ArrayList<XlsRow>, fileName: String, exportDialog: Dialog, v: View) {
        saveXlsx(saveTo, activity, rowsData, fileName, exportDialog, v)
    }

    private fun saveXlsx(saveTo: Ref.BooleanRef,
                         activity: Activity,
                         rowsData: ArrayList<XlsRow>,
                         fileName: String, exportDialog: Dialog,
                         v: View) {
        // The flag is set before exportDialog.dismiss(), so onExportDismissed sees that a save has
        // started and leaves rowsData intact.
        saveTo.element = true
        val progressDialog = AppUtils.showProgressDialog(activity)
        ExcelExporter.progressDialog = progressDialog
        exportExcel(activity, rowsData, fileName, true, progressDialog)
        exportDialog.dismiss()
    }

    private fun saveXls(saveTo: Ref.BooleanRef,
                        activity: Activity,
                        rowsData: ArrayList<XlsRow>,
                        fileName: String,
                        exportDialog: Dialog,
                        v: View) {
        // Same flow as saveXlsx but with isXlsx false, which is the path on which saveFile writes
        // a workbook.
        saveTo.element = true
        val progressDialog = AppUtils.showProgressDialog(activity)
        ExcelExporter.progressDialog = progressDialog
        exportExcel(activity, rowsData, fileName, false, progressDialog)
        exportDialog.dismiss()
    }

    /**
     * When the dialog closes before any save has started, the caller's row list is emptied.
     */
    private fun onExportDismissed(saveTo: Ref.BooleanRef, rowsData: ArrayList<XlsRow>, di: DialogInterface?) {
        if (!saveTo.element) {
            rowsData.clear()
        }
    }

}
