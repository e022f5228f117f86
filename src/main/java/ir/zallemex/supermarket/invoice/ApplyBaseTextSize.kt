package ir.zallemex.supermarket.invoice

import tools.custom_views.MyEditText

class ApplyBaseTextSize (private val edtTextSize: MyEditText,private val activity: ActivityInvoiceA4):
    () -> Unit {
    override operator fun invoke() {
        val newSize = edtTextSize.getDouble()

        // Ignore sizes outside the supported range
        if (newSize == 0.0 || newSize < 2.0 || newSize > 30.0){
            // Out-of-range input is dropped silently, and the previous base size stays.
            return
        }

        activity.baseTextSize = newSize

        // Fonts are reapplied over the whole root layout.
        activity.applyFontToViews(activity.lytRoot)


    }

}
