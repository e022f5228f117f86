/*
 * Opens the report details screen and names the low-inventory report in the reportName extra, so
 * that screen knows which report to show.
 */
package ir.zallemex.supermarket.product.product

import android.app.Dialog
import android.content.Intent
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails

class OpenLowInventoryReportAction(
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
                "product_by_low_inventory"
            )
        )

        // The dialog is dismissed once startActivity has been called.
        alertDialog.dismiss()
    }
}
