/*
 * Ignores its Boolean argument and builds a BackgroundTask2, passing it the legacy-data import and
 * the dialog dismissal as its two actions.
 */
package ir.zallemex.supermarket

import android.app.Activity
import android.app.Dialog
import tools.BackgroundTask2

internal class TransferDataFunction(val activity: Activity, val dialog: Dialog) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // The task object is not kept, so this function cannot cancel or inspect it later.
        BackgroundTask2(activity, TransferImportAction(activity), DismissDialogAction(dialog))
    }

}
