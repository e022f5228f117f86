/*
 * Replaces the activity's selected store ids with the list returned by the selector.
 */
package ir.zallemex.supermarket.product.product

class StoreSelectionHandler(val product: ActivityListProduct) : (ArrayList<Long>) -> Unit {
    override fun invoke(it: ArrayList<Long>) {
        product.selectedStores.clear()
        product.selectedStores.addAll(it)
    }
}
