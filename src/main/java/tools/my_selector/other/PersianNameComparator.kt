/*
 * Orders list items by name with a Collator for the Persian locale, so names follow that
 * language's sorting rules.
 */
package tools.my_selector.other

import java.text.Collator
import java.util.Locale
import tools.my_selector.other.ActivitySelectList.ListItem

object PersianNameComparator : Comparator<ListItem> {

    override fun compare(first: ListItem, second: ListItem): Int {
        val collator: Collator = Collator.getInstance(Locale("fa"))
        return collator.compare(first.getName(), second.getName())
    }

}
