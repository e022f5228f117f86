/*
 * Shows one customer payment from the local customer_pay table as rows built in code, and offers
 * edit and delete actions for it. onCreate reads customer_pay_id from the intent and closes the
 * screen when it is 0 or the record is marked removed; otherwise it wires the fab, the menu button
 * and swipe refresh. Each onResume calls loadPayDetails, which clears the container and rebuilds
 * every row. It then appends the extra table columns through loadColumnValues and addDetailRow and
 * sets the bottom total with updateTotalTitle. The click handlers read customerId, customerName
 * and customerBuyId, which only a load fills, so they depend on a load having run first.
 */
package ir.zallemex.supermarket.customer.pay;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ActivityViewCheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.buy.ActivityViewCustomerBuy;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.fund_acc.deposit.DepositDetailActivity;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;

import java.io.File;
import java.util.ArrayList;

import tools.AccountMode;
import tools.ActionDialog;
import tools.AppUtils;
import tools.BaseActivity;
import tools.ImageLoader;
import tools.PermissionDialog;
import tools.custom_views.MyCustomFlexView;
import tools.custom_views.MyCustomTextView;
import tools.db.HiddenFields;
import tools.db.RecordChecker;

/**
 * Only the fab and the menu button route through onClick; the name, cheque, deposit and purchase
 * rows use lambdas that call the private open methods.
 */
public class ActivityViewCustomerPay extends BaseActivity implements View.OnClickListener {

    TextView fabLabel, menuButton;
    LinearLayout container;
    CircleImageView avatar;
    double payAmount = 0;
    /**
     * customerPayId comes from the intent and keys every query. customerId and customerBuyId are
     * reset to 0 at each load and then taken from the matching row, and a customerBuyId of 0 keeps
     * the purchase link row hidden.
     */
    long customerPayId, lastEditDate = 0, customerId, customerBuyId = 0;
    SwipeRefreshLayout swipeLayout;
    /**
     * Sum of the amounts of the listed cheques that still exist, recomputed from 0 on each load.
     */
    double chequeTotal = 0;
    /**
     * Raw cheque field of the pay row; loadPayDetails splits it with ChequeUtils.split, while
     * updateTotalTitle splits it on "#".
     */
    String chequeList = "";
    String customerName;

    /**
     * One extra table column: value comes from the label row with id 0, column is the column name,
     * and newValue is this pay's entry for that column, which stays null when no pay row matches.
     */
    static class PayColumn {

        String value, column, newValue;
    }

    ArrayList<PayColumn> columnList = new ArrayList<>();

    /**
     * The granted flag is ignored; permissions are checked again, so the reload runs only when
     * every required permission is held.
     */
    private void onPermissionResult(boolean isGranted) {
        if (AppUtils.checkPermissions(this, AppUtils.REQUIRED_PERMISSIONS)) {
            loadPayDetails();
        }
    }

    private void requestPermission() {
        PermissionDialog dialog = new PermissionDialog();
        dialog.setOnResultListener(this::onPermissionResult);
        getContext();
        dialog.open(this, false);
    }

