/*
 * Records, shows and edits a product that a customer returns from an earlier sale, and carries
 * each return through the related stock and money tables. onCreate reads intent extras to pick one
 * of three modes (edit, view-only, new), builds the form with buildForm, then fills it with
 * loadViewData or loadEditData; the floating button then routes to updateSale or saveNew. The
 * chosen customer, product, purchase and quantities live in instance fields shared by the pickers,
 * refreshTotal and the save methods. productId and customerBuyId must therefore be set before
 * refreshTotal or a save can find the matching purchase line. Both save paths write the
 * back_from_sale row, rewrite the purchase's shopping list and adjust the customer_buy, customer,
 * output and product rows, plus customer_pay, deposit and fund_acc when money is paid back, then
 * save any cropped photo and close the screen.
 */
package ir.zallemex.supermarket.back_from_sale;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import ir.zallemex.supermarket.customer.buy.BuyCartHelper;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.customer.pay.CustomerPayRepo;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.fund_acc.deposit.DepositDetailActivity;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ActivityListProduct;
import ir.zallemex.supermarket.product.product.ProductUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import tools.AccountMode;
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
import tools.my_selector.SelectorHelper;
import tools.my_selector.SelectorPopup;

public class ActivityBackFromSale extends BaseActivity {

    /**
     * Cropped photo from onActivityResult, held in memory until a save writes it as
     * back_from_sale_<id>.jpg; leaving without saving drops it.
     */
    CircleImageView photoView;
    Bitmap photoBitmap;
    MyCustomTextView buyDateText;
    MyCustomTextView productText;
    MyCustomTextView customerText;
    MyCustomEditText countEdit;
    MyCustomEditText infoEdit;
    MyCustomSpinner moneyStatusSpinner;
    MyCustomSpinner productStatusSpinner;
    MyCustomTextView priceText;
    MyCustomDateView dateView;
    LinearLayout container;
    /**
     * Unit label for the chosen product, placed inside the count and price captions; it falls back
     * to the generic number string when the product has no unit.
     */
    String unitName = "";
    /**
     * Mode flags set once in onCreate: editMode wins, isViewOnly means an existing record was
     * opened without edit_mode, and isNew means only a customer was given; when all three are
     * false the floating button does nothing.
     */
    boolean editMode = false;
    boolean isViewOnly = false;
    boolean isNew = false;

    /**
     * True when the screen was opened from a specific purchase (customer_buy_id extra above zero);
     * the customer then comes from that purchase, the product is picked among its items and the
     * purchase line is fixed.
     */
    boolean fromCustomerBuy = false;
    long customerId;
    long backFromSaleId;
    long productId;
    long customerBuyId;
    /**
     * Quantity of the chosen product still listed in the chosen purchase's shopping list (index 2
     * of its entry), set by refreshTotal or onCustomerBuyPicked; saveNew rejects a returned count
     * above it.
     */
    double boughtCount;
    /**
     * Count stored on the record when editing began; updateSale adds it back before taking off the
     * new count, so each total moves only by the difference.
     */
    double previousCount = 0;
    /**
     * back_pay_status read by loadEditData; the value 2 makes updateSale also adjust the pay,
     * deposit and fund balances.
     */
    double payStatus = 0;
    TextView totalText;
    /**
     * last_edit_date of the record, passed to ImageLoader together with the image name whenever
     * the photo is loaded.
     */
    long lastEditDate = 0;
    /**
     * Set by saveNew once validation passes, so a second tap while the writes run returns at once;
     * it is cleared again only on the paid-back shortfall path, because a successful save closes
     * the screen.
     */
    boolean saving = false;

    /**
     * Opens the purchase list filtered by customer and product, which is why a product must be
     * chosen first; the chosen purchase comes back through onBuySelected.
     */
    private void showBuyPicker(View v) {
        if (productText.getText().length() > 0) {
            BuyListDialog buyListDialog = new BuyListDialog(this);
            buyListDialog.setCustomerId(customerId);
            buyListDialog.setProductId(productId);
            buyListDialog.setOnSelectListener(this::onBuySelected);
            buyListDialog.display();
        } else
            AppUtils.showToast(R.string.select_product_first);

    }

    /**
     * Shows the picked value as 'from - to' and changes nothing when the start is null; updateSale
     * later splits this text on '-' to get its date and time parts.
     */
    private void onDatePicked(int fragment, @Nullable String fromDat2, @Nullable String toDat2) {
        if (fromDat2 != null)
            dateView.setText(fromDat2 + " - " + toDat2);
    }

