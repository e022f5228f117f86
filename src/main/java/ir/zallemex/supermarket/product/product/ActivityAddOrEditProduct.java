/*
 * Lets the user create a product, edit an existing one, or start a new one prefilled from another
 * product. onCreate builds every input row in code inside fieldContainer and records each editable
 * input with its database column in the fields list. In edit or copy mode, loadProduct then fills
 * those inputs, and addColumnFields appends inputs for extra columns. The floating button runs
 * saveNewProduct or updateProduct. Both validate the name and code, turn the fields list into
 * key/value pairs for DbWriter, and then store any cropped image under a name built from the
 * product id. Group picking, barcode scanning and image capture or cropping leave through
 * startActivityForResult and return in onActivityResult, which updates the shared group ids,
 * hashtag array, pending barcode target or bitmap.
 */
package ir.zallemex.supermarket.product.product;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import dialog.bottomsheet.BottomSheetDialog;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.category.ActivityChooseCategory;
import ir.zallemex.supermarket.product.category.CategoryUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import tools.ActivityBarCodeScaner;
import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DatabaseProvider.DbWriter;
import tools.DatabaseProvider.HiddenFields;
import tools.DialogUtils;
import tools.DropDownAdapter;
import tools.ImageLoader;
import tools.InputTypes;
import tools.KeyValue;
import tools.custom_views.MyCustomDateView;
import tools.custom_views.flexbox.FlexboxLayout;
import tools.my_selector.SelectorHelper;

public class ActivityAddOrEditProduct extends BaseActivity implements View.OnClickListener {

    /**
     * Each entry pairs an input with the product column it is written to. Both save paths walk
     * this list in insertion order, so the order in which onCreate and addEditField add entries is
     * the order of the written values.
     */
    ArrayList<ProductField> fields = new ArrayList<>();
    /**
     * Stays null until a crop result arrives. When it is set, a save also writes it as a JPEG
     * named product_<id>.jpg, the same key ImageLoader is given.
     */
    Bitmap productBitmap;
    EditText codeField;
    EditText nameField;
    FlexboxLayout groupFlexLayout;
    TextView groupDescText;
    View groupEditButton;
    EditText inventoryField;
    AutoCompleteTextView unitField;
    EditText buyPriceField;
    EditText sellPriceField;
    EditText infoField;
    EditText barCodeField;
    MyCustomDateView expiryDateView;
    EditText expiryAlertField;
    CircleImageView productImageView;
    TextView rightMenuButton;
    /**
     * editMode turns the button into update and loads the stored image. copyMode only preloads
     * values, and the button still inserts a new product.
     */
    boolean editMode, copyMode;
    /**
     * Zero means no product was passed. In edit mode onCreate and loadProduct both close the
     * screen on zero.
     */
    long productId;
    /**
     * Shared tracker for plain text rows. Price and alert rows get their own tracker so they can
     * set price formatting separately.
     */
    ChangeTracker inputHelper;
    /**
     * Mirrors the date view's type selector. Both save paths write it as expiry_date_type.
     */
    int expiryDateType = 0;
    EditText inventoryAlertField;
    LinearLayout fieldContainer;
    TextView barCodeButton;
    /**
     * Holds the name as loaded in edit mode. updateProduct compares the typed name against it when
     * checking for duplicates.
     */
    String originalName = "";
    View barCodeView;
    // field that receives the result of the barcode scanner
    EditText pendingBarCodeTarget;
    /**
     * Taken from the loaded row and handed to ImageLoader with the image key in both places that
     * show the product image.
     */
    long lastEditDate = 0;
    /**
     * Group ids of the chosen hashtags, in the order returned by the chooser. It is null until a
     * product is loaded or groups are chosen, and an empty array after a reset.
     */
    int[] hashTags;
    /**
     * One-shot guard. It is cleared when the user confirms a duplicate code, and every later save
     * on this screen then skips the code check.
     */
    boolean checkCodeDuplicate = true;
    /**
     * One-shot guard for the zero buy price warning. After the warning is shown once, the next
     * save goes through.
     */
    boolean checkZeroPrice = true;
    /**
     * When true, the next window focus gain clears ChangeTracker.changed and moves focus to the
     * image.
     */
    boolean requestImageFocus = false;
    /**
     * Becomes true when the user picks or resets groups. Only then does updateProduct rewrite the
     * gruop column, and chooseCategory sends the current selection.
     */
    boolean groupChanged = false;
    /**
     * Zero means no group. onActivityResult draws a chip only for ids above zero.
     */
    int primaryGroupId = 0;
    int secondaryGroupId = 0;

    /**
     * Binds an input view to the column key its value is saved under.
     */
    static class ProductField {
        EditText view;
        String key;

        ProductField(EditText editText, String str) {
            this.view = editText;
            this.key = str;
        }
    }

