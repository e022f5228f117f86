/*
 * Lets the user record a new stock input for one product or edit an existing one, depending on the
 * editMode extra. onCreate builds fixed fields for photo, product name, amount, price, info, date
 * and time. It then appends one EditText for each extra column of the input table whose name
 * contains TEXT, PHONE or PRICE, and labels each from the row with id 0. Every editable field is
 * registered in inputFields with its column, and both save methods turn that list into the
 * key-value pairs given to DbWriter. Saving also updates the product's total input and, if the
 * checkbox is ticked, its buy price. A cropped photo is held in memory and written to disk only on
 * save.
 */
package ir.zallemex.supermarket.product.input;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.rey.material.widget.CheckBox;
import com.yalantis.ucrop.UCrop;

import d.f.a.e.a;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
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

public class ActivityAddOrEditInput extends BaseActivity implements View.OnClickListener {

    /**
     * Cropped photo from the UCrop result. It stays null until a crop succeeds, and only a
     * non-null value is written to input_<id>.jpg on save.
     */
    Bitmap image;
    CircleImageView imgPicture;
    LinearLayout container;
    ChangeTracker helper;
    /**
     * productId and inputId come from the launching intent and default to 0. In edit mode, an
     * inputId of 0 ends the activity in onCreate.
     */
    long productId = 0, inputId;
    TextView menuButton;
    /**
     * needsRefresh is raised when the add-field dialog is opened from the menu.
     * onWindowFocusChanged uses it to append the newly created column once this window regains
     * focus.
     */
    boolean editMode, needsRefresh;
    String productName;
    EditText productNameEdit, amountEdit, priceEdit, infoEdit;
    MyCustomDateView dateView, timeView;
    /**
     * Quantity stored on the edited record, loaded by loadInputData. It stays 0 for a new input,
     * and saveEditedInput subtracts it so the product total counts only the difference.
     */
    double amount = 0;
    CheckBox updatePriceCheck;
    long lastEditDate = 0;
    /**
     * Every editable view paired with its input column, in creation order: amount, price, info,
     * date, time, then the dynamic columns. Both save methods write exactly these columns.
     */
    ArrayList<InputField> inputFields = new ArrayList<>();
    /**
     * saving turns true once validation passes and is never reset, because the activity then
     * finishes, so a second tap on the save button does nothing. A failed amount check leaves it
     * false so the user can retry.
     */
    boolean saving = false, awaitingPhotoReset = false;


    private void updateDateText(int selectedYear, String selectedMonth, String selectedDay) {
        if (selectedMonth != null) {
            dateView.setText(selectedMonth);
        }
    }

    private void updateTimeText(int selectedYear, String selectedMonth, String selectedDay) {
        if (selectedMonth != null) {
            timeView.setText(selectedDay);
        }
    }

    /**
     * Opens the add-field dialog for the input table only when the required permissions are
     * granted. needsRefresh is set only in that case, so focus returning later adds the new
     * column.
     */
    private void onAddFieldClick(a mBottomSheetDialog, View v) {
        if (AppUtils.checkPermissions(getActivity(), AppUtils.REQUIRED_PERMISSIONS)) {
            DialogUtils.showAddField(getActivity(), "input");
            needsRefresh = true;
        }
        mBottomSheetDialog.dismiss();
    }

    /**
     * Opens the field editor screen from the menu.
     */
    private void onEditFieldClick(a mBottomSheetDialog, View v) {
        startActivity(new Intent(getActivity(), ActivityEditField.class));
        mBottomSheetDialog.dismiss();
    }

