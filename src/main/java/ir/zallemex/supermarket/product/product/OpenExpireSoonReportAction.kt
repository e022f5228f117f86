/*
 * Launches the report details screen with reportName set to the expiring-soon report, then
 * dismisses the dialog this action was given.
 */
package ir.zallemex.supermarket.product.product

import android.app.Dialog
import android.content.Intent
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails

class OpenExpireSoonReportAction(
    val product: ActivityListProduct,
    val alertDialog: Dialog
) : () -> Unit {
    override fun invoke() {
        open()
    }

    private fun open() {
        product.startActivity(
            Intent(
                product,
                ActivityReportDetails::class.java
            ).putExtra(
                "reportName",
                "product_by_expire_soon"
            )
        )

        // The dialog is closed only after the launch call has returned.
        alertDialog.dismiss()
    }
}
