/*
 * Builds the screen for adding a new customer or editing an existing one, and writes the entered
 * values to the `customer` table. `onCreate` reads the mode and id from the intent, checks
 * marketer access, then has `setupFields` wire the built-in inputs. Custom inputs are added for
 * extra table columns. Each input is recorded in the static `fields` list together with its column
 * name. Saving walks that list in order to build the column/value pairs. A cropped photo arrives
 * through `onActivityResult` and is held in `bitmap` until a save writes it as
 * `customer_<id>.jpg`. The static `ChangeTracker.changed` flag decides whether leaving edit mode
 * prompts to save first.
 */
package ir.zallemex.supermarket.customer.customer;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.rey.material.widget.CheckBox;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.customer.buy.ActivityAddOrEditCustomerBuy;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import tools.BaseActivity;
import tools.ChangeTracker;
import tools.InputTypes;
import tools.my_selector.SelectorHelper;
import tools.AppUtils;
import tools.DatabaseProvider.DbWriter;
import tools.DatabaseProvider.HiddenFields;
import tools.KeyValue;
import tools.ImageLoader;
import tools.DialogUtils;

/**
 * One activity serves both add and edit mode; `editMode` from the intent selects the branch taken
 * by saving, back navigation and field setup.
 */
public class ActivityAddOrEditCustomer extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the camera result handled in `onActivityResult`; the cropped image is taken
     * from the `picturePath` extra.
     */
    private static final int REQUEST_CAMERA = 2;
    private CircleImageView img;
    private EditText edtAllBuy;
    /**
     * Cropped photo chosen in this session; it stays null when no photo was picked, and both save
     * paths then skip writing an image file.
     */
    private Bitmap bitmap;
    /**
     * Request code passed to the contact picker and matched again in `onActivityResult`.
     */
    private int READ_CONTACT = 98;
    private TextView txtRight;
    private CheckBox chkAfterSave;
    /**
     * Database `customer_id` of the record being edited; it stays 0 in add mode, and
     * `loadCustomer` treats 0 as not found.
     */
    private long customerId = 0;
    private boolean editMode = false;
    /**
     * Read from the loaded row and passed to `ImageLoader` along with the image name.
     */
    private long lastEditDate;
    /**
     * Set after the add-field dialog opens, so the next window focus gain appends the newest table
     * column as an input.
     */
    private boolean isAddCustomField;
    /**
     * Shared tracker that watches the built-in inputs and the custom inputs; it is created in
     * `onCreate` before `setupFields` runs.
     */
    ChangeTracker change;
    private EditText txtPhone;
    /**
     * Id of the customer just inserted, read back with `getLastCustomerId`; it links the
     * opening-debt row and names the saved photo.
     */
    private String customerIdTemp;

    /**
     * Asks whether to save edits before leaving; Yes runs the normal update path and No closes
     * without writing.
     */
    private void showSaveBeforExitDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(1);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View v = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
            // Showing a dialog on an activity that is already finishing is skipped here; the
            // listeners below are still attached.
            if(!isFinishing()) {
                dialog.show();
            }

        final TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        final TextView txtDesc = (TextView) v.findViewById(R.id.txtDesc);
        final TextView btnYes = (TextView) v.findViewById(R.id.txtYes);
        final TextView btnNo = (TextView) v.findViewById(R.id.txtNo);
        txtTitle.setText(getText(R.string.save_befor_exis_title));
        txtDesc.setText(getText(R.string.save_befor_exis_desc));

        // If `updateCustomer` stops early (no storage permission or empty name), the dialog is
        // already gone and the activity stays open.
        btnYes.setOnClickListener(v1 -> onSaveDialogYes(dialog, v1));

        btnNo.setOnClickListener(v12 -> onSaveDialogNo(dialog, v12));
        AppUtils.applyFont((ViewGroup) v);
    }

    /**
     * Dismisses first, so a validation toast from `updateCustomer` shows without the dialog over
     * it.
     */
    private void onSaveDialogYes(Dialog dialog, View v1) {
        dialog.dismiss();
        updateCustomer();
    }

    /**
     * Discards unsaved edits by closing the activity.
     */
    private void onSaveDialogNo(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * System back only prompts in edit mode when the shared change flag is set; add mode always
     * leaves directly.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            if (ChangeTracker.changed) {
                showSaveBeforExitDialog();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

    private EditText edtPhone;
    private EditText edtAddress;
    private EditText edtInfo;
    private EditText edtCodePost;
    private EditText edtName;

    /**
     * Wires the five built-in inputs, plus the debt input in add mode, and registers each with its
     * column. In edit mode it then fills them from the database, and finally appends custom
     * columns. `fields` is cleared first, so the list reflects only this screen's inputs.
     */
    private void setupFields() {

        // Because `fields` is static, clearing it drops entries left from an earlier instance of
        // this activity.
        fields.clear();

        String nameTxt = getString(R.string.customer_name);
        View layout = findViewById(R.id.txtName);
        edtName = ((EditText) layout.findViewById(R.id.edt));
        ((TextView) layout.findViewById(R.id.txtDesc)).setText(nameTxt);
        edtName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        edtName.setSingleLine();
        edtName.setHint(nameTxt);
        getActivity();
        change.watch(this, layout);

        // Name is registered first; both save methods rely on `fields.get(0)` being the name input
        // to check that it is not empty.
        registerField(edtName, "name");

        String allBuyTxt = getString(R.string.previos_debt);
        layout = findViewById(R.id.txtAllBuy);
        edtAllBuy = ((EditText) layout.findViewById(R.id.edt));
        TextView txtAllBuy = (TextView) layout.findViewById(R.id.txtDesc);
        edtAllBuy.setInputType(InputTypes.PRICE);

        // The previous-debt input only exists for new customers; in edit mode it is hidden and not
        // registered, so updates never write a `buy` value.
        if (editMode) {
            layout.setVisibility(View.GONE);
        } else {
            registerField(edtAllBuy, "buy");
            edtAllBuy.setHint(allBuyTxt);
            txtAllBuy.setText(allBuyTxt);
            edtAllBuy.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
            // The debt input is watched by its own tracker in price mode rather than by the shared
            // `change` tracker.
            ChangeTracker change = new ChangeTracker();
            change.setPriceMode(true);
            getActivity();
            change.watch(this, layout);
        }

        // Phone, address and postcode labels come from static strings on `CustomerUtils` instead
        // of resources.
        String phoneTxt = CustomerUtils.phoneTitle;
        layout = findViewById(R.id.txtPhone);
        edtPhone = ((EditText) layout.findViewById(R.id.edt));
        ((TextView) layout.findViewById(R.id.txtDesc)).setText(phoneTxt);
        edtPhone.setInputType(InputType.TYPE_CLASS_NUMBER);
        edtPhone.setHint(phoneTxt);
        getActivity();
        change.watch(this, layout);
        edtPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        registerField(edtPhone, "phone");

        TextView txtBtn2 = (TextView) layout.findViewById(R.id.txtBtn2);
        txtBtn2.setVisibility(View.VISIBLE);
        txtBtn2.setText(getText(R.string.contact_list));

        // The phone row's second button opens the contact picker, whose result fills the name and
        // phone inputs.
        txtBtn2.setOnClickListener(v -> onContactListClick(v));

        String addressTxt = CustomerUtils.addressTitle;
        layout = findViewById(R.id.txtAddress);
        edtAddress = ((EditText) layout.findViewById(R.id.edt));
        ((TextView) layout.findViewById(R.id.txtDesc)).setText(addressTxt);
        edtAddress.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        edtAddress.setMaxLines(30);
        //can multi line
        edtAddress.setHint(addressTxt);
        getActivity();
        change.watch(this, layout);
        registerField(edtAddress, "address");

        String codePostTxt = CustomerUtils.codePostTitle;
        layout = findViewById(R.id.txtCodePost);
        edtCodePost = ((EditText) layout.findViewById(R.id.edt));
        TextView txtCodePost = (TextView) layout.findViewById(R.id.txtDesc);
        edtCodePost.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtCodePost.setText(codePostTxt);
        edtCodePost.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        edtCodePost.setHint(codePostTxt);
        getActivity();
        change.watch(this, layout);
        registerField(edtCodePost, "code_post");

        String infoTxt = getString(R.string.more_info);
        layout = findViewById(R.id.txtInfo);
        edtInfo = ((EditText) layout.findViewById(R.id.edt));
        ((TextView) layout.findViewById(R.id.txtDesc)).setText(infoTxt);
        edtInfo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        edtInfo.setMaxLines(30);
        //can multi line
        edtInfo.setHint(infoTxt);
        getActivity();
        change.watch(this, layout);
        registerField(edtInfo, "info");

        // Built-in values are loaded before the custom fields are added; `addCustomField` loads
        // its own value per column in edit mode.
        if (editMode)
            loadCustomer();

        loadCustomFields();

        // Touch-mode focusability lets the name input take focus right away; `onResume` requests
        // focus again each time.
        edtName.setFocusableInTouchMode(true);
        edtName.requestFocus();

    }

    /**
     * Opens the system picker for phone entries. On Android 10 and later it returns early when
     * `hasContactsPermission` reports false. A missing handler app shows a toast instead of
     * crashing.
     */
    private void onContactListClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getActivity();
            if (!AppUtils.hasContactsPermission(this)){
                return;
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            // This MIME type makes the picker return a single phone-number row, which
            // `onActivityResult` queries for name, number and photo URI.
            intent.setType("vnd.android.cursor.dir/phone_v2");
            startActivityForResult(intent, READ_CONTACT);
        } catch (Exception e) {
            AppUtils.showToast(R.string.handler_not_found);
        }
    }

    /**
     * On-screen back button; it applies the same edit-mode/change-flag rule as `onBackPressed`,
     * but calls `finish` directly.
     */
    private void onBackClick(View v) {
        if (editMode) {
            if (ChangeTracker.changed) {
                showSaveBeforExitDialog();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Highlights the help view once and stores `help_spotlight` as false, so
     * `onWindowFocusChanged` stops scheduling it.
     */
    private void showHelpSpotlight() {
        String copyFaGuideAccountPageTitle;
        String copyFaGuideAccountPageDesc;
        copyFaGuideAccountPageTitle = getText(R.string.user_help_title).toString();
        copyFaGuideAccountPageDesc = getText(R.string.user_help_desc).toString();
        ArrayList<AppUtils.SpotlightItem> list = new ArrayList<>();
        list.add(new AppUtils.SpotlightItem(findViewById(R.id.txtHelp), copyFaGuideAccountPageTitle, copyFaGuideAccountPageDesc));
        AppUtils.showSpotlight(this, list);
        G.getPreferences().edit().putBoolean("help_spotlight", false).apply();
    }

    /**
     * Opens the add-field dialog only with storage permission. The sheet is dismissed either way.
     */
    private void onAddFieldClick(d.f.a.e.a mBottomSheetDialog, View v1) {
        getActivity();
        if (AppUtils.checkPermissions(this, AppUtils.STORAGE_PERMISSIONS)) {
            getActivity();
            DialogUtils.showAddField(this, "customer");
            // the new column is added as a field once the window regains focus
            isAddCustomField = true;
        }
        mBottomSheetDialog.dismiss();
    }

    /**
     * Edit-field screen is started from the menu sheet; custom inputs already on this screen are
     * not rebuilt when it returns.
     */
    private void onEditFieldClick(d.f.a.e.a mBottomSheetDialog, View view) {
        getActivity();
        startActivity(new Intent(this, ActivityEditField.class));
        mBottomSheetDialog.dismiss();
    }

    /**
     * For every column of `customer`, reads the row with `id = 0` and passes that column's value
     * as the label to `addCustomField`. That row acts as the source of custom field labels. When
     * no such row exists, no custom inputs are added. `addCustomField` itself drops columns whose
     * names lack TEXT, PHONE or PRICE, and hidden ones.
     */
    private void loadCustomFields() {
        String loadTableDescTxt = "SELECT * FROM customer";
        Cursor cursor = G.getDatabase().rawQuery(loadTableDescTxt, null);

        for (String columnName : cursor.getColumnNames()) {

            // The label query is rerun once per column; each run yields the same row, read at a
            // different column.
            String txt = "SELECT * FROM customer WHERE id = 0";
            Cursor c = G.getDatabase().rawQuery(txt, null);
            while (c.moveToNext()) {
                addCustomField(AppUtils.getCursorString(c, columnName), columnName);
            }
            c.close();

        }

        cursor.close();
    }

    /**
     * Menu sheet opened from the rotated menu text, offering add-field and edit-field actions. Its
     * header image is the stored photo for `customerId`, so in add mode it looks for
     * `customer_0.jpg`.
     */
    void showPhotoSheet() {
        final d.f.a.e.a mBottomSheetDialog = new d.f.a.e.a(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView imgFab = (CircleImageView) sheetView.findViewById(R.id.imgFab);
        TextView txtFab = (TextView) sheetView.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.user));

        // Same file naming as the save methods: image directory plus `customer_` plus the id plus
        // `.jpg`.
        String path = G.getImageDirectory() + "customer_" + customerId + ".jpg";
        File file = new File(path);
        if (file.exists()) {
            imgFab.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            imgFab.setImageBitmap(null);
        }

        View lyt_add_field = sheetView.findViewById(R.id.lyt_add_field);
        View lyt_edit = sheetView.findViewById(R.id.lyt_edit);

        lyt_add_field.setOnClickListener(v1 -> onAddFieldClick(mBottomSheetDialog, v1));

        lyt_edit.setOnClickListener(v12 -> onEditFieldClick(mBottomSheetDialog, v12));

        mBottomSheetDialog.r(2);
        mBottomSheetDialog.v(sheetView);
        mBottomSheetDialog.x(ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.s(true);
        mBottomSheetDialog.z(new DecelerateInterpolator());
        mBottomSheetDialog.D(new DecelerateInterpolator());
        mBottomSheetDialog.y(200);
        mBottomSheetDialog.C(200);
        mBottomSheetDialog.show();
        AppUtils.applyFont((ViewGroup) sheetView);
    }

    /**
     * Inserts a new customer from every registered input, then optionally records the opening
     * debt, saves the photo, and may open the purchase screen. It stops early without storage
     * permission or when the name is empty.
     */
    private void saveNewCustomer() {
        if (!AppUtils.checkPermissions(this, AppUtils.STORAGE_PERMISSIONS)) {
            return;
        }

        // Relies on `setupFields` registering the name input at index 0.
        if (fields.get(0).editText.getText().toString().length() < 1) {
            AppUtils.showToast(R.string.customer_name_not_inserted);
            return;
        }

        ArrayList<KeyValue> list = new ArrayList<>();

        // Order of the pairs follows registration order: built-in columns first, then custom
        // columns as they were added.
        for (FieldEntry pair : fields) {
            String key = pair.columnName;
            String value = AppUtils.getEditTextValue(pair.editText);
            list.add(new KeyValue(key, value));
        }

        // In add mode the debt input is registered under `buy`, so its text is part of this insert
        // as well as the purchase row below.
        DbWriter.insert("customer", list, true);

        // The new id is read back as the last customer id after the insert, not returned by the
        // insert call.
        customerIdTemp = CustomerUtils.getLastCustomerId();

        // A non-empty debt creates a `customer_buy` row stamped with the current date and time,
        // labelled with the previous-debt text.
        if (edtAllBuy.getText().toString().length() > 0) {

            ArrayList<KeyValue> columns = new ArrayList<>();


            columns.add(new KeyValue("customer_id", customerIdTemp + ""));
            // Uses the numeric reading of the price input, so formatting added for display is not
            // stored in this row.
            columns.add(new KeyValue("buy", AppUtils.getEditTextNumber(edtAllBuy) + ""));
            columns.add(new KeyValue("name", AppUtils.getEditTextValue(edtName) + ""));
            columns.add(new KeyValue("customer_buy_date", AppUtils.getDate() + ""));
            columns.add(new KeyValue("customer_buy_time", AppUtils.getTime() + ""));
            columns.add(new KeyValue("info", getString(R.string.customer_last_debt) + ""));

            DbWriter.insert("customer_buy", columns, true);

        }

        AppUtils.showToast(R.string.new_customer_added);
        // `finish` only marks the activity to close, so the image save and the purchase screen
        // launch below still run.
        try {
            finish();
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_add_new_customer);
            AppUtils.logError(AppUtils.getLogTag(), e);
        }

        // The photo is stored under the new id, so a later edit of this customer reads and
        // overwrites the same file.
        try {
            if (bitmap != null)
                AppUtils.saveBitmap(bitmap, G.getImageDirectory(), "customer_" + customerIdTemp + ".jpg");
        } catch (Exception e) {
            AppUtils.logError(AppUtils.getLogTag(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }

        // When the checkbox is ticked, the purchase screen opens for the newest customer with its
        // name looked up from the database.
        if (chkAfterSave.isChecked()) {

            // The id is read again as the last inserted customer and parsed to a long for the
            // intent extra.
            long cId = AppUtils.parseLong(CustomerUtils.getLastCustomerId());
            getActivity();
            final Intent intent = new Intent(this, ActivityAddOrEditCustomerBuy.class);
            intent.putExtra("customer_name", CustomerUtils.getCustomerName(cId));
            intent.putExtra("customer_id", cId);

            startActivity(intent);
        }

    }

    /**
     * Appends an input for the newest column of `customer` after the add-field dialog. It does
     * nothing when that column is already registered. The label comes from the `id = 0` row and is
     * empty when that row is missing. Fonts are reapplied because the new view was inflated after
     * `onCreate` styled the window.
     */
    public void addLastColumnField() {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM customer", null);
        String[] cols = cursor.getColumnNames();
        // The newest column is assumed to be the last one the query reports.
        String columnName = cols[cols.length - 1];
        for (FieldEntry field : fields) {
            if (field.columnName.equals(columnName)) {
                cursor.close();
                return;
            }
        }

        // Of the rows matched, the last one read supplies the label.
        String txt = "SELECT * FROM customer WHERE id = 0";
        Cursor c = G.getDatabase().rawQuery(txt, null);
        String value = "";
        while (c.moveToNext()) {
            value = AppUtils.getCursorString(c, columnName);
        }
        c.close();

        // The filters in `addCustomField` still apply, so a column without TEXT, PHONE or PRICE in
        // its name gets no input even here.
        addCustomField(value, columnName);
        cursor.close();
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Writes every registered input back to the row matching `customerId`, saves a newly chosen
     * photo, then closes. The permission and empty-name checks return early and keep the screen
     * open.
     */
    private void updateCustomer() {
        if (!AppUtils.checkPermissions(this, AppUtils.STORAGE_PERMISSIONS)) {
            return;
        }


        if (fields.get(0).editText.getText().toString().length() < 1) {
            AppUtils.showToast(R.string.customer_name_not_inserted);
            return;
        }

        ArrayList<KeyValue> list = new ArrayList<>();
        for (FieldEntry pair : fields) {
            list.add(new KeyValue(pair.columnName, "" + AppUtils.getEditTextValue(pair.editText)));
        }

        // Keyed by `customer_id`, the same column `loadCustomer` and `addCustomField` read by.
        DbWriter.update("customer", list, new KeyValue("customer_id", "" + customerId), true);

        try {
            // The file is only replaced when a new photo was cropped in this session.
            if (bitmap != null) {
                AppUtils.saveBitmap(bitmap, G.getImageDirectory(), "customer_" + customerId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_in_save_image);
        }


        // Success is reported even when the image save above failed.
        AppUtils.showToast(R.string.customer_edited);
        finish();

    }

    /**
     * Pairs an input with the database column it is saved to.
     */
    static class FieldEntry {
        EditText editText;
        String columnName;
    }

    /**
     * Appends to the shared list; registration order is the column order used by both save
     * methods.
     */
    void registerField(EditText editText, String columnName) {
        FieldEntry entry = new FieldEntry();
        entry.editText = editText;
        entry.columnName = columnName;
        fields.add(entry);
    }

    /**
     * Single listener for the save button, the menu text and the photo; other ids fall through
     * with no action.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.fab:

                if (editMode) {
                    updateCustomer();
                } else {
                    saveNewCustomer();
                }

                break;
            case R.id.txtRight:

                showPhotoSheet();

                break;
            case R.id.img:
                // The picker only opens once `checkPermissions` reports the image permissions as
                // held.
                if (AppUtils.checkPermissions(this, AppUtils.IMAGE_PERMISSIONS)) {
                    DialogUtils.showImagePicker(this);
                }
                break;


        }
    }

    /**
     * Adds the "go to purchase after save" checkbox at the end of the container, before
     * `setupFields` adds the inputs. Margins use the dimension divided by screen density; for
     * example, 30 px at density 3.0 gives 10.
     */
    void addGoToBuyCheckBox() {
        float d = getResources().getDimension(R.dimen._10sdp);
        getActivity();
        // The cast truncates, so 31.5 / 3.0 becomes 10 rather than 10.5.
        int px = (int) (d / getResources().getDisplayMetrics().density);

        chkAfterSave = new CheckBox(this);
        chkAfterSave.setTypeface(G.typeface);
        chkAfterSave.b(R.style.checkBox);
        chkAfterSave.setText(R.string.after_save_customer_goto_buy_page);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.setMargins(px, px, px, 0);
        chkAfterSave.setLayoutParams(params);
        // `saveNewCustomer` reads this checkbox, so it must exist in add mode; it is only created
        // when `onCreate` also runs `setupFields`.
        container.addView(chkAfterSave);

    }

    private TextView txtFab;
    private LinearLayout container;

    /**
     * Static, so the list outlives each instance; `setupFields` clears it before refilling.
     */
    private static ArrayList<FieldEntry> fields = new ArrayList<>();

    /**
     * Reads mode, id and name from the intent, applies marketer permissions, and builds the form
     * only when storage permission is held. Without it, neither the inputs nor the checkbox are
     * set up.
     */
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_or_edit_customer);

        container = (LinearLayout) findViewById(R.id.lytAll);

        txtFab = ((TextView) findViewById(R.id.txtFab));
        TextView txtTitle = ((TextView) findViewById(R.id.txtTitleBottom));
        txtRight = ((TextView) findViewById(R.id.txtRight));
        img = (CircleImageView) findViewById(R.id.img);

        img.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        change = new ChangeTracker();
        findViewById(R.id.txtRight).setOnClickListener(this);

        txtFab.setText(getText(R.string.add_user));
        txtRight.setText(getString(R.string.menu));
        txtRight.setRotation(90);

        pageTitle = getString(R.string.add_new_customer);
        // Missing extras give add mode and id 0.
        editMode = getIntent().getBooleanExtra("editMode", false);
        customerId = getIntent().getLongExtra("customer_id", 0);
        String customerName = getIntent().getStringExtra("customer_name");

        if (editMode) {
            pageTitle = getString(R.string.edit_customer);
            txtFab.setText(getText(R.string.ic_save));
        }

        // A marketer without the edit or add right for the current mode is sent back.
        // `shouldRefresh` is cleared, so the list screen does not reload for a screen that saved
        // nothing.
        if (UserSession.isMarketer()) {
            if (editMode){
                if (MarketerPermissions.getAccess(MarketerPermissions.EDIT_CUSTOMER) == MarketerPermissions.NO_ACCESS){
                    AppUtils.showToast(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }
            }else {
                if (MarketerPermissions.getAccess(MarketerPermissions.ADD_CUSTOMER) == MarketerPermissions.NO_ACCESS){
                    AppUtils.showToast(R.string.no_permission);
                    ActivityCustomerList.shouldRefresh = false;
                    finish();
                    return;
                }
            }
        }
        // The checkbox is added before the fields so it ends up first in the container among the
        // added views.
        if (AppUtils.checkPermissions(this, AppUtils.STORAGE_PERMISSIONS)) {
            if (!editMode) {
                addGoToBuyCheckBox();
            }
            setupFields();
        }
        // Shared selector state is reset each time the screen opens.
        SelectorHelper.reset();

        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * For request code 0, a grant opens the image picker straight away; a denial explains that
     * storage access is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DialogUtils.showImagePicker(this);
            } else {
                AppUtils.showToast(R.string.app_need_storage_permition_to_save_image);
            }
        }

    }

    /**
     * Rebinds the back button and returns focus to the name input whenever the screen comes back;
     * the null check covers the case where `setupFields` never ran.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Back routing goes through `onBackClick`, which applies the unsaved-changes prompt.
        findViewById(R.id.txtBack).setOnClickListener(view -> onBackClick(view));
        if (edtName != null) {
            edtName.requestFocus();
        }
    }

    /**
     * Handles three focus-driven jobs. It adds a column created in the add-field dialog, clears
     * the change flag on first focus, and schedules the one-time help spotlight.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after the add-field dialog closes, so the new column is present when
        // `addLastColumnField` queries the table.
        if (hasFocus && isAddCustomField) {
            addLastColumnField();
            isAddCustomField = false;
        }
        // The flag is cleared only on the first focus gain, so only changes after the window first
        // gains focus make back navigation prompt.
        if (hasFocus && isFirstOnWindowFocusChanged) {
            ChangeTracker.changed = false;
            isFirstOnWindowFocusChanged = false;
        }

        // The spotlight runs 300 ms after preparation; `showHelpSpotlight` sets the preference to
        // false so later focus changes skip it.
        if (G.getPreferences().getBoolean("help_spotlight", true)) {
            AppUtils.prepareSpotlight(this);
            new Handler().postDelayed(() -> showHelpSpotlight(), 300);
        }


    }

    /**
     * Starts true so the reset above happens once per activity instance.
     */
    private boolean isFirstOnWindowFocusChanged = true;

    /**
     * Creates an input for a custom column whose name contains TEXT, PHONE or PRICE and is not
     * hidden. The name picks the input type and length limit. In edit mode the current value is
     * loaded from the customer row. Names matching several markers use the first match in the
     * order TEXT, PHONE, PRICE.
     */
    void addCustomField(String hint_label, String key) {

        // Any other column, including the built-in ones like `name` or `phone` in lower case, is
        // skipped here, so it cannot be registered twice.
        if (!key.contains("TEXT") && !key.contains("PHONE") && !key.contains("PRICE"))
            return;

        // Columns listed as hidden get no input and so are never written by the save methods.
        if (HiddenFields.getHiddenColumns().contains(key))
            return;

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.custom_edit_text, null);

        final TextView txtDesc = (TextView) layout.findViewById(R.id.txtDesc);
        final EditText edt = (EditText) layout.findViewById(R.id.edt);
        edt.setSingleLine();
        // Registered before its value is set; the entry is saved even if its text stays empty.
        registerField(edt, key);

        if (key.contains("TEXT")) {
            edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (key.contains("PHONE")) {
            edt.setInputType(InputType.TYPE_CLASS_NUMBER);
            edt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (key.contains("PRICE")) {
            edt.setInputType(InputTypes.PRICE);
            edt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
            // Price inputs get an extra price-mode tracker on top of the shared tracker attached
            // below.
            ChangeTracker change = new ChangeTracker();
            change.setPriceMode(true);
            getActivity();
            change.watch(this, layout);
        }

        edt.setHint(hint_label);
        getActivity();
        // Every custom input is also watched by the shared tracker, so edits to it count toward
        // the unsaved-changes prompt.
        change.watch(this, layout);
        txtDesc.setText(hint_label);

        // The row is queried once per custom column; a missing row leaves the input empty.
        if (editMode) {
            String select = "SELECT * FROM customer WHERE customer_id = " + customerId + ";";
            Cursor c = G.getDatabase().rawQuery(select, null);
            String value = "";
            if (c.moveToFirst()) {
                value = AppUtils.getCursorString(c, key);
            }
            c.close();
            // Stored prices are parsed and reformatted for display.
            if (key.contains("PRICE")) {
                edt.setText(G.getPriceFormat().format(AppUtils.parseDouble(value)));
            } else {
                edt.setText(value);
            }
        }
        // Added at the end of the container, after the built-in inputs, in the order the columns
        // were processed.
        container.addView(layout);
    }

    /**
     * Fills the built-in inputs and the photo from the stored row. An id of 0 shows "not found"
     * and closes the screen. If no row matches, the inputs are set to empty text.
     */
    void loadCustomer() {
        // Id 0 is what `onCreate` uses when the intent carries no `customer_id`.
        if (customerId == 0) {
            AppUtils.showToast(R.string.customer_not_found);
            finish();
            return;
        }


        Cursor cursor = G.getDatabase().rawQuery("select * from customer where customer_id = '" + customerId + "' ;", null);
        String name = "";
        String phone = "";
        String address = "";
        String codePost = "";
        String info = "";
        // If several rows matched, the values of the last one win.
        while (cursor.moveToNext()) {

            name = AppUtils.getCursorString(cursor, "name");
            phone = AppUtils.getCursorString(cursor, "phone");
            address = AppUtils.getCursorString(cursor, "address");
            codePost = AppUtils.getCursorString(cursor, "code_post");
            info = AppUtils.getCursorString(cursor, "info");
            lastEditDate = AppUtils.getCursorLong(cursor, "last_edit_date");

        }

        cursor.close();

        ImageLoader imagePersenter = new ImageLoader();
        getActivity();
        // The loader gets the same `customer_` plus id name the save methods use.
        imagePersenter.loadImage(this, "customer_" + customerId, img, lastEditDate);

        ((EditText) findViewById(R.id.txtName).findViewById(R.id.edt)).setText("" + name);
        ((EditText) findViewById(R.id.txtPhone).findViewById(R.id.edt)).setText("" + phone);
        ((EditText) findViewById(R.id.txtAddress).findViewById(R.id.edt)).setText("" + address);
        ((EditText) findViewById(R.id.txtCodePost).findViewById(R.id.edt)).setText("" + codePost);
        ((EditText) findViewById(R.id.txtInfo).findViewById(R.id.edt)).setText("" + info);

    }

    /**
     * Handles the contact pick plus a chain of image steps. A gallery or camera image is first
     * cropped to a square of at most 400 by 400. The cropped result is then decoded into `bitmap`
     * and shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A picked contact fills the name and phone inputs. The photo URI is read but not used
        // further here.
        if (requestCode == READ_CONTACT && resultCode == RESULT_OK) {

            String name = "";
            String phone = "";
            String photo_uri = "";
            Uri contactData = imageReturnedIntent.getData();
            String[] projection = {ContactsContract.CommonDataKinds.Phone.PHOTO_URI, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor c = getContentResolver().query(contactData, projection, null, null, null);
            // An empty or null cursor means no number was returned, which shows a toast instead of
            // filling inputs.
            if (c != null && c.moveToFirst()) {

                name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                photo_uri = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                phone = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                edtName.setText("" + name);
                edtPhone.setText("" + phone);

                getActivity();
                // The picked number is checked with `CustomerUtils.checkPhone`.
                CustomerUtils.checkPhone(this, phone);

            } else {

                AppUtils.showToast(R.string.number_not_inserted);

            }

            if (c != null) {
                c.close();
            }

        } else if (requestCode == 1 && resultCode == RESULT_OK) {

            // This branch crops a fixed file in the app image folder, exposed through the app's
            // FileProvider authority ending in `.provider`.
            File cropped = new File(G.imageFolder, "POST_IMAGE.jpg");
            Uri path = FileProvider.getUriForFile(G.getAppContext(), G.getAppContext().getApplicationContext().getPackageName() + ".provider", cropped);
            File croppedOut = new File(getCacheDir(), "CROP_IMAGE.jpg");
            Uri resultUri = Uri.fromFile(croppedOut);

            // The crop output goes to a fixed cache file, overwritten on each crop.
            UCrop uCrop = UCrop.of(path, resultUri);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);

        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {

            // The camera screen returns the path of its file in the `picturePath` extra; it is
            // cropped with the same settings as the gallery path.
            String path = imageReturnedIntent.getStringExtra("picturePath");

            Uri resourceUri = Uri.fromFile(new File(path));
            File croppedOut = new File(getCacheDir(), "CROP_IMAGE.jpg");
            Uri resultUri = Uri.fromFile(croppedOut);

            UCrop uCrop = UCrop.of(resourceUri, resultUri);
            uCrop.withAspectRatio(1, 1);
            uCrop.withMaxResultSize(400, 400);
            uCrop.start(this);
        } else if (requestCode == 69 && resultCode == RESULT_OK) {
            // Reads the cropped file URI from the crop result.
            Uri resultUri = UCrop.getOutput(imageReturnedIntent);

            try {
                // The flag is set before decoding, so a new photo alone makes back navigation in
                // edit mode prompt to save.
                ChangeTracker.changed = true;
                // The decoded image is held until a save writes it; leaving without saving
                // discards it.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                img.setImageBitmap(bitmap);
            } catch (IOException e) {
                AppUtils.logError(AppUtils.getLogTag(), e);
            }

        }
    }
}
