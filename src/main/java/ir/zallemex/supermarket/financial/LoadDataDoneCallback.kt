/*
 * Runs when data loading ends: it recomputes totals, then filters the items, and only after both
 * steps dismisses the wait dialog it was given.
 */
package ir.zallemex.supermarket.financial

import android.app.Dialog
import tools.AppUtils

class LoadDataDoneCallback(private val activity: ActivityFinancial, private val waitDialog: Dialog) : () -> Unit {
    override fun invoke() {
        activity.refreshTotals()
        activity.filterItems()
        AppUtils.dismissSafely(waitDialog)
    }
}
