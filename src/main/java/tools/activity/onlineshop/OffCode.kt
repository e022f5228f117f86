/*
 * Holds a discount code and its percent, both kept as strings.
 */
package tools.activity.onlineshop

class OffCode(
        val code : String,
        val percent : String) {
}
