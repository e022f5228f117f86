/*
 * Lets a shop owner edit the online-store settings kept on a remote server, and choose which local
 * products and skus are marked online. onCreate builds a long form of collapsible sections and
 * starts loadSettings. The form stays hidden until the reply to GetSettingsRequest reaches
 * fillFormFromResponse, which fills the fields, selectors and offer list. The Save button runs
 * submitSettings; its UpdateSettingsRequest reads the activity's fields in getParams, and the
 * reply goes to showSaveResult. selectedProducts is the state shared by the offer chips drawn in
 * refreshSelectedProducts, the "#"-joined list from the server and the outgoing params, while the
 * bulk "online" selector writes is_online flags into local tables through DB.updateOneWhere.
 */
package tools.activity.onlineshop

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.rey.material.widget.CheckBox

import network.JsonPostRequest

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.Product

import org.json.JSONObject

import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.DB.DB
import tools.DB.KeyValue
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.CaptionBar
import tools.custom_views.CollapsibleLayout
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.ViewFactory
import tools.custom_views.my_selector.MySelector
import tools.my_selector.product.ActivityProductSelect

/**
 * Most views are lateinit and only exist once onCreate has run past their creation line, so
 * network callbacks and getParams depend on onCreate having completed.
 */
class ActivityOnlineShop : ActivityRoot() {

    lateinit var lytAll: LinearLayout
    lateinit var flexView: MyFlexView
    lateinit var edtName: MyEditText
    lateinit var edtAddress: MyEditText
    lateinit var edtPhone: MyEditText
    lateinit var edtMobile: MyEditText
    lateinit var edtInfo: MyEditText
    lateinit var edtAbout: MyEditText
    lateinit var edtRules: MyEditText
    lateinit var edtID: MyEditText
    lateinit var onlineShopLinkById: TextView
    lateinit var edtSite: MyEditText
    lateinit var edtInstagram: MyEditText
    lateinit var edtWhatsApp: MyEditText
    lateinit var edtTelegram: MyEditText
    lateinit var edtApkLink: MyEditText
    lateinit var edtLocation: MyEditText
    lateinit var edtEnamad: MyEditText
    lateinit var edtMerchantId: MyEditText
    lateinit var selectedCurrency: MySelector
    lateinit var chkTax: CheckBox
    lateinit var edtShippingStatic: MyEditText
    lateinit var edtShippingWeight: MyEditText
    lateinit var txtDeactive: TextView
    /**
     * Holds entries of the form "product<id>"; the same instance is drawn as chips, filled from
     * the server reply and joined into the "shegeft_angiz" param.
     */
    lateinit var selectedProducts: ArrayList<String>
    lateinit var shippingMethod: MySelector

    /**
     * Day count from the server's "deactive_day" field, used only to build the txtDeactive text.
     */
    private var deactiveDay: Long = 0L

    // shipping_type values exchanged with the server
    val shippingTypeIndex0: Int = 2
    /**
     * The selector order differs from the server codes: item 0 (by weight) is sent as 2, item 1
     * (fixed) as 1 and item 2 (free) as 0, and getParams and fillFormFromResponse both map through
     * these three fields.
     */
    val shippingTypeIndex1: Int = 1
    val shippingTypeIndex2: Int = 0

