/*
 * Lets the user record a quantity of one product leaving stock as a row in the output table, or
 * edit such a row. The form is built from fixed fields plus extra user-defined columns of that
 * table. onCreate reads the intent extras and checks marketer permissions. It then inflates each
 * field into fieldContainer and records each saved view with its column name in fieldBindings. In
 * edit mode, loadOutputForEdit and addInputField fill those views from the stored row. Saving
 * walks fieldBindings to build the row, writes it, updates the product's running output total and
 * stores any cropped photo, which onActivityResult produces by sending camera or gallery results
 * through UCrop.
 */
package ir.zallemex.supermarket.product.output;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.rey.material.widget.CheckBox;
import com.yalantis.ucrop.UCrop;

import d.f.a.e.a;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ActivityListProduct;
import ir.zallemex.supermarket.product.product.ProductUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DatabaseProvider.DbWriter;
import tools.DatabaseProvider.HiddenFields;
import tools.DialogUtils;
import tools.ImageLoader;
import tools.InputTypes;
import tools.KeyValue;
import tools.custom_views.MyCustomDateView;

public class ActivityAddOrEditOutput extends BaseActivity implements View.OnClickListener {

    CircleImageView productImageView;
    TextView menuButton;

    LinearLayout fieldContainer;
    EditText productNameField;
    EditText amountField;
    EditText priceField;
    EditText infoField;
    CheckBox updatePriceCheck;

    MyCustomDateView dateField;
    MyCustomDateView timeField;

    /**
     * Shared ChangeTracker attached to the amount field, the info field and every extra column
     * field added by addInputField.
     */
    ChangeTracker inputHelper;

    /**
     * Every view whose text is written on save, each paired with its column name; values are
     * written in the order the bindings were added.
     */
    ArrayList<OutputFieldBinding> fieldBindings = new ArrayList<>();

    /**
     * Read from the stored row and passed to ImageLoader together with the image key.
     */
    long lastEditDate;
    /**
     * Amount stored before editing; saveEditedOutput subtracts it so only the change in amount is
     * checked against stock.
     */
    double outputCount = 0;
    long outputId = 0;

    String productName;
    long productId;

    boolean editMode;
    /**
     * Cleared in handleStockChoice when the user confirms saving despite low stock, so the
     * repeated save skips the check.
     */
    boolean checkStock = true;
    /**
     * Set only after validation passes, so later taps on the save button return at once.
     */
    boolean saving = false;
    boolean cropPending = false;

    /**
     * Cropped image from UCrop; null until a crop succeeds, and written to disk only when the
     * output is saved.
     */
    Bitmap photoBitmap;
    /**
     * Set after the picker is shown; the next time the window regains focus, the last table column
     * is added as a field.
     */
    boolean awaitingPickerResult;

    /**
     * Pairs a view with the output column its text is saved to; for the date and time fields the
     * view is the inner TextView of MyCustomDateView.
     */
    static class OutputFieldBinding {
        TextView view;
        String columnName;

        OutputFieldBinding(TextView view, String columnName) {
            this.view = view;
            this.columnName = columnName;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_inventory);
        editMode = getIntent().getBooleanExtra("editMode", false);

        // A value of 0 means no output was passed; edit mode rejects it below.
        outputId = getIntent().getLongExtra("output_id_edit", 0);

        productName = getIntent().getStringExtra("product_name");
        getIntent().getStringExtra("product_code");

        productId = getIntent().getLongExtra("product_id", 0);
        // A missing product id ends the activity before any view is built or any permission is
        // checked.
        if (productId == 0) {
            finish();
            AppUtils.showToast(R.string.product_not_found);
            return;
        }

        if (editMode) {
            title = getString(R.string.edit_output);
            if (outputId == 0) {
                finish();
                AppUtils.showToast(R.string.output_not_found);
                return;
            }
        } else {
            title = getString(R.string.add_new_output);
        }

