/*
 * Shows one saved customer purchase from the customer_buy table as a vertical list of label and
 * value rows in lytAll. It also offers edit, delete, invoice and return-from-sale actions.
 * onCreate closes the screen when the purchase id is missing or has no record, or when a marketer
 * lacks access; only after those checks does it wire the views. onResume calls loadData, which
 * clears lytAll and rebuilds every row, so rows never pile up when the user comes back from
 * another screen. loadData fills customerId, the amounts and the raw strings that the footer, the
 * benefit row, the menu actions and deleteBuy read later. It ends with loadExtraColumns, which
 * appends rows for the extra text, phone and price columns.
 */
package ir.zallemex.supermarket.customer.buy;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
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

import ir.zallemex.supermarket.ActivityLists;
import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.back_from_sale.ActivityBackFromSale;
import ir.zallemex.supermarket.back_from_sale.BackFromSaleDb;
import ir.zallemex.supermarket.cheque.ActivityViewCheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.fund_acc.deposit.DepositDetailActivity;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.invoice.ActivityAddInvoiceInfo;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;

import java.util.ArrayList;

import tools.ActivityAddProductToList;
import tools.AccountMode;
import tools.BaseActivity;
import tools.PermissionDialog;
import tools.custom_views.MyCustomFlexView;
import tools.custom_views.MyCustomTextView;
import tools.ActionDialog;
import tools.BenefitCalculator;
import tools.AppUtils;
import tools.DatabaseProvider.HiddenFields;
import tools.DatabaseProvider.RecordChecker;
import tools.ImageLoader;

/**
 * Handles clicks from the edit fab and the rotated menu text through onClick; every other click
 * target uses its own lambda.
 */
