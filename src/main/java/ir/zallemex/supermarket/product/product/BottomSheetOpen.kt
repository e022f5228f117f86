/*
 * Sheet action that opens a product for editing and then dismisses the sheet. It asks Product
 * whether the id is an advanced product and picks the advanced or the normal add/edit screen from
 * the answer.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.content.Intent
import kotlin.jvm.internal.Lambda
import v0.SheetDialog

internal class BottomSheetOpen(
    private val productId: Long,
    private val activity: Activity,
    private val sheetDialog: SheetDialog
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // Both branches pass only product_id, with no copyMode or type extra, unlike the copy and
        // input/output actions.
        if (Product.isAdvancedProduct(productId)) {
            activity.startActivity(
                Intent(activity, ActivityAddOrEditProductAdvanced::class.java)
                    .putExtra("product_id", productId)
            )
        } else {
            activity.startActivity(
                Intent(activity, ActivityAddOrEditProductNormal::class.java)
                    .putExtra("product_id", productId)
            )
        }
        sheetDialog.dismiss()
    }
}
