/*
 * Closes the held dialog when invoked, and swallows any exception dismiss() throws.
 */
package ir.zallemex.supermarket

import android.app.Dialog

internal class DismissDialogAction(val dialog: Dialog) : () -> Unit {
    override fun invoke() {
        try {
            dialog.dismiss()
        } catch (ignored: Exception) {
        }
    }

}
