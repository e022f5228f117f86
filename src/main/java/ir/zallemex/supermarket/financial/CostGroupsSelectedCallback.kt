/*
 * Replaces the activity's selected cost group ids with the given list, clearing first so earlier
 * selections never carry over.
 */
package ir.zallemex.supermarket.financial

import java.util.ArrayList

class CostGroupsSelectedCallback(private val activity: ActivityFinancial) : (ArrayList<Long>) -> Unit {
    override fun invoke(selectedGroups: ArrayList<Long>) {
        activity.selectedCostGroups.clear()
        activity.selectedCostGroups.addAll(selectedGroups)
    }
}
