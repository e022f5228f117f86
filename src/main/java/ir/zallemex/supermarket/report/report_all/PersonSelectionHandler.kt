/*
 * Replaces the shared person selection with the chosen ids, empties the report layout so results
 * from the old selection are removed, then redraws one tag per id in the person flex.
 */
package ir.zallemex.supermarket.report.report_all

class PersonSelectionHandler(private val root: ActivityReportRoot) : (ArrayList<Long>) -> Unit {
    override fun invoke(it: ArrayList<Long>) {
        ActivityReportRoot.selectedPersons.clear()
        ActivityReportRoot.selectedPersons.addAll(it)
        root.flexPersons.resetFlex()
        root.lytAll.removeAllViews()
        ActivityReportRoot.selectedPersons.forEach {
            root.createTagAddToFlex(root.flexPersons, it, "")
        }
    }
}
