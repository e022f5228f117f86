/*
 * Calls showSyncConfirmPopup on the given settings activity when invoked, as a no-argument
 * callback.
 */
package ir.zallemex.supermarket

class SyncConfirmPopupAction(private val setting: ActivitySetting) : () -> Unit {
    override fun invoke() {
        setting.showSyncConfirmPopup()
    }
}