    /**
     * Reads the product row that has this productId and is not marked removed, and pushes its
     * values into the fixed inputs that onCreate built, so it must run after them. If several rows
     * match, the last one wins. If none match, the locals keep their defaults, so the alerts show
     * 0 and the prices show a formatted zero.
     */
    void loadProduct() {
        if (this.productId == 0) {
            AppUtils.showToast(R.string.product_not_found);
            finish();
            return;
        }
        String productName = "";
        String str = "";
        String str2 = "";
        String str3 = "";
        String str4 = "";
        String str5 = "";
        String str6 = "";
        String str7 = "";
        int dateType = 0;
        double d = 0.0d;
        double d2 = 0.0d;
        long j = 0;
        long j2 = 0;
        Cursor rawQuery = App.getDatabase().rawQuery("select * from product where remove = " + 0 + " AND product_id = '" + this.productId + "' ;", null);
        while (rawQuery.moveToNext()) {
            str = AppUtils.getCursorString(rawQuery, "product_code");
            productName = AppUtils.getCursorString(rawQuery, "name");
            str2 = AppUtils.getCursorString(rawQuery, "gruop");
            str3 = AppUtils.getCursorString(rawQuery, "input");
            str4 = AppUtils.getCursorString(rawQuery, "unit");
            str5 = AppUtils.getCursorString(rawQuery, "expiry_date");
            dateType = AppUtils.getCursorInt(rawQuery, "expiry_date_type");
            d = AppUtils.getCursorDouble(rawQuery, "buy_price");
            d2 = AppUtils.getCursorDouble(rawQuery, "sell_price");
            str6 = AppUtils.getCursorString(rawQuery, "info");
            str7 = AppUtils.getCursorString(rawQuery, "bar_code");
            // Kept in a field rather than a local because the options sheet reuses it when it
            // loads the image.
            this.lastEditDate = AppUtils.getCursorLong(rawQuery, "last_edit_date");
            j2 = AppUtils.getCursorLong(rawQuery, "inventory_alert");
            j = AppUtils.getCursorLong(rawQuery, "expiry_date_alert_count");
        }
        rawQuery.close();
        // Only edit mode shows the stored image. A copy starts with no image, and productBitmap
        // stays null unless a new image is cropped.
        if (this.editMode) {
            ImageLoader imageLoader = new ImageLoader();
            getActivityContext();
            imageLoader.loadImage(this, "product_" + this.productId, this.productImageView, this.lastEditDate);
        }
        this.originalName = productName;
        this.expiryDateType = dateType;
        this.expiryDateView.setDateType(dateType);
        this.expiryAlertField.setText("" + j);
        this.inventoryAlertField.setText("" + j2);
        this.nameField.setText("" + productName);
        this.codeField.setText("" + str);
        this.groupFlexLayout.removeAllViews();
        // A group value containing "&&" is split by CategoryUtils into primary, secondary and
        // hashtag names, which are resolved back to ids. Those ids become the selection that
        // chooseCategory sends and that saves rebuild.
        if (str2 != null && str2.contains("&&")) {
            getActivityContext();
            Iterator it = ProductUtils.getGroupChips(this, this.productId, false).iterator();
            while (it.hasNext()) {
                this.groupFlexLayout.addView((View) it.next());
            }
            this.primaryGroupId = CategoryUtils.getGroupId(CategoryUtils.getPrimaryGroupName(str2));
            this.secondaryGroupId = CategoryUtils.getSecondaryGroupId(this.primaryGroupId, CategoryUtils.getSecondaryGroupName(str2));
            // Each hashtag name is mapped to a group id, so hashTags has one slot per name in the
            // same order.
            ArrayList<String> arrayList = CategoryUtils.getHashtagNames(str2);
            this.hashTags = new int[arrayList.size()];
            for (int i = 0; i < arrayList.size(); i++) {
                this.hashTags[i] = CategoryUtils.getGroupId(arrayList.get(i));
            }
        } else if (str2 != null && str2.length() > 0) {
            FlexboxLayout flexboxLayout = this.groupFlexLayout;
            getActivityContext();
            flexboxLayout.addView(AppUtils.createChip(this, str2));
        }
        this.groupDescText.setVisibility(0);
        // If no chip was added, an empty chip keeps the row visible and tappable, and the reset
        // button stays hidden.
        if (this.groupFlexLayout.getChildCount() > 0) {
            this.groupEditButton.setVisibility(0);
        } else {
            FlexboxLayout flexboxLayout2 = this.groupFlexLayout;
            getActivityContext();
            flexboxLayout2.addView(AppUtils.createChip(this, ""));
        }
        this.inventoryField.setText("" + str3);
        this.unitField.setText("" + str4);
        // Prices are shown through the app-wide NumberFormat, not as raw doubles.
        this.buyPriceField.setText("" + App.getNumberFormat().format(d));
        this.sellPriceField.setText("" + App.getNumberFormat().format(d2));
        this.infoField.setText("" + str6);
        this.barCodeField.setText("" + str7);
        this.expiryDateView.setText("" + str5);
        // The check below applies only to marketer sessions.
        if (!UserSession.isMarketer()) {
            return;
        }
        // marketers without access to the buy price don't see it
        if (MarketerPermissions.getAccess(MarketerPermissions.BUY_PRICE) == MarketerPermissions.NO_ACCESS) {
            this.buyPriceField.setText("");
        }
    }

    /**
     * Callback from the date view. It always stores the chosen type, and it leaves the shown date
     * unchanged when no date string is passed.
     */
    private void onDateSelected(int i, String str, String str2) {
        this.expiryDateType = i;
        if (str != null) {
            this.expiryDateView.setText(str);
        }
    }

    /**
     * Adding a field needs storage permission. The flag makes onWindowFocusChanged append the
     * newest column once the dialog closes and focus returns. The sheet is dismissed in every
     * case.
     */
    private void onAddFieldClick(BottomSheetDialog bottomSheetDialog, View view) {
        getActivityContext();
        if (AppUtils.checkPermissions(this, AppUtils.storagePermissions)) {
            getActivityContext();
            DialogUtils.showAddFieldDialog(this, "product");
            this.shouldAddLastField = true;
        }
        bottomSheetDialog.dismiss();
    }

