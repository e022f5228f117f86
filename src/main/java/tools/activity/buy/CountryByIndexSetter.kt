/*
 * Maps a selected list position to a country by walking the config JSON's keys in iteration order
 * and showing the value at that position in the field. An out-of-range position leaves the field
 * unchanged.
 */
package tools.activity.buy

import org.json.JSONObject
import tools.AppUtils
import tools.custom_views.FormFieldView

internal class CountryByIndexSetter(private val country: FormFieldView) : (Long) -> Unit {
    override fun invoke(selectedItem: Long) {
        val selected = selectedItem

        val obj: JSONObject = AppUtils.loadConfigJson()
        var i = 0
        val keys = obj.keys()
        while (keys.hasNext()) {
            val next = keys.next()
            if (i.toLong() == selected) {
                country.setTextContent(obj.getString(next))
            }
            i++
        }
    }
}
