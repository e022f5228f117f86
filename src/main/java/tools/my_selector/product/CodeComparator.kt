/*
 * Orders products by code in ascending order, using the code's natural comparison.
 */
package tools.my_selector.product

import tools.my_selector.product.ActivityProductSelect.ProductItem

object CodeComparator : Comparator<ProductItem> {

    override fun compare(first: ProductItem, second: ProductItem): Int {
        return first.getCode().compareTo(second.getCode())
    }

}
