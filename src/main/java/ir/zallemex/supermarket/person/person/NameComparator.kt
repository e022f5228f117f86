/*
 * Orders person items by name using the comparator it wraps, such as case-insensitive order.
 */
package ir.zallemex.supermarket.person.person

class NameComparator(private val comparator: Comparator<String>) : Comparator<ActivityListPerson.PersonItem> {
  
  override fun compare(o1: ActivityListPerson.PersonItem, o2: ActivityListPerson.PersonItem): Int {
    return comparator.compare(o1.name, o2.name)
  }
}
