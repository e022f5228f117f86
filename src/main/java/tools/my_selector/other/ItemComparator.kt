package tools.my_selector.other

import java.util.Comparator
import tools.my_selector.other.ActivitySelectList.ListItem

// Orders items by their names using the wrapped comparator
class ItemComparator(private val comparator: Comparator<Any?>) : Comparator<Any?> {

    override fun compare(first: Any?, second: Any?): Int {
        // Both arguments must be ListItem; anything else throws ClassCastException before the
        // wrapped comparator runs.
        return comparator.compare((first as ListItem).getName(), (second as ListItem).getName())
    }

}
