/*
 * Orders list items by id, highest first, by comparing the second item against the first.
 */
package tools.my_selector.other

import tools.my_selector.other.ActivitySelectList.ListItem

object IdDescendingComparator : Comparator<ListItem> {

    override fun compare(first: ListItem, second: ListItem): Int {
        return second.getId().compareTo(first.getId())
    }

}
