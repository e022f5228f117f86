/*
 * Makes the referenced view visible when invoked, and does nothing while the reference is still
 * null.
 */
package ir.zallemex.supermarket

import android.view.View
import kotlin.jvm.internal.Ref

internal class ShowMaxMonetaryBtnAction(val btn: Ref.ObjectRef<View>) : () -> Unit {
    override fun invoke() {
        // The reference is read at call time, so a view assigned after construction is still used.
        btn.element?.visibility = View.VISIBLE
    }

}
