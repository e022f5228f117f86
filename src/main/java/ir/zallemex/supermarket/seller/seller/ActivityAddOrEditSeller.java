/*
 * Lets the user add a new seller or edit an existing one, writing the entered values to the seller
 * table through DbWriter. onCreate reads the editMode and seller_id extras. initFields then sets
 * up the fixed inputs and adds one more input for each extra TEXT, PHONE or PRICE column,
 * recording every input with its column name in the static fields list. Saving walks that list to
 * build key/value pairs, so the list's order and contents decide what gets written; a new seller
 * with a previous debt also gets a seller_buy row. A cropped profile photo kept in memory is saved
 * as seller_<id>.jpg after the database write, and the shared ChangeTracker.hasChanges flag
 * decides whether leaving an edit asks to save first.
 */
package ir.zallemex.supermarket.seller.seller;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DatabaseProvider.DbWriter;
import tools.DatabaseProvider.HiddenFields;
import tools.ImageLoader;
import tools.InputTypes;
import tools.KeyValue;
import tools.DialogUtils;
import tools.my_selector.SelectorHelper;

public class ActivityAddOrEditSeller extends BaseActivity implements View.OnClickListener {
    LinearLayout fieldContainer;
    TextView fabText, menuButton;
    /**
     * Every input that gets saved, paired with its column name. Being static, the list is shared
     * by all instances of this activity, so initFields clears it before refilling it.
     */
    static ArrayList<FieldEntry> fields = new ArrayList<>();
    CircleImageView profileImage;
    /**
     * Cropped profile picture from onActivityResult; it stays null until a crop succeeds, and only
     * a non-null photo is written to disk on save.
     */
    Bitmap photo;
    ChangeTracker helper;
    EditText nameEdit, buyEdit, phoneEdit;
    /**
     * Id of the row just inserted by saveNewSeller, read back through SellerUtils.getLastSellerId
     * and used for the debt row and the image file name.
     */
    String newSellerId;

    /**
     * Taken from the "editMode" extra; when true, the fab updates row sellerId instead of
     * inserting, the debt input is hidden, and leaving with unsaved changes asks to save.
     */
    boolean editMode = false;
    /**
     * Set when the add-field dialog is opened, so that the next window focus gain runs
     * addLatestColumn once the dialog has closed.
     */
    boolean pendingSave = false;
    /**
     * Lets onWindowFocusChanged reset the change flag only on the first focus gain.
     */
    boolean firstFocus = true;
    long sellerId = 0;
    /**
     * last_edit_date of the loaded seller, passed to ImageLoader with the seller image name
     * wherever that image is shown.
     */
    long lastEditDate = 0;

    /**
     * Checks permissions before reading extras: a marketer with NO_ACCESS to sellers gets a toast
     * and the activity closes without building any fields. A missing seller_id extra leaves
     * sellerId at 0, which loadSellerData treats as not found.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_or_edit_customer);
        initUi();
        pageTitle = getString(R.string.add_new_seller);
        if (UserSession.isMarketer() && MarketerPermissions.getAccess(MarketerPermissions.SELLERS) == MarketerPermissions.NO_ACCESS) {
            AppUtils.showToast(R.string.no_permission);
            finish();
            return;
        }
        editMode = getIntent().getBooleanExtra("editMode", false);
        sellerId = getIntent().getLongExtra("seller_id", 0);
        if (editMode) {
            pageTitle = getString(R.string.edit_seller);
            fabText.setText(getText(R.string.ic_save));
        }
        // Fields are built here if storage permission is already granted when the screen is
        // created; otherwise they are built when a save is first attempted.
        if (AppUtils.checkPermissions(this, AppUtils.PERMISSIONS_STORAGE)) {
            initFields();
        }
        SelectorHelper.reset();
        AppUtils.applyTypeface((ViewGroup) getWindow().getDecorView());
    } //END_METHOD

    /**
     * Wires the fixed views and click listeners that exist in every mode; the fab label starts as
     * add_user and onCreate switches it to the save icon in edit mode.
     */
    private void initUi() {
        fieldContainer = (LinearLayout) findViewById(R.id.lytAll);
        fabText = (TextView) findViewById(R.id.txtFab);
        menuButton = (TextView) findViewById(R.id.txtRight);
        profileImage = (CircleImageView) findViewById(R.id.img);
        profileImage.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        helper = new ChangeTracker();
        findViewById(R.id.txtCodePost).setVisibility(View.GONE);
        findViewById(R.id.txtRight).setOnClickListener(this);
        fabText.setText(getText(R.string.add_user));
        menuButton.setText(getString(R.string.menu));
        menuButton.setRotation(90);
    }