    /**
     * Swipe-refresh handler. Without permissions it just stops the spinner. When online, in
     * multi-user mode and logged in, it shows an ActionDialog whose confirm opens the permission
     * dialog. In every other case it reloads at once, and the load stops the spinner at its end.
     */
    private void refreshPayData() {
        getContext();
        if (AppUtils.checkPermissions(this, AppUtils.REQUIRED_PERMISSIONS)) {
            if (AppUtils.isOnline() && AccountMode.isMultiUser() && UserSession.isLoggedIn()) {
                ActionDialog dialog = new ActionDialog();
                dialog.setOnConfirm(this::requestPermission);
                dialog.start();
            } else {
                loadPayDetails();
            }
        } else {
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Clears CustomerPayRepo before opening the edit screen so the form starts from this pay's ids
     * and name in edit mode. The sheet is dismissed whether or not permissions allowed the edit.
     */
    private void openEditPay(d.f.a.e.a buySheet, View ignored) {
        if (!AppUtils.checkPermissions(ActivityViewCustomerPay.this, AppUtils.REQUIRED_PERMISSIONS)) {
            buySheet.dismiss();
            return;
        }
        CustomerPayRepo.clear();
        Intent i = new Intent(ActivityViewCustomerPay.this, ActivityAddOrEditCustomerPay.class);
        i.putExtra("customer_id", customerId);
        i.putExtra("customer_pay_id", customerPayId);
        i.putExtra("customer_name", customerName);
        i.putExtra("editMode", true);
        startActivity(i);
        buySheet.dismiss();
    }

    /**
     * A marketer whose DELETE_PAY access is NO_ACCESS gets a toast and the sheet stays open.
     * Anyone else sees the confirmation dialog and the sheet closes.
     */
    private void confirmDelete(d.f.a.e.a buySheet, View ignored) {
        if (UserSession.isMarketer()) {
            if (MarketerPermissions.getAccess(MarketerPermissions.DELETE_PAY) == MarketerPermissions.NO_ACCESS) {
                AppUtils.showToast(R.string.no_permission);
                return;
            }
        }
        showDeleteDialog();
        buySheet.dismiss();
    }

    /**
     * Ids are passed as strings. The activity finishes right after removal, so the removed pay is
     * never redrawn.
     */
    private void deletePay(Dialog pDialog, View ignored) {
        CustomerPayRepo.remove(customerId + "", customerPayId + "", true);

        AppUtils.showToast(R.string.pay_removed);
        pDialog.dismiss();
        ActivityViewCustomerPay.this.finish();
    }

    private void openCustomer(View ignored) {
        getContext();
        CustomerUtils.openCustomer(ActivityViewCustomerPay.this, customerId);
    }

    /**
     * The cheque id is kept as a string in the row and converted to a long only for the cheque
     * screen's extra.
     */
    private void openCheque(String chequeId, View ignored) {
        getContext();
        startActivity(new Intent(ActivityViewCustomerPay.this, ActivityViewCheque.class).putExtra("cheque_id", AppUtils.toLong(chequeId)));
    }

    private void openDeposit(long depositId, View ignored) {
        FundUtils.open(ActivityViewCustomerPay.this, depositId);
    }

    private void openCustomerBuy(View ignored) {
        getContext();
        Intent i = new Intent(ActivityViewCustomerPay.this, ActivityViewCustomerBuy.class);
        i.putExtra("customer_buy_id", customerBuyId);
        startActivity(i);
    }

    /**
     * Two queries build the extra rows. The row with id '0' supplies one PayColumn per table
     * column, with its values used as labels. The pay row then fills newValue for each of them,
     * and the last row wins if several match. Each column is passed to addDetailRow as (label,
     * value, column name), so the column name acts as the type filter there.
     */
    void loadColumnValues() {
        columnList.clear();

        // the row with id 0 holds the labels of the columns
        Cursor res = App.getDb().rawQuery("select * from customer_pay where id = '0';", null);

        String[] colNames = res.getColumnNames();

        while (res.moveToNext()) {


            // Every column becomes a PayColumn, including plain ones such as customer_id;
            // addDetailRow drops those whose names lack TEXT, PHONE or PRICE.
            for (String colName : colNames) {
                PayColumn column = new PayColumn();
                column.value = AppUtils.getCursorString(res, colName);
                column.column = colName;

                columnList.add(column);
            }
        }

        res.close();

        res = App.getDb().rawQuery("select * from customer_pay where " +
                "customer_pay_id = '" + customerPayId + "' ;", null);

        // Unlike loadPayDetails, this query does not filter on remove = 0.
        while (res.moveToNext()) {
            for (PayColumn column : columnList) {
                column.newValue = AppUtils.getCursorString(res, column.column);
            }
        }
        res.close();


        for (PayColumn column : columnList) {
            addDetailRow(column.value, column.newValue, column.column);
        }


        // The end of every load, including reloads started by swipe, stops the refresh spinner
        // here.
        if (swipeLayout != null) swipeLayout.setRefreshing(false);

        // The whole window is restyled because rows were added after the fixed rows were styled.
        AppUtils.applyStyle((ViewGroup) getWindow().getDecorView());
    }

    /**
     * The fields are reset first so that a missing or removed row shows zeros and empty text
     * instead of values from a previous load. lastEditDate is not reset and keeps its earlier
     * value.
     */
    void loadPayDetails() {
        container.removeAllViews();
        columnList.clear();
        String modifyBy = "";
        String method = "";
        String info = "";
        String customerPayDate = "";
        String customerPayTime = "";
        String insertby = "";
        customerId = 0;
        customerName = "";
        customerBuyId = 0;
        payAmount = 0;
        chequeList = "";

        // The remove = 0 filter means a removed pay matches no row and leaves the defaults set
        // above.
        Cursor res = App.getDb().rawQuery("select * from customer_pay where " +
                "customer_pay_id = '" + customerPayId + "' AND  remove = 0 ;", null);

        while (res.moveToNext()) {
            customerId = AppUtils.getCursorLong(res, "customer_id");
            customerBuyId = AppUtils.getCursorLong(res, "customer_buy_id");
            customerName = AppUtils.getCursorString(res, "name");
            payAmount = AppUtils.getCursorDouble(res, "pay");
            info = AppUtils.getCursorString(res, "info");
            customerPayDate = AppUtils.getCursorString(res, "customer_pay_date");
            customerPayTime = AppUtils.getCursorString(res, "customer_pay_time");
            method = AppUtils.getCursorString(res, "method");
            chequeList = AppUtils.getCursorString(res, "cheque");
            modifyBy = AppUtils.getCursorString(res, "modify_by_user");
            insertby = AppUtils.getCursorString(res, "insert_by_user");
            lastEditDate = (AppUtils.getCursorLong(res, "last_edit_date"));
        }


        res.close();
        // The name stored on the customer record takes priority when it is non-empty; otherwise
        // the name saved on the pay row is shown.
        String newName = CustomerUtils.getName(customerId);
        if (newName.length() > 0) {
            customerName = newName;
        }
        //create and set img
        View lyt = getLayoutInflater().inflate(R.layout.img_circle_view, null);

        avatar = lyt.findViewById(R.id.img);
        avatar.setOnClickListener(this);
        TextView txtImg = lyt.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.bank_card));

        container.addView(lyt);

        // The image key is "customer_pay_" plus the pay id, the same base name that
        // showOptionsSheet looks for in the image directory.
        ImageLoader imgLoad = new ImageLoader();
        getContext();
        imgLoad.load(ActivityViewCustomerPay.this, "customer_pay_" + customerPayId, avatar,
                lastEditDate);

        //create and set customerId
        lyt = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView txt = lyt.findViewById(R.id.edt);
        TextView txtdesc = lyt.findViewById(R.id.txtDesc);
        txtdesc.setText(CustomerPayRepo.LABEL_CUSTOMER_ID);
        txt.setText(customerId + "");

        container.addView(lyt);

        //create and set name
        lyt = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txt = lyt.findViewById(R.id.edt);
        txtdesc = lyt.findViewById(R.id.txtDesc);
        txtdesc.setText(CustomerPayRepo.LABEL_NAME);
        txt.setText(customerName + "");

        container.addView(lyt);
        lyt.setOnClickListener(v -> openCustomer(v));

        //create and set payAmount
        lyt = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txt = lyt.findViewById(R.id.edt);
        txtdesc = lyt.findViewById(R.id.txtDesc);
        txtdesc.setText(CustomerPayRepo.LABEL_PAY);
        txt.setText(Html.fromHtml("<b>" + App.getNumberFormat().format(payAmount) + "</b> " + App.getCurrency()));

        container.addView(lyt);

        // Reset before the loop so a reload does not add the same cheques twice. For example, two
        // existing cheques of 100 and 250 give a chequeTotal of 350.
        chequeTotal = 0;
        MyCustomFlexView chequeView = new MyCustomFlexView(ActivityViewCustomerPay.this);
        chequeView.setDesc(getString(R.string.recived_cheques));
        chequeView.setup();

        // Empty ids and ids not found by ChequeUtils.exists are skipped. Each kept cheque becomes
        // a clickable item showing its formatted amount and state label.
        for (String chequeID : ChequeUtils.split(chequeList)) {
            if (chequeID != null && chequeID.length() > 0
                    && ChequeUtils.exists(chequeID)) {
                double amount = ChequeUtils.getAmount(chequeID);
                getContext();
                View cheque = ChequeUtils.createItemView(ActivityViewCustomerPay.this, App.getNumberFormat().format(amount) + " " + App.getCurrency()
                        , ChequeUtils.getStateLabel(ChequeUtils.getState(chequeID)));
                cheque.setOnClickListener(v -> openCheque(chequeID, v));

                chequeView.addItem(cheque);

                chequeTotal += amount;
            }
        }

        container.addView(chequeView);


        // The deposit linked to this pay is found by pay id. Its label reads deposit_to_fund when
        // FundUtils.getType returns TYPE_FUND, and deposit_to_account for any other type.
        long depositId = DepositDetailActivity.findByCustomerPay(customerPayId);

        MyCustomTextView fullName = new MyCustomTextView(ActivityViewCustomerPay.this);
        container.addView(fullName);
        fullName.setText(FundUtils.getName(depositId) + "");
        fullName.setOnClickListener(v -> openDeposit(depositId, v));

        if (FundUtils.getType(depositId)
                == FundUtils.TYPE_FUND)
            fullName.setDescText(getString(R.string.deposit_to_fund));
        else
            fullName.setDescText(getString(R.string.deposit_to_account));

        //create and set method
        lyt = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txt = lyt.findViewById(R.id.edt);
        txtdesc = lyt.findViewById(R.id.txtDesc);
        txtdesc.setText(CustomerPayRepo.LABEL_METHOD);
        txt.setText(method + "");

        container.addView(lyt);

        //create and set info
        lyt = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txt = lyt.findViewById(R.id.edt);
        txtdesc = lyt.findViewById(R.id.txtDesc);
        txtdesc.setText(CustomerPayRepo.LABEL_INFO);
        txt.setText(info + "");

        container.addView(lyt);

        //create and set customerPayDate
        lyt = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txt = lyt.findViewById(R.id.edt);
        txtdesc = lyt.findViewById(R.id.txtDesc);
        txtdesc.setText(CustomerPayRepo.LABEL_DATE);
        txt.setText(customerPayDate + "");

        container.addView(lyt);

        //create and set customerPayTime
        lyt = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        txt = lyt.findViewById(R.id.edt);
        txtdesc = lyt.findViewById(R.id.txtDesc);
        txtdesc.setText(CustomerPayRepo.LABEL_TIME);
        txt.setText(customerPayTime + "");

        container.addView(lyt);

        // The link to the purchase appears only when the pay belongs to a purchase, that is when
        // customerBuyId is greater than 0.
        if (customerBuyId > 0) {
            lyt = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            txt = lyt.findViewById(R.id.edt);
            txtdesc = lyt.findViewById(R.id.txtDesc);
            txtdesc.setText(R.string.pay_in_buy);
            txt.setText(R.string.this_pay_in_buy_time);

            lyt.setOnClickListener(v -> openCustomerBuy(v));

            container.addView(lyt);
        }


        // The extra columns come after the fixed rows, and the bottom total is computed after the
        // fields above are set.
        loadColumnValues();
        updateTotalTitle();
        // Employee rows appear only in multi-user mode for non-marketers. The modified-by row is
        // added only when it is non-empty and differs from the inserter, so a pay inserted and
        // edited by the same user shows a single row.
        if (AccountMode.isMultiUser()) {
            if (!UserSession.isMarketer()) {
                MyCustomTextView insertBy = new MyCustomTextView(ActivityViewCustomerPay.this);
                insertBy.setHintAndDescText(getString(R.string.added_by_employee));
                insertBy.setText(insertby);
                container.addView(insertBy);
                AppUtils.applyStyle(insertBy);

                if (modifyBy.length() > 0 && !insertby.equals(modifyBy)) {
                    MyCustomTextView modifyBy_t = new MyCustomTextView(ActivityViewCustomerPay.this);
                    modifyBy_t.setHintAndDescText(getString(R.string.edited_by_employee));
                    modifyBy_t.setText(modifyBy);
                    container.addView(modifyBy_t);
                    AppUtils.applyStyle(modifyBy_t);
                }
            }
        }
    }

