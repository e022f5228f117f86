/*
 * Sheet action for one listed product item. It checks the marketer editProduct permission for the
 * id and, past that check, passes the activity, item and id to ProductShareBase.handleProductItem
 * before closing the sheet.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import ir.zallemex.supermarket.marketer.MarketerPermissions
import kotlin.jvm.internal.Lambda
import tools.AppUtils
import v0.SheetDialog

internal class BottomSheetStructAction(
    private val productId: Long,
    private val activity: Activity,
    private val struct: ActivityListProduct.ProductItem,
    private val sheetDialog: SheetDialog
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        if (MarketerPermissions.canAccess(MarketerPermissions.editProduct, productId)) {
            AppUtils.instance.showToastRes(activity, ir.zallemex.supermarket.R.string.access_denied)
            // This early return skips the dismiss call, so the sheet stays open after the
            // access_denied toast.
            return
        }
        ProductShareBase.handleProductItem(activity, struct, productId)
        sheetDialog.dismiss()
    }
}
