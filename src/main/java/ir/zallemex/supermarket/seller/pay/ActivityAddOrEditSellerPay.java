/*
 * Screen for recording a new payment to a seller or editing an existing one, built from fixed
 * fields plus extra fields read from the columns of the seller_pay table. onCreate reads the
 * intent extras and checks access, then setupFields builds the form. Each input is registered in
 * dynamicFields under its database column, and savePay or updatePay write those pairs as one
 * seller_pay row. Both then adjust the seller's running pay total, the linked cheques, the
 * withdrawal row and the fund account's withdrawal total. The shared ChangeTracker.changed flag,
 * reset on first window focus, decides whether leaving in edit mode asks to save first.
 */
package ir.zallemex.supermarket.seller.pay;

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
import android.text.TextWatcher;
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

import com.mohamadamin.persianmaterialdatetimepicker.time.RadialPickerLayout;
import com.mohamadamin.persianmaterialdatetimepicker.time.e_2;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.yalantis.ucrop.UCrop;

import d.f.a.e.a;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DialogUtils;
import tools.ImageLoader;
import tools.InputTypes;
import tools.KeyValue;
import tools.Prefs;
import tools.custom_views.MyCustomDateView;
import tools.custom_views.MyCustomFlexView;
import tools.custom_views.MyCustomTextView;
import tools.database.DbWriter;
import tools.database.HiddenFields;
import tools.my_selector.FundAccountSelector;

/**
 * Activity for one seller payment: a new one when the "editMode" extra is false, otherwise the row
 * named by "seller_pay_id". It is its own click listener, and it receives picked time and date
 * strings through b and c.
 */
