/*
 * Records goods returned to a seller against an earlier purchase, stored as rows of the
 * back_from_sale table, and shows or edits such rows. onCreate reads the intent extras to choose
 * view, edit or new mode, then buildForm creates the input views, which loadForView or loadForEdit
 * fill from the stored row. For a new return the user picks a product and a purchase, and
 * refreshTotals reads that purchase's shopping-list JSON to set the count, unit price and the
 * maxCount limit. save checks the input, inserts the row, then lowers the purchase, seller,
 * payment, stock-input, product, withdrawal and fund-account figures by the returned amount. The
 * fields sellerId, productId, sellerBuyId, maxCount and unitName carry the current selection
 * between these steps.
 */
package ir.zallemex.supermarket.back_from_sale;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.yalantis.ucrop.UCrop;

import d.f.a.e.a;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.ActivityLists;
import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ActivityListProduct;
import ir.zallemex.supermarket.product.product.ProductUtils;
import ir.zallemex.supermarket.seller.buy.BuyUtils;
import ir.zallemex.supermarket.seller.pay.PayUtils;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import tools.AppUtils;
import tools.BaseActivity;
import tools.DatabaseProvider.DbWriter;
import tools.DialogUtils;
import tools.ImageLoader;
import tools.InputTypes;
import tools.KeyValue;
import tools.custom_views.MyCustomDateView;
import tools.custom_views.MyCustomEditText;
import tools.custom_views.MyCustomSpinner;
import tools.custom_views.MyCustomTextView;
import tools.my_selector.FundAccountSelector;
import tools.my_selector.SelectorHelper;

/**
 * Single screen for one return record; which controls are live depends on the mode flags set in
 * onCreate.
 */
public class ActivityBackFromBuy extends BaseActivity {

    /**
     * Shows the record's picture; after a crop in onActivityResult it shows the cropped bitmap.
     */
    CircleImageView imageView;

    /**
     * Zero means not chosen yet; save refuses any of sellerId, productId or sellerBuyId below 1.
     */
    long sellerId, productId, sellerBuyId, backFromBuyId;
    MyCustomTextView priceView, sellerView, productView;
    LinearLayout container;
    TextView totalView;
    MyCustomTextView buyDateView;
    MyCustomEditText countEdit;
    MyCustomEditText infoEdit;
    MyCustomDateView dateView;
    MyCustomSpinner statusSpinner;
    /**
     * Unit label added to the count and price hints; empty until a product is known, then the
     * product's unit or the R.string.number text when the product has none.
     */
    String unitName = "";

