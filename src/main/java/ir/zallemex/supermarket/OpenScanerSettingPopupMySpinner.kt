/*
 * Applies one of two numbered choices to the "isScanByKeyVolumeDown" preference: item 1 stores
 * true and item 2 stores false. Each choice also sets the consecutive mode on the list maker's
 * scanner view, but only when the activity is ActivityAddOrEditBuySell or ActivityPreInvoiceMaker.
 * It then sets a label's text from a string resource, found by view id on any activity.
 */
package ir.zallemex.supermarket

import android.app.Activity
import android.widget.TextView
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell

internal class OpenScanerSettingPopupMySpinner(val activity: Activity) : (Int) -> Unit {
    override fun invoke(item: Int) {
        // Any item other than 1 or 2 leaves the preference and views unchanged.
        when (item) {
            1 -> {
                SupermarketApp.instance.preferences.edit().putBoolean("isScanByKeyVolumeDown", true)
                        .apply()
                if (activity is ActivityAddOrEditBuySell)
                    // scannerView must already be non-null here, or the !! throws.
                    activity.listMaker.scannerView!!.setConsecutiveType1(true)
                if (activity is ActivityPreInvoiceMaker)
                    activity.listMaker.scannerView!!.setConsecutiveType1(true)
                activity.findViewById<TextView>(2131362852).setText(2131952117)
            }
            2 -> {
                SupermarketApp.instance.preferences.edit().putBoolean("isScanByKeyVolumeDown", false)
                        .apply()
                if (activity is ActivityAddOrEditBuySell) {
                    activity.listMaker.scannerView!!.setConsecutiveType1(false)
                    // Turning the mode off also stops the scanner, which choice 1 does not start.
                    activity.listMaker.scannerView!!.stop()
                }
                if (activity is ActivityPreInvoiceMaker) {
                    activity.listMaker.scannerView!!.setConsecutiveType1(false)
                    activity.listMaker.scannerView!!.stop()
                }
                // This is the same label as in choice 1, so the last choice made sets its text.
                activity.findViewById<TextView>(2131362852).setText(2131952925)
            }
        }
    }
}
