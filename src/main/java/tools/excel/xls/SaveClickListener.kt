/*
 * Click handler for the xlsx save button. It keeps the arguments given at construction and passes
 * them, with the clicked view, to ExcelExporter.onSaveXlsxClick.
 */
package tools.excel.xls

import android.app.Activity
import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

class SaveClickListener(
    val saveFlag: Ref.BooleanRef,
    val activity: Activity,
    val rows: ArrayList<XlsRow>,
    val fileName: String, val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(v: View) {
        ExcelExporter.onSaveXlsxClick(saveFlag, activity, rows, fileName, dialog, v)
    }
}
