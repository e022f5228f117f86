/*
 * Orders list items by timestamp, largest first, so newer records sort to the top.
 */
package ir.zallemex.supermarket

object DateDescComparator : Comparator<ActivityLists.ListItem> {
    override fun compare(
        a: ActivityLists.ListItem,
        b: ActivityLists.ListItem
    ): Int {
        return java.lang.Long.compare(
            b.timestamp,
            a.timestamp
        )
    }
}