        // Marketers need EDIT_OUTPUT or ADD_OUTPUT, depending on the mode, to be other than
        // DENIED; the static ActivityListProduct.editAllowed flag reports the outcome to the list
        // screen and is set true below on every path that continues.
        if (UserSession.isMarketer()) {
            if (editMode) {
                if (MarketerPermissions.getAccess(MarketerPermissions.EDIT_OUTPUT) == MarketerPermissions.DENIED) {
                    AppUtils.showToast(R.string.no_permission);
                    ActivityListProduct.editAllowed = false;
                    finish();
                    return;
                }
            } else {
                if (UserSession.isMarketer() && MarketerPermissions.getAccess(MarketerPermissions.ADD_OUTPUT) == MarketerPermissions.DENIED) {
                    AppUtils.showToast(R.string.no_permission);
                    ActivityListProduct.editAllowed = false;
                    finish();
                    return;
                }
            }
        }
        ActivityListProduct.editAllowed = true;

        new PersianCalendar();

        fieldContainer = findViewById(R.id.lytAll);

        menuButton = findViewById(R.id.txtRight);
        menuButton.setText(getString(R.string.menu));
        menuButton.setRotation(90);
        menuButton.setOnClickListener(this);

        findViewById(R.id.fab).setOnClickListener(this);

        inputHelper = new ChangeTracker();

        // Round product image header; tapping it opens the image options through onClick.
        View imagePlaceholder = getLayoutInflater().inflate(R.layout.img_circle_view, null);

        productImageView = imagePlaceholder.findViewById(R.id.img);
        productImageView.setOnClickListener(this);

        TextView cameraIcon = imagePlaceholder.findViewById(R.id.txtImg);
        cameraIcon.setText(this.getString(R.string.ic_camera));

        fieldContainer.addView(imagePlaceholder);

        String productHint = OutputLabels.productNameHint;

        View productFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);

        productNameField = productFieldView.findViewById(R.id.edt);
        TextView productDesc = productFieldView.findViewById(R.id.txtDesc);

        TextView clearButton = productFieldView.findViewById(R.id.txtClear);
        clearButton.setVisibility(View.GONE);

        productNameField.setHint(productHint);
        productNameField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        productDesc.setText(productHint);

        // The product name is only displayed; it has no binding, so it is never saved.
        productNameField.setEnabled(false);
        productNameField.setText(productName + "");

        fieldContainer.addView(productFieldView);

        String amountHint = getString(R.string.output_output);

