/*
 * Ends a wait period: it dismisses the wait dialog through AppUtils, redraws the list adapter,
 * then has AppUtils refresh the views under the window's decor view.
 */
package tools.my_selector.other

import android.annotation.SuppressLint
import android.app.Dialog
import android.view.ViewGroup
import tools.AppUtils

class HideWaitDialogAction(
    private val waitDialog: Dialog,
    private val activity: ActivitySelectList
) : () -> Unit {

    @SuppressLint("NotifyDataSetChanged")
    override operator fun invoke() {
        AppUtils.dismissSafely(waitDialog)
        activity.getAdapter()!!.notifyDataSetChanged()
        val decorView = activity.window.decorView as ViewGroup
        AppUtils.refreshViews(decorView)
    }

}
