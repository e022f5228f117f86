package tools.my_selector.product

import tools.my_selector.product.ActivityProductSelect.ProductItem

/**
 * Orders products by count, largest first, by comparing the second product against the first.
 */
object CountComparator : Comparator<ProductItem> {

    override fun compare(first: ProductItem, second: ProductItem): Int {
        return second.getCount().compareTo(first.getCount())
    }

}
