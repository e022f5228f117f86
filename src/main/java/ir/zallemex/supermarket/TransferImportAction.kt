/*
 * Calls LegacyDbMigrator.importOldData with the held activity each time this action is invoked.
 */
package ir.zallemex.supermarket

import android.app.Activity
import app.migration.LegacyDbMigrator

internal class TransferImportAction(val activity: Activity) : () -> Unit {
    override fun invoke() {
        LegacyDbMigrator.importOldData(activity)
    }

}
