/*
 * Shows one product's detail screen and hosts shared product actions. The activity reads the
 * product id from its intent and checks access. On every resume it clears `lytAll` and rebuilds
 * the sections in call order: main info, prices, inventory, summary, expiry, online or catalog
 * data, and linked persons. `loadProduct` fills the unit and rate fields that `loadPrices` and
 * `addPriceRow` read afterwards, so those sections must be built after it sets them. The companion
 * functions are also reachable from other screens: an action bottom sheet, delete confirmation,
 * and a share dialog. In the share dialog, click handlers and background callbacks pass the
 * selected price, the text being built and the downloaded file through `Ref` holders.
 */
package ir.zallemex.supermarket.product.product

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.StrictMode
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.rey.material.widget.CheckBox
import de.hdodenhof.circleimageview.CircleImageView
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.input_output.InOutDao
import ir.zallemex.supermarket.product.product.attributes.AttributeTable
import ir.zallemex.supermarket.product.product.sku.ActivityAddOrEditSKU
import ir.zallemex.supermarket.product.product.sku.ActivitySKUList
import ir.zallemex.supermarket.product.product.sku.SkuQueries
import ir.zallemex.supermarket.product.store.StoreTable
import ir.zallemex.supermarket.report.report_all.helper.ProductHelper
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import v0.SheetDialog
import tools.AppUtils
import tools.BackgroundTask
import tools.Benefit
import tools.DB.Records
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import tools.custom_views.CaptionBar
import tools.custom_views.CollapsibleLayout
import tools.custom_views.MyBtn
import tools.custom_views.MyImageView
import tools.custom_views.TitleDescRow
import tools.custom_views.ViewFactory
import tools.custom_views.my_selector.MySelector
import java.io.File

/**
 * The screen is rebuilt from scratch on each resume or pull-to-refresh, so no section keeps state
 * between loads; the private fields below are cached from the product record by `loadProduct` for
 * the helper sections.
 */
class ActivityViewProduct : ActivityRoot() {
    /**
     * Read once in `onCreate` from the "product_id" extra; `getLongExtra` returns 0 when the extra
     * is absent, and 0 is treated as an invalid id.
     */
    var productId : Long = 0
        private set
    lateinit var lytAll: LinearLayout

    /**
     * Copied from `product.zarib` on each load and used by `addPriceRow` and
     * `ProductHelper.formatQuantity` to relate main and second units; `hasRate` is true for any
     * non-zero value, negatives included.
     */
    private var rate = 0.0
    private var hasRate = false
    /**
     * Mirrors `product.advanced` and selects which branch `loadProduct` builds: the SKU layout or
     * the simple-product layout.
     */
    private var hasSku = false
    private var unitName = ""
    private var secondUnitName = ""
    /**
     * Set only in `onCreate`, so it is not refreshed by later resumes; `openEditProduct` uses it
     * to pick between the advanced and normal edit screens.
     */
    private var isAdvanced = false
    /**
     * Passed unchanged to `showBottomSheet` as the SKU id for the action sheet.
     */
    private var skuId : Long = 0

    private var title4 = ""
    private var subtitle = ""

    /**
     * Order matters: the id must be validated and access checked before anything reads the
     * database or wires listeners. The content itself is not built here; the first `onResume`
     * builds it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_product)

        lytAll = findViewById(R.id.lytAll)

        // تحقق ورودی
        productId = intent.getLongExtra("product_id", 0)
        // A missing id shows a retry toast and closes the screen before any query runs with id 0.
        if (productId == 0L) {
            AppUtils.showToastRes(this, R.string.error_try_again)
            finish(); return
        }
        // When `canAccess` returns true for `viewProduct`, the screen shows its error and closes.
        // The early return skips all listener setup, so nothing else runs for this activity
        // instance.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewProduct,productId)) {
            showErrorAndFinish()
            return
        }

        // 1) اول بخوانیم ساده/پیشرفته
        isAdvanced = Product.isAdvancedProduct(productId)

        // Recalculates stored inventory figures before the first `loadProduct`, so the totals
        // shown by `loadPrices` start from fresh values; `loadPrices` recalculates again on every
        // rebuild.
        InventoryRepository.recalcProduct(productId)

        // 3) تنظیم عنوان
        val baseTitle = getString(R.string.empty_product)
        setTitleText(baseTitle)
        setTitleResId(2131952711)

        // دکمه فیلتر سال را در صفحه محصول مخفی کن
        findViewById<View>(R.id.btnYearFilter).visibility = View.GONE
        lytAll = findViewById(R.id.lytAll)

        // The right text of the inherited bottom bar opens the action sheet for this product.
        bottomView.txtRight.setOnClickListener { view -> showActions(view) }

        // 👉 تپ روی cardView => ویرایش محصول
        bottomView.cardView.setOnClickListener { openEditProduct(it) }

        // Pull-to-refresh delegates to `onRefresh`, which syncs and reloads; the spinner is
        // cleared there rather than waiting for the sync.
        swipeRefresh.setOnRefreshListener {
            onRefresh()
        }

        val appBarLayout = findViewById<AppBarLayout>(R.id.appBarLayout)
        val collapsingToolbar = findViewById<CollapsingToolbarLayout>(R.id.collapseToolbar)
        val txtDate = findViewById<TextView>(2131362713)
        val txtTitle = findViewById<TextView>(R.id.txtName)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // FOLLOW_SYSTEM counts as night only when the system is currently showing a night theme.
        val night = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ||
                (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM &&
                        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)

        // Runs on every app bar scroll step. The night flag is computed once above and captured,
        // so a theme change while the screen is open only takes effect after the activity is
        // recreated.
        appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { layout, verticalOffset ->

            updateToolbarFade(collapsingToolbar,toolbar,night,txtDate,txtTitle,layout, verticalOffset)
        })
    }

    // 👈 هر بار صفحه Resume شد (برگشتی از ویرایش) داده‌ها را رفرش کن
    override fun onResume() {
        // Also runs right after `onCreate` on first launch, so this is where the content is first
        // built; coming back from edit, SKU or input/output screens redraws everything with
        // current data.
        super.onResume()
        loadProduct()
    }

    /**
     * Reloads twice: once immediately from local data and once more when the sync callback reports
     * true. Because `loadProduct` starts with `removeAllViews`, the second load replaces the first
     * rather than duplicating sections.
     */
    private fun onRefresh() {
        swipeRefresh.isRefreshing = false
        SupermarketApp.sync.start(this) {
            if (it) loadProduct()
        }
        loadProduct()
    }

