/*
 * Shows one service's stored details in a read-only screen, built from its row in the local
 * `service` table and its totals in `in_out`, with actions to edit it, open its report or remove
 * it. onCreate reads the `service_id` extra and closes at once when it is 0. onResume and
 * pull-to-refresh rebuild the screen through refreshService, which clears lytAll and re-adds every
 * view in a fixed order. The companion's showBottomSheet also serves other activities: it opens
 * the report or the editor, or runs a confirm-then-remove flow. removeService updates an
 * ActivityListService's lists in place, and finishes any other calling activity.
 */
package ir.zallemex.supermarket.product.product.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import tools.AppUtils
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.CollapsibleLayout
import tools.custom_views.FormFieldView
import tools.custom_views.MyImageView
import tools.custom_views.ViewFactory

import v0.SheetDialog

class ActivityViewService : ActivityRoot() {
	private var serviceId: Long = 0
	private var serviceName = ""
	private var serviceUnit = ""
	/**
	 * Filled from the row's update-time column and passed to ImageLoader with the key
	 * "service_<id>"; onResume runs refreshService before its own image call, so that call already
	 * sees the value read from the row.
	 */
	private var imageId: Long = 0
	lateinit var lytAll: LinearLayout

	private fun openReport(v: View) {
		val intent = Intent(self, ActivityReport::class.java)
		intent.putExtra("service_id", serviceId)
		startActivity(intent)
	}

	/**
	 * The view argument is ignored; it exists only so this method fits a click listener, and it
	 * passes a null item because this screen has no list entry to update.
	 */
	private fun showBottomSheet(view: View?) {
		showBottomSheet(self, null, serviceId, imageId)
	}

	private fun openEditService(v: View) {
		val intent = Intent(this, ActivityAddOrEditService::class.java)
		intent.putExtra("service_id", serviceId)
		startActivity(intent)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_view_service)

