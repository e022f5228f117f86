/*
 * Orders report rows by their key alone, so rows with equal keys compare as 0.
 */
package ir.zallemex.supermarket.report.report_product_person

class RowKeyComparator : Comparator<ActivityReport.ReportRow> {
    override fun compare(row1: ActivityReport.ReportRow, row2: ActivityReport.ReportRow): Int {
        return compareValues(row1.key, row2.key)
    }
}