        View amountFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);

        amountField = amountFieldView.findViewById(R.id.edt);
        TextView amountDesc = amountFieldView.findViewById(R.id.txtDesc);

        amountField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        amountField.setInputType(InputTypes.NUMBER);
        amountField.setHint(amountHint);
        amountDesc.setText(amountHint);

        // The amount is saved to the output_count column and is also read by the stock checks and
        // the total line.
        inputHelper.attach(this, amountFieldView);
        fieldBindings.add(new OutputFieldBinding(amountField, "output_count"));

        fieldContainer.addView(amountFieldView);

        String priceHint = OutputLabels.priceHintPrefix + getString(R.string.price_of_each2);

        View priceFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);

        priceField = priceFieldView.findViewById(R.id.edt);
        TextView priceDesc = priceFieldView.findViewById(R.id.txtDesc);

        priceField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        priceField.setInputType(InputTypes.DECIMAL);
        priceField.setHint(priceHint);
        priceDesc.setText(priceHint);

        // The price uses its own ChangeTracker with number formatting switched on, separate from
        // inputHelper.
        ChangeTracker priceHelper = new ChangeTracker();
        priceHelper.setFormatNumbers(true);
        priceHelper.attach(this, priceFieldView);
        fieldBindings.add(new OutputFieldBinding(priceField, "sell_price"));

        fieldContainer.addView(priceFieldView);

        // New outputs start with the product's current price, but only when that price is
        // positive.
        if (!editMode) {
            double salePrice = ProductUtils.getPrice(productId + "");
            if (salePrice > 0) {
                priceField.setText(App.getNumberFormat().format(salePrice));
            }
        }

        // Dimension pixels divided by screen density; for example, 20px at density 2.0 gives a
        // margin of 10.
        int margin = (int) (getResources().getDimension(R.dimen._10sdp) / getResources().getDisplayMetrics().density);

        updatePriceCheck = new CheckBox(this);
        updatePriceCheck.setTypeface(App.appFont);
        updatePriceCheck.b(R.style.checkBox);
        updatePriceCheck.setText(R.string.update_product_price);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, 0);
        updatePriceCheck.setLayoutParams(params);

        fieldContainer.addView(updatePriceCheck);
        // The checkbox stays hidden until the typed price differs from the product's price.
        updatePriceCheck.setVisibility(View.GONE);

        // Captured once here; the watcher compares against it. For example, with an original of
        // 5000, typing 5500 shows the checkbox, returning to 5000 hides it, and an empty or zero
        // price also hides it.
        double originalPrice = ProductUtils.getPrice(productId + "");
        priceField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (AppUtils.getNumber(priceField) > 0) {
                    if (originalPrice != AppUtils.getNumber(priceField)) {
                        updatePriceCheck.setVisibility(View.VISIBLE);
                    } else {
                        updatePriceCheck.setVisibility(View.GONE);
                    }
                } else {
                    updatePriceCheck.setVisibility(View.GONE);
                }
            }
        });

        String infoHint = OutputLabels.infoHint;

        View infoFieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);

        infoField = infoFieldView.findViewById(R.id.edt);
        TextView infoDesc = infoFieldView.findViewById(R.id.txtDesc);

        infoField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        infoField.setHint(infoHint);
        infoDesc.setText(infoHint);

        inputHelper.attach(this, infoFieldView);
        fieldBindings.add(new OutputFieldBinding(infoField, "info"));

        fieldContainer.addView(infoFieldView);

        // The date field defaults to the current date; the selection callback writes its second
        // argument into the field.
        dateField = new MyCustomDateView(this);
        dateField.setHintAndDescText(getString(R.string.output_date));
        dateField.setShowTime(false);
        dateField.setTimeLabel(AppUtils.getTimeLabel());
        dateField.setDateSelectedListener((year, month1, day) -> {
            if (month1 != null) {
                ActivityAddOrEditOutput.this.dateField.setText(month1);
            }
        });

        dateField.setText_color(ContextCompat.getColor(this, R.color.textDark));
        dateField.setText(AppUtils.getCurrentDate());
        dateField.disableClearIcon();
        // The inner TextView is bound, so the displayed date string is what gets saved.
        fieldBindings.add(new OutputFieldBinding(dateField.getTextView(), "output_date"));

        fieldContainer.addView(dateField);

        // The time field defaults to the current time; the selection callback writes its third
        // argument into the field.
        timeField = new MyCustomDateView(this);
        timeField.setHintAndDescText(getString(R.string.output_time));
        timeField.setShowDate(false);
        timeField.setTimeLabel(AppUtils.getTimeLabel());
        timeField.setDateSelectedListener((year, month1, day) -> {
            if (month1 != null) {
                ActivityAddOrEditOutput.this.timeField.setText(day);
            }
        });

        timeField.setText_color(ContextCompat.getColor(this, R.color.textDark));
        timeField.setText(AppUtils.getCurrentTime());
        timeField.disableClearIcon();
        fieldBindings.add(new OutputFieldBinding(timeField.getTextView(), "output_time"));

        fieldContainer.addView(timeField);

        // The same watcher is added to both amount and price, so the bottom line shows price times
        // amount after either changes; for example, 3 × 1500 shows 4500 followed by the currency.
        TextView totalView = findViewById(R.id.txtTitleBottom);
        TextWatcher totalUpdater = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                double total = AppUtils.getNumber(priceField) * AppUtils.getNumber(amountField);
                totalView.setText(getString(R.string.sum4) + App.getNumberFormat().format(total) + " " + App.getCurrency());
            }
        };

        amountField.addTextChangedListener(totalUpdater);
        priceField.addTextChangedListener(totalUpdater);

        // Runs after the fixed fields exist because it sets their text; the extra column fields
        // are added afterwards so they appear below.
        if (editMode) {
            loadOutputForEdit();
        }

        addColumnFields();
        // Applied last so every view added above receives the app font.
        AppUtils.applyFonts((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Adds the field for the last output column once focus returns from the picker started in
        // onPickImageClicked.
        if (hasFocus && awaitingPickerResult) {
            addLatestColumnField();
            awaitingPickerResult = false;
        }

        // Resets the static ChangeTracker.changed flag, which the crop result in onActivityResult
        // sets to true.
        if (hasFocus && cropPending) {
            cropPending = false;
            ChangeTracker.changed = false;
        }
    }

    /**
     * Fills the fixed fields from the stored output row and refuses outputs linked to a customer
     * purchase.
     */
    void loadOutputForEdit() {
        if (outputId == 0) {
            AppUtils.showToast(R.string.output_not_found);
            finish();
            return;
        }

        double sellPrice = 0;
        // If several rows match, the last one wins; if none match, the amount and price stay 0 and
        // the text fields stay empty.
        String sql = "select * from output where output_id = '" + outputId + "' ;";
        Cursor cursor = App.getDatabase().rawQuery(sql, null);

        String info = "";
        String outputDate = "";
        String outputTime = "";

        String customerBuyId = "";
        while (cursor.moveToNext()) {
            outputCount = AppUtils.getDouble(cursor, "output_count");
            sellPrice = AppUtils.getDouble(cursor, "sell_price");
            info = AppUtils.getString(cursor, "info");
            outputDate = AppUtils.getString(cursor, "output_date");
            outputTime = AppUtils.getString(cursor, "output_time");
            lastEditDate = AppUtils.getLong(cursor, "last_edit_date");

            customerBuyId = AppUtils.getString(cursor, "customer_buy_id");
        }
        cursor.close();

        // The image is looked up under the key output_<outputId>, the same name saveEditedOutput
        // writes.
        new ImageLoader().load(this, "output_" + outputId, productImageView, lastEditDate);

        // An output with a customer_buy_id that is non-empty and not "0" belongs to a customer
        // purchase and cannot be edited here, so the activity ends.
        if (!(customerBuyId == null || customerBuyId.length() <= 0 || customerBuyId.equals("0"))) {
            AppUtils.showMessage(getString(R.string.output_edit_44), 1);
            finish();
            return;
        }

        // Numbers are formatted with the app's number format, the same one used when prices are
        // prefilled and parsed.
        amountField.setText(App.getNumberFormat().format(outputCount) + "");
        priceField.setText(App.getNumberFormat().format(sellPrice) + "");

        infoField.setText(info + "");
        dateField.setText(outputDate + "");
        timeField.setText(outputTime + "");
    }

    /**
     * Shows a bottom sheet with two actions: picking from DialogUtils.showPicker, which can add a
     * column field, and opening ActivityEditField.
     */
    void showOptionsSheet() {
        a bottomSheetDialog = new a(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView imageView = sheetView.findViewById(R.id.imgFab);
        TextView cameraIcon = sheetView.findViewById(R.id.txtFab);
        cameraIcon.setText(getText(R.string.ic_output));

        ImageLoader loader = new ImageLoader();
        hideKeyboard();
        // Shows the same output image as the header, keyed by outputId and lastEditDate.
        loader.load(this, "output_" + outputId, imageView, lastEditDate);

        sheetView.findViewById(R.id.lyt_add_field).setOnClickListener(v -> onPickImageClicked(bottomSheetDialog, v));
        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(v -> onEditFieldsClicked(bottomSheetDialog, v));

        bottomSheetDialog.r(2);
        bottomSheetDialog.v(sheetView);
        bottomSheetDialog.x(-2);
        bottomSheetDialog.s(true);
        bottomSheetDialog.z(new DecelerateInterpolator());
        bottomSheetDialog.D(new DecelerateInterpolator());
        bottomSheetDialog.y(200);
        bottomSheetDialog.C(200);
        bottomSheetDialog.show();

        AppUtils.applyFonts((ViewGroup) sheetView);
    }

    /**
     * The picker opens only if storage permission is already granted; the sheet is dismissed
     * either way.
     */
    private void onPickImageClicked(a dialog, View view) {
        hideKeyboard();
        if (AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION)) {
            hideKeyboard();
            DialogUtils.showPicker(this, "output");
            // Flagged after the picker is shown, so onWindowFocusChanged adds the new field when
            // the picker closes.
            awaitingPickerResult = true;
        }
        dialog.dismiss();
    }

    private void onEditFieldsClicked(a dialog, View view) {
        hideKeyboard();
        startActivity(new Intent(this, ActivityEditField.class));
        dialog.dismiss();
    }

    /**
     * Offers every output column as a possible extra field, using row id 0 as the source of each
     * label.
     */
    void addColumnFields() {
        String sql = "SELECT * FROM output";
        Cursor cursor = App.getDatabase().rawQuery(sql, null);
        // Column names are available from the cursor even when the table has no rows.
        String[] columnNames = cursor.getColumnNames();
        for (String column : columnNames) {
            // The row with id 0 holds the labels of the columns
            String query = "SELECT * FROM output WHERE id = 0";
            Cursor fieldCursor = App.getDatabase().rawQuery(query, null);
            // When no row with id 0 exists, no field is added for that column.
            while (fieldCursor.moveToNext()) {
                String label = AppUtils.getString(fieldCursor, column);
                // addInputField drops most columns; for example, output_count and sell_price
                // contain none of the upper-case markers, so they get no second field.
                addInputField(label, column);
            }
            fieldCursor.close();
        }

        cursor.close();
    }

    /**
     * Checks run in order: a save already in progress, storage permission, an empty amount, then
     * stock. Only after all pass does it write the output, update the product and save the image.
     */
    void saveNewOutput() {
        if (saving) {
            return;
        }

        if (!AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION)) {
            return;
        }

        if (amountField.getText().toString().length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountField.startAnimation(shake);
            AppUtils.showToast(R.string.amount_of_product_cant_empty);
            return;
        }

        // For example, with a stock of 4 and an amount of 5, the dialog opens with action 0;
        // confirming clears checkStock and calls this method again.
        if (checkStock && AppUtils.getNumber(amountField) > ProductUtils.getStock(productId + "")) {
            showNoStockDialog(0);
            return;
        }

        saving = true;

        // The product's price changes only when the box is ticked and the new price is positive
        // and differs from the current one.
        if (updatePriceCheck.isChecked()) {
            double newPrice = AppUtils.getNumber(priceField);
            double currentPrice = ProductUtils.getPrice(productId + "");
            if (newPrice > 0 && currentPrice != newPrice) {
                ProductUtils.updatePrice(productId + "", newPrice, true);
            }
        }

        ArrayList<KeyValue> values = new ArrayList<>();
        for (OutputFieldBinding binding : fieldBindings) {
            values.add(new KeyValue(binding.columnName + "", AppUtils.getTextValue(binding.view) + ""));
        }
        // The generated id becomes the row's output_id and also names the saved image file.
        String outputUniqueId = OutputLabels.generateId();
        values.add(new KeyValue("output_id", outputUniqueId));
        values.add(new KeyValue("product_id", productId + ""));

        DbWriter.insert("output", values, true);

        // The product's output total grows by the new amount; for example, 10 plus 3 is stored as
        // 13. A zero or negative amount leaves it unchanged.
        double outputAmount = AppUtils.getNumber(amountField);
        if (outputAmount > 0) {
            ArrayList<KeyValue> updates = new ArrayList<>();
            double totalOutput = ProductUtils.getTotalOutput(productId + "");
            updates.add(new KeyValue("output", (outputAmount + totalOutput) + ""));
            DbWriter.update("product", updates, new KeyValue("product_id", productId + ""), false);
        }

        // An image failure only shows a toast; the row and the product total are already written
        // and the activity still finishes.
        try {
            if (photoBitmap != null) {
                AppUtils.saveBitmap(photoBitmap, App.getImageDirectory(), "output_" + outputUniqueId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.logError(AppUtils.getLogTag(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }

        AppUtils.showToast(R.string.new_output_added);
        finish();
    }

    /**
     * Mirrors saveNewOutput, but the stock check uses only the increase over the stored amount,
     * and the row is updated by output_id.
     */
    void saveEditedOutput() {
        if (saving) {
            return;
        }

        if (!AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION)) {
            return;
        }

        if (amountField.getText().toString().length() < 1) {
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountField.startAnimation(shake);
            AppUtils.showToast(R.string.output_amount_cant_empty);
            return;
        }

        // For example, with 3 stored and 5 entered, the difference of 2 is compared with the
        // current stock; lowering the amount gives a negative difference, which never exceeds a
        // non-negative stock.
        if (checkStock && AppUtils.add(AppUtils.getNumber(amountField), -outputCount) > ProductUtils.getStock(productId + "")) {
            showNoStockDialog(1);
            return;
        }

        saving = true;

        if (updatePriceCheck.isChecked()) {
            double newPrice = AppUtils.getNumber(priceField);
            double currentPrice = ProductUtils.getPrice(productId + "");
            if (newPrice > 0 && currentPrice != newPrice) {
                ProductUtils.updatePrice(productId + "", newPrice, true);
            }
        }

        ArrayList<KeyValue> values = new ArrayList<>();
        for (OutputFieldBinding binding : fieldBindings) {
            values.add(new KeyValue(binding.columnName, AppUtils.getTextValue(binding.view) + ""));
        }

        DbWriter.update("output", values, new KeyValue("output_id", outputId + ""), true);

        // The product's output column is recomputed from the new amount, the negated old amount
        // and the current total output.
        double adjustedAmount = AppUtils.adjustStock(AppUtils.getNumber(amountField), -outputCount, ProductUtils.getTotalOutput(productId + ""));
        ArrayList<KeyValue> updates = new ArrayList<>();
        updates.add(new KeyValue("output", adjustedAmount + ""));
        DbWriter.update("product", updates, new KeyValue("product_id", productId + ""), false);

        try {
            if (photoBitmap != null) {
                // The image is written as output_<outputId>.jpg, the key loadOutputForEdit loads
                // from.
                AppUtils.saveBitmap(photoBitmap, App.getImageDirectory(), "output_" + outputId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_in_save_image);
            AppUtils.logError(AppUtils.getLogTag(), e);
        }

        finish();
        AppUtils.showToast(R.string.output_edited);
    }

    /**
     * Adds a field for the last column of the output table unless a binding for it already exists.
     * The cursor is closed on both paths.
     */
    public void addLatestColumnField() {
        String sql = "SELECT * FROM output";
        Cursor cursor = App.getDatabase().rawQuery(sql, null);
        String[] columnNames = cursor.getColumnNames();
        String latestColumn = columnNames[columnNames.length - 1];

        for (OutputFieldBinding binding : fieldBindings) {
            if (binding.columnName.equals(latestColumn)) {
                cursor.close();
                return;
            }
        }

        String query = "SELECT * FROM output WHERE id = 0";
        Cursor fieldCursor = App.getDatabase().rawQuery(query, null);
        // Stays empty when no row with id 0 exists, so the field is added without a label.
        String label = "";
        while (fieldCursor.moveToNext()) {
            label = AppUtils.getString(fieldCursor, latestColumn);
        }
        fieldCursor.close();

        // Still passes through the marker and hidden-field checks in addInputField, so it may add
        // nothing.
        addInputField(label, latestColumn);

        cursor.close();
        AppUtils.applyFonts((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Asks whether to save despite insufficient stock; action 0 repeats saveNewOutput and action 1
     * repeats saveEditedOutput.
     */
    void showNoStockDialog(int action) {
        LayoutInflater inflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View dialogView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        // The dialog is not shown if the activity is already finishing; its views are still filled
        // in below.
        if (!ActivityAddOrEditOutput.this.isFinishing()) {
            dialog.show();
        }

        AppUtils.applyFonts((ViewGroup) dialogView);

        TextView title = dialogView.findViewById(R.id.txtTitle);
        TextView message = dialogView.findViewById(R.id.txtDesc);
        TextView yesButton = dialogView.findViewById(R.id.txtYes);
        TextView noButton = dialogView.findViewById(R.id.txtNo);

        title.setText(getString(R.string.product_no_inventory_title));
        message.setText(getString(R.string.product_no_inventory_desc));
        yesButton.setText(getString(R.string.yes_apply));
        noButton.setText(getString(R.string.no));

        yesButton.setOnClickListener(v -> handleStockChoice(action, dialog, v));
        noButton.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * checkStock is cleared before the save is repeated, so that call skips the stock check.
     * saving is still false because the first call returned before setting it.
     */
    private void handleStockChoice(int action, Dialog dialog, View view) {
        checkStock = false;
        if (action == 0) {
            saveNewOutput();
        } else if (action == 1) {
            saveEditedOutput();
        }
        dialog.dismiss();
    }

    /**
     * Adds one editable row for an extra column and binds it for saving. In edit mode it also
     * loads the column's stored value.
     */
    void addInputField(String label, String column) {
        // Column names are matched case-sensitively against the markers TEXT, PHONE and PRICE; any
        // other column is skipped.
        if (!column.contains("TEXT") && !column.contains("PHONE") && !column.contains("PRICE")) {
            return;
        }

        if (HiddenFields.getAll().contains(column)) {
            return;
        }

        View fieldView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);

        TextView description = fieldView.findViewById(R.id.txtDesc);
        EditText editText = fieldView.findViewById(R.id.edt);
        editText.setSingleLine();

        // Bound before configuration, so the column is saved even if its value is never changed.
        fieldBindings.add(new OutputFieldBinding(editText, column));

        // TEXT is tested first, so a column name containing both TEXT and PRICE gets the plain
        // text settings.
        if (column.contains("TEXT")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (column.contains("PHONE")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (column.contains("PRICE")) {
            editText.setInputType(InputTypes.DECIMAL);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});

            // Price columns get an extra number-formatting tracker in addition to the shared
            // inputHelper attached below.
            ChangeTracker tracker = new ChangeTracker();
            tracker.setFormatNumbers(true);
            hideKeyboard();
            tracker.attach(this, fieldView);
        }

        editText.setHint(label);
        ChangeTracker tracker = inputHelper;
        hideKeyboard();
        tracker.attach(this, fieldView);
        description.setText(label);

        if (editMode) {
            // Runs one query per field against the output row being edited; if the row is missing,
            // the field is left empty.
            String query = "SELECT * FROM output WHERE output_id = " + outputId + ";";
            Cursor cursor = App.getDatabase().rawQuery(query, null);

            String value = "";
            if (cursor.moveToFirst()) {
                value = AppUtils.getString(cursor, column);
            }
            cursor.close();

            // Stored price text is parsed and reformatted so it matches the grouping used by the
            // formatting tracker.
            if (column.contains("PRICE")) {
                double number = AppUtils.parseNumber(value);
                editText.setText(App.getNumberFormat().format(number));
            } else {
                editText.setText(value);
            }
        }

        fieldContainer.addView(fieldView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 reads the camera photo from App.imageDirectory/POST_IMAGE.jpg through the
        // FileProvider authority packageName + ".provider".
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                File imageFile = new File(App.imageDirectory, "POST_IMAGE.jpg");
                Uri sourceUri = FileProvider.getUriForFile(App.getApp(), App.getApp().getApplicationContext().getPackageName() + ".provider", imageFile);
                Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

                UCrop uCropping = UCrop.of(sourceUri, destinationUri);
                uCropping.withAspectRatio(1, 1);
                uCropping.withMaxResultSize(400, 400);

                uCropping.start(this);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("picturePath");
                Uri sourceUri = Uri.fromFile(new File(path));
                Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

                // Both sources are cropped to a square of at most 400×400 into CROP_IMAGE.jpg in
                // the cache directory.
                UCrop uCropping = UCrop.of(sourceUri, destinationUri);
                uCropping.withAspectRatio(1, 1);
                uCropping.withMaxResultSize(400, 400);

                uCropping.start(this);
            }
        } else if (requestCode == 69) {
            if (resultCode == RESULT_OK) {
                Uri resultUri = UCrop.getOutput(data);
                try {
                    // Marks the form as changed before loading the bitmap, so the flag is set even
                    // if loading then fails.
                    ChangeTracker.changed = true;
                    photoBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    productImageView.setImageBitmap(photoBitmap);
                } catch (IOException e) {
                    AppUtils.logError(AppUtils.getLogTag(), e);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img:
                // The image options open only when camera permission is already granted.
                if (AppUtils.hasPermission(ActivityAddOrEditOutput.this, AppUtils.CAMERA_PERMISSION)) {
                    DialogUtils.showImageOptions(this);
                }
                break;
            case R.id.txtRight:
                showOptionsSheet();
                break;
            case R.id.fab:
                // The floating button saves through the method matching the mode read from the
                // intent.
                if (editMode) {
                    saveEditedOutput();
                } else {
                    saveNewOutput();
                }
                break;
        }
    }
}