    /**
     * Total = pay amount plus cheque amounts, where cheques in state 3 are skipped and type-2
     * cheques are subtracted. Example: a pay of 1000 with a 500 cheque of another type and a 200
     * type-2 cheque gives 1000 + 500 − 200 = 1300. A negative total leaves the title text
     * unchanged.
     */
    void updateTotalTitle() {
        TextView txt = (TextView) findViewById(R.id.txtTitleBottom);
        double totalBuyAmount = payAmount;

        // This split is done directly on "#", so the empty pieces it yields still reach the
        // ChequeUtils lookups.
        String[] chequeList_ = chequeList.split("#");
        double totalChequeAmounts = 0;
        for (String chequeId : chequeList_) {
            if (ChequeUtils.getState(chequeId) == 3)
                continue;
            double amount = ChequeUtils.getAmount(chequeId);

            if (ChequeUtils.getType(AppUtils.toLong(chequeId))
                    == 2) {
                amount *= -1;
            }

            totalChequeAmounts += amount;
        }

        double totalBuy_ = (totalBuyAmount + totalChequeAmounts);

        if (totalBuy_ >= 0) {
            txt.setText(getString(R.string.all_payes) + App.getNumberFormat().format(totalBuy_) + " " + App.getCurrency());
        }
    }

    /**
     * Builds the options sheet from the bottom_sheet_view_customer_buy layout with pay-specific
     * texts. The edit row routes to openEditPay and the delete row to confirmDelete, and both
     * receive the sheet so they can dismiss it.
     */
    void showOptionsSheet() {
        final d.f.a.e.a buySheet = new d.f.a.e.a(this);
        View customer_buy_sheet = getLayoutInflater().inflate(R.layout.bottom_sheet_view_customer_buy, null);

        CircleImageView imgFab = customer_buy_sheet.findViewById(R.id.imgFab);
        TextView txtFab = customer_buy_sheet.findViewById(R.id.txtFab);

        txtFab.setText(getText(R.string.bank_card));

        // The path is plain concatenation, so the image directory string must end with a
        // separator. When no file exists the preview is cleared rather than left showing an
        // earlier bitmap.
        File img = new File(App.getImageDir() + "customer_pay_" + customerPayId + ".jpg");
        if (img.exists()) {
            imgFab.setImageBitmap(BitmapFactory.decodeFile(img.getAbsolutePath()));
        } else {
            imgFab.setImageBitmap(null);
        }

        TextView edit = customer_buy_sheet.findViewById(R.id.txtEditTitle);
        TextView delet = customer_buy_sheet.findViewById(R.id.txtDeletTitle);
        edit.setText(getString(R.string.edit_pay));
        delet.setText(R.string.remove_pay);

        View lyt_edit = customer_buy_sheet.findViewById(R.id.lyt_edit);
        lyt_edit.setOnClickListener(v -> openEditPay(buySheet, v));

        View lyt_delet = customer_buy_sheet.findViewById(R.id.lyt_delet);
        lyt_delet.setOnClickListener(v -> confirmDelete(buySheet, v));

        buySheet.r(2);
        buySheet.v(customer_buy_sheet);
        buySheet.x(-2);
        buySheet.s(true);

        buySheet.z(new DecelerateInterpolator());
        buySheet.D(new DecelerateInterpolator());

        buySheet.y(200);
        buySheet.C(200);

        buySheet.show();
        AppUtils.applyStyle((ViewGroup) customer_buy_sheet);
    }


