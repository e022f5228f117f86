/*
 * Looks up the store breakdown for one product item in InventoryRepository and writes its rest and
 * balance back onto that same item.
 */
package ir.zallemex.supermarket.product.product

import inventory.InventoryRepository

class LoadItemBreakdownAction(val item: ActivityListProduct.ProductItem) : () -> Unit {
    override fun invoke() {
        load()
    }

    private fun load() {
        val summary = InventoryRepository.loadStoreBreakdown(item.productId)

        item.rest    = summary.rest
        item.balance = summary.balance
    }
}
