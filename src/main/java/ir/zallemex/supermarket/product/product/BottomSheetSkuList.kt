/*
 * Sheet action that opens the SKU list screen for the given product id, passed as product_id, and
 * then closes the sheet.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.content.Intent
import kotlin.jvm.internal.Lambda
import v0.SheetDialog

internal class BottomSheetSkuList(
    private val activity: Activity,
    private val productId: Long,
    private val sheetDialog: SheetDialog
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // The SKU list activity is referenced by its full package path from the sku subpackage.
        activity.startActivity(
            Intent(activity, ir.zallemex.supermarket.product.product.sku.ActivitySKUList::class.java)
                .putExtra("product_id", productId)
        )
        sheetDialog.dismiss()
    }
}
