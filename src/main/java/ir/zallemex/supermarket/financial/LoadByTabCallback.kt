/*
 * Runs the loader that matches the activity selector's current tab index. The index is read again
 * for each check, and any value outside 0 to 3 loads nothing.
 */
package ir.zallemex.supermarket.financial

class LoadByTabCallback(private val activity: ActivityFinancial) : () -> Unit {
    override fun invoke() {
        // Tab indices: 3 = cost, 2 = cheque, 1 = fund, 0 = bank account
        if (activity.mySelector.getCurrentSelectedItem() == 3) {
            activity.loadCost()
        } else if (activity.mySelector.getCurrentSelectedItem() == 2) {
            activity.loadCheque()
        } else if (activity.mySelector.getCurrentSelectedItem() == 1) {
            activity.loadFund()
        } else if (activity.mySelector.getCurrentSelectedItem() == 0) {
            activity.loadBankAccount()
        }
    }
}