    /**
     * Stores the product chosen from the full product selector and clears the purchase, bought
     * count, count and price, so a purchase picked for the previous product cannot be saved with
     * the new one; both captions are rebuilt with the new unit.
     */
    private void onProductPicked(long id) {
        productId = id;
        productText.setText(ProductUtils.getName(id));
        unitName = ProductUtils.getUnit("" + productId);
        unitName = unitName.length() > 0 ? unitName : getString(R.string.number);
        if (buyDateText != null)
            buyDateText.setText("");
        customerBuyId = 0;
        boughtCount = 0;
        countEdit.setText("");
        priceText.setText("");
        priceText.setHintAndDescText(getString(R.string.back_money_each_price2) + unitName + ")" + " (" + G.getCurrencyName() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
    }

    /**
     * Handles a pick from the selector filtered to one purchase; the returned id is stored as
     * productId. A zero id only shows a toast and changes nothing.
     */
    private void onCustomerBuyPicked(long id) {
        if (id == 0) {
            AppUtils.showToast(R.string.product_not_initialised);
            return;
        }

        // Shopping-list entries are arrays of product id, name, count and unit price; the matching
        // entry's count goes to boughtCount and its price is shown.
        String shoppingList = BuyCartHelper.getShoppingList("" + customerBuyId);
        JSONArray jsonShoppingList;
        try {
            jsonShoppingList = new JSONArray(shoppingList);

            int i = 0;
            JSONArray shoppingItem;
            for (; i < jsonShoppingList.length(); i++) {

                shoppingItem = AppUtils.getJsonArray(jsonShoppingList, i);

                if (AppUtils.getJsonLong(shoppingItem, 0) == productId) {
                    boughtCount = AppUtils.getJsonDouble(shoppingItem, 2);
                    double price = AppUtils.getJsonDouble(shoppingItem, 3);
                    priceText.setText("" + G.getNumberFormat().format(price));
                }
            }


        } catch (JSONException e) {
            // A malformed list is only logged; the product fields below are still updated.
            e.printStackTrace();
        }

        // refreshTotal at the end reads the list again with this productId, so boughtCount, the
        // total and, in new mode, the count and price end up matching the picked product.
        productId = id;
        productText.setText(ProductUtils.getName(id));
        unitName = ProductUtils.getUnit("" + productId);
        unitName = unitName.length() > 0 ? unitName : getString(R.string.number);
        countEdit.setText("");
        priceText.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ")" + " (" + G.getCurrencyName() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        refreshTotal();
    }

    /**
     * Records the purchase picked in BuyListDialog and shows its date and time; refreshTotal then
     * pulls the matching count and price from that purchase's shopping list.
     */
    private void onBuySelected(long id) {
        customerBuyId = id;
        buyDateText.setText(getString(R.string.buy_date_time) + " : " + BuyCartHelper.getDateTime(id));
        refreshTotal();
    }

    /**
     * Routes the floating button by mode; in view-only mode the record cannot be changed here, so
     * only an explanatory message is shown.
     */
    private void onFabClick(View v) {
        if (editMode)
            updateSale();
        else if (isNew)
            saveNew();
        else if (isViewOnly) {
            dismissSheetPlaceholder();
            DialogUtils.showMessageDialog(this, getString(R.string.uneditable), getString(R.string.back_from_sale_cant_edit));
        }
    }

    /**
     * In view-only mode the right-hand header button opens the options sheet with its remove and
     * edit entries.
     */
    private void onEditClick(View v) {
        showOptionsSheet();
    }

    private void onPhotoClick(View v) {
        if (AppUtils.checkPermissions(this, AppUtils.imagePermissions))
            DialogUtils.showImagePicker(this);
    }

    /**
     * Employees need backFromSaleRemove access other than accessNone to remove a record; other
     * users skip the check. The sheet is dismissed after the confirmation dialog opens.
     */
    private void onDeleteClick(a sheet, View v) {
        if (UserSession.isEmployee())
            if (MarketerPermissions.getAccess(MarketerPermissions.backFromSaleRemove) == MarketerPermissions.accessNone) {
                AppUtils.showToast(R.string.no_permission);
                return;
            }
        showDeleteDialog();
        sheet.dismiss();
    }

    /**
     * The sheet's edit entry opens no editor; it only explains that this record cannot be edited.
     */
    private void onUneditableClick(a sheet, View v) {
        dismissSheetPlaceholder();
        DialogUtils.showMessageDialog(this, getString(R.string.uneditable),
                getString(R.string.back_from_sale_cant_edit));
        sheet.dismiss();
    }

    /**
     * Removes the record through BackFromSaleDb.remove with the flag true and marks ActivityLists
     * for reload so the list shows the change, then closes both the dialog and the screen.
     */
    private void onDeleteConfirm(Dialog dialog, View v) {
        BackFromSaleDb.remove(backFromSaleId, true);
        AppUtils.showToast(R.string.back_from_sell_removed);
        ActivityLists.needRefresh = true;
        dialog.dismiss();
        finish();
    }

    private void onAvatarClick(View v) {
        if (AppUtils.checkPermissions(this, AppUtils.imagePermissions))
            DialogUtils.showImagePicker(this);
    }

    /**
     * This handler and the two below open the customer, product or purchase whose id loadViewData
     * captured when it attached them.
     */
    private void onCustomerClick(long id, View v) {
        dismissSheetPlaceholder();
        CustomerUtils.open(this, id);
    }

    private void onProductClick(long id, View v) {
        dismissSheetPlaceholder();
        ProductUtils.open(this, id);
    }

    private void onBuyClick(long id, View v) {
        dismissSheetPlaceholder();
        BuyCartHelper.open(this, id);
    }

    /**
     * Opens the general product selector; the choice arrives in onProductPicked.
     */
    private void onProductFieldClick(View v) {
        SelectorHelper helper = new SelectorHelper();
        helper.open(this, "product");
        helper.setOnSelectListener(this::onProductPicked);
    }

    /**
     * Opens the selector limited to the items of customerBuyId, used when the screen came from a
     * purchase; the choice arrives in onCustomerBuyPicked.
     */
    private void onCustomerBuyFieldClick(View v) {
        SelectorHelper helper = new SelectorHelper();
        helper.openFiltered(this, "customer_buy", customerBuyId);
        helper.setOnSelectListener(this::onCustomerBuyPicked);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SelectorPopup.dismissAll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Request code 1 is the camera: the image is expected at G.tempFolder/POST_IMAGE.jpg and
        // is exposed as a content Uri through the FileProvider authority made of the package name
        // plus '.provider'.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            File file = new File(G.tempFolder, "POST_IMAGE.jpg");
            Uri cameraUri = FileProvider.getUriForFile(G.getContext(), G.getContext().getApplicationContext().getPackageName() + ".provider", file);
            // Both image sources are cropped to a square of at most 400 by 400 pixels into
            // CROP_IMAGE.jpg in the cache folder; the crop result comes back with
            // UCrop.REQUEST_CROP.
            UCrop.of(cameraUri, Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")))
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(400, 400)
                    .start(this);


        } else if (requestCode == 2 && resultCode == RESULT_OK) {

            // Request code 2 is the gallery, whose result carries a file path in the picturePath
            // extra rather than a Uri.
            String picturePath = imageReturnedIntent.getStringExtra("picturePath");
            UCrop.of(Uri.fromFile(new File(picturePath)), Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")))
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(400, 400)
                    .start(this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            final Uri resultUri = UCrop.getOutput(imageReturnedIntent);
            try {
                // The cropped bitmap is kept in photoBitmap and shown at once, but is written to
                // disk only by a save; a read failure is logged and the previous photo stays.
                photoBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                photoView.setImageBitmap(photoBitmap);

            } catch (IOException e) {
                AppUtils.logException(AppUtils.getLogTag(), e);
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Every window focus change moves focus to the price field, after buildForm first gave it
        // to the photo.
        priceText.requestFocus();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_no_transparent);

        // customer_id, back_from_sell_id, edit_mode and customer_buy_id decide the mode; when a
        // purchase id is given, that purchase's customer replaces any customer_id extra.
        customerId = getIntent().getLongExtra("customer_id", 0);
        backFromSaleId = getIntent().getLongExtra("back_from_sell_id", 0);
        editMode = getIntent().getBooleanExtra("edit_mode", false);
        customerBuyId = getIntent().getLongExtra("customer_buy_id", 0);

        fromCustomerBuy = customerBuyId > 0;

        if (fromCustomerBuy)
            customerId = BuyCartHelper.getCustomerId(customerBuyId);

        ((SwipeRefreshLayout) findViewById(R.id.swipe)).setEnabled(false);

        container = findViewById(R.id.lytAll);

        // Set on every open so the product list reloads when next shown, since both save paths
        // change product output counts.
        ActivityListProduct.needRefresh = true;

        // Employees without backFromSale access leave at once, before any view is built.
        if (UserSession.isEmployee())

            if (MarketerPermissions.getAccess(MarketerPermissions.backFromSale) == MarketerPermissions.accessNone) {
                AppUtils.showToast(R.string.no_permission);
                finish();
                return;
            }


        // Mode priority is edit_mode, then an existing record id (view-only), then a customer id
        // (new); these flags must be set before buildForm, which reads isViewOnly and
        // fromCustomerBuy.
        if (editMode) {
            isViewOnly = false;
            isNew = false;
        } else if (backFromSaleId > 0) {
            isViewOnly = true;
        } else if (customerId > 0) {
            isNew = true;
        }

        findViewById(R.id.fab).setOnClickListener(this::onFabClick);

        // buildForm creates every field, so the loaders below, which write into those fields, must
        // run after it.
        buildForm();

        TextView fabIcon = findViewById(R.id.txtFab);


        // View-only shows the edit icon and the header button for the options sheet; the other
        // modes show the save icon and hide that button, and a new record also gets a clickable
        // photo.
        if (isViewOnly) {
            pageTitle = getString(R.string.back_from_sell);
            loadViewData();
            fabIcon.setText(getString(R.string.ic_edit));
            findViewById(R.id.txtRight).setVisibility(View.VISIBLE);
            findViewById(R.id.txtRight).setOnClickListener(this::onEditClick);

        } else if (editMode) {
            pageTitle = getString(R.string.edit_back_from_sell);
            fabIcon.setText(getString(R.string.ic_save));
            loadEditData();
            findViewById(R.id.txtRight).setVisibility(View.INVISIBLE);
        } else {
            pageTitle = getString(R.string.new_back_from_sell);
            fabIcon.setText(getString(R.string.ic_save));
            findViewById(R.id.txtRight).setVisibility(View.INVISIBLE);

            if (photoView != null) {
                photoView.setOnClickListener(this::onPhotoClick);
            }
        }

    }


    /**
     * Fills the form from the stored record for editing. Customer, product, purchase, price and
     * both spinners are locked, so only count, info, date and photo can change. previousCount and
     * payStatus are kept for the difference arithmetic in updateSale. When no row matches, the
     * fields show the zero defaults.
     */
    void loadEditData() {

        Cursor cursor = G.getDatabase().rawQuery("select * from back_from_sale where back_from_sale_id = '" + backFromSaleId + "' ;", null);

        String date_time = "", info = "";
        long c_id = 0;
        long custumer_buy_id = 0;
        double price = 0;
        long p_id = 0;
        if (cursor.moveToFirst()) {

            c_id = AppUtils.getCursorLong(cursor, "customer_id");
            custumer_buy_id = AppUtils.getCursorLong(cursor, "customer_buy_id");
            p_id = AppUtils.getCursorLong(cursor, "product_id");
            previousCount = AppUtils.getCursorDouble(cursor, "count");
            price = AppUtils.getCursorDouble(cursor, "price");
            date_time = AppUtils.getCursorString(cursor, "date_time");
            info = AppUtils.getCursorString(cursor, "info");
            payStatus = AppUtils.getCursorInt(cursor, "back_pay_status");


        }
        cursor.close();
        String p_unit = ProductUtils.getUnit(p_id + "");
        unitName = p_unit.length() > 0 ? p_unit : getString(R.string.number);
        countEdit.setSplitMode(false);

        priceText.setSplitMode(false);


        if (photoView != null)
            photoView.setOnClickListener(this::onAvatarClick);

        customerText.setText(CustomerUtils.getName(c_id) + "");
        productText.setText(ProductUtils.getName(p_id) + "");
        buyDateText.setText(BuyCartHelper.getDateTime(custumer_buy_id) + "");
        countEdit.setText(G.getNumberFormat().format(previousCount) + "");
        priceText.setText(G.getNumberFormat().format(price) + "");
        infoEdit.setText("" + info);
        dateView.setText(date_time + "");

        priceText.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ")" + " (" + G.getCurrencyName() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        buyDateText.setOnClickListener(null);
        productText.setOnClickListener(null);
        customerText.setDescText(getString(R.string.customer_name));
        buyDateText.setDescText(getString(R.string.buy_date_time));
        productText.setDescText(getString(R.string.product_name));
        priceText.setEnabled(false);
        productId = p_id;
        customerBuyId = custumer_buy_id;
        customerId = c_id;
        moneyStatusSpinner.setDisabled();
        productStatusSpinner.setDisabled();
        // refreshTotal sets boughtCount to the count still on the purchase for this product (it
        // stays 0 if the product is no longer listed) and shows the total; count and price are
        // kept because isNew is false here.
        refreshTotal();

    }


    /**
     * Shows an existing record read-only. A row whose remove is not 0 counts as missing: a toast
     * is shown and the screen closes. Customer, product and purchase become links to their own
     * screens. In multi-user mode a non-employee also sees who added the record and, when
     * different and non-empty, who last edited it.
     */
    void loadViewData() {

        Cursor cursor = G.getDatabase().rawQuery("select * from back_from_sale where" +
                " back_from_sale_id = '" + backFromSaleId + "' AND remove = 0 ;", null);

        if (cursor.getCount() == 0) {
            AppUtils.showToastText(getString(R.string.not_found));
            cursor.close();
            finish();
            return;
        }

        String date_time = "", info = "";
        long c_id = 0;
        long custumer_buy_id = 0;
        double count = 0, price = 0;
        long p_id = 0;
        int payStatus = 0;
        String modifyBy = "";
        String insertedBy = "";
        if (cursor.moveToFirst()) {

            c_id = AppUtils.getCursorLong(cursor, "customer_id");
            custumer_buy_id = AppUtils.getCursorLong(cursor, "customer_buy_id");
            p_id = AppUtils.getCursorLong(cursor, "product_id");
            count = AppUtils.getCursorDouble(cursor, "count");

            price = AppUtils.getCursorDouble(cursor, "price");
            date_time = AppUtils.getCursorString(cursor, "date_time");
            info = AppUtils.getCursorString(cursor, "info");
            payStatus = AppUtils.getCursorInt(cursor, "back_pay_status");
            modifyBy = AppUtils.getCursorString(cursor, "modify_by_user");
            insertedBy = AppUtils.getCursorString(cursor, "insert_by_user");
            lastEditDate = AppUtils.getCursorLong(cursor, "last_edit_date");

        }
        cursor.close();
        // The photo is looked up under back_from_sale_<id>, the same name the save methods give
        // the file, with lastEditDate passed along.
        new ImageLoader().load(this, "back_from_sale_" + backFromSaleId, photoView, lastEditDate);
        final long clickCustomerId = c_id;
        final long clickProductId = p_id;
        final long clickBuyId = custumer_buy_id;
        String p_unit = ProductUtils.getUnit(p_id + "");
        unitName = p_unit.length() > 0 ? p_unit : getString(R.string.number);
        countEdit.setSplitMode(false);
        priceText.setSplitMode(false);
        priceText.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ")" + " (" + G.getCurrencyName() + ")");
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        customerText.setText(CustomerUtils.getName(c_id) + "");
        productText.setText(ProductUtils.getName(p_id) + "");
        buyDateText.setText(BuyCartHelper.getDateTime(custumer_buy_id) + "");
        // Count and price get unit and currency suffixes only here, where the fields are disabled
        // and never read back as numbers.
        countEdit.setText(G.getNumberFormat().format(count) + " " + unitName);
        priceText.setText(G.getNumberFormat().format(price) + " " + G.getCurrencyName());
        infoEdit.setText("" + info);
        dateView.setText(date_time + "");
        // The total is computed from the stored values, e.g. count 3 at price 1500 shows 4500,
        // because the TextWatcher fires only on edits.
        totalText.setText(getString(R.string.all_back_amount) + " : " + G.getNumberFormat().format(count * price) + " " + G.getCurrencyName());
        moneyStatusSpinner.setItemToShow(payStatus);
        customerText.setDescText(getString(R.string.click_for_view_customer));
        productText.setDescText(getString(R.string.click_for_view_product));
        buyDateText.setDescText(getString(R.string.click_for_view_customer_buy));
        customerText.setOnClickListener(v -> onCustomerClick(clickCustomerId, v));
        productText.setOnClickListener(v -> onProductClick(clickProductId, v));
        buyDateText.setOnClickListener(v -> onBuyClick(clickBuyId, v));

        dateView.disableClick();
        infoEdit.setEnabled(false);
        priceText.setEnabled(false);
        countEdit.setEnabled(false);
        moneyStatusSpinner.setDisabled();
        productStatusSpinner.setDisabled();
        if (AccountMode.isMultiUser()) {

            if (!UserSession.isEmployee()) {
                MyCustomTextView tv = new MyCustomTextView(this);
                tv.setHintAndDescText(getString(R.string.added_by_employee));
                tv.setText(insertedBy);
                container.addView(tv);
                AppUtils.styleView(tv);
                // The editor line appears only when a modifier is recorded and differs from the
                // creator.
                if (modifyBy.length() > 0 && !insertedBy.equals(modifyBy)) {
                    tv = new MyCustomTextView(this);
                    tv.setHintAndDescText(getString(R.string.edited_by_employee));
                    tv.setText(modifyBy);
                    container.addView(tv);
                    AppUtils.styleView(tv);
                }
            }
        }
    }


    /**
     * Builds every field in display order inside lytAll: photo, customer, product, purchase,
     * count, price, info, date, then the two status spinners. What the product and purchase fields
     * do on click depends on fromCustomerBuy.
     */
    void buildForm() {
        View topView = getLayoutInflater().inflate(R.layout.img_circle_view, null);

        photoView = topView.findViewById(R.id.img);
        TextView txtIcon = topView.findViewById(R.id.txtImg);
        txtIcon.setText(getString(R.string.ic_back_from_sell));
        container.addView(topView);

        photoView.requestFocus();

        customerText = new MyCustomTextView(this);
        // The customer name is set once here; no handler lets it change on this screen.
        customerText.setText(CustomerUtils.getName(customerId));
        customerText.setDescText(CustomerUtils.customerLabel);
        container.addView(customerText);

        productText = new MyCustomTextView(this);
        productText.setHintAndDescText(getString(R.string.select_product));
        // From a purchase, the product is chosen among that purchase's items; otherwise from all
        // products.
        if (!fromCustomerBuy)
            productText.setOnClickListener(this::onProductFieldClick);
        else
            productText.setOnClickListener(this::onCustomerBuyFieldClick);

        container.addView(productText);

        buyDateText = new MyCustomTextView(this);
        buyDateText.setHintAndDescText(getString(R.string.select_buy));
        buyDateText.setSingleLine(false);
        if (!fromCustomerBuy) {
            buyDateText.setOnClickListener(this::showBuyPicker);
            container.addView(buyDateText);
        } else {
            buyDateText.setText(getString(R.string.buy_date_time) + " : " + BuyCartHelper.getDateTime(customerBuyId));
            buyDateText.setOnClickListener(null);
            // Index 2 places the purchase line right after the customer (photo at 0, customer at
            // 1), which pushes the product field below it.
            container.addView(buyDateText, 2);
        }

        countEdit = new MyCustomEditText(this);
        countEdit.setInputType(InputTypes.decimal);
        countEdit.setMaxLength(10);
        countEdit.setHintAndDescText(getString(R.string.back_product_2) + unitName + ")");
        countEdit.setMaxLength(21);
        container.addView(countEdit);

        priceText = new MyCustomTextView(this);
        if (!isViewOnly)
            priceText.setSplitMode(true);
        // The price is never typed; it comes from the purchase line through onCustomerBuyPicked or
        // refreshTotal, or from the stored record.
        priceText.setEnabled(false);

        priceText.setHintAndDescText(getString(R.string.back_amount_each_price) + unitName + ")" + " (" + G.getCurrencyName() + ")");
        container.addView(priceText);

        infoEdit = new MyCustomEditText(this);
        infoEdit.setHintAndDescText(getString(R.string.more_info));
        infoEdit.setMaxLength(500);
        infoEdit.clearFocus();
        container.addView(infoEdit);

        dateView = new MyCustomDateView(this);
        dateView.setHintAndDescText(getString(R.string.date_time_back_from_sale));
        dateView.setShowTime(true);
        // Starts at the current date and time, so a new record is dated now unless another value
        // is picked.
        dateView.setTimeLabel(AppUtils.getNowDateTime());
        dateView.setDateSelectedListener(this::onDatePicked);
        dateView.setText_color(ContextCompat.getColor(this, R.color.textVeryDark));
        dateView.setText(AppUtils.getNowDateTime());
        dateView.disableClearIcon();
        container.addView(dateView);

        totalText = findViewById(R.id.txtTitleBottom);


        // Recomputes the total as count times price on each count edit; price has no watcher
        // because it cannot be edited.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                totalText.setText(getString(R.string.all_back_amount)
                        + " : " + G.getNumberFormat().format(countEdit.getDouble() * priceText.getDouble())
                        + " " + G.getCurrencyName());
            }
        };
        countEdit.getEditText().addTextChangedListener(textWatcher);

        // Holds a single item, and its value is not read by either save.
        productStatusSpinner = new MyCustomSpinner(this);
        productStatusSpinner.setDescText(getString(R.string.product_back_status));
        productStatusSpinner.setPopupTitle(getString(R.string.product_back_status));
        productStatusSpinner.appendItem(getString(R.string.return_product_to_inventory));
        container.addView(productStatusSpinner);

        // Item ids matter: 2 is the paid-back choice that makes saveNew lower the pay, deposit and
        // fund balances, while any other id leaves those rows alone.
        moneyStatusSpinner = new MyCustomSpinner(this);
        moneyStatusSpinner.setDescText(getString(R.string.money_back_status));
        moneyStatusSpinner.setPopupTitle(getString(R.string.money_back_status));
        moneyStatusSpinner.addItem(1, getString(R.string.amount_apply_to_debit));
        moneyStatusSpinner.addItem(2, getString(R.string.amount_pay));
        container.addView(moneyStatusSpinner);

    }