    /**
     * Opens the field editor screen and dismisses the sheet. Nothing here refreshes this form
     * afterwards.
     */
    private void onEditFieldClick(BottomSheetDialog bottomSheetDialog, View view) {
        getActivityContext();
        startActivity(new Intent(this, ActivityEditField.class));
        bottomSheetDialog.dismiss();
    }

    /**
     * Bottom sheet behind the right menu button, offering add-field and edit-field actions. Its
     * header loads the same product_<id> image as the form.
     */
    void showOptionsSheet() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View inflate = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView circleImageView = (CircleImageView) inflate.findViewById(R.id.imgFab);
        ((TextView) inflate.findViewById(R.id.txtFab)).setText(getText(R.string.box));
        ImageLoader imageLoader = new ImageLoader();
        getActivityContext();
        imageLoader.loadImage(this, "product_" + this.productId, circleImageView, this.lastEditDate);
        inflate.findViewById(R.id.lyt_add_field).setOnClickListener(view -> onAddFieldClick(bottomSheetDialog, view));
        inflate.findViewById(R.id.lyt_edit).setOnClickListener(view -> onEditFieldClick(bottomSheetDialog, view));
        bottomSheetDialog.setMode(2);
        bottomSheetDialog.setView(inflate);
        bottomSheetDialog.setHeight(-2);
        bottomSheetDialog.setDismissOnOutsideTouch(true);
        bottomSheetDialog.setShowInterpolator(new DecelerateInterpolator());
        bottomSheetDialog.setHideInterpolator(new DecelerateInterpolator());
        bottomSheetDialog.setShowDuration(200);
        bottomSheetDialog.setHideDuration(200);
        bottomSheetDialog.show();
        AppUtils.styleViews((ViewGroup) inflate);
    }

    // adds an input for every custom column of the product table
    void addColumnFields() {
        // This first query is used only for its column names. For each name, the row with id 0 is
        // read and its value is passed as the label and hint, and addEditField decides whether
        // that column becomes an input. A column produces nothing when no id 0 row exists.
        Cursor rawQuery = App.getDatabase().rawQuery("SELECT * FROM " + "product", null);
        for (String columnName : rawQuery.getColumnNames()) {
            Cursor rawQuery1 = App.getDatabase().rawQuery("SELECT * FROM " + "product" + " WHERE " + "id" + " = " + 0, null);
            while (rawQuery1.moveToNext()) {
                addEditField(AppUtils.getCursorString(rawQuery1, columnName), columnName);
            }
            rawQuery1.close();
        }
        rawQuery.close();
    }

    /**
     * Records which custom field should receive the scan result. Without camera permission nothing
     * is launched, and the target is left unchanged.
     */
    private void scanBarcodeInto(EditText editText, View view) {
        if (AppUtils.hasCameraPermission(this)) {
            startActivityForResult(new Intent(this, ActivityBarCodeScaner.class), 45);
            this.pendingBarCodeTarget = editText;
        }
    }

    /**
     * Checks run in this order: storage permission, zero-price warning, empty name, duplicate
     * name, duplicate code. Each failure returns before anything is written, so a save is only a
     * retry of the same method.
     */
    void saveNewProduct() {
        if (!AppUtils.checkPermissions(this, AppUtils.storagePermissions)) {
            return;
        }
        ArrayList arrayList;
        // Applies only to new products. For example, inventory 5 with buy price 0 shows the alert
        // and returns. Because checkZeroPrice is then false, pressing save again skips this check.
        if (!this.editMode && this.checkZeroPrice) {
            double n2 = AppUtils.parseNumber(this.inventoryField.getText().toString());
            double n22 = AppUtils.parseNumber(this.buyPriceField.getText().toString());
            if (n2 > 0.0d && n22 == 0.0d) {
                getActivityContext();
                DialogUtils.showAlert(this, getString(R.string.alert), getString(R.string.alert_input_price_zero));
                this.checkZeroPrice = false;
                return;
            }
        }
        String obj = this.nameField.getText().toString().trim();
        if (obj.length() < 1) {
            this.nameField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            AppUtils.showToast(R.string.product_name_cant_empty);
            return;
        } else if (ProductUtils.nameExists(obj, 0)) {
            AppUtils.showToast(R.string.product_exist_by_this_name);
            return;
        } else {
            String obj2 = this.codeField.getText().toString();
            // The confirm dialog appears only when the check is still on, the code is not empty
            // and the code exists. Confirming runs saveWithDuplicateCode, which turns the check
            // off and reruns this whole method.
            if (!(!this.checkCodeDuplicate || this.codeField.length() <= 0 || !ProductUtils.codeExists(obj2, 0))) {
                DialogUtils.showConfirm(this, getString(R.string.product_code), getString(R.string.product_code_duplicate_desc), new Runnable() {
                    public void run() {
                        ActivityAddOrEditProduct.this.saveWithDuplicateCode();
                    }
                });
                return;
            }
        }
        ArrayList arrayList2 = new ArrayList();
        // Every registered input, custom ones included, goes into the product row under its key.
        // This includes the inventory and buy price.
        for (ProductField productField : this.fields) {
            arrayList2.add(new KeyValue("" + productField.key, "" + AppUtils.getInputValue(productField.view)));
        }
        arrayList2.add(new KeyValue("expiry_date_type", "" + this.expiryDateType));
        arrayList2.add(new KeyValue("expiry_date", this.expiryDateView.getText()));
        // The group string is built from the current ids even when the user never opened the
        // chooser.
        arrayList2.add(new KeyValue("gruop", ProductUtils.buildGroupString(this.primaryGroupId, this.secondaryGroupId, this.hashTags)));
        DbWriter.insert("product", arrayList2, true);
        // A first stock entry goes into the input table only when an inventory was typed. It is
        // linked through getLastProductId, so it must come after the product insert.
        if (this.inventoryField.getText().toString().length() > 0) {
            arrayList = new ArrayList();
            arrayList.add(new KeyValue("product_id", "" + ProductUtils.getLastProductId()));
            arrayList.add(new KeyValue("input", "" + AppUtils.getInputValue(this.inventoryField)));
            arrayList.add(new KeyValue("buy_price", "" + AppUtils.getInputValue(this.buyPriceField)));
            arrayList.add(new KeyValue("input_date", "" + AppUtils.getCurrentDate()));
            arrayList.add(new KeyValue("input_time", "" + AppUtils.getCurrentTime()));
            arrayList.add(new KeyValue("info", getString(R.string.first_inventory)));
            DbWriter.insert("input", arrayList, true);
        }
        AppUtils.showToast(R.string.new_product_added);
        try {
            // The image is keyed by the newest product id, so it must also be saved after the
            // insert. A failure here only shows a toast, because the product row is already
            // stored.
            if (this.productBitmap != null) {
                AppUtils.saveBitmap(this.productBitmap, App.getImagesDir(), "product_" + ProductUtils.getLastProductId() + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.logError(AppUtils.getCallerName(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }
        finish();
    }

    /**
     * Follows the same check order as saveNewProduct, without the zero-price warning. The
     * duplicate-name checks take this product's id into account, and a duplicate code needs
     * confirmation through updateWithDuplicateCode.
     */
    void updateProduct() {
        if (!AppUtils.checkPermissions(this, AppUtils.storagePermissions)) {
            return;
        }
        String obj = this.nameField.getText().toString().trim();
        if (obj.length() < 1) {
            this.nameField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            AppUtils.showToast(R.string.product_name_cant_empty);
            return;
        } else if (this.originalName.equals(obj) && ProductUtils.nameExists(obj, this.productId)) {
            AppUtils.showToast(R.string.product_exist_by_this_name);
            return;
        } else if (ProductUtils.nameExists(obj, this.productId) && ProductUtils.getProductIdByName(obj) != this.productId) {
            AppUtils.showToast(R.string.product_exist_by_this_name);
            return;
        } else {
            String obj2 = this.codeField.getText().toString();
            if (!(!this.checkCodeDuplicate || this.codeField.length() <= 0 || !ProductUtils.codeExists(obj2, this.productId))) {
                DialogUtils.showConfirm(this, getString(R.string.product_code), getString(R.string.product_code_duplicate_desc), new Runnable() {
                    public void run() {
                        ActivityAddOrEditProduct.this.updateWithDuplicateCode();
                    }
                });
                return;
            }
        }
        ArrayList arrayList = new ArrayList();
        for (ProductField productField : this.fields) {
            // Marketers without buy price access were shown an empty field by loadProduct.
            // Skipping that input keeps the stored buy price from being overwritten with an empty
            // value.
            if (productField.view == this.buyPriceField && UserSession.isMarketer() && MarketerPermissions.getAccess(MarketerPermissions.BUY_PRICE) == MarketerPermissions.NO_ACCESS) {
                continue;
            }
            arrayList.add(new KeyValue(productField.key, "" + AppUtils.getInputValue(productField.view)));
        }
        // The group column is written only after a pick or reset, so a loaded plain group value
        // survives an ordinary edit.
        if (this.groupChanged) {
            arrayList.add(new KeyValue("gruop", ProductUtils.buildGroupString(this.primaryGroupId, this.secondaryGroupId, this.hashTags)));
        }
        // The expiry type and date are always written, because the date view is not part of the
        // fields list.
        arrayList.add(new KeyValue("expiry_date_type", "" + this.expiryDateType));
        arrayList.add(new KeyValue("expiry_date", this.expiryDateView.getText()));
        // Updates the row whose product_id matches. Custom fields are included because
        // addEditField registered them in the fields list.
        DbWriter.update("product", arrayList, new KeyValue("product_id", "" + this.productId), true);
        try {
            // finish only schedules the screen to close, so the image save below still runs in
            // this call.
            finish();
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_in_save_product);
            AppUtils.logError(AppUtils.getCallerName(), e);
        }
        try {
            if (this.productBitmap != null) {
                AppUtils.saveBitmap(this.productBitmap, App.getImagesDir(), "product_" + this.productId + ".jpg");
            }
        } catch (Exception e2) {
            AppUtils.showToast(R.string.error_in_save_image);
            AppUtils.logError(AppUtils.getCallerName(), e2);
        }
    }

    /**
     * Confirm callback for a duplicate code on a new product. The flag stays off for the rest of
     * this screen, and the full save runs again, repeating the earlier checks.
     */
    private void saveWithDuplicateCode() {
        this.checkCodeDuplicate = false;
        saveNewProduct();
    }

    /**
     * Same as saveWithDuplicateCode, but for the update path.
     */
    private void updateWithDuplicateCode() {
        this.checkCodeDuplicate = false;
        updateProduct();
    }

    /**
     * Relies on a newly added column coming last in the SELECT * column list. It reads that
     * column's label from the id 0 row, adds the input, then restyles the whole window so the new
     * row matches the others.
     */
    public void addLastColumnField() {
        Cursor rawQuery = App.getDatabase().rawQuery("SELECT * FROM " + "product", null);
        String[] columnNames = rawQuery.getColumnNames();
        String str = columnNames[columnNames.length - 1];
        Cursor rawQuery1 = App.getDatabase().rawQuery("SELECT * FROM " + "product" + " WHERE " + "id" + " = " + 0, null);
        String str2 = "";
        while (rawQuery1.moveToNext()) {
            str2 = AppUtils.getCursorString(rawQuery1, str);
        }
        rawQuery1.close();
        addEditField(str2, str);
        rawQuery.close();
        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();
        AppUtils.styleViews(viewGroup);
    }

    /**
     * str is the label and hint, and str2 is the column name. Only columns whose name contains
     * TEXT, PHONE, PRICE or BARCODE, and that HiddenFields does not list, get a row. The tests run
     * in that order, so a name containing both TEXT and PRICE is set up as text.
     */
    void addEditField(String str, String str2) {
        if (str2.contains("TEXT") || str2.contains("PHONE") || str2.contains("PRICE") || str2.contains("BARCODE")) {
            if (!HiddenFields.getFields().contains(str2)) {
                View inflate = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
                TextView textView = (TextView) inflate.findViewById(R.id.txtDesc);
                EditText editText = (EditText) inflate.findViewById(R.id.edt);
                editText.setSingleLine();
                // Registered before its type is set up, so both save paths include it.
                this.fields.add(new ProductField(editText, str2));
                if (str2.contains("TEXT")) {
                    editText.setInputType(96);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                } else if (str2.contains("PHONE")) {
                    editText.setInputType(2);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
                } else if (str2.contains("PRICE")) {
                    editText.setInputType(InputTypes.NUMBER);
                    // A PRICE column, for example EXTRA_PRICE, gets numeric input, the configured
                    // maximum length and its own price-formatting tracker.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
                    ChangeTracker changeTracker = new ChangeTracker();
                    changeTracker.setPriceFormat(true);
                    getActivityContext();
                    changeTracker.track(this, inflate);
                } else if (str2.contains("BARCODE")) {
                    editText.setInputType(208);
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
                    // A BARCODE column shows a second button that scans straight into this input
                    // through pendingBarCodeTarget.
                    TextView textView2 = (TextView) inflate.findViewById(R.id.txtBtn2);
                    textView2.setVisibility(0);
                    textView2.setText(getString(R.string.ic_barcode));
                    ChangeTracker changeTracker2 = new ChangeTracker();
                    changeTracker2.setPriceFormat(false);
                    changeTracker2.track(this, inflate);
                    textView2.setOnClickListener(view -> scanBarcodeInto(editText, view));
                }
                editText.setHint(str);
                // Every custom row is also tracked by the shared tracker. PRICE and BARCODE rows
                // are therefore tracked twice.
                ChangeTracker changeTracker3 = this.inputHelper;
                getActivityContext();
                changeTracker3.track(this, inflate);
                textView.setText(str);
                if (this.editMode) {
                    Cursor rawQuery = App.getDatabase().rawQuery("SELECT * FROM " + "product" + " WHERE " + "product_id" + " = " + this.productId + ";", null);
                    String value = rawQuery.moveToFirst() ? AppUtils.getCursorString(rawQuery, str2) : "";
                    rawQuery.close();
                    if (str2.contains("PRICE")) {
                        editText.setText(App.getNumberFormat().format(AppUtils.toDouble(value)));
                    } else {
                        editText.setText(value);
                    }
                }
                // Rows are appended after everything built so far, so custom inputs appear below
                // the fixed ones.
                this.fieldContainer.addView(inflate);
            }
        }
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        if (i == 46 && i2 == -1) {
            // Marking the groups as changed makes updateProduct write them. Any old chips are
            // removed before the new selection is drawn.
            this.groupChanged = true;
            this.groupFlexLayout.removeAllViews();
            // The ids default to 0 when an extra is missing. hashTags can become null, and the
            // null check below covers that.
            this.primaryGroupId = intent.getIntExtra("primaryGroupID", 0);
            this.secondaryGroupId = intent.getIntExtra("secondaryGroupID", 0);
            this.hashTags = intent.getIntArrayExtra("hashtags");
            if (this.primaryGroupId > 0) {
                FlexboxLayout flexboxLayout2 = this.groupFlexLayout;
                getActivityContext();
                flexboxLayout2.addView(ProductUtils.createPrimaryGroupChip(this, CategoryUtils.getGroupName(this.primaryGroupId)));
                this.groupDescText.setVisibility(0);
            }
            if (this.secondaryGroupId > 0) {
                FlexboxLayout flexboxLayout3 = this.groupFlexLayout;
                getActivityContext();
                flexboxLayout3.addView(ProductUtils.createSecondaryGroupChip(this, CategoryUtils.getGroupName(this.secondaryGroupId)));
            }
            if (this.hashTags != null) {
                getActivityContext();
                Iterator it = ProductUtils.createHashtagChips(this, this.hashTags).iterator();
                while (it.hasNext()) {
                    this.groupFlexLayout.addView((View) it.next());
                    this.groupDescText.setVisibility(0);
                }
            }
            // If no chip was added, a placeholder chip is shown and the reset button is hidden,
            // matching the initial state.
            if (this.groupFlexLayout.getChildCount() == 0) {
                FlexboxLayout flexboxLayout = this.groupFlexLayout;
                getActivityContext();
                flexboxLayout.addView(AppUtils.createChip(this, getString(R.string.product_group)));
                this.groupEditButton.setVisibility(8);
                return;
            }
            this.groupDescText.setVisibility(0);
            this.groupEditButton.setVisibility(0);
        } else if (i == 45 && i2 == -1) {
            try {
                // Writes the scanned code into whichever input was recorded last. Any exception,
                // such as missing extras, shows only an error toast.
                if (this.pendingBarCodeTarget != null) {
                    this.pendingBarCodeTarget.setText(intent.getExtras().getString("barCode"));
                }
            } catch (Exception unused) {
                AppUtils.showToastText(getString(R.string.error));
            }
        } else if (i == 45 && i2 == -1) {
            this.barCodeButton.setText(getText(R.string.cross));
            this.barCodeField.setText(intent.getExtras().getString("barCode"));
            this.barCodeButton.setOnClickListener(view -> clearBarcode(view));
        } else if (i == 1 && i2 == -1) {
            File file = new File(App.tempDir, "POST_IMAGE.jpg");
            Uri sourceUri = FileProvider.getUriForFile(App.getContext(), App.getContext().getApplicationContext().getPackageName() + ".provider", file);
            UCrop of = UCrop.of(sourceUri, Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            of.withAspectRatio(1.0f, 1.0f);
            of.withMaxResultSize(700, 700);
            of.start(this);
        } else if (i == 2 && i2 == -1) {
            // The gallery result carries a file path in the picturePath extra, and it goes through
            // the same square crop.
            File file2 = new File(intent.getStringExtra("picturePath"));
            UCrop of2 = UCrop.of(Uri.fromFile(file2), Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
            of2.withAspectRatio(1.0f, 1.0f);
            of2.withMaxResultSize(700, 700);
            of2.start(this);
        } else if (i == 69 && i2 == -1) {
            // result of the crop screen
            Uri output = UCrop.getOutput(intent);
            try {
                // The new image never passes through a tracked input, so the shared changed flag
                // is set directly. The bitmap is kept for saving and shown at once.
                ChangeTracker.changed = true;
                this.productBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), output);
                this.productImageView.setImageBitmap(this.productBitmap);
            } catch (IOException e) {
                AppUtils.logError(AppUtils.getCallerName(), e);
            }
        }
    }

    private void scanBarcode(View view) {
        getActivityContext();
        startActivityForResult(new Intent(this, ActivityBarCodeScaner.class), 45);
    }

    /**
     * Empties the barcode, restores the scan icon and rebinds the button to start a scan.
     */
    private void clearBarcode(View view) {
        this.barCodeField.setText("");
        this.barCodeButton.setText(getText(R.string.ic_barcode));
        this.barCodeButton.setOnClickListener(view1 -> scanBarcode(view1));
    }

    /**
     * The current selection is sent only in edit mode or after a change, so a fresh new product
     * opens the chooser with nothing selected. The result returns under request code 46.
     */
    private void chooseCategory(View view) {
        getActivityContext();
        Intent intent = new Intent(this, ActivityChooseCategory.class);
        intent.putExtra("product_id", this.productId);
        if (this.groupChanged || this.editMode) {
            intent.putExtra("editMode", true);
            intent.putExtra("selectedPrimaryGroup", this.primaryGroupId);
            intent.putExtra("selectedSecondaryGroup", this.secondaryGroupId);
            intent.putExtra("hashtags", this.hashTags);
        }
        startActivityForResult(intent, 46);
    }

    /**
     * Clears all groups back to none. groupChanged makes updateProduct write the empty selection.
     * hashTags becomes an empty array, not null, so buildGroupString gets no hashtags.
     */
    private void resetGroups(View view) {
        this.groupEditButton.setVisibility(8);
        this.groupChanged = true;
        this.groupFlexLayout.removeAllViews();
        this.primaryGroupId = 0;
        this.secondaryGroupId = 0;
        this.hashTags = new int[0];
        FlexboxLayout flexboxLayout2 = this.groupFlexLayout;
        getActivityContext();
        flexboxLayout2.addView(AppUtils.createChip(this, getString(R.string.product_group)));
        this.groupDescText.setVisibility(8);
    }

    /**
     * Sets the target before launching, so the result fills the main barcode input. Nothing is
     * launched without camera permission.
     */
    private void scanBarcodeToMainField(View view) {
        if (AppUtils.hasCameraPermission(this)) {
            this.pendingBarCodeTarget = this.barCodeField;
            startActivityForResult(new Intent(this, ActivityBarCodeScaner.class), 45);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.fab) {
            if (id != R.id.img) {
                if (id == R.id.txtRight) {
                    showOptionsSheet();
                }
            } else if (AppUtils.checkPermissions(this, AppUtils.imagePermissions)) {
                DialogUtils.showImagePicker(this);
            }
        } else if (this.editMode) {
            updateProduct();
        } else {
            saveNewProduct();
        }
    }

    /**
     * Set by onAddFieldClick and consumed once on the next focus gain.
     */
    boolean shouldAddLastField = false;

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        if (z && this.shouldAddLastField) {
            addLastColumnField();
            this.shouldAddLastField = false;
        }
        if (z && this.requestImageFocus) {
            ChangeTracker.changed = false;
            this.requestImageFocus = false;
            this.productImageView.requestFocus();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_edit_inventory);
        this.editMode = getIntent().getBooleanExtra("editMode", false);
        this.copyMode = getIntent().getBooleanExtra("copyMode", false);
        this.productId = getIntent().getLongExtra("product_id", 0);
        TextView textView = (TextView) findViewById(R.id.txtFab);
        textView.setText(getText(R.string.ic_add_product));
        if (this.editMode) {
            textView.setText(getText(R.string.ic_save));
            pageTitle = getString(R.string.edit_product);
            if (this.productId == 0) {
                finish();
                AppUtils.showToast(R.string.product_not_found);
                return;
            }
        } else {
            pageTitle = getString(R.string.add_new_product);
        }
        if (UserSession.isMarketer()) {
            if (this.editMode) {
                if (MarketerPermissions.getAccess(MarketerPermissions.EDIT_PRODUCT) == MarketerPermissions.NO_ACCESS) {
                    AppUtils.showToast(R.string.no_permission);
                    finish();
                    return;
                }
            } else if (UserSession.isMarketer() && MarketerPermissions.getAccess(MarketerPermissions.ADD_PRODUCT) == MarketerPermissions.NO_ACCESS) {
                AppUtils.showToast(R.string.no_permission);
                finish();
                return;
            }
        }
        // Marks the product list for a refresh as soon as the screen opens, even if nothing is
        // saved.
        ActivityListProduct.refreshNeeded = true;
        this.groupChanged = false;
        new PersianCalendar();
        this.fieldContainer = (LinearLayout) findViewById(R.id.lytAll);
        this.rightMenuButton = (TextView) findViewById(R.id.txtRight);
        this.rightMenuButton.setText(getString(R.string.menu));
        this.rightMenuButton.setRotation(90.0f);
        this.rightMenuButton.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        this.inputHelper = new ChangeTracker();
        View inflate = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        this.productImageView = (CircleImageView) inflate.findViewById(R.id.img);
        this.productImageView.setOnClickListener(this);
        ((TextView) inflate.findViewById(R.id.txtImg)).setText(getString(R.string.ic_camera));
        this.fieldContainer.addView(inflate);
        // Each fixed row follows one pattern: inflate a labelled input, use the same title for
        // hint and label, limit the length, attach a tracker, register its column key and append
        // it.
        String str2 = ProductUtils.codeTitle;

        View inflate2 = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        this.codeField = (EditText) inflate2.findViewById(R.id.edt);
        TextView textView2 = (TextView) inflate2.findViewById(R.id.txtDesc);
        this.codeField.setHint(str2);
        this.codeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        this.codeField.setInputType(208);
        textView2.setText(str2);
        this.inputHelper.track(this, inflate2);
        this.fields.add(new ProductField(this.codeField, "product_code"));
        this.fieldContainer.addView(inflate2);
        String str3 = ProductUtils.nameTitle;
        //create field
        inflate2 = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        this.nameField = (EditText) inflate2.findViewById(R.id.edt);
        textView2 = (TextView) inflate2.findViewById(R.id.txtDesc);
        this.nameField.setHint(str3);
        this.nameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        textView2.setText(str3);
        this.inputHelper.track(this, inflate2);
        this.fields.add(new ProductField(this.nameField, "name"));
        this.fieldContainer.addView(inflate2);
        View inflate3 = getLayoutInflater().inflate(R.layout.custom_flexlayout, null);
        this.groupFlexLayout = (FlexboxLayout) inflate3.findViewById(R.id.flex);
        this.groupDescText = (TextView) inflate3.findViewById(R.id.txtDesc);
        inflate3.findViewById(R.id.lytAdd).setVisibility(View.GONE);
        this.groupDescText.setText(getString(R.string.product_group));
        this.groupDescText.setVisibility(View.GONE);
        this.fieldContainer.addView(inflate3);
        getActivityContext();
        TextView groupChip = AppUtils.createChip(this, getString(R.string.product_group));
        this.groupFlexLayout.addView(groupChip);
        // Tapping the group row opens the category chooser, and its edit button resets the groups.
        this.groupFlexLayout.setFocusable(false);
        inflate3.setOnClickListener(view1 -> chooseCategory(view1));
        this.groupEditButton = inflate3.findViewById(R.id.txtBtn2);
        this.groupEditButton.setOnClickListener(view1 -> resetGroups(view1));
        String str5 = getString(R.string.first_inventory);
        inflate2 = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        this.inventoryField = (EditText) inflate2.findViewById(R.id.edt);
        textView2 = (TextView) inflate2.findViewById(R.id.txtDesc);
        this.inventoryField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        this.inventoryField.setInputType(InputTypes.DECIMAL);
        this.inventoryField.setHint(str5);
        textView2.setText(str5);
        this.inputHelper.track(this, inflate2);
        // The inventory input is registered in both modes but is shown only for new products. In
        // edit mode it holds the loaded input value, and updateProduct writes that value back.
        this.fields.add(new ProductField(this.inventoryField, "input"));
        // the first inventory can only be entered for a new product
        if (!this.editMode) {
            this.fieldContainer.addView(inflate2);
        }
        str3 = ProductUtils.unitTitle;
        inflate2 = getLayoutInflater().inflate(R.layout.custom_edit_text_auto_complit, null);
        this.unitField = (AutoCompleteTextView) inflate2.findViewById(R.id.edt);
        textView2 = (TextView) inflate2.findViewById(R.id.txtDesc);
        this.unitField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        this.unitField.setHint(str3);
        textView2.setText(str3);
        this.inputHelper.track(this, inflate2);
        this.fields.add(new ProductField(this.unitField, "unit"));
        this.fieldContainer.addView(inflate2);
        getActivityContext();
        // Unit suggestions come from ProductUtils.getUnits through a drop-down adapter.
        ArrayList<String> units = ProductUtils.getUnits();
        DropDownAdapter dropDownAdapter = new DropDownAdapter(this, R.layout.drop_down_text_view, R.id.textAutoComplete, units);
        this.unitField.setAdapter(dropDownAdapter);
        String str4 = ProductUtils.buyPriceTitle + getString(R.string.each_one);
        inflate2 = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        this.buyPriceField = (EditText) inflate2.findViewById(R.id.edt);
        textView2 = (TextView) inflate2.findViewById(R.id.txtDesc);
        this.buyPriceField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        this.buyPriceField.setInputType(InputTypes.NUMBER);
        this.buyPriceField.setHint(str4);
        textView2.setText(str4);
        // The buy price uses its own price-formatting tracker instead of the shared one. The same
        // holds for the sell price below.
        ChangeTracker buyPriceTracker = new ChangeTracker();
        buyPriceTracker.setPriceFormat(true);
        buyPriceTracker.track(this, inflate2);
        this.fields.add(new ProductField(this.buyPriceField, "buy_price"));
        this.fieldContainer.addView(inflate2);
        str2 = ProductUtils.sellPriceTitle + getString(R.string.each_one);
        inflate2 = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        this.sellPriceField = (EditText) inflate2.findViewById(R.id.edt);
        textView2 = (TextView) inflate2.findViewById(R.id.txtDesc);
        this.sellPriceField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        this.sellPriceField.setInputType(InputTypes.NUMBER);
        this.sellPriceField.setHint(str2);
        textView2.setText(str2);
        ChangeTracker sellPriceTracker = new ChangeTracker();
        sellPriceTracker.setPriceFormat(true);
        sellPriceTracker.track(this, inflate2);
        this.fields.add(new ProductField(this.sellPriceField, "sell_price"));
        this.fieldContainer.addView(inflate2);
        str3 = ProductUtils.infoTitle;
        inflate2 = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        this.infoField = (EditText) inflate2.findViewById(R.id.edt);
        textView2 = (TextView) inflate2.findViewById(R.id.txtDesc);
        this.infoField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        this.infoField.setMaxLines(30);
        this.infoField.setHint(str3);
        textView2.setText(str3);
        this.inputHelper.track(this, inflate2);
        this.fields.add(new ProductField(this.infoField, "info"));
        this.fieldContainer.addView(inflate2);
        str2 = ProductUtils.barCodeTitle;
        this.barCodeView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        this.barCodeField = (EditText) this.barCodeView.findViewById(R.id.edt);
        textView2 = (TextView) this.barCodeView.findViewById(R.id.txtDesc);
        this.barCodeField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        this.barCodeField.setInputType(2);
        this.barCodeField.setHint(str2);
        textView2.setText(str2);
        // The main barcode row's clear button starts as a scan icon. clearBarcode later rebinds
        // it.
        this.barCodeButton = (TextView) this.barCodeView.findViewById(R.id.txtClear);
        this.barCodeButton.setText(getText(R.string.ic_barcode));
        this.barCodeButton.setOnClickListener(view1 -> scanBarcodeToMainField(view1));
        this.fields.add(new ProductField(this.barCodeField, "bar_code"));
        this.fieldContainer.addView(this.barCodeView);
        // The expiry date is not in the fields list. Both save paths write its text and
        // expiryDateType separately.
        this.expiryDateView = new MyCustomDateView(this);
        this.expiryDateView.setDateTypeSelectorVisible(true);
        this.expiryDateView.setShowTime(false);
        this.expiryDateView.setTimeLabel(AppUtils.getCurrentDate());
        // The date view's callback feeds onDateSelected, which keeps expiryDateType current.
        this.expiryDateView.setDateSelectedListener((i2, timestamp, formattedDate) -> onDateSelected(i2, timestamp, formattedDate));
        this.fieldContainer.addView(this.expiryDateView);
        this.expiryDateView.setHintAndDescText(ProductUtils.expiryDateTitle);
        this.expiryDateView.setBackgroundColor(-65536);
        String str7 = ProductUtils.expiryAlertTitle;
        inflate2 = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        this.expiryAlertField = (EditText) inflate2.findViewById(R.id.edt);
        textView2 = (TextView) inflate2.findViewById(R.id.txtDesc);
        // The expiry alert count is limited to four characters and tracked without price
        // formatting.
        this.expiryAlertField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        this.expiryAlertField.setInputType(InputTypes.NUMBER);
        this.expiryAlertField.setHint(str7);
        textView2.setText(str7);
        ChangeTracker expiryAlertTracker = new ChangeTracker();
        expiryAlertTracker.setPriceFormat(false);
        expiryAlertTracker.track(this, inflate2);
        this.fields.add(new ProductField(this.expiryAlertField, "expiry_date_alert_count"));
        this.fieldContainer.addView(inflate2);
        str7 = ProductUtils.inventoryAlertTitle;
        String str6 = "inventory_alert";
        inflate2 = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        this.inventoryAlertField = (EditText) inflate2.findViewById(R.id.edt);
        textView2 = (TextView) inflate2.findViewById(R.id.txtDesc);
        // The inventory alert count has the same four-character limit and its own tracker.
        this.inventoryAlertField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        this.inventoryAlertField.setInputType(InputTypes.NUMBER);
        this.inventoryAlertField.setHint(str7);
        textView2.setText(str7);
        ChangeTracker inventoryAlertTracker = new ChangeTracker();
        inventoryAlertTracker.setPriceFormat(false);
        inventoryAlertTracker.track(this, inflate2);
        this.fields.add(new ProductField(this.inventoryAlertField, str6));
        this.fieldContainer.addView(inflate2);
        // Copy mode also reads the source row, but it keeps the insert path, so saving creates a
        // new product from those values.
        if (this.editMode || this.copyMode) {
            loadProduct();
        }
        // Runs after loadProduct so custom inputs come after the fixed rows. In edit mode they
        // load their own values inside addEditField.
        addColumnFields();
        SelectorHelper.reset();
        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView();
        AppUtils.styleViews(viewGroup);
    }
}