    /**
     * Rows are shown only for column names containing TEXT, PHONE or PRICE that are not in
     * HiddenFields. A label of "0" is replaced by CustomerUtils.DEFAULT_LABEL.
     */
    void addDetailRow(String hint, String text, String type) {
        if (!type.contains("TEXT") && !type.contains("PHONE") && !type.contains("PRICE"))
            return;
        if (HiddenFields.getColumns().contains(type))
            return;

        View lyt = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView txtDesc = lyt.findViewById(R.id.txtDesc);
        TextView edt = lyt.findViewById(R.id.edt);
        TextView txtRight = lyt.findViewById(R.id.txtIcon);
        if (hint.equals("0"))
            txtDesc.setText(CustomerUtils.DEFAULT_LABEL);
        else
            txtDesc.setText(hint);



        // Empty text shows "-" for TEXT or PHONE and "0" otherwise. TEXT is tested first here but
        // PRICE first below, so a name containing both shows "-" when empty and a formatted price
        // when filled.
        if (text != null && text.length() == 0) {
            if (type.contains("TEXT") || type.contains("PHONE")) {
                edt.setText("-");
            } else {
                edt.setText("0");
            }
        } else {
            // Only digit-only text is parsed. For example, "15000" is shown with the number format
            // and the currency, while text such as "15.5" leaves the field at its layout default.
            if (type.contains("PRICE")) {
                if (TextUtils.isDigitsOnly(text)) {
                    long num = Long.parseLong(text);
                    edt.setText(App.getNumberFormat().format(num) + " " + App.getCurrency());
                }
            } else if (type.contains("PHONE")) {
                edt.setText(text);
                txtRight.setText(getText(R.string.ic_phone));
                txtRight.setVisibility(View.VISIBLE);
                AppUtils.bindPhoneCall(ActivityViewCustomerPay.this, txtRight, text);
            } else {
                edt.setText(text);
            }
        }
        container.addView(lyt);
    }

