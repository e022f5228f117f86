package tools.my_selector.product

import tools.my_selector.product.ActivityProductSelect.ProductItem

/**
 * Orders products by price, highest first, by comparing the second product against the first.
 */
object PriceComparator : Comparator<ProductItem> {

    override fun compare(first: ProductItem, second: ProductItem): Int {
        return second.getPrice().compareTo(first.getPrice())
    }

}