public class ActivityAddOrEditSellerPay extends BaseActivity implements View.OnClickListener, e_2.h_2,
        com.mohamadamin.persianmaterialdatetimepicker.date.b.d_2 {

    /**
     * Request code for the cheque screen, kept apart from the image codes 1, 2 and 69 that
     * onActivityResult also handles.
     */
    private static final int CHEQUE_REQUEST_CODE = 478;
    LinearLayout containerLayout;

    TextView totalText, menuButton;

    CircleImageView pictureView;
    TextView fabLabel;
    /**
     * Cropped receipt image, set only after a crop succeeds; when it is non-null, saving writes it
     * as seller_pay_<id>.jpg.
     */
    Bitmap receiptBitmap;
    EditText payAmountEdit;
    PersianCalendar calendar;
    MyCustomDateView timeField;
    MyCustomDateView dateField;
    MyCustomTextView fundField;
    /**
     * Every input whose text is saved, in registration order, each paired with its seller_pay
     * column name; savePay and updatePay build their row from this list alone.
     */
    ArrayList<PayField> dynamicFields = new ArrayList<>();
    /**
     * Ids of cheques attached to this payment, without duplicates; they are saved as one
     * "#"-joined string and added into the displayed total.
     */
    ArrayList<Long> selectedChequeIds;
    long fundId = 0;
    MyCustomFlexView chequeField;
    /**
     * ChangeTracker shared by the method, info and extra fields; it is what sets the static
     * ChangeTracker.changed flag read on back navigation.
     */
    ChangeTracker paySelector;
    /**
     * Set once the add-field dialog has been opened; the next focus regain then calls addNewColumn
     * to show the new column.
     */
    boolean addFieldPending = false;
    /**
     * True until the first focus regain, which clears ChangeTracker.changed so that filling the
     * form on load does not count as a user edit.
     */
    boolean firstFocus = true;
    long sellerId = 0, sellerPayId = 0, sellerBuyId = 0;
    long lastEditDate = 0L;
    long savedFundId = 0L;
    String sellerName = "";
    /**
     * Payment amount stored before editing, loaded by loadPayData; updatePay subtracts it so that
     * totals move by the difference and not by the full new amount.
     */
    double previousPay = 0;

    /**
     * Set when a cheque chip is opened for editing; onResume then rebuilds every chip so prices
     * changed on that screen show again.
     */
    boolean chequeEdited;
    boolean editMode;
    /**
     * Set when the user accepts paying more than the fund balance; savePay then skips its balance
     * check.
     */
    boolean isOverdrawApproved = false;


    /**
     * Opens the fund/account picker; the picked id arrives in onFundSelected.
     */
    private void showFundSelector(View view) {
        FundAccountSelector selector = new FundAccountSelector();
        getActivity();
        selector.show(this, "fund_acc");
        selector.setOnSelectListener(this::onFundSelected);
    }

    /**
     * Stores the picked fund id for the withdrawal written on save. The name set first is replaced
     * at once by a label that only says whether money leaves a fund or an account.
     */
    private void onFundSelected(long id) {
        fundField.setText(FundUtils.getName(id));
        fundId = id;


        if (FundUtils.getType(id) == FundUtils.TYPE_FUND) {
            fundField.setText(getString(R.string.withdrawal_from_fund));
        } else {
            fundField.setText(getString(R.string.withdrawal_from_account));
        }


    }

    /**
     * Save choice of the leave-without-saving dialog: writes the edit through updatePay and
     * closes, but does nothing more when storage permission is missing.
     */
    private void onSaveDialogConfirm(Dialog dialog, View v) {
        dialog.dismiss();
        if (!AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSIONS)) {
            return;
        }
        updatePay();
        finish();
        AppUtils.showToast(R.string.edit_saved);
    }

    private void onSaveDialogCancel(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * Opens the add-field dialog only when storage permission is held, and marks addFieldPending
     * so that the new column is shown once this window has focus again.
     */
    private void onAddFieldClicked(a bottomSheet, View data) {
        getActivity();
        if (AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSIONS)) {
            getActivity();
            DialogUtils.showAddFieldDialog(this, "seller_pay");
            addFieldPending = true;
        }
        bottomSheet.dismiss();
    }

    private void onEditFieldClicked(a bottomSheet, View data) {
        getActivity();
        startActivity(new Intent(ActivityAddOrEditSellerPay.this, ActivityEditField.class));

        bottomSheet.dismiss();
    }

    /**
     * Records the overdraw approval before calling savePay again, so the second pass gets past the
     * balance check and saves.
     */
    private void onApproveOverDrawn(Dialog dialog, View v) {
        isOverdrawApproved = true;
        savePay();

        dialog.dismiss();
    }

    /**
     * Toolbar back button, same rule as onBackPressed: only an edited existing payment with
     * unsaved changes asks before closing.
     */
    private void onBackClicked(View data) {
        if (editMode) {
            if (ChangeTracker.changed) {
                showSaveDialog();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Opens the cheque in edit mode and sets chequeEdited so that onResume redraws the chips with
     * the cheque's current amount.
     */
    private void openCheque(long chequeId, View view) {
        getActivity();
        Intent intent = new Intent(ActivityAddOrEditSellerPay.this, ActivityAddOrEditCheque.class);
        intent.putExtra("cheque_id", chequeId);
        intent.putExtra("editMode", true);
        chequeEdited = true;

        startActivity(intent);
    }

    /**
     * Removes the chip and its id, hands the cheque back through ChequeUtils.release, and
     * recomputes the total. Long.valueOf is needed so that remove(Object) is called; remove(int)
     * would delete by position.
     */
    private void removeCheque(View view, long chequeId, View data) {
        chequeField.removeItem(view);
        selectedChequeIds.remove(Long.valueOf(chequeId));
        ChequeUtils.release(chequeId);
        updateTotal();

    }

    /**
     * Starts the cheque screen for a new cheque of this seller; the new id comes back in
     * onActivityResult under CHEQUE_REQUEST_CODE.
     */
    private void addCheque(View view) {
        getActivity();
        Intent intent = new Intent(ActivityAddOrEditSellerPay.this, ActivityAddOrEditCheque.class);
        intent.putExtra("activity", getClass().getSimpleName());
        intent.putExtra("seller_id", sellerId);
        startActivityForResult(intent, CHEQUE_REQUEST_CODE);

    }

    /**
     * Pick callbacks of the date and time fields; a null string leaves the field's current text as
     * it was.
     */
    private void onDateSelected(int year, String jalaliDate, String gregorianDate) {
        if (jalaliDate != null) {
            dateField.setText(jalaliDate);
        }

    }

    private void onTimeSelected(int hour, String time, String ampm) {
        if (time != null) {
            timeField.setText(time);
        }
    }


    /**
     * Builds the fixed fields in a set order and registers each one that is saved, then in edit
     * mode fills them from the stored row, and last appends the extra column fields. loadPayData
     * has to run after dateField, timeField and fundField exist, because it writes to them.
     */
    void setupFields() {
        String title;
        PayUtils.prepare();

        View sellerCode = findViewById(R.id.edtId);
        View imageClear = sellerCode.findViewById(R.id.txtClear);
        imageClear.setVisibility(View.GONE);
        TextView descSellerCode = sellerCode.findViewById(R.id.txtDesc);
        EditText edtSellerCode = sellerCode.findViewById(R.id.edt);
        edtSellerCode.setEnabled(false);
        edtSellerCode.setText(sellerId + "");

        descSellerCode.setText(R.string.seller_code);
        // Seller code and name are saved only for a new payment; in edit mode they are not
        // registered, so updatePay leaves those stored columns alone even though loadPayData shows
        // the payment id and stored name here.
        if (!editMode) {
            registerField(edtSellerCode, "seller_id");
        }
        sellerCode.requestFocus();


        View buyName = findViewById(R.id.edtName);
        View imageClearBuyName = buyName.findViewById(R.id.txtClear);
        imageClearBuyName.setVisibility(View.GONE);
        TextView descBuyName = buyName.findViewById(R.id.txtDesc);
        EditText buyNaEdt = buyName.findViewById(R.id.edt);
        buyNaEdt.setEnabled(false);
        buyNaEdt.setText(sellerName + "");

        descBuyName.setText(R.string.seller_name);
        if (!editMode) {
            registerField(buyNaEdt, "name");
        }

        // Label such as "amount (currency)", used as both hint and description for the amount
        // input.
        title = getString(R.string.pay_amount) + " (" + G.getCurrency() + ")";

        View payIt = findViewById(R.id.edtPay);
        TextView com = payIt.findViewById(R.id.txtDesc);
        payAmountEdit = payIt.findViewById(R.id.edt);
        payAmountEdit.setInputType(InputTypes.PRICE);
        payAmountEdit.setHint(title);
        payAmountEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        com.setText(title);
        // The amount field gets its own ChangeTracker with price formatting rather than the shared
        // paySelector, so the digits are shown with grouping.
        ChangeTracker commissionSelector = new ChangeTracker();
        commissionSelector.setPriceFormat(true);
        getActivity();
        commissionSelector.attach(this, payIt);
        registerField(payAmountEdit, "pay");


        // Every change to the amount recomputes the bottom total of cash plus cheques.
        payAmountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotal();
            }
        });


        chequeField = findViewById(R.id.edtCheque);
        chequeField.setHintAndDescText(getString(R.string.payed_cheques));
        chequeField.setClearBtnVisibility(false);

        chequeField.findViewById(R.id.lytAdd).setOnClickListener(this::addCheque);

        title = getString(R.string.pay_method);

        View payMethod = findViewById(R.id.edtMethod);
        TextView descPayMethod = payMethod.findViewById(R.id.txtDesc);
        EditText edtPayMethod = payMethod.findViewById(R.id.edt);
        edtPayMethod.setHint(title);
        edtPayMethod.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        descPayMethod.setText(title);
        // Same tracker object as paySelector, so edits here raise the shared changed flag.
        ChangeTracker payMethodSelector = paySelector;
        getActivity();
        payMethodSelector.attach(this, payMethod);
        registerField(edtPayMethod, "method");


        title = getString(R.string.buy_date);
        dateField = findViewById(R.id.edtDate);
        dateField.setHintAndDescText(title);
        dateField.disableClearIcon();
        // Date and time are saved as separate columns; they start at today and the current time
        // and are replaced by stored values in edit mode.
        registerField(dateField.getTextView(), "seller_pay_date");
        dateField.setText(AppUtils.getTodayDate());
        dateField.setShowTime(false);
        dateField.setShowDate(true);
        dateField.setInitialDate(AppUtils.getTodayDate());
        dateField.setOnPickListener(this::onDateSelected);

        title = getString(R.string.buy_hour);
        timeField = findViewById(R.id.edtTime);
        timeField.setHintAndDescText(title);
        timeField.disableClearIcon();
        registerField(timeField.getTextView(), "seller_pay_time");
        timeField.setText(AppUtils.getCurrentTime());
        timeField.setShowDate(false);
        timeField.setShowTime(true);
        timeField.setInitialDate(AppUtils.getTodayDate());
        timeField.setOnPickListener(this::onTimeSelected);

        fundField = findViewById(R.id.edtFund);

        fundField.setDescText(getString(R.string.withdrawal_from_account_or_fund));
        fundField.setOnClickListener(this::showFundSelector);
        // The default fund comes from preferences, falling back to id 1, and is assigned to fundId
        // at the same time so that saving without picking still withdraws from it.
        long fundAcc = fundId = Prefs.getLong(Prefs.DEFAULT_FUND_ACC, 1);
        String name = FundUtils.getName(fundAcc);
        fundField.setText(name);
        //نوشتن اطلاعات بیشتر
        title = getString(R.string.more_info);

        View additional = findViewById(R.id.edtInfo);
        View remove = additional.findViewById(R.id.txtClear);
        remove.setVisibility(View.GONE);
        TextView com2 = additional.findViewById(R.id.txtDesc);
        EditText shopAdditional = additional.findViewById(R.id.edt);
        shopAdditional.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        shopAdditional.setMaxLines(3);
        com2.setText(title);
        shopAdditional.setHint(title);
        ChangeTracker additySelector = paySelector;
        getActivity();
        additySelector.attach(this, additional);
        registerField(shopAdditional, "info");


        // In edit mode the stored row fills the fixed fields before the extra fields are appended.
        if (editMode) {
            loadPayData();
        }

        //تا انتها با این تابع پر میشود
        addAllDynamicFields();
    }

    /**
     * Adds one input for each seller_pay column that addDynamicField accepts. Row id = 0 is read
     * for each column and its value becomes that field's label; with no such row, no extra field
     * is added.
     */
    void addAllDynamicFields() {
        Cursor tableCursor = G.getDatabase().rawQuery("SELECT * FROM seller_pay", null);
        String[] columnString = tableCursor.getColumnNames();


        for (String column : columnString) {

            // The same template row is queried again for every column; each query only supplies
            // the label for the current column.
            Cursor singleRowCursor = G.getDatabase().rawQuery("SELECT * FROM seller_pay WHERE id = 0", null);
            while (singleRowCursor.moveToNext()) {
                String value = AppUtils.cursorString(singleRowCursor, column);
                addDynamicField(value, column);
            }
            singleRowCursor.close();
        }
        tableCursor.close();
    }

    /**
     * Asks whether to save an edited payment before leaving; the dialog is shown only while the
     * activity is not finishing, and touching outside dismisses it without doing either.
     */
    void showSaveDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View dialogView = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }


        TextView title = dialogView.findViewById(R.id.txtTitle);
        TextView desc = dialogView.findViewById(R.id.txtDesc);
        TextView btn = dialogView.findViewById(R.id.txtYes);
        TextView close = dialogView.findViewById(R.id.txtNo);


        title.setText(getText(R.string.save_befor_exis_title));
        desc.setText(getText(R.string.save_befor_exis_desc));

        btn.setOnClickListener(v -> onSaveDialogConfirm(dialog, v));
        close.setOnClickListener(v -> onSaveDialogCancel(dialog, v));


        AppUtils.applyFont((ViewGroup) dialogView);
    }

    /**
     * Saves a new payment. Steps in order: permission and amount checks, balance check, insert the
     * seller_pay row, raise the seller's pay total, attach cheques, record the withdrawal and add
     * it to the fund, save the receipt image, close.
     */
    void savePay() {
        if (!AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSIONS)) {
            return;
        }

        double payAmount = AppUtils.parsePrice(payAmountEdit);

        // A payment needs either a cash amount or at least one cheque; a cheque-only payment
        // passes with amount 0.
        if (payAmount == 0 && selectedChequeIds.size() == 0) {
            AppUtils.showToast(R.string.pay_amount_not_inserted);
            return;
        }

        // Example: amount 300 from a fund with balance 200 shows the overdraw dialog and stops
        // here; approving calls savePay again with isOverdrawApproved set. Cheque-only payments
        // and fundId 0 skip the check.
        if (!isOverdrawApproved && payAmount > 0 && fundId > 0) {
            double balance = FundUtils.getBalance(fundId);

            if (balance < payAmount) {
                showInsufficientBalance();
                return;
            }
        }


        // Each registered input becomes a column/value pair; extra fields are included because
        // addDynamicField registers them too.
        ArrayList<KeyValue> rowValues = new ArrayList<>();
        for (PayField field : dynamicFields) {
            rowValues.add(new KeyValue(field.fieldKey, AppUtils.getFieldText(field.view)));
        }

        // Cheque ids are joined with a trailing separator, e.g. ids 5 and 9 give "5#9#";
        // loadPayData splits this string on "#".
        String cheques = "";
        for (long id : selectedChequeIds) {
            cheques += (id + "" + "#");
        }

        rowValues.add(new KeyValue("cheque", "" + cheques));

        // This local previousPay is the seller's stored pay total, the second element of
        // getTotals, not the field of the same name; the new amount is added to it.
        DbWriter.insert("seller_pay", rowValues, true);
        // Example: stored total 2000 and a new cash amount 300 write 2300 to the seller row;
        // cheque amounts are not added here.
        double previousPay = SellerUtils.getTotals(sellerId)[1];

        double sellerPay = (AppUtils.parsePrice(payAmountEdit) + previousPay);
        ArrayList<KeyValue> sellerDbFields = new ArrayList<>();
        sellerDbFields.add(new KeyValue("pay", sellerPay + ""));
        DbWriter.update("seller", sellerDbFields, new KeyValue("seller_id", sellerId + ""), false);


        AppUtils.showToast(R.string.new_pay_added);


        // The id of the row just inserted is read back and used to link the cheques, the
        // withdrawal row and the image file name.
        String sellerPayIdd = PayUtils.getLastId();

        // All attached cheques are set to state 4 and linked to this payment; among them, those
        // whose type is 2 are also assigned to this seller.
        if (selectedChequeIds.size() > 0) {

            ChequeUtils.setState(selectedChequeIds, 4, AppUtils.parseLong(sellerPayIdd));
            for (long id : selectedChequeIds) {
                if (ChequeUtils.getType(id + "") == 2) {
                    ChequeUtils.assignToSeller(id, sellerId);
                }
            }

        }
        // A withdrawal row and the fund account update are written only for a cash amount above
        // zero with a fund chosen; cheque-only payments touch neither.
        double price = AppUtils.parsePrice(payAmountEdit);
        if (fundId > 0) {
            if (price > 0) {
                ArrayList<KeyValue> WithdrawalRowValues = new ArrayList<>();


                WithdrawalRowValues.add(new KeyValue("fund_acc_id", "" + fundId));
                WithdrawalRowValues.add(new KeyValue("price", "" + price));
                WithdrawalRowValues.add(new KeyValue("seller_pay_id", "" + sellerPayIdd));
                WithdrawalRowValues.add(new KeyValue("seller_id", "" + sellerId));
                WithdrawalRowValues.add(new KeyValue("date_time", dateField.getText() + " - " + timeField.getText()));

                DbWriter.insert("withdrawal", WithdrawalRowValues, true);
            }
            if (price > 0) {
                ArrayList<KeyValue> fundAccountFields = new ArrayList<>();


                // The fund's stored withdrawal total grows by this payment, e.g. 1000 already
                // withdrawn plus 300 gives 1300.
                fundAccountFields.add(new KeyValue("withdrawal", "" + (price + FundUtils.getWithdrawal(fundId))));
                DbWriter.update("fund_acc", fundAccountFields, new KeyValue("fund_acc_id", "" + fundId), false);

            }
        }

        // A failure while writing the image is logged and reported, but the database rows written
        // above stay and the screen still closes.
        try {
            if (receiptBitmap != null) {

                AppUtils.saveBitmap(receiptBitmap, G.getImageDir(), "seller_pay_" + sellerPayIdd + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.logError(AppUtils.getCallerTag(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }
        finish();


    }

    /**
     * Shows cash plus the amounts of all attached cheques, e.g. 300 cash and cheques of 200 and
     * 500 give 1000; a negative sum leaves the previous text unchanged.
     */
    void updateTotal() {
        double pay = AppUtils.parsePrice(payAmountEdit);
        double chequeTotal = 0;


        for (long chequeId : selectedChequeIds) {
            chequeTotal += ChequeUtils.getPrice(chequeId);
        }

        pay += chequeTotal;

        if (pay >= 0) {
            totalText.setText(getString(R.string.all_payes) + " " + G.getPriceFormat().format(pay) + " " + G.getCurrency());
        }
    }

    /**
     * Bottom sheet with add-field and edit-field actions, showing the stored receipt image of this
     * payment as its icon.
     */
    void showAddMenu() {
        a bottomSheetDialog = new a(ActivityAddOrEditSellerPay.this);


        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView fabImage = bottomSheetView.findViewById(R.id.imgFab);
        TextView fabText = bottomSheetView.findViewById(R.id.txtFab);
        fabText.setText(getText(R.string.bank_card));
        ImageLoader imageLoader = new ImageLoader();
        getActivity();
        // The image key is seller_pay_<id>; for a new payment sellerPayId is 0, and lastEditDate
        // is only set by loadPayData.
        imageLoader.load(ActivityAddOrEditSellerPay.this, "seller_pay" + "_" + sellerPayId, fabImage, lastEditDate);
        View lytAddField = bottomSheetView.findViewById(R.id.lyt_add_field);
        View lytEdit = bottomSheetView.findViewById(R.id.lyt_edit);

        lytAddField.setOnClickListener(data -> onAddFieldClicked(bottomSheetDialog, data));
        lytEdit.setOnClickListener(data -> onEditFieldClicked(bottomSheetDialog, data));


        bottomSheetDialog.r(2);
        bottomSheetDialog.v(bottomSheetView);
        bottomSheetDialog.x(-2);
        bottomSheetDialog.s(true);
        bottomSheetDialog.z(new DecelerateInterpolator());
        bottomSheetDialog.D(new DecelerateInterpolator());
        bottomSheetDialog.y(200);
        bottomSheetDialog.C(200);


        bottomSheetDialog.show();
        AppUtils.applyFont((ViewGroup) bottomSheetView);
    }

    /**
     * Warns that the payment exceeds the selected fund's balance; yes approves and saves anyway,
     * no only closes the dialog and leaves the form open.
     */
    void showInsufficientBalance() {
        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View dialogView = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }

        AppUtils.applyFont((ViewGroup) dialogView);


        TextView title = dialogView.findViewById(R.id.txtTitle);
        TextView desc = dialogView.findViewById(R.id.txtDesc);
        TextView btn = dialogView.findViewById(R.id.txtYes);
        TextView close = dialogView.findViewById(R.id.txtNo);


        title.setText(getString(R.string.minesBalance_title));
        desc.setText(getString(R.string.minesBalance_desc));
        btn.setText(getString(R.string.yes_apply));

        close.setText(getString(R.string.no));

        btn.setOnClickListener(v -> onApproveOverDrawn(dialog, v));
        close.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Writes an edited payment. Totals are adjusted by the change from previousPay, and the
     * withdrawal row linked to this payment is updated, created or deleted depending on the new
     * cash amount.
     */
    void updatePay() {

        if (!AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSIONS)) {
            return;
        }


        // Unlike savePay there is no amount or balance check here; all registered fields are
        // written over the existing row.
        ArrayList<KeyValue> rowValues = new ArrayList<>();
        for (PayField field : dynamicFields) {
            rowValues.add(new KeyValue(field.fieldKey, "" + AppUtils.getFieldText(field.view)));

        }

        String cheques = "";
        for (long id : selectedChequeIds) {
            cheques += (id + "" + "#");
        }

        rowValues.add(new KeyValue("cheque", "" + cheques));

        // The stored row is found by seller_pay_id, with the cheque list rebuilt from the current
        // chips.
        DbWriter.update("seller_pay", rowValues, new KeyValue("seller_pay_id", "" + sellerPayId), true);

        ChequeUtils.setState(selectedChequeIds, 4, sellerPayId);


        // A payment made from a purchase keeps that purchase's pay column equal to the new amount.
        if (sellerBuyId > 0) {
            DbWriter.updateValue("seller_buy", new KeyValue("pay", "" + AppUtils.parsePrice(payAmountEdit)), new KeyValue("seller_buy_id", "" + sellerBuyId), false);
        }

        // Example: seller total 2200 that included an old payment of 300, edited to 500: 2200 +
        // 500 - 300 = 2400.
        double dbFunds = SellerUtils.getTotals(sellerId)[1];

        double paid = AppUtils.parsePrice(payAmountEdit);

        double sellerPay = AppUtils.sum(dbFunds, paid, -previousPay);

        ArrayList<KeyValue> rowValuesSeller = new ArrayList<>();
        rowValuesSeller.add(new KeyValue("pay", "" + sellerPay));

        DbWriter.update("seller", rowValuesSeller, new KeyValue("seller_id", "" + sellerId), false);

        double price = AppUtils.parsePrice(payAmountEdit);
        // The existing withdrawal for this payment, if any, and the fund it was charged to. A new
        // fund choice cannot apply here because loadPayData turns off the fund picker in edit
        // mode.
        long bankAccId = WithdrawalUtils.getIdBySellerPay(sellerPayId);

        long mWorksBankAccId = WithdrawalUtils.getFundAccId(bankAccId);
        boolean mWorksOnBankAcc = WithdrawalUtils.exists(bankAccId);


        if (price > 0) {


            // An existing withdrawal gets the new amount and date; only when none exists is a row
            // inserted against fundId, which then becomes the fund to adjust.
            if (mWorksOnBankAcc) {
                ArrayList<KeyValue> updateRowValues = new ArrayList<>();
                updateRowValues.add(new KeyValue("price", "" + price));
                updateRowValues.add(new KeyValue("date_time", dateField.getText() + " - " + timeField.getText()));
                DbWriter.update("withdrawal", updateRowValues, new KeyValue("withdrawal_id", "" + bankAccId), true);
            } else {
                ArrayList<KeyValue> bankAccountRowValues = new ArrayList<>();
                bankAccountRowValues.add(new KeyValue("fund_acc_id", "" + fundId));
                bankAccountRowValues.add(new KeyValue("price", "" + price));
                bankAccountRowValues.add(new KeyValue("seller_buy_id", "" + sellerBuyId));
                bankAccountRowValues.add(new KeyValue("seller_pay_id", "" + sellerPayId));
                bankAccountRowValues.add(new KeyValue("seller_id", "" + sellerId));
                bankAccountRowValues.add(new KeyValue("date_time", dateField.getText() + " - " + timeField.getText()));

                DbWriter.insert("withdrawal", bankAccountRowValues, true);
                mWorksBankAccId = fundId;
            }

            ArrayList<KeyValue> bankAccountRowValues = new ArrayList<>();
            // Fund withdrawal total moves by the difference: e.g. 1300 withdrawn, old payment 300,
            // new 500 gives 500 + 1300 - 300 = 1500.
            double fundAccNewBalance = AppUtils.sum(price, FundUtils.getWithdrawal(mWorksBankAccId), -previousPay);
            bankAccountRowValues.add(new KeyValue("withdrawal", "" + fundAccNewBalance));

            DbWriter.update("fund_acc", bankAccountRowValues, new KeyValue("fund_acc_id", "" + mWorksBankAccId), false);

        } else {
            // With no cash amount left, the payment's withdrawal row is deleted.
            WithdrawalUtils.delete(bankAccId, true);
        }
        try {
            if (receiptBitmap != null) {
                AppUtils.saveBitmap(receiptBitmap, G.getImageDir(), "seller_pay_" + sellerPayId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.logError(AppUtils.getCallerTag(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }
        AppUtils.showToast(R.string.pay_edited);
        finish();

    }

    /**
     * Shows a column just added by the add-field dialog. It takes the last column of seller_pay as
     * the new one and returns at once if a field with that key is already registered.
     */
    public void addNewColumn() {

        Cursor tableCursor = G.getDatabase().rawQuery("SELECT * FROM seller_pay", null);
        String[] columnString = tableCursor.getColumnNames();
        // Assumes the table has at least one column and that new columns are appended last.
        String lastColumn = columnString[columnString.length - 1];


        for (PayField field1 : dynamicFields) {
            if (field1.fieldKey.equals(lastColumn)) {
                tableCursor.close();
                return;
            }
        }


        // The label comes from the template row id = 0; with no such row the label stays empty.
        Cursor singleRowCursor = G.getDatabase().rawQuery("SELECT * FROM seller_pay WHERE id = 0", null);
        String value = "";

        while (singleRowCursor.moveToNext()) {
            value = AppUtils.cursorString(singleRowCursor, lastColumn);

        }
        addDynamicField(value, lastColumn);

        singleRowCursor.close();
        tableCursor.close();
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Picked time and date strings are written to the fields as given.
     */
    @Override
    public void b(RadialPickerLayout radialPickerLayout, String time) {
        timeField.setText(time);
    }

    @Override
    public void c(com.mohamadamin.persianmaterialdatetimepicker.date.b calendarDatePickerDialogFragment, String date) {
        dateField.setText(date);
    }

    /**
     * Adds a field to the saved list; the key must be the exact seller_pay column name, since it
     * is written as such.
     */
    void registerField(TextView field, String key) {
        PayField payField = new PayField();
        payField.view = field;
        payField.fieldKey = key;
        dynamicFields.add(payField);
    }

    /**
     * Adds a cheque chip and includes its price in the total. Id 0 means no cheque and is ignored,
     * which also drops empty pieces after the trailing "#" when loading.
     */
    void addChequeView(long id) {

        if (id == 0)
            return;


        // The id is added to the list only once, so onResume can redraw chips from the list
        // without doubling entries.
        if (!selectedChequeIds.contains(id)) {
            selectedChequeIds.add(id);
        }

        double amount = ChequeUtils.getPrice(id);

        getActivity();
        View view = ChequeUtils.createChip(this, G.getPriceFormat().format(amount) + " " + G.getCurrency());

        // Tapping the chip opens the cheque for editing; its remove icon detaches it from this
        // payment.
        view.setOnClickListener(view1 -> openCheque(id, view1));


        chequeField.addItem(view);


        View chequeRemove = view.findViewById(R.id.txtIcon);

        chequeRemove.setOnClickListener(view12 -> removeCheque(view, id, view12));

        updateTotal();
        AppUtils.applyFont((ViewGroup) view);
    }

    /**
     * Routes results: 478 is the new cheque, 1 the camera photo, 2 a picked gallery file, and 69,
     * UCrop's crop request, the cropped image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A missing "cheque_id" extra gives 0, which addChequeView ignores.
        if (requestCode == CHEQUE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                long chequeId = data.getLongExtra("cheque_id", 0);
                addChequeView(chequeId);
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The camera result is read from the fixed file POST_IMAGE.jpg in G.cameraDir,
                // exposed through this app's FileProvider authority.
                File file = new File(G.cameraDir, "POST_IMAGE.jpg");

                Uri sourceUri = FileProvider.getUriForFile(G.getContext(), G.getContext().getApplicationContext().getPackageName() + ".provider", file);
                Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

                // Both image sources are cropped square to at most 400 by 400 pixels into the same
                // cache file, and the crop result comes back under request code 69.
                UCrop.of(sourceUri, destinationUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(400, 400)
                        .start(this);

            }

        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String picturePath = data.getStringExtra("picturePath");


                Uri sourceUri = Uri.fromFile(new File(picturePath));
                Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

                UCrop.of(sourceUri, destinationUri)
                        .withAspectRatio(1, 1)
                        .withMaxResultSize(400, 400)
                        .start(this);
            }
        } else if (requestCode == 69) {
            // The cropped file becomes the receipt bitmap and the preview; a read failure is only
            // logged and keeps the earlier bitmap.
            if (resultCode == RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                try {
                    receiptBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    pictureView.setImageBitmap(receiptBitmap);

                } catch (IOException e) {
                    AppUtils.logError(AppUtils.getCallerTag(), e);
                }
            }

        }

    }

    /**
     * In edit mode with unsaved changes, back shows the save dialog instead of closing; every
     * other case closes normally.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            if (ChangeTracker.changed) {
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
     * The floating button updates in edit mode and saves otherwise; the image picker opens only
     * with camera permission; the right toolbar item opens the menu.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                if (editMode) {
                    updatePay();
                } else {
                    savePay();
                }
                break;
            case R.id.img:
                if (AppUtils.hasPermission(ActivityAddOrEditSellerPay.this, AppUtils.CAMERA_PERMISSIONS)) {
                    DialogUtils.showImagePicker(ActivityAddOrEditSellerPay.this);
                }
                break;
            case R.id.txtRight:
                showAddMenu();
                break;
        }
    }

    /**
     * Reads seller, mode and payment id from the intent, and closes before any field is built when
     * the seller id is missing or a marketer has no access to seller payments.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_add_edit_pay);

        fabLabel = findViewById(R.id.txtFab);
        paySelector = new ChangeTracker();


        selectedChequeIds = new ArrayList<>();

        // sellerName may be null if the extra is absent; setupFields then shows "null" in the name
        // field.
        sellerId = getIntent().getLongExtra("seller_id", 0);
        sellerName = getIntent().getStringExtra("seller_name");


        editMode = getIntent().getBooleanExtra("editMode", false);
        sellerPayId = getIntent().getLongExtra("seller_pay_id", 0);

        if (editMode) {
            pageTitle = getString(R.string.edit_pay_to_seller);
            fabLabel.setText(getText(R.string.ic_save));
        } else {
            pageTitle = getString(R.string.new_pay_to_seller);
            fabLabel.setText(getText(R.string.bank_card));
        }


        // This check runs after the title and button label are set but before any other view is
        // bound.
        if (sellerId == 0) {
            AppUtils.showMessage(getString(R.string.seller_not_found));
            finish();
            return;
        }


        // Only marketer sessions are checked; other users always pass.
        if (UserSession.isMarketer()) {
            int campaignPermission = MarketerPermissions.getAccess(MarketerPermissions.SELLER_PAY);
            if (campaignPermission == MarketerPermissions.NO_ACCESS) {
                AppUtils.showToast(R.string.no_permission);
                finish();
                return;
            }
        }

        containerLayout = findViewById(R.id.lytAll);
        totalText = findViewById(R.id.txtTitleBottom);

        pictureView = findViewById(R.id.img);
        pictureView.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        calendar = new PersianCalendar();
        calendar.setTimeZone(TimeZone.getDefault());


        menuButton = findViewById(R.id.txtRight);
        menuButton.setRotation(90);
        menuButton.setText(getString(R.string.menu));
        menuButton.setOnClickListener(this);


        // setupFields needs containerLayout, totalText and pictureView bound above, since dynamic
        // fields are added to containerLayout and the total is written to totalText.
        setupFields();
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * The back listener is bound here on each resume; chips are rebuilt only after a cheque was
     * opened for editing.
     */
    @Override
    protected void onResume() {
        super.onResume();

        findViewById(R.id.txtBack).setOnClickListener(view -> onBackClicked(view));

        // Redrawing clears all chips and adds them again, reading each cheque's current price.
        if (chequeEdited) {
            chequeField.clearItems();

            for (Long id : selectedChequeIds) {
                addChequeView(id);
            }
        }

    }

    /**
     * Uses focus regain as the sign that a dialog or screen on top has closed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);


        // Shows the column added by the add-field dialog, then clears the flag so that later focus
        // changes do not repeat it.
        if (hasFocus && addFieldPending) {
            addNewColumn();
            addFieldPending = false;

        }


        if (hasFocus && addFieldPending) {
            addNewColumn();
            addFieldPending = false;
        }


        // The first focus comes after setupFields and loadPayData have filled everything, so
        // clearing the flag here ignores those programmatic changes.
        if (hasFocus && firstFocus) {

            ChangeTracker.changed = false;

            firstFocus = false;
        }
    }

    /**
     * Adds one input for a seller_pay column labelled with value, and loads its stored text in
     * edit mode.
     */
    void addDynamicField(String value, String key) {
        // Only columns whose name contains TEXT, PHONE or PRICE get an input; every other column,
        // such as the fixed ones, is skipped.
        if (!(key.contains("TEXT") || key.contains("PHONE") || key.contains("PRICE"))) {
            return;
        }
        // Columns listed in HiddenFields are not shown and therefore not saved.
        if (HiddenFields.getList().contains(key)) {
            return;
        }

        View field = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView descField = field.findViewById(R.id.txtDesc);
        EditText edit = field.findViewById(R.id.edt);


        edit.setSingleLine();

        // Registered before its input type is set, so it is saved even though it is only added to
        // the layout at the end of this method.
        registerField(edit, key);
        if (key.contains("TEXT")) {
            edit.setInputType(97);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (key.contains("PHONE")) {
            edit.setInputType(2);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (key.contains("PRICE")) {
            edit.setInputType(InputTypes.PRICE);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
            ChangeTracker selector = new ChangeTracker();
            selector.setPriceFormat(true);
            getActivity();
            selector.attach(this, field);
        }

        // Reads this payment's stored value for the column; with no matching row the text is
        // empty. PRICE values are reformatted with grouping, e.g. "1500" shown as "1,500".
        if (editMode) {
            Cursor c = G.getDatabase().rawQuery("SELECT * FROM seller_pay WHERE seller_pay_id = " + sellerPayId + ";", null);
            String val = c.moveToFirst() ? AppUtils.cursorString(c, key) : "";
            c.close();
            if (key.contains("PRICE")) {
                edit.setText(G.getPriceFormat().format(AppUtils.parseDouble(val)));
            } else if (key.contains("PRICE")) {
                double doublePrice = AppUtils.parseDouble(val);
                edit.setText(G.getPriceFormat().format(doublePrice));
            } else {
                edit.setText(val);
            }
        }

        // The template value serves as both description and hint.
        descField.setText(value);


        edit.setHint(value);

        // Price fields have a formatting tracker attached above; every extra field also gets the
        // shared tracker so its edits count as changes.
        ChangeTracker selector = paySelector;
        getActivity();
        selector.attach(this, field);


        containerLayout.addView(field);
    }

    /**
     * Fills the form from the stored row and sets previousPay, sellerBuyId and lastEditDate, which
     * updatePay and the image loader use later.
     */
    void loadPayData() {
        if (sellerId == 0) {
            AppUtils.showMessage(getString(R.string.seller_not_found));
            finish();
            return;
        }

        // The query is built by concatenating sellerPayId, a long, into the SQL.
        String selectQuery = "select * from seller_pay where seller_pay_id = '" + sellerPayId + "' ;";
        Cursor bankRecord = G.getDatabase().rawQuery(selectQuery, null);

        String name = "", cheques = "", info = "", method = "", payDate = "", payTime = "";

        // At most one row is expected; if several match, the last row's values win, and with none
        // the fields get empty text and previousPay stays 0.
        while (bankRecord.moveToNext()) {
            sellerBuyId = AppUtils.cursorLong(bankRecord, "seller_buy_id");
            previousPay = AppUtils.cursorDouble(bankRecord, "pay");
            name = AppUtils.cursorString(bankRecord, "name");
            info = AppUtils.cursorString(bankRecord, "info");
            payDate = AppUtils.cursorString(bankRecord, "seller_pay_date");
            payTime = AppUtils.cursorString(bankRecord, "seller_pay_time");
            method = AppUtils.cursorString(bankRecord, "method");
            cheques = AppUtils.cursorString(bankRecord, "cheque");
            lastEditDate = AppUtils.cursorLong(bankRecord, "last_edit_date");
        }
        bankRecord.close();

        ImageLoader imageLoader = new ImageLoader();
        getActivity();
        // Loads the stored receipt image with lastEditDate, which is read from the row above.
        imageLoader.load(ActivityAddOrEditSellerPay.this, "seller_pay" + "_" + sellerPayId, pictureView, lastEditDate);

        EditText id = findViewById(R.id.edtId).findViewById(R.id.edt);
        id.setText(sellerPayId + "");
        EditText payNameEdt = findViewById(R.id.edtName).findViewById(R.id.edt);
        payNameEdt.setText(name + "");

        EditText commissionEdt = findViewById(R.id.edtPay).findViewById(R.id.edt);
        commissionEdt.setText(G.getPriceFormat().format(previousPay) + "");

        EditText methodEdit = findViewById(R.id.edtMethod).findViewById(R.id.edt);
        methodEdit.setText(method + "");
        EditText additionalTaxEdt = findViewById(R.id.edtInfo).findViewById(R.id.edt);
        additionalTaxEdt.setText(info + "");
        dateField.setText(payDate + "");
        timeField.setText(payTime + "");


        // Splitting "5#9#" gives "5" and "9"; each becomes a chip, and addChequeView skips id 0.
        for (String chequeId : cheques.split("#")) {
            addChequeView(AppUtils.parseLong(chequeId));
        }

        // The fund shown is the one the stored withdrawal used; when no withdrawal exists it falls
        // back to the default fund.
        savedFundId = WithdrawalUtils.getFundAccIdBySellerPay(sellerPayId);
        WithdrawalUtils.getIdBySellerPay(sellerPayId);
        if (savedFundId > 0) {
            String acc = FundUtils.getName(savedFundId);
            fundField.setText(acc);
            fundId = savedFundId;
        } else {
            savedFundId = FundUtils.getDefaultId();
            String acc = FundUtils.getName(savedFundId);
            fundField.setText(acc);
            fundId = savedFundId;
        }

        // The fund cannot be changed while editing; updatePay adjusts the fund that the existing
        // withdrawal uses.
        fundField.setOnClickListener(null);


    }


    /**
     * An input and the seller_pay column its text is saved under.
     */
    static class PayField {
        TextView view;
        String fieldKey;
    }
}
