package stock

import inventory.InventoryRepository

/** The stock of one product or sku in one store (0 = every store), read from the inventory table. */
object StockQueries {
    fun getSkuStock(skuId: Long, storeId: Long): Double = InventoryRepository.sumSkuStock(skuId, storeId)

    /** (whole units, sub units) in stock. */
    fun getProductStock(productId: Long, storeId: Long): Pair<Double, Double> =
        InventoryRepository.sumProductStock(productId, storeId)
}
