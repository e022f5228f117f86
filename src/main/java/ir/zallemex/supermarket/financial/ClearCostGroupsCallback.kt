/*
 * Empties the activity's list of selected cost group ids whenever invoked.
 */
package ir.zallemex.supermarket.financial

class ClearCostGroupsCallback(private val activity: ActivityFinancial) : () -> Unit {
    override fun invoke() {
        activity.selectedCostGroups.clear()
    }
}
