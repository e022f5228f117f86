/*
 * Click action for the product sheet's copy entry. It opens the normal add/edit product screen in
 * copy mode for the given product id, then closes the sheet.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.content.Intent
import kotlin.jvm.internal.Lambda
import v0.SheetDialog

internal class BottomSheetCopy(
    private val activity: Activity,
    private val productId: Long,
    private val sheetDialog: SheetDialog
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, ActivityAddOrEditProductNormal::class.java)
                .putExtra("copyMode", true)
                .putExtra("product_id", productId)
        )
        // Dismissal runs after the startActivity call returns.
        sheetDialog.dismiss()
    }
}
