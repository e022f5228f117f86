/*
 * Shows the save_change toast on the settings activity; the checked value is ignored, as in
 * ShowToastAction.
 */
package ir.zallemex.supermarket

import tools.AppUtils

class ShowToastAltAction(private val setting: ActivitySetting) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        AppUtils.showToastRes(setting,R.string.save_change)
    }
}
