/*
 * Records a new customer payment or edits an existing one, along with any cheques, a receipt
 * photo, a fund or account deposit and extra user-defined columns. onCreate reads the intent
 * extras and checks marketer access. initViews then builds the fixed inputs and pairs each one
 * with a customer_pay column in fieldRows; in edit mode loadPay fills them, and addExtraFields
 * appends the extra columns. The floating button calls addPay or updatePay, which write every
 * registered pair plus the cheque ids, then adjust the customer's paid total, the deposit row and
 * the fund_acc balance. payValue, the cheques list and the static ChangeTracker.changed flag are
 * read across these steps.
 */
package ir.zallemex.supermarket.customer.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.customer.ActivityCustomerList;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.fund_acc.deposit.DepositDetailActivity;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DatabaseProvider.DbWriter;
import tools.DatabaseProvider.HiddenFields;
import tools.ImageLoader;
import tools.InputTypes;
import tools.KeyValue;
import tools.AppUtils;
import tools.DialogUtils;
import tools.Prefs;
import tools.custom_views.MyCustomDateView;
import tools.custom_views.MyCustomFlexView;
import tools.custom_views.MyCustomTextView;
import tools.my_selector.FundAccountSelector;

public class ActivityAddOrEditCustomerPay extends BaseActivity implements View.OnClickListener {
    /**
     * Container that addDynamicField appends extra column rows to, below the fixed inputs.
     */
    LinearLayout fieldsContainer;
    /**
     * Shared tracker attached to the method and info inputs; its static changed flag decides
     * whether leaving edit mode asks to save.
     */
    ChangeTracker fieldHelper;
    long customerId = 0;
    /**
     * In edit mode the row being edited; in add mode addPay overwrites it with the new row's id
     * after the insert.
     */
    long payId = 0;
    String customerName = "";
    boolean editMode;
    TextView menuButton;
    TextView fabText;
    CircleImageView photo;
    TextView totalText;
    /**
     * Amount as loaded by loadPay. updatePay subtracts it so customer and fund totals move only by
     * the difference between the old and new amounts.
     */
    double payValue = 0.0;
    /**
     * Set when the add-field dialog is opened; onWindowFocusChanged clears it after adding the new
     * column.
     */
    boolean awaitingFieldReturn = false;
    /**
     * Lets onWindowFocusChanged clear ChangeTracker.changed once, after setup has filled the
     * inputs, so only later edits make back navigation prompt to save.
     */
    boolean firstFocus = true;
    /**
     * Ordered view/column pairs; each pair becomes one column value in the insert or update, and
     * addExtraFields uses the keys to skip columns already shown.
     */
    ArrayList<PayField> fieldRows;
    /**
     * Request code passed to startActivityForResult in addCheque and matched in onActivityResult.
     */
    int chequeRequestCode = 478;
    EditText payAmount;
    /**
     * Ids of the cheques attached to this payment; attachCheque keeps it free of duplicates, and
     * saving stores it as "id#id#".
     */
    ArrayList<Long> cheques;
    MyCustomTextView fundView;
    /**
     * Fund or account that the cash part of the payment is deposited to.
     */
    long fundId = 0;
    MyCustomDateView dateView;
    MyCustomDateView timeView;
    /**
     * Cropped receipt bitmap; it is written to disk only when the payment is saved.
     */
    Bitmap receiptImage;
    /**
     * Passed to ImageLoader with the receipt name, taken from the row's last_edit_date.
     */
    long lastEditDate = 0;
    /**
     * Purchase linked to this payment; when above 0, updatePay writes the new amount into that
     * customer_buy row.
     */
    long customerBuyId = 0;
    PersianCalendar calendar;
    long savedFundId = 0;
    MyCustomFlexView chequeView;
    /**
     * Set when a cheque is opened for editing so that onResume rebuilds the cheque chips with
     * their current amounts.
     */
    boolean reloadCheques;

    /**
     * fieldRows is created here so registerField can add to it during initViews.
     */
    public ActivityAddOrEditCustomerPay() {
        fieldRows = new ArrayList<>();
    }

    /**
     * Opens the fund/account selector under the "fund_acc" key; the chosen id is passed to
     * selectFund.
     */
    private void showFundPicker(View view) {
        FundAccountSelector selector = new FundAccountSelector();
        getActivity();
        selector.show(this, "fund_acc");
        selector.setOnSelectListener(id -> selectFund(id));
    }

