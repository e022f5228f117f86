/*
 * Removes every view from lytAll, clicks the save button, then calls loadYehoiInPopup on the same
 * ListMaker dialog, passing null for both middle arguments.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.widget.LinearLayout

import kotlin.jvm.internal.Lambda

import tools.activity.ActivityRoot
import tools.custom_views.MyBtn

internal class YehoiPopupSaveAllAction(
    private val lytAll: LinearLayout,
    private val saveBtn: MyBtn,
    private val maker: ListMaker,
    private val activity: ActivityRoot,
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        lytAll.removeAllViews()
        saveBtn.callOnClick()
        maker.loadYehoiInPopup(activity, null, null, maker.dialog)
    }
}