    /**
     * The dialog is shown only while the activity is not finishing, and its buttons are wired
     * after show. Yes runs deletePay, no only dismisses, and a touch outside the dialog cancels
     * it.
     */
    void showDeleteDialog() {
        LayoutInflater mInflater = getLayoutInflater();
        final Dialog pDialog = new Dialog(this);
        pDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        pDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View view = mInflater.inflate(R.layout.popup, null);
        pDialog.setContentView(view);
        pDialog.setCanceledOnTouchOutside(true);

        if (!isFinishing())
            pDialog.show();

        AppUtils.applyStyle((ViewGroup) view);
        final TextView title = (TextView) view.findViewById(R.id.txtTitle);
        final TextView desc = (TextView) view.findViewById(R.id.txtDesc);
        final TextView no = (TextView) view.findViewById(R.id.txtNo);
        final TextView yes = (TextView) view.findViewById(R.id.txtYes);

        title.setText(getString(R.string.delet_customer_pay_title));
        desc.setText(getString(R.string.delet_customer_pay_desc));
        yes.setText(getString(R.string.yes));
        no.setText(getString(R.string.no));

        yes.setOnClickListener(view1 -> deletePay(pDialog, view1));

        no.setOnClickListener(view12 -> pDialog.dismiss());
    }

    /**
     * The fab opens the same edit screen as openEditPay when permissions are held and does nothing
     * otherwise. The rotated menu button opens the options sheet.
     */
    @Override
    public void onClick(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.fab:
                if (AppUtils.checkPermissions(ActivityViewCustomerPay.this,
                        AppUtils.REQUIRED_PERMISSIONS)) {
                    CustomerPayRepo.clear();
                    i = new Intent(ActivityViewCustomerPay.this, ActivityAddOrEditCustomerPay.class);
                    i.putExtra("customer_id", customerId);
                    i.putExtra("customer_pay_id", customerPayId);
                    i.putExtra("customer_name", customerName);
                    i.putExtra("editMode", true);
                    startActivity(i);
                }
                break;
            case R.id.txtRight:
                showOptionsSheet();
                break;
        }
    }

    /**
     * A missing id (0) or a removed record shows a toast and finishes before any views are bound.
     * The early return skips the rest of the setup, and the data itself is loaded in onResume.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        title = getString(R.string.view_previos_pay);

        customerPayId = getIntent().getLongExtra("customer_pay_id", 0);
        if (customerPayId == 0) {
            AppUtils.showToast(R.string.pay_not_found);
            finish();
            return;
        }

        if (RecordChecker.isRemoved("customer_pay", customerPayId)) {
            AppUtils.showToast(R.string.pay_not_found);
            finish();
            return;
        }
        container = findViewById(R.id.lytAll);
        fabLabel = findViewById(R.id.txtFab);
        avatar = findViewById(R.id.img);
        findViewById(R.id.fab).setOnClickListener(this);
        fabLabel.setText(getText(R.string.ic_edit));

        menuButton = (TextView) findViewById(R.id.txtRight);
        menuButton.setText(getText(R.string.menu));
        menuButton.setRotation(90);
        menuButton.setOnClickListener(this);

        swipeLayout = findViewById(R.id.swipe);
        swipeLayout.setOnRefreshListener(() -> refreshPayData());
    }


    /**
     * The reload runs on every resume, so changes made on the edit screen appear on return. The
     * avatar is loaded again with the lastEditDate from that load, and the window is then
     * restyled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPayDetails();
        ImageLoader img = new ImageLoader();
        getContext();
        img.load(ActivityViewCustomerPay.this, "customer_pay_" + customerPayId,
                avatar, lastEditDate);
        AppUtils.applyStyle((ViewGroup) getWindow().getDecorView());
    }
}