    /**
     * Order matters here: name is registered first, so fields.get(0) is the name input that both
     * save paths check for emptiness. In edit mode loadSellerData fills the fixed inputs, and
     * loadExtraColumns then appends the dynamic ones after them.
     */
    void initFields() {
        fields.clear();

        //Name:
        String title = getString(R.string.seller_name);
        // Each field row is an included layout holding its own edt and txtDesc, so children are
        // looked up inside the row view rather than on the activity.
        View v = findViewById(R.id.txtName);
        nameEdit = (EditText) v.findViewById(R.id.edt);
        ((TextView) v.findViewById(R.id.txtDesc)).setText(title);
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        nameEdit.setSingleLine();
        nameEdit.setHint(title);
        getActivity();
        helper.track(this, v);
        registerField(nameEdit, "name");
        nameEdit.requestFocus();

        //Bede:
        v = findViewById(R.id.txtAllBuy);
        // The previous-debt input is registered only when adding, so its "buy" value is written
        // only by saveNewSeller and is never part of an update.
        buyEdit = (EditText) v.findViewById(R.id.edt);
        TextView txtDesbuy = (TextView) v.findViewById(R.id.txtDesc);
        buyEdit.setInputType(InputTypes.PRICE);
        if (editMode) {
            v.setVisibility(View.GONE);
        } else {
            registerField(buyEdit, "buy");
            title = getString(R.string.previos_debt);
            buyEdit.setHint(title);
            txtDesbuy.setText(title);
            buyEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
            // A separate tracker with price formatting is used for the debt input instead of the
            // shared helper.
            ChangeTracker tracker = new ChangeTracker();
            tracker.setPriceFormat(true);
            getActivity();
            tracker.track(this, v);
        }

        //Phone:
        title = SellerUtils.phoneLabel;
        // The phone input takes digits only and gets a second button on its row that opens the
        // contact picker.
        v = findViewById(R.id.txtPhone);
        phoneEdit = (EditText) v.findViewById(R.id.edt);
        ((TextView) v.findViewById(R.id.txtDesc)).setText(title);
        phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        phoneEdit.setHint(title);
        getActivity();
        helper.track(this, v);
        registerField(phoneEdit, "phone");

        TextView txtContactList = (TextView) v.findViewById(R.id.txtBtn2);
        txtContactList.setVisibility(View.VISIBLE);
        txtContactList.setText(getText(R.string.contact_list));
        txtContactList.setOnClickListener(view -> {
            // On Android Q and later the contacts permission is checked first; if AppUtils reports
            // it missing, the click does nothing further.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                getActivity();
                if (!AppUtils.checkContactsPermission(this)) return;
            }
            // The pick is limited to contacts with a phone number, and its result comes back to
            // onActivityResult under request code 98. If no app can handle the pick, a toast is
            // shown.
            try {
                Intent in = new Intent(Intent.ACTION_PICK);
                in.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // show contacts that have phone number
                startActivityForResult(in, 98);
            } catch (Exception e) {
                AppUtils.showToast(R.string.handler_not_found);
            }
        });

        //Adress:
        title = SellerUtils.addressLabel;
        v = findViewById(R.id.txtAddress);
        EditText txtAddress = (EditText) v.findViewById(R.id.edt);
        ((TextView) v.findViewById(R.id.txtDesc)).setText(title);
        txtAddress.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        txtAddress.setHint(title);
        getActivity();
        helper.track(this, v);
        registerField(txtAddress, "address");

        //Info:
        title = getString(R.string.more_info);
        v = findViewById(R.id.txtInfo);
        EditText info = (EditText) v.findViewById(R.id.edt);
        ((TextView) v.findViewById(R.id.txtDesc)).setText(title);
        info.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        info.setMaxLines(30);
        info.setHint(title);
        getActivity();
        helper.track(this, v);
        registerField(info, "info");

