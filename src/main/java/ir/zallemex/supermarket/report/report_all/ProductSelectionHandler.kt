/*
 * Replaces the shared product selection with the chosen names, empties the report layout, and
 * redraws one tag per name, passing 0L as the id because products are keyed by text.
 */
package ir.zallemex.supermarket.report.report_all

class ProductSelectionHandler(private val root: ActivityReportRoot) : (ArrayList<String>) -> Unit {
    override fun invoke(it: ArrayList<String>) {
        ActivityReportRoot.selectedProducts.clear()
        ActivityReportRoot.selectedProducts.addAll(it)
        root.flexProducts.resetFlex()
        root.lytAll.removeAllViews()
        ActivityReportRoot.selectedProducts.forEach {
            root.createTagAddToFlex(root.flexProducts, 0L, it)
        }
    }
}
