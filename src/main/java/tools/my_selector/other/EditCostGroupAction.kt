/*
 * Dialog action that opens the cost-group editor for the chosen item, passing its id as the
 * cost_group_id extra, then closes the dialog.
 */
package tools.my_selector.other

import android.app.Dialog
import android.content.Intent
import ir.zallemex.supermarket.cost.group.ActivityAddOrEditCostGroup
import tools.my_selector.other.ActivitySelectList.ListItem

class EditCostGroupAction(
    private val activity: ActivitySelectList,
    private val item: ListItem,
    private val alertDialog: Dialog
) : () -> Unit {

    override operator fun invoke() {
        // The reload flag is set before the editor starts, so it is already in place when this
        // activity resumes.
        activity.setReloadOnResume(true)
        val intent = Intent(activity, ActivityAddOrEditCostGroup::class.java)
            .putExtra("cost_group_id", item.getId())
        activity.startActivity(intent)
        alertDialog.dismiss()
    }

}
