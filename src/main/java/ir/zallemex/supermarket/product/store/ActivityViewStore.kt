/*
 * Shows one store's saved details, picked by the "store_id" intent extra, as a vertical list of
 * fields read from the local store table. The list is rebuilt on every resume and after
 * pull-to-refresh, so edits made in other screens show up on return. The bottom bar opens the
 * editor or an action sheet. The sheet in the companion is built only from an Activity, a store id
 * and an image time, so other screens can open it too. imageTime is refreshed on each read and
 * then passed to that sheet.
 */
package ir.zallemex.supermarket.product.store

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import v0.SheetDialog
import tools.AppUtils
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.ImageLoader
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView

class ActivityViewStore : ActivityRoot() {

    lateinit var lytAll: LinearLayout
    /**
     * Taken from the "store_id" extra; 0 when the extra is absent.
     */
    private var storeId: Long = 0
    /**
     * Update-time column from the latest successful read, used by the image loader here and in the
     * sheet; a read that finds no row leaves the previous value in place.
     */
    private var imageTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all)
        storeId = intent.getLongExtra("store_id", 0L)
        if (MarketerPermissions.canAccess(MarketerPermissions.viewStore, storeId)) {
            showErrorAndFinish()
            return
        }
        setTitle(getString(R.string.store))
        lytAll = findViewById(R.id.all_layout)
        // Tapping the card opens the editor directly; the right-hand text opens the action sheet
        // instead.
        bottomView.cardView.setOnClickListener { this@ActivityViewStore.openEditStore(it) }
        bottomView.txtCenter.text = getString(R.string.edit_or_view_store_info)
        bottomView.txtRight.setOnClickListener { this@ActivityViewStore.openStoreSheet(it) }
        swipeRefresh.setOnRefreshListener { this@ActivityViewStore.onRefreshStore() }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the first fill of the list happens here, and
        // returning from the editor or report redraws with current data.
        refreshStoreDetails()
    }

    private fun openEditStore(view: View) {
        startActivity(Intent(self, ActivityAddOrEditStore::class.java).putExtra("store_id", storeId))
    }

    private fun openStoreSheet(view: View) {
        bottomSheet(this, null, storeId, imageTime)
    }

    private fun onRefreshStore() {
        // The spinner is stopped at once rather than waiting for sync; the screen is redrawn right
        // away from local data, and once more only if the sync callback reports that data changed.
        swipeRefresh.setRefreshing(false)
        SupermarketApp.sync.start(this) { refreshRequired ->
            if (refreshRequired) {
                this@ActivityViewStore.refreshStoreDetails()
            }
        }
        refreshStoreDetails()
    }

    fun refreshStoreDetails() {
        var name: String
        var phone: String
        var address: String
        var info: String
        // Cleared first so each call (resume, refresh, sync callback) replaces the fields instead
        // of appending a second copy below the first.
        lytAll.removeAllViews()
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM store where store_id= '$storeId'", null)
        // Only the first matching row is used; with no row all four fields show empty text.
        if (cursor.moveToFirst()) {
            name = cursor.getStringColumn("name")
            phone = cursor.getStringColumn("phone")
            address = cursor.getStringColumn("address")
            info = cursor.getStringColumn(StoreTable.infoColumn)
            imageTime = cursor.getLongColumn(StoreTable.updateTimeColumn)
        } else {
            phone = ""
            info = ""
            address = ""
            name = ""
        }
        cursor.close()
        // Added first so the image heads the list; the image key is built from the id, e.g. store
        // 7 gives "store_7", the same key the sheet uses.
        this.imageView = MyImageView(self, this.lytAll).img
        ImageLoader().displayImage(self, "store_$storeId", this.imageView, this.imageTime)
        FormFieldView(self, lytAll, name, title = getString(R.string.store_name))
        FormFieldView(self, lytAll, phone, title = getString(R.string.store_phone))
        FormFieldView(self, lytAll, address, title = getString(R.string.address))
        FormFieldView(self, lytAll, info, title = getString(R.string.info))
        // Product records linked to this store are appended below the four fields.
        Product.showRecord(this, lytAll, "store", storeId)
        // Run last, after every view has been added to the layout.
        AppUtils.adjustWindowInsets(window.decorView as ViewGroup)
    }

    companion object {

        fun bottomSheet(activity: Activity, storeItem: ActivityListStore.StoreItem?, storeId: Long, imageTime: Long) {
            // The sheet is created before the items so each item's click handler can close it.
            val sheetDialog = SheetDialog(activity)
            val dialogView = activity.layoutInflater.inflate(R.layout.sublayout_send_items, null)
            val parentLayout = dialogView.findViewById<LinearLayout>(R.id.all_layout)
            val imageView3 = dialogView.findViewById<CircleImageView>(R.id.imageView3)

            dialogView.findViewById<TextView>(R.id.txt_sheet_title).setText(activity.getText(R.string.select_customer_for))
            ImageLoader().displayImage(activity, "store_$storeId", imageView3, imageTime)

            AppUtils.addSheetItem(activity, parentLayout, activity.getString(R.string.change_default_store), activity.getString(R.string.select_default_store_code)) {
                // After storing the new default, recreate rebuilds the calling activity so its
                // views are filled again.
                StoreTable.setDefaultStoreId(storeId)
                sheetDialog.dismissSheet()
                activity.recreate()
            }
            AppUtils.addSheetItem(activity, parentLayout, activity.getString(R.string.store_report), activity.getString(R.string.report_for_one_store)) {
                // The target screen is started before the sheet is dismissed.
                activity.startActivity(Intent(activity, ActivityReport::class.java).putExtra("store_id", storeId))
                sheetDialog.dismiss()
            }
            AppUtils.addSheetItem(activity, parentLayout, activity.getString(R.string.edit_store), activity.getString(R.string.edit_or_view_store_info)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditStore::class.java).putExtra("store_id", storeId))
                sheetDialog.dismiss()
            }

            // Shown only after all three items are in parentLayout.
            AppUtils.showBottomSheet(activity, sheetDialog, dialogView)
        }
    }
}