    /**
     * Builds every view in code under lytAll, in display order; the order of the calls below is
     * the on-screen order.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_online_shop)
        lytAll = findViewById(R.id.container)

        setPageTitle("تنظیمات آنلاین شاپ")
        selectedProducts = ArrayList()

        disableSwipeRefresh()
        // Called before the edit texts exist, which works because Volley delivers its response by
        // posting to the main thread, so fillFormFromResponse runs only after onCreate has
        // returned; when offline or a guest it returns at once and the form stays visible but
        // empty.
        loadSettings()

        //----update setting button
        bottomView.txtRight.visibility = View.GONE

        bottomView.txtHelp.visibility = View.GONE
        bottomView.txtCenter.setText(R.string.save)
        // The bottom bar is reused as the Save button, and only its center text stays visible.
        bottomView.cardView.setOnClickListener { submitSettings() }

        // addLabel adds an empty text view that serves only as vertical spacing.
        addLabel(lytAll)
        txtDeactive =
            ViewFactory.createTextView(this, lytAll, "", gravity = Gravity.CENTER)
        addLabel(lytAll)

        MyBtn(this, lytAll, click = { startActivity(Intent(this, ActivityOnlineSellList::class.java)) },
            title = "نمایش لیست فرو\u200cش\u200cه\u200cا")
        MyBtn(this, lytAll, click = { startActivity(Intent(this, ActivityOnlineComments::class.java)) },
            title = "نمایش لیست نظرات")
        MyBtn(this, lytAll, click = { startActivity(Intent(this, ActivityOnlineSliders::class.java)) },
            title = "تصاویر اسلایدر")
        MyBtn(this, lytAll, click = { startActivity(Intent(this, ActivityOnlineOffCodes::class.java)) }, title = "کد تخفیف")

        val infoSection = CollapsibleLayout(this, lytAll, title = getString(R.string.manage_info),
            initOpen = true)

        addLabel(infoSection.lytBody)

        ViewFactory.createTextView(this, infoSection.lytBody,
            "اطلاعات زیر در سایت برای مشتری قابل مشاهده خواهد بود.",
            gravity = Gravity.CENTER)

        addLabel(infoSection.lytBody)
        edtName = MyEditText(self, infoSection.lytBody, hintText = "نام فروشگاه",
            maxLength = 100)
        edtMobile = MyEditText(self, infoSection.lytBody, hintText = "شماره موبایل",
            maxLength = 50)
        edtPhone = MyEditText(self, infoSection.lytBody, hintText = "تلفن ثابت",
            maxLength = 50)
        edtAddress = MyEditText(self, infoSection.lytBody, hintText = "آدرس",
            lines = 2, maxLength = 1000)

        edtInstagram = MyEditText(self, infoSection.lytBody, hintText = "آیدی اینستاگرام برای مثال myid",
            maxLength = 50)
        edtTelegram = MyEditText(self, infoSection.lytBody, hintText = "آیدی تلگرام برای مثال myid",
            maxLength = 50)

        edtWhatsApp = MyEditText(self, infoSection.lytBody,
            hintText = "شماره واتس اپ برای مثال 98912345678", maxLength = 50)

        edtApkLink = MyEditText(self, infoSection.lytBody,
            hintText = "لینک دانلود نسخه اندروید برای مثال https://bazzar.ir/app_name", maxLength = 50)

        edtLocation = MyEditText(self, infoSection.lytBody, hintText = "مختصات فروشگاه برای مثال 35.796288, 51.402170", maxLength = 200)

        edtInfo = MyEditText(self, infoSection.lytBody, hintText = "توضیحات بیشتر در خصوص فروشگاه",
            lines = 2, maxLength = 2500)
        edtAbout = MyEditText(self, infoSection.lytBody, hintText = "درباره ما",
            lines = 2, maxLength = 4000)
        edtRules = MyEditText(self, infoSection.lytBody, hintText = "قوانین و مقررات",
            lines = 2, maxLength = 4000)

        addLabel(infoSection.lytBody)

        ViewFactory.createTextView(this, infoSection.lytBody,
            Extensions.useEnglishNumber("توجه: ") + "شناسه فروشگاه را در بخش زیر وارد کنید. شناسه در انتهای لینک اضافه میشود. برای مثال اگر شناسه را  onlineShop وارد کنید. لینک فروشگاه شما بصورت زیر خواهد بود. \n www.shop.example/onlineShop")
        addLabel(infoSection.lytBody)
        edtID = MyEditText(self, infoSection.lytBody, hintText = "شناسه فروشگاه", maxLength = 50)
        addLabel(infoSection.lytBody)
        // show the shop link built from the entered id
        edtID.setWorkWatcher {

            // The watcher fires on text changes after creation (typing, or setText in
            // fillFormFromResponse); by then onlineShopLinkById, assigned further down, exists. An
            // empty id clears the link instead of showing a bare domain.
            if (edtID.string.isEmpty()) {
                onlineShopLinkById.text = ""
                return@setWorkWatcher
            }
            onlineShopLinkById.text = "لینک شما:\nhttps://shop.example/${edtID.string}\n"
        }

        // Tapping the link text copies the shop URL through onShareClicked.
        onlineShopLinkById = ViewFactory.createTextView(this,
            infoSection.lytBody, "", listener = { onShareClicked() })


        CaptionBar(this, infoSection.lytBody, color = getColorCompat(R.color.material_orange_600))

        ViewFactory.createTextView(this, infoSection.lytBody,
            Extensions.useEnglishNumber("در صورتی که وبسایت و درگاه بانکی دارید, اطلاعات زیر را تکمیل کنید."))
        addLabel(infoSection.lytBody)
        edtSite = MyEditText(self, infoSection.lytBody, hintText = "ادرس وبسایت برای مثال (mysite.ir)",
            maxLength = 100)
        edtMerchantId = MyEditText(self, infoSection.lytBody, hintText = "کد درگاه زرین پال",
            maxLength = 200)
        edtEnamad = MyEditText(self, infoSection.lytBody, hintText = "لینک اینماد",
            maxLength = 200)

        val offersSection = CollapsibleLayout(this, lytAll, title = "کالاهای شگفت انگیز",
            initOpen = true)


        addLabel(offersSection.lytBody)

        ViewFactory.createTextView(this, offersSection.lytBody,
            "کالاهای شگفت انگیز با تخفیف ارایه میشود. و در صفحه اصلی سایت برای مشتری نمایش داده میشود.",
            gravity = Gravity.CENTER)

        ViewFactory.createTextView(this, offersSection.lytBody,
            "درصد تخفیف برای هر کالا در بخش اطلاعات کالا قابل تنظیم میباشد.",
            gravity = Gravity.CENTER)

        flexView = MyFlexView(this)
        flexView.setClearBtnVisibility(false)
        offersSection.lytBody.addView(flexView)
        flexView.setHintAndDescText(resources.getString(R.string.please_enter_value))

        // Opens the product selector preloaded with the current offers; the result replaces the
        // contents of the same list instance that getParams reads, then the chips are redrawn.
        MyBtn(this, offersSection.lytBody, MyBtn.borderType,
            "افزودن کالا",
            click = { ActivityProductSelect.openProductSelector(this, selected = selectedProducts, resultListener = {
                this.selectedProducts.clear()
                this.selectedProducts.addAll(it)
                this.flexView.resetFlex()
                this.refreshSelectedProducts()
            }) })


        val paymentSection = CollapsibleLayout(this, lytAll, title = "اطلاعات تکمیلی",
            initOpen = true)
        addLabel(paymentSection.lytBody)

        ViewFactory.createTextView(this, paymentSection.lytBody,
            "واحد پولی مربوط به درگاه بانک براساس تومان میباشد. اگر واحد پولی شما در اپلیکیشن مدیریت فروشگاه ریال میباشد، حتما از قسمت زیر ریال را انتخاب کنید.",
            gravity = Gravity.CENTER)
        addLabel(paymentSection.lytBody)

        // Item 0 is rial and item 1 is toman; the server codes are 2 and 1, mapped in getParams
        // and fillFormFromResponse.
        selectedCurrency =
            MySelector(self, paymentSection.lytBody, title = resources.getString(R.string.currency))
        selectedCurrency.addItem("ریال") {}

        selectedCurrency.addItem("تومان") {}

        chkTax = ViewFactory.createCheckBox(
            this,
            paymentSection.lytBody,
            "اعمال مالیات بر ارزش افزوده برای کالاها در زمان فروش"
        )


        val shippingSection = CollapsibleLayout(this, lytAll, title = "محاسبه هزینه ارسال",
            initOpen = true)

        addLabel(shippingSection.lytBody)

        ViewFactory.createTextView(this, shippingSection.lytBody,
            "از این بخش میتوانید روش محاسبه هزینه بسته\u200cبندی و ارسال را تعیین کنید. (هزینه باید براساس واحد پولی که تعیین کردید وارد شود)",
            gravity = Gravity.CENTER)
        addLabel(shippingSection.lytBody)

        // Each item's callback shows only the price field that the method uses; the callbacks
        // touch edtShippingStatic and edtShippingWeight, which are created below, so they must not
        // run before those assignments.
        shippingMethod = MySelector(self, shippingSection.lytBody)

        shippingMethod.addItem("هزینه براساس#وزن مرسوله".replace("#", "\n")) {
            edtShippingStatic.visibility = View.GONE
            edtShippingWeight.visibility = View.VISIBLE
        }

        shippingMethod.addItem("هزینه ثابت برای#هر خرید".replace("#", "\n")) {
            edtShippingStatic.visibility = View.VISIBLE
            edtShippingWeight.visibility = View.GONE
        }

        shippingMethod.addItem("هزینه ارسال#رایگان".replace("#", "\n")) {
            edtShippingStatic.visibility = View.GONE
            edtShippingWeight.visibility = View.GONE
        }
        edtShippingStatic = MyEditText(self, shippingSection.lytBody,
            hintText = "هزینه ثابت برای هر خرید",
            inputType = MyEditText.decimalMode)

        edtShippingWeight = MyEditText(self, shippingSection.lytBody,
            hintText = "هزینه برای هر یک کیلوگرم مرسوله", inputType = MyEditText.decimalMode)

        val onlineSection = CollapsibleLayout(this, lytAll, title = "کالاهای آنلاین",
            initOpen = true)

        addLabel(onlineSection.lytBody)

        ViewFactory.createTextView(this, onlineSection.lytBody,
            "کالاها در فروشگاه آنلاین نمایش داده نمیشود مگر اینکه بصورت آنلاین باشند. برای آنلاین کردن کالا میتوانید کالا را ویرایش کرده و تیک آنلاین را بزنید.",
            gravity = Gravity.CENTER)

        ViewFactory.createTextView(this, onlineSection.lytBody,
            "همچنین از این بخش میتوانید بصورت گروهی کالاها را آنلاین نمایید.",
            gravity = Gravity.CENTER)


        // Preselects everything currently online, prefixing ids with "product" or "sku" so ids
        // from the two tables stay apart in one list, e.g. product 5 and sku 5 become "product5"
        // and "sku5".
        MyBtn(this, onlineSection.lytBody, MyBtn.borderType, "انتخاب کالا", click = {
            val selected = ArrayList<String>()

            var q = "SELECT product_id FROM product WHERE is_online = 1 and remove = 0"
            var cursor = SupermarketApp.rDB.rawQuery(q, null)

            var id: Long
            while (cursor.moveToNext()) {
                id = Extensions.getLongColumn(cursor, "product_id")
                selected.add("product$id")
            }
            cursor.close()

            q = "SELECT sku_id FROM sku WHERE is_online = 1 and remove = 0"
            cursor = SupermarketApp.rDB.rawQuery(q, null)

            while (cursor.moveToNext()) {
                id = Extensions.getLongColumn(cursor, "sku_id")
                selected.add("sku$id")
            }
            cursor.close()



            ActivityProductSelect.openProductSelector(self, selected = selected, resultListener = {

                var isOnline: Long
                var productA: Long
                val beUpdated = ArrayList<KeyValue>()

                q = "SELECT product_id , is_online FROM product WHERE remove = 0"

                cursor = SupermarketApp.rDB.rawQuery(q, null)

                while (cursor.moveToNext()) {
                    productA = Extensions.getLongColumn(cursor, "product_id")
                    isOnline = Extensions.getLongColumn(cursor, "is_online")

                    // "it" is the selector's returned list; a row is written only when its flag
                    // must change, e.g. a listed product with is_online 0 is set to 1 and an
                    // unlisted one with 1 is set to 0, while rows already matching skip the write.
                    if (it.contains("product$productA")) {
                        if (isOnline == 0L) {
                            // beUpdated is shared by every update in this callback, so it is
                            // emptied before each use to send only the is_online pair.
                            beUpdated.clear()
                            beUpdated.add(KeyValue("is_online", "1"))
                            DB.updateOneWhere("product", beUpdated, KeyValue("product_id", "" + productA), true)
                        }
                    } else {
                        if (isOnline == 1L) {
                            beUpdated.clear()
                            beUpdated.add(KeyValue("is_online", "0"))
                            DB.updateOneWhere("product", beUpdated, KeyValue("product_id", "" + productA), true)
                        }
                    }
                }
                cursor.close()
                var skuA: Long

                q = "SELECT sku_id , is_online FROM sku WHERE remove = 0"

                cursor = SupermarketApp.rDB.rawQuery(q, null)

                while (cursor.moveToNext()) {
                    skuA = Extensions.getLongColumn(cursor, "sku_id")
                    isOnline = Extensions.getLongColumn(cursor, "is_online")

                    // Same rule as the product pass, applied to non-removed skus, matching on the
                    // "sku<id>" entries.
                    if (it.contains("sku$skuA")) {
                        if (isOnline == 0L) {
                            beUpdated.clear()
                            beUpdated.add(KeyValue("is_online", "1"))
                            DB.updateOneWhere("sku", beUpdated, KeyValue("sku_id", "" + skuA), true)
                        }
                    } else {
                        if (isOnline == 1L) {
                            beUpdated.clear()
                            beUpdated.add(KeyValue("is_online", "0"))
                            DB.updateOneWhere("sku", beUpdated, KeyValue("sku_id", "" + skuA), true)
                        }
                    }
                }
                cursor.close()

                // advanced products follow the online state of their skus
                val productsHaveOnlineSkuList = ArrayList<Long>()

                q = "SELECT product_id FROM sku WHERE remove = 0 and is_online = 1"
                cursor = SupermarketApp.rDB.rawQuery(q, null)

                while (cursor.moveToNext()) {
                    // Collects the parent product of every online, non-removed sku; this query
                    // runs after the sku pass above, and duplicates do not matter because the list
                    // is only used with contains.
                    productA = Extensions.getLongColumn(cursor, "product_id")
                    productsHaveOnlineSkuList.add(productA)
                }
                cursor.close()


                q = "SELECT product_id , is_online FROM product WHERE remove = 0 " +
                        "and is_advanced_product = 1"

                cursor = SupermarketApp.rDB.rawQuery(q, null)

                while (cursor.moveToNext()) {
                    productA = Extensions.getLongColumn(cursor, "product_id")
                    isOnline = Extensions.getLongColumn(cursor, "is_online")

                    // For advanced products this pass decides the final flag and overrides the
                    // product pass: an advanced product ticked in the selector but with no online
                    // sku is set back to 0, and an unticked one with an online sku becomes 1.
                    if (productsHaveOnlineSkuList.contains(productA)) {
                        if (isOnline == 0L) {
                            beUpdated.clear()
                            beUpdated.add(KeyValue("is_online", "1"))
                            DB.updateOneWhere("product", beUpdated, KeyValue("product_id", "" + productA), true)
                        }
                    } else {
                        if (isOnline == 1L) {
                            beUpdated.clear()
                            beUpdated.add(KeyValue("is_online", "0"))
                            DB.updateOneWhere("product", beUpdated, KeyValue("product_id", "" + productA), true)
                        }
                    }
                }
                cursor.close()


                PopUps.showDefaultPopUp(this, "توجه", "تغییرات با موفقیت ذخیره شد.")

            })
        })
    }

    /**
     * Copies the same URL form that the edtID watcher displays, built from the id as it stands at
     * the moment of the tap.
     */
    private fun onShareClicked() {
        AppUtils.copyToClipboard(this, "https://shop.example/${edtID.string}")
        AppUtils.showMessage(this, getString(R.string.copy_url))
    }

