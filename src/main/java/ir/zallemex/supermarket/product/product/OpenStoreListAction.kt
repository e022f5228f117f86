/*
 * Starts the store list screen from the product activity, then closes the dialog that offered this
 * choice.
 */
package ir.zallemex.supermarket.product.product

import android.app.Dialog
import android.content.Intent
import ir.zallemex.supermarket.product.store.ActivityListStore

class OpenStoreListAction(
    val product: ActivityListProduct,
    val alertDialog: Dialog
) : () -> Unit {
    override fun invoke() {
        open()
    }

    private fun open() {
        product.startActivity(
            Intent(
                product,
                ActivityListStore::class.java
            )
        )
        // The dialog closes after the launch call.
        alertDialog.dismiss()
    }
}
