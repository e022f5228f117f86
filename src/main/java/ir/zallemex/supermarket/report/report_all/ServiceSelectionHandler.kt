/*
 * Replaces the shared service selection with the chosen ids, empties the report layout, and
 * redraws one tag per id in the service flex, with an empty label.
 */
package ir.zallemex.supermarket.report.report_all

class ServiceSelectionHandler(private val root: ActivityReportRoot) : (ArrayList<Long>) -> Unit {
    override fun invoke(it: ArrayList<Long>) {
        ActivityReportRoot.selectedServices.clear()
        ActivityReportRoot.selectedServices.addAll(it)
        root.flexServices.resetFlex()
        root.lytAll.removeAllViews()
        ActivityReportRoot.selectedServices.forEach {
            root.createTagAddToFlex(root.flexServices, it, "")
        }
    }
}
