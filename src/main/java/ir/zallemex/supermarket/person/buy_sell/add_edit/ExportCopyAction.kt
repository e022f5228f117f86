/*
 * Saves the current rows as JSON under the BuySellListCopy setting, or shows a no-data message
 * when there are none, then refreshes the sum and closes the dialog.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Dialog

import com.google.gson.Gson

import ir.zallemex.supermarket.R

import tools.AppUtils
import tools.SettingTable

class ExportCopyAction(
    private val maker: ListMaker,
    private val alertDialog: Dialog
) : () -> Unit {
    override fun invoke() {
        if (maker.structs.size > 0) {
            val json = Gson().toJson(maker.structs)
            SettingTable.instance.putString("BuySellListCopy", json)
        } else
            AppUtils.instance.showMessage(maker.activity, maker.activity.getString(R.string.no_data_to_export))

        maker.updateSum.invoke()
        alertDialog.dismiss()
    }
}
