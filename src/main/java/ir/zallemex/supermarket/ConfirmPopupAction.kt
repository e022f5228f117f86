/*
 * Calls showConfirmPopup on the given settings activity when invoked, as a no-argument callback.
 */
package ir.zallemex.supermarket

class ConfirmPopupAction(private val setting: ActivitySetting) : () -> Unit {
    override fun invoke() {
        setting.showConfirmPopup()
    }
}
