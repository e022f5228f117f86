/*
 * When the purchase flow starts, logs the event and dismisses the activity's loading dialog.
 */
package tools.activity.buy

import android.util.Log
import tools.AppUtils

internal class PurchaseFlowBeganAction(private val activity: ActivityActivationNew) : () -> Unit {
    override fun invoke() {
        Log.i("wsedfvwe32er23r", "purchaseFlowBegan")
        AppUtils.dismissSafely(activity.progressDialog)
    }
}