    /**
     * Saves the edited record in a fixed order: optional product price update, the input row
     * itself, the product's input total, then the photo. An empty amount shakes the field and
     * shows a toast without saving anything.
     */
    void saveEditedInput() {
        if (saving) {
            return;
        }
        if (!AppUtils.checkPermissions(this, AppUtils.REQUIRED_PERMISSIONS)) {
            return;
        }
        ArrayList<KeyValue> keyValueList;
        if ((amountEdit.getText().toString().length() < 1)) {
            Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountEdit.startAnimation(anim1);
            AppUtils.showToast(R.string.amount_of_product_cant_empty);
        } else {
            saving = true;
            // The product's buy price changes only when the box is ticked, the typed price is
            // positive, and it differs from the stored price. For example, a stored 1000 and a
            // typed 1200 updates the price, while a typed 0 is ignored.
            if (updatePriceCheck.isChecked()) {
                double price = AppUtils.getDouble(priceEdit);
                double defPrice = ProductUtils.getBuyPrice("" + productId);
                if (price > 0 && defPrice != price) {
                    ProductUtils.updateBuyPrice("" + productId, price, true);
                }
            }
            keyValueList = new ArrayList<>();
            // Each registered view's current value is read as text under its column name, so the
            // dynamic columns are saved together with the fixed ones.
            for (InputField inputField : inputFields) {
                keyValueList.add(new KeyValue(inputField.column, "" + AppUtils.getFieldValue(inputField.view)));
            }

            DbWriter.update("input", keyValueList, new KeyValue("input_id", "" + inputId), true);

            // stock = total inputs + new amount - previous amount
            double totalInputCount = ProductUtils.getInputCount("" + productId);

            ArrayList<KeyValue> keyValue2 = new ArrayList<>();
            keyValue2.add(new KeyValue("input", "" + AppUtils.add(totalInputCount, AppUtils.getDouble(amountEdit), -amount)));
            DbWriter.update("product", keyValue2, new KeyValue("product_id", "" + productId), false);
            try {
                // The photo file is named by the existing inputId, so a new crop is stored under
                // the same name as the record's current image. A failure here only shows a toast;
                // the database changes above are kept.
                if (image != null) {
                    String fileName = "input_" + inputId + ".jpg";
                    AppUtils.saveBitmap(image, G.getImageFolder(), fileName);
                }
            } catch (Exception e) {
                AppUtils.showToast(R.string.error_in_save_image);
                AppUtils.logError(AppUtils.getLogTag(), e);
            }

            AppUtils.showToast(R.string.input_edited);
            finish();
        }

    }

    /**
     * Called after the add-field dialog closes. The last column of the input table is taken as the
     * new one and appended only if no registered field already uses it. addInputField may still
     * skip it if its name lacks TEXT, PHONE or PRICE, or if the column is hidden.
     */
    public void addLatestColumn() {
        final Cursor c = G.getDatabase().rawQuery("SELECT * FROM input", null);
        String[] columnNames = c.getColumnNames();
        c.close();

        // Only the column list is needed, so the cursor is closed right after reading the names.
        String latestColumnName = columnNames[columnNames.length - 1];
        boolean included = false;
        for (int i = 0; i < inputFields.size(); i++) {
            InputField inputField = inputFields.get(i);
            if (inputField.column.equals(latestColumnName)) {
                included = true;
                break;
            }
        }
        if (!included) {
            String tag = "";
            // The row with id 0 holds the display labels for each column. If that row is missing,
            // the tag stays empty and the field is added without a label.
            final Cursor c2 = G.getDatabase().rawQuery("SELECT * FROM input WHERE id = 0", null);
            while (c2.moveToNext()) {
                tag = AppUtils.getCursorString(c2, latestColumnName);
            }
            c2.close();
            addInputField(tag, latestColumnName);
            // The font is applied again so the newly inflated view matches the rest of the screen.
            AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
        }
    }