    private fun updateToolbarFade(
        collapsingToolbarLayout: CollapsingToolbarLayout,
        toolbar: Toolbar,
        night: Boolean,
        txtDate: TextView,
        txtTitle: TextView,
        appBarLayout: AppBarLayout,
        verticalOffset: Int
    ) {
        // `verticalOffset` runs from 0 when fully expanded to minus `scrollRange` when collapsed,
        // so `ratio` falls from 255 to 0 and `reverseRatio` rises from 0 to 255. Example: range
        // 400 and offset -200 gives ratio 51000/400 = 127 by integer division, reverseRatio 128.
        val scrollRange = collapsingToolbarLayout.height - toolbar.height
        val ratio = (scrollRange - abs(verticalOffset)) * 255 / scrollRange
        val reverseRatio = abs(ratio - 255)

        // Converts `reverseRatio` to a hex alpha byte; one-digit values are left-padded, so 10
        // becomes "a" and then "0a".
        var alpha = Integer.toString(reverseRatio, 16)
        if (alpha.length <= 1) alpha = "0$alpha"

        // Only a two-digit alpha forms a valid #AARRGGBB string with the fixed colour; any other
        // length leaves the toolbar background as it was. With reverseRatio 128 the colour is
        // "#80344955".
        if (alpha.length == 2) toolbar.setBackgroundColor(
            Color.parseColor("#${alpha}344955")
        )

        // In night mode only the toolbar background fades; the text colours keep their themed
        // values.
        if (night) return

        // The date text goes from black at full expansion to near-white when collapsed, following
        // the same 0–255 ramp.
        txtDate.setTextColor(Color.rgb(reverseRatio, reverseRatio, reverseRatio))

        // The title stays black until `reverseRatio` passes 240, then brightens 16 steps per unit.
        // Example: 250 gives 160, and 255 gives 240, so the cap at 255 is never reached from this
        // range.
        if (reverseRatio > 240) {
            val off = ((reverseRatio - 240) * 16).coerceAtMost(255)
            txtTitle.setTextColor(Color.rgb(off, off, off))
        } else {
            txtTitle.setTextColor(Color.rgb(0, 0, 0))
        }
    }

    /**
     * Passes no list item, so a delete from this sheet goes to the `finish()` path of
     * `deleteAndNotify` and closes this screen.
     */
    private fun showActions(v: View) {
        showBottomSheet(self, null, productId, skuId)
    }

    // ─────────────────────────────────────────────────────────────
    //           باز کردن صفحهٔ ویرایش محصول
    // ─────────────────────────────────────────────────────────────
    private fun openEditProduct(v: View) {
        // The choice depends on the `isAdvanced` value read in `onCreate`; the edit result shows
        // up through `onResume` when the user returns.
        if (isAdvanced) {
            startActivity(
                Intent(this, ActivityAddOrEditProductAdvanced::class.java)
                    .putExtra("product_id", productId)
            )
        } else {
            startActivity(
                Intent(this, ActivityAddOrEditProductNormal::class.java)
                    .putExtra("product_id", productId)
            )
        }
    }

