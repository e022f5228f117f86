/*
 * Builds the screen where an invoice's customer, seller, product, cost, payment and layout details
 * are entered before the invoice is saved or printed. onCreate starts from the nonzero intent
 * extra, checked in this order: a sell record (customer_buy_id), a stored invoice (invoice_id) or
 * a customer (customer_id). With none of these it starts from blank fields and per-user seller
 * preferences. Product and cost rows are inflated on demand, and their text watchers feed
 * updateProductTotal and updateCostTotal, which both end in updateGrandTotal. Save and print go
 * through performAction: it needs a chosen theme and reads the theme colours, runs saveInvoice on
 * a BackgroundTask, then onSaveFinished either confirms the save or opens the Mini or A4 viewer.
 */
package ir.zallemex.supermarket.invoice;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caverock.androidsvg.SVG;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mohamadamin.persianmaterialdatetimepicker.date.b;
import com.mohamadamin.persianmaterialdatetimepicker.time.RadialPickerLayout;
import com.mohamadamin.persianmaterialdatetimepicker.time.e_2;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.rey.material.widget.CheckBox;
import com.yalantis.ucrop.UCrop;

import d.f.a.e.a;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.invoice.InvoiceThemes.ThemeStyle;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ProductUtils;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.ActivityBarCodeScaner;
import tools.ActivitySowImageFullScreen;
import tools.AppUtils;
import tools.BackgroundTask;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DatabaseProvider;
import tools.DialogUtils;
import tools.KeyValue;
import tools.Prefs;
import tools.SuggestionAdapter;
import tools.colorpicker.ColorPicker;
import tools.custom_views.CustomExpandableLayout;
import tools.custom_views.MyCustomEditText;
import tools.custom_views.MyCustomTextView;
import tools.custom_views.SimpleTextWatcher;
import tools.my_selector.FundAccountSelector;
import tools.signaturepad.ActivitySign;

/**
 * Every view registered with setOnClickListener(this) is handled by the single switch in onClick.
 * The overrides b and c further down receive a time string and a date string and write them into
 * dateTimeView.
 */
