/*
 * Saves "ja" under "language", calls setFarsiLocale and restartApp with the activity, and only
 * then dismisses the dialog.
 */
package ir.zallemex.supermarket

import android.app.Activity
import android.app.Dialog
import tools.AppUtils

internal class SelectJapaneseAction(val activity: Activity, val alertDialog: Dialog) : () -> Unit {
    override fun invoke() {
        // apply() updates the in-memory preferences at once, so later reads see "ja" before the
        // disk write ends.
        SupermarketApp.instance.preferences.edit().putString("language", "ja").apply()
        AppUtils.instance.setFarsiLocale(activity)
        ActivitySetting.restartApp(activity)
        alertDialog.dismiss()
    }
}
