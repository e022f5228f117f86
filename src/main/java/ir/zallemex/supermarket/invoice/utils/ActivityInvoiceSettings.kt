/*
 * Builds the settings screen for printed invoices. onCreate adds collapsible sections to lytAll
 * for the invoice, pre-invoice and returned-sale texts, the seller details, the content
 * checkboxes, the paper size, the colour themes and the logo, signature and stamp images. Settings
 * are read from and written straight to SettingTable, InvoiceSettings or InvoiceTheme, so there is
 * no separate save step: checkbox, radio and colour listeners write on each change, and the text
 * editors write when their dialog button is pressed. The three ids from the launching intent
 * decide which text sections appear and are passed on unchanged to ActivityInvoiceA4 for the
 * preview. Images come back through onActivityResult for a cropped logo or stamp and through
 * onResume after the signature screen, with selectedImageView and waitingForSign recording which
 * one is pending.
 */
package ir.zallemex.supermarket.invoice.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableLayout
import android.widget.TextView
import colorpicker.ColorPickerDialog
import com.google.android.material.card.MaterialCardView
import com.rey.material.widget.CheckBox
import com.yalantis.ucrop.UCrop
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.invoice.ActivityInvoiceA4
import tools.AppUtils
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.activity.ActivityShowImage
import tools.custom_views.CollapsibleLayout
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.TitleDescRow
import tools.custom_views.ViewFactory
import tools.signaturepad.ActivitySign

/**
 * Screen that edits invoice layout and content settings, reached with up to three document ids
 * that both limit the text sections shown and are forwarded to the preview.
 */
