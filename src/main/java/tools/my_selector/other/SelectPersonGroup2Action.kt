/*
 * Dialog action that turns on check mode and replaces the shared selection with each listed item
 * whose person group text contains "2". It then redraws the list and closes the dialog.
 */
package tools.my_selector.other

import android.annotation.SuppressLint
import android.app.Dialog
import ir.zallemex.supermarket.person.person.Person
import tools.my_selector.other.ActivitySelectList.ListItem

class SelectPersonGroup2Action(private val activity: ActivitySelectList,
                               private val alertDialog: Dialog
) : () -> Unit {

    @SuppressLint("NotifyDataSetChanged")
    override operator fun invoke() {
        activity.setCheckMode(true)
        ActivitySelectList.selectedIds!!.clear()

        for (item: ListItem in activity.getItems()) {
            // This is a substring check, so a group value such as "21" also matches.
            if (Person.getPersonGroup(item.getId()).contains("2")) {
                ActivitySelectList.selectedIds!!.add(item.getId())
            }
        }

        activity.getAdapter()!!.notifyDataSetChanged()
        alertDialog.dismiss()
    }

}
