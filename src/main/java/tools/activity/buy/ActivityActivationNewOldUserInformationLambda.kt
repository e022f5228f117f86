package tools.activity.buy

import tools.AppUtils
import tools.custom_views.FormFieldView

class ActivityActivationNewOldUserInformationLambda(private val country: FormFieldView): (Long) -> Unit {
    // Sets the country text to the value stored under the key at the given position.
    override fun invoke(it: Long) {
        val jsonObject = AppUtils.loadConfigJson()
        // Keys are counted from 0 in keys() order. A position past the last key leaves the text
        // unchanged.
        var i = 0L
        jsonObject.keys().forEach { key ->
            if (i == it) {
                country.setTextContent(jsonObject.getString(key))
            }
            i++
        }
    }
}
