/*
 * Sorts financial items by descending amount: Double.compare receives b before a, so an amount of
 * 12.0 precedes 5.0.
 */
package ir.zallemex.supermarket.financial

object AmountMostToLeastComparatorAlt : (ActivityFinancial.FinancialItem, ActivityFinancial.FinancialItem) -> Int {
    override fun invoke(a: ActivityFinancial.FinancialItem, b: ActivityFinancial.FinancialItem): Int {
        return java.lang.Double.compare(b.amount, a.amount)
    }
}
