/*
 * Orders financial items by ascending amount using Double.compare; comparing 5.0 with 12.0 returns
 * a negative value, so 5.0 comes first.
 */
package ir.zallemex.supermarket.financial

object AmountLeastToMostComparator : (ActivityFinancial.FinancialItem, ActivityFinancial.FinancialItem) -> Int {
    override fun invoke(a: ActivityFinancial.FinancialItem, b: ActivityFinancial.FinancialItem): Int {
        return java.lang.Double.compare(a.amount, b.amount)
    }
}