        // loadExtraColumns runs after loadSellerData because addFieldView reads the seller's
        // stored value itself when in edit mode.
        if (editMode) loadSellerData();
        loadExtraColumns();
    } //END_METHOD

    void showBottomSheet() {
        d.f.a.e.a bottomSheetDialog = new d.f.a.e.a(this);
        View view1 = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView imgFab = (CircleImageView) view1.findViewById(R.id.imgFab);
        TextView txtFab = (TextView) view1.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.user));
        // The seller image is loaded into the view's imgFab using lastEditDate, which is still 0
        // when adding.
        new ImageLoader().load(this, "seller_" + sellerId, imgFab, lastEditDate);

        view1.findViewById(R.id.lyt_add_field).setOnClickListener(view -> {
            // Opening the add-field dialog needs storage permission; pendingSave makes the new
            // column show up in this form after the dialog closes.
            if (AppUtils.checkPermissions(this, AppUtils.PERMISSIONS_STORAGE)) {
                DialogUtils.showAddFieldDialog(ActivityAddOrEditSeller.this, "seller");
                pendingSave = true;
            }
            bottomSheetDialog.dismiss();
        });

        // Opens ActivityEditField for the seller fields.
        view1.findViewById(R.id.lyt_edit).setOnClickListener(view -> {
            ActivityAddOrEditSeller.this.startActivity(new Intent(ActivityAddOrEditSeller.this, ActivityEditField.class));
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.r(2);
        bottomSheetDialog.v(view1);
        bottomSheetDialog.x((int) LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomSheetDialog.s(true);
        bottomSheetDialog.z(new DecelerateInterpolator());
        bottomSheetDialog.D(new DecelerateInterpolator());
        bottomSheetDialog.y(200);
        bottomSheetDialog.C(200);
        bottomSheetDialog.show();

        AppUtils.applyTypeface((ViewGroup) view1);
    } //END_METHOD

    /**
     * Takes every column name of the seller table. For each one it reads the row whose id is 0 and
     * passes that row's value to addFieldView, which uses it as the input's label and hint.
     * addFieldView skips columns whose names lack TEXT, PHONE and PRICE, so fixed columns such as
     * name get no second input. If no row has id 0, no extra inputs are added.
     */
    void loadExtraColumns() {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM seller", null);
        String[] allColumns = cursor.getColumnNames();
        for (String col : allColumns) {
            Cursor c = G.getDatabase().rawQuery("SELECT * FROM seller WHERE id = 0", null);
            while (c.moveToNext()) {
                String value = AppUtils.getCursorString(c, col);
                addFieldView(value, col);
            }
            c.close();
        }
        cursor.close();
    } //END_METHOD

    /**
     * Only edit mode with a pending change shows the save prompt; in add mode back always closes
     * without saving.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            if (ChangeTracker.hasChanges) {
                showSaveDialog();
                return;
            } else {
                super.onBackPressed();
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Yes saves through updateSeller, which also closes the screen; No closes without saving. The
     * dialog is shown only while the activity is not finishing, so a prompt is not raised over a
     * screen that is closing.
     */
    void showSaveDialog() {
        LayoutInflater layoutInflaterAndroid = getLayoutInflater();
        Dialog alertDialogAndroid = new Dialog(this);
        alertDialogAndroid.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialogAndroid.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogAndroid.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = layoutInflaterAndroid.inflate(R.layout.popup, null);
        alertDialogAndroid.setContentView(dialogView);
        alertDialogAndroid.setCanceledOnTouchOutside(true);
        if (!this.isFinishing()) {
            alertDialogAndroid.show();
        }

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) dialogView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) dialogView.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) dialogView.findViewById(R.id.txtNo);
        txtTitle.setText(getText(R.string.save_befor_exis_title));
        txtDesc.setText(getText(R.string.save_befor_exis_desc));

        txtYes.setOnClickListener(view -> {
            alertDialogAndroid.dismiss();
            updateSeller();
        });
        txtNo.setOnClickListener(view -> {
            alertDialogAndroid.dismiss();
            finish();
        });
        AppUtils.applyTypeface((ViewGroup) dialogView);
    } //END_METHOD

    /**
     * Routes clicks from the photo, the menu button and the fab. Picking a photo needs the image
     * permissions first; otherwise the result arrives through onRequestPermissionsResult.
     */
    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.img) {
            if (AppUtils.checkPermissions(this, AppUtils.PERMISSIONS_IMAGE)) {
                DialogUtils.showImagePicker(this);
            }
        } else if (i == R.id.txtRight) {
            showBottomSheet();
        } else if (i == R.id.fab) {
            if (editMode) {
                updateSeller();
            } else {
                saveNewSeller();
            }
        }
    }

    /**
     * Needs storage permission. nameEdit stays null until initFields runs, so this builds the form
     * the first time when onCreate skipped it. An empty name stops the save with a toast; every
     * other field may be empty.
     */
    void saveNewSeller() {
        if (!AppUtils.checkPermissions(this, AppUtils.PERMISSIONS_STORAGE)) return;
        if (nameEdit == null) initFields();
        if (fields.get(0).input.getText().toString().length() < 1) {
            AppUtils.showToast(R.string.seller_name_not_inserted);
            return;
        }
        ArrayList<KeyValue> paramsList = new ArrayList<>();
        // Each registered input becomes one column value. In add mode that includes "buy", so the
        // entered previous debt is also stored on the seller row.
        for (FieldEntry ie : fields) {
            String key = ie.columnName;
            String value = AppUtils.getEditTextValue(ie.input);
            paramsList.add(new KeyValue(key, value));
        }
        DbWriter.insert("seller", paramsList, true);
        newSellerId = SellerUtils.getLastSellerId();

        //Save initial Debt if user inserted:
        if (buyEdit.getText().toString().length() > 0) {
            // A non-empty debt input also adds a seller_buy row linked to the new seller id, with
            // the seller's name, a fixed info text and the current date and time.
            ArrayList<KeyValue> values = new ArrayList<>();
            values.add(new KeyValue("seller_id", "" + newSellerId));
            values.add(new KeyValue("buy", "" + AppUtils.getEditTextValue(buyEdit)));
            values.add(new KeyValue("name", "" + AppUtils.getEditTextValue(nameEdit)));
            values.add(new KeyValue("info", "بدهی قبلی"));
            values.add(new KeyValue("seller_buy_date", "" + AppUtils.getCurrentDate()));
            values.add(new KeyValue("seller_buy_time", "" + AppUtils.getCurrentTime()));
            DbWriter.insert("seller_buy", values, true);
        }
        AppUtils.showToast(R.string.new_seller_added);
        try {
            // finish() only schedules the close, so the photo save below still runs after it.
            ActivityAddOrEditSeller.this.finish();
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_save_seller);
            AppUtils.logError(AppUtils.getLogTag(), e);
        }
        try {
            // The image is named after the new id, matching the "seller_" + id name that
            // ImageLoader reads. A failed write shows a toast, but the seller row is already
            // saved.
            if (photo != null) {
                File saveLocation = G.getImagesDir();
                AppUtils.saveBitmap(photo, saveLocation, "seller_" + newSellerId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_in_save_image);
        }
    } //END_METHOD

    /**
     * Runs after the add-field dialog closes and assumes the newly added column is the last one
     * the seller table reports. If an input for that column is already registered, it stops there,
     * so repeated focus gains add nothing twice. Otherwise it reads that column's label from the
     * id 0 row, empty if there is none, and adds the input through addFieldView, which may still
     * skip it by name.
     */
    public void addLatestColumn() {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM seller", null);
        String[] allColumns = cursor.getColumnNames();
        String newColumn = allColumns[allColumns.length - 1];
        for (FieldEntry ie : fields) {
            if (ie.columnName.equals(newColumn)) {
                cursor.close();
                return;
            }
        }
        String value = "";
        Cursor c = G.getDatabase().rawQuery("SELECT * FROM seller WHERE id = 0", null);
        // If several rows match, the last one's value is kept.
        while (c.moveToNext()) {
            value = AppUtils.getCursorString(c, newColumn);
        }
        c.close();
        addFieldView(value, newColumn);
        cursor.close();
        AppUtils.applyTypeface((ViewGroup) getWindow().getDecorView());
    } //END_METHOD

    /**
     * Code 98 is the contact pick and returns early. Codes 1 and 2 start a square crop, capped at
     * 400 by 400, into CROP_IMAGE.jpg in the cache dir: code 1 from POST_IMAGE.jpg in G.cameraDir,
     * shared through this package's ".provider" FileProvider, and code 2 from the file path in the
     * "picturePath" extra. The crop result becomes photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 98 && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = getContentResolver().query(contactData, projection, null, null, null);
            // The contact's display name overwrites the name input as well as the phone, and
            // SellerUtils.checkPhoneNumber is then called with the picked number.
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                nameEdit.setText("" + name);
                phoneEdit.setText("" + phone);
                getActivity();
                SellerUtils.checkPhoneNumber(ActivityAddOrEditSeller.this, phone);
            } else {
                AppUtils.showToast(R.string.number_not_inserted);
            }
            if (cursor != null) cursor.close();
            return;
        }
        if (requestCode == 1 && resultCode == RESULT_OK) {
            File f = new File(G.cameraDir, "POST_IMAGE.jpg");
            Uri source = FileProvider.getUriForFile(G.getContext(), G.getContext().getApplicationContext().getPackageName() + ".provider", f);
            Uri destination = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop crop = UCrop.of(source, destination);
            crop.withAspectRatio(1, 1);
            crop.withMaxResultSize(400, 400);
            crop.start(ActivityAddOrEditSeller.this);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String picturePath = data.getStringExtra("picturePath");
            Uri destination = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop crop = UCrop.of(Uri.fromFile(new File(picturePath)), destination);
            crop.withAspectRatio(1, 1);
            crop.withMaxResultSize(400, 400);
            crop.start(ActivityAddOrEditSeller.this);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri uri = UCrop.getOutput(data);
            try {
                // Setting the flag before decoding counts a new picture as a change even when
                // nothing was typed. If decoding throws, photo keeps its earlier value.
                ChangeTracker.hasChanges = true;
                photo = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                profileImage.setImageBitmap(photo);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    } //END_METHOD

    /**
     * Same guard steps as saveNewSeller, then updates the row matched by seller_id with all
     * registered inputs; "buy" is not among them in edit mode, so stored debts are untouched.
     */
    void updateSeller() {
        if (!AppUtils.checkPermissions(this, AppUtils.PERMISSIONS_STORAGE)) return;
        if (nameEdit == null) initFields();
        if (fields.get(0).input.getText().toString().length() < 1) {
            AppUtils.showToast(R.string.seller_name_not_inserted);
            return;
        }
        //Update :
        ArrayList<KeyValue> paramsList = new ArrayList<>();
        for (FieldEntry ie : fields) {
            String key = ie.columnName;
            String value = AppUtils.getEditTextValue(ie.input);
            paramsList.add(new KeyValue(key, value));
        }
        DbWriter.update("seller", paramsList, new KeyValue("seller_id", "" + sellerId), true);

        AppUtils.showToast(R.string.seller_edited);
        try {
            ActivityAddOrEditSeller.this.finish();
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_edit_seller);
            AppUtils.logError(AppUtils.getLogTag(), e);
        }
        try {
            if (photo != null) {
                File saveLocation = G.getImagesDir();
                // Overwrites seller_<id>.jpg only when a new photo was cropped in this session.
                AppUtils.saveBitmap(photo, saveLocation, "seller_" + sellerId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_in_save_image);
        }
    } //END_METHOD

    /**
     * Registration order is the order of the key/value pairs written by both save paths.
     */
    void registerField(EditText editText, String columnName) {
        FieldEntry entry = new FieldEntry();
        entry.input = editText;
        entry.columnName = columnName;
        fields.add(entry);
    } //END_METHOD

    /**
     * The column name decides the input kind, checked in the order TEXT, PHONE, PRICE. For
     * example, a name containing both TEXT and PRICE gets a text input limited to 200 characters.
     * Columns in HiddenFields get no input. The value passed in is shown as both label and hint.
     */
    void addFieldView(String value, String columnName) {
        //Only TEXT, PHONE and PRICE columns get an input:
        boolean tooKist1 = columnName.contains("TEXT");
        boolean tooKist2 = columnName.contains("PHONE");
        boolean tooKist3 = columnName.contains("PRICE");
        if (!tooKist1 && !tooKist2 && !tooKist3) return;

        //Exceptional Fields:
        if (HiddenFields.getHiddenColumns().contains(columnName))
            return;

        //Add View:
        LayoutInflater mInflater = getLayoutInflater();
        // The input is registered before it is added to the container, so it is saved even though
        // it is built after the fixed fields.
        View v = mInflater.inflate(R.layout.custom_edit_text, null);
        TextView txtDesc = (TextView) v.findViewById(R.id.txtDesc);
        EditText edt = (EditText) v.findViewById(R.id.edt);
        edt.setSingleLine();
        registerField(edt, columnName);
        if (tooKist1) {
            edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (tooKist2) {
            edt.setInputType(InputType.TYPE_CLASS_NUMBER);
            edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (tooKist3) {
            edt.setInputType(InputTypes.PRICE);
            edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
            ChangeTracker tracker = new ChangeTracker();
            tracker.setPriceFormat(true);
            tracker.track(this, v);
        }
        edt.setHint(value);
        helper.track(this, v);

        txtDesc.setText(value);
        if (editMode) {
            String sellerVa = "";
            // In edit mode each extra input is filled from this seller's stored value, defaulting
            // to empty when no row matches. PRICE values are turned to a double and formatted, so
            // a stored "1500" becomes 1500.0 before G.getNumberFormat() formats it.
            Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM seller WHERE seller_id = " + sellerId + ";", null);
            if (cursor.moveToFirst()) {
                sellerVa = AppUtils.getCursorString(cursor, columnName);
            }
            cursor.close();
            if (columnName.contains("PRICE")) {
                double priceVa = AppUtils.toDouble(sellerVa);
                edt.setText(G.getNumberFormat().format(priceVa));
            } else {
                edt.setText(sellerVa);
            }
        }
        fieldContainer.addView(v);
    }

    /**
     * On the first focus gain the shared change flag is cleared, so only edits made after the
     * screen appears count toward the save prompt. A focus gain with pendingSave set means the
     * add-field dialog has closed, so the new column is added then.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && pendingSave) {
            addLatestColumn();
            pendingSave = false;
        }
        if (hasFocus && firstFocus) {
            ChangeTracker.hasChanges = false;
            firstFocus = false;
        }
    }

    /**
     * The on-screen back button follows the same rule as onBackPressed but is rebound on each
     * resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.txtBack).setOnClickListener(view -> {
            if (editMode) {
                if (ChangeTracker.hasChanges) {
                    showSaveDialog();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        });
    }

    /**
     * Only request code 0 is handled here, and only its first result is checked: a grant opens the
     * image picker, a denial explains that storage is needed for the image.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DialogUtils.showImagePicker(this);
                } else {
                    AppUtils.showToast(R.string.app_need_storage_permition_to_save_image);
                }
            }
        }
    } //END_METHOD

    /**
     * A sellerId of 0 means no seller was passed, so the screen shows a toast and closes. Only
     * rows with remove = 0 are read, and when nothing matches the inputs are filled with empty
     * text. lastEditDate is set here before the image load that uses it.
     */
    void loadSellerData() {
        if (sellerId == 0) {
            AppUtils.showToastText(getString(R.string.seller_not_found));
            finish();
            return;
        }
        String name = "", phone = "", address = "", info = "";
        Cursor cursor = G.getDatabase().rawQuery("select * from seller where remove = 0 AND seller_id = '" + sellerId + "' ;", null);
        while (cursor.moveToNext()) {
            name = AppUtils.getCursorString(cursor, "name");
            phone = AppUtils.getCursorString(cursor, "phone");
            address = AppUtils.getCursorString(cursor, "address");
            AppUtils.getCursorDouble(cursor, "buy");
            info = AppUtils.getCursorString(cursor, "info");
            lastEditDate = AppUtils.getCursorLong(cursor, "last_edit_date");
        }
        cursor.close();
        ImageLoader imageLoader = new ImageLoader();
        getActivity();
        imageLoader.load(this, "seller_" + sellerId, profileImage, lastEditDate);

        EditText edtName = (EditText) findViewById(R.id.txtName).findViewById(R.id.edt);
        edtName.setText("" + name);

        EditText edtPhone = (EditText) findViewById(R.id.txtPhone).findViewById(R.id.edt);
        edtPhone.setText("" + phone);

        EditText edtLocation = (EditText) findViewById(R.id.txtAddress).findViewById(R.id.edt);
        edtLocation.setText("" + address);

        EditText edtInfo = (EditText) findViewById(R.id.txtInfo).findViewById(R.id.edt);
        edtInfo.setText("" + info);
    } //END_METHOD

    /**
     * Links one input to the seller column it is saved to; columnName is also how addLatestColumn
     * detects an input that already exists.
     */
    static class FieldEntry {
        EditText input;
        String columnName;
    } //END_CLASS

} //END_CLASS
