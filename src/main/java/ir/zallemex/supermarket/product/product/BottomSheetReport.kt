/*
 * Sheet action that opens the per-product report screen for the given product id and then closes
 * the sheet.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.content.Intent
import kotlin.jvm.internal.Lambda
import v0.SheetDialog

internal class BottomSheetReport(
    private val activity: Activity,
    private val productId: Long,
    private val sheetDialog: SheetDialog
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // The report activity is named by its full package path because it lives in the report
        // package, not this one.
        activity.startActivity(
            Intent(activity, ir.zallemex.supermarket.report.report_product_person.ActivityReport::class.java)
                .putExtra("product_id", productId)
        )
        sheetDialog.dismiss()
    }
}