    /**
     * Stores the chosen id and shows its name, with a description that depends on whether
     * FundUtils reports it as a fund or as an account.
     */
    private void selectFund(long id) {
        this.fundId = id;
        this.fundView.setText(FundUtils.getName(id));

        if (FundUtils.getType(id) == FundUtils.TYPE_FUND) {
            this.fundView.setDescText(getString(R.string.deposit_to_fund));
        } else {
            this.fundView.setDescText(getString(R.string.deposit_to_account));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Title and button icon are chosen first; the activity may still close below if the
        // customer id or the marketer's access is missing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_add_edit_pay);

        fabText = findViewById(R.id.txtFab);

        fieldHelper = new ChangeTracker();
        customerId = getIntent().getLongExtra("customer_id", 0);
        customerName = getIntent().getStringExtra("customer_name");
        editMode = getIntent().getBooleanExtra("editMode", false);
        payId = getIntent().getLongExtra("customer_pay_id", 0);

        cheques = new ArrayList<>();

        if (editMode) {
            pageTitle = getString(R.string.customer_pay_edit);
            fabText.setText(getText(R.string.ic_save));
        } else {
            pageTitle = getString(R.string.new_customer_pay);
            fabText.setText(getText(R.string.bank_card));
        }

        // A customer id of 0 (extra absent) means there is no customer to pay against, so the
        // screen closes before any view is wired.
        if (customerId == 0) {
            AppUtils.showToast(R.string.customer_not_found);
            finish();
            return;
        }

        // Marketers need EDIT_CUSTOMER_PAY access to edit and ADD_CUSTOMER_PAY access to add;
        // non-marketers skip both checks.
        if (UserSession.isMarketer()) {
            if (editMode) {
                if (MarketerPermissions.getAccess(MarketerPermissions.EDIT_CUSTOMER_PAY) == MarketerPermissions.DENIED) {
                    AppUtils.showToast(R.string.no_permission);
                    // Nothing was written, so the customer list is told not to reload.
                    ActivityCustomerList.needsRefresh = false;
                    finish();
                    return;
                }
            } else {
                if (MarketerPermissions.getAccess(MarketerPermissions.ADD_CUSTOMER_PAY) == MarketerPermissions.DENIED) {
                    AppUtils.showToast(R.string.no_permission);
                    ActivityCustomerList.needsRefresh = false;
                    finish();
                    return;
                }
            }
        }

        // Views are looked up only after the checks above, so a rejected open never binds
        // listeners.
        fieldsContainer = (LinearLayout) findViewById(R.id.lytAll);
        totalText = (TextView) findViewById(R.id.txtTitleBottom);
        photo = (CircleImageView) findViewById(R.id.img);
        photo.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

        calendar = new PersianCalendar();
        calendar.setTimeZone(TimeZone.getDefault());

        menuButton = (TextView) findViewById(R.id.txtRight);
        menuButton.setRotation(90);
        menuButton.setText(getString(R.string.menu));
        menuButton.setOnClickListener(this);

        // initViews runs before applyFont so that the font also reaches the dynamic field rows it
        // inflates.
        initViews();
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Each fixed input is a layout with txtDesc as label, edt as input and txtClear as clear
     * button. Customer id and name are read-only and registered only in add mode, so updatePay
     * never rewrites those two columns. In edit mode loadPay runs before addExtraFields, which
     * then offers customer_id and name to addDynamicField; that method drops them because neither
     * name contains TEXT, PHONE or PRICE.
     */
    void initViews() {
        TextView desc;

        View idViewId = findViewById(R.id.edtId);
        idViewId.findViewById(R.id.txtClear).setVisibility(View.GONE);
        desc = idViewId.findViewById(R.id.txtDesc);
        EditText idEdit = idViewId.findViewById(R.id.edt);
        idEdit.setEnabled(false);
        idEdit.setText("" + customerId);
        desc.setText(getString(R.string.customer_code));

        if (!editMode)
            registerField(idEdit, "customer_id");

        // Focus goes to the disabled id row so no editable input takes focus on open.
        idViewId.requestFocus();

        View edtName = findViewById(R.id.edtName);
        edtName.findViewById(R.id.txtClear).setVisibility(View.GONE);
        desc = edtName.findViewById(R.id.txtDesc);
        EditText name = edtName.findViewById(R.id.edt);
        name.setEnabled(false);
        name.setText("" + customerName);
        desc.setText(R.string.customer_name);

        if (!editMode)
            registerField(name, "name");

        String strPay = getString(R.string.pay_amount) + " (" + G.getCurrency() + ")";
        View edtPay = findViewById(R.id.edtPay);
        desc = edtPay.findViewById(R.id.txtDesc);
        payAmount = edtPay.findViewById(R.id.edt);
        payAmount.setInputType(InputTypes.PRICE);
        payAmount.setHint(strPay);
        // The maximum length comes from the edt_price_max_lenght integer resource.
        payAmount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        desc.setText(strPay);

        // A separate tracker in price mode handles the amount input; fieldHelper covers only the
        // method and info inputs.
        ChangeTracker priceHelper = new ChangeTracker();
        priceHelper.setPriceMode(true);
        getActivity();
        priceHelper.attach(this, edtPay);

        registerField(payAmount, "pay");

        chequeView = findViewById(R.id.edtCheque);
        chequeView.setHintAndDescText(getString(R.string.recived_cheques));
        chequeView.setClearBtnVisibility(false);
        // The add button on the cheque list opens the cheque form for this customer.
        chequeView.findViewById(R.id.lytAdd).setOnClickListener(v -> addCheque(v));

        String strPayMethod = getString(R.string.pay_method);
        View edtMethod = findViewById(R.id.edtMethod);
        desc = edtMethod.findViewById(R.id.txtDesc);
        EditText edtPayMethod = edtMethod.findViewById(R.id.edt);
        edtPayMethod.setHint(strPayMethod);
        edtPayMethod.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        desc.setText(strPayMethod);
        getActivity();
        fieldHelper.attach(this, edtMethod);

        registerField(edtPayMethod, "method");

        String strDate = getString(R.string.buy_date);
        dateView = findViewById(R.id.edtDate);
        dateView.setHintAndDescText(strDate);
        dateView.disableClearIcon();
        // Date and time are registered through their text views, so the saved value is whatever
        // text they show.
        registerField(dateView.getTextView(), "customer_pay_date");
        // Defaults to the current date and time; loadPay replaces both in edit mode.
        dateView.setText(AppUtils.getDate());
        dateView.setShowTime(false);
        dateView.setShowDate(true);
        dateView.setTimeLabel(AppUtils.getDate());
        dateView.setDateSelectedListener((mode, date, time) -> onDateSelected(mode, date, time));

        String strTime = getString(R.string.buy_hour);
        timeView = findViewById(R.id.edtTime);
        timeView.setHintAndDescText(strTime);
        timeView.disableClearIcon();
        registerField(timeView.getTextView(), "customer_pay_time");
        timeView.setText(AppUtils.getTime());
        timeView.setShowDate(false);
        timeView.setShowTime(true);
        timeView.setDateLabel(AppUtils.getDate());
        timeView.setDateSelectedListener((mode, date, time) -> onTimeSelected(mode, date, time));

        fundView = findViewById(R.id.edtFund);
        fundView.setDescText(getString(R.string.deposit_to_account_or_fund));
        // In edit mode loadPay removes this listener, so the fund of an existing payment cannot be
        // changed here.
        fundView.setOnClickListener(v -> showFundPicker(v));

        // The default fund comes from preferences, with 1 used when no default is stored.
        fundId = Prefs.getLong(Prefs.KEY_DEFAULT_FUND_ACC, 1);
        fundView.setText(FundUtils.getName(fundId));

        String strInfo = getString(R.string.more_info);
        View view17 = findViewById(R.id.edtInfo);
        view17.findViewById(R.id.txtClear).setVisibility(View.GONE);
        desc = view17.findViewById(R.id.txtDesc);
        EditText info = view17.findViewById(R.id.edt);
        info.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        info.setMaxLines(8);
        desc.setText(strInfo);
        info.setHint(strInfo);
        getActivity();
        fieldHelper.attach(this, view17);

        registerField(info, "info");

        if (editMode) {
            loadPay();
        }

        addExtraFields();
    }

    /**
     * The column names of customer_pay are read from the cursor even when the table has no rows.
     * Each column not already registered becomes a dynamic field, and its label is that column's
     * value in the row with id 0.
     */
    void addExtraFields() {
        ArrayList<String> existFields = new ArrayList<>();
        for (PayField field : this.fieldRows) {
            existFields.add(field.fieldKey);
        }

        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM customer_pay", null);
        String[] arr = cursor.getColumnNames();
        for (String field : arr) {
            boolean exist = existFields.contains(field);
            if (exist)
                continue;

            // The same row-0 query runs once per unregistered column; without such a row, no field
            // is added for that column.
            Cursor cursor1 = G.getDatabase().rawQuery("SELECT * FROM customer_pay WHERE id = 0", null);
            while (cursor1.moveToNext()) {
                String hint = AppUtils.getString(cursor1, field);
                this.addDynamicField(hint, field);
            }

            cursor1.close();
        }

        cursor.close();
    }

    /**
     * Only the date string is used; mode and time are ignored.
     */
    private void onDateSelected(int mode, String date, String time) {
        if (date != null)
            dateView.setText(date);
    }

    /**
     * Only the time string is shown, and only when the date argument is non-null.
     */
    private void onTimeSelected(int mode, String date, String time) {
        if (date != null)
            timeView.setText(time);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus returns once the add-field dialog closes; the column it created is appended then.
        if (hasFocus && awaitingFieldReturn) {
            handleReturnedField();
            awaitingFieldReturn = false;
        }

        if (hasFocus) {
            if (awaitingFieldReturn) {
                handleReturnedField();
                awaitingFieldReturn = false;
            }
        }

        if (hasFocus) {
            // Runs only on the first focus after creation, after initViews and loadPay have filled
            // the inputs.
            if (firstFocus) {
                ChangeTracker.changed = false;
                firstFocus = false;
            }
        }
    }

    /**
     * Only columns whose names contain TEXT, PHONE or PRICE become inputs, tested in that order,
     * so a name containing both TEXT and PRICE gets a text input. Names listed by HiddenFields are
     * skipped. The input is registered before its value is set, and the row goes at the end of
     * fieldsContainer.
     */
    void addDynamicField(String hint, String name) {
        boolean inList = name.contains("TEXT") || name.contains("PHONE") || name.contains("PRICE");
        if (!inList)
            return;

        if (HiddenFields.getNames().contains(name))
            return;

        View expInfoView = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView desc = expInfoView.findViewById(R.id.txtDesc);
        EditText edtInfo = expInfoView.findViewById(R.id.edt);
        edtInfo.setSingleLine();
        // Registering here means addPay and updatePay save this column with the fixed ones.
        this.registerField(edtInfo, name);
        ChangeTracker tracker = new ChangeTracker();
        getActivity();
        tracker.attach(this, expInfoView);

        if (name.contains("TEXT")) {
            edtInfo.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            edtInfo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (name.contains("PHONE")) {
            edtInfo.setInputType(InputType.TYPE_CLASS_NUMBER);
            edtInfo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (name.contains("PRICE")) {
            edtInfo.setInputType(InputTypes.PRICE);
            edtInfo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});

            ChangeTracker priceHelper = new ChangeTracker();
            priceHelper.setPriceMode(true);
            getActivity();
            priceHelper.attach(this, expInfoView);
        }

        if (editMode) {
            // In edit mode each dynamic field runs its own query for the stored value of this
            // payment; with no matching row the input stays empty.
            Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM customer_pay WHERE customer_pay_id = " + this.payId + ";", null);
            String edited = "";
            if (cursor.moveToFirst()) {
                edited = AppUtils.getString(cursor, name);
            }

            cursor.close();

            // Price columns are parsed and redisplayed with the app price format, so stored text
            // such as "1500" shows in the same style as the amount input.
            if (name.contains("PRICE")) {
                double value = 0;
                value = AppUtils.parseDouble(edited);
                edtInfo.setText(G.getPriceFormat().format(value));
            } else
                edtInfo.setText(edited);
        }

        desc.setText(hint);
        edtInfo.setHint(hint);
        fieldsContainer.addView(expInfoView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The returned "cheque_id" is attached; a missing extra gives 0, which attachCheque
        // ignores.
        if (requestCode == chequeRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                long id = data.getLongExtra("cheque_id", 0);
                attachCheque(id);
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                File imgFile = new File(G.photoDir, "POST_IMAGE.jpg");
                Uri photoURI = FileProvider.getUriForFile(G.getContext(), G.getContext().getApplicationContext().getPackageName() + ".provider", imgFile);
                UCrop uCrop = UCrop.of(photoURI, Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
                uCrop.withAspectRatio(1, 1);
                uCrop.withMaxResultSize(400, 400);
                uCrop.start(ActivityAddOrEditCustomerPay.this);
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("picturePath");

                UCrop uCrop = UCrop.of(Uri.fromFile(new File(path)), Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
                // Both image sources are cropped to a square of at most 400x400 pixels into
                // CROP_IMAGE.jpg in the cache directory.
                uCrop.withAspectRatio(1, 1);
                uCrop.withMaxResultSize(400, 400);
                uCrop.start(ActivityAddOrEditCustomerPay.this);
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // The cropped file is decoded into receiptImage and shown; if decoding fails the error
            // is logged and the previous image stays.
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = UCrop.getOutput(data);
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                    this.receiptImage = bitmap;
                    photo.setImageBitmap(this.receiptImage);
                } catch (IOException e) {
                    AppUtils.logException(AppUtils.getTag(), e);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The toolbar back button is rebound on each resume and goes through the same
        // unsaved-change check as onBackPressed.
        findViewById(R.id.txtBack).setOnClickListener(view -> onBackClicked(view));

        // Chips are cleared before attachCheque re-adds one per id; the ids are already in the
        // list, so attachCheque does not add to cheques while the loop iterates it.
        if (reloadCheques) {
            chequeView.removeAllItems();
            for (long id : cheques) {
                attachCheque(id);
            }
        }
    }

    /**
     * Only edit mode with a recorded change asks to save; in add mode the screen closes and the
     * typed input is dropped.
     */
    private void onBackClicked(View view) {
        if (editMode) {
            if (ChangeTracker.changed) {
                showSaveDialog();
            } else finish();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode with a recorded change, the save dialog is shown and the press is consumed.
        if (editMode) {
            if (ChangeTracker.changed) {
                showSaveDialog();
                return;
            }
            super.onBackPressed();
        }

        super.onBackPressed();
    }

    /**
     * Shows the popup layout in a dialog with a transparent background and no title, only while
     * the activity isn't finishing. Yes saves through updatePay, and No closes without saving.
     */
    void showSaveDialog() {
        LayoutInflater factory = getLayoutInflater();
        Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = factory.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        if (!isFinishing())
            dialog.show();

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) dialogView.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) dialogView.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) dialogView.findViewById(R.id.txtNo);

        txtTitle.setText(getText(R.string.save_befor_exis_title));
        txtDesc.setText(getText(R.string.save_befor_exis_desc));

        txtYes.setOnClickListener(view -> saveAndClose(dialog, view));

        txtNo.setOnClickListener(view -> discardAndClose(dialog, view));

        AppUtils.applyFont((ViewGroup) dialogView);
    }

    /**
     * The dialog closes first; if the save-permission check fails the activity stays open, and
     * updatePay is not run.
     */
    private void saveAndClose(Dialog dialog, View view) {
        dialog.dismiss();
        if (!AppUtils.checkPermission(this, AppUtils.SAVE_PERMISSIONS))
            return;
        updatePay();
        finish();
        AppUtils.showToast(R.string.edit_saved);
    }

    private void discardAndClose(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Adding needs either a nonzero cash amount or at least one cheque. The row is built from
     * every registered field plus the cheque string; for cheques 12 and 15 that string is
     * "12#15#". Afterwards the customer's paid total is raised, and only the cash part is
     * deposited into the chosen fund.
     */
    void addPay() {
        if (!AppUtils.checkPermission(this, AppUtils.SAVE_PERMISSIONS))
            return;

        if (AppUtils.getPrice(payAmount) == 0 && cheques.size() == 0) {
            AppUtils.showToast(R.string.pay_amount_not_insert);
            return;
        }

        ActivityCustomerList.needsRefresh = true;

        ArrayList<KeyValue> list = new ArrayList<>();

        for (PayField field : this.fieldRows) {
            list.add(new KeyValue(field.fieldKey, AppUtils.getText(field.view)));
        }

        String cheque = "";
        for (long id : cheques) {
            cheque += id + "#";
        }

        list.add(new KeyValue("cheque", cheque));
        // The new id is then taken from CustomerPayRepo.getLastId, so nothing may insert into
        // customer_pay between these two calls.
        DbWriter.insert("customer_pay", list, true);

        payId = Long.parseLong(CustomerPayRepo.getLastId());

        if (cheques.size() > 0) {
            // Attached cheques are set to status 2 against this payment; each one whose status
            // then reads 2 is linked to the customer.
            ChequeUtils.setStatus(cheques, 2, payId);

            for (long id : cheques) {
                int status = ChequeUtils.getStatus("" + id);
                if (status == 2)
                    ChequeUtils.setCustomer(id, customerId);
            }
        }

        // pay[1] is the base that the cash amount is added to. For example, 5000 plus a 2000
        // payment writes 7000 to the customer's pay column; cheque amounts are not included.
        double[] pay = CustomerUtils.getTotals(customerId);

        ArrayList<KeyValue> list1 = new ArrayList<>();
        list1.add(new KeyValue("pay", "" + (pay[1] + AppUtils.getPrice(payAmount))));
        DbWriter.update("customer", list1, new KeyValue("customer_id", "" + customerId), false);

        double deposit = AppUtils.getPrice(payAmount);
        // This local string shadows the payId field and reads the last id again for the deposit
        // and image names.
        String payId = CustomerPayRepo.getLastId();

        // A cash amount above 0 creates a deposit row on the selected fund, with the date and time
        // joined as "date - time".
        if (deposit > 0) {
            ArrayList<KeyValue> list2 = new ArrayList<>();
            list2.add(new KeyValue("fund_acc_id", "" + fundId));
            list2.add(new KeyValue("price", "" + deposit));
            list2.add(new KeyValue("customer_pay_id", "" + payId));
            list2.add(new KeyValue("customer_id", "" + customerId));
            list2.add(new KeyValue("date_time", dateView.getText() + " - " + timeView.getText()));
            DbWriter.insert("deposit", list2, true);
        }

        if (deposit > 0) {
            ArrayList<KeyValue> list3 = new ArrayList<>();
            // The fund balance becomes its current deposit plus this amount, e.g. 10000 + 2000 =
            // 12000.
            list3.add(new KeyValue("deposit", "" + (deposit + FundUtils.getDeposit(fundId))));
            DbWriter.update("fund_acc", list3, new KeyValue("fund_acc_id", "" + fundId), false);
        }

        // The receipt is saved as customer_pay_<id>.jpg; if saving fails, a toast is shown but the
        // payment stays recorded and the screen still closes.
        try {
            if (receiptImage != null)
                AppUtils.saveImage(receiptImage, G.getImageDir(), "customer_pay_" + payId + ".jpg");
        } catch (Exception e) {
            AppUtils.logException(AppUtils.getTag(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }

        AppUtils.showToast(R.string.new_pay_add);
        CustomerUtils.refresh(customerId);
        finish();
    }

    /**
     * Sums the cash amount and the price of each attached cheque, e.g. 2000 cash plus cheques of
     * 3000 and 1500 shows 6500. A negative total leaves the previous text in place.
     */
    void updateTotal() {
        double price = AppUtils.getPrice(payAmount);
        double chequeAmount = 0;

        for (long id : cheques) {
            chequeAmount += ChequeUtils.getPrice(id);
        }

        double total = price + chequeAmount;

        if (total >= 0)
            totalText.setText(getString(R.string.all_payes) + " " + G.getPriceFormat().format(total) + " " + G.getCurrency());
    }

    @Override
    public void onClick(View v) {
        // The photo opens the image picker once image permissions are granted; the button saves or
        // adds depending on the mode; txtRight opens the menu sheet.
        switch (v.getId()) {
            case R.id.img:
                if (AppUtils.checkPermission(this, AppUtils.IMAGE_PERMISSIONS))
                    DialogUtils.showImagePicker(this);
                break;

            case R.id.fab:
                if (editMode)
                    updatePay();
                else
                    addPay();
                break;

            case R.id.txtRight:
                showBottomSheet();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the cheque in edit mode and sets reloadCheques so that onResume redraws the chips with
     * fresh amounts.
     */
    private void openCheque(long chequeId, View view) {
        getActivity();
        Intent intent = new Intent(this, ActivityAddOrEditCheque.class);
        intent.putExtra("cheque_id", chequeId);
        intent.putExtra("editMode", true);
        reloadCheques = true;
        startActivity(intent);
    }

    private void removeCheque(View cheque, long chequeId, View view) {
        chequeView.removeItem(cheque);
        // Long.valueOf makes this call remove(Object) and remove the id itself; passing the long
        // would call remove(int) and treat it as an index.
        cheques.remove(Long.valueOf(chequeId));
        // The cheque is released as soon as its chip is removed, before the payment is saved.
        ChequeUtils.release(chequeId);
        updateTotal();
    }

    /**
     * Opens a new cheque form for this customer, passing this activity's simple name; the created
     * id comes back through chequeRequestCode.
     */
    private void addCheque(View view) {
        getActivity();
        Intent intent = new Intent(this, ActivityAddOrEditCheque.class);
        intent.putExtra("activity", getClass().getSimpleName());
        intent.putExtra("customer_id", customerId);
        startActivityForResult(intent, chequeRequestCode);
    }

    // ADD BTN PRESSED
    private void addCustomField(d.f.a.e.a dialog, View view) {
        getActivity();
        if (AppUtils.checkPermission(this, AppUtils.SAVE_PERMISSIONS)) {
            getActivity();
            DialogUtils.showAddFieldDialog(this, "customer_pay");
            // onWindowFocusChanged sees this flag when the dialog closes and appends the newly
            // created column.
            awaitingFieldReturn = true;
        }
        dialog.dismiss();
    }

    /**
     * Opens the field editor; on return onResume rebuilds only the cheque chips, not the dynamic
     * fields.
     */
    private void openFieldEditor(d.f.a.e.a dialog, View view) {
        getActivity();
        startActivity(new Intent(ActivityAddOrEditCustomerPay.this, ActivityEditField.class));
        dialog.dismiss();
    }

    /**
     * Inflates bottom_sheet_add_customer and shows the receipt image for the current payId in its
     * header. Its add-field and edit-field rows are wired to addCustomField and openFieldEditor.
     */
    void showBottomSheet() {
        d.f.a.e.a dialog = new d.f.a.e.a(this);
        View dialogView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, (ViewGroup) null);

        CircleImageView imgFab = dialogView.findViewById(R.id.imgFab);
        TextView txtFab = dialogView.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.bank_card));

        File file = new File(G.getImageDir() + "customer_pay_" + payId + ".jpg");
        ImageLoader imageLoader = new ImageLoader();
        getActivity();
        imageLoader.load(this, "customer_pay_" + payId, imgFab, lastEditDate);

        // ADD BTN
        dialogView.findViewById(R.id.lyt_add_field).setOnClickListener(view -> addCustomField(dialog, view));

        // EDIT BTN
        dialogView.findViewById(R.id.lyt_edit).setOnClickListener(view -> openFieldEditor(dialog, view));

        dialog.r(2);
        dialog.v(dialogView);
        dialog.x(-2);
        dialog.s(true);
        dialog.z(new DecelerateInterpolator());
        dialog.D(new DecelerateInterpolator());
        dialog.y(200);
        dialog.C(200);
        dialog.show();

        AppUtils.applyFont((ViewGroup) dialogView);
    }

    /**
     * Takes the last column of customer_pay as the one just added. If it is already registered,
     * nothing happens. Otherwise its label is read from the row with id 0, or left empty without
     * that row, and the field is appended. The font is then applied again so the new row matches
     * the others.
     */
    public void handleReturnedField() {
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM customer_pay", null);
        String[] arr = cursor.getColumnNames();
        String lastField = arr[arr.length - 1];
        boolean exists = false;

        for (PayField field : this.fieldRows) {
            if (field.fieldKey.equals(lastField))
                exists = true;
        }

        if (exists) {
            cursor.close();
            return;
        }

        String hint = "";
        Cursor cursor1 = G.getDatabase().rawQuery("SELECT * FROM customer_pay WHERE id = 0", null);
        while (cursor1.moveToNext()) {
            hint = AppUtils.getString(cursor1, lastField);
        }

        this.addDynamicField(hint, lastField);
        cursor1.close();
        cursor.close();
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Registration order is the column order of the insert and update lists; the same key is not
     * checked for twice.
     */
    void registerField(TextView edit, String type) {
        PayField fieldRow = new PayField();
        fieldRow.view = edit;
        fieldRow.fieldKey = type;
        this.fieldRows.add(fieldRow);
    }

    /**
     * Reads the undeleted row (remove = 0) for payId; if several rows match, the last one wins,
     * and with none the inputs are left empty and payValue is 0. The fixed inputs are filled
     * through findViewById, and the id input shows the payment id rather than the customer id.
     */
    void loadPay() {
        if (customerId == 0) {
            AppUtils.showToast(R.string.customer_not_found);
            finish();
            return;
        }

        String sql = "select * from customer_pay where customer_pay_id = '" + this.payId + "' AND  remove = 0 ;";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);
        String info = "";
        String name = "";
        String method = "";
        String payDate = "";
        String payTime = "";
        String cheque = "";

        while (cursor.moveToNext()) {
            customerBuyId = AppUtils.getLong(cursor, "customer_buy_id");
            name = AppUtils.getString(cursor, "name");
            payValue = AppUtils.getDouble(cursor, "pay");
            info = AppUtils.getString(cursor, "info");
            payDate = AppUtils.getString(cursor, "customer_pay_date");
            payTime = AppUtils.getString(cursor, "customer_pay_time");
            method = AppUtils.getString(cursor, "method");
            cheque = AppUtils.getString(cursor, "cheque");
            lastEditDate = AppUtils.getLong(cursor, "last_edit_date");
        }

        cursor.close();

        ImageLoader imageLoader = new ImageLoader();
        getActivity();
        imageLoader.load(this, "customer_pay_" + payId, photo, lastEditDate);

        EditText edt1 = findViewById(R.id.edtId).findViewById(R.id.edt);
        edt1.setText("" + payId);

        EditText edt2 = findViewById(R.id.edtName).findViewById(R.id.edt);
        edt2.setText("" + name);

        EditText edt3 = findViewById(R.id.edtPay).findViewById(R.id.edt);
        edt3.setText("" + G.getPriceFormat().format(payValue));

        EditText edt4 = findViewById(R.id.edtMethod).findViewById(R.id.edt);
        edt4.setText("" + method);

        EditText edt5 = findViewById(R.id.edtInfo).findViewById(R.id.edt);
        edt5.setText("" + info);

        dateView.setText("" + payDate);
        timeView.setText("" + payTime);

        // String.split drops trailing empty strings, so "12#15#" yields 12 and 15; an empty column
        // yields one empty token.
        String[] chequeList = cheque.split("#");
        for (String chequeId : chequeList) {
            long id = AppUtils.parseLong(chequeId);
            attachCheque(id);
        }

        // The fund comes from this payment's deposit when one exists; otherwise FundUtils' default
        // is shown and used.
        savedFundId = DepositDetailActivity.findFundAccId(payId);
        DepositDetailActivity.findDepositId(payId);

        if (savedFundId > 0) {
            fundView.setText(FundUtils.getName(savedFundId));
            fundId = savedFundId;
        } else {
            savedFundId = FundUtils.getDefaultId();
            fundView.setText(FundUtils.getName(savedFundId));
            fundId = savedFundId;
        }

        // The fund is locked here; updatePay moves money on the deposit's own fund rather than on
        // a newly chosen one.
        fundView.setOnClickListener(null);
    }

    /**
     * Rewrites the row from the registered fields and the current cheque list, re-marks the
     * cheques and updates any linked purchase. The customer total is changed by the difference:
     * sum(7000, 2500, -2000) gives 7500 when a 2000 payment is edited to 2500. Cheques removed
     * earlier were released when their chips were removed.
     */
    void updatePay() {
        if (!AppUtils.checkPermission(this, AppUtils.SAVE_PERMISSIONS))
            return;

        ActivityCustomerList.needsRefresh = true;

        ArrayList<KeyValue> list = new ArrayList<>();

        for (PayField field : this.fieldRows) {
            list.add(new KeyValue(field.fieldKey, AppUtils.getText(field.view)));
        }

        String cheque = "";
        for (long id : cheques) {
            cheque += id + "#";
        }

        list.add(new KeyValue("cheque", cheque));

        DbWriter.update("customer_pay", list, new KeyValue("customer_pay_id", "" + payId), true);

        if (cheques.size() > 0) {
            ChequeUtils.setStatus(cheques, 2, payId);

            for (long id : cheques) {
                int status = ChequeUtils.getStatus("" + id);
                if (status == 2)
                    ChequeUtils.setCustomer(id, customerId);
            }
        }

        if (customerBuyId > 0)
            DbWriter.updateValue("customer_buy", new KeyValue("pay", "" + AppUtils.getPrice(payAmount)), new KeyValue("customer_buy_id", "" + customerBuyId), false);

        double[] pay = CustomerUtils.getTotals(customerId);
        double buyPrice = AppUtils.sum(pay[1], AppUtils.getPrice(payAmount), -payValue);

        ArrayList<KeyValue> list1 = new ArrayList<>();
        list1.add(new KeyValue("pay", "" + buyPrice));
        DbWriter.update("customer", list1, new KeyValue("customer_id", "" + customerId), false);

        double deposit = AppUtils.getPrice(payAmount);
        // The existing deposit is looked up by payment id; its fund is the one whose balance is
        // corrected.
        long depositId = DepositDetailActivity.findDepositId(payId);
        long depositAccountId = DepositDetailActivity.getFundAccId(depositId);
        boolean depositModel = DepositDetailActivity.exists(depositId);

        // With a deposit, only price and date are rewritten. Without one, a new deposit on fundId
        // is inserted and that fund is corrected.
        if (deposit > 0) {
            if (depositModel) {
                ArrayList<KeyValue> list21 = new ArrayList<>();
                list21.add(new KeyValue("price", "" + deposit));
                list21.add(new KeyValue("date_time", dateView.getText() + " - " + timeView.getText()));
                DbWriter.update("deposit", list21, new KeyValue("deposit_id", "" + depositId), true);
            } else {
                ArrayList<KeyValue> list22 = new ArrayList<>();
                list22.add(new KeyValue("fund_acc_id", "" + fundId));
                list22.add(new KeyValue("price", "" + deposit));
                list22.add(new KeyValue("customer_buy_id", "" + customerBuyId));
                list22.add(new KeyValue("customer_pay_id", "" + payId));
                list22.add(new KeyValue("customer_id", "" + customerId));
                list22.add(new KeyValue("date_time", dateView.getText() + " - " + timeView.getText()));
                DbWriter.insert("deposit", list22, true);

                depositAccountId = fundId;
            }

            ArrayList<KeyValue> list3 = new ArrayList<>();
            // The fund balance moves by new minus old, e.g. sum(2500, 10000, -2000) = 10500.
            list3.add(new KeyValue("deposit", "" + AppUtils.sum(deposit, FundUtils.getDeposit(depositAccountId), -payValue)));
            DbWriter.update("fund_acc", list3, new KeyValue("fund_acc_id", "" + depositAccountId), false);
        } else {
            DepositDetailActivity.delete(depositId, true);
        }

        try {
            if (receiptImage != null)
                AppUtils.saveImage(receiptImage, G.getImageDir(), "customer_pay_" + payId + ".jpg");
        } catch (Exception e) {
            AppUtils.logException(AppUtils.getTag(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }

        AppUtils.showToast(R.string.pay_edited);
        CustomerUtils.refresh(customerId);
        finish();
    }

    /**
     * Id 0 is ignored. The id enters the list once, but a chip is added on every call, so callers
     * that redraw clear the chips first. Each chip shows the cheque price with currency; tapping
     * it opens the cheque, and its icon removes it.
     */
    void attachCheque(long id) {
        if (id == 0)
            return;

        if (!cheques.contains(id)) {
            cheques.add(id);
        }

        double price = ChequeUtils.getPrice(id);
        getActivity();
        View chequeView = ChequeUtils.createView(this, G.getPriceFormat().format(price) + " " + G.getCurrency());
        chequeView.setOnClickListener(view -> openCheque(id, view));
        this.chequeView.addItem(chequeView);

        // The lambda captures the local chip view, so the icon removes its own chip.
        chequeView.findViewById(R.id.txtIcon).setOnClickListener(view -> removeCheque(chequeView, id, view));

        updateTotal();
        AppUtils.applyFont((ViewGroup) chequeView);
    }

    /**
     * Pairs an input view with its customer_pay column; the view's text is read only at save time.
     */
    static class PayField {
        TextView view;
        String fieldKey;
    }
}