public class ActivityViewCustomerBuy extends BaseActivity implements View.OnClickListener {
    /**
     * customerBuyId comes from the intent once and never changes. customerId is reset to 0 at the
     * start of each loadData and then read from the purchase row, so it stays 0 when no row
     * matches.
     */
    long customerId, customerBuyId;
    /**
     * buyAmount, payAmount and offAmount come from the buy, pay and offs columns. chequeAmount is
     * rebuilt from zero on each load from the cheques linked to this purchase.
     */
    double buyAmount = 0, payAmount = 0, offAmount = 0, chequeAmount = 0;
    /**
     * cheques holds a '#'-separated list of cheque ids. shoppingList is passed unchanged to the
     * list summary and to the shopping list screen.
     */
    String customerName, shoppingList = "", cheques = "";
    TextView txtFab, txtRight;
    LinearLayout lytAll;
    CircleImageView imgBuy;
    SwipeRefreshLayout swipe;
    /**
     * Passed to ImageLoader with the customer_buy_<id> key, both for the page image and for the
     * menu image. It stays 0 until loadData has read a row.
     */
    long lastEditDate = 0;
    /**
     * Cleared both in loadData and in loadExtraColumns, so a reload never keeps columns from an
     * earlier pass.
     */
    ArrayList<BuyColumn> columns = new ArrayList<>();
    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate. Edits, returns and
        // deletions made in screens started from here therefore show up when the user comes back.
        super.onResume();
        loadData();
    }

    /**
     * Opens the shared list screen filtered to back_from_sale rows of this purchase. It is
     * reachable only from the row that loadData adds when BackFromSaleDb.count is above zero.
     */
    private void showBackFromSaleList(View view) {
        getActivity();
        Intent i = new Intent(this, ActivityLists.class);
        i.putExtra("table_name", "back_from_sale");
        i.putExtra("customer_buy_id",customerBuyId);
        startActivity(i);
    }

    /**
     * Called back by BenefitCalculator with the computed benefit. It first writes the plain
     * amount. When both the benefit and offAmount are positive, it replaces the inner text with
     * HTML that adds a small note showing the benefit minus the discount. For example, a value of
     * 500 and an offAmount of 120 show 500 plus a note with 380.
     */
    private void showSellBenefit(MyCustomTextView sell_benefit, double value) {
        sell_benefit.setText(G.getNumberFormat().format(value) + " " + G.getCurrency() );
        if (value>0 && offAmount>0) {
            // نمایش سود فروش بدون در نظر گرفتن تخفیف
            sell_benefit.getTextView().setText(Html.fromHtml( G.getNumberFormat().format(value) + " " + G.getCurrency() + " " + AppUtils.toSmallHtml("(" + getString(R.string.benefit_no_off) + " : " + G.getNumberFormat().format(AppUtils.add(value,-offAmount)) + " " + G.getCurrency() + ")")));
        }
        sell_benefit.hideIcon(this);
    }

    /**
     * Ignores the flag it receives and checks the storage read permission again itself. The list
     * reloads only when that permission is now granted.
     */
    private void onPermissionResult(boolean permited) {
        if (AppUtils.checkPermission(this, AppUtils.readExternalStorage) ) loadData();
    }

    /**
     * Shows the permission dialog with false as its second argument and sends its result through
     * onPermissionResult.
     */
    private void showPermissionDialog() {
        PermissionDialog permissionDialog = new PermissionDialog();
        permissionDialog.setOnResult(this::onPermissionResult);
        getActivity();
        permissionDialog.show(this, false);
    }

    private void refresh() {
        getActivity();
        // Without storage permission this method only stops the refresh spinner.
        if (AppUtils.checkPermission(this, AppUtils.readExternalStorage) ) {
            // With sync on, in multi-user mode and with a logged-in user, the spinner stops and an
            // ActionDialog is shown instead of reloading. Confirming that dialog opens the
            // permission dialog. In every other case loadData runs, and loadExtraColumns stops the
            // spinner at its end.
            if ((AppUtils.isSyncEnabled() && AccountMode.isMultiUser() && UserSession.isLoggedIn())) {
                swipe.setRefreshing(false);
                ActionDialog actionDialog = new ActionDialog();
                actionDialog.setOnConfirm(this::showPermissionDialog);
                actionDialog.show();
            } else loadData();
        } else swipe.setRefreshing(false);
    }

    /**
     * value holds a column's content in the row with id '0' and is used as that column's title.
     * dbValue holds the same column's content in this purchase's row, and stays null when no such
     * row matches.
     */
    static class BuyColumn {
        String value;
        String columnName;
        String dbValue;
    }

    /**
     * A marketer whose MODIFY_SALES level is DENIED gets a toast, and the passed dialog stays
     * open. Everyone else gets the confirmation dialog, and the passed dialog is dismissed.
     * Nothing is deleted until the user picks yes there.
     */
    private void onDeleteClick(d.f.a.e.a dialog, View view) {
        if (UserSession.isMarketer()){
            // مارکته است ، باید سطح دسترسی او به مارکتر سنجیده شود
            if (MarketerPermissions.getLevel(MarketerPermissions.MODIFY_SALES) == MarketerPermissions.DENIED) {
                // کاربر به حذف خرید مشتری دسترسی ندارد
                AppUtils.toast(R.string.no_permission);
                return;
            }
        }

        showDeleteDialog();
        dialog.dismiss();
    }

    /**
     * Finishes this screen after starting the invoice screen, so going back from the invoice does
     * not return here.
     */
    private void openInvoice(View view) {
        getActivity();
        Intent intent = new Intent(this, ActivityAddInvoiceInfo.class);
        intent.putExtra("customer_buy_id",customerBuyId);
        startActivity(intent);
        finish();
    }

    /**
     * Uses the same MODIFY_SALES check as deletion. This screen stays open, so onResume reloads it
     * afterwards and the return-from-sale row can appear.
     */
    private void openBackFromSale(View view) {
        if (UserSession.isMarketer()){
            // شخص جاری یک مارکته است
            if (MarketerPermissions.getLevel(MarketerPermissions.MODIFY_SALES) == MarketerPermissions.DENIED) {
                // مارکتر به برگشت از فروش دسترسی ندارد
                AppUtils.toast(R.string.no_permission);
                return;
            }
        }
        getActivity();
        // شروع فرایند برگشت از فروش
        Intent intent = new Intent(this, ActivityBackFromSale.class);
        intent.putExtra("customer_buy_id", customerBuyId);
        startActivity(intent);
    }

    /**
     * Follows the same steps as the fab case in onClick. BuyCartHelper is reset before the edit
     * screen starts, with editMode true and the customer id, purchase id and name from the last
     * load. The passed dialog is dismissed even when the storage permission is missing and nothing
     * opens.
     */
    private void onEditClick(d.f.a.e.a dialog, View view) {
        getActivity();
        if (AppUtils.checkPermission(this, AppUtils.readExternalStorage) ) {
            BuyCartHelper.reset();
            getActivity();
            Intent intent = new Intent(this, ActivityAddOrEditCustomerBuy.class);
            intent.putExtra("customer_id",customerId);
            intent.putExtra("customer_buy_id",customerBuyId);
            intent.putExtra("customer_name",customerName);
            intent.putExtra("editMode",true);
            startActivity(intent);
        }
        dialog.dismiss();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        pageTitle = getString(R.string.view_previos_buy);
        // A missing extra defaults to 0, which the check below treats the same as an unknown
        // purchase.
        customerBuyId = getIntent().getLongExtra("customer_buy_id", 0);

        if (customerBuyId == 0) {
            // عدم وجود آیدی برای خرید
            AppUtils.toast(R.string.buy_not_found);
            finish();
            return;
        } else {
            if (RecordChecker.isMissing("customer_buy", customerBuyId)){
                // عدم وجود رکورد در دیتابیس
                AppUtils.toast(R.string.buy_not_found);
                finish();
                return;
            }
        }

        // NO_ACCESS closes the screen. OWN_ONLY lets a marketer view only purchases whose stored
        // marketer id equals the id of the current session. Any other level goes straight on.
        if (UserSession.isMarketer()){
            // مارکته است ، باید سطح دسترسی او به مارکتر سنجیده شود
            if (MarketerPermissions.getLevel(MarketerPermissions.CUSTOMER_BUYS) == MarketerPermissions.NO_ACCESS) {
                // کاربر دسترسی ندارد
                AppUtils.toast(R.string.no_permission);
                finish();
                return;
            } else if (MarketerPermissions.getLevel(MarketerPermissions.CUSTOMER_BUYS) == MarketerPermissions.OWN_ONLY) {
                // کاربر تنها به موارد خود دسترسی دارد
                String marketerId = BuyCartHelper.getMarketerId(customerBuyId);
                if (!marketerId.equals(UserSession.getMarketerId())){
                    // آیدی مارکتر ثبت کننده خرید با آیدی کاربر جاری برابر نیست
                    AppUtils.toast(R.string.no_permission);
                    finish();
                    return;
                }
            }
        }

        // These views are wired only after every check above has passed; each rejecting branch
        // returns before reaching here.
        lytAll = findViewById(R.id.lytAll);

        txtFab = findViewById(R.id.txtFab);
        findViewById(R.id.fab).setOnClickListener(this);
        txtFab.setText(getText(R.string.ic_edit));

        txtRight = findViewById(R.id.txtRight);
        txtRight.setText(getString(R.string.menu));
        txtRight.setRotation(90);

        txtRight.setOnClickListener(this);

        swipe = findViewById(R.id.swipe);
        // A pull gesture goes through refresh, which decides between reloading, asking for
        // permission, or only stopping the spinner.
        swipe.setOnRefreshListener(this::refresh);

    }

    @Override
    public void onClick(View view) {
        // The fab starts the edit screen only when the storage read permission is granted.
        // txtRight opens the action menu.
        switch (view.getId()) {
            case R.id.fab : {
                getActivity();
                if (AppUtils.checkPermission(this, AppUtils.readExternalStorage) ) {
                    BuyCartHelper.reset();
                    getActivity();
                    Intent intent = new Intent(this, ActivityAddOrEditCustomerBuy.class);
                    intent.putExtra("customer_id", customerId);
                    intent.putExtra("customer_buy_id", customerBuyId);
                    intent.putExtra("customer_name", customerName);
                    intent.putExtra("editMode", true);
                    startActivity(intent);
                }
            } break;
            case R.id.txtRight: {
                showMenu();
            }
        }
    }

    /**
     * Adds one row for an extra column. textdesc is the title, textvalue is this purchase's value,
     * and tablecolumn_ is the column name that sets the row's format.
     */
    void addColumnView(String textdesc, String textvalue, String tablecolumn_) {
        if (tablecolumn_.contains("TEXT") || tablecolumn_.contains("PHONE") || tablecolumn_.contains("PRICE")) {
            // اضافه کردن فیلدهای جدید تنها محدود به فیلد هایی است که نوع آن تکست یا عدد باشد
        } else return;

        // Columns listed by HiddenFields get no row, even when their names match.
        if (HiddenFields.getColumns().contains(tablecolumn_)) return;

        View v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView desc = v.findViewById(R.id.txtDesc),
                value = v.findViewById(R.id.edt),
                icon = v.findViewById(R.id.txtIcon);
        // A title of "0" is replaced by the shared default title from CustomerUtils.
        if(textdesc.equals("0"))
            desc.setText(CustomerUtils.defaultTitle);
        else
            desc.setText(textdesc);

        // A null value skips this branch and reaches the formatting below. An empty value shows
        // "0" for price-only columns and "-" for text or phone columns.
        if (textvalue != null && textvalue.length() == 0) {
            // مقدار خالی: نمایش مقدار پیش فرض
            if (!tablecolumn_.contains("TEXT") && !tablecolumn_.contains("PHONE"))
                value.setText("0");
            else
                value.setText("-");
            lytAll.addView(v);
            return;
        }

        // PRICE is checked before PHONE, so a name containing both is formatted as a price. Only
        // pure digit strings are formatted: "1500" shows as a formatted number with the currency.
        // Values such as "12.5" or "-3" fail isDigitsOnly and leave the value view unset. A digit
        // string too long for a long makes parseLong throw.
        if (tablecolumn_.contains("PRICE")) {
            // انجام محاسبات بعدی در صورتی نشان میدهد که ستون مورد نظر قیمت باشد
            if (textvalue != null && TextUtils.isDigitsOnly(textvalue)) {
                long ln = Long.parseLong(textvalue);
                value.setText(G.getNumberFormat().format(ln) + " " + G.getCurrency());
            }
        } else if (tablecolumn_.contains("PHONE")) {
            // نمایش شماره تلفن با یک آیکون مشخص
            value.setText(textvalue);
            icon.setText(getText(R.string.ic_phone));
            icon.setVisibility(View.VISIBLE);
            getActivity();
            // Wires the phone icon to start a call to the same number the row shows.
            AppUtils.setCallListener(this, icon, textvalue);
        } else
            value.setText(textvalue);
        lytAll.addView(v);
    }

    /**
     * Builds a title-less confirmation dialog with a transparent background from the popup layout.
     * It is shown only while the activity is not finishing, but its texts and listeners are set
     * either way. The font is applied after show, once the views are attached.
     */
    void showDeleteDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog dialog2 = new Dialog(this);
        dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog2.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View inflate = layoutInflater.inflate(R.layout.popup, null);
        dialog2.setContentView(inflate);
        dialog2.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog2.show();
        AppUtils.applyFont((ViewGroup) inflate);

        TextView txtTitle = inflate.findViewById(R.id.txtTitle),
                txtDesc = inflate.findViewById(R.id.txtDesc),
                no = inflate.findViewById(R.id.txtNo),
                yes = inflate.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_customer_buy_title));
        txtDesc.setText(getString(R.string.delet_customer_buy_desc));
        yes.setText(getString(R.string.yes));
        no.setText(getString(R.string.no));
        yes.setOnClickListener(view -> deleteBuy(dialog2, view));
        no.setOnClickListener(view -> dialog2.dismiss());
    }

    /**
     * Runs only from the yes button. It deletes this purchase for the customerId from the last
     * load, then looks up and deletes the matching deposit. It then sets the flag that makes
     * ActivityLists rebuild its lists, and finally closes both the dialog and this screen.
     */
    private void deleteBuy(Dialog dialog, View view) {
        // حذف خرید مشتری
        BuyCartHelper.delete(customerId+"", customerBuyId+"", true);
        // اطمینان از فیلد فعلی خرید مشتری مورد نظر
        long fundid = DepositDetailActivity.getDepositId(customerBuyId);
        // برگشت به حالت پیش فرض
        DepositDetailActivity.deleteDeposit(fundid,true);
        // درخواست تولید مجدد لیست داشبورد و سایر لیست های اصلی
        ActivityLists.refreshLists=true;

        dialog.dismiss();
        finish();
    }

    /**
     * The first query reads the row with id '0' to get every column name together with that row's
     * content as a title. When that row does not exist, columns stays empty and no extra rows are
     * added.
     */
    void loadExtraColumns() {
        // کوئری بعدی برای ثبت نام فیلدها در پایگاه داده است
        columns.clear();
        Cursor cursor = G.getDatabase()
                .rawQuery("select * from customer_buy where id = '0';", null);
        String[] column_names = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String column_name : column_names) {
                BuyColumn buyColumn = new BuyColumn();
                buyColumn.value = AppUtils.getString(cursor, column_name);
                buyColumn.columnName = column_name;
                columns.add(buyColumn);
            }
        }
        cursor.close();
        // When several rows match, the last one read wins for every column. addColumnView then
        // drops every column whose name lacks TEXT, PHONE or PRICE, so the fixed columns shown by
        // loadData are not repeated.
        cursor = G.getDatabase()
                .rawQuery("select * from customer_buy where remove = 0 " +
                        "AND customer_buy_id = '" + customerBuyId + "' ;", null);
        while (cursor.moveToNext()) {
            for (BuyColumn buyColumn: columns) {
                buyColumn.dbValue = AppUtils.getString(cursor, buyColumn.columnName);
            }
        }
        cursor.close();
        for (BuyColumn buyColumn: columns) {
            addColumnView(buyColumn.value, buyColumn.dbValue, buyColumn.columnName);
        }

        // Stops the spinner that refresh started. The font is then applied to the whole window,
        // which also covers the rows loadData added before this call.
        if (swipe != null)
            swipe.setRefreshing(false);
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    void loadData() {
        //پاک کردن ای لین اولیه برای اینکه مطالب درون ان هربار حذف و دوباره نمایش داده شوند
        lytAll.removeAllViews();
        columns.clear();
        // These resets mean that, when no row matches, the page shows customer id 0 and an empty
        // name instead of values from an earlier load.
        customerId = 0;
        customerName = "";
        Cursor cursor = G.getDatabase()
                .rawQuery("select * from customer_buy where remove = 0 " +
                        "AND customer_buy_id = '" + customerBuyId + "' ;", null);
        String info = "", buy_date = "", buy_time = "", ifby = "", eyby="";
        // Every matching row overwrites the fields, so the last non-removed row read is the one
        // shown.
        while (cursor.moveToNext()) {
            customerId = AppUtils.getLong(cursor, "customer_id");
            customerName = AppUtils.getString(cursor, "name");
            buyAmount = AppUtils.getDouble(cursor, "buy");
            payAmount = AppUtils.getDouble(cursor, "pay");
            offAmount = AppUtils.getDouble(cursor, "offs");
            info = AppUtils.getString(cursor, "info");
            buy_date = AppUtils.getString(cursor, "customer_buy_date");
            buy_time = AppUtils.getString(cursor, "customer_buy_time");
            shoppingList = AppUtils.getString(cursor, "customer_shoping_list");
            cheques = AppUtils.getString(cursor, "cheque");
            eyby = AppUtils.getString(cursor, "modify_by_user");
            ifby = AppUtils.getString(cursor, "insert_by_user");
            lastEditDate = AppUtils.getTime(cursor, "last_edit_date");
        }
        cursor.close();

        // بازنگری در مشخصات مشتری
        String name = CustomerUtils.getName(customerId);
        // A non-empty name from the customer record replaces the name stored with the purchase; an
        // empty result keeps the stored one.
        if (name.length() > 0) customerName = name;

        // element image to the layout
        final View view = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        imgBuy = view.findViewById(R.id.img);
        imgBuy.setOnClickListener(this);
        TextView txt = view.findViewById(R.id.txtImg);
        txt.setText(getString(R.string.ic_camera));
        lytAll.addView(view);

        ImageLoader imageLoader = new ImageLoader();
        getActivity();
        // The same key and lastEditDate are used in showMenu, so both images come from the same
        // source.
        imageLoader.load(this, "customer_buy_" + customerBuyId, imgBuy, lastEditDate);

        // نمایش کد مشتری
        View id_customer_buy = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView id_customer_buy_txtEdt = id_customer_buy.findViewById(R.id.edt);
        TextView id_customer_buy_txtDesc = id_customer_buy.findViewById(R.id.txtDesc);
        id_customer_buy_txtDesc.setText(BuyCartHelper.customerIdTitle);
        id_customer_buy_txtEdt.setText(customerId+"");
        lytAll.addView(id_customer_buy);

        // نمایش مشتری
        View customer = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView customer_txtEdt = customer.findViewById(R.id.edt);
        TextView customer_txtDesc = customer.findViewById(R.id.txtDesc);
        customer_txtDesc.setText(BuyCartHelper.customerNameTitle);
        customer_txtEdt.setText(customerName+"");
        lytAll.addView(customer);
        customer.setOnClickListener(v -> openCustomer(v));

        // نمایش مبلغ خرید کالا
        View buy = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView buy_txtEdt = buy.findViewById(R.id.edt);
        TextView buy_txtDesc = buy.findViewById(R.id.txtDesc);
        buy_txtDesc.setText(BuyCartHelper.buyTitle);
        buy_txtEdt.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(buyAmount) + "</b> " + G.getCurrency()));
        lytAll.addView(buy);

        // مبلغ پرداخت شده
        View pay = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView pay_txtEdt = pay.findViewById(R.id.edt);
        TextView pay_txtDesc = pay.findViewById(R.id.txtDesc);
        pay_txtDesc.setText(BuyCartHelper.payTitle);
        pay_txtEdt.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(payAmount) + "</b> " + G.getCurrency()));
        lytAll.addView(pay);

        // مبلغ تخفیف داده شده
        View off = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView off_txtEdt = off.findViewById(R.id.edt);
        TextView off_txtDesc = off.findViewById(R.id.txtDesc);
        off_txtDesc.setText(BuyCartHelper.offsTitle);
        off_txtEdt.setText(Html.fromHtml("<b>" + G.getNumberFormat().format(offAmount) + "</b> " + G.getCurrency()));
        lytAll.addView(off);

        // لیست موارد خریداری شده
        View shoping = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView shoping_txtEdt = shoping.findViewById(R.id.edt);
        // The length filter also applies to setText, so at most 1000 characters of the summary
        // appear, on up to 30 lines.
        shoping_txtEdt.setMaxLines(30);
        shoping_txtEdt.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(1000)
        });
        TextView shoping_txtDesc = shoping.findViewById(R.id.txtDesc);
        shoping_txtDesc.setText(BuyCartHelper.shoppingListTitle + getString(R.string.click_for_view));
        shoping_txtEdt.setText(AppUtils.listSummary(shoppingList) + "");
        lytAll.addView(shoping);
        shoping_txtEdt.setTextIsSelectable(false);
        shoping.setOnClickListener(v -> openShoppingList(v));

        // چک های دریافت شده
        chequeAmount = 0;
        MyCustomFlexView flexView = new MyCustomFlexView(this);
        flexView.setDesc(getString(R.string.recived_cheques));
        flexView.hideIcon();
        // For example, "12#15" gives ids 12 and 15, and empty pieces are skipped. Ids that
        // ChequeUtils cannot find get no chip and add nothing. A cheque with status 3 still shows
        // a chip but is left out of chequeAmount; with 12 worth 200 at status 1 and 15 worth 300
        // at status 3, chequeAmount is 200.
        String[] arr_cheques = cheques.split("#");
        for (String cheque_id: arr_cheques) {
            if (cheque_id != null && cheque_id.length()>0)
                if (ChequeUtils.exists(cheque_id)) {
                    double ch = ChequeUtils.getAmount(cheque_id);
                    getActivity();
                    View ch_view = ChequeUtils.createView(this, G.getNumberFormat().format(ch) + " " + G.getCurrency(), ChequeUtils.getStatusTitle(ChequeUtils.getStatus(cheque_id)) );
                    ch_view.setOnClickListener(v -> openCheque(cheque_id, v));
                    flexView.addItem(ch_view);
                    // محاسبه مبلغ از طرف حساب
                    if (ChequeUtils.getStatus(cheque_id) != 3) chequeAmount += ch;
                }
        }
        lytAll.addView(flexView);

        // کنترل سپرده ی مشتری
        if (payAmount > 0) {
            // این طرف حساب وجه نقدی را پرداخت نموده است
            // اطمینان حاصل کنیم که برای انجام این خرید کالا طرف حساب مقداری در حسابش سپرده شده است
            View deposit_customer = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView deposit_customer_txtEdt = deposit_customer.findViewById(R.id.edt);
            TextView deposit_customer_txtDesc = deposit_customer.findViewById(R.id.txtDesc);
            long customerdepositid = DepositDetailActivity.getFundId(customerBuyId);
            // نمایش مبلغ واریز شده در شماره حساب
            deposit_customer_txtEdt.setText(FundUtils.getTitle(customerdepositid)+"");
            lytAll.addView(deposit_customer);
            deposit_customer_txtEdt.setText(FundUtils.getTitle(customerdepositid)+"");
            deposit_customer.setOnClickListener(v -> openDeposit(customerdepositid, v));
            // بر چسب بندی حساب خرید به حساب صندوق یا شماره حساب بانکی
            if (FundUtils.getType(customerdepositid)==FundUtils.TYPE_FUND) {
                deposit_customer_txtDesc.setText(getString(R.string.deposit_to_fund));
            } else {
                deposit_customer_txtDesc.setText(getString(R.string.deposit_to_account));
            }
        }


        // سایر مشخصات
        // توضیحات
        View info_ = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView info_txtEdt = info_.findViewById(R.id.edt);
        TextView info_txtDesc = info_.findViewById(R.id.txtDesc);
        info_txtDesc.setText(BuyCartHelper.infoTitle);
        info_txtEdt.setText(info+"");
        lytAll.addView(info_);
        // تاریخ ثبت خرید
        View date = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView date_txtEdt = date.findViewById(R.id.edt);
        TextView date_txtDesc = date.findViewById(R.id.txtDesc);
        date_txtDesc.setText(BuyCartHelper.dateTitle);
        date_txtEdt.setText(buy_date+"");
        lytAll.addView(date);
        // زمان ثبت خرید
        View time = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView time_txtEdt = time.findViewById(R.id.edt);
        TextView time_txtDesc = time.findViewById(R.id.txtDesc);
        time_txtDesc.setText(BuyCartHelper.timeTitle);
        time_txtEdt.setText(buy_time+"");
        lytAll.addView(time);

        // اطلاعات کالاهای برگشت از فروش
        if (BackFromSaleDb.count(customerBuyId) > 0) {
            View bfs = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView bfs_txtEdt = bfs.findViewById(R.id.edt);
            bfs_txtEdt.setMaxLines(2);
            TextView bfs_txtDesc = bfs.findViewById(R.id.txtDesc);
            bfs_txtDesc.setText(R.string.back_from_sell);
            bfs_txtEdt.setText(R.string.click_to_view_bach_from_sell);
            lytAll.addView(bfs);
            bfs.setOnClickListener(v -> showBackFromSaleList(v));
        }

        // نمایش درآمد حاصل از خرید مشتری

        TextView txtFooter = findViewById(R.id.txtTitleBottom);
        txtFooter.setText(getString(R.string.estimate_from_buy) + " " +
                G.getNumberFormat().format( AppUtils.sum(buyAmount,-payAmount,-offAmount,-chequeAmount) ) + " " + G.getCurrency());

        // The row is added in its loading state, and the calculator's callback fills it through
        // showSellBenefit.
        if (!UserSession.isMarketer()) {
            // قطعا سود فروش به دست مارکتر قابل نمایش نیست
            // نمایش سود فروش
            MyCustomTextView sell_benefit = new MyCustomTextView(this);
            sell_benefit.setHintAndDescText(R.string.sell_benefit);
            lytAll.addView(sell_benefit);
            sell_benefit.showLoading();
            BenefitCalculator benefitCalculator = new BenefitCalculator();
            benefitCalculator.setOnResult(val -> showSellBenefit(sell_benefit,val));
            benefitCalculator.calculate(this, customerBuyId);
        }

        // Extra columns come after the fixed rows and before the employee rows.
        loadExtraColumns();

        // The inserting user is always shown here. The modifying user gets a second row only when
        // that name is non-empty and differs from the inserting user, so "a" and "a" give a single
        // row.
        if (AccountMode.isMultiUser() && !UserSession.isMarketer()) {
            MyCustomTextView am = new MyCustomTextView(this);
            am.setHintAndDescText(getString(R.string.added_by_employee));
            am.setText(ifby);
            lytAll.addView(am);
            AppUtils.applyFont(am);

            if ( eyby.length() > 0 && !ifby.equals(eyby) ) {
                MyCustomTextView am_eit = new MyCustomTextView(this);
                am_eit.setHintAndDescText(getString(R.string.edited_by_employee));
                am_eit.setText(eyby);
                lytAll.addView(am_eit);
                AppUtils.applyFont(am_eit);
            }

        }

    }

    /**
     * Builds the action menu from bottom_sheet_view_customer_buy. It clears the default picture
     * and loads the purchase image with the same key as the page. It then shows the invoice and
     * return items and routes each item to its handler, which receives the menu object so it can
     * close it.
     */
    void showMenu() {
        final d.f.a.e.a btmSheet = new d.f.a.e.a(this );
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_view_customer_buy, null);

        CircleImageView imgFab = view.findViewById(R.id.imgFab);
        TextView txtFab = view.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.ic_buy));
        // removed the default image
        imgFab.setImageBitmap(null);
        ImageLoader imageLoader = new ImageLoader();
        getActivity();
        imageLoader.load(this, "customer_buy_" + customerBuyId, imgFab, lastEditDate);

        view.findViewById(R.id.lyt_edit).setOnClickListener(v -> onEditClick(btmSheet,v));

        view.findViewById(R.id.lyt_delet).setOnClickListener(v -> onDeleteClick(btmSheet, v));

        view.findViewById(R.id.lyt_invoice).setVisibility(View.VISIBLE);
        view.findViewById(R.id.lyt_invoice).setOnClickListener(view1 -> openInvoice(view1));

        view.findViewById(R.id.lyt_back_from_sell).setVisibility(View.VISIBLE);
        view.findViewById(R.id.lyt_back_from_sell).setOnClickListener(view1 -> openBackFromSale(view1));

        btmSheet.r(2);
        btmSheet.v(view);
        btmSheet.x(ViewGroup.LayoutParams.WRAP_CONTENT);
        btmSheet.s(true);
        btmSheet.z(new DecelerateInterpolator());
        btmSheet.D( new DecelerateInterpolator());
        btmSheet.y(200);
        btmSheet.C(200);
        btmSheet.show();
        // The font is applied after show, once the menu's views are attached.
        AppUtils.applyFont((ViewGroup) view);
    }

    private void openCustomer(View view) {
        getActivity();
        // Uses customerId from the last load, which is 0 when no purchase row matched.
        CustomerUtils.openCustomer(this, customerId);
    }

    private void openShoppingList(View view) {
        getActivity();
        // Passes the raw shopping list string from the last load.
        ActivityAddProductToList.show(this, shoppingList);
    }

    private void openCheque(String cheque_id, View view) {
        getActivity();
        Intent intent = new Intent(this, ActivityViewCheque.class);
        // The id is kept as a string from the split '#' list and turned into a long only here, for
        // the extra.
        intent.putExtra("cheque_id", AppUtils.toLong(cheque_id));
        startActivity(intent);
    }

    private void openDeposit(long fundid, View view) {
        getActivity();
        // fundid is the id from getFundId that was captured when the deposit row was built.
        FundUtils.open(this, fundid);
    }

}
