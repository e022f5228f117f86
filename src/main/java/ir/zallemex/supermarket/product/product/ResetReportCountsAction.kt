/*
 * Sets both shared report counters on ActivityReportRoot to zero, then has ProductHelper reload
 * the expiring-soon and low-inventory reports for the given activity.
 */
package ir.zallemex.supermarket.product.product

import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import ir.zallemex.supermarket.report.report_all.helper.ProductHelper

class ResetReportCountsAction(val activity: ActivityReportRoot) : () -> Unit {
    override fun invoke() {
        run()
    }

    private fun run() {
        ActivityReportRoot.expiringSoonCount  = 0
        ActivityReportRoot.lowInventoryCount = 0L

        ProductHelper.loadExpireSoonReport(activity)
        ProductHelper.loadLowInventoryReport(activity)
    }
}
