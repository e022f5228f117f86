/*
 * Shows the balance-updated message on the report screen only when the shared haveChanges flag is
 * true; given the same flag instance, it reports what ReadReportUpdateAction last stored.
 */
package ir.zallemex.supermarket.report.report_product_person

import ir.zallemex.supermarket.R
import kotlin.jvm.internal.Ref
import tools.AppUtils

class ReadReportNotifyAction(
    private val haveChanges: Ref.BooleanRef,
    private val report: ActivityReport
) : () -> Unit {

    override fun invoke() {
        if (this.haveChanges.element) {
            AppUtils.showMessage(
                report,
                this.report.getString(R.string.message_balance_updated)
            )
        }
    }
}
