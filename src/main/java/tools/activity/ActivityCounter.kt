package tools.activity

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.order.ActivityOrderList
import ir.zallemex.supermarket.order.catalog.ActivityCatalogList
import ir.zallemex.supermarket.product.product.invoice_cost.ActivityListInvoiceCost
import ir.zallemex.supermarket.product.product.service.ActivityListService
import ir.zallemex.supermarket.product.store.ActivityListStore
import tools.AppUtils
import tools.DB.year.ActivityYear
import tools.activity.onlineshop.ActivityOnlineShop
import tools.sms_panel.ActivitySmsPanel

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
        val lytAll = findViewById<LinearLayout>(R.id.lytAll)
        fun open(screen: Class<*>) = { startActivity(Intent(this, screen)) }
        val rows = listOf(
            R.string.order to open(ActivityOrderList::class.java),
            R.string.catalogs_list to open(ActivityCatalogList::class.java),
            R.string.online_shop to open(ActivityOnlineShop::class.java),
            R.string.sms_panel to open(ActivitySmsPanel::class.java),
            R.string.year to open(ActivityYear::class.java),
            R.string.header_tools to { ActivityPriceToWord.show(this) },
            R.string.tools_paint to open(ActivityPaint::class.java),
            R.string.stores to open(ActivityListStore::class.java),
            R.string.menu_services to open(ActivityListService::class.java),
            R.string.title_invoice_fee_list to open(ActivityListInvoiceCost::class.java)
        )
        for ((title, onClick) in rows) AppUtils.addRowView(this, lytAll, getString(title), null, onClick = onClick)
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
