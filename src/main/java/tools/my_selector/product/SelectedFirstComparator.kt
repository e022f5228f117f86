package tools.my_selector.product

import tools.my_selector.product.ActivityProductSelect.ProductItem

/**
 * Puts selected products before unselected ones, because false compares below true and the
 * arguments are reversed.
 */
object SelectedFirstComparator : Comparator<ProductItem> {

    override fun compare(first: ProductItem, second: ProductItem): Int {
        return second.isSelected().compareTo(first.isSelected())
    }

}
