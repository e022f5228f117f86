/*
 * Orders financial items by descending amount by passing b before a to Double.compare, so 12.0
 * sorts ahead of 5.0.
 */
package ir.zallemex.supermarket.financial

object AmountMostToLeastComparator : (ActivityFinancial.FinancialItem, ActivityFinancial.FinancialItem) -> Int {
    override fun invoke(a: ActivityFinancial.FinancialItem, b: ActivityFinancial.FinancialItem): Int {
        return java.lang.Double.compare(b.amount, a.amount)
    }
}
