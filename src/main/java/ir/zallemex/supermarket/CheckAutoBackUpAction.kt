/*
 * Checks the given checkbox immediately whenever this action is invoked.
 */
package ir.zallemex.supermarket

import com.rey.material.widget.CheckBox

internal class CheckAutoBackUpAction(val box: CheckBox) : () -> Unit {
    override fun invoke() {
        box.setCheckedImmediately(true)
    }
}