		// A missing extra also yields 0, so an absent id shows a toast and closes the screen
		// before any view is bound.
		serviceId = intent.getLongExtra("service_id", 0)
		if (serviceId == 0L) {
			AppUtils.showToastRes(this, R.string.nullorempty)
			finish()
			return
		}
		setPageTitle(getString(R.string.service_management))
		titleResId = R.string.edit
		lytAll = findViewById(R.id.lytAll)
		// The bottom bar's right text opens the action sheet, and tapping the card goes straight
		// to the editor.
		bottomView.txtRight.setOnClickListener { view: View -> showBottomSheet(view) }
		bottomView.cardView.setOnClickListener { v: View -> openEditService(v) }
		if (MarketerPermissions.canAccess(MarketerPermissions.viewService, serviceId)) {
			showErrorAndFinish()
		}
		swipeRefresh.setOnRefreshListener { refreshFromServer() }
	}

	/**
	 * Stops the spinner at once and redraws from local data right away, then redraws again only if
	 * the sync callback reports success.
	 */
	private fun refreshFromServer() {
		swipeRefresh.setRefreshing(false)
		SupermarketApp.sync.start(this) { success: Boolean ->
			if (success) {
				refreshService()
			}
		}
		refreshService()
	}

	override fun onResume() {
		super.onResume()
		refreshService()
		ImageLoader().displayImageWithDefaults(this, "service_$serviceId", img, imageId)
	}

	/**
	 * Clears lytAll first, so each call rebuilds the whole screen rather than adding a second copy
	 * of every field.
	 */
	fun refreshService() {
		lytAll.removeAllViews()
		serviceUnit = ""
		var info = ""
		var invoiceInfo = ""
		var price = 0.0
		var fixPrice = 0.0
		var tax = 0.0
		val cursor = SupermarketApp.database.rawQuery(
			"SELECT * FROM service where remove = 0 AND service_id = $serviceId",
			null
		)
		// The query also filters on `remove = 0`, so a service marked removed closes the screen
		// with a toast, the same as a missing one.
		if (cursor.count == 0) {
			cursor.close()
			AppUtils.showToastRes(this, R.string.nullorempty)
			finish()
			return
		}
		// One row is expected; if several match, the loop leaves the last row's values in place.
		while (cursor.moveToNext()) {
			serviceName = Extensions.getStringColumn(cursor, "name")
			serviceUnit = Extensions.getStringColumn(cursor, "unit")
			fixPrice = Extensions.getDoubleColumn(cursor, "fix_price")
			price = Extensions.getDoubleColumn(cursor, "price")
			tax = Extensions.getDoubleColumn(cursor, "tax")
			info = Extensions.getStringColumn(cursor, ServiceRepository.infoColumn)
			invoiceInfo = Extensions.getStringColumn(cursor, "invoice_info")
			imageId = Extensions.getLongColumn(cursor, ServiceRepository.updateTimeColumn)
		}
		cursor.close()
		// The old image view was dropped by removeAllViews, so img is rebound to the new one and
		// onResume's image call targets it.
		img = MyImageView(self, lytAll, titleRes = R.string.service).img
		ImageLoader().displayImageWithDefaults(this, "service_$serviceId", img, imageId)
		FormFieldView(self, lytAll, "" + serviceName, title = getString(R.string.name))
		FormFieldView(self, lytAll, "" + serviceUnit, title = getString(R.string.unit))
		// fix_price is shown under the price title and price under the customer-price title; both
		// titles end with the unit just read, so an empty unit leaves that slot blank.
		FormFieldView(
			self, lytAll, PriceFormatter.formatNumber(fixPrice) + " " + SupermarketApp.currency,
			title = getString(R.string.price) + " (" + getString(R.string.per) + " " + serviceUnit + ")"
		)
		FormFieldView(
			self, lytAll, PriceFormatter.formatNumber(price) + " " + SupermarketApp.currency,
			title = getString(R.string.price_for_customer) + " (" + getString(R.string.per) + " " + serviceUnit + ")"
		)
		// The order of the add calls sets the screen order, so the inventory block sits between
		// the prices and the info fields.
		addInOutRows()
		FormFieldView(self, lytAll, "" + info, false, title = getString(R.string.info), maxLength = 1000)
		FormFieldView(self, lytAll, "" + invoiceInfo, false, title = getString(R.string.invoice_info), maxLength = 1000)
		FormFieldView(
			self, lytAll, PriceFormatter.formatPlain(tax) + " % ",
			title = AppUtils.wrapSmall(getString(R.string.tax_percentage))
		)
		Product.showRecord(this, lytAll, "service", serviceId)
		AppUtils.applyViewStyle(lytAll)
		swipeRefresh.setRefreshing(false)
	}

	/**
	 * Sums input and output over the service's non-removed in_out rows. SupermarketApp.yearFilter
	 * is appended verbatim right after `remove = 0`, so it must continue that condition. Both sums
	 * are accumulated through AppUtils.sum; for example, rows (5, 0) and (3, 2) give an input of 8
	 * and an output of 2 if it adds plainly.
	 */
	fun addInOutRows() {
		val layout = CollapsibleLayout(
			this, lytAll, title = getString(R.string.inventory_inOut), isOpen = true
		)
		val table = TableLayout(this)
		layout.lytBody.addView(table)
		var input = 0.0
		var output = 0.0
		val cursor = SupermarketApp.database.rawQuery(
			"SELECT input , output from in_out where service_id = $serviceId AND remove = 0  ${SupermarketApp.yearFilter}",
			null
		)
		while (cursor.moveToNext()) {
			input = AppUtils.sum(input, Extensions.getDoubleColumn(cursor, "input"))
			output = AppUtils.sum(output, Extensions.getDoubleColumn(cursor, "output"))
		}
		cursor.close()
		// The whole table opens the report, and the centered hint added below tells the user so.
		table.setOnClickListener { v: View -> openReport(v) }
		ViewFactory.createTitleDescTableRow(
			this, table, getString(R.string.incoming_service),
			PriceFormatter.formatPlain(input) + " " + serviceUnit
		)
		ViewFactory.createTitleDescTableRow(
			this,
			table,
			getString(R.string.outgoing_service),
			PriceFormatter.formatPlain(output) + " " + serviceUnit
		)

		ViewFactory.createTextView(
			self, table, "\n" + getString(R.string.click_for_report), gravity = Gravity.CENTER
		)
		ViewFactory.applyZebraStripes(self, table, false)
	}



	companion object {
		/**
		 * Used as the popup's "no" action so that declining closes the popup without other effect.
		 */
		private fun doNothing(){
		}

		/**
		 * item is null when called from the view screen. It is passed through to removal so that a
		 * list screen can drop the matching entry.
		 */
		fun showBottomSheet(activity: Activity, item: ActivityListService.ServiceItem?, serviceId: Long, imageId: Long) {

			val bottomSheetDialog = SheetDialog(activity)
			val view = activity.layoutInflater.inflate(R.layout.bottom_sheet, null)
			val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
			val img = view.findViewById<CircleImageView>(R.id.img)
			val txt = view.findViewById<TextView>(R.id.txt)
			txt.text = activity.getText(R.string.service)
			img.setImageBitmap(null)

			ImageLoader().displayImageWithDefaults(activity, "service_$serviceId", img, imageId)

			AppUtils.addRowView(activity, lytAll, activity.getString(R.string.service_inOut_report), activity.getString(R.string.service_inOut_report_info)) {

				activity.startActivity(
					Intent(
						activity,
						ActivityReport::class.java
					).putExtra(
						"service_id",
						serviceId
					)
				)
				bottomSheetDialog.dismiss()
			}


			AppUtils.addRowView(activity, lytAll, activity.getString(R.string.edit_service), activity.getString(R.string.edit)) {
				activity.startActivity(
					Intent(
						activity,
						ActivityAddOrEditService::class.java
					).putExtra("service_id", serviceId)
				)
				bottomSheetDialog.dismiss()
			}
			AppUtils.addRowView(activity, lytAll, activity.getString(R.string.remove_service), activity.getString(R.string.remove_service_info)) {
				// Users whose edit-service level equals addLevel get a toast, and the sheet stays
				// open because the return skips the dismiss.
				if (MarketerPermissions.getPermissionLevel(MarketerPermissions.editService) == MarketerPermissions.addLevel) {
					AppUtils.showToastRes(activity, R.string.you_are_not_allowed_to_remove)
					return@addRowView
				}
				confirmDelete(activity, item, serviceId)
				bottomSheetDialog.dismiss()
			}
			AppUtils.showBottomSheet(activity, bottomSheetDialog, view)
		}

		/**
		 * Sets the service's removed flag rather than deleting the row. The adapter is notified
		 * with the index taken before the item leaves the lists. If item is null or not in
		 * filteredItems, indexOf gives -1 and that value is what the adapter receives.
		 */
		private fun removeService(serviceId: Long, activity: Activity, item: ActivityListService.ServiceItem?) {
			ServiceRepository.setServiceRemoved(serviceId, true)
			AppUtils.showToastRes(activity, R.string.has_been_successfully_removed)
			if (activity is ActivityListService) {
				activity.adapter.notifyItemRemoved(
					activity.filteredItems.indexOf(item)
				)
				activity.allItems.remove(item)
				activity.filteredItems.remove(item)
			} else {
				activity.finish()
			}
		}

		fun confirmDelete(
			activity: Activity,
			item: ActivityListService.ServiceItem?,
			serviceId: Long
		) {
			// The title joins the red-wrapped remove label with the service's stored name; only
			// the yes action reaches removeService.
			PopUps.showDefaultPopUp(
				activity,
				AppUtils.wrapRed(activity.getString(R.string.remove_service)) + " : " + ServiceRepository.getServiceName(serviceId),
				activity.getString(R.string.popup_remove_item_info),
				onNo = Runnable { doNothing() },
				onYes = Runnable { removeService(serviceId, activity, item) }
			)
		}

	}
}