    /**
     * Validates and writes a new return, then applies it to every related table. Example:
     * returning 2 from a purchase line of 5 at 1000 each, with id 2 selected, inserts the record
     * and rewrites the line to 3. It lowers the purchase's buy and pay by 2000 and lowers the
     * customer's buy and pay. It sets the output row to 3, lowers product output by 2 and takes
     * 2000 off the deposit and fund account.
     */
    void saveNew() {
        if (saving)
            return;
        if (customerId < 1) {
            AppUtils.showToast(R.string.customer_not_selected);
            return;
        }
        if (productId < 1) {
            AppUtils.showToast(R.string.product_not_selected);
            return;
        }
        if (customerBuyId < 1) {
            AppUtils.showToast(R.string.buy_list_not_selected);
            return;
        }
        // Checks run in this order and each stops the save with a message: customer, product,
        // purchase, nonzero count, then count not above boughtCount.
        if (countEdit.getDouble() == 0) {
            AppUtils.showToast(R.string.number_of_prodyct_not_selected);
            return;
        }
        if (countEdit.getDouble() > boughtCount) {
            dismissSheetPlaceholder();
            DialogUtils.showMessageDialog(this, getString(R.string.error), getString(R.string.back_amount_more_them_buy_amount));
            return;
        }

        saving = true;

        double newPayAmount = 0;
        boolean addPayRow = false;
        // Paying money back needs the purchase's recorded pay to cover count times price; e.g. a
        // pay of 1500 cannot cover 2 at 1000.
        if (moneyStatusSpinner.getSelectedId() == 2) {
            if (BuyCartHelper.getPay("" + customerBuyId) < priceText.getDouble() * countEdit.getDouble()) {
                dismissSheetPlaceholder();
                DialogUtils.showMessageDialog(this, getString(R.string.attention), getString(R.string.back_from_sale_pay_not_enough));
                saving = false;
                return;
            }
            newPayAmount = countEdit.getDouble() * priceText.getDouble();
            addPayRow = true;
        }

        ArrayList<KeyValue> keyValues = new ArrayList<KeyValue>();

        keyValues.add(new KeyValue("customer_id", "" + customerId));
        keyValues.add(new KeyValue("customer_buy_id", "" + customerBuyId));
        keyValues.add(new KeyValue("product_id", "" + productId));
        keyValues.add(new KeyValue("count", countEdit.getDouble() + ""));
        keyValues.add(new KeyValue("price", priceText.getDouble() + ""));

        keyValues.add(new KeyValue("info", infoEdit.getText() + ""));
        keyValues.add(new KeyValue("date_time", dateView.getText()));
        keyValues.add(new KeyValue("back_pay_status", moneyStatusSpinner.getSelectedId() + ""));

        DbWriter.insert("back_from_sale", keyValues, true);
        // The new row's id is read right after the insert; it names the photo file at the end.
        backFromSaleId = BackFromSaleDb.getLastId();

        String shoppingList = BuyCartHelper.getShoppingList("" + customerBuyId);
        JSONArray newJsonShoppingList;

        newJsonShoppingList = new JSONArray();
        JSONArray newShoppingItem;
        JSONArray shoppingItem;
        double customerBuyBuyColumn = 0;
        try {
            // Strings shorter than two characters are skipped, so an empty list gives an empty new
            // list, while '[]' is parsed normally; if parsing fails partway, the entries collected
            // so far are what gets written.
            if (shoppingList != null)
                if (shoppingList.length() > 1) {
                    JSONArray jsonShoppingList = new JSONArray(shoppingList);
                    int i = 0;
                    for (; i < jsonShoppingList.length(); i++) {
                        shoppingItem = jsonShoppingList.getJSONArray(i);
                        // Entries for other products are copied unchanged.
                        if (AppUtils.getJsonLong(shoppingItem, 0) != productId) {
                            newJsonShoppingList.put(shoppingItem);
                            continue;
                        }
                        // The buy reduction uses the unit price stored in the entry, not the price
                        // field, e.g. entry price 1000 times count 2 gives 2000.
                        customerBuyBuyColumn = AppUtils.getJsonDouble(shoppingItem, 3) * countEdit.getDouble();

                        newShoppingItem = new JSONArray();
                        newShoppingItem.put("" + AppUtils.getJsonLong(shoppingItem, 0));
                        newShoppingItem.put("" + AppUtils.getJsonString(shoppingItem, 1));
                        newShoppingItem.put("" + AppUtils.sum(AppUtils.getJsonDouble(shoppingItem, 2), -countEdit.getDouble()));
                        newShoppingItem.put("" + AppUtils.getJsonDouble(shoppingItem, 3));
                        // The entry is kept only while its remaining count is positive: 5 minus 2
                        // leaves 3, but 5 minus 5 drops the product from the list.
                        if (AppUtils.sum(AppUtils.getJsonDouble(shoppingItem, 2), -countEdit.getDouble()) > 0)
                            newJsonShoppingList.put(newShoppingItem);

                    }
                }
        } catch (JSONException e) {
        }
        // The rewritten list replaces customer_shoping_list, together with the lowered buy and,
        // when money is paid back, the lowered pay.
        ArrayList<KeyValue> newCustomerBuyValues = new ArrayList<KeyValue>();
        newCustomerBuyValues.add(new KeyValue("customer_shoping_list", newJsonShoppingList.toString()));
        newCustomerBuyValues.add(new KeyValue("buy", "" + AppUtils.sum(BuyCartHelper.getBuy("" + customerBuyId), -customerBuyBuyColumn)));
        if (addPayRow)
            newCustomerBuyValues.add(new KeyValue("pay", "" + AppUtils.sum(BuyCartHelper.getPay("" + customerBuyId), -newPayAmount)));


        DbWriter.update("customer_buy", newCustomerBuyValues,
                new KeyValue("customer_buy_id", "" + customerBuyId), false);

        if (addPayRow) {
            ArrayList<KeyValue> newCustomerPayValues = new ArrayList<KeyValue>();
            // The customer_pay row linked by customer_buy_id has its pay lowered by the same
            // amount.
            newCustomerPayValues.add(new KeyValue("pay", "" + AppUtils.sum(CustomerPayRepo.getPay("" + customerBuyId), -newPayAmount)));
            DbWriter.update("customer_pay", newCustomerPayValues,
                    new KeyValue("customer_buy_id", "" + customerBuyId), false);
        }

        // Customer totals come back as an array with buy at 0 and pay at 1, and are lowered by the
        // same amounts as the purchase.
        double[] customerValues = CustomerUtils.getBuyAndPay(customerId);
        ArrayList<KeyValue> newCustomerBuyValues2 = new ArrayList<KeyValue>();
        newCustomerBuyValues2.add(new KeyValue("buy", "" + AppUtils.sum(customerValues[0], -customerBuyBuyColumn)));
        if (addPayRow)
            newCustomerBuyValues2.add(new KeyValue("pay", "" + AppUtils.sum(customerValues[1], -newPayAmount)));


        DbWriter.update("customer", newCustomerBuyValues2,
                new KeyValue("customer_id", "" + customerId), false);


        if (addPayRow) {
            // This is read after the customer update above, so customerValues2[1] already has the
            // amount taken off; the result goes to the customer_pay row whose customer_pay_id
            // equals customerBuyId.
            double[] customerValues2 = CustomerUtils.getBuyAndPay(customerId);
            ArrayList<KeyValue> newCustomerPayValues2 = new ArrayList<KeyValue>();
            newCustomerPayValues2.add(new KeyValue("pay", "" + AppUtils.sum(customerValues2[1], -newPayAmount)));

            DbWriter.update("customer_pay", newCustomerPayValues2,
                    new KeyValue("customer_pay_id", "" + customerBuyId), false);
        }

        double newOutputCount = 0;
        // The output row keeps what remains sold, boughtCount minus the returned count; at zero or
        // below the row is deleted instead of kept at zero.
        newOutputCount = AppUtils.sum(boughtCount, -countEdit.getDouble());
        if (newOutputCount > 0) {
            ArrayList<KeyValue> outputValues = new ArrayList<KeyValue>();
            outputValues.add(new KeyValue("output_count", "" + newOutputCount));
            ArrayList<KeyValue> outputWhere = new ArrayList<KeyValue>();
            outputWhere.add(new KeyValue("customer_buy_id", "" + customerBuyId));
            outputWhere.add(new KeyValue("product_id", "" + productId));
            DbWriter.updateWhere("output", outputValues, outputWhere, false);

        } else {
            ArrayList<KeyValue> outputWhere = new ArrayList<KeyValue>();
            outputWhere.add(new KeyValue("customer_buy_id", "" + customerBuyId));
            outputWhere.add(new KeyValue("product_id", "" + productId));
            DbWriter.delete("output", outputWhere, false);

        }

        ArrayList<KeyValue> productValues = new ArrayList<KeyValue>();
        // Product output drops by the returned count.
        productValues.add(new KeyValue("output", "" + AppUtils.sum(ProductUtils.getOutput("" + productId), -countEdit.getDouble())));
        ArrayList<KeyValue> productWhere = new ArrayList<KeyValue>();
        productWhere.add(new KeyValue("product_id", "" + productId));
        DbWriter.updateWhere("product", productValues, productWhere, false);

        if (addPayRow) {
            // The deposit tied to the purchase and its fund account are found through
            // DepositDetailActivity, and each is lowered by the paid-back amount.
            long deposit_id = DepositDetailActivity.getDepositId(customerBuyId);
            long fund_acc_id = DepositDetailActivity.getFundAccId(deposit_id);

            ArrayList<KeyValue> depositeValue = new ArrayList<KeyValue>();
            depositeValue.add(new KeyValue("price", "" + AppUtils.sum(DepositDetailActivity.getPrice(deposit_id), -newPayAmount)));
            ArrayList<KeyValue> depositWhere = new ArrayList<KeyValue>();
            depositWhere.add(new KeyValue("deposit_id", "" + deposit_id));
            DbWriter.updateWhere("deposit", depositeValue, depositWhere, true);

            ArrayList<KeyValue> fundValue = new ArrayList<KeyValue>();
            fundValue.add(new KeyValue("deposit", "" + AppUtils.sum(FundUtils.getDeposit(fund_acc_id), -newPayAmount)));
            DbWriter.update("fund_acc", fundValue,
                    new KeyValue("fund_acc_id", "" + fund_acc_id), false);
        }

        try {
            // A photo failure only shows a toast; the database writes above are already done.
            if (photoBitmap != null) {
                AppUtils.saveBitmap(photoBitmap, G.getImageFolder(), "back_from_sale_" + backFromSaleId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.logException(AppUtils.getLogTag(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }
        AppUtils.showToast(R.string.info_saved);
        // The customer's data is refreshed through CustomerUtils before the screen closes.
        CustomerUtils.refresh(customerId);
        finish();
    }


    /**
     * Builds the options sheet from bottom_sheet_add_customer: the record's photo, a remove entry
     * wired to onDeleteClick and an edit entry wired to onUneditableClick. Both handlers receive
     * the sheet so they can dismiss it.
     */
    void showOptionsSheet() {
        a sheet = new a(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        // A photo view inside the sheet, separate from the form's photoView field.
        CircleImageView photoView = view.findViewById(R.id.imgFab);

        TextView txtIcon = view.findViewById(R.id.txtFab);
        txtIcon.setText(getText(R.string.ic_back_from_sell));

        File f = new File(G.getImageFolder() + "back_from_sale_" + backFromSaleId + ".jpg");

        ImageLoader imageLoader = new ImageLoader();
        dismissSheetPlaceholder();
        imageLoader.load(this, "back_from_sale_" + backFromSaleId, photoView, lastEditDate);

        TextView titleTxt = view.findViewById(R.id.title1);
        titleTxt.setText(getString(R.string.remove));
        TextView iconTxt = view.findViewById(R.id.icon1);
        iconTxt.setText(getString(R.string.recycle_bin));
        view.findViewById(R.id.lyt_edit).setOnClickListener(v -> {
            onDeleteClick(sheet, v);
        });

        TextView titleTxt2 = view.findViewById(R.id.txt1);
        titleTxt2.setText(getString(R.string.edit));
        TextView iconTxt2 = view.findViewById(R.id.txtIcon1);
        iconTxt2.setText(getString(R.string.ic_edit));
        view.findViewById(R.id.lyt_add_field).setOnClickListener(v -> {
            onUneditableClick(sheet, v);
        });


        sheet.r(2);
        sheet.v(view);
        sheet.x(ViewGroup.LayoutParams.WRAP_CONTENT);
        sheet.s(true);
        sheet.z(new DecelerateInterpolator());
        sheet.D(new DecelerateInterpolator());
        sheet.y(200);
        sheet.C(200);
        sheet.show();

        AppUtils.styleView((ViewGroup) view);

    }


    /**
     * Yes/no confirmation built from the popup layout; yes goes to onDeleteConfirm, while no or a
     * touch outside only dismisses it.
     */
    void showDeleteDialog() {
        LayoutInflater inflater = getLayoutInflater();

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View paymentPausedPopupView = (View) inflater.inflate(R.layout.popup, null);
        dialog.setContentView(paymentPausedPopupView);
        dialog.setCanceledOnTouchOutside(true);

        // Showing a dialog for a finishing activity can fail on a stale window, so the show is
        // skipped then; the views are still wired below.
        if (!isFinishing())
            dialog.show();

        TextView txtTitle = (TextView) paymentPausedPopupView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) paymentPausedPopupView.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) paymentPausedPopupView.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) paymentPausedPopupView.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_back_from_sell_title));
        txtDesc.setText(getString(R.string.delet_back_from_sell_desc));


        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        txtYes.setOnClickListener(v -> {
            onDeleteConfirm(dialog, v);
        });


        txtNo.setOnClickListener(v -> dialog.dismiss());

        AppUtils.styleView((ViewGroup) paymentPausedPopupView);


    }


