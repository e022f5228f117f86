package tools.activity.buy

import G0.b_2
import android.util.Log
import tools.AppUtils

internal class BazaarPurchaseStarter(private val activity: ActivityActivationNew) : (b_2) -> Unit {
    override fun invoke(purchaseEntity: b_2) {
        Log.i("wsedfvwe32er23r", "start bazar payment 2")

        val entity = purchaseEntity

        val sku = entity.b()

        // The sku and entity value are captured first so the nested handler checks the same
        // purchase that was started.
        activity.bazaarPayment.b(
            sku
        ) { consumeProduct ->
            activity.progressDialog = AppUtils.createLoadingDialog(activity)

            consumeProduct.b {
                activity.checkBazaarPayment(sku, entity.a())
            }

            consumeProduct.a { throwable ->
                Log.i("wsedfvwe32er23r", throwable.message.toString())
            }
        }
    }
}
