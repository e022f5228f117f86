/*
 * Sorts financial items by title with a Persian-locale Collator; appending to an empty string
 * gives a non-null String even when a title is null.
 */
package ir.zallemex.supermarket.financial

object TitleCollatorComparator : (ActivityFinancial.FinancialItem, ActivityFinancial.FinancialItem) -> Int {
    override fun invoke(a: ActivityFinancial.FinancialItem, b: ActivityFinancial.FinancialItem): Int {
        val collat = java.text.Collator.getInstance(java.util.Locale("fa"))
        return collat.compare("" + a.title, "" + b.title)
    }
}