    /**
     * Sends the whole form to the server in one request; the result is shown in a popup by
     * showSaveResult or by the error listener.
     */
    fun submitSettings() {

        // Both guards return silently, with no message, and no request is sent.
        if (AppUtils.isNetworkConnected().not()) return
        if (SessionManager.isQuest) return

        // An empty id passes through, but 1 to 4 characters are rejected: "abc" (length 3) shows
        // the popup and the field error, and nothing is sent.
        if (edtID.string.isNotEmpty() && edtID.string.length < 5) {
            PopUps.showDefaultPopUp(this, "توجه", "شناسه فروشگاه حداقل باید ۵ کاراکتر باشد.")

            edtID.showErrorOnUi("حداقل باید ۵ کاراکتر باشد")
            return
        }

        // The wait dialog is dismissed by whichever listener fires, either in showSaveResult or in
        // the error listener.
        val wait = AppUtils.showWaitDialog(this)

        val onResponse = com.android.volley.Response.Listener<String> { response ->
            showSaveResult(wait, this, response)
        }

        val onErrorResponse = com.android.volley.Response.ErrorListener { error ->
            AppUtils.dismissSafely(wait)
            PopUps.showDefaultPopUp(this, "توجه", getString(R.string.error_in_saving))
            onSettingsError(error)
        }

        // The request keeps a reference to the activity, so getParams reads field values when
        // Volley builds the body, not at this moment.
        val request =
            UpdateSettingsRequest("https://www.app.example/app/supermarket/online_shop/action.php",
                this, onResponse, onErrorResponse)

        // Each attempt may take 35000 ms before a timeout; retries and backoff use Volley's
        // defaults.
        request.setRetryPolicy(DefaultRetryPolicy(
            35000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ))
        SupermarketApp.addToRequestQueue(request, "")
    }

