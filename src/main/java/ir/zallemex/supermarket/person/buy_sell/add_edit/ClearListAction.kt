/*
 * Clears the list after confirmation. Every item in listMaker.structs is flagged removed but kept
 * in the list, then rows are rebuilt, the dialog closes and the totals refresh.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.app.Dialog

class ClearListAction(private val listMaker: ListMaker, private val alertDialog: Dialog) : () -> Unit {
    override fun invoke() {
        // mark every row as removed
        for (item in listMaker.structs) item.is_remove = true
        listMaker.rebuildRows()
        alertDialog.dismiss()
        listMaker.updateSum.invoke()
        listMaker.updateSummary()
    }
}
