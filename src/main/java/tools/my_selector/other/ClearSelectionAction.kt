/*
 * Dialog action that empties the shared static selection set, redraws the activity's list and then
 * closes the dialog.
 */
package tools.my_selector.other

import android.annotation.SuppressLint
import android.app.Dialog

class ClearSelectionAction(
    private val activity: ActivitySelectList,
    private val alertDialog: Dialog
) :
    () -> Unit {

    @SuppressLint("NotifyDataSetChanged")
    override operator fun invoke() {
        ActivitySelectList.selectedIds!!.clear()
        activity.getAdapter()!!.notifyDataSetChanged()
        alertDialog.dismiss()
    }

}
