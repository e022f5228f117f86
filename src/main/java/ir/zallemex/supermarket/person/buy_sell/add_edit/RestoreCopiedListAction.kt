/*
 * Restores a copied buy/sell list. The JSON stored under "BuySellListCopy" is parsed with Gson
 * into ListStruct items and appended to listMaker.structs. Then rows are rebuilt, the dialog
 * closes, and the sum, summary and row numbers are refreshed.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import com.google.gson.reflect.TypeToken
import android.app.Dialog
import com.google.gson.GsonBuilder
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.SettingTable

class RestoreCopiedListAction(private val listMaker: ListMaker, private val alertDialog: Dialog) : () -> Unit {
    override fun invoke() {
        val json = SettingTable.getLargeString("BuySellListCopy", "")
        // An empty stored value only shows the nothing message, so the list and the dialog stay as
        // they are.
        if (json.length < 1) {
            AppUtils.showMessage(listMaker.activity, listMaker.activity.getString(R.string.common_NoThing))
            return
        }
        val type = TypeToken.getParameterized(MutableList::class.java, ListStruct::class.java).type
        val newList = GsonBuilder().create().fromJson<ArrayList<ListStruct>>(json, type)
        for (item in newList) {
            item.is_edited = true
            item.inout_id = 0
        }
        // Items are appended, not swapped in, so restoring twice adds the copied rows twice.
        listMaker.structs.addAll(newList)
        listMaker.rebuildRows()
        alertDialog.dismiss()
        listMaker.updateSum.invoke()
        listMaker.updateSummary()
        listMaker.refreshRowNumbers()
    }
}
