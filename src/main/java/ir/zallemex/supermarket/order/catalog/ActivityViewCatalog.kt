/*
 * Shows the entries of one locally stored catalog as a list and offers a sheet of catalog
 * operations that other screens also open. onCreate places two text views and the list in the
 * parent layout and wires the bottom bar. onResume reloads the catalog row into `items` each time
 * the screen returns, so edits made in the edit screen show up. The adapter reads `items` by
 * position and turns each entry into a title, image and click target. The companion's
 * showBottomSheet builds options that fetch an online catalog link and show it as a QR code,
 * toggle the online state, open this screen or the edit screen, and hide the catalog, updating the
 * calling list screen when it is one.
 */
package ir.zallemex.supermarket.order.catalog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.github.alexzhirkevich.customqrgenerator.QrData
import com.github.alexzhirkevich.customqrgenerator.vector.createQrVectorOptions
import com.github.alexzhirkevich.customqrgenerator.vector.QrCodeDrawable
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import v0.SheetDialog
import tools.AppUtils
import tools.CommonUtils
import tools.ImageLoader
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory

class ActivityViewCatalog : ActivityRoot() {
    /**
     * Catalog to show, taken from the "catalog_id" extra; it stays 0 when the extra is absent, and
     * is used in the query and passed on to the edit screen and the sheet.
     */
    private var catalogId: Long = 0
    /**
     * Catalog entries in stored order, rebuilt by loadCatalog and read by the adapter by position,
     * so it must be refilled before the adapter is notified.
     */
    val items = ArrayList<String>()
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: CatalogAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog_view)
        catalogId = intent.getLongExtra("catalog_id", 0L)

        // Only admins may use this screen; for anyone else showErrorAndFinish is called.
        if (!MarketerPermissions.isAdmin()) {
            showErrorAndFinish()
        }

        val parentLayout = findViewById<LinearLayout>(R.id.parent_layout)

        ViewFactory.createTextView(this@ActivityViewCatalog, parentLayout, "")
        ViewFactory.createTextView(
            this@ActivityViewCatalog,
            parentLayout,
            CommonUtils.cleanText(getString(R.string.note_long_press_to_view_menu))
        )

        // The list is created in code and added after the two text views, so it appears below them
        // in the parent layout.
        recyclerView = MyRecyclerView(this)
        parentLayout.addView(recyclerView)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = CatalogAdapter()
        recyclerView.adapter = mAdapter

        // Opens the edit screen for this catalog; because onResume calls loadCatalog, the changes
        // appear on return.
        bottomView.cardView.setOnClickListener {
            startActivity(
                Intent(this@ActivityViewCatalog, ActivityAddOrEditCatalog::class.java)
                    .putExtra("catalog_id", catalogId)
            )
        }
        // The arrayId argument is only read when the sheet's activity is ActivityCatalogList, so 0
        // has no effect here.
        bottomView.txtRight.setOnClickListener {
            showBottomSheet(this@ActivityViewCatalog, catalogId, 0)
        }
    }

    override fun onResume() {
        // Reloading here rather than in onCreate refreshes the list and title after any screen
        // opened from this one closes.
        disableSwipeRefresh()
        loadCatalog()
        super.onResume()
    }

    /**
     * Replaces the list contents from the catalog row; if no row matches, items stays empty and
     * the page title is left unchanged.
     */
    fun loadCatalog() {
        items.clear()
        val db = SupermarketApp.database
        val cursor = db.rawQuery(
            "SELECT * FROM catalog WHERE  catalog_id = " + catalogId + " LIMIT 1",
            null
        )
        if (cursor.moveToFirst()) {
            // Content is a "#"-separated list of entries such as "product<id>" or "sku<id>"
            val content = CommonUtils.getStringColumn(cursor, "content")
            // For example "product12#sku7#" gives "product12", "sku7" and a trailing empty part,
            // which the check below drops.
            val parts = content.split("#")
            for (part in parts) {
                if (part.isNotEmpty()) {
                    items.add(part)
                }
            }
            pageTitle = CommonUtils.getStringColumn(cursor, "title")
            // A catalog with an empty title gets the R.string.copy text as its page title instead.
            if (pageTitle.isEmpty()) {
                pageTitle = getString(R.string.copy)
            }
        }
        cursor.close()
        // A full refresh is used because the whole list was rebuilt rather than changed item by
        // item.
        mAdapter.notifyDataSetChanged()
    }

    inner class CatalogAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each holder owns its own ImageLoader; the init block hides the secondary text and
         * applies the layout direction once per holder, not on each bind.
         */
        inner class CatalogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val layout: LinearLayout = view.findViewById(R.id.layout)
            val titleView: TextView = view.findViewById(R.id.title_view)
            private val subtitleView: TextView = view.findViewById(R.id.subtitle_view)
            private val secondaryText: TextView = view.findViewById(R.id.secondary_text_view)
            private val detailText: TextView = view.findViewById(R.id.detail_text_view)
            val imageView: RoundedImageView = view.findViewById(R.id.image_view)
            val imageLoader: ImageLoader = ImageLoader()

            init {
                secondaryText.visibility = View.GONE
                titleView.tag = "m"
                AppUtils.applyLayoutDirection(layout)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@ActivityViewCatalog)
                .inflate(R.layout.row_catalog_view, parent, false)
            return CatalogViewHolder(view)
        }

        /**
         * Parses the entry into an id: "product12" gives productId 12 and skuId 0, so the product
         * branch runs; "sku7" gives productId 0 and skuId 7, so the SKU branch runs. Any entry
         * whose productId is not above 0 goes to the SKU branch, and toLong throws
         * NumberFormatException when the text left after removing the prefix is not a number.
         */
        fun bindItem(holder: CatalogViewHolder, position: Int) {
            val item = items[position]
            var productId = 0L
            var skuId = 0L
            if (item.contains("product")) {
                productId = item.replace("product", "").toLong()
            }
            if (item.contains("sku")) {
                skuId = item.replace("sku", "").toLong()
            }

            if (productId > 0) {
                // Html.fromHtml renders any markup in the stored name.
                holder.titleView.text = Html.fromHtml(Product.getName(productId))
                // Images are looked up by the key "product_<id>", matching the "sku_<id>" key used
                // below.
                holder.imageLoader.displayImageWithDefaults(
                    this@ActivityViewCatalog,
                    "product_$productId",
                    holder.imageView,
                    0L
                )
                // Setting the listener on every bind replaces the one left from the holder's
                // previous item when views are recycled.
                holder.layout.setOnClickListener {
                    Product.openViewProduct(
                        this@ActivityViewCatalog,
                        productId
                    )
                }
            } else {
                holder.titleView.text = Html.fromHtml(SkuQueries.getName(skuId))
                holder.imageLoader.displayImageWithDefaults(
                    this@ActivityViewCatalog,
                    "sku_$skuId",
                    holder.imageView,
                    0L
                )
                holder.layout.setOnClickListener {
                    SkuQueries.openSku(
                        this@ActivityViewCatalog,
                        skuId
                    )
                }
            }
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only creates CatalogViewHolder.
            bindItem(holder as CatalogViewHolder, position)
        }
    }

    companion object {
        /**
         * Shared by this screen and ActivityCatalogList: id is the catalog id, and arrayId is the
         * catalog's position in ActivityCatalogList.filteredItems, read only by the hide option.
         */
        fun showBottomSheet(activity: Activity, id: Long, arrayId: Int) {
            val sheetDialog = SheetDialog(activity)
            val viewLayout: View =
                activity.getLayoutInflater().inflate(R.layout.sheet_dialog_with_header, null)

            val txtTitle: TextView = viewLayout.findViewById(R.id.txt_title)
            txtTitle.setText(activity.getString(R.string.operations))

            val container = viewLayout.findViewById<LinearLayout>(R.id.parent_layout)

            // Adapts a Kotlin lambda to AppUtils.addSheetOption; options appear in the sheet in
            // the order they are added.
            fun addOption(
                title: String,
                subtitle: String,
                listener: () -> Unit
            ) {
                AppUtils.addSheetOption(
                    activity,
                    container,
                    title,
                    subtitle
                ) { listener() }
            }

            addOption(
                activity.getString(R.string.marketing),
                activity.getString(R.string.show_qr_code_for_catalog)
            ) {
                // The wait dialog is dismissed first in both the success and the error listener.
                val wait = AppUtils.showWaitDialog(activity)
                val request = AddCatalogOnlineRequest(
                    id,
                    Response.Listener { result ->
                        AppUtils.dismissSafely(wait)

                        // A plain "error" response only shows a toast; any other response is
                        // parsed as JSON to read its "result" field.
                        if (result == "error") {
                            AppUtils.showToastRes(activity, R.string.errorLowercase)
                        } else {
                            val jsonResult = AppUtils.parseJsonObjectWithLog(result)
                            val resultString = AppUtils.getStringFromJson(jsonResult, "result")

                            // When "result" is "module_expire", a premium popup shows the server's
                            // "message" or a default text, its confirm action opens
                            // ActivityActivationNew, and the return skips the QR dialog.
                            if (resultString == "module_expire") {
                                val dialogTitle = activity.getString(R.string.premium_required)
                                var message = AppUtils.getStringFromJson(jsonResult, "message")
                                if (message.isEmpty()) {
                                    message = activity.getString(R.string.this_requires_premium)
                                }

                                PopUps.showDefaultPopUp(
                                    activity,
                                    dialogTitle,
                                    message,
                                    "\u0628\u0631\u0648 \u0628\u0647 \u0628\u062e\u0634 \u0627\u0641\u0632\u0648\u0646\u0647 \u0647\u0627",
                                    ""
                                ) {
                                    val intent = Intent(activity, ActivityActivationNew::class.java)
                                    activity.startActivity(intent)
                                }
                                return@Listener
                            }

                            // Otherwise the whole raw response text is treated as the catalog
                            // link: it is shown in txtExtra, shared, copied and encoded in the QR
                            // code.
                            val dialogLayout: View = activity.getLayoutInflater().inflate(
                                R.layout.popup_dialog_buttons,
                                null
                            )
                            val alertDialog = PopUps.createDialog(activity, dialogLayout)
                            // The dialog is only shown while the activity is not finishing, and
                            // the show is posted to the UI thread.
                            if (!activity.isFinishing()) {
                                activity.runOnUiThread(Runnable { alertDialog.show() })
                            }

                            val container =
                                dialogLayout.findViewById<LinearLayout>(R.id.parent_layout)
                            val txtBody: TextView = dialogLayout.findViewById<TextView>(R.id.txt_body)
                            val txtExtra: TextView = dialogLayout.findViewById<TextView>(R.id.txt_extra)

                            val copy: TextView = dialogLayout.findViewById<TextView>(R.id.button_copy)
                            copy.setText(activity.getString(R.string.copy))

                            val share: TextView = dialogLayout.findViewById<TextView>(R.id.button_share)
                            share.setText(activity.getString(R.string.share))

                            txtBody.setText(Html.fromHtml(activity.getString(R.string.intro_catalog_qr_code)))
                            txtExtra.setText(Html.fromHtml(result))

                            // Both buttons act on the raw response text and then close the dialog.
                            share.setOnClickListener {
                                AppUtils.openViewIntent(activity, result)
                                alertDialog.dismiss()
                            }
                            copy.setOnClickListener {
                                AppUtils.copyToClipboard(activity, result)
                                alertDialog.dismiss()
                            }

                            AppUtils.applyLayoutDirection(dialogLayout as ViewGroup)

                            // QR code of the returned catalog link, with the app logo in the middle
                            val options = createQrVectorOptions {
                                padding = 0.125f
                                background {
                                    drawable = ContextCompat.getDrawable(
                                        activity,
                                        R.drawable.round_square_solid
                                    )
                                }
                                logo {
                                    drawable = ContextCompat.getDrawable(
                                        activity,
                                        R.drawable.ic_item_check
                                    )
                                    size = 0.25f
                                    padding = QrVectorLogoPadding.Natural(0.2f)
                                    shape = QrVectorLogoShape.Default
                                }
                                colors {
                                    dark = QrVectorColor.Solid(
                                        ContextCompat.getColor(
                                            activity,
                                            R.color.black
                                        )
                                    )
                                    ball = QrVectorColor.Solid(
                                        ContextCompat.getColor(
                                            activity,
                                            R.color.black
                                        )
                                    )
                                }
                                shapes {
                                    darkPixel = QrVectorPixelShape.RoundCorners(0.5f)
                                    ball = QrVectorBallShape.RoundCorners(0.25f)
                                    frame = QrVectorFrameShape.RoundCorners(
                                        0.25f
                                    )
                                }
                            }

                            // QrData.Url encodes the response text as a URL payload, rendered with
                            // the options built above.
                            val drawable = QrCodeDrawable(
                                QrData.Url(result!!),
                                options
                            )
                            val img = ImageView(activity)
                            img.setImageDrawable(drawable)
                            container.addView(img)

                            container.gravity = Gravity.CENTER
                            // Width and height are set after addView because the image only has
                            // layout params once it has been added to the container.
                            img.getLayoutParams().width =
                                AppUtils.getDimensionPx(R.dimen.py1500).toInt()
                            img.getLayoutParams().height =
                                AppUtils.getDimensionPx(R.dimen.py1500).toInt()

                            container.addView(TextView(activity))
                            container.addView(TextView(activity))
                            container.addView(TextView(activity))
                        }
                    },
                    Response.ErrorListener { volleyError ->
                        AppUtils.dismissSafely(wait)
                        // Network failures also close the wait dialog before the Volley error is
                        // shown.
                        AppUtils.showVolleyError(activity, volleyError)
                    }
                )

                // A 10000 ms timeout with 0 retries and multiplier 1 means the request is tried
                // once.
                request.setRetryPolicy(
                    DefaultRetryPolicy(10000, 0, 1f)
                )
                SupermarketApp.addToRequestQueue(request, "")
            }

            // The online toggle is offered only when PremiumManager.isCatalog() is true.
            if (PremiumManager.isCatalog()) {
                // Read once when the sheet is built: 0 labels the option "online", and any other
                // value labels it "offline".
                val isOnline = CatalogTable.getIsOnline(id)
                addOption(
                    activity.getString(if (isOnline == 0) R.string.online else R.string.offline),
                    activity.getString(if (isOnline == 0) R.string.show_within_catalogs else R.string.hide_within_catalogs),
                    {
                        // Stores 0 when the value was 1 and 1 for any other value, then dismisses
                        // and rebuilds the sheet so its labels match the new state, and reloads
                        // the list when the caller is ActivityCatalogList.
                        CatalogTable.updateOnlineStatus(
                            id,
                            if (isOnline == 1) 0 else 1
                        )
                        sheetDialog.dismiss()
                        showBottomSheet(activity, id, arrayId)
                        if (activity is ActivityCatalogList) {
                            activity.loadCatalogs()
                        }
                    }
                )
            }

            addOption(
                activity.getString(R.string.informationLowercase),
                activity.getString(R.string.show_catalog_in_new_screen)
            ) {
                // Opens this screen for the catalog even when the sheet was opened from it.
                activity.startActivity(
                    Intent(activity, ActivityViewCatalog::class.java)
                        .putExtra("catalog_id", id)
                )
            }

            addOption(
                activity.getString(R.string.edit),
                activity.getString(R.string.edit_catalog_data)
            ) {
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditCatalog::class.java)
                        .putExtra("catalog_id", id)
                )
            }

            addOption(
                activity.getString(R.string.hideLowercase),
                activity.getString(R.string.hide_catalog)
            ) {
                // Hiding is limited to admins; others only get a toast.
                if (!MarketerPermissions.isAdmin()) {
                    AppUtils.showToastRes(activity, R.string.marketerNoAccess)
                } else {
                    val title = activity.getString(R.string.delete_catalog)
                    // The popup title is the red-wrapped heading followed by the catalog's stored
                    // title.
                    PopUps.showDefaultPopUp(
                        activity,
                        AppUtils.wrapRed(title) + " : " + CatalogTable.readString("catalog", "title", id),
                        activity.getString(R.string.delete_catalog_warning)
                    ) {
                        // After confirmation CatalogTable.setOnline(id, true) is called and a
                        // toast is shown; the screen update depends on which activity opened the
                        // sheet.
                        CatalogTable.setOnline(id, true)
                        AppUtils.showToastRes(activity, R.string.catalog_removed_successfully)

                        // The view screen simply closes; the list screen removes the entry from
                        // its adapter and both lists without reloading.
                        if (activity is ActivityViewCatalog) {
                            activity.finish()
                        } else if (activity is ActivityCatalogList) {
                            // For example, with arrayId 2 the item at filteredItems[2] is taken,
                            // its index in filteredItems is passed to notifyItemRemoved, and the
                            // same item is then removed from allItems and filteredItems.
                            val allItems = activity.filteredItems

                            val catalogItem =
                                allItems.get(arrayId)
                            activity.adapter
                                .notifyItemRemoved(allItems.indexOf(catalogItem))
                            activity.allItems.remove(catalogItem)
                            activity.filteredItems.remove(catalogItem)

                            // The sheet is cancelled only in the list branch; in the view branch
                            // the activity itself finishes.
                            sheetDialog.cancel()
                        }
                    }
                }
            }

            // The sheet is shown only after every option has been added to the container.
            AppUtils.showSheetDialog(activity, sheetDialog, viewLayout)
        }
    }
}
