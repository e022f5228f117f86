package ir.zallemex.supermarket.invoice

import android.app.Dialog

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.invoice.utils.InvoiceSettings

import tools.AppUtils
import tools.custom_views.MyEditText

class ApplyInvoiceTextSize (private val edtTextSize: MyEditText,private val activity: ActivityInvoiceA4,
                            private val alertDialog: Dialog):
    () -> Unit {
    override operator fun invoke() {
        val newSize = edtTextSize.getFloat()

        // Only 2 to 30 inclusive is accepted. Otherwise a toast is shown and the dialog stays open
        // for correction.
        if (newSize < 2f || newSize > 30f){
            AppUtils.showToastRes(activity, R.string.textSize)
            return
        }

        // The size is stored per invoice type before the rebuild, which then reads it.
        InvoiceSettings.setInvoiceTextSize(activity.invoiceType, newSize)
        activity.rebuildInvoice()
        alertDialog.dismiss()

    }

}
