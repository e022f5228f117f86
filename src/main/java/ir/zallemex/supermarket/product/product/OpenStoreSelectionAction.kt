/*
 * Opens the shared list selector in store mode with a StoreSelectionHandler, which saves the
 * chosen store ids on the activity, then dismisses the dialog.
 */
package ir.zallemex.supermarket.product.product

import android.app.Dialog
import tools.my_selector.other.ActivitySelectList

class OpenStoreSelectionAction(
    val product: ActivityListProduct,
    val alertDialog: Dialog
) : () -> Unit {
    override fun invoke() {
        open()
    }

    private fun open() {
        ActivitySelectList.startSelection(
            product,
            "store",
            onSelected = StoreSelectionHandler(product)
        )
        alertDialog.dismiss()
    }
}