    private fun onSettingsError(error: VolleyError) {
    }

    /**
     * POST body for the "update_settings" action, built entirely from the activity's views and
     * SessionManager credentials at send time.
     */
    private class UpdateSettingsRequest(
        url: String, val activity: ActivityOnlineShop,
        listener: com.android.volley.Response.Listener<String>,
        errorListener: com.android.volley.Response.ErrorListener
    ) :
        JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String> {

            val params = AppUtils.buildRequestParams()

            // selected products are sent as one "#"-terminated list
            var sheget = ""

            // Every entry gets a trailing "#", e.g. ["product3", "product9"] gives
            // "product3#product9#"; an empty list sends an empty string.
            activity.selectedProducts.forEach {
                sheget += "$it#"
            }

            params["action"] = "update_settings"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password
            params["name"] = activity.edtName.string
            params["shop_id"] = activity.edtID.string
            params["address"] = activity.edtAddress.string
            params["phone"] = activity.edtPhone.string
            params["mobile"] = activity.edtMobile.string
            params["info"] = activity.edtInfo.string
            params["rules"] = activity.edtRules.string
            params["aboute_us"] = activity.edtAbout.string
            params["site"] = activity.edtSite.string
            params["e_nemad"] = activity.edtEnamad.string
            params["instagram"] = activity.edtInstagram.string
            params["telegram"] = activity.edtTelegram.string
            params["whatsapp"] = activity.edtWhatsApp.string
            params["apk_link"] = activity.edtApkLink.string
            params["location"] = activity.edtLocation.string
            params["merchant_id"] = activity.edtMerchantId.string
            params["shegeft_angiz"] = sheget
            params["have_tax"] = if (activity.chkTax.isChecked) "1" else "0"
            // Both prices are sent whatever shipping method is selected, even when their fields
            // are hidden.
            params["shipping_static_price"] = activity.edtShippingStatic.double.toString()
            params["shipping_weight_price"] = activity.edtShippingWeight.double.toString()

            // Selector item 0 is sent as "2" and item 1 as "1"; for any other index the "currency"
            // key is left out.
            if (activity.selectedCurrency.currentSelectedItem == 0)
                params["currency"] = "2"
            if (activity.selectedCurrency.currentSelectedItem == 1)
                params["currency"] = "1"

            // Translates the selector index back to the server code through the shippingTypeIndex
            // fields; for an index outside 0 to 2, "shipping_type" is omitted.
            if (activity.shippingMethod.currentSelectedItem == 2)
                params["shipping_type"] = activity.shippingTypeIndex2.toString()
            if (activity.shippingMethod.currentSelectedItem == 1)
                params["shipping_type"] = activity.shippingTypeIndex1.toString()
            if (activity.shippingMethod.currentSelectedItem == 0)
                params["shipping_type"] = activity.shippingTypeIndex0.toString()

            return params
        }
    }

    /**
     * Fetches the saved settings and hides the form until a response or an error arrives, so the
     * user does not edit fields that are about to be overwritten.
     */
    fun loadSettings() {

        if (AppUtils.isNetworkConnected().not()) return
        if (SessionManager.isQuest) return

        lytAll.visibility = View.GONE

        val wait = AppUtils.showWaitDialog(this)

        val onResponse = Response.Listener<String> { response ->
            fillFormFromResponse(this, wait, response)
        }

        // On failure the form is shown again, still empty, and no message is displayed.
        val onErrorResponse = Response.ErrorListener { error ->
            lytAll.visibility = View.VISIBLE
            AppUtils.dismissSafely(wait)
            onLoadError(error)
        }

        val request =
            GetSettingsRequest("https://www.app.example/app/supermarket/online_shop/action.php",
                onResponse, onErrorResponse)

        request.setRetryPolicy(DefaultRetryPolicy(
            35000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ))
        SupermarketApp.addToRequestQueue(request, "")
    }

    private fun onLoadError(error: VolleyError) {

    }

    /**
     * Runs on the main thread from the Volley listener; it always restores the form and dismisses
     * the dialog first, even when the reply is unusable.
     */
    private fun fillFormFromResponse(activity: ActivityOnlineShop, wait: Dialog, response: String) {

        activity.lytAll.visibility = View.VISIBLE

        AppUtils.dismissSafely(wait)

        // An empty reply leaves every field as it was.
        if (response.length < 1) {
            return
        }

        val json: JSONObject = AppUtils.parseJsonObject(response)

        activity.edtName.setText(Extensions.getJsonString(json, "name"))
        activity.edtAddress.setText(Extensions.getJsonString(json, "address"))
        activity.edtMobile.setText(Extensions.getJsonString(json, "mobile"))
        activity.edtPhone.setText(Extensions.getJsonString(json, "phone"))
        activity.edtInfo.setText(Extensions.getJsonString(json, "info"))
        activity.edtRules.setText(Extensions.getJsonString(json, "rules"))
        activity.edtAbout.setText(Extensions.getJsonString(json, "aboute_us"))

        activity.edtID.setText(Extensions.getJsonString(json, "shop_id"))
        activity.edtInstagram.setText(Extensions.getJsonString(json, "instagram"))
        activity.edtTelegram.setText(Extensions.getJsonString(json, "telegram"))
        activity.edtWhatsApp.setText(Extensions.getJsonString(json, "whatsapp"))
        activity.edtApkLink.setText(Extensions.getJsonString(json, "apk_link"))


        activity.edtEnamad.setText(Extensions.getJsonString(json, "e_nemad"))
        activity.edtLocation.setText(Extensions.getJsonString(json, "location"))

        // Only the value 1 checks the box; any other value leaves it unchecked.
        activity.chkTax.setCheckedImmediately(Extensions.getJsonInt(json, "have_tax") == 1)

        // Prices are passed through PriceFormatter before display, and getParams reads them back
        // with .double.
        activity.edtShippingStatic.setText(PriceFormatter.formatNumber(Extensions.getJsonDouble(json, "shipping_static_price")))
        activity.edtShippingWeight.setText(PriceFormatter.formatNumber(Extensions.getJsonDouble(json, "shipping_weight_price")))


        activity.edtSite.setText(Extensions.getJsonString(json, "site"))
        activity.edtMerchantId.setText(Extensions.getJsonString(json, "merchant_id"))
        activity.deactiveDay = Extensions.getJsonLong(json, "deactive_day")
        // The placeholder character in the template is replaced with the formatted day count
        // before the HTML parse.
        activity.txtDeactive.text = Html.fromHtml("آنلاین شاپ فعال تا ٪ روز دیگر"
            .replace("٪", PriceFormatter.formatPlain(activity.deactiveDay)))

        val currency: Int = Extensions.getJsonInt(json, "currency")

        // This reverses the getParams mapping: code 2 selects item 0 and code 1 selects item 1;
        // any other code leaves the selector unchanged.
        if (currency == 2)
            activity.selectedCurrency.selectItem(0)

        if (currency == 1)
            activity.selectedCurrency.selectItem(1)


        val shippingType: Int = Extensions.getJsonInt(json, "shipping_type")

        // This reverses the shippingTypeIndex mapping, e.g. code 2 selects item 0 (by weight); an
        // unknown code changes nothing.
        if (shippingType == shippingTypeIndex2) {
            activity.shippingMethod.selectItem(2)
        }
        if (shippingType == shippingTypeIndex1) {
            activity.shippingMethod.selectItem(1)
        }

        if (shippingType == shippingTypeIndex0) {
            activity.shippingMethod.selectItem(0)
        }
        // "#"-separated list of "product<id>" entries
        val moshakasAngiz: String = Extensions.getJsonString(json, "shegeft_angiz")


        var hex: Long
        var item: String
        // For "product3#product9#", split gives "product3", "product9" and ""; the trailing empty
        // piece is skipped, and each remaining id is kept only if parseLongOrZero gives a positive
        // value. Entries are appended to selectedProducts without clearing it.
        for (hexa in moshakasAngiz.split("#")) {
            item = hexa.replace("product", "")
            if (item.isNotEmpty()) {
                hex = Extensions.parseLongOrZero(value = item)
                if (hex > 0L)
                    activity.selectedProducts.add("product$item")
            }
        }


        activity.refreshSelectedProducts()

    }

    /**
     * POST body for the "get_settings" action; it carries only the session credentials plus
     * AppUtils.buildRequestParams.
     */
    private class GetSettingsRequest(
        url: String,
        listener: com.android.volley.Response.Listener<String>,
        errorListener: com.android.volley.Response.ErrorListener
    ) :
        JsonPostRequest(Request.Method.POST, url, listener, errorListener) {

        override fun getParams(): Map<String, String> {


            val params = AppUtils.buildRequestParams()

            params["action"] = "get_settings"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password

            return params
        }
    }

    /**
     * The server replies with plain strings: "shop_id_exist" means the id is taken, "ok" means
     * saved, and anything else is shown as a save error.
     */
    private fun showSaveResult(wait: Dialog, activity: ActivityOnlineShop, response: String) {

        AppUtils.dismissSafely(wait)

        if (response == "shop_id_exist") {
            PopUps.showDefaultPopUp(
                activity, "توجه",
                "شناسه وارد شده قبلا ثبت شده است. لطفا از شناسه دیگری استفاده کنید."
            )
            return
        }
        if (response == "ok")
            PopUps.showDefaultPopUp(
                activity, "توجه",
                "اطلاعات با موفقیت ثبت شد."
            )
        else
            PopUps.showDefaultPopUp(activity, "توجه",
                activity.getString(R.string.error_in_saving))
    }

    /**
     * Returns the created view, though the callers in this class ignore it and use it only as a
     * spacer.
     */
    fun addLabel(wrapper: ViewGroup): TextView {
        return ViewFactory.createTextView(this, wrapper, "")
    }

    /**
     * Rebuilds every chip from selectedProducts, so it is the one place where the list and the
     * flex view are brought back in line.
     */
    fun refreshSelectedProducts() {
        flexView.resetFlex()

        for (item in selectedProducts) {

            // Strips the "product" prefix to get the numeric id used for the chip's title and for
            // opening the product.
            val id = Extensions.parseLongOrZero(value = item.replace("product", ""))

            var flexItemView = ViewFactory.inflateItemView(
                this,
                title = Product.getName(id),
                listener = { Product.openViewProduct(self, id) })

            // Each remove icon captures its own entry string and chip view, so a tap removes
            // exactly that item.
            flexItemView.findViewById<View>(R.id.removeIcon).setOnClickListener { onRemoveProduct(item, flexItemView, it) }

            flexView.addFlexItem(flexItemView)

        }
    }

    /**
     * Removes the entry from the list that getParams sends and drops its chip without a full
     * redraw; the change reaches the server only on the next save.
     */
    private fun onRemoveProduct(productSkuId: String, item: View, btn: View) {
        selectedProducts.remove(productSkuId)
        flexView.removeItem(item)
    }
}