    /**
     * Applies a changed count to an existing return. Every total has previousCount times the price
     * added back and the new amount taken off, so only the difference lands. Example: at price
     * 1000, previous 2 and new 3 move the buy totals by -1000 and, with payStatus 2, the pay
     * totals the same way. back_pay_status is not rewritten, so the paid-back choice stays as
     * first saved.
     */
    void updateSale() {
        if (customerId < 1) {
            AppUtils.showToast(R.string.customer_not_selected);
            return;
        }
        if (productId < 1) {
            AppUtils.showToast(R.string.product_not_selected);
            return;
        }
        if (customerBuyId < 1) {
            AppUtils.showToast(R.string.buy_list_not_selected);
            return;
        }
        if (countEdit.getDouble() == 0) {
            AppUtils.showToast(R.string.number_of_prodyct_not_selected);
            return;
        }
        // The new count may use up to what is still listed plus what this record already returned,
        // e.g. 3 left plus 2 returned allows up to 5.
        if (countEdit.getDouble() > AppUtils.sum(boughtCount, previousCount)) {
            dismissSheetPlaceholder();
            DialogUtils.showMessageDialog(this, getString(R.string.error), getString(R.string.back_amount_more_them_buy_amount));
            return;
        }

        // Rebuilds the purchase pay as it was before this record: current pay plus previousCount
        // times price. If the new amount exceeds it, the method returns with no message and
        // nothing written.
        double paySumInCustomerBuy = CustomerPayRepo.getPay("" + customerBuyId);
        paySumInCustomerBuy += previousCount * priceText.getDouble();
        double newBackSaleAmount = priceText.getDouble() * countEdit.getDouble();
        double restOfPay = paySumInCustomerBuy - newBackSaleAmount;
        if (restOfPay < 0) {
            return;
        }

        ArrayList<KeyValue> keyValues = new ArrayList<KeyValue>();
        keyValues.add(new KeyValue("customer_id", "" + customerId));
        keyValues.add(new KeyValue("customer_buy_id", "" + customerBuyId));
        keyValues.add(new KeyValue("product_id", "" + productId));
        keyValues.add(new KeyValue("count", countEdit.getDouble() + ""));
        keyValues.add(new KeyValue("price", priceText.getDouble() + ""));
        keyValues.add(new KeyValue("info", infoEdit.getText() + ""));
        keyValues.add(new KeyValue("date_time", dateView.getText()));

        DbWriter.update("back_from_sale", keyValues,
                new KeyValue("back_from_sale_id", backFromSaleId + ""), true);


        String shoppingList = BuyCartHelper.getShoppingList("" + customerBuyId);
        JSONArray newJsonShoppingList;

        newJsonShoppingList = new JSONArray();
        JSONArray newShoppingItem;
        JSONArray shoppingItem;

        try {
            if (shoppingList != null)
                if (shoppingList.length() > 1) {
                    JSONArray jsonShoppingList = new JSONArray(shoppingList);
                    boolean outputFinded = false;

                    int i = 0;
                    for (; i < jsonShoppingList.length(); i++) {
                        shoppingItem = jsonShoppingList.getJSONArray(i);
                        if (AppUtils.getJsonLong(shoppingItem, 0) != productId) {
                            newJsonShoppingList.put(shoppingItem);
                            continue;
                        }
                        newShoppingItem = new JSONArray();
                        newShoppingItem.put(AppUtils.getJsonLong(shoppingItem, 0) + "");
                        newShoppingItem.put("" + AppUtils.getJsonString(shoppingItem, 1));
                        double countInCustomerBuy = AppUtils.getJsonDouble(shoppingItem, 2);

                        // Remaining count is previous plus listed minus new: listed 3, previous 2
                        // and new 3 leave 2, and an entry that reaches zero is dropped.
                        newShoppingItem.put("" + AppUtils.sum3(previousCount, countInCustomerBuy, -countEdit.getDouble()));
                        newShoppingItem.put("" + AppUtils.getJsonDouble(shoppingItem, 3));
                        if (AppUtils.sum3(previousCount, countInCustomerBuy, -countEdit.getDouble()) > 0)
                            newJsonShoppingList.put(newShoppingItem);
                        outputFinded = true;
                    }

                    // the product was removed from the list entirely, so add it back with the remaining count
                    if (!outputFinded)
                        if (AppUtils.sum3(boughtCount, previousCount, -countEdit.getDouble()) > 0) {
                            newShoppingItem = new JSONArray();
                            newShoppingItem.put(productId + "");
                            newShoppingItem.put("" + ProductUtils.getNameString(productId + ""));
                            newShoppingItem.put(AppUtils.sum3(boughtCount, previousCount, -countEdit.getDouble()) + "");
                            newShoppingItem.put(priceText.getDouble() + "");
                            newJsonShoppingList.put(newShoppingItem);
                        }

                }
        } catch (JSONException e) {
            Log.i("dsfdsfdsfsdf", "e = " + e.getMessage());
        }
        // customerBuyNew is the purchase's buy with this record's old amount restored; e.g. buy
        // 8000 with previous 2 at 1000 gives 10000, and taking off 3 at 1000 writes 7000.
        double customerBuyPrev = BuyCartHelper.getBuy("" + customerBuyId);
        double customerBuyNew = AppUtils.sum(customerBuyPrev, previousCount * priceText.getDouble());
        ArrayList<KeyValue> newCustomerBuyValues = new ArrayList<KeyValue>();
        newCustomerBuyValues.add(new KeyValue("customer_shoping_list", newJsonShoppingList.toString()));


        // payStatus 2 (paid back when created) also sets the purchase pay to the rebuilt pay minus
        // the new amount.
        if (payStatus == 2)
            newCustomerBuyValues.add(new KeyValue("pay", "" + AppUtils.sum(paySumInCustomerBuy, -newBackSaleAmount)));

        newCustomerBuyValues.add(new KeyValue("buy", "" + AppUtils.sum(customerBuyNew, -newBackSaleAmount)));


        DbWriter.update("customer_buy", newCustomerBuyValues,
                new KeyValue("customer_buy_id", "" + customerBuyId), false);

        if (payStatus == 2) {
            ArrayList<KeyValue> newCustomerPayValues = new ArrayList<KeyValue>();
            // Customer pay moves by the difference: the old amount goes back on and the new amount
            // comes off.
            newCustomerPayValues.add(new KeyValue("pay", "" + AppUtils.sum3(CustomerUtils.getBuyAndPay(customerId)[1],
                    previousCount * priceText.getDouble(), -newBackSaleAmount)));
            DbWriter.update("customer", newCustomerPayValues, new KeyValue("customer_id", "" + customerId), false);

            ArrayList<KeyValue> newCustomerPayValues2 = new ArrayList<KeyValue>();
            newCustomerPayValues2.add(new KeyValue("pay", "" + AppUtils.sum(paySumInCustomerBuy, -newBackSaleAmount)));
            DbWriter.update("customer_pay", newCustomerPayValues2, new KeyValue("customer_buy_id", "" + customerBuyId), false);


            long deposit_id = DepositDetailActivity.getDepositId(customerBuyId);
            long fund_acc_id = DepositDetailActivity.getFundAccId(deposit_id);

            ArrayList<KeyValue> depositeValue = new ArrayList<KeyValue>();
            // The deposit price is set to the rebuilt purchase pay minus the new amount rather
            // than moved from its own current value, while the fund account is moved by the
            // difference.
            depositeValue.add(new KeyValue("price", "" + AppUtils.sum(paySumInCustomerBuy, -newBackSaleAmount)));
            DbWriter.update("deposit", depositeValue,
                    new KeyValue("deposit_id", "" + deposit_id), false);

            ArrayList<KeyValue> fundValue = new ArrayList<KeyValue>();
            fundValue.add(new KeyValue("deposit", "" + AppUtils.sum3(FundUtils.getDeposit(fund_acc_id), previousCount * priceText.getDouble(), -newBackSaleAmount)));
            DbWriter.update("fund_acc", fundValue,
                    new KeyValue("fund_acc_id", "" + fund_acc_id), false);
        }

        double[] customerValues = CustomerUtils.getBuyAndPay(customerId);
        ArrayList<KeyValue> newCustomerBuyValues2 = new ArrayList<KeyValue>();
        // The customer's buy swaps the purchase's old buy for the new one: customer buy minus
        // customerBuyPrev plus customerBuyNew minus the new amount.
        newCustomerBuyValues2.add(new KeyValue("buy", "" + AppUtils.sum4(customerValues[0],
                -customerBuyPrev, customerBuyNew, -newBackSaleAmount)));
        DbWriter.update("customer", newCustomerBuyValues2, new KeyValue("customer_id", "" + customerId), false);


        double newOutputCount = 0;
        ArrayList<KeyValue> outputExistsWhere = new ArrayList<KeyValue>();
        outputExistsWhere.add(new KeyValue("customer_buy_id", "" + customerBuyId));
        outputExistsWhere.add(new KeyValue("product_id", "" + productId));
        outputExistsWhere.add(new KeyValue("remove", "0"));
        // Only live output rows (remove 0) count; when one exists its count becomes boughtCount
        // plus previous minus new, and at zero it is marked removed with count 0 instead of being
        // deleted.
        if (DbWriter.exists("output", outputExistsWhere)) {

            newOutputCount = AppUtils.sum3(boughtCount, previousCount, -countEdit.getDouble());
            if (newOutputCount > 0) {
                ArrayList<KeyValue> outputValues = new ArrayList<KeyValue>();
                outputValues.add(new KeyValue("output_count", "" + newOutputCount));
                ArrayList<KeyValue> outputWhere = new ArrayList<KeyValue>();
                outputWhere.add(new KeyValue("customer_buy_id", "" + customerBuyId));
                outputWhere.add(new KeyValue("product_id", "" + productId));
                DbWriter.updateWhere("output", outputValues, outputWhere, false);
            } else {
                ArrayList<KeyValue> outputValues = new ArrayList<KeyValue>();
                outputValues.add(new KeyValue("output_count", "" + 0));
                outputValues.add(new KeyValue("remove", "" + 1));
                ArrayList<KeyValue> outputWhere = new ArrayList<KeyValue>();
                outputWhere.add(new KeyValue("customer_buy_id", "" + customerBuyId));
                outputWhere.add(new KeyValue("product_id", "" + productId));
                DbWriter.updateWhere("output", outputValues, outputWhere, false);
            }
        } else {
            // With no live row a new output row is inserted, its date and time taken from
            // splitting the date text on '-', so that text must contain a '-' or reading index 1
            // throws.
            String[] date_time = dateView.getText().split("-");
            ArrayList<KeyValue> keyValues2 = new ArrayList<KeyValue>();
            keyValues2.add(new KeyValue("product_id", "" + productId));
            keyValues2.add(new KeyValue("customer_buy_id", "" + customerBuyId));
            keyValues2.add(new KeyValue("output_count", "" + AppUtils.sum3(boughtCount, previousCount, -countEdit.getDouble())));
            keyValues2.add(new KeyValue("output_date", date_time[0] + ""));
            keyValues2.add(new KeyValue("output_time", date_time[1] + ""));
            keyValues2.add(new KeyValue("sell_price", "" + priceText.getDouble()));

            DbWriter.insert("output", keyValues2, false);
        }


        ArrayList<KeyValue> productValues = new ArrayList<KeyValue>();
        // Product output moves by the difference, plus previous and minus new.
        productValues.add(new KeyValue("output", "" + AppUtils.sum3(ProductUtils.getOutput("" + productId), previousCount, -countEdit.getDouble())));
        ArrayList<KeyValue> productWhere = new ArrayList<KeyValue>();
        productWhere.add(new KeyValue("product_id", "" + productId));
        DbWriter.updateWhere("product", productValues, productWhere, false);

        try {
            if (photoBitmap != null) {
                AppUtils.saveBitmap(photoBitmap, G.getImageFolder(), "back_from_sale_" + backFromSaleId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.logException(AppUtils.getLogTag(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }
        AppUtils.showToast(R.string.info_saved);

        finish();
    }

    /**
     * Finds the chosen product's entry in the chosen purchase's shopping list and sets boughtCount
     * to its count. In new mode it also fills count and price from the entry, so the form starts
     * with the whole listed quantity; other modes keep what was loaded. The total is count times
     * price, e.g. 4 at 2500 shows 10000, and with no matching entry nothing changes.
     */
    void refreshTotal() {
        String shoppingList = BuyCartHelper.getShoppingList("" + customerBuyId);
        JSONArray jsonShoppingList;
        try {
            jsonShoppingList = new JSONArray(shoppingList);
            int i = 0;
            JSONArray shoppingItem;
            for (; i < jsonShoppingList.length(); i++) {

                shoppingItem = jsonShoppingList.getJSONArray(i);
                if (AppUtils.getJsonLong(shoppingItem, 0) == productId) {
                    double oputCount = AppUtils.getJsonDouble(shoppingItem, 2);
                    double oputPrice = AppUtils.getJsonDouble(shoppingItem, 3);
                    if (isNew) {
                        countEdit.setText(G.getNumberFormat().format(oputCount));
                        priceText.setText(G.getNumberFormat().format(oputPrice));
                    }
                    totalText.setText(getString(R.string.all_back_amount)
                            + " : " + G.getNumberFormat().format(countEdit.getDouble() * priceText.getDouble())
                            + " " + G.getCurrencyName());
                    boughtCount = oputCount;

                }
            }
        } catch (JSONException e) {
            // A malformed list is only logged, and the form stays as it was.
            e.printStackTrace();
        }
    }


}
