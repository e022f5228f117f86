/*
 * Builds the report section views for the current part selector item and stores them in the shared
 * refs, which ReportSectionApplier later adds to the layout.
 */
package ir.zallemex.supermarket.report.report_all

import android.view.ViewGroup
import kotlin.jvm.internal.Ref

class ReportSectionSelector(
    private val root: ActivityReportRoot,
    private val personView: Ref.ObjectRef<ViewGroup>,
    private val productView: Ref.ObjectRef<ViewGroup>,
    private val financialView: Ref.ObjectRef<ViewGroup>,
    private val benefitView: Ref.ObjectRef<ViewGroup>
) : () -> Unit {
    override fun invoke() {
        // Item 0 builds every section; the others build a single one
        when (root.part_selector.currentSelectedItem) {
            0 -> {
                personView.element = root.buildPersonsReport()
                productView.element = root.buildProductsReport()
                // The stock report goes into financialView, which matches item 2 in the applier.
                financialView.element = root.buildStockReport()
                benefitView.element = root.buildBenefitsReport()
            }

            // Any item outside 0 to 4 builds nothing and leaves the refs as they were.
            1 -> {
                benefitView.element = root.buildBenefitsReport()
            }

            2 -> {
                financialView.element = root.buildStockReport()
            }

            3 -> {
                productView.element = root.buildProductsReport()
            }

            4 -> {
                personView.element = root.buildPersonsReport()
            }
        }

    }
}