    /**
     * Rebuilds the whole screen: it clears `lytAll`, caches unit and rate fields, fills the
     * header, then appends collapsible sections. Each helper such as `loadPrices` adds its own
     * section to `lytAll`, so the call order here is the on-screen order.
     */
    fun loadProduct() {
        // خالی کردن ویوهای قبلی
        lytAll.removeAllViews()

        // ─────────────────────────────────────
        // ۱) خواندن محصول
        // ─────────────────────────────────────
        val product = Records.getProduct(productId)
        // These fields must be set before `loadPrices` and `addPriceRow` run further down, since
        // those read them instead of the product record.
        unitName = product.unit
        secondUnitName = product.unitSub
        rate = product.zarib
        hasRate = product.zarib != 0.0
        hasSku = product.advanced

        // ─────────────────────────────────────
        // ۲) تصویر محصول
        // ─────────────────────────────────────

        val lytImages = findViewById<MyImageView>(R.id.lytImages)
        // Stores the header image view in the inherited `imageView` field and loads the image
        // keyed "product_<id>" for the product's owner.
        imageView = lytImages.img
        ImageLoader().displayImage(this, "product_" + productId, imageView, product.ownerId)

        // ─────────────────────────────────────
        // ۳) عنوان / توضیح پایین تصویر
        // ─────────────────────────────────────
        val desc = Product.getProductDescription(productId)

        // An empty description is shown as " - " so the header line never collapses to nothing.
        findViewById<TextView>(R.id.txtName).text = product.name
        findViewById<TextView>(R.id.txtDescription).text =
            if (desc.isNotEmpty()) desc else " - "
        findViewById<TextView>(R.id.lytDate).text = getString(R.string.product)
        findViewById<TextView>(R.id.txtAvatar).visibility = View.GONE

        // ─────────────────────────────────────
        // بخش «اطلاعات اصلی»
        // ─────────────────────────────────────
        val gInfo = CollapsibleLayout(
            this, lytAll,
            titleText = getString(R.string.empty_product),
            default_collapse = true
        )
        // All info rows of both branches go into this one table; zebra striping is applied once
        // after both branches finish, so rows added later in either branch are striped too.
        val layoutInfo = TableLayout(this)
        gInfo.lytBody.addView(layoutInfo)

        // ── 1  واحد اصلی
        TitleDescRow(this, layoutInfo, getString(R.string.unit_name), product.unit, Gravity.START)
        // ── واحد فرعی (فقط اگر ضریب دارد)

        if (product.zarib > 0) TitleDescRow(this, layoutInfo, getString(R.string.unit_second), product.unitSub, Gravity.START)

        // The advanced branch shows attributes and tax, then inventory, summary, the SKU list and
        // an add-SKU button. It has no price rows, because prices belong to individual SKUs here.
        if (hasSku) {              // محصول نوع «تعریف‌شده با ویژگی یا واریانت»

            // — مشخصه‌ها
            val attrIDs = Product.getVariableIds(productId)
            // Each attribute name is passed through `wrapBold` and followed by "  -  ", so two ids
            // produce two bold names each followed by the separator, including a trailing one.
            var attrText = ""
            attrIDs.forEach { id ->
                attrText +=
                    AppUtils.wrapBold(AttributeTable.getAttributeName(id)) + "  -  "
            }
            TitleDescRow(this, layoutInfo, getString(R.string.attributes), attrText, Gravity.START)


            // — درصد مالیات
            val taxPercentText = PriceFormatter.formatPlain(product.tax) + " % "
            TitleDescRow(this, layoutInfo, getString(R.string.tax_percent), taxPercentText, Gravity.START)

            // ─────────────────────────────────────
            // ۴) موجودی انبار + خلاصه
            // ─────────────────────────────────────
            loadPrices()    // موجودی
            loadSummary()   // مجموع فروش / هزینه / سود

            // ─────────────────────────────────────
            // ۵) لیست SKU‌ها
            // ─────────────────────────────────────
            val gSki = CollapsibleLayout(
                this, lytAll,
                titleText = getString(R.string.skus),
                default_collapse = true
            )
            gSki.lytBody.setPadding(20, 20, 20, 20)
            // `showSkuList` adds one view per SKU into the body; if it adds none, a not-found line
            // is shown so the section is never blank.
            SkuQueries.showSkuList(this, gSki.lytBody, productId)
            if (gSki.lytBody.childCount == 0)
                ViewFactory.createTextView(
                    this, gSki.lytBody, getString(R.string.error_not_found), gravity = Gravity.CENTER
                )

            // Opens the SKU editor for this product; the new SKU appears in the list when
            // `onResume` rebuilds the screen.
            MyBtn(this, lytAll, text = getString(R.string.add_sku), onClick = {
                startActivity(
                    Intent(this@ActivityViewProduct, ActivityAddOrEditSKU::class.java)
                        .putExtra("product_id", productId)
                )
            })


        } else {                   // محصول «ساده»

            // ── نسبت واحد اصلی و فرعی
            val unitInfoFullText =
                getString(2131953469) + " " + unitName + " " +
                        getString(2131952419) + " " +
                        PriceFormatter.formatPrice(rate) + " " + secondUnitName

            // The unit-ratio sentence is placed directly in `lytAll` above the sections, and only
            // when a ratio exists.
            if (hasRate)
                ViewFactory.createTextView(
                    this, lytAll,
                    unitInfoFullText,
                    gravity = Gravity.CENTER
                )

            // قیمت‌های خرید
            val txtBuy = getString(R.string.pattern_buy_price_string) +
                    " (" + getString(2131952344) + " " + unitName + ")"
            // Both buy-price rows are always created and hidden afterwards as needed, so `v1` and
            // `v2` keep references for the permission and rate checks below.
            var buyPriceText =
                PriceFormatter.formatPrice(product.buyPrice) + " " + SupermarketApp.currency
            var v1 = TitleDescRow(this, layoutInfo, txtBuy, buyPriceText, Gravity.START)

            val txtBuySub = getString(R.string.pattern_buy_price_string) +
                    " (" + getString(2131952344) + " " + secondUnitName + ")"
            var buyPriceRateText =
                PriceFormatter.formatPrice(product.buyPriceSub) + " " + SupermarketApp.currency
            var v2 = TitleDescRow(this, layoutInfo, txtBuySub, buyPriceRateText, Gravity.START)

            // When `canAccess` returns true for `viewBuyPrice`, both buy-price rows are hidden
            // while the sale prices stay visible.
            if (MarketerPermissions.canAccess(MarketerPermissions.viewBuyPrice,productId)) {
                v1.setVisibility(View.GONE)
                v2.setVisibility(View.GONE)
            }
            // ── قیمت‌های فروش
            var txtSale = getString(2131953872) +
                    " (" + getString(2131952344) + " " + unitName + ")"
            var SPText =
                PriceFormatter.formatPrice(product.sellPrice) + " " + SupermarketApp.currency
            TitleDescRow(this, layoutInfo, txtSale, SPText, Gravity.START)

            // The second-unit sale price is meaningful only with a ratio, so it is skipped when
            // `hasRate` is false.
            if (hasRate) {

                var txtSaleSub = getString(2131953872) +
                        " (" + getString(2131952344) + " " + secondUnitName + ")"
                var SPRateText =
                    PriceFormatter.formatPrice(product.sellPriceSub) + " " + SupermarketApp.currency
                TitleDescRow(this, layoutInfo, txtSaleSub, SPRateText, Gravity.START)
            }

            // The second sale-price block appears if either the main or the second-unit value is
            // positive; the main-unit row inside is then shown even if its own value is zero.
            if (product.sellPrice2 > 0 || product.sellPriceSub2 > 0) {

                var txtSale = getString(2131953873) +
                        " (" + getString(2131952344) + " " + unitName + ")"
                var SPText =
                    PriceFormatter.formatPrice(product.sellPrice2) + " " + SupermarketApp.currency
                TitleDescRow(this, layoutInfo, txtSale, SPText, Gravity.START)

                if (hasRate) {


                    val sSunSalePrice2 = PriceFormatter.formatPrice(product.sellPriceSub2)

                    val sSubPriceText = sSunSalePrice2 + " " + SupermarketApp.currency

                    var txtSubSalePrice = getString(2131953873) + " (" + getString(2131952344) + " " + secondUnitName + ")"

                    TitleDescRow(this, layoutInfo, txtSubSalePrice, sSubPriceText, Gravity.START)
                }
            }

            // اگر نرخ تبدیل صفر است قیمت خرید واحدِ فرعی را مخفی کن
            if (!hasRate) {
                // Without a ratio, the second-unit buy price is hidden regardless of permissions.
                v2.setVisibility(View.GONE)

            }


            // ── اطلاعات تکمیلی
            TitleDescRow(this, layoutInfo, getString(R.string.product_code), "" + product.productCode, Gravity.START)
            TitleDescRow(this, layoutInfo, getString(R.string.alias), "" + product.alias, Gravity.START)
            TitleDescRow(this, layoutInfo, getString(R.string.pattern_invoice_info), "" + product.invoiceInfo, Gravity.START)
            TitleDescRow(this, layoutInfo, getString(R.string.pattern_bar_code), "" + product.barCode, Gravity.START)
            // کمترین تاریخ انقضا (روز)
            val minExpiryText = if (product.minExpire > 0)
                PriceFormatter.formatPlain(product.minExpire) + " " + getString(2131952206) else ""
            TitleDescRow(this, layoutInfo, getString(R.string.min_expiry), minExpiryText, Gravity.START)

            // کمترین موجودی در انبار
            val minStockText = if (product.minInventory > 0)
                // The minimum stock is labelled with the unit from `Product.getUnitOrDefault`, not
                // with the cached `unitName`.
                PriceFormatter.formatPlain(product.minInventory) + " " + Product.getUnitOrDefault(productId) else ""
            TitleDescRow(this, layoutInfo, getString(2131953068), minStockText, Gravity.START)

            // درصد مالیات
            val taxPercentText = if (product.tax > 0)
                PriceFormatter.formatPlain(product.tax) + " % " else ""
            TitleDescRow(this, layoutInfo, getString(R.string.tax_percent), taxPercentText, Gravity.START)

            // وزن و ابعاد
            val weightText = "${getString(R.string.gram)} (گرم) "
            // Weight and the three dimensions are always shown, zeros included; the dimensions
            // appear as length - width - height.
            val weightVal  = PriceFormatter.formatPlain(product.weight)
            TitleDescRow(this, layoutInfo, weightText, weightVal, Gravity.START)

            val dimText = "${getString(R.string.dimensions)} (میلی\u200cمتر) "
            val dimVal  = "${PriceFormatter.formatPlain(product.length)} - ${PriceFormatter.formatPlain(product.width)} - ${PriceFormatter.formatPlain(product.height)} میلی\u200cمتر "
            TitleDescRow(this, layoutInfo, dimText, dimVal, Gravity.START)


            // ── موجودی، خلاصه و تاریخ‌های انقضا
            loadPrices()
            loadSummary()
            loadExpiry()

            // The online-shop section takes precedence; the catalog section is built only when the
            // online shop is off and the catalog is on.
            if (PremiumManager.isOnlineShop) {
                // آیتم فروشگاه اینترنتی
                val gInfo = CollapsibleLayout(
                    this, lytAll,
                    titleText = getString(R.string.online_store)
                )
                // Only the value 1 counts as active; any other value is shown highlighted as
                // inactive.
                val statusOnline = if (product.online == 1)
                    Extensions.highlightPositive("فعال") else
                    Extensions.highlightNegative("غیر فعال")

                ViewFactory.createTitleDescLinearLayout(
                    this, gInfo.lytBody, getString(2131953624), statusOnline // 'Status'
                )

                ViewFactory.createTitleDescLinearLayout(
                    this, gInfo.lytBody, getString(2131953614), PriceFormatter.formatPlain(product.onlineOff) + " % " // 'Off'
                )

                ViewFactory.createTitleDescLinearLayout(
                    this, gInfo.lytBody, getString(2131953735), product.onlineInfo // 'Online Info'
                )

                ViewFactory.createTitleDescLinearLayout(
                    this, gInfo.lytBody, getString(R.string.attributes),
                    Product.formatJsonLines(product.onlineKeyValue) // 'Online KeyValue'
                )

                // The striping call covers only this section's body, separate from the main info
                // table.
                ViewFactory.applyZebraStripes(this, gInfo.lytBody, false)
            } else if (PremiumManager.isCatalog) {
                // نمایش محصول در کاتالوگ

                val gInfo = CollapsibleLayout(
                    this, lytAll,
                    titleText = getString(2131953337)
                )
                ViewFactory.createTitleDescLinearLayout(
                    this, gInfo.lytBody, getString(2131953735), product.onlineInfo // 'Online Info'
                )
                ViewFactory.applyZebraStripes(self, gInfo.lytBody, false)

            }

        }   // ← پایان else (محصول ساده)

        // Runs after both branches so every info row added above is striped.
        ViewFactory.applyZebraStripes(this, layoutInfo)


        // The list of persons linked to this product is appended last, after all product sections.
        Person.showPersonList(this, lytAll, "product", productId)


        // ─────────────────────────────────────
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
        // ─────────────────────────────────────
        // ۷) تمام
        // ─────────────────────────────────────

        swipeRefresh.isRefreshing = false
    }

