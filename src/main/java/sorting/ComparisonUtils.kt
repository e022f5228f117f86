package sorting

/** Null-safe natural ordering: nulls first, then compareTo. */
object ComparisonUtils {
    @JvmStatic
    fun <T : Comparable<T>> compare(first: T?, second: T?): Int {
        if (first === second) return 0
        if (first == null) return -1
        if (second == null) return 1
        return first.compareTo(second)
    }
}
