/*
 * Sheet action that calls ProductShareBase.share with the activity, the product id and 0L, then
 * dismisses the sheet.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import kotlin.jvm.internal.Lambda
import v0.SheetDialog

internal class BottomSheetShare(
    private val activity: Activity,
    private val productId: Long,
    private val sheetDialog: SheetDialog
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        ProductShareBase.share(activity, productId, 0L)
        sheetDialog.dismiss()
    }
}
