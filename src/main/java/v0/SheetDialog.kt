package v0

import android.content.Context
import android.view.View
import com.rey.material.app.BottomSheetDialog

/**
 * The bottom sheet the option menus open in: rey-material's BottomSheetDialog, which slides its
 * content view up from the bottom edge and dims the screen behind it.
 */
open class SheetDialog(context: Context) : BottomSheetDialog(context) {

    fun setView(view: View) {
        contentView(view)
    }

    /** A layout height such as ViewGroup.LayoutParams.WRAP_CONTENT (-2). */
    fun setHeight(height: Int) {
        heightParam(height)
    }

    fun setDismissOnOutsideTouch(dismiss: Boolean) {
        canceledOnTouchOutside(dismiss)
    }

    fun dismissSheet() {
        dismiss()
    }
}
