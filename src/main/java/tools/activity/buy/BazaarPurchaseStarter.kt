/*
 * Handles a finished purchase by consuming its product through the activity's Bazaar payment
 * connection. Only if consumption succeeds does it pass the product id and purchase token to the
 * activity for checking. On failure it only writes a log line.
 */
package tools.activity.buy

import android.util.Log
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import tools.AppUtils

internal class BazaarPurchaseStarter(private val activity: ActivityActivationNew) : (PurchaseInfo) -> Unit {
    override fun invoke(purchaseEntity: PurchaseInfo) {
        Log.i("wsedfvwe32er23r", "start bazar payment 2")

        val entity = purchaseEntity

        val sku = entity.productId

        activity.bazaarPayment.consumeProduct(
            sku
        ) { consumeProduct ->
            activity.progressDialog = AppUtils.createLoadingDialog(activity)

            consumeProduct.consumeSucceed {
                activity.checkBazaarPayment(sku, entity.purchaseToken)
            }

            consumeProduct.consumeFailed { throwable ->
                Log.i("wsedfvwe32er23r", throwable.message.toString())
            }
        }
    }
}
