package tools.activity

import android.os.Bundle
import ir.zallemex.supermarket.SupermarketApp

/**
 * The dashboard: the drawer's first section. ActivityNavigationParent inflates R.layout.activity_counter
 * into its stub for this screen and marks the lytPishkhan entry.
 */
class ActivityCounter : ActivityNavigationParent() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen is built for the current account, so a change noted before this point is
        // already shown.
        accountChanged = false
    }

    override fun onResume() {
        super.onResume()
        // Another account was logged in (ActivityMustLogin) while this screen stayed open: rebuild it
        // for that account.
        if (accountChanged) {
            accountChanged = false
            recreate()
            return
        }
        // A pending sync runs once when the dashboard shows; callers that start their own sync
        // clear the flag first.
        if (syncFlag) {
            syncFlag = false
            SupermarketApp.sync.start(this) { }
        }
    }

    companion object {
        private var accountChanged = false
        private var syncFlag = true

        fun setAccountChanged(changed: Boolean) {
            accountChanged = changed
        }

        fun isAccountChanged(): Boolean {
            return accountChanged
        }

        fun setSyncFlag(flag: Boolean) {
            syncFlag = flag
        }
    }
}
