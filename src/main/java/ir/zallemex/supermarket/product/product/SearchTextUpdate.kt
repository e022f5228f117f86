/*
 * Puts the received text into the activity's search bar.
 */
package ir.zallemex.supermarket.product.product

class SearchTextUpdate(val product: ActivityListProduct) : (String) -> Unit {
    override fun invoke(it: String) {
        product.searchBar.setText(it + "")
    }
}