public class ActivityAddInvoiceInfo extends BaseActivity implements View.OnClickListener, e_2.h_2,
        b.d_2 {

    /**
     * Customer fields. They are filled by loadSellInvoice, loadSavedInvoice or loadCustomer, and
     * saveInvoice copies them into the customer JSON object.
     */
    MyCustomEditText customerNameEdit;
    MyCustomEditText customerEconomicaEdit;
    MyCustomEditText customerCodeEdit;
    MyCustomEditText customerPostalEdit;
    MyCustomEditText customerPhoneEdit;
    MyCustomEditText customerAddressEdit;

    /**
     * Seller fields. onCreate preloads them from per-user preference keys, and saveInvoice writes
     * them back, so the next invoice starts with the same seller details.
     */
    MyCustomEditText sellerShopEdit;
    MyCustomEditText sellerEconomicaEdit;
    MyCustomEditText sellerCodeEdit;
    MyCustomEditText sellerPostalEdit;
    MyCustomEditText sellerPhoneEdit;
    MyCustomEditText sellerAddressEdit;

    /**
     * Invoice title and number. The title defaults to the last title saved for the same kind of
     * invoice (sell invoice or pre-invoice).
     */
    MyCustomEditText invoiceTitleEdit;
    MyCustomEditText invoiceIdEdit;

    /**
     * paidEdit, offPriceEdit and previousDebtEdit feed updateGrandTotal through text watchers.
     * offPercentEdit changes offPriceEdit in return, so the discount can be typed either as an
     * amount or as a percentage of listTotal.
     */
    MyCustomEditText paidEdit;
    MyCustomEditText offPriceEdit;
    MyCustomEditText offPercentEdit;
    MyCustomEditText previousDebtEdit;
    /**
     * Shows the grand total plus the previous debt. updateGrandTotal refreshes it only while
     * previousDebtCheckBox is checked.
     */
    MyCustomTextView previousDebtSumView;
    /**
     * Created once in onCreate. It only supplies the starting year, month, day, hour and minute
     * for the pickers; the values picked are never written back into it.
     */
    PersianCalendar calendar;
    SwipeRefreshLayout swipeLayout;
    /**
     * Re-entry guards for the two discount watchers. While one watcher writes into the other
     * field, that field's watcher sees the flag and returns at once, so the amount and the
     * percentage don't keep rewriting each other.
     */
    boolean priceUpdating;
    boolean percentUpdating;
    /**
     * Paper and orientation code chosen in saveInvoice: A4 is 1 (horizontal) or 2 (vertical), A5
     * is 3 or 4, B5 is 5 or 6, and Mini is 7. loadSavedInvoice maps the code back to radio
     * buttons, and openInvoiceView uses it to pick the viewer.
     */
    int paperSizeCode;
    /**
     * The product row whose barcode button was tapped last. fillProductByBarcode writes the
     * scanned product's name and price into it.
     */
    View pendingBarcodeRow;
    LinearLayout otherCostsLayout;
    /**
     * Sum of all cost row prices. updateCostTotal rebuilds it from scratch each time, and
     * getAllRowsTotal adds it to listTotal.
     */
    double costTotal;
    /**
     * Running number shown on each new cost row. It only grows, because rows are never removed;
     * clearing a row only empties its text.
     */
    int costRowCount;
    LinearLayout productListLayout;
    /**
     * Sum of price times count over the product rows. Tax and the percentage discount are worked
     * out from this value only; cost rows are not part of it.
     */
    double listTotal;
    int productRowCount = 0;
    /**
     * Id handed to the invoice viewer. saveInvoice sets it after updating or inserting the stored
     * invoice.
     */
    int savedInvoiceId = 0;
    /**
     * 0 means the invoice has not been stored yet. After the first insert, saveInvoice puts the
     * new id here, so later saves from the same screen update that record instead of inserting
     * another.
     */
    int invoiceId;
    /**
     * onCreate sets this to "customer_buy". onSuggestionSelected and applyProduct fill in the sell
     * price for "seller_buy" and "customer_buy", and 0 for any other value.
     */
    String buyType;
    /**
     * saveInvoice sets this to false on entry and to true only on its last line. When validation
     * stops a save early, onSaveFinished finds false and neither confirms the save nor opens the
     * viewer.
     */
    boolean invoiceSaved = false;

    // Logo Signature Stamp
    RoundedImageView logoImage;
    RoundedImageView signImage;
    RoundedImageView stampImage;
    /**
     * Records which of logoImage, signImage or stampImage the next crop result (request 69)
     * belongs to. It is set when the image is tapped in onClick.
     */
    ImageView pendingImageView;
    TextView deleteLogoText;
    TextView deleteSignText;
    TextView deleteStampText;

    CheckBox showLogoCheckBox;
    CheckBox showSignCheckBox;
    CheckBox showStampCheckBox;
    TextView sumAllView;
    /**
     * Date and time strings from the picker callbacks c and b. dateTimeView shows them joined as
     * "date - time".
     */
    String selectedDate = "";
    String selectedTime = "";
    /**
     * Ids read from the intent in onCreate. When nonzero, customerBuyId both chooses
     * loadSellInvoice and makes saveInvoice remember the title under the sell-invoice key.
     */
    long customerBuyId;
    long customerId;
    MyCustomTextView dateTimeView;
    MyCustomEditText invoiceDescEdit;
    CheckBox productInfoCheckBox;
    CheckBox productCodeCheckBox;
    /**
     * One entry per product row and per cost row. updateProductTotal and updateCostTotal loop over
     * these lists instead of the layouts, and entries are only ever added.
     */
    ArrayList<ItemRow> productRows = new ArrayList<>();
    ArrayList<ItemRow> costRows = new ArrayList<>();
    TextView costTotalView;
    TextView productTotalView;
    CheckBox previousDebtCheckBox;
    CheckBox taxCheckBox;
    RadioGroup orientationGroup;
    RadioGroup sizeGroup;
    LinearLayout themesLayout;
    CustomExpandableLayout logoLayout;
    CustomExpandableLayout signLayout;
    CustomExpandableLayout stampLayout;
    CustomExpandableLayout themeLayout;
    /**
     * Checkboxes of all theme previews, in the order buildThemes added them. uncheckOtherThemes
     * uses this list so that only one theme stays selected.
     */
    ArrayList<CheckBox> themeCheckBoxes;
    /**
     * Id of the selected theme, or -1 for none. performAction refuses to save or print while it is
     * -1.
     */
    int themeId = -1;
    /**
     * Swatch colours of the checked theme, read fresh in performAction and passed to the A4
     * viewer. 0 means no colour was found.
     */
    int color1 = 0;
    int color2 = 0;
    /**
     * Set when ActivitySign is started from onClick. onResume checks it once, clears it and
     * reloads the sign image from disk.
     */
    boolean returnedFromSign = false;
    /**
     * Name the stored invoice is saved under. While it is empty, the save sheet asks for a name
     * first. Once it has been set from a dialog or from loadSavedInvoice, later saves reuse it
     * without asking.
     */
    String savedInvoiceName = "";
    /**
     * Action codes passed from performAction to onSaveFinished: saveAction (2) shows a
     * confirmation, and printAction (1) opens the invoice viewer.
     */
    int saveAction = 2;
    int printAction = 1;
    /**
     * Debt figure used to prefill previousDebtEdit when its checkbox is turned on. loadSellInvoice
     * computes it, or loadSavedInvoice reads it from the stored invoice.
     */
    double previousDebtAmount;
    MyCustomEditText roundNumbersEdit;
    /**
     * Text of the rounding field just before each edit. afterTextChanged removes it from the new
     * text, so only the newly typed digit is kept.
     */
    String previousRoundText = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The generic container layout is loaded first, then the invoice form is inflated and
        // placed inside the swipe layout in place of its children.
        setContentView(R.layout.activity_view_no_transparent);

        swipeLayout = findViewById(R.id.swipe);
        swipeLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));

        // Each extra defaults to 0 when it is missing. The loader chain near the end of onCreate
        // checks customerBuyId first, then invoiceId, then customerId.
        customerBuyId = getIntent().getLongExtra("customer_buy_id", 0);
        customerId = getIntent().getLongExtra("customer_id", 0);
        invoiceId = getIntent().getIntExtra("invoice_id", 0);

        swipeLayout.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.activity_insert_invoice_info, null);
        swipeLayout.addView(view);
        // Pull-to-refresh is turned off; the swipe layout only serves as a container here.
        swipeLayout.setEnabled(false);

        ((TextView) findViewById(R.id.txtFab)).setText(getString(R.string.ic_print));

        logoImage = findViewById(R.id.imgLogo);
        signImage = findViewById(R.id.imgSign);
        stampImage = findViewById(R.id.imgStamp);

        deleteSignText = findViewById(R.id.txtDeleteSign);
        deleteLogoText = findViewById(R.id.txtDeleteLogo);
        deleteStampText = findViewById(R.id.txtDeleteStamp);

        previousDebtEdit = findViewById(R.id.previousDebt);
        previousDebtSumView = findViewById(R.id.sumAllByPreviousDebt);
        previousDebtCheckBox = findViewById(R.id.chkPreviousDebt);
        paidEdit = findViewById(R.id.paid);
        offPriceEdit = findViewById(R.id.offPrice);
        offPercentEdit = findViewById(R.id.offPercent);

        stampLayout = findViewById(R.id.stampLyt);
        signLayout = findViewById(R.id.signLyt);
        logoLayout = findViewById(R.id.logoLyt);
        themeLayout = findViewById(R.id.themeLyt);

        roundNumbersEdit = findViewById(R.id.edtRoundNumbers);
        // The rounding field holds a single digit. Its help button opens showRoundHelp, and its
        // starting value comes from the stored rounding preference.
        roundNumbersEdit.setSplitMode(false);
        roundNumbersEdit.getBtn2().setText(getString(R.string.ic_help));
        roundNumbersEdit.getBtn2().setVisibility(View.VISIBLE);
        roundNumbersEdit.getBtn2().setOnClickListener(this::showRoundHelp);
        roundNumbersEdit.setText(String.valueOf(Prefs.getInt(Prefs.ROUND_NUMBERS_KEY, 0)));
        previousDebtEdit.setSplitMode(false);

        roundNumbersEdit.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Saves the old text so afterTextChanged can strip it out. For example, old text
                // "3" plus a typed "5" gives "35", which becomes "5".
                previousRoundText = roundNumbersEdit.getText();

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher removes itself before its own setText calls so they don't call it
                // again recursively; it is added back before the value is saved.
                roundNumbersEdit.getEditText().removeTextChangedListener(this);
                // Any text that parses to zero, such as "00", is normalised to "0" before and
                // after the old text is removed.
                if (roundNumbersEdit.getText().length() > 0 && roundNumbersEdit.getLong() == 0)
                    roundNumbersEdit.setText("0");
                // Only a two-or-more character result is trimmed. replaceFirst removes the first
                // match of the old text, so "33" with old text "3" becomes "3", and "35" becomes
                // "5".
                if (roundNumbersEdit.getText().length() > 1) {
                    roundNumbersEdit.setText(roundNumbersEdit.getText().replaceFirst(previousRoundText, ""));

                }
                if (roundNumbersEdit.getText().length() > 0 && roundNumbersEdit.getLong() == 0)
                    roundNumbersEdit.setText("0");
                // Values of 10 or more cannot stay in the single-digit field and are reset to "0".
                if (roundNumbersEdit.getLong() >= 10) {
                    roundNumbersEdit.setText("0");
                }
                roundNumbersEdit.getEditText().addTextChangedListener(this);
                // Every edit is saved right away, so the next invoice starts with the same
                // rounding digit.
                Prefs.putString(Prefs.ROUND_NUMBERS_KEY, roundNumbersEdit.getLong() + "");
            }
        });

        // A4 and vertical are checked as defaults. For new invoices the saved choice replaces them
        // further down, and loadSavedInvoice replaces them for stored invoices.
        orientationGroup = findViewById(R.id.radioGroupOriation);
        sizeGroup = findViewById(R.id.radioGroupSize);
        ((RadioButton) findViewById(R.id.radioBtnA4)).setChecked(true);
        ((RadioButton) findViewById(R.id.radioBtnVertical)).setChecked(true);

        customerNameEdit = findViewById(R.id.customerName);
        customerEconomicaEdit = findViewById(R.id.customerEconomicaNumber);
        customerCodeEdit = findViewById(R.id.customerCodeSabt);
        customerPostalEdit = findViewById(R.id.customerPostalCode);
        customerPhoneEdit = findViewById(R.id.customerPhone);
        customerAddressEdit = findViewById(R.id.customerAddress);

        sellerShopEdit = findViewById(R.id.sellerShopName);
        sellerEconomicaEdit = findViewById(R.id.sellerEconomicaNumber);
        sellerCodeEdit = findViewById(R.id.sellerCodeSabt);
        sellerPostalEdit = findViewById(R.id.sellerPostalCode);
        sellerPhoneEdit = findViewById(R.id.sellerPhone);
        sellerAddressEdit = findViewById(R.id.sellerAddress);

        invoiceTitleEdit = findViewById(R.id.invoiceTitle);
        invoiceIdEdit = findViewById(R.id.invoiceID);

        taxCheckBox = findViewById(R.id.chkTax);

        dateTimeView = findViewById(R.id.dateTime);
        invoiceDescEdit = findViewById(R.id.invoiceDesc);

        productCodeCheckBox = findViewById(R.id.chkProductCode);
        productInfoCheckBox = findViewById(R.id.chkProductInfo);
        // Both product display options are kept per user, under the keys that saveInvoice writes
        // back.
        productInfoCheckBox.setCheckedImmediately(App.getPrefs().getBoolean("chkProductInfo" + UserSession.getUserKey(), false));
        productCodeCheckBox.setCheckedImmediately(App.getPrefs().getBoolean("chkProductCode" + UserSession.getUserKey(), false));

        // Sell invoices take the last sell-invoice title and pre-invoices take the last
        // pre-invoice title. A stored title is used only when it is longer than one character;
        // otherwise a default title is built, with the shop name added for shop users.
        if (customerBuyId > 0) {
            if (App.getPrefs().getString("lastInvoiceTitle" + UserSession.getUserKey(),
                    "").length() > 1) {
                invoiceTitleEdit.setText(
                        App.getPrefs().getString("lastInvoiceTitle" + UserSession.getUserKey(),
                                "")
                );
            } else {
                if (UserSession.isShop())
                    invoiceTitleEdit.setText(
                            getString(R.string.sell_invoice_shop) + " " + UserSession.getShopName()
                    );
                else invoiceTitleEdit.setText(getString(R.string.sell_invoice));
            }
        } else {
            if (App.getPrefs().getString("lastPreInvoiceTitle" + UserSession.getUserKey(),
                    "").length() > 1) {
                invoiceTitleEdit.setText(
                        App.getPrefs().getString("lastPreInvoiceTitle" + UserSession.getUserKey(),
                                "")
                );
            } else {
                if (UserSession.isShop())
                    invoiceTitleEdit.setText(
                            getString(R.string.sell_preinvoice_shop) + " " + UserSession.getShopName()
                    );
                else invoiceTitleEdit.setText(getString(R.string.preinvoice));
            }
        }

        // Each expandable card's icon opens an info dialog that explains that card.
        stampLayout.findViewById(R.id.txtIcon).setOnClickListener(this::showStampHelp);
        signLayout.findViewById(R.id.txtIcon).setOnClickListener(this::showSignHelp);
        logoLayout.findViewById(R.id.txtIcon).setOnClickListener(this::showLogoHelp);
        themeLayout.findViewById(R.id.txtIcon).setOnClickListener(this::showThemeHelp);

        // Title and description may wrap onto a second line.
        invoiceTitleEdit.getEditText().setMaxLines(2);
        invoiceTitleEdit.getEditText().setSingleLine(false);
        invoiceDescEdit.getEditText().setMaxLines(2);
        invoiceDescEdit.getEditText().setSingleLine(false);

        // The field starts with today's date as text; the picker's own starting values come from
        // calendar.
        String date = AppUtils.currentDate();
        dateTimeView.setText(date);
        calendar = new PersianCalendar();
        dateTimeView.setOnClickListener(this::showDatePicker);

        showSignCheckBox = findViewById(R.id.chkShowSign);
        showLogoCheckBox = findViewById(R.id.chkShowLogo);
        showStampCheckBox = findViewById(R.id.chkShowStamp);

        // sumAllView is the inner text view of the compound sumAll view, and updateGrandTotal
        // writes the grand total into it.
        sumAllView = findViewById(R.id.sumAll).findViewById(R.id.edt);

        // For each seller field and the description: when the per-user key is empty, the value
        // under the shared key without a user suffix is copied into it. A user with no saved
        // values of their own thus starts from the shared ones.
        if (App.getPrefs().getString("sellerShopName" + UserSession.getUserKey(),
                "").length() == 0) {
            App.getPrefs().edit().putString("sellerShopName" + UserSession.getUserKey(),
                    App.getPrefs().getString("sellerShopName", "")).apply();
        }
        if (App.getPrefs().getString("sellerEconomicaNumber" + UserSession.getUserKey(),
                "").length() == 0) {
            App.getPrefs().edit().putString(
                    "sellerEconomicaNumber" + UserSession.getUserKey(),
                    App.getPrefs().getString("sellerEconomicaNumber", "")).apply();
        }
        if (App.getPrefs().getString("sellerCodeSabt" + UserSession.getUserKey(),
                "").length() == 0) {
            App.getPrefs().edit().putString(
                    "sellerCodeSabt" + UserSession.getUserKey(),
                    App.getPrefs().getString("sellerCodeSabt", "")).apply();
        }
        if (App.getPrefs().getString("sellerPostalCode" + UserSession.getUserKey(),
                "").length() == 0) {
            App.getPrefs().edit().putString("sellerPostalCode" + UserSession.getUserKey(),
                    App.getPrefs().getString("sellerPostalCode", "")).apply();
        }
        if (App.getPrefs().getString("sellerPhone" + UserSession.getUserKey(),
                "").length() == 0) {
            App.getPrefs().edit().putString("sellerPhone" + UserSession.getUserKey(),
                    App.getPrefs().getString("sellerPhone", "")).apply();
        }
        if (App.getPrefs().getString("sellerAddress" + UserSession.getUserKey(),
                "").length() == 0) {
            App.getPrefs().edit().putString("sellerAddress" + UserSession.getUserKey(),
                    App.getPrefs().getString("sellerAddress", "")).apply();
        }
        if (App.getPrefs().getString("invoiceDesc" + UserSession.getUserKey(),
                "").length() == 0) {
            App.getPrefs().edit().putString("invoiceDesc" + UserSession.getUserKey(),
                    App.getPrefs().getString("invoiceDesc", "")).apply();
        }

        // The seller fields and the description are filled from the per-user keys that were just
        // filled in if they were empty.
        sellerShopEdit.setText(
                App.getPrefs().getString("sellerShopName" + UserSession.getUserKey(), ""));
        sellerEconomicaEdit.setText(
                App.getPrefs().getString("sellerEconomicaNumber" + UserSession.getUserKey()
                        , ""));
        sellerCodeEdit.setText(
                App.getPrefs().getString("sellerCodeSabt" + UserSession.getUserKey(),
                        ""));
        sellerPostalEdit.setText(
                App.getPrefs().getString("sellerPostalCode" + UserSession.getUserKey(), ""));
        sellerPhoneEdit.setText(
                App.getPrefs().getString("sellerPhone" + UserSession.getUserKey(), ""));
        sellerAddressEdit.setText(
                App.getPrefs().getString("sellerAddress" + UserSession.getUserKey(), ""));
        invoiceDescEdit.setText(
                App.getPrefs().getString("invoiceDesc" + UserSession.getUserKey(), ""));

        // Images, delete labels, the fab and the right toolbar action are all routed to onClick.
        logoImage.setOnClickListener(this);
        signImage.setOnClickListener(this);
        stampImage.setOnClickListener(this);
        stampImage.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        findViewById(R.id.txtRight).setOnClickListener(this);
        deleteSignText.setOnClickListener(this);
        deleteLogoText.setOnClickListener(this);
        deleteStampText.setOnClickListener(this);

        title = getString(R.string.input_invoice_informations);
        ArrayList<String> countRowsList = new ArrayList<>();
        productListLayout = findViewById(R.id.lytList);
        productTotalView = findViewById(R.id.txtPriceAll);
        costTotalView = findViewById(R.id.txtCostAll);
        otherCostsLayout = findViewById(R.id.lytOtherCosts);
        // buyType is fixed here. It decides which price onSuggestionSelected and applyProduct put
        // into a product row.
        buyType = "customer_buy";

        if (paperSizeCode == 7) {
            customerPhoneEdit.setVisibility(View.GONE);
            customerAddressEdit.setVisibility(View.GONE);
        }

        // Placeholder texts shown until rows exist; the row totals later replace them, or blank
        // them when a total is 0.
        productTotalView.setText(R.string.buy_list_empty_press_button);
        costTotalView.setText(R.string.cost_list_empty_press_button);

        // The listeners are attached before the restore calls below, so restoring a value fires
        // the listener and writes the same value back. These keys have no user suffix, unlike the
        // seller keys.
        showLogoCheckBox.setOnCheckedChangeListener(
                (compoundButton, b) -> App.getPrefs().edit().putBoolean(
                        "showLogoInvoice", b).apply());
        showSignCheckBox.setOnCheckedChangeListener(
                (compoundButton, b) -> App.getPrefs().edit().putBoolean(
                        "showSignInvoice", b).apply());
        showStampCheckBox.setOnCheckedChangeListener(
                (compoundButton, b) -> App.getPrefs().edit().putBoolean(
                        "showStampInvoice", b).apply());
        showLogoCheckBox.setChecked(App.getPrefs().getBoolean("showLogoInvoice", true));
        showSignCheckBox.setChecked(App.getPrefs().getBoolean("showSignInvoice", true));
        showStampCheckBox.setChecked(App.getPrefs().getBoolean("showStampInvoice", true));

        hideKeyboard();

        // The logo, sign and stamp files are looked for only when storage is available. An
        // existing file shows its image, its delete label and its show checkbox; a missing file
        // hides the checkbox.
        if (AppUtils.hasStorage(this)) {

            File imgLogo = new File(App.getLogoPath());
            File imgSign = new File(App.getSignPath());
            File imgStamp = new File(App.getStampPath());

            if (imgLogo.exists()) {
                Bitmap logoBitmap = BitmapFactory.decodeFile(imgLogo.getAbsolutePath());
                logoImage.setImageBitmap(logoBitmap);
                deleteLogoText.setVisibility(View.VISIBLE);
                findViewById(R.id.iconLogo).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txtLogo)).setText(R.string.for_edit_log_press_image);
                showLogoCheckBox.setVisibility(View.VISIBLE);
            } else {
                showLogoCheckBox.setVisibility(View.GONE);
            }

            if (imgSign.exists()) {
                // The sign file is drawn through loadSignImage's SVG path, while the logo and
                // stamp files are decoded as bitmaps.
                loadSignImage();
                deleteSignText.setVisibility(View.VISIBLE);
                findViewById(R.id.iconSign).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txtSing))
                        .setText(R.string.for_edit_sign_press_image);
                showSignCheckBox.setVisibility(View.VISIBLE);
            } else {
                showSignCheckBox.setVisibility(View.GONE);
            }

            if (imgStamp.exists()) {
                Bitmap logoBitmap = BitmapFactory.decodeFile(imgStamp.getAbsolutePath());
                stampImage.setImageBitmap(logoBitmap);
                deleteStampText.setVisibility(View.VISIBLE);
                findViewById(R.id.iconStamp).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.txtStamp)).setText(R.string.for_edit_stamp_press_image);
                showStampCheckBox.setVisibility(View.VISIBLE);
            } else {
                showStampCheckBox.setVisibility(View.GONE);
            }
        }

        // One watcher is shared by the paid and previous-debt fields; any edit to either
        // recomputes the grand total.
        TextWatcher twPrice = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateGrandTotal();
            }
        };
        paidEdit.getEditText().addTextChangedListener(twPrice);
        previousDebtEdit.getEditText().addTextChangedListener(twPrice);

        offPriceEdit.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // For example, with listTotal 200 and a discount of 50, the percentage becomes
                // 50/200×100 = 25. With a discount of 300 the percentage is 150, so the percentage
                // is set to 100 and the amount is capped to 200. The capped write runs this
                // watcher once more and sets the percentage to 100 again. With listTotal 0 the
                // percentage is always shown as 0.
                if (!percentUpdating) {
                    priceUpdating = true;
                    double off = AppUtils.getNumber(offPriceEdit.getEditText());
                    // Refreshes the grand total with the new discount before the percentage is
                    // written, and again after it.
                    updateGrandTotal();
                    double val = 0;
                    if (listTotal > 0) {
                        val = (off / listTotal) * 100;
                    }
                    if (val > 100) {
                        offPercentEdit.setText("" + App.getNumberFormat().format(100));
                        offPriceEdit.setText("" + App.getNumberFormat().format(listTotal));
                    } else if (val == 0) {
                        offPercentEdit.setText("0");
                    } else {
                        offPercentEdit.setText("" + App.getNumberFormat().format(val));
                    }
                    priceUpdating = false;
                    updateGrandTotal();

                }
            }
        });
        offPercentEdit.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // For example, 10 percent of a listTotal of 200 gives an amount of 20. 150 percent
                // would give 300, which is more than 200, so the percentage is reset to 100 and
                // the amount to 200. The priceUpdating flag keeps the amount watcher from writing
                // back.
                if (!priceUpdating) {
                    updateGrandTotal();
                    percentUpdating = true;
                    double per = AppUtils.getNumber(offPercentEdit.getEditText());
                    double val = (per / 100) * listTotal;
                    if (val > listTotal) {
                        offPercentEdit.setText("" + App.getNumberFormat().format(100));
                        offPriceEdit.setText("" + App.getNumberFormat().format(listTotal));
                    } else if (val == 0) {
                        offPriceEdit.setText("0");
                    } else {
                        offPriceEdit.setText("" + App.getNumberFormat().format(val));
                    }
                    percentUpdating = false;
                    updateGrandTotal();
                }
            }
        });

        // The hints for the discount amount and for paid carry the currency; the percentage hint
        // carries the percent label.
        offPriceEdit.setHintAndDescText(getString(R.string.off) + "( " + App.getCurrency() + " )");
        offPercentEdit.setHintAndDescText(
                getString(R.string.off) + "( " + getString(R.string.persent) + " )");
        paidEdit.setHintAndDescText(getString(R.string.payed) + "(" + App.getCurrency() + ")");

        findViewById(R.id.addNewCost).setOnClickListener(this);
        findViewById(R.id.addNewRow).setOnClickListener(this);
        TextView tvAllSum = findViewById(R.id.sumAll).findViewById(R.id.txtDesc);
        tvAllSum.setBackgroundColor(ContextCompat.getColor(this, R.color.bgVeryLight));
        tvAllSum.setText(R.string.sum_all_invoice);

        taxCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onTaxToggled(buttonView, isChecked));

        previousDebtCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onPreviousDebtToggled(buttonView, isChecked));

        // Only one loader runs. A sell record wins over a stored invoice, which wins over a bare
        // customer.
        if (customerBuyId > 0) {
            loadSellInvoice(customerBuyId);
        } else if (invoiceId > 0) {
            loadSavedInvoice(invoiceId);
        } else if (customerId > 0) {
            loadCustomer();
        }

        // This block runs for every invoice that is not yet stored, including those started from a
        // sell record. Each item of the shopping list store becomes an empty-priced cost row.
        // Orientation and paper size are restored from the values saveInvoice last wrote.
        if (invoiceId == 0) {
            for (String product : DatabaseProvider.ShoppingListStore.getAll()) {
                addCostRow(product, 0);
            }

            boolean isVertical = App.getPrefs().getBoolean("isVerticalMode",
                    true);

            RadioButton radioButtonVertical = findViewById(R.id.radioBtnVertical);
            RadioButton radioButtonHorizontal = findViewById(R.id.radioBtnHorizontal);

            if (isVertical) radioButtonVertical.setChecked(true);
            else radioButtonHorizontal.setChecked(true);

            String lastSelectedPaperSize = App.getPrefs().getString("lastSelectedPaperSize",
                    "A4");

            RadioButton radioButtonA4 = findViewById(R.id.radioBtnA4);
            RadioButton radioButtonA5 = findViewById(R.id.radioBtnA5);
            RadioButton radioButtonB5 = findViewById(R.id.radioBtnB5);
            RadioButton radioButtonMini = findViewById(R.id.radioBtnMini);

            switch (lastSelectedPaperSize) {
                case "A4":
                    radioButtonA4.setChecked(true);
                    break;

                case "A5":
                    radioButtonA5.setChecked(true);
                    break;

                case "B5":
                    radioButtonB5.setChecked(true);
                    break;


                // Mini also turns on simple mode and hides the orientation choice, because the
                // size listener is not attached yet.
                case "Mini":
                    radioButtonMini.setChecked(true);
                    setSimpleMode(true);
                    orientationGroup.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        // The size listener is attached only after loading, so radio changes made by
        // loadSavedInvoice or by the preference restore above don't run onPaperSizeChanged. The
        // Mini case above and loadSavedInvoice call setSimpleMode themselves.
        sizeGroup.setOnCheckedChangeListener((group, checkedId) -> onPaperSizeChanged(group, checkedId));

        // Theme previews are built after loading; the last used theme is preselected from
        // preferences.
        buildThemes();

        // Shows an initial grand total for whatever rows and amounts the loaders filled in.
        updateGrandTotal();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set when ActivitySign is started, and the sign file may or may not exist
        // afterwards. The label, icon and checkbox are updated from the file's existence, and then
        // the image is redrawn.
        if (returnedFromSign) {
            returnedFromSign = false;
            File sign = new File(App.getSignPath());
            if (sign.exists()) {
                deleteSignText.setVisibility(View.VISIBLE);
                findViewById(R.id.iconSign).setVisibility(View.GONE);
                showSignCheckBox.setVisibility(View.VISIBLE);
                loadSignImage();
            } else showSignCheckBox.setVisibility(View.GONE);
        }
    }

    void updateGrandTotal() {
        // all = costTotal + listTotal, plus 9% of listTotal when tax is checked, then minus the
        // discount and the paid amount, which are passed negated. For example, with list 1000,
        // costs 100 and tax on, this gives 1190; with a discount of 50 and 500 paid, the total is
        // 640.
        boolean tax = taxCheckBox.isChecked();
        double all = getAllRowsTotal();
        if (tax) all += (listTotal * 9) / 100;
        all = AppUtils.sumValues(all, -offPriceEdit.getDouble(), -paidEdit.getDouble());

        // A negative total shows a warning text instead of a number. Only a NaN total fails both
        // tests and reaches the last branch, which hides the description and shows a hint.
        if (all >= 0) {
            sumAllView.setText(
                    Html.fromHtml("<b>" + App.getNumberFormat().format(all) + "</b> " + App.getCurrency()));
            findViewById(R.id.sumAll).findViewById(R.id.txtDesc).setVisibility(View.VISIBLE);
        } else if (all < 0) {
            sumAllView.setText(R.string.last_price_minus_please_check);
        } else {
            findViewById(R.id.sumAll).findViewById(R.id.txtDesc).setVisibility(View.GONE);
            sumAllView.setHint(R.string.all_sum);
        }

        // The sum with previous debt is only refreshed while its checkbox is checked; when it is
        // unchecked, onPreviousDebtToggled hides the whole layout.
        if (previousDebtCheckBox.isChecked()) {
            previousDebtSumView.setText(Html.fromHtml(
                    "<b>" + App.getNumberFormat().format(
                            AppUtils.addValues(all, previousDebtEdit.getDouble())
                    ) + "</b> " + App.getCurrency()
            ));
        }
    }

    /**
     * Mini mode hides the seller card, most customer fields, the product display options, tax, and
     * the logo, sign, theme and stamp cards. The customer name and phone stay visible. Passing
     * false shows them all again.
     */
    void setSimpleMode(boolean enable) {
        if (enable) {
            findViewById(R.id.sellerCardView).setVisibility(View.GONE);
            customerEconomicaEdit.setVisibility(View.GONE);
            customerCodeEdit.setVisibility(View.GONE);
            customerPostalEdit.setVisibility(View.GONE);
            customerAddressEdit.setVisibility(View.GONE);
            customerPostalEdit.setVisibility(View.GONE);
            productInfoCheckBox.setVisibility(View.GONE);
            productCodeCheckBox.setVisibility(View.GONE);
            taxCheckBox.setVisibility(View.GONE);
            findViewById(R.id.logoCardView).setVisibility(View.GONE);
            findViewById(R.id.signCardView).setVisibility(View.GONE);
            findViewById(R.id.themeCardView).setVisibility(View.GONE);
            findViewById(R.id.stampCardView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sellerCardView).setVisibility(View.VISIBLE);
            customerEconomicaEdit.setVisibility(View.VISIBLE);
            customerCodeEdit.setVisibility(View.VISIBLE);
            customerPostalEdit.setVisibility(View.VISIBLE);
            customerAddressEdit.setVisibility(View.VISIBLE);
            customerPostalEdit.setVisibility(View.VISIBLE);
            productInfoCheckBox.setVisibility(View.VISIBLE);
            productCodeCheckBox.setVisibility(View.VISIBLE);
            taxCheckBox.setVisibility(View.VISIBLE);
            findViewById(R.id.logoCardView).setVisibility(View.VISIBLE);
            findViewById(R.id.signCardView).setVisibility(View.VISIBLE);
            findViewById(R.id.themeCardView).setVisibility(View.VISIBLE);
            findViewById(R.id.stampCardView).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Adds one cost row with the given title and price. It is used for the empty row added by the
     * button, for shopping list items and for stored costs, and it ends by recomputing the cost
     * total.
     */
    void addCostRow(String title, double price) {

        View costLayout = getLayoutInflater().inflate(R.layout.more_cost_single, null);

        ChangeTracker itemChangeTracker = new ChangeTracker();

        hideKeyboard();
        itemChangeTracker.bind(this, costLayout);

        TextView customCostTitleView = costLayout.findViewById(R.id.edt);
        EditText customCostPriceView = costLayout.findViewById(R.id.edtPrice);
        ChangeTracker priceTracker = new ChangeTracker();
        priceTracker.watch(customCostPriceView);
        customCostPriceView.setHint(Html.fromHtml("<small>" +
                getString(R.string.cost_price) + "(" +
                App.getCurrency() + ")" + "</small>"));

        TextView publicInfoTextView = costLayout.findViewById(R.id.txtDesc);
        TextView rowText = costLayout.findViewById(R.id.txtRow);

        publicInfoTextView.setBackgroundColor(ContextCompat.getColor(this,
                R.color.bgVeryLight));
        costLayout.setBackgroundColor(
                ContextCompat.getColor(this, R.color.bgVeryLight));

        // Row numbers count up across all cost rows added on this screen.
        costRowCount = costRowCount + 1;
        rowText.setText(costRowCount + "");
        AppUtils.applyFont((ViewGroup) costLayout);

        if (productListLayout.getChildCount() == 3) costTotalView.setText("");
        // A zero price leaves the field empty so its hint shows; updateCostTotal reads the row's
        // value with AppUtils.getNumber.
        if (price == 0)
            customCostPriceView.setText("");
        else customCostPriceView.setText(App.getNumberFormat().format(price));

        // New rows go to index 0, so the newest is shown on top. saveInvoice walks the children
        // from last to first to get insertion order back.
        otherCostsLayout.addView(costLayout, 0);

        CheckBox chkAddToShopping = costLayout.findViewById(R.id.chk);
        publicInfoTextView.setText(R.string.cost_title);
        customCostTitleView.setHint(R.string.cost_title);
        customCostTitleView.setSingleLine();
        if (price > 0)
            customCostPriceView.setText("" + App.getNumberFormat().format(price));
        customCostTitleView.setText(title);
        // The keep-title checkbox starts hidden, and the title watcher shows it once the title is
        // not empty.
        chkAddToShopping.setVisibility(View.GONE);

        // Cost rows fill only price; count stays null, and updateCostTotal reads only price.
        ItemRow costRow = new ItemRow();
        costRow.price = customCostPriceView;
        costRows.add(costRow);

        customCostTitleView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

                super.afterTextChanged(editable);
                if (customCostTitleView.getText().toString().length() == 0)
                    chkAddToShopping.setVisibility(View.GONE);
                else chkAddToShopping.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Every price edit recomputes the cost total, which in turn recomputes the grand total.
        customCostPriceView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

                super.afterTextChanged(editable);
                updateCostTotal();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Clearing empties both fields but keeps the row and its ItemRow entry. An empty row adds
        // nothing to the total, and saveInvoice drops it because its price is 0.
        costLayout.findViewById(R.id.txtClear).setOnClickListener(v -> clearRow(customCostTitleView
                , customCostPriceView, v));

        customCostTitleView.requestFocus();
        updateCostTotal();
    }

    /**
     * Adds one product row and prefills id, title, count and price when they are given. A row gets
     * name suggestions, a barcode button, a product picker and a clear button, and every price or
     * count edit recomputes listTotal.
     */
    void addProductRow(long id, String title, String code, double count, double price) {

        View productLayout = getLayoutInflater().inflate(R.layout.popup_add_product_single, null);

        ChangeTracker itemChangeTracker = new ChangeTracker();

        hideKeyboard();
        itemChangeTracker.bind(this, productLayout);

        AutoCompleteTextView customProductTitleView = productLayout.findViewById(R.id.edt);
        TextView customProductIdTextView = productLayout.findViewById(R.id.txtId);
        EditText customProductCountView = productLayout.findViewById(R.id.edtCount);
        EditText customProductPriceView = productLayout.findViewById(R.id.edtPrice);

        ChangeTracker priceTracker = new ChangeTracker();
        priceTracker.watch(customProductPriceView);
        ChangeTracker countTracker = new ChangeTracker();
        countTracker.watch(customProductCountView);

        customProductPriceView.setHint(Html.fromHtml(
                "<small>" +
                        getString(R.string.unit_price) +
                        "(" + App.getCurrency() +
                        ")" + "</small>"
        ));

        TextView txtBtn2 = productLayout.findViewById(R.id.txtBtn2);
        TextView txtClear = productLayout.findViewById(R.id.txtClear);
        productLayout.findViewById(R.id.chkUpdatePrice).setVisibility(View.GONE);

        // Fewer than 70 products shows suggestions with no typed character, fewer than 200 after
        // one, fewer than 400 after two. From 400 products up, the widget keeps its own default.
        // For example, with 150 products suggestions appear after one character.
        long productCount = ProductUtils.getProductNames().size();

        if (productCount < 70)
            customProductTitleView.setThreshold(0);
        else if (productCount < 200)
            customProductTitleView.setThreshold(1);
        else if (productCount < 400)
            customProductTitleView.setThreshold(2);

        TextView txtBtn3 = productLayout.findViewById(R.id.txtBtn3);
        TextView publicInfoTextView = productLayout.findViewById(R.id.txtDesc);
        TextView rowText = productLayout.findViewById(R.id.txtRow);

        publicInfoTextView.setBackgroundColor(ContextCompat.getColor(this
                , R.color.bgVeryLight));
        productLayout.setBackgroundColor(
                ContextCompat.getColor(this, R.color.bgVeryLight));

        productRowCount = productRowCount + 1;
        rowText.setText(productRowCount + "");
        AppUtils.applyFont((ViewGroup) productLayout);

        // Like cost rows, product rows are inserted at index 0, so the newest row is on top.
        if (productListLayout.getChildCount() == 3) productTotalView.setText("");
        productListLayout.addView(productLayout, 0);

        // An id of 0 leaves the hidden id text empty; saveInvoice reads this text back as the
        // row's product id.
        if (id > 0)
            customProductIdTextView.setText(id + "");

        CheckBox chkAddToProducts = productLayout.findViewById(R.id.chk);
        customProductCountView.setHint(R.string.tedad);
        publicInfoTextView.setText(R.string.product_name);
        customProductTitleView.setHint(R.string.product_name);
        customProductTitleView.setSingleLine();
        // Only positive values are written, so blank fields show their hints. A blank count counts
        // as 1 in updateProductTotal and saveInvoice.
        if (count > 0)
            customProductCountView.setText("" + App.getNumberFormat().format(count));
        if (price > 0)
            customProductPriceView.setText("" + App.getNumberFormat().format(price));
        customProductTitleView.setText(title);
        // An empty title shows the barcode button; once there is a title, the clear button shows
        // instead.
        if (title.length() == 0) {
            txtBtn2.setVisibility(View.VISIBLE);
            txtClear.setVisibility(View.GONE);
        } else {
            txtBtn2.setVisibility(View.GONE);
            txtClear.setVisibility(View.VISIBLE);
        }
        // The add-to-products checkbox starts hidden. The title watcher shows it only for names
        // not yet in the product list.
        chkAddToProducts.setVisibility(View.GONE);

        ItemRow productRow = new ItemRow();
        productRow.count = customProductCountView;
        productRow.price = customProductPriceView;
        productRows.add(productRow);

        customProductTitleView.setAdapter(new SuggestionAdapter(
                this,
                R.layout.drop_down_text_view,
                R.id.textAutoComplete,
                ProductUtils.getProductNameArray()
        ));

        // Besides swapping the barcode and clear buttons, the watcher shows the add-to-products
        // checkbox for a new name, unless the user is a marketer denied PRODUCT_ADD. A name that
        // matches an existing product hides the checkbox and unchecks it, so saveInvoice won't
        // insert a duplicate.
        customProductTitleView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

                super.afterTextChanged(editable);
                String editText = customProductTitleView.getText().toString();
                if (editText.length() > 0) {
                    txtBtn2.setVisibility(View.GONE);
                    txtClear.setVisibility(View.VISIBLE);
                } else {
                    txtClear.setVisibility(View.GONE);
                    txtBtn2.setVisibility(View.VISIBLE);
                }
                if (editText.length() == 0) {
                    chkAddToProducts.setVisibility(View.GONE);
                } else {
                    if (ProductUtils.getProductNames().contains(editText)) {
                        chkAddToProducts.setVisibility(View.GONE);
                        chkAddToProducts.setChecked(false);
                    } else {
                        boolean marketerWithoutAddProductPermission =
                                UserSession.isMarketer() && MarketerPermissions.check(MarketerPermissions.PRODUCT_ADD)
                                        == MarketerPermissions.DENIED;
                        if (!marketerWithoutAddProductPermission)
                            chkAddToProducts.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // One watcher instance is attached to both price and count, so either edit recomputes
        // listTotal.
        SimpleTextWatcher productPriceChangeWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {

                super.afterTextChanged(editable);
                updateProductTotal();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };

        txtBtn3.setVisibility(View.VISIBLE);
        txtBtn3.setOnClickListener(v -> openProductPicker(customProductTitleView,
                customProductIdTextView, customProductPriceView, v));

        customProductPriceView.addTextChangedListener(productPriceChangeWatcher);

        customProductCountView.addTextChangedListener(productPriceChangeWatcher);

        customProductTitleView.setOnItemClickListener((parent, view, position, id1) ->
                onSuggestionSelected(customProductTitleView, customProductIdTextView
                        , customProductPriceView, customProductCountView, parent, view, position, id1));

        // Clears name, count and price. The hidden id text is left as it is.
        productLayout.findViewById(R.id.txtClear).setOnClickListener(view ->
        {
            customProductTitleView.setText("");
            customProductCountView.setText("");
            customProductPriceView.setText("");
        });

        txtBtn2.setText(getString(R.string.ic_barcode));
        txtBtn2.setOnClickListener(v -> startBarcodeScan(productLayout, v));

        customProductTitleView.requestFocus();
        updateProductTotal();
    }

    private void startBarcodeScan(View productLayout, View v) {
        // Nothing happens without camera permission. The row is remembered so the scan result
        // (request 45) can be written into it in fillProductByBarcode.
        if (AppUtils.hasCameraPermission(this)) {
            Intent intent = new Intent(ActivityAddInvoiceInfo.this,
                    ActivityBarCodeScaner.class);
            startActivityForResult(intent, 45);
            pendingBarcodeRow = productLayout;
        }
    }

    private void openProductPicker(AutoCompleteTextView customProductTitleView, TextView customProductIdTextView, EditText customProductPriceView, View v) {
        // Opens the shared selector in "product" mode; the chosen id is written into this row by
        // applyProduct.
        FundAccountSelector fundSelector = new FundAccountSelector();
        fundSelector.open(ActivityAddInvoiceInfo.this, "product");
        fundSelector.setOnSelected(accountId ->
                applyProduct(customProductTitleView, customProductIdTextView, customProductPriceView, accountId));
    }

    /**
     * The id is read from the tapped dropdown row. If it parses to 0, the product is looked up by
     * the typed name. The price is filled only when that id exists: sell price for "seller_buy"
     * and "customer_buy", and 0 for any other buyType.
     */
    private void onSuggestionSelected(AutoCompleteTextView customProductTitleView, TextView customProductIdTextView, EditText customProductPriceView, EditText customProductCountView, AdapterView parent, View view, int position, long id1) {

        // The id comes from the hidden id view inside the tapped dropdown row.
        String productIdText = ((TextView) view.findViewById(R.id.txtId)).getText().toString();
        long id = AppUtils.parseLongText(productIdText);
        if (id == 0) {
            id = ProductUtils.findProductId(
                    customProductTitleView.getText().toString());
        }
        customProductIdTextView.setText(id + "");
        if (ProductUtils.exists(id + "")) {
            double price = 0;
            if (buyType.equals("seller_buy")) price = ProductUtils.getSellPrice(id + "");
            else if (buyType.equals("customer_buy")) price = ProductUtils.getSellPrice(id + "");
            customProductPriceView.setText(App.getNumberFormat().format(price));
        }

        // Focus moves to the count field, since name and price are now filled.
        customProductCountView.requestFocus();
    }

    /**
     * Unlike onSuggestionSelected, this writes the name for the chosen id and always sets the
     * price, with 0 for a buyType other than "seller_buy" or "customer_buy".
     */
    private void applyProduct(AutoCompleteTextView customProductTitleView, TextView customProductIdTextView, EditText customProductPriceView, long accountId) {
        customProductTitleView.setText(
                ProductUtils.getProductName(accountId)
        );
        customProductIdTextView.setText(accountId + "");
        double price = 0;
        if (buyType.equals("seller_buy")) price = ProductUtils.getSellPrice(accountId + "");
        else if (buyType.equals("customer_buy")) price = ProductUtils.getSellPrice(accountId + "");
        customProductPriceView.setText(App.getNumberFormat().format(price));
    }

    /**
     * This and the other help handlers hide the keyboard first, then show a fixed title and text
     * in an info dialog.
     */
    private void showRoundHelp(View v) {
        hideKeyboard();
        DialogUtils.showInfo(this, getString(R.string.help),
                getString(R.string.invoice_round_number_help));
    }

    private void showStampHelp(View v) {
        hideKeyboard();
        DialogUtils.showInfo(this, getString(R.string.stamp_title),
                getString(R.string.stamp_help));
    }

    private void onPreviousDebtToggled(CompoundButton buttonView, boolean isChecked) {
        // The total is recomputed before the field changes. Setting the field's text then fires
        // the shared watcher, which recomputes it again with the new value.
        updateGrandTotal();
        findViewById(R.id.lytPreviousDebt).setVisibility(isChecked ? View.VISIBLE : View.GONE);
        previousDebtEdit.getEditText().requestFocus();
        // Checking prefills previousDebtAmount, which loadSellInvoice or loadSavedInvoice set, and
        // is 0 otherwise. Unchecking empties the field, so saveInvoice stores the emptied field's
        // value as the previous debt.
        if (isChecked)
            previousDebtEdit.setText(Html.fromHtml(
                    "" + App.getNumberFormat().format(previousDebtAmount)
            ));
        else previousDebtEdit.setText("");
    }

    private void onPaperSizeChanged(RadioGroup group, int checkedId) {
        // A4, A5 and B5 show the orientation choice and the full form. Mini hides the orientation
        // choice and switches to simple mode.
        switch (checkedId) {
            case R.id.radioBtnA4:
            case R.id.radioBtnA5:
            case R.id.radioBtnB5:
                orientationGroup.setVisibility(View.VISIBLE);
                setSimpleMode(false);
                break;
            case R.id.radioBtnMini:
                setSimpleMode(true);
                orientationGroup.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void showSignHelp(View v) {
        hideKeyboard();
        DialogUtils.showInfo(this, getString(R.string.sign_title),
                getString(R.string.sign_help));
    }

    private void showLogoHelp(View v) {
        hideKeyboard();
        DialogUtils.showInfo(this, getString(R.string.logo_title),
                getString(R.string.logo_help));
    }

    private void showThemeHelp(View v) {
        hideKeyboard();
        DialogUtils.showInfo(this, getString(R.string.theme_guide),
                getString(R.string.theme_guide_desc));
    }

    private void showDatePicker(View v) {
        // The picker opens on calendar's year, month and day. c below receives the date picked.
        b datePickerDialog = b.s(
                this,
                calendar.getPersianYear(),
                calendar.getPersianMonth(),
                calendar.getPersianDay()
        );

        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
    }

    private void onTaxToggled(CompoundButton buttonView, boolean isChecked) {
        updateGrandTotal();
    }

    private void confirmSaveName(MyCustomEditText edtPostTitle, Dialog dlg, View v) {
        // An empty name shows a message and leaves the dialog open; otherwise the name is kept for
        // all later saves and the save starts.
        String invoiceName = edtPostTitle.getText();
        if (invoiceName.length() == 0) {
            AppUtils.showMessage(getString(R.string.lenght_zero));
            return;
        }
        savedInvoiceName = invoiceName;
        dlg.dismiss();
        performAction(saveAction);
    }

    private void onSaveSheetItemClicked(a bottomSheetDialog, View v) {
        // The first save asks for a name through showSaveDialog; once a name exists, saving goes
        // straight to performAction. The sheet is dismissed in both cases.
        if (savedInvoiceName == null || savedInvoiceName.length() == 0) {
            showSaveDialog();
        } else {
            performAction(saveAction);
        }
        bottomSheetDialog.dismiss();
    }

    /**
     * Clearing a cost row empties its title and price and recomputes the cost total.
     */
    private void clearRow(TextView nameView, EditText priceEdit, View v) {
        nameView.setText("");
        priceEdit.setText("");
        updateCostTotal();
    }


    @Override
    public void b(RadialPickerLayout view, String time) {
        // The time is appended to the date chosen just before, so the field reads "date - time".
        selectedTime = time;
        dateTimeView.setText(selectedDate + " - " + selectedTime);
    }

    @Override
    public void c(b view, String date) {
        // After the date is shown, a second picker is opened on calendar's hour and minute, and
        // its result arrives in b above. If it is closed without a time, the field keeps just the
        // date.
        this.selectedDate = date;
        dateTimeView.setText(date);

        e_2 datePickerDialog = e_2.t(
                this,
                calendar.get(PersianCalendar.HOUR_OF_DAY),
                calendar.get(PersianCalendar.MINUTE),
                true
        );

        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
    }


    /**
     * Keeps a single theme selected. Each uncheck fires that box's listener, which sets themeId to
     * -1, but onThemeChecked assigns the current theme's id after this call returns, so the final
     * themeId is correct.
     */
    void uncheckOtherThemes(CheckBox currentCheck) {
        if (themeCheckBoxes == null) return;
        for (CheckBox chk : themeCheckBoxes) {
            if (chk == currentCheck) continue;
            chk.setChecked(false);
        }
    }


    void updateCostTotal() {
        // The total is rebuilt from every cost row's price field. When it is 0, the summary text
        // is blanked instead of showing a zero total.
        costTotal = 0;
        for (ItemRow costRow : costRows) {
            double price = AppUtils.getNumber(costRow.price);
            costTotal += price;
        }
        costTotalView.setText(
                costTotal > 0 ? Html.fromHtml(
                        getString(R.string.cost_sum) + " : <b>" + App.getNumberFormat().format(costTotal) + "</b> " + App.getCurrency()
                )
                        : ""
        );
        updateGrandTotal();
    }

    void updateProductTotal() {
        // A blank count counts as 1, so a price of 500 with an empty count adds 500, and a count
        // of 2 adds 1000. A typed "0" is not blank and adds 0.
        listTotal = 0;
        for (ItemRow productRow : productRows) {
            double price = AppUtils.getNumber(productRow.price);
            double count = AppUtils.getNumber(productRow.count);
            if (productRow.count.getText().toString().length() == 0)
                count = 1.0;
            double rowTotal = price * count;
            listTotal += rowTotal;
        }
        productTotalView.setText(
                listTotal > 0 ? Html.fromHtml(
                        getString(R.string.list_sum) + " : <b>" + App.getNumberFormat().format(listTotal) + "</b> " + App.getCurrency()
                )
                        : ""
        );
        updateGrandTotal();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // 45 is the request code used in startBarcodeScan.
        if (requestCode == 45 && resultCode == RESULT_OK) {
            String barCode = data.getExtras().getString("barCode");
            fillProductByBarcode(barCode);
        } else if (requestCode == 1 && resultCode == RESULT_OK) { // Bayad Crop Bokoni
            // Request 1 crops a fixed file, POST_IMAGE.jpg, shared through the FileProvider
            // authority "<package>.provider". The crop is square, at most 800×800 pixels, and is
            // written to a JPG in the cache.
            File postImagePath = new File(App.imagesDir, "POST_IMAGE.jpg");
            Uri sourceUri = FileProvider.getUriForFile(App.getAppContext(),
                    App.getAppContext().getApplicationContext().getPackageName() + ".provider",
                    postImagePath);
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(sourceUri, destinationUri);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(800, 800);
            uCrop.start(ActivityAddInvoiceInfo.this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            // Request 2 crops the file named by the "picturePath" extra into a PNG in the cache,
            // with the same square 800×800 limits.
            String picturePath = data.getStringExtra("picturePath");
            Uri sourceUri = Uri.fromFile(new File(picturePath));
            Uri destinationUri = Uri.fromFile(
                    new File(getCacheDir(), "CROP_IMAGE.png"));

            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.PNG);

            UCrop uCrop = UCrop.of(sourceUri, destinationUri);
            uCrop.withOptions(options);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(800, 800);
            uCrop.start(ActivityAddInvoiceInfo.this);
        } else if (requestCode == 69 && resultCode == RESULT_OK) {
            Bitmap bitmap;
            Uri resultUri = UCrop.getOutput(data);
            try {
                bitmap = MediaStore.Images.Media
                        .getBitmap(getContentResolver(), resultUri);

                File targetFile = null;

                // pendingImageView, set when the image was tapped, decides the target path and
                // which placeholder icon to hide.
                if (pendingImageView == logoImage) {
                    targetFile = new File(App.getLogoPath());
                    findViewById(R.id.iconLogo).setVisibility(View.GONE);
                } else if (pendingImageView == signImage) {
                    targetFile = new File(App.getSignPath());
                    findViewById(R.id.iconSign).setVisibility(View.GONE);
                } else if (pendingImageView == stampImage) {
                    targetFile = new File(App.getStampPath());
                    findViewById(R.id.iconStamp).setVisibility(View.GONE);
                }

                // Without a pending image the cropped bitmap is not saved anywhere.
                if (targetFile == null) return;

                targetFile.getParentFile().mkdirs();
                try {
                    FileOutputStream out = new FileOutputStream(targetFile);
                    // The file is always written as PNG, whichever crop format produced it;
                    // Bitmap.compress ignores the quality value for PNG.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    // Logo and stamp show the cropped bitmap directly; the sign view is instead
                    // refreshed through loadSignImage below.
                    if (pendingImageView != null && pendingImageView != signImage)
                        pendingImageView.setImageBitmap(bitmap);

                    if (pendingImageView == logoImage) {
                        ((TextView) findViewById(R.id.txtLogo)).setText(
                                getString(R.string.for_edit_log_press_image));
                        deleteLogoText.setVisibility(View.VISIBLE);
                        showLogoCheckBox.setVisibility(View.VISIBLE);
                    } else if (pendingImageView == signImage) {
                        ((TextView) findViewById(R.id.txtSing))
                                .setText(getString(R.string.for_edit_sign_press_image));
                        deleteSignText.setVisibility(View.VISIBLE);
                        showSignCheckBox.setVisibility(View.VISIBLE);
                        loadSignImage();
                    } else if (pendingImageView == stampImage) {
                        ((TextView) findViewById(R.id.txtStamp)).setText(
                                getString(R.string.for_edit_stamp_press_image));
                        deleteStampText.setVisibility(View.VISIBLE);
                        showStampCheckBox.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Write failures and decode failures are both logged and shown as a generic
                    // error toast; the decode path also goes through AppUtils.logError.
                    Log.i("vgrebreberber", "e1 = " + e.getMessage());
                    AppUtils.showToast(R.string.error);
                }
            } catch (IOException e) {
                Log.i("vgrebreberber", "e2 = " + e.getMessage());
                AppUtils.showToast(R.string.error);
                AppUtils.logError(AppUtils.logTag(), e);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addNewRow:
                // Adds an empty product row with no id, title, count or price.
                addProductRow(0,
                        "",
                        "",
                        0,
                        0
                );
                break;
            case R.id.addNewCost:
                addCostRow("", 0);
                break;
            case R.id.fab:
                // Print saves first; onSaveFinished opens the viewer only when the save succeeded.
                performAction(printAction);
                break;
            case R.id.imgLogo:
                // Each image action does nothing without storage permission.
                if (AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION)) {
                    DialogUtils.pickImage(this);
                    pendingImageView = logoImage;
                }
                break;
            case R.id.imgSign:
                if (AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION)) {
                    hideKeyboard();
                    // ActivitySign is started without a result code. The returnedFromSign flag
                    // makes onResume reload the sign once this screen is shown again.
                    startActivity(new Intent(this, ActivitySign.class));
                    returnedFromSign = true;
                    pendingImageView = signImage;
                }
                break;
            case R.id.imgStamp:
                if (AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION)) {
                    DialogUtils.pickImage(this);
                    pendingImageView = stampImage;
                }
                break;
            // Each delete branch removes the image from the view and deletes the file at its fixed
            // path. It then restores the "add" text and icon and hides the show checkbox.
            case R.id.txtDeleteSign:
                if (AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION)) {
                    signImage.setImageDrawable(null);
                    String filename = App.getSignPath();
                    File file = new File(filename);
                    file.delete();
                    deleteSignText.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.txtSing)).setText(getText(R.string.signAdd));
                    findViewById(R.id.iconSign).setVisibility(View.VISIBLE);
                    showSignCheckBox.setVisibility(View.GONE);
                }
                break;
            case R.id.txtDeleteLogo:
                if (AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION)) {
                    logoImage.setImageDrawable(null);
                    String filename = App.getLogoPath();
                    File file = new File(filename);
                    file.delete();
                    deleteLogoText.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.txtLogo)).setText(getText(R.string.logoAdd));
                    findViewById(R.id.iconLogo).setVisibility(View.VISIBLE);
                    showLogoCheckBox.setVisibility(View.GONE);
                }
                break;
            case R.id.txtDeleteStamp:
                if (AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION)) {
                    stampImage.setImageDrawable(null);
                    String filename = App.getStampPath();
                    File file = new File(filename);
                    file.delete();
                    deleteStampText.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.txtStamp)).setText(getText(R.string.stampAdd));
                    findViewById(R.id.iconStamp).setVisibility(View.VISIBLE);
                    showStampCheckBox.setVisibility(View.GONE);
                }
                break;
            // The right toolbar action opens the save sheet.
            case R.id.txtRight:
                showSaveSheet();
                break;
        }
    }

    /**
     * The two input fields of one row; count stays null for cost rows.
     */
    static class ItemRow {
        EditText price;
        EditText count;
    }

    void loadSellInvoice(long sellId) {

        // When several rows match, the values of the last one are kept. A missing record leaves
        // the defaults: customer 0, empty strings and zero amounts.
        Cursor sellCursor = App.getDatabase().rawQuery(
                "select * from customer_buy where remove = 0 AND customer_buy_id = '" +
                        sellId + "';", null);

        long customerId = 0;
        String customerName = "";
        String date = "";
        String time = "";
        String productsJsonArray = "";
        double sum = 0;
        double paid = 0;
        double off = 0;
        String chequesJson = "";

        while (sellCursor.moveToNext()) {
            customerId = AppUtils.getLongColumn(sellCursor, "customer_id");
            long id = AppUtils.readIdColumn(sellCursor, "id");
            customerName = AppUtils.getStringColumn(sellCursor, "name");
            sum = AppUtils.getDoubleColumn(sellCursor, "buy");
            paid = AppUtils.getDoubleColumn(sellCursor, "pay");
            off = AppUtils.getDoubleColumn(sellCursor, "offs");
            date = AppUtils.getStringColumn(sellCursor, "customer_buy_date");
            time = AppUtils.getStringColumn(sellCursor, "customer_buy_time");
            productsJsonArray = AppUtils.getStringColumn(sellCursor, "customer_shoping_list");
            chequesJson = AppUtils.getStringColumn(sellCursor, "cheque");
            String by = AppUtils.getStringColumn(sellCursor, "insert_by_user");
        }

        sellCursor.close();

        // The name from the customer table replaces the name stored on the sale whenever it is not
        // empty.
        String name = CustomerUtils.getCustomerName(customerId);
        if (name.length() > 0) customerName = name;

        // Each product entry of a sale is an array [id, name, count, price], unlike stored
        // invoices, which use [name, price, count, id]. A malformed entry stops the rest of the
        // list, and the exception is printed.
        if (productsJsonArray != null && productsJsonArray.length() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(productsJsonArray);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray row = jsonArray.getJSONArray(i);
                    long productId = AppUtils.getLongAt(row, 0);
                    String productName = AppUtils.getStringAt(row, 1);
                    double count = AppUtils.getDoubleAt(row, 2);
                    double price = AppUtils.getDoubleAt(row, 3);

                    String code = ProductUtils.getCodeById(productId + "");

                    addProductRow(productId, productName, code, count, price);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        double paidCheques = 0;
        // Cheque amounts are added up, except for cheques whose type is 3; the sum is added to the
        // paid amount shown.
        for (String item : ChequeUtils.parseCheques(chequesJson)) {
            if (ChequeUtils.getChequeType(item) == 3) continue;
            paidCheques += ChequeUtils.getChequeAmount(item);
        }

        // AppUtils.sumInvoice combines the customer's debt, this sale's amount (negated), paid,
        // discount, the customer's cheque total (negated) and the counted cheque amounts.
        previousDebtAmount = AppUtils.sumInvoice(CustomerUtils.getCustomerDebt(customerId),
                -sum, paid, off, -ChequeUtils.getChequeTotal(customerId + ""), paidCheques);

        long sellerId = CustomerUtils.getSellerId(customerId);
        // When the customer is linked to a seller, that seller's debt is subtracted from the
        // figure.
        if (sellerId > 0) {
            previousDebtAmount = AppUtils.addValues(previousDebtAmount, -SellerUtils.getSellerDebt(sellerId));
        }

        invoiceIdEdit.setText(sellId + "");
        // The name is appended to whatever the field already holds, not set.
        customerNameEdit.getEditText().append(customerName);
        dateTimeView.setText(date + " - " + time);
        offPriceEdit.setText("" + App.getNumberFormat().format(off));
        paidEdit.setText("" + App.getNumberFormat().format(AppUtils.addValues(paid, paidCheques)));

        // A second query fills phone, address and postal code from the customer record.
        Cursor cursor = App.getDatabase().rawQuery(
                "select * from customer where remove = 0 AND customer_id = '" + customerId + "';",
                null);

        while (cursor.moveToNext()) {
            String phone = AppUtils.getStringColumn(cursor, "phone");
            String address = AppUtils.getStringColumn(cursor, "address");
            String codePost = AppUtils.getStringColumn(cursor, "code_post");

            customerPhoneEdit.setText(phone);
            customerAddressEdit.setText(address);
            customerPostalEdit.setText(codePost);
        }

        cursor.close();
    }


    void buildThemes() {

        themesLayout = findViewById(R.id.lytThemeAll);

        // The theme id last used comes from preferences, and the matching preview is checked
        // before its listener is attached. The preselection therefore sets themeId without writing
        // preferences again.
        themeCheckBoxes = new ArrayList<>();
        themeCheckBoxes.clear();

        int lastIndex = Prefs.getIntValue("invoice_last_theme");

        for (ThemeStyle theme : InvoiceThemes.getThemes()) {
            View preview = getLayoutInflater().inflate(R.layout.theme_single, null);

            CheckBox basicCheckBox = preview.findViewById(R.id.chk);
            TextView imageView = preview.findViewById(R.id.txtViewImage);

            themeCheckBoxes.add(basicCheckBox);

            if (theme.id == lastIndex) {
                themeId = theme.id;
                basicCheckBox.setChecked(true);
            }

            basicCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onThemeChecked(basicCheckBox, theme, buttonView, isChecked));

            CardView color1View = preview.findViewById(R.id.color1);
            CardView color2View = preview.findViewById(R.id.color2);

            // A theme colour of 0 hides that swatch. Otherwise the swatch shows the colour stored
            // for this theme, or the theme's own colour when none is stored. A picked colour whose
            // value is 0 reads back as none stored.
            if (theme.color1 != 0) {
                int color1 = Prefs.getIntValue("invoice_theme_color_1_" + theme.id);
                if (color1 != 0) color1View.setCardBackgroundColor(color1);
                else color1View.setCardBackgroundColor(theme.color1);
            } else color1View.setVisibility(View.INVISIBLE);

            if (theme.color2 != 0) {
                int color2 = Prefs.getIntValue("invoice_theme_color_2_" + theme.id);
                if (color2 != 0) color2View.setCardBackgroundColor(color2);
                else color2View.setCardBackgroundColor(theme.color2);
            } else color2View.setVisibility(View.INVISIBLE);

            String title = theme.title;
            if (title != null && title.length() > 0) basicCheckBox.setText(theme.title);

            // Tapping a swatch opens a colour picker for it; tapping the image label shows the
            // theme's preview image full screen.
            color1View.setOnClickListener(v -> pickColor1(color1View, theme, v));
            color2View.setOnClickListener(v -> pickColor2(color2View, theme, v));
            imageView.setOnClickListener(v -> showThemeImage(theme, v));

            themesLayout.addView(preview);
        }
    }

    private void onThemeChecked(CheckBox basicCheckBox, ThemeStyle theme, CompoundButton buttonView, boolean isChecked) {
        // themeId becomes -1 whenever a box is unchecked. Checking a box unchecks the others,
        // stores this theme as the last used one and takes its id.
        themeId = -1;
        if (isChecked) {
            uncheckOtherThemes(basicCheckBox);
            Prefs.putString("invoice_last_theme", theme.id + "");
            themeId = theme.id;
        }
    }

    private void pickColor1(CardView color1View, ThemeStyle theme, View v) {
        // The picker starts from the swatch's current colour. Each change is shown on the swatch
        // and stored under this theme's key right away; performAction later reads the colour back
        // from the swatch.
        ColorPicker.Builder colorPickerBuilder = new ColorPicker.Builder(ActivityAddInvoiceInfo.this);
        colorPickerBuilder.setInitialColor(color1View.getCardBackgroundColor().getDefaultColor());
        colorPickerBuilder.setShowAlpha(true);
        colorPickerBuilder.setShowPreview(true);
        colorPickerBuilder.setShowHex(true);
        colorPickerBuilder.build().show(v, new ColorPicker.ColorPickerListener() {
            @Override
            public void onColorChanged(int color) {
                color1View.setCardBackgroundColor(color);
                Prefs.putString("invoice_theme_color_1_" + theme.id, color + "");
            }
        });
    }

    private void pickColor2(CardView color2View, ThemeStyle theme, View v) {
        ColorPicker.Builder colorPickerBuilder = new ColorPicker.Builder(ActivityAddInvoiceInfo.this);
        colorPickerBuilder.setInitialColor(color2View.getCardBackgroundColor().getDefaultColor());
        colorPickerBuilder.setShowAlpha(true);
        colorPickerBuilder.setShowPreview(true);
        colorPickerBuilder.setShowHex(true);
        colorPickerBuilder.build().show(v, new ColorPicker.ColorPickerListener() {
            @Override
            public void onColorChanged(int color) {
                Prefs.putString("invoice_theme_color_2_" + theme.id, color + "");
                color2View.setCardBackgroundColor(color);
            }
        });
    }

    private void showThemeImage(ThemeStyle theme, View v) {
        hideKeyboard();
        Intent intent = new Intent(ActivityAddInvoiceInfo.this,
                ActivitySowImageFullScreen.class);
        // Builds an android.resource URI from the package name and the theme's resource id for the
        // full-screen viewer.
        String imgAddress = "android.resource://" + getPackageName() + "/" + theme.imageRes;
        intent.putExtra("address", imgAddress);
        startActivity(intent);
    }


    void loadSavedInvoice(int invoiceId) {

        // Reads a stored invoice JSON with customer, seller and invoice sections plus product and
        // cost arrays, and fills every field from it.
        savedInvoiceName = InvoiceJson.getSavedName(invoiceId);

        JSONObject invoiceJson = InvoiceJson.load(invoiceId);

        JSONObject customerJson = AppUtils.getObjectField(invoiceJson, InvoiceJson.CUSTOMER);
        String customerName = AppUtils.getStringField(customerJson, InvoiceJson.CUSTOMER_NAME);
        String customerPhone = AppUtils.getStringField(customerJson, InvoiceJson.CUSTOMER_PHONE);
        String customerAddress = AppUtils.getStringField(customerJson, InvoiceJson.CUSTOMER_ADDRESS);
        String customerEconomica = AppUtils.getStringField(customerJson, InvoiceJson.CUSTOMER_ECONOMICA);
        String customerCode = AppUtils.getStringField(customerJson, InvoiceJson.CUSTOMER_CODE);
        String customerPostal = AppUtils.getStringField(customerJson, InvoiceJson.CUSTOMER_POSTAL);

        JSONObject sellerJson = AppUtils.getObjectField(invoiceJson, InvoiceJson.SELLER);
        String sellerShop = AppUtils.getStringField(sellerJson, InvoiceJson.SELLER_SHOP);
        String sellerPhone = AppUtils.getStringField(sellerJson, InvoiceJson.SELLER_PHONE);
        String sellerAddress = AppUtils.getStringField(sellerJson, InvoiceJson.SELLER_ADDRESS);
        String sellerEconomica = AppUtils.getStringField(sellerJson, InvoiceJson.SELLER_ECONOMICA);
        String sellerCode = AppUtils.getStringField(sellerJson, InvoiceJson.SELLER_CODE);
        String sellerPostal = AppUtils.getStringField(sellerJson, InvoiceJson.SELLER_POSTAL);

        JSONObject headerJson = AppUtils.getObjectField(invoiceJson, InvoiceJson.INVOICE);
        String title = AppUtils.getStringField(headerJson, InvoiceJson.INVOICE_TITLE);
        String id = AppUtils.getStringField(headerJson, InvoiceJson.INVOICE_ID);
        String date = AppUtils.getStringField(headerJson, InvoiceJson.INVOICE_DATE);
        String desc = AppUtils.getStringField(headerJson, InvoiceJson.INVOICE_DESC);
        double paid = AppUtils.getDoubleField(headerJson, InvoiceJson.PAID);
        double offPrice = AppUtils.getDoubleField(headerJson, InvoiceJson.OFF_PRICE);
        boolean taxed = AppUtils.getBooleanField(headerJson, InvoiceJson.TAX);
        double previousDebtValue = AppUtils.getDoubleField(headerJson, InvoiceJson.PREVIOUS_DEBT);
        int paperSizeCode1 = AppUtils.getIntField(headerJson, InvoiceJson.PAPER_SIZE);

        productInfoCheckBox.setChecked(AppUtils.getBooleanField(headerJson, InvoiceJson.PRODUCT_INFO_SHOW));
        productCodeCheckBox.setChecked(AppUtils.getBooleanField(headerJson, InvoiceJson.PRODUCT_CODE_SHOW));
        // Assigned before the checkbox is set further down, so the toggle listener fills the
        // previous-debt field with this stored value.
        previousDebtAmount = previousDebtValue;

        // The inverse of the mapping in saveInvoice: odd codes 1, 3 and 5 are horizontal, even
        // codes 2, 4 and 6 are vertical, and 7 is Mini. Any other code leaves the A4 and vertical
        // defaults.
        switch (paperSizeCode1) {
            case 1:
                ((RadioButton) findViewById(R.id.radioBtnA4)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnHorizontal)).setChecked(true);
                break;
            case 2:
                ((RadioButton) findViewById(R.id.radioBtnA4)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnVertical)).setChecked(true);
                break;
            case 3:
                ((RadioButton) findViewById(R.id.radioBtnA5)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnHorizontal)).setChecked(true);
                break;
            case 4:
                ((RadioButton) findViewById(R.id.radioBtnA5)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnVertical)).setChecked(true);
                break;
            case 5:
                ((RadioButton) findViewById(R.id.radioBtnB5)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnHorizontal)).setChecked(true);
                break;
            case 6:
                ((RadioButton) findViewById(R.id.radioBtnB5)).setChecked(true);
                ((RadioButton) findViewById(R.id.radioBtnVertical)).setChecked(true);
                break;
            case 7:
                ((RadioButton) findViewById(R.id.radioBtnMini)).setChecked(true);
                setSimpleMode(true);
                findViewById(R.id.radioGroupOriation).setVisibility(View.INVISIBLE);
                break;
        }

        // Each product entry is [name, price, count, id], with price and count stored as text and
        // parsed by parseAmount. A row that fails to read is skipped quietly. The product code is
        // looked up by name here, while loadSellInvoice looks it up by id.
        JSONArray list = AppUtils.getArrayField(invoiceJson, InvoiceJson.PRODUCTS);
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONArray row = (JSONArray) list.get(i);
                String name = (String) row.get(0);
                double price = AppUtils.parseAmount((String) row.get(1));
                double count = AppUtils.parseAmount((String) row.get(2));
                long productId = AppUtils.getLongAt(row, 3);
                String code = ProductUtils.getCodeByName(name);
                addProductRow(productId, name, code, count, price);
            } catch (Exception e) {
            }
        }

        // Each cost entry is [title, price text]; a row that throws JSONException is skipped.
        JSONArray costList = AppUtils.getArrayField(invoiceJson, InvoiceJson.COSTS);
        for (int i = 0; i < costList.length(); i++) {
            try {
                JSONArray row = (JSONArray) costList.get(i);
                String title1 = (String) row.get(0);
                double price = AppUtils.parseAmount((String) row.get(1));
                addCostRow(title1, price);
            } catch (JSONException e) {
            }
        }

        // Customer
        customerNameEdit.setText(customerName);
        customerPhoneEdit.setText(customerPhone);
        customerAddressEdit.setText(customerAddress);
        customerEconomicaEdit.setText(customerEconomica);
        customerCodeEdit.setText(customerCode);
        customerPostalEdit.setText(customerPostal);
        // Seller
        sellerShopEdit.setText(sellerShop);
        sellerPhoneEdit.setText(sellerPhone);
        sellerAddressEdit.setText(sellerAddress);
        sellerEconomicaEdit.setText(sellerEconomica);
        sellerCodeEdit.setText(sellerCode);
        sellerPostalEdit.setText(sellerPostal);
        // Invoice
        invoiceTitleEdit.setText(title);
        invoiceIdEdit.setText(id);
        dateTimeView.setText(date);
        invoiceDescEdit.setText(desc);
        paidEdit.setText("" + App.getNumberFormat().format(paid));
        offPriceEdit.setText("" + App.getNumberFormat().format(offPrice));
        taxCheckBox.setChecked(taxed);
        // Checking the box fires onPreviousDebtToggled, which already writes the stored value; the
        // next line writes it once more. A zero value leaves the box unchecked, and since it
        // starts unchecked its listener does not fire.
        if (previousDebtValue != 0) {
            previousDebtCheckBox.setChecked(true);
            previousDebtEdit.setText("" + App.getNumberFormat().format(previousDebtValue));
        } else {
            previousDebtCheckBox.setChecked(false);
        }

    }

    double getAllRowsTotal() {
        // Grand-total base without tax, discount or payment.
        return costTotal + listTotal;
    }

    void loadCustomer() {

        // Fills name, address, postal code and phone of the customer passed in the intent; a
        // missing or removed customer leaves the fields empty.
        Cursor cursor = App.getDatabase().rawQuery("select * from customer where remove = 0 AND customer_id = '" +
                customerId + "';", null);

        while (cursor.moveToNext()) {
            String name = AppUtils.getStringColumn(cursor, "name");
            String address = AppUtils.getStringColumn(cursor, "address");
            String codePost = AppUtils.getStringColumn(cursor, "code_post");
            String phone = AppUtils.getStringColumn(cursor, "phone");

            customerNameEdit.setText(name);
            customerAddressEdit.setText(address);
            customerPostalEdit.setText(codePost);
            customerPhoneEdit.setText(phone);
        }

        cursor.close();
    }

    /**
     * Collects and checks every row, remembers preferences, builds the invoice JSON, then updates
     * or inserts the stored invoice. A failed check shows a toast and returns with invoiceSaved
     * still false. performAction runs this through a BackgroundTask.
     */
    void saveInvoice() {

        invoiceSaved = false;
        ArrayList<String[]> productList = new ArrayList<>();
        // Rows are read from last child to first, which is the order they were added, since new
        // rows go to index 0.
        for (int i = productListLayout.getChildCount() - 1; i >= 0; i--) {
            ViewGroup row = (ViewGroup) productListLayout.getChildAt(i);
            String name = ((EditText) row.findViewById(R.id.edt)).getText().toString();
            double price = AppUtils.getNumber((TextView) row.findViewById(R.id.edtPrice));
            double count = AppUtils.getNumber((TextView) row.findViewById(R.id.edtCount));
            long productId = AppUtils.getLongNumber((TextView) row.findViewById(R.id.txtId));
            // A blank count counts as 1, as in updateProductTotal.
            if (((EditText) row.findViewById(R.id.edtCount)).getText().length() == 0)
                count = 1.0;
            // Rows with no name and no price are left out.
            if (name.length() != 0 || price > 0) {
                boolean addToProducts = ((CheckBox) row.findViewById(R.id.chk)).isChecked();
                // For example, a row with price 100, blank count (so 1) and no name stops the save
                // with the missing-name toast. Price 100 with a typed count of 0 stops it with the
                // missing-count toast.
                if (price > 0 && count > 0 && name.length() == 0) {
                    AppUtils.showToast(R.string.product_name_not_insert);
                    return;
                }
                if (price > 0 && count == 0) {
                    AppUtils.showToast(R.string.product_count_not_insert);
                    return;
                }
                // Price, count and id are stored as text, as loadSavedInvoice expects them.
                productList.add(new String[]{name, "" + price, "" + count, "" + productId});
                // A checked row whose name is not yet a product is inserted as a new product with
                // this price as its sell price.
                if (addToProducts && !ProductUtils.getProductNames().contains(name)) {
                    ArrayList<KeyValue> values = new ArrayList<>();
                    values.add(new KeyValue("name", name));
                    values.add(new KeyValue("sell_price", "" + price));
                    DatabaseProvider.Records.insert("product", values, true);
                }
            }
        }

        // The title is remembered under the sell-invoice or pre-invoice key only when it is longer
        // than one character, matching the check in onCreate.
        if (customerBuyId > 0) {
            if (invoiceTitleEdit.getText().length() > 1)
                App.getPrefs().edit().putString("lastInvoiceTitle" + UserSession.getUserKey(),
                        invoiceTitleEdit.getText()).apply();
        } else if (invoiceTitleEdit.getText().length() > 1) {
            App.getPrefs().edit().putString("lastPreInvoiceTitle" + UserSession.getUserKey(),
                    invoiceTitleEdit.getText()).apply();
        }

        ArrayList<String[]> costList = new ArrayList<>();
        // Costs are also read oldest first. A priced cost without a title stops the save. Rows
        // with a zero price are left out. A checked keep-title box adds the title to the shopping
        // list store, which onCreate turns into cost rows for the next new invoice.
        for (int i = otherCostsLayout.getChildCount() - 1; i >= 0; i--) {
            ViewGroup row = (ViewGroup) otherCostsLayout.getChildAt(i);
            String costTitle = ((EditText) row.findViewById(R.id.edt)).getText().toString();
            double price = AppUtils.getNumber((TextView) row.findViewById(R.id.edtPrice));
            boolean keepTitle = ((CheckBox) row.findViewById(R.id.chk)).isChecked();
            if (price > 0 && costTitle.length() == 0) {
                AppUtils.showToast(R.string.cost_title_not_insert);
                return;
            }
            if (price > 0)
                costList.add(new String[]{costTitle, "" + price});
            if (keepTitle)
                DatabaseProvider.ShoppingListStore.add(costTitle);
        }

        // Orientation is saved for the next invoice; horizontal picks the odd paper code.
        int orientationId = orientationGroup.getCheckedRadioButtonId();
        boolean horizontal = false;
        if (orientationId == R.id.radioBtnHorizontal) {
            App.getPrefs().edit().putBoolean("isVerticalMode", false).apply();
            horizontal = true;
        } else if (orientationId == R.id.radioBtnVertical) {
            App.getPrefs().edit().putBoolean("isVerticalMode", true).apply();
        }

        // For example, A5 with horizontal orientation gives code 3, and with vertical gives 4.
        // Mini is always 7, whatever the orientation.
        switch (sizeGroup.getCheckedRadioButtonId()) {
            case R.id.radioBtnMini:
                App.getPrefs().edit().putString("lastSelectedPaperSize", "Mini").apply();
                paperSizeCode = 7;
                break;
            case R.id.radioBtnA4:
                App.getPrefs().edit().putString("lastSelectedPaperSize", "A4").apply();
                paperSizeCode = horizontal ? 1 : 2;
                break;
            case R.id.radioBtnA5:
                App.getPrefs().edit().putString("lastSelectedPaperSize", "A5").apply();
                paperSizeCode = horizontal ? 3 : 4;
                break;
            case R.id.radioBtnB5:
                App.getPrefs().edit().putString("lastSelectedPaperSize", "B5").apply();
                paperSizeCode = horizontal ? 5 : 6;
                break;
        }

        // Each JSON section is built in its own try, so a failed put only stops the rest of that
        // section.
        JSONObject customerJson = new JSONObject();
        try {
            customerJson.put(InvoiceJson.CUSTOMER_NAME, customerNameEdit.getText());
            customerJson.put(InvoiceJson.CUSTOMER_PHONE, customerPhoneEdit.getText());
            customerJson.put(InvoiceJson.CUSTOMER_ADDRESS, customerAddressEdit.getText());
            customerJson.put(InvoiceJson.CUSTOMER_ECONOMICA, customerEconomicaEdit.getText());
            customerJson.put(InvoiceJson.CUSTOMER_CODE, customerCodeEdit.getText());
            customerJson.put(InvoiceJson.CUSTOMER_POSTAL, customerPostalEdit.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject sellerJson = new JSONObject();
        try {
            sellerJson.put(InvoiceJson.SELLER_SHOP, sellerShopEdit.getText());
            sellerJson.put(InvoiceJson.SELLER_PHONE, sellerPhoneEdit.getText());
            sellerJson.put(InvoiceJson.SELLER_ADDRESS, sellerAddressEdit.getText());
            sellerJson.put(InvoiceJson.SELLER_ECONOMICA, sellerEconomicaEdit.getText());
            sellerJson.put(InvoiceJson.SELLER_CODE, sellerCodeEdit.getText());
            sellerJson.put(InvoiceJson.SELLER_POSTAL, sellerPostalEdit.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The seller fields, description and product display options are stored per user and
        // prefill the next invoice in onCreate.
        App.getPrefs().edit().putString("sellerShopName" + UserSession.getUserKey(), sellerShopEdit.getText()).apply();
        App.getPrefs().edit().putString("sellerPhone" + UserSession.getUserKey(), sellerPhoneEdit.getText()).apply();
        App.getPrefs().edit().putString("sellerAddress" + UserSession.getUserKey(), sellerAddressEdit.getText()).apply();
        App.getPrefs().edit().putString("sellerPostalCode" + UserSession.getUserKey(), sellerPostalEdit.getText()).apply();
        App.getPrefs().edit().putString("sellerCodeSabt" + UserSession.getUserKey(), sellerCodeEdit.getText()).apply();
        App.getPrefs().edit().putString("sellerEconomicaNumber" + UserSession.getUserKey(), sellerEconomicaEdit.getText()).apply();
        App.getPrefs().edit().putString("invoiceDesc" + UserSession.getUserKey(), invoiceDescEdit.getText()).apply();
        App.getPrefs().edit().putBoolean("chkProductInfo" + UserSession.getUserKey(), productInfoCheckBox.isChecked()).apply();
        App.getPrefs().edit().putBoolean("chkProductCode" + UserSession.getUserKey(), productCodeCheckBox.isChecked()).apply();

        JSONObject headerJson = new JSONObject();
        try {
            headerJson.put(InvoiceJson.INVOICE_TITLE, invoiceTitleEdit.getText());
            headerJson.put(InvoiceJson.INVOICE_DATE, dateTimeView.getText());
            headerJson.put(InvoiceJson.PAID, paidEdit.getDouble());
            headerJson.put(InvoiceJson.OFF_PRICE, offPriceEdit.getDouble());
            headerJson.put(InvoiceJson.TAX, taxCheckBox.isChecked());
            // The previous debt saved is whatever the field holds; it is emptied when its checkbox
            // is turned off.
            headerJson.put(InvoiceJson.PREVIOUS_DEBT, previousDebtEdit.getDouble());
            headerJson.put(InvoiceJson.INVOICE_ID, invoiceIdEdit.getText());
            headerJson.put(InvoiceJson.INVOICE_DESC, invoiceDescEdit.getText());
            headerJson.put(InvoiceJson.PAPER_SIZE, paperSizeCode);
            headerJson.put(InvoiceJson.PRODUCT_CODE_SHOW, productCodeCheckBox.isChecked());
            headerJson.put(InvoiceJson.PRODUCT_INFO_SHOW, productInfoCheckBox.isChecked());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject invoiceJson = new JSONObject();
        try {
            invoiceJson.put(InvoiceJson.SELLER, sellerJson);
            invoiceJson.put(InvoiceJson.CUSTOMER, customerJson);
            invoiceJson.put(InvoiceJson.INVOICE, headerJson);
            JSONArray productsArray = new JSONArray(productList);
            // Some JSON implementations keep String[] rows as plain objects; rebuild them as arrays
            if (productsArray.toString().contains("Ljava.lang.String")) {
                JSONArray rows = new JSONArray();
                for (String[] row : productList) {
                    rows.put(new JSONArray(Arrays.asList(row)));
                }
                invoiceJson.put(InvoiceJson.PRODUCTS, rows);
            } else {
                invoiceJson.put(InvoiceJson.PRODUCTS, productsArray);
            }
            invoiceJson.put(InvoiceJson.COSTS, new JSONArray(costList));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An existing stored invoice is updated under its name. Otherwise the insert's new id goes
        // into both invoiceId and savedInvoiceId, so the next save from this screen updates the
        // same invoice.
        if (invoiceId > 0) {
            InvoiceJson.update(invoiceJson, invoiceId, savedInvoiceName);
            savedInvoiceId = invoiceId;
        } else {
            invoiceId = savedInvoiceId = InvoiceJson.insert(invoiceJson, savedInvoiceName);
        }
        invoiceSaved = true;
    }

    void performAction(int action) {

        // The progress dialog is shown first and dismissed on every exit: at the theme check, or
        // in onSaveFinished.
        Dialog dialog = AppUtils.showProgress(this);

        if (themeId == -1) {
            AppUtils.showMessage(getString(R.string.select_invoice_theme));
            AppUtils.dismissDialog(dialog);
            return;
        }

        color1 = 0;
        color2 = 0;

        // Colours are read from the swatches of the checked preview, so a colour picked but not
        // yet stored is used as well.
        if (themesLayout != null) {
            for (int i = 0; i < themesLayout.getChildCount(); i++) {
                View preview = themesLayout.getChildAt(i);
                CheckBox checkBox = preview.findViewById(R.id.chk);
                if (checkBox.isChecked()) {
                    if (preview.findViewById(R.id.color1) != null) {
                        CardView color1View = preview.findViewById(R.id.color1);
                        color1 = color1View.getCardBackgroundColor().getDefaultColor();
                    }
                    if (preview.findViewById(R.id.color2) != null) {
                        CardView color2View = preview.findViewById(R.id.color2);
                        color2 = color2View.getCardBackgroundColor().getDefaultColor();
                    }

                }
            }
        }

        // saveInvoice runs as the task, and the follow-up step dismisses the dialog and acts on
        // the result.
        Runnable saveInvoiceTask = () -> saveInvoice();

        hideKeyboard();
        new BackgroundTask(saveInvoiceTask, this).then(
                () -> onSaveFinished(dialog, action)
        );
    }

    private void onSaveFinished(Dialog dialog, int action) {
        AppUtils.dismissDialog(dialog);
        // A save stopped by validation leaves invoiceSaved false, so nothing else happens.
        if (!invoiceSaved) return;

        if (action == saveAction) {
            AppUtils.showMessage(getString(R.string.invoice_save_succsesful));
        } else if (action == printAction) {
            openInvoiceView();
        }
    }

    void openInvoiceView() {
        // Mini invoices get only the invoice id; the other sizes also get the paper code, theme id
        // and both colours. Either way this screen closes after starting the viewer.
        if (paperSizeCode == 7) {
            hideKeyboard();
            Intent intent = new Intent(ActivityAddInvoiceInfo.this, ActivityInvoiceMini.class);
            intent.putExtra("invoice_id", savedInvoiceId);
            startActivity(intent);
            finish();
        } else {
            hideKeyboard();
            Intent intent = new Intent(ActivityAddInvoiceInfo.this, ActivityInvoiceA4.class);
            intent.putExtra("invoice_id", savedInvoiceId);
            intent.putExtra("paper_size", paperSizeCode);
            intent.putExtra("theme_id", themeId);
            intent.putExtra("color1", color1);
            intent.putExtra("color2", color2);
            startActivity(intent);
            finish();
        }
    }

    void fillProductByBarcode(String barCode) {

        // Without a remembered row the scan result can't be placed; a toast is shown and nothing
        // is filled.
        if (pendingBarcodeRow == null) {
            AppUtils.showToast(R.string.memory_low);
            return;
        }

        AutoCompleteTextView productTitleView = pendingBarcodeRow.findViewById(R.id.edt);
        EditText nameAndInfoFormPriceView = pendingBarcodeRow.findViewById(R.id.edtPrice);

        // One "= ?" test per barcode column, joined with OR, each bound to the same barcode. The
        // last four characters " OR " are then cut off. With columns a and b this gives "SELECT *
        // FROM product WHERE a = ? OR b = ?;".
        String query = "SELECT * FROM product WHERE ";
        ArrayList<String> queryArgs = new ArrayList<>();
        for (String columnName : ProductUtils.getBarcodeColumns()) {
            query = query + columnName + " = ? OR ";
            queryArgs.add(barCode);
        }
        query = query.substring(0, query.length() - 4) + ";";

        Cursor cursor = App.getDatabase().rawQuery(query, queryArgs.toArray(new String[0]));

        // When several products match, the last row's name and sell price remain in the fields.
        while (cursor.moveToNext()) {
            String name = AppUtils.getStringColumn(cursor, "name");
            productTitleView.setText(name);
            double sell_price = AppUtils.getDoubleColumn(cursor, "sell_price");
            nameAndInfoFormPriceView.setText(App.getNumberFormat().format(sell_price));
        }

        if (cursor.getCount() > 0) {
            productTitleView.dismissDropDown();
        } else AppUtils.showToast(R.string.no_item_found);

        cursor.close();
    }


    void showSaveDialog() {

        LayoutInflater inflater = getLayoutInflater();

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup_edittext, null);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        // The dialog is shown only while the activity is not finishing; its views are still set up
        // afterwards either way.
        if (!isFinishing()) dialog.show();

        TextView titleView = view.findViewById(R.id.txtTitle);
        TextView descView = view.findViewById(R.id.txtDesc);
        TextView saveButton = view.findViewById(R.id.txtYes);
        MyCustomEditText nameEdit = view.findViewById(R.id.myEditText);

        titleView.setVisibility(View.VISIBLE);
        descView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.save_invoice);
        descView.setText(R.string.save_invoice_desc);

        saveButton.setText(R.string.save_invoice);
        nameEdit.setHintAndDescText(getString(R.string.invoice_name));

        // The save button checks the typed name in confirmSaveName and starts the save from there.
        saveButton.setOnClickListener(v -> confirmSaveName(nameEdit, dialog, v));

        AppUtils.applyFont((ViewGroup) view);

    }


    void loadSignImage() {
        // The sign file is parsed with the SVG library. When svg.g() is not -1, a transparent ARGB
        // bitmap with sides of ceil(svg.g()) by ceil(svg.f()) is drawn through svg.n and shown. A
        // parse error is printed and the view is left unchanged.
        File svgFile = new File(App.getSignPath());
        if (svgFile.exists()) {
            try {

                SVG svg = SVG.k(new FileInputStream(svgFile));
                if (svg.g() != -1f) {
                    Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(svg.g()),
                            (int) Math.ceil(svg.f()), Bitmap.Config.ARGB_8888);
                    Canvas bmCanvas = new Canvas(bitmap);
                    bmCanvas.drawColor(Color.TRANSPARENT);
                    svg.n(bmCanvas);
                    signImage.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void showSaveSheet() {

        a bottomSheetDialog =
                new a(this);
        // Only the save entry is wired; the edit entry is hidden. Tapping the save entry goes
        // through onSaveSheetItemClicked, which asks for a name only on the first save.
        View bottomSheetView = getLayoutInflater().inflate(
                R.layout.bottom_sheet_add_customer, null);

        ((TextView) bottomSheetView.findViewById(R.id.txtFab)).setText(getText(R.string.invoice));

        TextView titleView = bottomSheetView.findViewById(R.id.txt1);
        TextView IconView = bottomSheetView.findViewById(R.id.txtIcon1);

        titleView.setText(getString(R.string.save_invoice));
        IconView.setText(getString(R.string.ic_save));

        bottomSheetView.findViewById(R.id.lyt_edit).setVisibility(View.GONE);

        bottomSheetView.findViewById(R.id.lyt_add_field).setOnClickListener(v ->
                onSaveSheetItemClicked(bottomSheetDialog, v));

        bottomSheetDialog.r(2);
        bottomSheetDialog.v(bottomSheetView);
        bottomSheetDialog.x(ViewGroup.LayoutParams.WRAP_CONTENT);

        bottomSheetDialog.s(true);
        bottomSheetDialog.z(new DecelerateInterpolator());
        bottomSheetDialog.D(new DecelerateInterpolator());
        bottomSheetDialog.y(200);
        bottomSheetDialog.C(200);

        bottomSheetDialog.show();
        AppUtils.applyFont((ViewGroup) bottomSheetView);

    }

}