    /**
     * Lists expiry dates of the product's open input/output records and makes each row open its
     * record.
     */
    fun loadExpiry() {
        val gReport = CollapsibleLayout(
            this, lytAll,
            titleText = getString(2131952468)
        )
        val table = TableLayout(this)
        gReport.lytBody.addView(table)

        // Only records with `is_finish = 0` and `remove = 0` are read. The app-wide year filter
        // string is appended verbatim after these conditions, so whatever it holds becomes part of
        // the WHERE clause.
        val dbExpire = SupermarketApp.database.rawQuery(
            "SELECT in_out_id , expiry_date, expiry_date_type FROM in_out " +
                    "WHERE product_id = $productId and is_finish = 0 and remove = 0 " +
                    SupermarketApp.yearFilter, null
        )
        while (dbExpire.moveToNext()) {

            val expire = Extensions.getStringColumn( dbExpire, "expiry_date")
            // Records with no expiry date are skipped entirely and produce no row.
            if (expire.isNotEmpty()) {

                val inOutId= Extensions.getLongColumn( dbExpire, "in_out_id")
                val type = Extensions.getIntColumn( dbExpire, "expiry_date_type")
                // The sign of the day count picks the wording and the absolute value is printed.
                // Example: 5 gives "روز بعد 5" as plain text, and -3 gives "روز گذشته 3"
                // highlighted as negative.
                val getDaysFromNow = AppUtils.getDaysFromNow(expire,type)
                val days = abs(getDaysFromNow)
                var desc = if (getDaysFromNow >= 0) {
                    "روز بعد $days"
                } else {
                    Extensions.highlightNegative("روز گذشته $days")
                }


                // The date and `desc` with its spaces removed go into one description cell; the
                // click handler captures this row's `inOutId`.
                val row = ViewFactory.createTitleDescTableRow(this,
                    table, getString(R.string.end_date), (expire + " ("+ Extensions.removeSpaces(desc) + ")"), false)
                row.setOnClickListener{
                    openInOut(inOutId, it)
                }
            }

        }
        // The cursor is closed only after every row has been read.
        dbExpire.close()
        // When no record had an expiry date, a single centred message fills the table instead.
        if (table.childCount == 0) {
            ViewFactory.createTextView(this, table, getString(2131953270), gravity = Gravity.CENTER)
        }
        ViewFactory.applyZebraStripes(this, table)
        AppUtils.applyFontToViews(gReport)

    }

    /**
     * Delegates to `InOutDao.openDetails` with the record id; the clicked view is not used.
     */
    private fun openInOut(mainId: Long, view: View) {
        InOutDao.openDetails(this, mainId)
    }

    /**
     * Opens the product report screen; reached by tapping the inventory table or its hint text.
     */
    private fun openReport(view: View) {
        startActivity(Intent(this, ActivityReport::class.java).putExtra("product_id", productId))
    }

    /**
     * Builds the inventory section: overall remaining quantity and payment, a per-store breakdown
     * when several stores are active, and a total row.
     */
    fun loadPrices() {

        // Returns without a section when the inventory permission level equals `viewLevel`.
        if (MarketerPermissions.getPermissionLevel(MarketerPermissions.viewInventory) == MarketerPermissions.viewLevel) return

        // Also returns when `canAccess` reports true for `viewInventory` on this product.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewInventory, productId)) {
            return
        }
        // Recalculates before reading totals, so each rebuild shows figures derived from the
        // current records.
        InventoryRepository.recalcProduct(productId)
        val gInventory = CollapsibleLayout(this, lytAll, titleText = getString(2131952883))
        val lytProduct = TableLayout(this)
        gInventory.lytBody.addView(lytProduct)

        val totals = InventoryRepository.loadProductTotal(productId)
        // The first row formats quantity against subtotal, and the second formats total against
        // paid, both in main and second units using the cached ratio.
        val buy = ProductHelper.formatQuantity(totals.quantity, totals.subtotal, unitName, secondUnitName, rate)

        ViewFactory.createTitleDescTableRow(this, lytProduct, getString(R.string.remaining_subtotal), buy)

        val settlement = ProductHelper.formatQuantity(totals.total, totals.paid, unitName, secondUnitName, rate)
        ViewFactory.createTitleDescTableRow(this, lytProduct, getString(R.string.remaining_payment), settlement)

        // The per-store breakdown is shown only with more than one active store; with a single
        // store, the total row below says the same thing.
        if (StoreTable.countActive() > 1) {
            val txt = getString(R.string.store_inventory)
            val colorResId = getColorCompat(R.color.bg_primary_second)
            CaptionBar(this,lytProduct, txt, color = colorResId)

            // Each breakdown item supplies its remaining amount, its balance, and a store id in
            // `endId` that is turned into the store's name.
            val left = InventoryRepository.loadStoreBreakdown(productId, 0L)
            for (item in left) {
                addPriceRow(lytProduct, item.rest, item.balance, StoreTable.getStoreName(item.endId))
            }
        }

        // فقط ردیف جمع کل
        addPriceRow(lytProduct, totals.rest, totals.balance, getString(2131952885))

        // Tapping the hint text calls `callOnClick` on the table, which runs the listener set on
        // the next line and opens the report.
        ViewFactory.createTextView(this, lytProduct,"\n"+ AppUtils.wrapSmall(getString(2131952550)), gravity = Gravity.CENTER, listener = {clickLayout(lytProduct,it)})
        lytProduct.setOnClickListener { openReport(it) }

