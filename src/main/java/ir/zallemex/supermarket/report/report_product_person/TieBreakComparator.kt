/*
 * Wraps another row comparator and falls back to the rows' tieBreak values only when that
 * comparator reports a tie.
 */
package ir.zallemex.supermarket.report.report_product_person

class TieBreakComparator(
    private val delegate: Comparator<ActivityReport.ReportRow>
) : Comparator<ActivityReport.ReportRow> {

    override fun compare(row1: ActivityReport.ReportRow, row2: ActivityReport.ReportRow): Int {
        val result = delegate.compare(row1, row2)
        // Example: the delegate returns 0 for two rows with equal keys; tieBreak 1 against 2 then
        // gives a negative result.
        if (result == 0) {
            return compareValues(row1.tieBreak, row2.tieBreak)
        } else {
            return result
        }
    }
}
