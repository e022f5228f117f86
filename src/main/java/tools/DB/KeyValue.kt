/*
 * Holds a column name with a mutable value; containsKey scans a list for an exact key match.
 */
package tools.DB

class KeyValue(val key: String, var value: String) {
    companion object KeyValueUtil {
        fun containsKey(array: MutableList<KeyValue>, key: String): Boolean {
            array.forEach {
                if (it.key == key) return true
            }
            return false
        }
    }
}
