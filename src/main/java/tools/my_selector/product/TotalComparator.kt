package tools.my_selector.product

import tools.my_selector.product.ActivityProductSelect.ProductItem

/**
 * Orders products by total, largest first, by comparing the second product against the first.
 */
object TotalComparator : Comparator<ProductItem> {

    override fun compare(first: ProductItem, second: ProductItem): Int {
        return second.getTotal().compareTo(first.getTotal())
    }

}
