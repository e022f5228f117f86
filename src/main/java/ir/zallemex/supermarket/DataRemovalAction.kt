/*
 * Shows a warning popup about categorized data removal first; the settings activity's data removal
 * dialog opens only from the popup's action block.
 */
package ir.zallemex.supermarket

import tools.PopUps

class DataRemovalAction(private val setting: ActivitySetting) : () -> Unit {
    override fun invoke() {
        PopUps.showDefaultPopUp(
            setting.self,
            setting.getString(R.string.warning),
            setting.getString(R.string.categorized_data_removal),
            setting.getString(R.string.remove),
            setting.getString(R.string.cancel)
        ){
            setting.showDataRemovalDialog()
        }
    }
}
