package tools.my_selector.product

import tools.my_selector.product.ActivityProductSelect.ProductItem

/**
 * Orders products by rank, highest first: ranks 5 and 2 give 2 − 5 = −3.
 */
object RankComparator : Comparator<ProductItem> {

    override fun compare(o1: ProductItem, o2: ProductItem): Int {
        return o2.getRank() - o1.getRank()
    }

}
