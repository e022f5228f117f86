/*
 * Sheet action that opens the input/output editor for one product with type "input", then
 * dismisses the sheet it was launched from.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.content.Intent
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import kotlin.jvm.internal.Lambda
import v0.SheetDialog

internal class BottomSheetInput(
    private val activity: Activity,
    private val productId: Long,
    private val sheetDialog: SheetDialog
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // This targets the same screen as BottomSheetOutput; only the "type" extra differs,
        // "input" here and "output" there.
        activity.startActivity(
            Intent(activity, ActivityAddOrEditInputOutput::class.java)
                .putExtra("product_id", productId)
                .putExtra("type", "input")
        )
        sheetDialog.dismiss()
    }
}