    /**
     * Modes are exclusive in onCreate: editMode comes from the extra, isSavedRecord means viewing
     * an existing id, isNewFromSeller means only a seller was given, and isFromSellerBuy means the
     * intent named a purchase.
     */
    boolean editMode = false, isSavedRecord = false, isNewFromSeller = false, isFromSellerBuy = false;
    /**
     * maxCount is the quantity of the chosen product in the chosen purchase; save rejects larger
     * counts and uses it to work out the remaining stock input.
     */
    double count = 0, maxCount;
    /**
     * Cropped picture waiting to be written to disk by save once the new row id is known.
     */
    Bitmap selectedBitmap;
    /**
     * Read from the stored row and passed to ImageLoader along with the image name.
     */
    long lastEditDate = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_no_transparent);

        // A marketer without access to this feature is sent back at once; the return stops the
        // rest of setup on a finishing activity.
        if (UserSession.isMarketer())
            if (MarketerPermissions.getAccess(MarketerPermissions.BACK_FROM_BUY) == MarketerPermissions.NO_ACCESS) {
                AppUtils.showToast(R.string.no_permission);
                finish();
                return;
            }

        ActivityListProduct.needRefresh = true;
        // Missing extras default to 0 or false, which the mode checks below treat as not given.
        sellerId = getIntent().getLongExtra("seller_id", 0);
        backFromBuyId = getIntent().getLongExtra("back_from_buy_id", 0);
        editMode = getIntent().getBooleanExtra("edit_mode", false);
        sellerBuyId = getIntent().getLongExtra("seller_buy_id", 0);
        // When a purchase id is given, its own seller replaces any seller_id extra.
        isFromSellerBuy = sellerBuyId > 0;
        if (isFromSellerBuy) sellerId = BuyUtils.getSellerId(sellerBuyId);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe);
        swipeRefreshLayout.setEnabled(false);

        container = findViewById(R.id.lytAll);

        // Edit mode takes precedence even if an id is present; otherwise a stored id means view
        // mode, and a seller alone means a new record.
        if (editMode) {
            isSavedRecord = false;
            isNewFromSeller = false;

        } else if (backFromBuyId > 0) isSavedRecord = true;
        else if (sellerId > 0) isNewFromSeller = true;

        // The button saves only for a new record; on a saved record it explains that the record
        // cannot be edited, and in edit mode both flags are false so it does nothing.
        findViewById(R.id.fab).setOnClickListener(v -> {
            if (isNewFromSeller) save();
            else if (isSavedRecord) {
                hideKeyboard();
                DialogUtils.showMessage(this, getString(R.string.uneditable), getString(R.string.back_from_sale_seller_cant_edit));

            }
        });

        // Must run before loadForView or loadForEdit, which write into the views it creates.
        buildForm();

        TextView txtFab = findViewById(R.id.txtFab);
        if (isSavedRecord) {
            pageTitle = getString(R.string.back_from_buy);

            loadForView();
            txtFab.setText(getString(R.string.ic_edit));

            findViewById(R.id.txtRight).setVisibility(View.VISIBLE);
            findViewById(R.id.txtRight).setOnClickListener(v -> showBottomSheet());
        } else if (editMode) {
            pageTitle = getString(R.string.back_from_buy_edit);

            txtFab.setText(getString(R.string.ic_save));
            loadForEdit();
            findViewById(R.id.txtRight).setVisibility(View.INVISIBLE);
        } else {
            pageTitle = getString(R.string.new_back_from_buy);

            txtFab.setText(getString(R.string.ic_save));

            findViewById(R.id.txtRight).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the form from the stored row for editing: the image becomes tappable, product and
     * purchase are fixed, and price and status are locked. Values read into locals are copied into
     * the fields at the end, and count is written straight into the field, so refreshTotals sees
     * the loaded selection. If no row matches, every value stays zero or empty.
     */
    void loadForEdit() {//for edit
        SQLiteDatabase database = G.getDatabase();
        String sql = "select * from back_from_sale where back_from_sale_id = '" + backFromBuyId + "' ;";
        Cursor cs = database.rawQuery(sql, null);

        // Only this load path makes the image open the picker.
        imageView.setOnClickListener(this::onImageClick);

        long productId = 0, sellerId = 0, sellerBuyId = 0;
        double price = 0;
        String dateTime = "", info = "";
        if (cs.moveToFirst()) {
            sellerId = AppUtils.getCursorLong(cs, "seller_id");
            sellerBuyId = AppUtils.getCursorLong(cs, "seller_buy_id");
            productId = AppUtils.getCursorLong(cs, "product_id");
            count = AppUtils.getCursorDouble(cs, "count");
            price = AppUtils.getCursorDouble(cs, "price");
            dateTime = AppUtils.getCursorString(cs, "date_time");
            info = AppUtils.getCursorString(cs, "info");
            // The status spinner takes the stored back_pay_status id directly, so it must already
            // hold items 1 and 2 from buildForm.
            statusSpinner.setItemToShow(AppUtils.getCursorInt(cs, "back_pay_status"));
        }
        cs.close();

        // Example: a product whose unit is empty gets the R.string.number text as its unit label.
        String unit = ProductUtils.getUnit(productId + "");
        unitName = unit.length() > 0 ? unit : getString(R.string.number);

        countEdit.setSplitMode(false);
        priceView.setSplitMode(false);
        sellerView.setText(SellerUtils.getName(sellerId) + "");
        productView.setText(ProductUtils.getName(productId) + "");
        buyDateView.setText(BuyUtils.getDateTime(sellerBuyId) + "");
        countEdit.setText(G.getDecimalFormat().format(count) + "");
        priceView.setText(G.getDecimalFormat().format(price) + "");
        infoEdit.setText(info + "");
        dateView.setText(dateTime + "");

        priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ")" + " (" + G.getCurrencyName() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");

        // Clearing the listeners stops product or purchase from being re-picked in edit mode.
        buyDateView.setOnClickListener(null);
        productView.setOnClickListener(null);
        sellerView.setDescText(getString(R.string.seller_name));
        buyDateView.setDescText(getString(R.string.buy_date_time));
        productView.setDescText(getString(R.string.product_name));

        priceView.setEnabled(false);
        // The locals shadow the fields of the same names; without these copies refreshTotals and
        // save would use the ids from the intent.
        this.productId = productId;
        this.sellerBuyId = sellerBuyId;
        this.sellerId = sellerId;

        statusSpinner.setDisabled();

        // isNewFromSeller is false here, so refreshTotals keeps the loaded count and price and
        // only sets maxCount and the total.
        refreshTotals();
    }

    /**
     * Shows a stored return read-only; when no row has this id it shows a not-found toast and
     * closes. Count is shown with its unit and price with the currency name, and the total is
     * count times price, e.g. 3 × 1500 = 4500. The seller, product and purchase views become links
     * that open those records.
     */
    void loadForView() {
        SQLiteDatabase database = G.getDatabase();
        String sql = "select * from back_from_sale where back_from_sale_id = '" + backFromBuyId + "' ;";
        Cursor cs = database.rawQuery(sql, null);
        if (cs.getCount() == 0) {
            cs.close();
            AppUtils.showToast(R.string.not_found);
            finish();
            return;
        }

        long productId = 0, sellerId = 0, sellerBuyId = 0;
        String dateTime = "", info = "";
        int status = 0;
        double count = 0, price = 0;
        if (cs.moveToFirst()) {
            sellerId = AppUtils.getCursorLong(cs, "seller_id");
            sellerBuyId = AppUtils.getCursorLong(cs, "seller_buy_id");
            productId = AppUtils.getCursorLong(cs, "product_id");
            count = AppUtils.getCursorDouble(cs, "count");
            price = AppUtils.getCursorDouble(cs, "price");
            dateTime = AppUtils.getCursorString(cs, "date_time");
            info = AppUtils.getCursorString(cs, "info");
            status = AppUtils.getCursorInt(cs, "back_pay_status");
            // Kept in a field because showBottomSheet loads the same image later with it.
            lastEditDate = AppUtils.getCursorLong(cs, "last_edit_date");
        }
        cs.close();

        ImageLoader imageLoader = new ImageLoader();
        hideKeyboard();
        imageLoader.load(this, "back_from_sale_" + backFromBuyId, imageView, lastEditDate);

        String unit = ProductUtils.getUnit(productId + "");
        unitName = unit.length() > 0 ? unit : getString(R.string.number);

        countEdit.setSplitMode(false);
        priceView.setSplitMode(false);
        priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ")" + " (" + G.getCurrencyName() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        sellerView.setText(SellerUtils.getName(sellerId) + "");
        productView.setText(ProductUtils.getName(productId) + "");
        buyDateView.setText(BuyUtils.getDateTime(sellerBuyId) + "");
        countEdit.setText(G.getDecimalFormat().format(count) + " " + unitName);
        priceView.setText(G.getDecimalFormat().format(price) + " " + G.getCurrencyName());
        infoEdit.setText(info + "");
        dateView.setText(dateTime + "");
        totalView.setText(getString(R.string.all_back_amount) + " : " + G.getDecimalFormat().format((count * price)) + " " + G.getCurrencyName());
        statusSpinner.setItemToShow(status);

        sellerView.setDescText(getString(R.string.click_for_view_seller));
        productView.setDescText(getString(R.string.click_for_view_product));
        buyDateView.setDescText(getString(R.string.click_for_view_seller_buy));
        // The lambdas can capture only effectively final locals, and these locals were reassigned
        // above, so final copies are made.
        long finalSellerId = sellerId;
        sellerView.setOnClickListener(v -> {
            hideKeyboard();
            SellerUtils.openSeller(this, finalSellerId);
        });
        long finalProductId = productId;
        productView.setOnClickListener(v -> {
            hideKeyboard();
            ProductUtils.openProduct(this, finalProductId);
        });
        long finalSellerBuyId = sellerBuyId;
        buyDateView.setOnClickListener(view -> {
            hideKeyboard();
            BuyUtils.openBuy(this, finalSellerBuyId);
        });

        // Every input is switched off because a saved return cannot be changed from this screen.
        dateView.disableClick();
        infoEdit.setEnabled(false);
        priceView.setEnabled(false);
        countEdit.setEnabled(false);
        statusSpinner.setDisabled();
    }

    /**
     * Creates the form views and adds them to the container: image, seller, product, purchase,
     * count, price, info, date and status. Tapping the product view opens the product selector,
     * or, when a purchase was given in the intent, a selector over that purchase.
     */
    void buildForm() {
        LayoutInflater inflater = getLayoutInflater();
        View vi = inflater.inflate(R.layout.img_circle_view, null);
        imageView = vi.findViewById(R.id.img);
        TextView txt = vi.findViewById(R.id.txtImg);
        txt.setText(getString(R.string.ic_back_from_sell));
        container.addView(vi);

        // Focus goes to the image so no text field takes it when the form opens.
        imageView.requestFocus();

        sellerView = new MyCustomTextView(this);
        sellerView.setText(SellerUtils.getName(sellerId));
        sellerView.setDescText(SellerUtils.NAME_LABEL);
        container.addView(sellerView);

        productView = new MyCustomTextView(this);
        productView.setHintAndDescText(getString(R.string.select_product));
        // When the purchase is already fixed, picking goes through pickBuyList so only its
        // products are offered.
        if (!isFromSellerBuy) productView.setOnClickListener(v -> pickProduct(v));
        else productView.setOnClickListener(this::pickBuyList);
        container.addView(productView);

        buyDateView = new MyCustomTextView(this);
        buyDateView.setHintAndDescText(getString(R.string.select_buy));
        buyDateView.setSingleLine(false);
        if (!isFromSellerBuy) {
            buyDateView.setOnClickListener(this::openBuyPicker);
            container.addView(buyDateView);
        } else {
            buyDateView.setText(getString(R.string.buy_date_time) + " : " + BuyUtils.getDateTime(sellerBuyId));
            buyDateView.setOnClickListener(null);
            // Placed at child index 2 instead of appended, and its text is set here because no
            // picker is attached.
            container.addView(buyDateView, 2);
        }

        countEdit = new MyCustomEditText(this);
        countEdit.setInputType(InputTypes.DECIMAL);
        countEdit.setMaxLength(10);
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        countEdit.setMaxLength(21);

        container.addView(countEdit);

        priceView = new MyCustomTextView(this);
        if (!isSavedRecord) priceView.setSplitMode(true);
        // The unit price is never typed; it is filled from the purchase's shopping list.
        priceView.setEnabled(false);
        priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ")" + " (" + G.getCurrencyName() + ")");

        container.addView(priceView);

        infoEdit = new MyCustomEditText(this);
        infoEdit.setHintAndDescText(getString(R.string.more_info));
        infoEdit.setMaxLength(500);
        infoEdit.clearFocus();
        container.addView(infoEdit);

        dateView = new MyCustomDateView(this);
        dateView.setHintAndDescText(getString(R.string.date_time_back_from_sale));
        dateView.setShowTime(true);
        // A new record starts with the current date and time.
        dateView.setTimeLabel(AppUtils.getCurrentDateTime());
        dateView.setDateSelectedListener(this::onDateSelected);
        dateView.setText_color(ContextCompat.getColor(this, R.color.textVeryDark));
        dateView.setText(AppUtils.getCurrentDateTime());
        dateView.disableClearIcon();
        container.addView(dateView);

        totalView = findViewById(R.id.txtTitleBottom);
        // Recomputes the total on every count edit as count times unit price, e.g. 2 × 1250 =
        // 2500.
        countEdit.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                totalView.setText(getString(R.string.all_back_amount) + " : " + G.getDecimalFormat().format((countEdit.getDouble() * priceView.getDouble())) + " " + G.getCurrencyName());
            }
        });


        // Item ids: 1 applies the amount to the debt, 2 marks the money as received back; save
        // treats id 2 as a cash refund.
        statusSpinner = new MyCustomSpinner(this);
        statusSpinner.setDescText(getString(R.string.money_back_status));
        statusSpinner.setPopupTitle(getString(R.string.money_back_status));
        statusSpinner.addItem(1, getString(R.string.amount_apply_to_debit));
        statusSpinner.addItem(2, getString(R.string.amount_recived));

        container.addView(statusSpinner);
    }

    /**
     * Shows the picker's two strings joined by " - "; nothing changes when the first one is null.
     */
    private void onDateSelected(int i, String date1, String date2) {
        if (date1 != null) dateView.setText(date1 + " - " + date2);
    }

    /**
     * Opens a selector over products; the choice arrives in onProductSelected.
     */
    private void pickProduct(View view) {
        FundAccountSelector fas = new FundAccountSelector();
        fas.show(this, "product");
        fas.setOnSelectListener(this::onProductSelected);
    }

    /**
     * A new product makes the chosen purchase, limit, count and price invalid, so they are all
     * cleared and the user must pick a purchase again.
     */
    private void onProductSelected(long id) {
        productId = id;
        productView.setText(ProductUtils.getName(productId));

        String unit = ProductUtils.getUnit(productId + "");
        unitName = unit.length() > 0 ? unit : getString(R.string.number);

        // Null check for the case where this runs before buildForm has created the view.
        if (buyDateView != null) buyDateView.setText("");
        sellerBuyId = 0;
        maxCount = 0;
        countEdit.setText("");
        priceView.setText("");

        priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ")" + " (" + G.getCurrencyName() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
    }

    /**
     * Opens a selector over purchases filtered by the current sellerBuyId; the choice arrives in
     * onBuySelected.
     */
    private void pickBuyList(View view) {
        FundAccountSelector fas = new FundAccountSelector();
        fas.showFiltered(this, "seller_buy", sellerBuyId);
        fas.setOnSelectListener(this::onBuySelected);
    }

    /**
     * Id 0 is refused with a toast. Otherwise the purchase's shopping list is scanned for an entry
     * whose first element matches productId, taking its count (index 2) as maxCount and its price
     * (index 3) into the price view. The scan runs before productId takes the new id, and
     * refreshTotals at the end repeats the lookup with the new id.
     */
    private void onBuySelected(long id) {
        if (id == 0) {
            AppUtils.showToast(R.string.product_not_initialised);
            return;
        }

        String shoppingListStr = BuyUtils.getShoppingList(sellerBuyId + "");
        try {
            JSONArray shoppingListArr = new JSONArray(shoppingListStr);
            for (int i = 0; i < shoppingListArr.length(); i++) {
                JSONArray productArr = AppUtils.getJsonArray(shoppingListArr, i);
                long selectedProductId = AppUtils.getJsonLong(productArr, 0);
                if (selectedProductId == productId) {
                    maxCount = AppUtils.getJsonDouble(productArr, 2);
                    double price = AppUtils.getJsonDouble(productArr, 3);
                    priceView.setText(G.getDecimalFormat().format(price) + "");
                }
            }
        } catch (JSONException e) {
            // Bad JSON only logs the trace; the product is still taken below.
            e.printStackTrace();
        }


        productId = id;
        productView.setText(ProductUtils.getName(productId));

        String unit = ProductUtils.getUnit(productId + "");
        unitName = unit.length() > 0 ? unit : getString(R.string.number);

        countEdit.setText("");
        priceView.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ")" + " (" + G.getCurrencyName() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");

        refreshTotals();
    }

    /**
     * A purchase can only be chosen after a product, since the dialog lists purchases of this
     * seller for that product.
     */
    private void openBuyPicker(View view) {
        if (productView.getText().length() > 0) {
            BuyListDialog buyListDialog = new BuyListDialog(this);
            buyListDialog.setSellerId(sellerId);
            buyListDialog.setProductId(productId);
            buyListDialog.setOnSelectListener(this::onBuyDateSelected);
            buyListDialog.show();
        } else {
            AppUtils.showToast(R.string.select_product_first);
        }
    }

    /**
     * Stores the chosen purchase, then refreshTotals fills count, price and maxCount from its
     * shopping list.
     */
    private void onBuyDateSelected(long id) {
        sellerBuyId = id;
        buyDateView.setText(getString(R.string.buy_date_time) + " : " + BuyUtils.getDateTime(sellerBuyId));
        refreshTotals();
    }


    /**
     * Blocks a second save from repeated taps; it is cleared only when saving is refused for lack
     * of payment, because a successful save closes the screen.
     */
    boolean isSaving = false;

    /**
     * Checks run in this order: seller, product, purchase, a non-zero count, and a count no larger
     * than what was bought, e.g. 12 returned from 10 bought shows an error. All writes then follow
     * the insert of the new row.
     */
    void save() {
        if (isSaving) return;
        if (sellerId < 1) {
            AppUtils.showToast(R.string.customer_not_selected);
            return;
        }
        if (productId < 1) {
            AppUtils.showToast(R.string.product_not_selected);
            return;
        }
        if (sellerBuyId < 1) {
            AppUtils.showToast(R.string.buy_list_not_selected);
            return;
        }
        if (countEdit.getDouble() == 0) {
            AppUtils.showToast(R.string.number_of_prodyct_not_selected);
            return;
        }
        if (countEdit.getDouble() > maxCount) {
            hideKeyboard();
            DialogUtils.showMessage(this, getString(R.string.error), getString(R.string.back_amount_more_them_buy_amount));
            return;
        }
        isSaving = true;

        long payStatus = 0;
        double payPlus = 0;

        // For a refund, the purchase's paid amount must cover the return value, e.g. paid 5000 and
        // returning 3 × 2000 = 6000 is refused; otherwise payPlus becomes 6000 and is taken off
        // the payment records below.
        if (statusSpinner.getSelectedId() == 2) {//عودت وجه خواهید وارد کس حساب کنید
            double sellerAccSum = BuyUtils.getPay(sellerBuyId + "");
            if (sellerAccSum < (priceView.getDouble() * countEdit.getDouble())) {
                isSaving = false;
                hideKeyboard();
                DialogUtils.showMessage(this, getString(R.string.attention), getString(R.string.back_from_sale_pay_not_enough_seller));
                return;
            } else {

                payStatus = 1;
                payPlus = (countEdit.getDouble() * priceView.getDouble());
            }
        }


        // Every column value is passed as a string.
        List<KeyValue> insertKeyValue = new ArrayList<>();
        insertKeyValue.add(new KeyValue("seller_id", sellerId + ""));
        insertKeyValue.add(new KeyValue("seller_buy_id", sellerBuyId + ""));
        insertKeyValue.add(new KeyValue("product_id", productId + ""));
        insertKeyValue.add(new KeyValue("count", countEdit.getDouble() + ""));
        insertKeyValue.add(new KeyValue("price", priceView.getDouble() + ""));
        insertKeyValue.add(new KeyValue("info", infoEdit.getText() + ""));
        insertKeyValue.add(new KeyValue("date_time", dateView.getText()));
        insertKeyValue.add(new KeyValue("back_pay_status", statusSpinner.getSelectedId() + ""));

        DbWriter.insert("back_from_sale", insertKeyValue, true);
        // The new row's id is needed here for the image file name at the end.
        backFromBuyId = BackFromSaleDb.getLastId();


        // Rebuilds the purchase's shopping list with the returned count removed: e.g. entry [7,
        // name, 10, 500] returning 4 becomes [7, name, 6, 500] as strings, and sumForRemoveFromBuy
        // is 500 × 4 = 2000. An entry whose remaining count is 0 or less is dropped, and other
        // products are copied unchanged.
        String sellerShopingList = BuyUtils.getShoppingList(sellerBuyId + "");
        double sumForRemoveFromBuy = 0;

        JSONArray jArrayRes = new JSONArray();
        try {
            // A null list or one of length 0 or 1 skips the rebuild, so "[]" is written back.
            if (sellerShopingList != null && sellerShopingList.length() > 1) {
                JSONArray jArray = new JSONArray(sellerShopingList);
                for (int i = 0; i < jArray.length(); i++) {
                    JSONArray jObject = jArray.getJSONArray(i);

                    if (AppUtils.getJsonLong(jObject, 0) == productId) {
                        double boughtCount = AppUtils.getJsonDouble(jObject, 2);
                        sumForRemoveFromBuy = AppUtils.getJsonDouble(jObject, 3) * countEdit.getDouble();

                        JSONArray pArray = new JSONArray();
                        pArray.put("" + AppUtils.getJsonLong(jObject, 0));
                        pArray.put("" + AppUtils.getJsonString(jObject, 1));
                        pArray.put("" + AppUtils.sum(boughtCount, -(countEdit.getDouble())));
                        pArray.put("" + AppUtils.getJsonDouble(jObject, 3));
                        if (AppUtils.sum(boughtCount, -(countEdit.getDouble())) > 0)
                            jArrayRes.put(pArray);
                    } else
                        jArrayRes.put(jObject);
                }
            }
        } catch (JSONException e) {
            // keep whatever was processed before the error
        }

        // The purchase's buy total drops by the returned value, and its pay total by payPlus when
        // money came back.
        List<KeyValue> keyValueBuyList = new ArrayList<>();
        keyValueBuyList.add(new KeyValue("seller_shoping_list", jArrayRes.toString()));
        keyValueBuyList.add(new KeyValue("buy", AppUtils.sum(BuyUtils.getBuy(sellerBuyId + ""), -sumForRemoveFromBuy) + ""));

        if (payStatus != 0)
            keyValueBuyList.add(new KeyValue("pay", AppUtils.sum(BuyUtils.getPay(sellerBuyId + ""), -payPlus) + ""));
        DbWriter.update("seller_buy", keyValueBuyList, new KeyValue("seller_buy_id", sellerBuyId + ""), false);

        // The payment row tied to this purchase is reduced by the refunded amount.
        if (payStatus != 0) {
            List<KeyValue> keyValueSellerPay = new ArrayList<>();
            keyValueSellerPay.add(new KeyValue("pay", AppUtils.sum(PayUtils.getPay(sellerBuyId + ""), -payPlus) + ""));
            DbWriter.update("seller_pay", keyValueSellerPay, new KeyValue("seller_buy_id", sellerBuyId + ""), false);
        }


        // The seller's account totals are read fresh; index 0 is used as the buy total and index 1
        // as the pay total.
        double[] sellerAccSum = SellerUtils.getAccountSums(sellerId);
        List<KeyValue> keyValueSeller = new ArrayList<>();
        keyValueSeller.add(new KeyValue("buy", AppUtils.sum(sellerAccSum[0], -sumForRemoveFromBuy) + ""));
        if (payStatus != 0)
            keyValueSeller.add(new KeyValue("pay", AppUtils.sum(sellerAccSum[1], -payPlus) + ""));
        DbWriter.update("seller", keyValueSeller, new KeyValue("seller_id", sellerId + ""), false);

        if (payStatus != 0) {
            double[] sellerAccSum2 = SellerUtils.getAccountSums(sellerId);
            List<KeyValue> keyValueSellerPay = new ArrayList<>();
            keyValueSellerPay.add(new KeyValue("pay", AppUtils.sum(sellerAccSum2[1], -payPlus) + ""));
            DbWriter.update("seller_pay", keyValueSellerPay, new KeyValue("seller_pay_id", sellerBuyId + ""), false);
        }


        // Updates the stock-input row of this purchase and product to what is left, e.g. 10 bought
        // and 4 returned gives 6; returning all 10 leaves 0, so the row is deleted.
        double remainingInput = AppUtils.sum(maxCount, -(countEdit.getDouble()));
        if (remainingInput > 0) {
            List<KeyValue> keyValueProductInput = new ArrayList<>();
            keyValueProductInput.add(new KeyValue("input", remainingInput + ""));

            List<KeyValue> insertConditionInput = new ArrayList<>();
            insertConditionInput.add(new KeyValue("seller_buy_id", sellerBuyId + ""));
            insertConditionInput.add(new KeyValue("product_id", productId + ""));

            DbWriter.updateWhere("input", keyValueProductInput, insertConditionInput, false);
        } else {
            List<KeyValue> insertConditionInput = new ArrayList<>();
            insertConditionInput.add(new KeyValue("seller_buy_id", sellerBuyId + ""));
            insertConditionInput.add(new KeyValue("product_id", productId + ""));

            DbWriter.delete("input", insertConditionInput, false);
        }


        // The product's total input goes down by the returned count, e.g. 50 minus 4 gives 46.
        double inputLast = ProductUtils.getInput(productId + "");

        List<KeyValue> keyValueInputProduct = new ArrayList<>();
        keyValueInputProduct.add(new KeyValue("input", AppUtils.sum(inputLast, -(countEdit.getDouble())) + ""));

        List<KeyValue> insertCondition = new ArrayList<>();
        insertCondition.add(new KeyValue("product_id", productId + ""));

        DbWriter.updateWhere("product", keyValueInputProduct, insertCondition, false);


        // On a refund, the withdrawal linked to this purchase and its fund account's withdrawal
        // total both drop by payPlus.
        if (payStatus != 0) {
            long withdrawalId = WithdrawalUtils.getIdBySellerBuy(sellerBuyId);
            long fundAccId = WithdrawalUtils.getFundAccId(withdrawalId);
            double withdrawalPrice = WithdrawalUtils.getPrice(withdrawalId);

            List<KeyValue> withdrawalUpdatePairs = new ArrayList();
            withdrawalUpdatePairs.add(new KeyValue("price", AppUtils.sum(withdrawalPrice, -payPlus) + ""));

            List<KeyValue> withdrawalUpdateCondition = new ArrayList();
            withdrawalUpdateCondition.add(new KeyValue("withdrawal_id", withdrawalId + ""));

            DbWriter.updateWhere("withdrawal", withdrawalUpdatePairs, withdrawalUpdateCondition, true);

            double fundAccPrice = FundUtils.getWithdrawal(fundAccId);
            List<KeyValue> fundAccUpdatePairs = new ArrayList<>();
            fundAccUpdatePairs.add(new KeyValue("withdrawal", AppUtils.sum(fundAccPrice, -payPlus) + ""));
            DbWriter.update("fund_acc", fundAccUpdatePairs, new KeyValue("fund_acc_id", fundAccId + ""), false);


        }

        // The image is written only after all data writes; a failure here shows a toast, but the
        // record stays saved.
        try {
            if (selectedBitmap != null)
                AppUtils.saveBitmap(selectedBitmap, G.getImageDir(), "back_from_sale_" + backFromBuyId + ".jpg");
        } catch (Exception e) {
            AppUtils.logError(AppUtils.getLogTag(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }

        AppUtils.showToast(R.string.info_saved);
        finish();
    }

    /**
     * Action sheet for a saved record, opened from the right-hand header button. The image comes
     * from the local file when it exists, otherwise through ImageLoader. The view with id lyt_edit
     * is labelled remove and opens the delete dialog; lyt_add_field is labelled edit and only
     * shows the cannot-edit message.
     */
    void showBottomSheet() {
        a mBottomSheetDialog = new a(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView imgFab = sheetView.findViewById(R.id.imgFab);
        TextView txtFab = sheetView.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.ic_back_from_sell));

        File file = new File(G.getImageDir() + "back_from_sale_" + backFromBuyId + ".jpg");
        if (file.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            imgFab.setImageBitmap(myBitmap);
        } else {
            ImageLoader imageLoader = new ImageLoader();
            hideKeyboard();
            imageLoader.load(this, "back_from_sale_" + backFromBuyId, imgFab, lastEditDate);
        }

        ((TextView) sheetView.findViewById(R.id.title1)).setText(getString(R.string.remove));
        ((TextView) sheetView.findViewById(R.id.icon1)).setText(getString(R.string.recycle_bin));

        (sheetView.findViewById(R.id.lyt_edit)).setOnClickListener(v -> {
            showDeleteDialog();
            mBottomSheetDialog.dismiss();
        });

        ((TextView) sheetView.findViewById(R.id.txt1)).setText(getString(R.string.edit));
        ((TextView) sheetView.findViewById(R.id.txtIcon1)).setText(getString(R.string.ic_edit));

        (sheetView.findViewById(R.id.lyt_add_field)).setOnClickListener(v -> {
            hideKeyboard();
            DialogUtils.showMessage(this, getString(R.string.uneditable), getString(R.string.back_from_sale_seller_cant_edit));
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog.r(2);
        mBottomSheetDialog.v(sheetView);
        mBottomSheetDialog.x(ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.s(true);
        mBottomSheetDialog.z(new DecelerateInterpolator());
        mBottomSheetDialog.D(new DecelerateInterpolator());
        mBottomSheetDialog.y(200);
        mBottomSheetDialog.C(200);
        mBottomSheetDialog.show();

        ViewGroup parent = (ViewGroup) sheetView;
        // The font is applied to the sheet's views after they are inflated and labelled.
        AppUtils.applyFont(parent);
    }

    /**
     * Asks for confirmation before deleting. Yes removes the row through BackFromSaleDb, flags the
     * list screen for refresh and closes this screen; No only closes the dialog.
     */
    void showDeleteDialog() {
        LayoutInflater inflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View preView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(preView);
        dialog.setCanceledOnTouchOutside(true);

        // The dialog is not shown if the activity is already finishing, but its views are still
        // bound below.
        if (!this.isFinishing()) dialog.show();

        TextView txtTitle = preView.findViewById(R.id.txtTitle);
        TextView txtDesc = preView.findViewById(R.id.txtDesc);
        TextView txtNo = preView.findViewById(R.id.txtNo);
        TextView txtYes = preView.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_back_from_buy_title));
        txtDesc.setText(getString(R.string.delet_back_from_buy_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        txtYes.setOnClickListener(v -> {
            BackFromSaleDb.remove(backFromBuyId, true);
            AppUtils.showToast(R.string.back_from_buy_removed);
            ActivityLists.needRefresh = true;
            dialog.dismiss();
            finish();
        });

        txtNo.setOnClickListener(v -> {
            dialog.dismiss();
        });

        ViewGroup parent = (ViewGroup) preView;
        AppUtils.applyFont(parent);
    }

    /**
     * Looks up the chosen product in the chosen purchase's shopping list and sets maxCount to the
     * bought count. Only for a new record are the count and price views overwritten with the
     * bought values, so a full return is the default; the total always uses the views' current
     * values. With no matching entry nothing changes, and bad JSON only logs the trace.
     */
    void refreshTotals() {
        String sellerShopingList = BuyUtils.getShoppingList(sellerBuyId + "");
        try {
            JSONArray jArray = new JSONArray(sellerShopingList);
            for (int i = 0; i < jArray.length(); i++) {
                JSONArray jObject = jArray.getJSONArray(i);

                if (AppUtils.getJsonLong(jObject, 0) == productId) {
                    double count = AppUtils.getJsonDouble(jObject, 2);
                    double price = AppUtils.getJsonDouble(jObject, 3);
                    if (isNewFromSeller) {
                        countEdit.setText(G.getDecimalFormat().format(count) + "");
                        priceView.setText(G.getDecimalFormat().format(price) + "");
                    }
                    totalView.setText(getString(R.string.all_back_amount) + " : " + G.getDecimalFormat().format(countEdit.getDouble() * priceView.getDouble()) + " " + G.getCurrencyName());
                    maxCount = count;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Request codes 1 and 2 come back from the image picker: 1 reads the camera file through the
     * app's FileProvider, and 2 reads the path from the picturePath extra. Both start a square
     * crop of at most 400 × 400 into the cache. 69 is UCrop's crop request code; its output is
     * loaded into selectedBitmap and shown, and save writes it to disk later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            File file = new File(G.cameraDir, "POST_IMAGE.jpg");
            Uri imageUri = FileProvider.getUriForFile(G.getContext(),
                    G.getContext().getApplicationContext().getPackageName() + ".provider",
                    file);
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(imageUri, destinationUri);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String picturePath = data.getStringExtra("picturePath");
            Uri fromUri = Uri.fromFile(new File(picturePath));
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(fromUri, destinationUri);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        } else if (requestCode == 69 && resultCode == RESULT_OK) {
            Uri resultUri = UCrop.getOutput(data);
            try {
                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                imageView.setImageBitmap(selectedBitmap);
            } catch (IOException e) {
                AppUtils.logError(AppUtils.getLogTag(), e);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any selector popup still open so it does not outlive the paused screen.
        SelectorHelper.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, whether focus is gained or lost, and moves focus to the
        // price view.
        priceView.requestFocus();
    }

    /**
     * Opens the image picker only when AppUtils.checkPermissions returns true for the app's
     * permission set.
     */
    private void onImageClick(View view) {
        if (AppUtils.checkPermissions(this, AppUtils.PERMISSIONS)) DialogUtils.showImagePicker(this);
    }
}
