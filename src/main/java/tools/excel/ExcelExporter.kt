package tools.excel

import android.app.Activity
import android.app.Dialog
import tools.excel.xls.XlsRow

/**
 * Excel export of the older report screens: their rows are handed to the current exporter
 * (tools.excel.xls.ExcelExporter), which asks for the columns and the format and saves the file.
 */
object ExcelExporter {

    @JvmStatic
    fun export(activity: Activity, rows: ArrayList<ExcelRow>, fileName: String, dialog: Dialog?) {
        val xlsRows = ArrayList<XlsRow>()
        for (row in rows) {
            val xlsRow = XlsRow()
            for (cell in row.cells) xlsRow.addCell(cell)
            xlsRows.add(xlsRow)
        }
        tools.excel.xls.ExcelExporter.showExportDialog(activity, xlsRows, fileName, dialog)
    }
}
