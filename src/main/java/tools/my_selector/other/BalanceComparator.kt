/*
 * Sorts list items by balance from largest to smallest, because the parameters are swapped.
 */
package tools.my_selector.other

import tools.my_selector.other.ActivitySelectList.ListItem

object BalanceComparator : Comparator<ListItem> {

    override fun compare(o2: ListItem, o1: ListItem): Int {
        return o1.getBalance().compareTo(o2.getBalance())
    }

}