    /**
     * Builds one extra field for a dynamic column, with tag as its hint and label. The checks are
     * case-sensitive, so lowercase fixed columns such as input, buy_price and info never pass and
     * are not duplicated. For example, a column named note_TEXT gets a 200-character text field.
     */
    void addInputField(String tag, String column) {
        if (!column.contains("TEXT") && !column.contains("PHONE") && !column.contains("PRICE")) {
            return;
        }
        if (HiddenFields.getColumns().contains(column)) {
            return;
        }
        TextView tw;
        EditText editText;
        View lyt = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        tw = lyt.findViewById(R.id.txtDesc);
        editText = lyt.findViewById(R.id.edt);
        editText.setSingleLine();
        // The field is registered before its type is set, so it is saved even though the rest of
        // the setup comes later.
        inputFields.add(new InputField(editText, column));
        if (column.contains("TEXT")) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(200);
            editText.setFilters(filters);
        } else if (column.contains("PHONE")) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght));
            editText.setFilters(filters);
        } else if (column.contains("PRICE")) {
            editText.setInputType(InputTypes.PRICE);
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght));
            editText.setFilters(filters);
            // PRICE columns get their own ChangeTracker marked as a price field on top of the
            // shared helper bound below.
            ChangeTracker price = new ChangeTracker();
            price.setPriceField(true);
            price.bind(getActivity(), lyt);
        }
        editText.setHint(tag);
        helper.bind(getActivity(), lyt);
        tw.setText(tag);
        // In edit mode, the record's row is read once for each column. PRICE values are parsed and
        // reformatted with the app's number format, and other columns are shown as stored.
        if (editMode) {
            String value = "";
            final Cursor c1 = G.getDatabase().rawQuery("SELECT * FROM input WHERE input_id = " + inputId + ";", null);
            if (c1.moveToFirst()) {
                value = AppUtils.getCursorString(c1, column);
            }
            c1.close();
            if (column.contains("PRICE")) {
                double p = AppUtils.parseDouble(value);
                editText.setText(G.getNumberFormat().format(p));
            } else {
                editText.setText(value);
            }
        }

        container.addView(lyt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 reads a fixed POST_IMAGE.jpg file in the image folder through the FileProvider
        // authority packageName + ".provider". Request 2 reads the file path from the picturePath
        // extra. Both are sent to UCrop for a square crop of at most 400 by 400 pixels, written to
        // CROP_IMAGE.jpg in the cache folder.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            File pictureFile = new File(G.imageFolder, "POST_IMAGE.jpg");
            Uri sourceBitmapUri = FileProvider.getUriForFile(G.getContext(), G.getContext().getApplicationContext().getPackageName() + ".provider", pictureFile);
            Uri destBitmapUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(sourceBitmapUri, destBitmapUri);
            uCrop.withAspectRatio(1F, 1F);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(ActivityAddOrEditInput.this);
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            String pictureFileStr = data.getStringExtra("picturePath");
            File pictureFile = new File(pictureFileStr);
            Uri sourceBitmapUri = Uri.fromFile(pictureFile);
            Uri destBitmapUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop uCrop = UCrop.of(sourceBitmapUri, destBitmapUri);
            uCrop.withAspectRatio(1F, 1F);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(ActivityAddOrEditInput.this);
        } else if (requestCode == 69 && resultCode == Activity.RESULT_OK) {
            Uri imageUri = UCrop.getOutput(data);
            Bitmap bitmap_img = null;
            try {
                // The shared changed flag is raised before decoding, so it stays set even if
                // reading the bitmap throws.
                ChangeTracker.changed = true;
                bitmap_img = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                image = (Bitmap) bitmap_img;
                imgPicture.setImageBitmap(bitmap_img);
                Log.i("dsfsdfsd", "bitmap_img = " + bitmap_img);
            } catch (IOException e) {
                Log.i("dsfsdfsd", "e = " + e.getMessage());
                AppUtils.logError(AppUtils.getLogTag(), e);
            }

        }
    }

    @Override
    public void onClick(View v) {
        // The photo view asks for image permissions before the picker opens. The floating button
        // saves in the mode chosen at creation, and the title-bar text opens the menu.
        switch (v.getId()) {
            case R.id.img:
                if (AppUtils.checkPermissions(this, AppUtils.IMAGE_PERMISSIONS)) {
                    DialogUtils.showImagePicker(ActivityAddOrEditInput.this);
                }
                break;
            case R.id.fab:
                if (editMode) {
                    saveEditedInput();
                } else {
                    saveNewInput();
                }
                break;
            case R.id.txtRight:
                showMenu();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_inventory);
        // Intent extras decide the mode and the record. In edit mode, a missing input_id finishes
        // the activity before any view is built.
        editMode = getIntent().getBooleanExtra("editMode", false);
        productId = getIntent().getLongExtra("product_id", (long) 0);
        inputId = getIntent().getLongExtra("input_id", (long) 0);
        productName = getIntent().getStringExtra("product_name");
        String tag;
        if (editMode) {
            pageTitle = getString(R.string.edit_input);
            if (inputId == 0) {
                finish();
                AppUtils.showToast(R.string.input_not_found);
                return;
            }
        } else {
            pageTitle = getString(R.string.insert_new_input);
        }
        // A marketer whose level is DENIED for the current action is sent back at once. The
        // product list's needsRefresh is cleared so that list is not reloaded for a screen that
        // did nothing. In every other case the flag is set true below.
        if (UserSession.isMarketer()) {
            if (editMode) {
                int permission = MarketerPermissions.getLevel(MarketerPermissions.EDIT_INPUT);
                if (permission == MarketerPermissions.DENIED) {
                    AppUtils.showToast(R.string.no_permission);
                    ActivityListProduct.needsRefresh = false;
                    finish();
                    return;
                }
            } else {
                if (UserSession.isMarketer()) {
                    int permission = MarketerPermissions.getLevel(MarketerPermissions.ADD_INPUT);
                    if (permission == MarketerPermissions.DENIED) {
                        AppUtils.showToast(R.string.no_permission);
                        ActivityListProduct.needsRefresh = false;
                        finish();
                        return;
                    }
                }

            }
        }
        ActivityListProduct.needsRefresh = true;


        new PersianCalendar();

        container = findViewById(R.id.lytAll);

        menuButton = findViewById(R.id.txtRight);
        menuButton.setText(getString(R.string.menu));
        menuButton.setRotation(90f);
        menuButton.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

        // One shared ChangeTracker is bound to the amount, info and dynamic fields. The price
        // field gets its own tracker marked as a price field.
        ChangeTracker helper = new ChangeTracker();
        helper.setPriceField(false);
        this.helper = helper;

        View view;
        TextView hint;
        view = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        imgPicture = view.findViewById(R.id.img);
        imgPicture.setOnClickListener(this);
        hint = view.findViewById(R.id.txtImg);
        hint.setText(getString(R.string.ic_camera));
        container.addView(view);

        tag = InputLabels.productNameLabel;
        view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        productNameEdit = view.findViewById(R.id.edt);
        TextView tw = view.findViewById(R.id.txtDesc);
        TextView clearbuton = view.findViewById(R.id.txtClear);
        clearbuton.setVisibility(View.GONE);
        productNameEdit.setHint(tag);
        productNameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        tw.setText(tag);
        // The product name is shown read-only. It is not added to inputFields, so it is never
        // written to the input row.
        productNameEdit.setEnabled(false);
        productNameEdit.setText("" + productName);
        container.addView(view);

        tag = getString(R.string.amount_of_input);
        view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        amountEdit = view.findViewById(R.id.edt);
        TextView td = view.findViewById(R.id.txtDesc);
        amountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        amountEdit.setInputType(InputTypes.NUMBER);
        amountEdit.setHint(tag);
        td.setText(tag);
        helper.bind(this, view);
        // The amount field maps to the input column, which is the quantity that both save methods
        // also use to adjust the product total.
        inputFields.add(new InputField(amountEdit, "input"));
        container.addView(view);

        tag = InputLabels.pricePrefix + getString(R.string.price_of_each2);
        view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        priceEdit = view.findViewById(R.id.edt);
        td = view.findViewById(R.id.txtDesc);
        priceEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        priceEdit.setInputType(InputTypes.PRICE);
        priceEdit.setHint(tag);
        td.setText(tag);
        ChangeTracker ht = new ChangeTracker();
        ht.setPriceField(true);
        ht.bind(this, view);
        inputFields.add(new InputField(priceEdit, "buy_price"));
        container.addView(view);
        // A new input starts with the product's current buy price when that price is positive. In
        // edit mode, loadInputData fills the stored price instead.
        if (!editMode) {
            double valufe1 = ProductUtils.getBuyPrice("" + productId);
            if (valufe1 > 0) {
                priceEdit.setText(G.getNumberFormat().format(valufe1));
            }
        }
        // The _10sdp dimension is converted from pixels to dp units, and that number is passed to
        // setMargins for the checkbox's left, top and right margins.
        float mr = (getResources().getDimension(R.dimen._10sdp) / getResources().getDisplayMetrics().density);
        int margin = (int) mr;
        updatePriceCheck = new CheckBox(ActivityAddOrEditInput.this);
        updatePriceCheck.setTypeface(G.typeface);
        updatePriceCheck.applyStyle(R.style.checkBox);
        updatePriceCheck.setText(R.string.update_product_price);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(margin, margin, margin, 0);
        updatePriceCheck.setLayoutParams(params);
        container.addView(updatePriceCheck);
        updatePriceCheck.setVisibility(View.GONE);
        // The product's price is captured once here. The watcher compares every edit against it
        // and shows the update checkbox only for a positive, different price. For example, with a
        // stored 1000, typing 1200 shows the box and typing 1000 or clearing the field hides it.
        double originalPrice = ProductUtils.getBuyPrice("" + productId);
        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (AppUtils.getDouble(priceEdit) > 0) {
                    if (originalPrice != AppUtils.getDouble(priceEdit)) {
                        updatePriceCheck.setVisibility(View.VISIBLE);
                    } else {
                        updatePriceCheck.setVisibility(View.GONE);
                    }
                } else {
                    updatePriceCheck.setVisibility(View.GONE);
                }

            }
        });

        tag = InputLabels.infoLabel;
        view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        infoEdit = view.findViewById(R.id.edt);
        td = view.findViewById(R.id.txtDesc);
        infoEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        infoEdit.setHint(tag);
        td.setText(tag);
        helper.bind(this, view);
        inputFields.add(new InputField(infoEdit, "info"));
        container.addView(view);
        //date view
        dateView = new MyCustomDateView(this);
        dateView.setHintAndDescText(getString(R.string.inpute_date));
        dateView.setShowTime(false);
        dateView.setTimeLabel(AppUtils.getTimeLabel());
        dateView.setDateSelectedListener((year, month, day) -> updateDateText(year, month, day));
        dateView.setText_color(ContextCompat.getColor(this, R.color.textDark));
        dateView.setText(AppUtils.getCurrentDate());
        dateView.refresh();
        // The date and time views register their inner TextView, so the saved value is whatever
        // text they currently show, starting with the current date and time.
        inputFields.add(new InputField(dateView.getTextView(), "input_date"));
        container.addView(dateView);
        //time view
        timeView = new MyCustomDateView(this);
        timeView.setHintAndDescText(getString(R.string.input_time));
        timeView.setShowDate(false);
        timeView.setTimeLabel(AppUtils.getTimeLabel());
        timeView.setDateSelectedListener((year, month, day) -> updateTimeText(year, month, day));
        timeView.setText_color(ContextCompat.getColor(this, R.color.textDark));
        timeView.setText(AppUtils.getCurrentTime());
        timeView.refresh();
        inputFields.add(new InputField(timeView.getTextView(), "input_time"));
        container.addView(timeView);

        final TextView titleBottom = findViewById(R.id.txtTitleBottom);

        // One watcher is shared by the amount and price fields, so editing either one recomputes
        // the footer total. For example, 3 × 2,500 shows 7,500 followed by the currency name.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                double price = AppUtils.getDouble(priceEdit);
                double amount = AppUtils.getDouble(amountEdit);
                double sum = price * amount;
                String title = getString(R.string.sum) + " : " + G.getNumberFormat().format(sum) + " " + G.getCurrencyName();
                titleBottom.setText(title);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        };

        amountEdit.addTextChangedListener(textWatcher);
        priceEdit.addTextChangedListener(textWatcher);

        // Stored values are loaded before the dynamic columns are added. addInputField reads its
        // own values from the database for those columns.
        if (editMode) {
            loadInputData();
        }
        addAllColumnFields();
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // needsRefresh is cleared after one use, so the new column is appended only once for each
        // add-field action.
        if (hasFocus && needsRefresh) {
            addLatestColumn();
            needsRefresh = false;
        }
        if (hasFocus && awaitingPhotoReset) {
            ChangeTracker.changed = false;
            awaitingPhotoReset = false;
        }
    }

    /**
     * Loads the edited record, skipping rows whose remove flag is set. If no row matches, every
     * field keeps its default of 0 or an empty string, and amount stays 0.
     */
    void loadInputData() {
        if (inputId == 0) {
            AppUtils.showToast(R.string.customer_not_found);
            finish();
            return;
        }
        final Cursor c = G.getDatabase().rawQuery("select * from input where remove = 0 AND input_id = '" + inputId + "' ;", null);
        double input_count = 0, buy_price = 0;
        String info = "", input_date = "", input_time = "", seller_buy_id = "";

        while (c.moveToNext()) {
            input_count = AppUtils.getCursorDouble(c, "input");
            amount = input_count;
            buy_price = AppUtils.getCursorDouble(c, "buy_price");
            info = AppUtils.getCursorString(c, "info");
            input_date = AppUtils.getCursorString(c, "input_date");
            input_time = AppUtils.getCursorString(c, "input_time");
            seller_buy_id = AppUtils.getCursorString(c, "seller_buy_id");
            this.lastEditDate = AppUtils.getCursorLong(c, "last_edit_date");
        }
        c.close();
        ImageLoader imageLoader = new ImageLoader();
        // The record's photo is loaded under the key input_<id>, with lastEditDate passed along to
        // ImageLoader.
        imageLoader.load(getActivity(), "input_" + inputId, imgPicture, this.lastEditDate);
        // Inputs linked to a seller purchase, meaning a non-empty seller_buy_id other than "0",
        // cannot be edited here. A message is shown and the activity finishes before the fields
        // are filled.
        if (seller_buy_id != null && seller_buy_id.length() > 0 && !seller_buy_id.equals("0")) {
            AppUtils.showMessage(getString(R.string.input_edit_3), Toast.LENGTH_LONG);
            finish();
            return;
        }
        this.amountEdit.setText("" + G.getNumberFormat().format(input_count));
        this.priceEdit.setText("" + G.getNumberFormat().format(buy_price));
        this.infoEdit.setText("" + info);
        this.dateView.setText("" + input_date);
        this.timeView.setText("" + input_time);
    }

    /**
     * Builds the menu from bottom_sheet_add_customer with the record's photo at the top. The two
     * rows route to onAddFieldClick and onEditFieldClick, and each handler receives the same
     * mBottomSheetDialog instance.
     */
    void showMenu() {
        final a mBottomSheetDialog = new a(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView fab = sheetView.findViewById(R.id.imgFab);
        TextView txtFab = sheetView.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.ic_input));
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.load(getActivity(), "input_" + inputId, fab, lastEditDate);
        sheetView.findViewById(R.id.lyt_add_field).setOnClickListener(v ->
                onAddFieldClick(mBottomSheetDialog, v));
        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(v ->
                onEditFieldClick(mBottomSheetDialog, v));
        mBottomSheetDialog.r(2);
        mBottomSheetDialog.v(sheetView);
        mBottomSheetDialog.x(LinearLayout.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.s(true);
        mBottomSheetDialog.z(new DecelerateInterpolator());
        mBottomSheetDialog.D(new DecelerateInterpolator());
        mBottomSheetDialog.y(200);
        mBottomSheetDialog.C(200);
        mBottomSheetDialog.show();
        AppUtils.applyFont((ViewGroup) sheetView);
    }

    /**
     * Adds a field for every column of the input table, once for each row with id 0. A column
     * therefore gets a field only when that label row exists, and addInputField filters the
     * columns further.
     */
    void addAllColumnFields() {
        final Cursor c = G.getDatabase().rawQuery("SELECT * FROM input", null);
        String[] columnNames = c.getColumnNames();

        for (String columnName : columnNames) {
            final Cursor c1 = G.getDatabase().rawQuery("SELECT * FROM input WHERE id = 0", null);
            while (c1.moveToNext()) {
                String tag = AppUtils.getCursorString(c1, columnName);
                addInputField(tag, columnName);
            }
            c1.close();

        }
        c.close();
    }

    /**
     * Same validation and price rule as the edit path, but it inserts a new row with product_id
     * added and raises the product's input total by the typed amount. For example, an amount of 5
     * with a stored total of 20 stores 25.
     */
    void saveNewInput() {
        if (saving) {
            return;
        }
        if (!AppUtils.checkPermissions(this, AppUtils.REQUIRED_PERMISSIONS)) {
            return;
        }
        ArrayList<KeyValue> keyValueList;
        KeyValue keyValue;
        if ((amountEdit.getText().toString().length() < 1)) {
            Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.shake);
            amountEdit.startAnimation(anim1);
            AppUtils.showToast(R.string.amount_of_product_cant_empty);
        } else {
            saving = true;
            if (updatePriceCheck.isChecked()) {
                double price = AppUtils.getDouble(priceEdit);
                double defPrice = ProductUtils.getBuyPrice("" + productId);
                if (price > 0 && defPrice != price) {
                    ProductUtils.updateBuyPrice("" + productId, price, true);
                }
            }
            keyValueList = new ArrayList<>();
            for (InputField inputField : inputFields) {
                keyValue = new KeyValue(inputField.column, "" + AppUtils.getFieldValue(inputField.view));
                keyValueList.add(keyValue);
            }
            keyValueList.add(new KeyValue("product_id", "" + productId));
            DbWriter.insert("input", keyValueList, true);

            double totalInputCount = AppUtils.getDouble(amountEdit);
            // A zero or unparsable amount inserts the row but leaves the product total unchanged.
            if (totalInputCount > 0) {
                ArrayList<KeyValue> keyValue2 = new ArrayList<>();
                totalInputCount += ProductUtils.getInputCount("" + productId);
                keyValue2.add(new KeyValue("input", "" + (double) totalInputCount));
                DbWriter.update("product", keyValue2, new KeyValue("product_id", "" + productId), false);
            }

            // The id is read only after the insert, and its value names the photo file
            // input_<id>.jpg.
            String newInputId = InputLabels.getLastInputId();
            try {
                if (image != null) {
                    String fileName = "input_" + newInputId + ".jpg";
                    AppUtils.saveBitmap(image, G.getImageFolder(), fileName);
                }
            } catch (Exception e) {
                AppUtils.logError(AppUtils.getLogTag(), e);
                AppUtils.showToast(R.string.error_in_save_image);
            }

            AppUtils.showToast(R.string.new_input_inserted);
            finish();
        }
    }


    /**
     * Pairs an on-screen view with the input column its text is saved to.
     */
    static class InputField {
        TextView view;
        String column;

        InputField(TextView v, String c) {
            view = v;
            column = c;
        }
    }

}