class ActivityInvoiceSettings : ActivityRoot() {
    /**
     * Body of the theme section, holding one inflated row per theme option plus the hint text;
     * assigned after addThemeOptions has filled it.
     */
    lateinit var lytTheme: LinearLayout
    /**
     * The five content checkboxes are created in onCreate, start from the stored booleans, and
     * each writes its own SettingTable key through the on...Changed handlers.
     */
    lateinit var chkProductCode: CheckBox
    lateinit var chkProductInfo: CheckBox
    lateinit var chkPreviosDebt: CheckBox
    lateinit var chkInvoceInfo: CheckBox
    lateinit var chkHideOff: CheckBox
    /**
     * The paper size group holds the mini, horizontal and vertical buttons; their ids are set from
     * R.id constants so onPaperSizeChanged can tell them apart.
     */
    lateinit var radioGroupPaperSize: RadioGroup
    lateinit var radioBtnMini: RadioButton
    lateinit var radioBtnHorizontal: RadioButton
    lateinit var radioBtnVertical: RadioButton
    /**
     * Root container from the layout; every section is appended here, so sections appear on screen
     * in the order onCreate creates them.
     */
    lateinit var lytAll: LinearLayout
    /**
     * Spacing list handed to every TitleDescRow so all rows in all sections share the same
     * padding.
     */
    private val spacingValues = arrayListOf<Number>(40, 10, 40, 10)
    /**
     * Document ids from the intent; 0 means the extra was absent, and a value above 0 selects the
     * matching section in onCreate.
     */
    private var buySellId = 0L
    private var preInvoiceId = 0L
    private var backBuySellId = 0L
    /**
     * Image pickers for the signature, stamp and logo; their inner imageView shows the stored or
     * newly picked bitmap.
     */
    lateinit var imgSign: MyImageView
    lateinit var imgStamp: MyImageView
    lateinit var imgLogo: MyImageView
    /**
     * Which picker started the pending image request; onActivityResult compares it by reference
     * with imgLogo, imgSign and imgStamp to decide where the result goes. It is never reset, so a
     * later result goes to the last picker that was tapped.
     */
    private var selectedImageView: MyImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_settings)
        // getLongExtra returns the default 0 when the extra is missing, which the checks below
        // treat as "no document".
        buySellId = intent.getLongExtra("buy_sell_id", 0)
        preInvoiceId = intent.getLongExtra("pre_invoice_id", 0)
        backBuySellId = intent.getLongExtra("back_buy_sell_id", 0)
        setExplainText(R.string.please_complete_it)
        lytAll = findViewById(R.id.lytAll)
        setTitle(getString(R.string.invoice_theme))
        disableSwipeRefresh()
        // The bottom card opens the A4 preview with the same three ids this screen was started
        // with.
        bottomView.cardView.setOnClickListener { v ->
            openInvoicePreview(this, v)
        }
        // When started without any document id, the preview card is hidden and the screen only
        // edits settings.
        if (buySellId == 0L && preInvoiceId == 0L && backBuySellId == 0L)
            bottomView.hide()
        // The ids are checked in a fixed order and only the first positive one picks a section.
        // For example buySellId = 5 with preInvoiceId = 3 shows only the invoice section; when all
        // three are 0, the invoice, pre-invoice and returned-sale sections are all shown.
        if (buySellId > 0) {
            addInvoiceSection()
        } else if (preInvoiceId > 0L) {
            addPreInvoiceSection()
        } else if (backBuySellId > 0L) {
            addBackBuySellSection()
        } else {
            addInvoiceSection()
            addPreInvoiceSection()
            addBackBuySellSection()
        }
        // The seller section is added in every case, below the document sections.
        addSellerInfoSection()
        val lytCollapsibleImages0 = CollapsibleLayout(
            this,
            lytAll,
            title = getString(R.string.include_additional_information_in_the_invoice)
        )
        val lytTableCheckBox = lytCollapsibleImages0.lytBody
        chkProductCode = ViewFactory.createCheckBox(this, lytTableCheckBox, getString(R.string.show_product_code))
        chkProductInfo = ViewFactory.createCheckBox(this, lytTableCheckBox, getString(R.string.show_product_info))
        chkInvoceInfo = ViewFactory.createCheckBox(this, lytTableCheckBox, getString(R.string.show_invoice_info))
        chkHideOff = ViewFactory.createCheckBox(this, lytTableCheckBox, getString(R.string.hide_off))
        chkPreviosDebt = ViewFactory.createCheckBox(this, lytTableCheckBox, getString(R.string.previos_debt))
        // Stored values are applied before any listener is attached (from the next block on), so
        // loading the initial state does not write back to SettingTable.
        chkProductCode.setCheckedImmediately(SettingTable.instance.getBooleanOrDefault("show_product_code", false))
        chkProductInfo.setCheckedImmediately(SettingTable.instance.getBooleanOrDefault("show_product_info", false))
        chkInvoceInfo.setCheckedImmediately(SettingTable.instance.getBooleanOrDefault("show_invoice_info", false))
        chkHideOff.setCheckedImmediately(SettingTable.instance.getBooleanOrDefault("hide_off", false))
        chkPreviosDebt.setCheckedImmediately(
            SettingTable.instance.getBooleanOrDefault("show_previos_debt", false)
        )
        // From here on each user toggle is persisted right away under the same key that was read
        // above.
        chkProductCode.setOnCheckedChangeListener { buttonView, isChecked ->
            onShowProductCodeChanged(buttonView, isChecked)
        }
        chkProductInfo.setOnCheckedChangeListener { buttonView, isChecked ->
            onShowProductInfoChanged(buttonView, isChecked)
        }
        chkHideOff.setOnCheckedChangeListener { buttonView, isChecked ->
            onHideOffChanged(buttonView, isChecked)
        }
        chkInvoceInfo.setOnCheckedChangeListener { buttonView, isChecked ->
            onShowInvoiceInfoChanged(buttonView, isChecked)
        }
        chkPreviosDebt.setOnCheckedChangeListener { buttonView, isChecked ->
            onShowPreviousDebtChanged(buttonView, isChecked)
        }
        val lytCollapsibleInvoiceSize = CollapsibleLayout(this, lytAll, title = getString(R.string.invoice_size))
        // The section body is switched to horizontal so the radio group sits in one row.
        lytCollapsibleInvoiceSize.lytBody.orientation = LinearLayout.HORIZONTAL
        radioGroupPaperSize = RadioGroup(this)
        radioGroupPaperSize.orientation = LinearLayout.HORIZONTAL
        lytCollapsibleInvoiceSize.lytBody.addView(radioGroupPaperSize)
        radioBtnMini = ViewFactory.createRadioButton(this, radioGroupPaperSize, getString(R.string.small)!!)
        radioBtnHorizontal = ViewFactory.createRadioButton(this, radioGroupPaperSize, getString(R.string.horizontal)!!)
        radioBtnVertical = ViewFactory.createRadioButton(this, radioGroupPaperSize, getString(R.string.vertical)!!)
        // A RadioGroup reports the id of the checked child, so these fixed ids are what
        // onPaperSizeChanged matches on.
        radioBtnHorizontal.id = R.id.radioBtnHorizontal
        radioBtnVertical.id = R.id.radioBtnVertical
        radioBtnMini.id = R.id.radioBtnMini
        // Stored size codes map to buttons as 1 vertical, 8 mini, 2 horizontal; any other value
        // leaves no button checked. The group listener is attached only at the end of onCreate, so
        // this preselection writes nothing.
        when (InvoiceSettings.getPaperSize()) {
            1 -> {
                radioBtnVertical.isChecked = true;
            }
            8 -> {
                radioBtnMini.isChecked = true;
            }
            2 -> {
                radioBtnHorizontal.isChecked = true;
            }
        }
        val lytCollapsibleInvoiceTheme = CollapsibleLayout(this, lytAll, title = getString(R.string.theme))
        addThemeOptions(lytCollapsibleInvoiceTheme.lytBody)
        lytTheme = lytCollapsibleInvoiceTheme.lytBody
        // Tapping the logo records it as the pending target, then opens the import dialog;
        // onActivityResult acts only on a successful UCrop result and uses selectedImageView to
        // store it as the logo.
        val lytCollapsibleImages = CollapsibleLayout(this, lytAll, Gravity.CENTER, title = getString(R.string.logos))
        imgLogo = MyImageView(
            self, lytCollapsibleImages.lytBody, imgDescString = getString(2131952694),
            title = getString(R.string.logo), bottomMargin = AppUtils.getDimensionPx(R.dimen.margin_large)
        ) {
            selectedImageView = imgLogo
            PopUps.showImportImageDialog(this)
        }
        txtDeleteLogo = ViewFactory.createTextView(
            this,
            lytCollapsibleImages.lytBody,
            getString(R.string.delete_the_logo),
            2131099708,
            gravity = Gravity.CENTER
        )
        // The delete link stays hidden unless a stored logo is found and decoded further down.
        txtDeleteLogo?.visibility = View.GONE
        val lytCollapsibleSign = CollapsibleLayout(this, lytAll, title = getString(2131954000))
        // Tapping the signature opens the signing screen and raises waitingForSign; onResume then
        // reloads whatever is stored under "sign" when this screen comes back.
        imgSign = MyImageView(
            self, lytCollapsibleSign.lytBody, imgDescString = getString(2131952694),
            title = getString(R.string.sign), bottomMargin = AppUtils.getDimensionPx(R.dimen.margin_large)
        ) {
            startActivity(Intent(self, ActivitySign::class.java))
            waitingForSign = true
            selectedImageView = imgSign
        }
        txtDeleteSign = ViewFactory.createTextView(
            this,
            lytCollapsibleSign.lytBody,
            getString(R.string.delete_the_sign),
            2131099708,
            gravity = Gravity.CENTER
        )
        // Hidden until a stored signature is found below or after returning from the signing
        // screen.
        txtDeleteSign?.visibility = View.GONE
        val lytCollapsibleStamp = CollapsibleLayout(this, lytAll, Gravity.CENTER, title = getString(R.string.stamps))
        // The stamp picker uses a custom width from a dimension resource and follows the same
        // import flow as the logo.
        imgStamp = MyImageView(
            self, lytCollapsibleStamp.lytBody, imgDescString = getString(2131952694),
            title = getString(R.string.stamp), customWidth = AppUtils.getDimensionPx(2131165773),
            bottomMargin = AppUtils.getDimensionPx(R.dimen.margin_large)
        ) {
            selectedImageView = imgStamp
            PopUps.showImportImageDialog(this)
        }
        txtDeleteStamp = ViewFactory.createTextView(
            this,
            lytCollapsibleStamp.lytBody,
            getString(R.string.delete_stamp),
            2131099708,
            gravity = Gravity.CENTER
        )
        txtDeleteStamp?.visibility = View.GONE
        // Each delete link asks for confirmation before clearing the stored image.
        txtDeleteLogo.setOnClickListener { it -> confirmDeleteLogo(this, it) }
        txtDeleteSign.setOnClickListener { it -> confirmDeleteSign(this, it) }
        txtDeleteStamp.setOnClickListener { it -> confirmDeleteStamp(this, it) }
        // Stored images are Base64 text. An image is shown only when the stored text is longer
        // than one character and decodes to a bitmap; it then gets a white background and its
        // delete link becomes visible.
        val enc_logo = SettingTable.instance.getLargeString("logo", "")
        val logo = AppUtils.decodeBase64Bitmap(enc_logo)
        if (enc_logo.length > 1 && logo != null) {
            imgLogo.imageView.setImageBitmap(logo)
            imgLogo.imageView.setBackgroundColor(getColorCompat(R.color.white)!!)
            txtDeleteLogo?.visibility = View.VISIBLE
        }
        val enc_sign = SettingTable.instance.getLargeString("sign", "")
        val sign = AppUtils.decodeBase64Bitmap(enc_sign)
        if (enc_sign.length > 1 && sign != null) {
            imgSign.imageView.setImageBitmap(sign)
            imgSign.imageView.setBackgroundColor(getColorCompat(R.color.white)!!)
            txtDeleteSign?.visibility = View.VISIBLE
        }
        val enc_stamp = SettingTable.instance.getLargeString("stamp", "")
        val stamp = AppUtils.decodeBase64Bitmap(enc_stamp)
        if (enc_stamp.length > 1 && stamp != null) {
            imgStamp.imageView.setImageBitmap(stamp)
            imgStamp.imageView.setBackgroundColor(getColorCompat(R.color.white)!!)
            txtDeleteStamp?.visibility = View.VISIBLE
        }
        // Attached last so the checked state set from stored settings above does not trigger a
        // write.
        radioGroupPaperSize.setOnCheckedChangeListener { group, checkedId ->
            onPaperSizeChanged(
                this,
                group,
                checkedId
            )
        }
    }

    /**
     * Set when the signing screen is started and cleared in onResume, so the signature is reloaded
     * only once per trip to that screen.
     */
    private var waitingForSign = false

    // shows the explanation line above the settings
    fun setExplainText(resId: Int) {
        // Uses the txtExplain view from this activity's layout and makes it visible, since it may
        // be hidden by default.
        val txtExplain = findViewById<TextView>(R.id.txtExplain)
        txtExplain.text = getText(resId)
        txtExplain.visibility = View.VISIBLE
    }

    // true hides the product code and product info checkboxes, false shows them
    fun setProductCheckboxesVisible(visible: Boolean) {
        if (visible) {
            chkProductInfo.visibility = View.GONE
            chkProductCode.visibility = View.GONE
        } else {
            chkProductInfo.visibility = View.VISIBLE
            chkProductCode.visibility = View.VISIBLE
        }
    }

    /**
     * Adds one row per theme option: a checkbox that selects it as the stored last theme, two
     * colour cards that can each be recoloured per option, and an icon that opens a preview image.
     * A hint text follows the rows.
     */
    fun addThemeOptions(container: LinearLayout) {
        // The stored theme id, compared with each option's id to preselect its checkbox.
        val lastTheme = InvoiceTheme.getLastTheme()
        val checkBoxArray = ArrayList<CheckBox>()
        for (option in InvoiceTheme.getThemeOptions()) {
            // Each row is inflated without a parent and attached to the container at the end of
            // the loop.
            val themeView = layoutInflater.inflate(R.layout.item_theme_invoice, null)
            val chk = themeView.findViewById<CheckBox>(R.id.chk)
            // One list is shared by every row's listener; it is complete by the time the user can
            // tap, so each listener can reach every checkbox.
            checkBoxArray.add(chk)
            val imgThemeIcon = themeView.findViewById<TextView>(R.id.imgThemeIcon)
            if (option.getId() == lastTheme) {
                // Set before the listener below exists, so preselecting writes nothing.
                chk.isChecked = true
            }
            // Checking one box unchecks all the others and stores its option id, so at most one
            // appears selected. Unchecking does nothing, so the user can leave none checked while
            // the stored theme stays unchanged; the unchecks done here reach the other listeners
            // with isChecked false and so cause no further writes.
            chk.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    for (item in checkBoxArray) {
                        if (item != chk)
                            item.isChecked = false
                    }
                    InvoiceTheme.setLastTheme(option.getId())
                }
            }
            val card1 = themeView.findViewById<MaterialCardView>(R.id.card1)
            val card2 = themeView.findViewById<MaterialCardView>(R.id.card2)
            // A colour of 0 means the option has no such colour and the card is made INVISIBLE,
            // keeping its space. Otherwise a stored per-option colour wins when it is non-zero,
            // else the option's own colour is used; for example a stored colour 0 falls back to
            // option.getColor1().
            if (option.getColor1() != 0) {
                val themeColor1 = InvoiceTheme.getThemeColor1(option.getId())
                if (themeColor1 != 0) {
                    card1.setCardBackgroundColor(themeColor1)
                } else {
                    card1.setCardBackgroundColor(option.getColor1())
                }
            } else {
                card1.visibility = View.INVISIBLE
            }
            if (option.getColor2() != 0) {
                val themeColor2 = InvoiceTheme.getThemeColor2(option.getId())
                if (themeColor2 != 0) {
                    card2.setCardBackgroundColor(themeColor2)
                } else {
                    card2.setCardBackgroundColor(option.getColor2())
                }
            } else {
                card2.visibility = View.INVISIBLE
            }
            // The checkbox keeps its layout text when the option name is empty.
            if (option.getName().isNotEmpty())
                chk.text = option.getName()
            // The picker starts from the card's current colour; a pick recolours the card and
            // stores it for this option id, where the colour lookup above will find it next time.
            card1.setOnClickListener {
                ColorPickerDialog.ColorPickerBuilder(this)
                    .initialColor(card1.cardBackgroundColor.defaultColor)
                    .enableBrightness(true)
                    .enableAlpha(true)
                    .showIndicator(true)
                    .build()
                    .show(it, object : ColorPickerDialog.ColorSelectListener() {
                        override fun onColorSelected(color: Int) {
                            card1.setCardBackgroundColor(color)
                            InvoiceTheme.setThemeColor1(
                                option.getId(),
                                color
                            )
                        }
                    })
            }
            // Same flow as the first card, stored through setThemeColor2.
            card2.setOnClickListener {
                ColorPickerDialog.ColorPickerBuilder(this)
                    .initialColor(card2.cardBackgroundColor.defaultColor)
                    .enableBrightness(true)
                    .enableAlpha(true)
                    .showIndicator(true)
                    .build()
                    .show(it, object : ColorPickerDialog.ColorSelectListener() {
                        override fun onColorSelected(color: Int) {
                            card2.setCardBackgroundColor(color)
                            InvoiceTheme.setThemeColor2(
                                option.getId(),
                                color
                            )
                        }
                    })
            }
            // Builds an android.resource URI from the package name and the option's icon resource
            // so the image viewer can open it.
            imgThemeIcon.setOnClickListener {
                ActivityShowImage.start(
                    this,
                    "android.resource://" + packageName + "/" + option.getIcon()
                )
            }
            container.addView(themeView)
        }

        // Hint text below the rows; its text size comes from a dimension resource.
        val txtInformation = ViewFactory.createTextView(
            this, container, getString(R.string.change_paint_color_or_card_color),
            textSize = resources.getDimension(2131165194)
        )
        // The cast relies on the container being a LinearLayout, which the parameter type
        // guarantees; the margins are in raw pixels.
        val lp = txtInformation.layoutParams as LinearLayout.LayoutParams
        lp.setMargins(10, 10, 10, 10)
        // Called after all rows are added so the setup reaches every child.
        ViewFactory.setupChildren(this, container, false)
    }

    /**
     * Adds the returned-sale section with title and info rows read from SettingTable. Tapping the
     * section opens an editor that receives the row TextViews, so saved values show up without
     * rebuilding the section.
     */
    fun addBackBuySellSection() {
        val lytCollapsibleMainInvoiceInfo = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.back_buysell_invoice_title)
        )
        val table = TableLayout(self)
        lytCollapsibleMainInvoiceInfo.lytBody.addView(table)
        // The second argument is the fallback text used when the key has no stored value.
        val back_buy_sell_title = SettingTable.instance.getLargeString(
            "back_product_invoice_title",
            getString(R.string.the_credit_is_returned_to_the_purchaser)
        )
        val back_buy_sell_info =
            SettingTable.instance.getLargeString("back_product_invoice_info", "")
        val lytRowInviceTitle = TitleDescRow(
            self, table, getString(R.string.invoice_title), back_buy_sell_title, Gravity.START, spacingValues
        )
        val txtValueInvoiceTitle = lytRowInviceTitle.txtDesc
        val lytRowInviceInfo =
            TitleDescRow(self, table, getString(R.string.invoice_info), back_buy_sell_info, Gravity.START, spacingValues)
        val txtValueInvoiceInfo = lytRowInviceInfo.txtDesc
        // Runs after both rows are in the table so both are set up.
        ViewFactory.setupChildren(self, table, false)
        lytCollapsibleMainInvoiceInfo.setOnClickListener { v ->
            showBackBuySellInvoiceEditor(
                this,
                txtValueInvoiceTitle,
                txtValueInvoiceInfo,
                v
            )
        }
    }

    /**
     * Adds the main invoice section with title, number and info rows from SettingTable. Tapping it
     * opens showInvoiceEditor with all three row TextViews so the editor can update them in place.
     */
    fun addInvoiceSection() {
        val lytCollapsibleMainInvoiceInfo = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.main_invoice_info)
        )
        val table = TableLayout(self)
        lytCollapsibleMainInvoiceInfo.lytBody.addView(table)
        val invoice_title = SettingTable.instance.getLargeString(
            "invoice_title",
            getString(R.string.title_invoice)
        )
        val invoice_info = SettingTable.instance.getLargeString("invoice_info", "")
        val invoice_number = SettingTable.instance.getLargeString("invoice_number", "")
        val lytRowInviceTitle = TitleDescRow(
            self,
            table,
            getString(R.string.invoice_title),
            invoice_title,
            Gravity.START,
            spacingValues
        )
        val txtValueInvoiceTitle = lytRowInviceTitle.txtDesc
        val lytRowInviceNumber = TitleDescRow(
            self,
            table,
            getString(R.string.invoice_number),
            "" + invoice_number,
            Gravity.START,
            spacingValues
        )
        val txtValueInvoiceNumber = lytRowInviceNumber.txtDesc
        // The info label gets a second line built from three strings, giving the user a hint of
        // what the info text is used for.
        val lytRowInviceInfo = TitleDescRow(
            self,
            table,
            getString(R.string.invoice_info) + "\n(" + getString(R.string.use_this_invoice_for) + " " + getString(
                R.string.buy
            ) + " ... )",
            invoice_info,
            Gravity.START,
            spacingValues
        )
        val txtValueInvoiceInfo = lytRowInviceInfo.txtDesc
        ViewFactory.setupChildren(self, table, false)
        lytCollapsibleMainInvoiceInfo.setOnClickListener { v ->
            showInvoiceEditor(
                this,
                txtValueInvoiceTitle,
                txtValueInvoiceNumber,
                txtValueInvoiceInfo,
                v
            )
        }
    }

    /**
     * Adds the pre-invoice section with title and info rows. The title falls back to a string
     * resource when nothing is stored, and tapping the section opens showPreInvoiceEditor.
     */
    fun addPreInvoiceSection() {
        val lytCollapsibleMainPreInvoiceInfo = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.invoice_of_factor)
        )
        val table = TableLayout(self)
        lytCollapsibleMainPreInvoiceInfo.lytBody.addView(table)
        val pre_invoice_title = SettingTable.instance.getLargeString(
            "pre_invoice_title", getString(2131953540)
        )
        val pre_invoice_info = SettingTable.instance.getLargeString("pre_invoice_info", "")
        val lytRowInviceTitle = TitleDescRow(
            self,
            table,
            getString(R.string.factor_title),
            pre_invoice_title,
            Gravity.START,
            spacingValues
        )
        val txtValueInvoiceTitle = lytRowInviceTitle.txtDesc
        val lytRowInviceInfo = TitleDescRow(
            self,
            table,
            getString(R.string.factor_info),
            pre_invoice_info,
            Gravity.START,
            spacingValues
        )
        val txtValueInvoiceInfo = lytRowInviceInfo.txtDesc
        ViewFactory.setupChildren(self, table, false)
        lytCollapsibleMainPreInvoiceInfo.setOnClickListener { v ->
            showPreInvoiceEditor(this, txtValueInvoiceTitle, txtValueInvoiceInfo, v)
        }
    }

    /**
     * Adds the seller section with six rows read from SettingTable, each defaulting to an empty
     * value. Tapping it opens showSellerInfoEditor with all six row TextViews, which are kept in
     * the same order as their keys.
     */
    fun addSellerInfoSection() {
        val lytCollapsibleSellerInfo = CollapsibleLayout(
            self,
            lytAll,
            title = getString(R.string.seller_information)
        )
        val table = TableLayout(self)
        lytCollapsibleSellerInfo.lytBody.addView(table)
        val name = SettingTable.instance.getLargeString("seller_name", "")
        val phone = SettingTable.instance.getLargeString("seller_phone", "")
        val address = SettingTable.instance.getLargeString("seller_address", "")
        val postal_code = SettingTable.instance.getLargeString("seller_postal_code", "")
        val code_melli = SettingTable.instance.getLargeString("seller_code_melli", "")
        val shomare_eghtesadi =
            SettingTable.instance.getLargeString("seller_shomare_eghtesadi", "")
        val lytRowSellerName =
            TitleDescRow(
                self,
                table,
                getString(R.string.seller_name),
                name,
                Gravity.START,
                spacingValues
            )
        val txtValueSellerName = lytRowSellerName.txtDesc
        val lytRowSellerPhone =
            TitleDescRow(
                self,
                table,
                getString(R.string.phone),
                phone,
                Gravity.START,
                spacingValues
            )
        val txtValueSellerPhone = lytRowSellerPhone.txtDesc
        val lytRowSellerAddress = TitleDescRow(
            self,
            table,
            getString(R.string.address),
            address,
            Gravity.START,
            spacingValues
        )
        val txtValueSellerAddress = lytRowSellerAddress.txtDesc
        val lytRowSellerPostalCode = TitleDescRow(
            self,
            table,
            getString(R.string.postal_code),
            postal_code,
            Gravity.START,
            spacingValues
        )
        val txtValueSellerPostalCode = lytRowSellerPostalCode.txtDesc
        val lytRowSellerCodeMelli = TitleDescRow(
            self,
            table,
            getString(R.string.code_melli),
            code_melli,
            Gravity.START,
            spacingValues
        )
        val txtValueSellerCodeMelli = lytRowSellerCodeMelli.txtDesc
        val lytRowSellerShomareEghtesadi = TitleDescRow(
            self,
            table,
            getString(R.string.shomare_eghtesadi),
            shomare_eghtesadi,
            Gravity.START,
            spacingValues
        )
        val txtValueSellerShomareEghtesadi = lytRowSellerShomareEghtesadi.txtDesc
        ViewFactory.setupChildren(self, table, false)
        lytCollapsibleSellerInfo.setOnClickListener { v ->
            showSellerInfoEditor(
                this,
                txtValueSellerName,
                txtValueSellerPhone,
                txtValueSellerAddress,
                txtValueSellerPostalCode,
                txtValueSellerCodeMelli,
                txtValueSellerShomareEghtesadi,
                v
            )
        }
    }

    /**
     * Opens a dialog to edit the returned-sale title and info. Fields are prefilled from the row
     * TextViews, not from SettingTable, so they start from what the section currently shows.
     * Submit stores both keys, copies the values back into the rows and dismisses the dialog.
     */
    private fun showBackBuySellInvoiceEditor(
        activity: ActivityInvoiceSettings,
        txtValueInvoiceTitle: TextView,
        txtValueInvoiceInfo: TextView,
        v: View?,
    ) {
        // The shared edit layout is inflated without a parent and given to the dialog, and the
        // fields are then added into its lytAll.
        val view = activity.layoutInflater.inflate(R.layout.activity_edit_table_with_title, null)
        val dialog = PopUps.createDialog(activity.self, view)
        // The dialog is not shown if the activity is finishing; the fields are still built into
        // the view either way.
        if (activity.isFinishing.not())
            dialog.show()
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        lytAll.gravity = Gravity.CENTER
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        val txtInformation = view.findViewById<TextView>(R.id.txtInformation)
        val txtExplain = view.findViewById<TextView>(R.id.txtExplain)
        txtTitle.setText(getString(R.string.back_buysell_invoice_title))
        txtInformation.visibility = View.GONE
        txtExplain.text = getText(R.string.please_complete_it)
        val edtTxtInvoiceTitle = MyEditText(
            self,
            lytAll,
            txtValueInvoiceTitle.text.toString(),
            getString(2131951931)
        )
        val edtTxtInvoiceInfo = MyEditText(
            self,
            lytAll,
            txtValueInvoiceInfo.text.toString(),
            getString(R.string.invoice_info),
            maxLine = 10,
            maxLength = 1000
        )
        // The button is added after the edit fields, so it appears below them in lytAll.
        val btnSubmit =
            MyBtn(self, lytAll, title = getString(R.string.settings)) {
                SettingTable.instance.putString(
                    "back_product_invoice_title",
                    edtTxtInvoiceTitle.getString()
                )
                SettingTable.instance.putString(
                    "back_product_invoice_info",
                    edtTxtInvoiceInfo.getString()
                )
                txtValueInvoiceTitle.setText(edtTxtInvoiceTitle.getString())
                txtValueInvoiceInfo.setText(edtTxtInvoiceInfo.getString())
                dialog.dismiss()
            }
        // Applies the view-group setup to the whole dialog content after every field and the
        // button exist.
        AppUtils.setupViewGroup(view as ViewGroup, false)
    }

    /**
     * Opens a dialog to edit the invoice title, number and info, prefilled from the three row
     * TextViews; submit writes the three SettingTable keys, refreshes the rows and dismisses.
     */
    private fun showInvoiceEditor(
        activity: ActivityInvoiceSettings,
        txtValueInvoiceTitle: TextView,
        txtValueInvoiceNumber: TextView,
        txtValueInvoiceInfo: TextView,
        v: View?,
    ) {
        val view = activity.layoutInflater.inflate(R.layout.activity_edit_table_with_title, null)
        val dialog = PopUps.createDialog(activity.self, view)
        if (activity.isFinishing.not())
            dialog.show()
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        lytAll.gravity = Gravity.CENTER
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        val txtInformation = view.findViewById<TextView>(R.id.txtInformation)
        val txtExplain = view.findViewById<TextView>(R.id.txtExplain)
        txtTitle.setText(getString(R.string.main_invoice_info))
        txtInformation.visibility = View.GONE
        txtExplain.text = getText(R.string.please_complete_it)
        val edtTxtInvoiceTitle = MyEditText(
            self,
            lytAll,
            txtValueInvoiceTitle.text.toString(),
            getString(R.string.invoice_title)
        )
        // The number field uses integer input mode.
        val edtTxtInvoiceNumber = MyEditText(
            self,
            lytAll,
            txtValueInvoiceNumber.text.toString(),
            getString(R.string.invoice_number),
            inputType = MyEditText.integerMode
        )
        val edtTxtInvoiceInfo = MyEditText(
            self,
            lytAll,
            txtValueInvoiceInfo.text.toString(),
            getString(R.string.invoice_info),
            maxLine = 10,
            maxLength = 1000
        )
        val btnSubmit =
            MyBtn(self, lytAll, title = getString(R.string.settings)) {
                SettingTable.instance.putString(
                    "invoice_title",
                    edtTxtInvoiceTitle.getString()
                )
                SettingTable.instance.putString(
                    "invoice_info",
                    edtTxtInvoiceInfo.getString()
                )
                // The stored number is the decimal text of getLong(), while the row below is given
                // the field's raw text.
                SettingTable.instance.putString(
                    "invoice_number",
                    "" + edtTxtInvoiceNumber.getLong()
                )
                txtValueInvoiceTitle.setText(edtTxtInvoiceTitle.getString())
                txtValueInvoiceInfo.setText(edtTxtInvoiceInfo.getString())
                txtValueInvoiceNumber.setText(edtTxtInvoiceNumber.getString())
                dialog.dismiss()
            }
        AppUtils.setupViewGroup(view as ViewGroup, false)
    }

    /**
     * Opens a dialog for the pre-invoice title and info, prefilled from the row TextViews; submit
     * writes pre_invoice_title and pre_invoice_info, updates the rows and dismisses.
     */
    private fun showPreInvoiceEditor(
        activity: ActivityInvoiceSettings,
        txtValueInvoiceTitle: TextView,
        txtValueInvoiceInfo: TextView,
        v: View?,
    ) {
        val view = activity.layoutInflater.inflate(R.layout.activity_edit_table_with_title, null)
        val dialog = PopUps.createDialog(activity.self, view)
        if (activity.isFinishing.not())
            dialog.show()
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        lytAll.gravity = Gravity.CENTER
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        val txtInformation = view.findViewById<TextView>(R.id.txtInformation)
        val txtExplain = view.findViewById<TextView>(R.id.txtExplain)
        txtTitle.setText(getString(R.string.main_invoice_info))
        txtInformation.visibility = View.GONE
        txtExplain.text = getText(R.string.please_complete_it)
        val edtTxtInvoiceTitle = MyEditText(
            self,
            lytAll,
            txtValueInvoiceTitle.text.toString(),
            getString(R.string.invoice_title)
        )
        val edtTxtInvoiceInfo = MyEditText(
            self,
            lytAll,
            txtValueInvoiceInfo.text.toString(),
            getString(R.string.invoice_info),
            maxLine = 10,
            maxLength = 1000
        )
        val btnSubmit =
            MyBtn(self, lytAll, title = getString(R.string.settings)) {
                SettingTable.instance.putString(
                    "pre_invoice_title",
                    edtTxtInvoiceTitle.getString()
                )
                SettingTable.instance.putString(
                    "pre_invoice_info",
                    edtTxtInvoiceInfo.getString()
                )
                txtValueInvoiceTitle.setText(edtTxtInvoiceTitle.getString())
                txtValueInvoiceInfo.setText(edtTxtInvoiceInfo.getString())
                dialog.dismiss()
            }
        AppUtils.setupViewGroup(view as ViewGroup, false)
    }

    /**
     * Opens a dialog with six seller fields prefilled from the section rows. Name is capped at 100
     * characters and address at 1000. Submit stores all six keys, then copies each value into its
     * matching row and dismisses.
     */
    private fun showSellerInfoEditor(
        activity: ActivityInvoiceSettings,
        txtValueSellerName: TextView,
        txtValueSellerPhone: TextView,
        txtValueSellerAddress: TextView,
        txtValueSellerPostalCode: TextView,
        txtValueSellerCodeMelli: TextView,
        txtValueSellerShomareEghtesadi: TextView,
        v: View?,
    ) {
        val view = activity.layoutInflater.inflate(R.layout.activity_edit_table_with_title, null)
        val dialog = PopUps.createDialog(activity.self, view)
        if (activity.isFinishing.not())
            dialog.show()
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        lytAll.gravity = Gravity.CENTER
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        val txtInformation = view.findViewById<TextView>(R.id.txtInformation)
        val txtExplain = view.findViewById<TextView>(R.id.txtExplain)
        txtTitle.setText(getString(R.string.seller_information))
        txtInformation.visibility = View.GONE
        txtExplain.text = getText(R.string.please_complete_it)
        val edtTxtSellerName = MyEditText(
            self,
            lytAll,
            txtValueSellerName.text.toString(),
            getString(R.string.seller_name),
            maxLength = 100
        )
        val edtTxtSellerPhone = MyEditText(
            self,
            lytAll,
            txtValueSellerPhone.text.toString(),
            getString(R.string.phone)
        )
        val edtTxtSellerAddress = MyEditText(
            self,
            lytAll,
            txtValueSellerAddress.text.toString(),
            getString(R.string.address),
            maxLength = 1000
        )
        val edtTxtSellerPostalCode = MyEditText(
            self,
            lytAll,
            txtValueSellerPostalCode.text.toString(),
            getString(R.string.postal_code)
        )
        val edtTxtSellerCodeMelli = MyEditText(
            self,
            lytAll,
            txtValueSellerCodeMelli.text.toString(),
            getString(R.string.code_melli)
        )
        // This field edits the value stored under seller_shomare_eghtesadi and shown in
        // txtValueSellerShomareEghtesadi.
        val edtTxtSellerShomareSabt = MyEditText(
            self,
            lytAll,
            txtValueSellerShomareEghtesadi.text.toString(),
            getString(R.string.shomare_eghtesadi)
        )
        val btnSubmit = MyBtn(
            self,
            lytAll,
            title = getString(R.string.settings)
        ) {
            SettingTable.instance.putString(
                "seller_name",
                edtTxtSellerName.getString()
            )
            SettingTable.instance.putString(
                "seller_phone",
                edtTxtSellerPhone.getString()
            )
            SettingTable.instance.putString(
                "seller_address",
                edtTxtSellerAddress.getString()
            )
            SettingTable.instance.putString(
                "seller_postal_code",
                edtTxtSellerPostalCode.getString()
            )
            SettingTable.instance.putString(
                "seller_code_melli",
                edtTxtSellerCodeMelli.getString()
            )
            SettingTable.instance.putString(
                "seller_shomare_eghtesadi",
                edtTxtSellerShomareSabt.getString()
            )
            txtValueSellerName.text = edtTxtSellerName.getString()
            txtValueSellerPhone.text = edtTxtSellerPhone.getString()
            txtValueSellerAddress.text = edtTxtSellerAddress.getString()
            txtValueSellerPostalCode.text = edtTxtSellerPostalCode.getString()
            txtValueSellerCodeMelli.text = edtTxtSellerCodeMelli.getString()
            txtValueSellerShomareEghtesadi.text = edtTxtSellerShomareSabt.getString()
            dialog.dismiss()
        }
        AppUtils.setupViewGroup(view as ViewGroup, false)
    }

    /**
     * Starts the A4 preview with the three ids this screen received, including zeros for the ones
     * that were absent.
     */
    private fun openInvoicePreview(activity: ActivityInvoiceSettings, v: View?) {
        activity.startActivity(
            Intent(activity.self, ActivityInvoiceA4::class.java)
                .putExtra("pre_invoice_id", preInvoiceId)
                .putExtra("buy_sell_id", buySellId)
                .putExtra("back_buy_sell_id", backBuySellId)
        )
    }

    /**
     * Delete links under the stamp, signature and logo; assigned in onCreate and shown only while
     * an image is loaded.
     */
    lateinit var txtDeleteStamp: TextView
    lateinit var txtDeleteSign: TextView
    lateinit var txtDeleteLogo: TextView

    /**
     * Asks for confirmation; deleteLogo runs only from the popup's confirm callback.
     */
    private fun confirmDeleteLogo(activity: ActivityInvoiceSettings, v: View?) {
        val title = activity.getString(R.string.alert)
        val description = activity.getString(R.string.are_you_sure)
        PopUps.showDefaultPopUp(activity, title, description) {
            deleteLogo(activity)
        }
    }

    /**
     * Clears the displayed logo, replaces the stored value with an empty string so onCreate finds
     * no logo next time, and hides the delete link. The white background set when the logo was
     * loaded is left as it is.
     */
    private fun deleteLogo(activity: ActivityInvoiceSettings) {
        activity.imgLogo.imageView.setImageDrawable(null)
        SettingTable.instance.putString("logo", "")
        activity.txtDeleteLogo.visibility = View.GONE
    }

    /**
     * Same confirm-then-delete flow for the signature.
     */
    private fun confirmDeleteSign(activity: ActivityInvoiceSettings, v: View?) {
        val title = activity.getString(R.string.alert)
        val description = activity.getString(R.string.are_you_sure)
        PopUps.showDefaultPopUp(activity, title, description) {
            deleteSign(activity)
        }
    }

    /**
     * Clears the signature view, empties the stored "sign" value and hides its delete link.
     */
    private fun deleteSign(activity: ActivityInvoiceSettings) {
        activity.imgSign.imageView.setImageDrawable(null)
        SettingTable.instance.putString("sign", "")
        activity.txtDeleteSign.visibility = View.GONE
    }

    /**
     * Same confirm-then-delete flow for the stamp.
     */
    private fun confirmDeleteStamp(activity: ActivityInvoiceSettings, v: View?) {
        val title = activity.getString(R.string.alert)
        val description = activity.getString(R.string.are_you_sure)
        PopUps.showDefaultPopUp(activity, title, description) {
            deleteStamp(activity)
        }
    }

    /**
     * Clears the stamp view, empties the stored "stamp" value and hides its delete link.
     */
    private fun deleteStamp(activity: ActivityInvoiceSettings) {
        activity.imgStamp.imageView.setImageDrawable(null)
        SettingTable.instance.putString("stamp", "")
        activity.txtDeleteStamp.visibility = View.GONE
    }

    /**
     * Maps the checked button id to a paper size code, using the same codes onCreate reads:
     * horizontal 2, vertical 1, mini 8. For the two full-size choices it calls
     * setProductCheckboxesVisible(false), which shows the product code and info checkboxes; mini
     * leaves their visibility unchanged. Ids matching no branch are ignored.
     */
    private fun onPaperSizeChanged(
        activity: ActivityInvoiceSettings,
        group: RadioGroup?,
        checkedId: Int,
    ) {
        when (checkedId) {
            R.id.radioBtnHorizontal -> {
                InvoiceSettings.setPaperSize(2)
                activity.setProductCheckboxesVisible(false)
            }
            R.id.radioBtnVertical -> {
                InvoiceSettings.setPaperSize(1)
                activity.setProductCheckboxesVisible(false)
            }
            R.id.radioBtnMini -> {
                InvoiceSettings.setPaperSize(8)
            }
        }
    }

    /**
     * Each toggle handler stores the new state under the same key onCreate reads for that
     * checkbox.
     */
    private fun onShowProductCodeChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SettingTable.instance.putBoolean("show_product_code", isChecked)
    }

    private fun onShowProductInfoChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SettingTable.instance.putBoolean("show_product_info", isChecked)
    }

    private fun onHideOffChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SettingTable.instance.putBoolean("hide_off", isChecked)
    }

    private fun onShowInvoiceInfoChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SettingTable.instance.putBoolean("show_invoice_info", isChecked)
    }

    private fun onShowPreviousDebtChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        SettingTable.instance.putBoolean("show_previos_debt", isChecked)
    }

    /**
     * Handles only a successful UCrop result; data is asserted non-null. The cropped image is
     * loaded from the returned URI through MediaStore. A logo or stamp is stored as Base64 PNG at
     * quality 100, and the target is chosen by comparing selectedImageView with the picker fields.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            val resultUri: Uri? = UCrop.getOutput(data!!)
            var imageBitmap: Bitmap? = MediaStore.Images.Media.getBitmap(contentResolver, resultUri)
            if (selectedImageView == imgLogo) {
                SettingTable.instance.putString(
                    "logo",
                    AppUtils.encodeBitmapToBase64(imageBitmap!!, Bitmap.CompressFormat.PNG, 100)
                )
            } else if (selectedImageView == imgSign) {
                val enc_sign = SettingTable.instance.getLargeString("sign", "")
                if (enc_sign.length > 1)
                    imageBitmap = AppUtils.decodeBase64Bitmap(enc_sign)
            } else if (selectedImageView == imgStamp) {
                SettingTable.instance.putString(
                    "stamp",
                    AppUtils.encodeBitmapToBase64(imageBitmap!!, Bitmap.CompressFormat.PNG, 100)
                )
            }
            // Shows the delete link that belongs to the picker that received the image.
            if (selectedImageView == imgLogo) {
                txtDeleteLogo?.visibility = View.VISIBLE
            } else if (selectedImageView == imgSign) {
                txtDeleteSign?.visibility = View.VISIBLE
            } else if (selectedImageView == imgStamp) {
                txtDeleteStamp?.visibility = View.VISIBLE
            }
            // Puts the resulting bitmap into the picker that started the request; nothing happens
            // if no picker was selected.
            selectedImageView?.imageView?.setImageBitmap(imageBitmap)
        }
    }

    /**
     * Reloads the signature after returning from the signing screen. The flag is cleared first, so
     * later resumes skip this. The stored text must be longer than two characters before the
     * delete link is shown and the decoded bitmap is displayed.
     */
    override fun onResume() {
        super.onResume()
        if (waitingForSign) {
            waitingForSign = false
            val enc_sign = SettingTable.instance.getLargeString("sign", "")
            if (enc_sign.length > 2) {
                txtDeleteSign?.visibility = View.VISIBLE
                val sign = AppUtils.decodeBase64Bitmap(enc_sign)
                imgSign.imageView.setImageBitmap(sign)
            }
        }
    }
}