        ViewFactory.applyZebraStripes(this, lytProduct, false)

    }

    private fun clickLayout(tableLayout: TableLayout, view: View) {
        tableLayout.callOnClick()
    }

    /**
     * Draws one inventory row; the sign of the scaled balance decides whether it is shown normally
     * or prefixed with a red minus label.
     */
    private fun addPriceRow(table: TableLayout, realBalance: Double, finalSellPrice: Double, numStore: String) {
        // محاسبه ارزش بر اساس واحد فرعی
        val finalRealBalance =
            if (rate > 0) AppUtils.scaleByRatio(realBalance, finalSellPrice / rate) else realBalance

        // فرمت نمایش موجودی
        val stockText = ProductHelper.formatQuantity(realBalance,finalSellPrice, unitName, secondUnitName, rate)


        if (finalRealBalance >= 0) {
            ViewFactory.createTitleDescTableRow(this, table, numStore, stockText )

            // This is an activity-wide lookup, so it returns one view with this id from the whole
            // window, not necessarily part of the row just created. Each call overwrites that same
            // view's text.
            val txtTitle = findViewById<TextView>(R.id.txtRowDescCopy)
            txtTitle.text = numStore + ": " + Html.fromHtml(stockText)

        } else {
            // For a negative balance, the red minus label and a line break go before the formatted
            // quantity.
            ViewFactory.createTitleDescTableRow(this, table, numStore, AppUtils.wrapRed(getString(R.string.minus) + " : ") + "\n" + stockText)

            val txtTitle = findViewById<TextView>(R.id.txtRowDescCopy)
            txtTitle.text = numStore + ": " + Html.fromHtml(stockText + " " + getString(R.string.minus))
        }
    }

    /**
     * Summary of sale value, sale cost, output and input totals, and a profit row filled in later.
     */
    fun loadSummary() {

        // Non-admins never get this section.
        if (!MarketerPermissions.isAdmin) {
            return
        }

        // Admins are also stopped when `canAccess` reports true for `viewReportPart` on this
        // product.
        if (MarketerPermissions.canAccess(MarketerPermissions.viewReportPart, productId)) {
            return
        }
        val gReport = CollapsibleLayout(this, lytAll,
            titleText = getString(R.string.summary_table)
        )
        val table = TableLayout(this)
        gReport.lytBody.addView(table)

        // All four totals are computed on the calling thread before any row is added.
        val totalOutOpen     = InOutDao.getOutputValue("product", productId)
        val totalInOpen      = InOutDao.getInputValue("product", productId)
        val totalSalesOpen   = Product.getSellTotal(productId = productId)
        val totalBuyOpen     = Product.getBuyTotal(productId = productId)


        // 1) ارزش فروش
        ViewFactory.createTitleDescTableRow(
            this,
            table,
            getString(2131953574),
            PriceFormatter.formatPlain(totalSalesOpen) + " " + SupermarketApp.currency
        )
        // 2) هزینه فروش
        ViewFactory.createTitleDescTableRow(
            this,
            table,
            getString(2131953874),
            PriceFormatter.formatPlain(totalBuyOpen) + " " + SupermarketApp.currency
        )
        // 3) جمع خروجی
        ViewFactory.createTitleDescTableRow(
            this,
            table,
            getString(R.string.output_total),
            PriceFormatter.formatPlain(totalOutOpen) + " " + SupermarketApp.currency
        )
        // 4) جمع ورودی
        ViewFactory.createTitleDescTableRow(
            this,
            table,
            getString(R.string.input_total),
            PriceFormatter.formatPlain(totalInOpen) + " " + SupermarketApp.currency
        )


        // 5) سود (async)
        val benefitRow = ViewFactory.createTitleDescTableRow(
            this,
            table,
            getString(R.string.benefit),
            "..."
        )

        // The callback only changes the row's description text, so the striping and fonts applied
        // below stay in place. A negative value such as -1500 is shown as the red text of 1500
        // followed by " - ", then the currency.
        Benefit().showBenefit(this, "product", productId){benefit->
            if (benefit >= 0) {
                benefitRow.findViewById<TextView>(R.id.txtDesc).text =
                    Html.fromHtml(PriceFormatter.formatPlain(benefit) + " " + SupermarketApp.currency)
            } else {
                benefitRow.findViewById<TextView>(R.id.txtDesc).text =
                    Html.fromHtml(
                        AppUtils.wrapRed(
                            PriceFormatter.formatPlain(abs(benefit)) + " - "
                        ) + " " + SupermarketApp.currency
                    )
            }

        }
        ViewFactory.applyZebraStripes(this, table)
        AppUtils.applyFontToViews(gReport)

    }

    /**
     * Static helpers so other screens, such as the product list, can open the action sheet, delete
     * a product or share it without opening this activity.
     */
    companion object {

        // اضافه کردن آیتم نمایشی با استایل HTML
        private fun addInfoRow(
            activity: Activity,
            container: LinearLayout,
            title: String,
            value: String
        ) {
            val view = activity.layoutInflater.inflate(R.layout.item_more_info, null)
            val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
            val txtValue = view.findViewById<TextView>(R.id.txtContent)
            val parent   = view.findViewById<LinearLayout>(2131362262)

            parent.setBackgroundColor(Extensions.getColor(activity, R.color.bg_disabled))

            parent.setMinimumHeight(0);
            txtValue.setTextColor(Extensions.getColor(activity, R.color.text_secondary_light))

            txtTitle.setTextSize(AppUtils.getDimensionDp(R.dimen.text_size_caption))
            txtValue.setTextSize(AppUtils.getDimensionDp(R.dimen.text_size_caption))
            txtValue.setPadding(0, 0, 0, 0)

            txtTitle.tag = "l"
            txtValue.setTag("icon")

            txtTitle.text = Html.fromHtml(title)
            txtValue.text = value
            container.addView(view)
        }

        /**
         * Renders the share card: it picks the price from the selector, fills a shop-item layout
         * with the checked fields and the local image, and puts the card in place of the dialog's
         * options. Drawing to a bitmap waits until the card is laid out.
         */
        private fun buildShareView(selectorSale:MySelector,selectPrice: Ref.DoubleRef,skuId:Long,productId:Long,activity : Activity,chkCode: CheckBox,productCode:String,
                                   chkName: CheckBox, productName: String,chkBarcode : CheckBox, productBarCode:String,chkInfo: CheckBox, productInfo:String, container: LinearLayout,
                                   alertDialog: Dialog, stringToShare : Ref.ObjectRef<String>) {

            // Selector index 0 reads the second sell price and index 1 the first, from the SKU
            // when `skuId` is positive. Any other index keeps the value already in `selectPrice`,
            // which is 0.0 until one of these branches has run.
            when (selectorSale.currentSelectedItem) {
                0 -> {
                    selectPrice.element = if (skuId > 0)
                        SkuQueries.getSellPrice2(skuId) else
                        Product.getSellPrice2(productId)
                }

                1 -> {
                    selectPrice.element = if (skuId > 0)
                        SkuQueries.getSellPrice(skuId) else
                        Product.getSellPrice(productId)
                }
            }

            val view = activity.layoutInflater.inflate(R.layout.layout_shop_item, null)

            val imgProduct = view.findViewById<MyImageView>(R.id.lytImages)
            val params = imgProduct.imageView.layoutParams
            // Width and height are both set from the same dimension, so the image area is square.
            params.height = (AppUtils.getDimensionPx(R.dimen.img_height_large)).toInt()
            imgProduct.imageView.layoutParams.width = (AppUtils.getDimensionPx(R.dimen.img_height_large)).toInt()

            val lytInfo = view.findViewById<LinearLayout>(R.id.lytAll)
            val lytPrice = view.findViewById<LinearLayout>(R.id.lytPrice)

            // For code and name, the label and value together form the HTML title, and the fixed
            // caption string becomes the value line.
            if (chkCode.isChecked()){
                val title = activity.getString(2131953580) + ": "
                val value = " $productCode"
                addInfoRow(activity, lytInfo, title + value, activity.getString(2131952689))
            }
            if (chkName.isChecked()) {
                val title = activity.getString(2131953602) + ": "
                val value = " $productName"
                addInfoRow(activity, lytInfo, title + value, activity.getString(2131952688))
            }

            // The price block shows only for a positive price, so a 0.0 selection hides it.
            if (selectPrice.element > 0) {
                lytPrice.visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.txtPrice).text =
                    Html.fromHtml(
                        PriceFormatter.formatPlain(selectPrice.element) + " " + SupermarketApp.currency
                    )
            } else {
                lytPrice.visibility = View.GONE
            }
            if (chkBarcode.isChecked()){
                val title = activity.getString(2131951952) + ": "
                val value = " $productBarCode"
                addInfoRow(activity, lytInfo,title + value, activity.getString(R.string.barcode_image))
            }
            if (chkInfo.isChecked()){
                val title =  activity.getString(2131952834) + ": "
                val value = " $productInfo"

                addInfoRow(activity, lytInfo, title + value,activity.getString(R.string.important_notes))
            }

            // The container is the dialog's options area, so the checkboxes and selector are
            // removed and the card takes their place.
            container.removeAllViews()

            container.addView(view)
            val group = view as ViewGroup
            AppUtils.applyFontToViews(group)

            // The image is read from local storage only, as "sku_<id>.jpg" or "product_<id>.jpg".
            // `decodeFile` returns null for a missing file, which leaves the image empty.
            if (skuId > 0) {
                val path = SupermarketApp.imageDirectory  + "sku_" + skuId + ".jpg"
                val bmp  = BitmapFactory.decodeFile(path)
                imgProduct.img.setImageBitmap(bmp)
            } else {
                val path = SupermarketApp.imageDirectory  + "product_" + productId + ".jpg"
                val bmp  = BitmapFactory.decodeFile(path)
                imgProduct.img.setImageBitmap(bmp)
            }

            group.visibility = View.INVISIBLE  // نه GONE چون باید measure/layout شه

            // Posting defers the capture until after layout, when the card has a real width and
            // height.
            imgProduct.post {
                shareImage( view, alertDialog, activity,  productId, stringToShare)
            }
        }

        /**
         * Draws the laid-out card into a bitmap 1000 px wide, saves it and opens the share chooser
         * with that image.
         */
        private fun shareImage(view: View, alertDialog: Dialog, activity: Activity, productId:Long, stringToShare : Ref.ObjectRef<String>){

            val bounds = view as ViewGroup
            val originalWidth = bounds.width
            val originalHeight = bounds.height

            val targetWidth = 1000
            // Keeps the aspect ratio. Example: a card 500×800 gives scale 2.0 and a 1000×1600
            // bitmap.
            val scaleFactor = targetWidth.toFloat() / originalWidth
            val targetHeight = (originalHeight * scaleFactor).toInt()

            val bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.scale(scaleFactor, scaleFactor)
            canvas.save()

            // `draw` paints the view straight onto the canvas, so the card is captured even though
            // it is INVISIBLE on screen.
            view.draw(canvas)
            // The dialog is dismissed only after the capture, because the card lives inside it.
            alertDialog.dismiss()
            // ذخیره تصویر
            val uri = ActivityInvoiceA4.exportToFile(activity, bitmap, ("$productId.jpg"))

            // ارسال تصویر
            val intent = Intent()
            intent.setAction(Intent.ACTION_SEND)
            intent.setType("image/jpeg")
            // The text extra carries whatever `stringToShare` holds at this point;
            // `buildShareView` does not write to it.
            intent.putExtra(Intent.EXTRA_TEXT, stringToShare.element)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            activity.startActivity(
                Intent.createChooser(
                    intent,
                    activity.getString(R.string.share_with)
                )
            )

        }
        /**
         * Builds the share text from the checked fields and the selected price, then shares it
         * with the product image. If no image is stored, it first tries a download in the
         * background.
         */
        private fun shareText(selectorSale:MySelector,selectPrice: Ref.DoubleRef,skuId:Long,productId:Long,chkCode: CheckBox,stringToShare : Ref.ObjectRef<String>,activity : Activity,productCode:String, chkName: CheckBox, productName: String, showBuyPrice:Ref.BooleanRef, chkBuyPrice: CheckBox, buyPrice:Double, chkInfo: CheckBox, productInfo:String, chkBarcode : CheckBox, productBarCode:String, fileImg: Ref.ObjectRef<Any?>, dialog: Dialog) {

            // Same price selection as `buildShareView`, including keeping the previous value for
            // other selector indexes.
            when (selectorSale.currentSelectedItem) {
                0 -> {
                    selectPrice.element = if (skuId > 0)
                        SkuQueries.getSellPrice2(skuId) else
                        Product.getSellPrice2(productId)
                }

                1 -> {
                    selectPrice.element = if (skuId > 0)
                        SkuQueries.getSellPrice(skuId) else
                        Product.getSellPrice(productId)
                }
            }


            // Each part starts with "\n", so the text begins with a line break and each field sits
            // on its own line.
            if (chkCode.isChecked()){
                stringToShare.element += "\n" + activity.getString(2131953580) + " : $productCode"
            }
            if (chkName.isChecked()) {
                stringToShare.element += "\n" + activity.getString(2131953625) + " : $productName"
            }
            // The buy-price line needs both the `showBuyPrice` holder and its checkbox to be true.
            if (showBuyPrice.element) {
                if (chkBuyPrice.isChecked()) {
                    stringToShare.element =
                        stringToShare.element +
                                "\n" + activity.getString(2131953576) + " : " +
                                PriceFormatter.formatPrice(buyPrice) + " " + SupermarketApp.currency
                }
            }
            if (selectPrice.element > 0) {
                stringToShare.element =
                    stringToShare.element +
                            "\n" + activity.getString(2131953621) + " : " +
                            PriceFormatter.formatPrice(selectPrice.element) + " " + SupermarketApp.currency

            }
            if (chkInfo.isChecked()){
                stringToShare.element += "\n" + activity.getString(2131953601) + " : $productInfo"
            }
            if (chkBarcode.isChecked()){
                stringToShare.element += "\n" + activity.getString(2131953575) + " : $productBarCode"
            }

            // Cleared first, so a failed download leaves null and `shareFile` falls back to text
            // only.
            fileImg.element = null
            // The product image path is used even when a SKU is being shared.
            val path = SupermarketApp.imageDirectory  + "product_" + productId + ".jpg"
            val file = File(path)

            // `downloadImage` runs off the main thread and `shareFile` runs after it completes.
            // The dialog is dismissed below without waiting for either.
            if (!file.exists()) {
                val runnable =
                    Runnable { downloadImage(fileImg, activity, productId) }
                val task = BackgroundTask(runnable, activity)
                task.execute {
                    shareFile(fileImg,stringToShare, activity)
                }
            } else {

                // ارسال تصویر

                val intent = Intent()
                intent.setAction(Intent.ACTION_SEND)
                intent.setType("image/jpeg")
                // Uses the app's `FileProvider` authority, package name plus ".provider", so the
                // receiving app gets a content URI for the stored file.
                val uri = FileProvider.getUriForFile(
                    SupermarketApp.context,
                    activity.packageName + ".provider",
                    file
                )
                intent.putExtra(Intent.EXTRA_TEXT, stringToShare.element)
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                activity.startActivity(
                    Intent.createChooser(
                        intent,
                        activity.getString(
                            R.string.share_with
                        )
                    )
                )
            }

            // Runs on both paths, right after the chooser starts or the background task is queued.
            dialog.dismiss()
        }
        private fun downloadImage(
            fileImg: Ref.ObjectRef<Any?>,
            activity: Activity,
            productId: Long
        ) {
            // Glide's `get()` blocks until the download ends, so this must run on the background
            // task. `Int.MIN_VALUE` for both sizes asks for the original size. Any failure is
            // swallowed and leaves `fileImg` null.
            try {
                fileImg.element = Glide.with(activity)
                    .download("http://img.example/app/supermarket/img/" + SessionManager.userId + "/product_" + productId + ".jpg")
                    .submit(
                        Int.MIN_VALUE,
                        Int.MIN_VALUE
                    )
                    .get()
            } catch (ex1: Exception) {
            }
        }
        /**
         * Shares text together with the downloaded image when one exists, or plain text when it
         * does not.
         */
        private fun shareFile(
            fileImg: Ref.ObjectRef<Any?>,
            stringToShare : Ref.ObjectRef<String>,
            activity: Activity
        ) {
            // The download is copied to a fixed temp name, so each share overwrites the previous
            // copy.
            val sharePath = File(SupermarketApp.tempDirectory, "to.jpeg")
            if (fileImg.element != null) {
                try {
                    AppUtils.copyFile(fileImg.element as File, sharePath)
                    // An empty `VmPolicy.Builder` clears any VM-wide StrictMode detections for the
                    // rest of the process.
                    StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

                    val uri = FileProvider.getUriForFile(
                        SupermarketApp.context,
                        SupermarketApp.context.packageName + ".provider",
                        sharePath
                    )

                    val intent = Intent(Intent.ACTION_SEND)
                    intent.setType("image/jpeg")
                    intent.putExtra(Intent.EXTRA_TEXT, stringToShare.element)
                    if (fileImg.element != null) intent.putExtra(Intent.EXTRA_STREAM, uri)

                    activity.startActivity(
                        Intent.createChooser(
                            intent,
                            activity.getString(R.string.share_with)
                        )
                    )
                } catch (ex: Exception) {
                    // Any failure while copying or launching the chooser ends in a single
                    // share-failed message, with no text-only retry.
                    AppUtils.showMessage(activity, activity.getString(R.string.share_failed))
                }
            } else {
                AppUtils.shareText(activity, stringToShare.element)
            }

        }

        /**
         * Builds the product action sheet used here and by the list screen. Most rows go through
         * the local `run`, which performs the action and then dismisses the sheet. The edit row
         * dismisses by hand. The delete row, when refused by permission, returns before
         * dismissing, so the sheet stays open.
         */
        fun showBottomSheet(
            activity: Activity,
            listProduct: ActivityListProduct.ProductItem?,
            productId: Long,
            skuId : Long
        ) {
            val bottomSheetDialog = SheetDialog(activity)

            val view = activity.layoutInflater.inflate(R.layout.layout_item_product_bottom, null)
            val holder_card = view.findViewById<LinearLayout>(R.id.lytAll)

            fun run (action: () -> Unit) {
                action()
                bottomSheetDialog.dismiss()
            }

            val imageView = view.findViewById<CircleImageView>(R.id.avatar)
            val textPerson = view.findViewById<TextView>(R.id.txtFactorState)
            textPerson.text = activity.getText(2131952688)

            // The product record is read here only for its owner id, which the image loader needs.
            ImageLoader().displayImage(activity, "product_" + productId, imageView, Records.getProduct(productId).ownerId)

            // ── ثبت خرید
            AppUtils.addRowView( activity, holder_card,
                activity.getString(2131951752),
                activity.getString(2131952720)
            ) {

                run {
                    activity.startActivity(  Intent(activity, ActivityAddOrEditInputOutput::class.java)
                        .putExtra("product_id", productId)
                        .putExtra("type", "input")
                    )
                }

            }

            // ── ثبت فروش (ورود/خروج محصول)
            AppUtils.addRowView( activity, holder_card,
                activity.getString(2131951754),
                activity.getString(2131952735)
            ) {

                run {
                    activity.startActivity(  Intent(activity, ActivityAddOrEditInputOutput::class.java)
                        .putExtra("product_id", productId)
                        .putExtra("type", "output")
                    )
                }

            }

            // ── کارنامه
            AppUtils.addRowView( activity, holder_card,
                activity.getString(2131953620),
                activity.getString(R.string.via_statement)
            ) {

                run {
                    activity.startActivity(  Intent( activity, ActivityReport::class.java)
                        .putExtra("product_id", productId)
                    )
                }

            }
            // Simple products get a share row, and advanced products get a row that opens their
            // SKU list instead. Sharing starts from the base product with SKU id 0.
            if (!Product.isAdvancedProduct(productId)) {

                // ── اشتراک‌گذاری محصول
                AppUtils.addRowView( activity, holder_card,
                    activity.getString(2131953952),
                    activity.getString(R.string.via_statement)
                ) {

                    run {
                        showShareDialog(activity, productId, 0L)
                    }

                }



            }else {
                AppUtils.addRowView( activity, holder_card,
                    activity.getString(2131954016),
                    activity.getString(R.string.via_statement)
                ) {

                    run {
                        val intent  = Intent(activity,ActivitySKUList::class.java)
                        intent.putExtra("product_id",productId)
                        activity.startActivity(intent)
                    }

                }
            }
            // ── رونوشت محصول
            if (!Product.isAdvancedProduct(productId)) AppUtils.addRowView(
                activity, holder_card,
                activity.getString(2131952147),
                activity.getString(2131952704)
            ) {

                run {
                    activity.startActivity(
                        Intent(
                            activity,
                            ActivityAddOrEditProductNormal::class.java
                        )
                            .putExtra("copyMode", true)
                            .putExtra("product_id", productId)

                    )
                }

            }

            // ── پایانی:  اصلاح محصول
            AppUtils.addRowView(activity, holder_card,
                activity.getString(2131952379),
                activity.getString(2131952711)
            )
            {

                // The advanced check is made when the row is tapped, so the editor matches the
                // product's type at that moment.
                if(Product.isAdvancedProduct(productId)){
                    activity.startActivity(
                        Intent(
                            activity,
                            ActivityAddOrEditProductAdvanced::class.java
                        )
                            .putExtra("product_id", productId)
                    )
                }else{
                    activity.startActivity(
                        Intent(
                            activity,
                            ActivityAddOrEditProductNormal::class.java
                        )
                            .putExtra("product_id", productId)
                    )
                }


                bottomSheetDialog.dismiss()

            }


            // ── پایانی: حذف محصول
            AppUtils.addRowView( activity, holder_card,
                activity.getString(R.string.delete_product),
                activity.getString(2131952743)
            ) {


                // When `canAccess` returns true for `editProduct`, a no-access toast is shown and
                // the lambda returns before `run`, so no confirmation appears.
                if (MarketerPermissions.canAccess(MarketerPermissions.editProduct, productId)) {
                    AppUtils.showToastRes(activity, R.string.error_no_access)
                    return@addRowView
                }
                run {
                    confirmDelete(
                        activity, listProduct, productId
                    )
                }

            }

            AppUtils.showBottomSheet(activity, bottomSheetDialog, view)
        }


        private fun doNothing() {
            // nothing
        }
        /**
         * Asks for confirmation with the product name after a red "delete" label; only "yes"
         * deletes.
         */
        fun confirmDelete(
            activity: Activity,
            listProduct: ActivityListProduct.ProductItem?,
            productId: Long
        ) {

            val productName = Product.getName(productId)

            PopUps.showDefaultPopUp(activity,
                AppUtils.wrapRed(activity.getString(R.string.delete_product)) +" : "+ productName,
                activity.getString(R.string.sure_delete_item),
                onNo = {doNothing()},
                onYes = {deleteAndNotify(productId, activity, listProduct)}
            )
        }
        /**
         * Deletes the product, then either updates the calling list screen or closes the calling
         * activity.
         */
        private fun deleteAndNotify(
            productId: Long,
            activity: Activity,
            listProduct: ActivityListProduct.ProductItem?
        ) {

            Product.deleteProduct(productId, true)
            AppUtils.showToastRes(activity, R.string.product_deleted)
            if (activity is ActivityListProduct) {
                // نوتیف‌کردن RecyclerView
                val listProductAdapter = activity

                // The position is read from `visibleItems` before the item is removed, since it
                // must match what the adapter is showing.
                val pos = listProductAdapter.visibleItems.indexOf(listProduct)

                listProductAdapter.adapter.notifyItemRemoved(pos)

                // حذف از آرایه‌ی مرجع
                listProductAdapter.allItems.remove(listProduct)
                listProductAdapter.visibleItems.remove(listProduct)

                // آپدیت نوار وضعیت
                listProductAdapter.updateStatusBar()
            } else {
                // در غیر این صورت صفحه را ببند
                activity.finish()
            }
        }
        /**
         * Opens the share-options dialog. The `Ref` holders are created here and captured by both
         * click handlers, so the selected price, the accumulated text and the downloaded file live
         * only for this dialog.
         */
        fun showShareDialog(activity: Activity,productId: Long,skuId:Long) {

            val stringToShare = Ref.ObjectRef<String>()
            stringToShare.element = ""

            val fileImg = Ref.ObjectRef<Any?>()

            val showBuyPrice = Ref.BooleanRef()

            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_share_picture, null)
            val alertDialog = PopUps.createDialog(activity,dialogView)
            // The dialog is not shown if the activity is already finishing, but its views are
            // still set up below.
            if (!activity.isFinishing) alertDialog.show()

            AppUtils.applyFontToViews(dialogView as ViewGroup)

            val lytViewAll = dialogView.findViewById<LinearLayout>(R.id.lytAll)

            val tvHeaderTitle = dialogView.findViewById<TextView>(R.id.txtTitle)

            val tvHeaderSubTitle = dialogView.findViewById<TextView>(R.id.textDesc)

            val tvClearDate = dialogView.findViewById<TextView>(R.id.tvClearDate)
            val tvShareFile = dialogView.findViewById<TextView>(R.id.tvShareFile)

            tvHeaderTitle.setText(R.string.item_info)
            tvHeaderSubTitle.setText(R.string.choice_options_show_to)

            tvClearDate.setText(R.string.sharing_image)
            tvShareFile.setText(R.string.share_with)

            // چک‌باکس‌ها
            val chkCode = ViewFactory.createCheckBox(
                activity,
                lytViewAll,
                activity.getString(2131953580)
            )
            val chkName = ViewFactory.createCheckBox(
                activity,
                lytViewAll,
                activity.getString(2131953625),
                textColor = Extensions.getColor(activity, R.color.text_primary)
            )
            val chkBuyPrice = ViewFactory.createCheckBox(
                activity,
                lytViewAll,
                activity.getString(2131953576),
                textColor = Extensions.getColor(activity, R.color.text_primary)
            )
            val chkBarcode = ViewFactory.createCheckBox(
                activity,
                lytViewAll,
                activity.getString(2131953575),
                textColor = Extensions.getColor(activity, R.color.text_primary)
            )
            val chkInfo = ViewFactory.createCheckBox(
                activity,
                lytViewAll,
                activity.getString(2131953601),
                textColor = Extensions.getColor(activity, R.color.text_primary)
            )


            ViewFactory.createTextView(activity,lytViewAll,"")


            val selectorSale = MySelector(
                activity,
                lytViewAll,
                title = activity.getString(2131953872)
            )
            selectorSale.setBackgroundColor(ContextCompat.getColor(activity, R.color.bg_secondary))
            selectorSale.addItem(activity.getString(2131953873))
            selectorSale.addItem(activity.getString(2131953872))
            selectorSale.addItem(activity.getString(2131953287))
            selectorSale.setSelectionLast(false)

            chkCode.applyStyle(R.style.CheckBoxStyle)
            chkName.applyStyle(R.style.CheckBoxStyle)
            chkBuyPrice.applyStyle(R.style.CheckBoxStyle)
            chkInfo.applyStyle(R.style.CheckBoxStyle)
            chkBarcode.applyStyle(R.style.CheckBoxStyle)

            chkCode.setTextColor(Extensions.getColor(activity, R.color.text_primary));
            chkName.setTextColor(Extensions.getColor(activity, R.color.text_primary));
            chkBuyPrice.setTextColor(Extensions.getColor(activity, R.color.text_primary));
            chkInfo.setTextColor(Extensions.getColor(activity, R.color.text_primary));
            chkBarcode.setTextColor(Extensions.getColor(activity, R.color.text_primary));
            // All five boxes start checked. The buy-price box is hidden, so its checked state
            // cannot be changed by the user.
            chkBuyPrice.visibility = View.GONE
            chkCode.setCheckedImmediately(true)
            chkName.setCheckedImmediately(true)
            chkBuyPrice.setCheckedImmediately(true)
            chkInfo.setCheckedImmediately(true)
            chkBarcode.setCheckedImmediately(true)

            chkCode.setMinHeight(0)
            chkName.setMinHeight(0)
            chkBuyPrice.setMinHeight(0)
            chkInfo.setMinHeight(0)
            chkBarcode.setMinHeight(0)

            stringToShare.element = ""

            // شرط نمایش قیمت خرید
            if (MarketerPermissions.canAccess(MarketerPermissions.viewBuyPrice, productId)) {
                showBuyPrice.element = false
            }
            // مقداردهی اولیه
            val productCode = if (skuId > 0)
                SkuQueries.getSkuCode(skuId) else
                Product.getProductCode(productId)
            val baseName = Product.getName(productId)
            val productName = if (skuId > 0)
                baseName + " - " + SkuQueries.getName(skuId) else
                baseName
            val buyPrice = if (skuId > 0)
                SkuQueries.getBuyPrice(skuId) else
                Product.getBuyPrice(productId)
            val productBarCode = if (skuId > 0)
                SkuQueries.readString("sku", "bar_code", skuId) else
                Product.readString("product", "bar_code", productId)
            val productInfo = if (skuId > 0)
                SkuQueries.readString("sku", SkuQueries.infoColumn, skuId) else
                Product.readString("product", Product.infoColumn, productId)

            val selectPrice = Ref.DoubleRef()

            // کلیک اشتراک‌گذاری متن و تصویر محصول
            tvClearDate.setOnClickListener {
                shareText(selectorSale,
                    selectPrice,
                    skuId,
                    productId,
                    chkCode,
                    stringToShare,
                    activity,
                    productCode,
                    chkName,
                    productName,
                    showBuyPrice,
                    chkBuyPrice,
                    buyPrice,
                    chkInfo,
                    productInfo,
                    chkBarcode,
                    productBarCode,
                    fileImg,
                    alertDialog)
            }

            // کلیک تصویرسازی
            tvShareFile.setOnClickListener {
                buildShareView(selectorSale,selectPrice,skuId,productId,activity,chkCode,productCode,chkName,productName,chkBarcode,productBarCode,chkInfo,productInfo,lytViewAll,alertDialog,stringToShare)
            }

            // Applied again because the checkboxes and selector were added after the first font
            // pass.
            AppUtils.applyFontToViews(dialogView)
        }

    }
}
