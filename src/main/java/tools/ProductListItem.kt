package tools

/**
 * One entry of the product search lists: a simple product, a SKU, a service or an invoice cost.
 * Only the id of the item's own table is set (the others stay 0); stock and pendingStock are the
 * counts shown beside the name where the list loads them.
 */
class ProductListItem {
    var productId: Long = 0L
    var skuId: Long = 0L
    var serviceId: Long = 0L
    var invoiceCostId: Long = 0L
    var name: String = ""
    var barCode: String = ""
    var productCode: String = ""
    var stock: Double = 0.0
    var pendingStock: Double = 0.0

    // The search adapter's names for the barcode and the code.
    val barcode get() = barCode
    val code get() = productCode

    // The search box shows the name once an entry is picked.
    override fun toString(): String = name
}
