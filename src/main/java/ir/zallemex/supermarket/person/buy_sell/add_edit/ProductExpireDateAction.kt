/*
 * Date-picker callback that stores persianDate as struct.expire_date and lastTextClicked as
 * struct.expire_date_type.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

class ProductExpireDateAction(private val struct: ListStruct) : (String, String, Int) -> Unit {
    override fun invoke(persianDate: String, time: String, lastTextClicked: Int) {
        struct.expire_date = persianDate
        struct.expire_date_type = lastTextClicked
    }
}
