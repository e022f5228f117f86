/*
 * Shows one stored seller purchase as a read-only detail screen and offers edit, return and delete
 * actions on it. onCreate checks the incoming seller_buy_id, its deletion state and marketer
 * access, then wires the edit button, the menu text and pull-to-refresh. onResume calls
 * populateViews, which reads the seller_buy row into fields, builds one row view per value, adds
 * cheque, withdrawal and return links, and ends by calling loadColumnValues for the extra TEXT,
 * PHONE and PRICE columns. The click handlers, the edit intent and the options sheet read
 * sellerId, sellerName, shoppingList and lastEditDate, so they depend on populateViews having
 * filled those fields first.
 */
package ir.zallemex.supermarket.seller.buy;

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

import d.f.a.e.a;
import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.ActivityLists;
import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.back_from_sale.ActivityBackFromBuy;
import ir.zallemex.supermarket.back_from_sale.BackFromSaleDb;
import ir.zallemex.supermarket.cheque.ActivityViewCheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalUtils;
import ir.zallemex.supermarket.funds.FundUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.util.ArrayList;

import tools.ActivityAddProductToList;
import tools.AccountMode;
import tools.ActionDialog;
import tools.AppUtils;
import tools.BaseActivity;
import tools.DatabaseProvider.HiddenFields;
import tools.DatabaseProvider.RecordChecker;
import tools.ImageLoader;
import tools.PermissionDialog;
import tools.custom_views.MyCustomFlexView;
import tools.custom_views.MyCustomTextView;

public class ActivityViewSellerBuy extends BaseActivity implements View.OnClickListener {

    CircleImageView imageView;
    TextView fabText, menuText;
    LinearLayout container;
    /**
     * Taken from the "seller_buy_id" intent extra; 0 means the extra was absent, and onCreate
     * closes the screen in that case.
     */
    long sellerBuyId;
    /**
     * Filled by populateViews from the row and sent to the edit screen and the seller page; it is
     * reset to 0 before each read.
     */
    long sellerId;
    String sellerName;
    /**
     * Amounts read from the buy row; chequeTotal is rebuilt on each populateViews pass and feeds
     * the remaining-amount line at the bottom.
     */
    double buyTotal = 0, paidAmount = 0, discountAmount = 0, chequeTotal;
    /**
     * Raw shopping-list text from the row, formatted for the row view and passed unchanged to the
     * list viewer when that row is clicked.
     */
    String shoppingList = "";
    /**
     * Passed to the image loader together with the image key, both here and in the options sheet.
     */
    long lastEditDate = 0;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Extra column descriptors rebuilt by loadColumnValues; populateViews clears them before each
     * reload.
     */
    ArrayList<ColumnValue> columns = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        pageTitle = getString(R.string.view_previos_buy);

        // A missing extra yields 0, which the next check treats as an unknown purchase.
        sellerBuyId = getIntent().getLongExtra("seller_buy_id", 0);
        if (sellerBuyId == 0) {
            AppUtils.showToast(R.string.buy_not_found);
            // Each guard returns right after finish() so no views are looked up or listeners set
            // for a screen that is closing.
            finish();
            return;
        }
        if (RecordChecker.isDeleted("seller_buy", sellerBuyId)) {
            AppUtils.showToast(R.string.buy_not_found);
            finish();
            return;
        }
        // Only marketers are limited here; other users pass whatever their access value is.
        if (UserSession.isMarketer() && MarketerPermissions.getAccess(MarketerPermissions.SELLER_BUYS) == MarketerPermissions.ACCESS_NONE) {
            AppUtils.showToast(R.string.no_permission);
            finish();
            return;
        }

        TextView imgTxt = findViewById(R.id.txtImg);
        container = findViewById(R.id.lytAll);
        fabText = findViewById(R.id.txtFab);
        imageView = findViewById(R.id.img);

        findViewById(R.id.fab).setOnClickListener(this);

        fabText.setText(getText(R.string.ic_edit));
        menuText = findViewById(R.id.txtRight);
        menuText.setText(getString(R.string.menu));
        // Rotating the menu text by 90 degrees turns it on its side.
        menuText.setRotation(90);
        menuText.setOnClickListener(this);

        swipeRefresh = findViewById(R.id.swipe);

        // Pulling down goes through refreshContent, which may sync first instead of redrawing at
        // once.
        swipeRefresh.setOnRefreshListener(this::refreshContent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Building the views here rather than in onCreate means returning from the edit or return
        // screens shows the row as it now stands.
        populateViews();
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    private void openBackFromSaleList(View view) {
        updateContext();
        Intent intent = new Intent(this, ActivityLists.class);
        intent.putExtra("table_name", "back_from_sale");
        intent.putExtra("seller_buy_id", sellerBuyId);
        startActivity(intent);
    }

    /**
     * The isGranted flag is not read; the permissions are checked again and the screen is redrawn
     * only when all are held.
     */
    private void onStoragePermissionResult(boolean isGranted) {
        if (AppUtils.hasPermission(this, AppUtils.REQUIRED_PERMISSIONS))
            populateViews();
    }

    private void showPermissionDialog() {
        PermissionDialog permissionDialog = new PermissionDialog();
        permissionDialog.setOnFinishListener(this::onStoragePermissionResult);
        updateContext();
        permissionDialog.show(this, false);
    }

    /**
     * Without the required permissions nothing is reloaded. With sync on, multi-user mode and a
     * logged-in user, an ActionDialog runs first and its success leads to the permission dialog,
     * whose result handler redraws; otherwise the views are rebuilt at once.
     */
    private void refreshContent() {
        updateContext();
        if (AppUtils.hasPermission(this, AppUtils.REQUIRED_PERMISSIONS)) {
            if (AppUtils.isSyncEnabled() && AccountMode.isMultiUser() && UserSession.isLoggedIn()) {
                ActionDialog actionDialog = new ActionDialog();
                actionDialog.setOnSuccess(this::showPermissionDialog);
                actionDialog.execute();
            } else
                populateViews();
        }
    }

    /**
     * Each sheet option receives the sheet so it can close it after starting its own action.
     */
    private void onDeleteOptionClick(a mBottomSheetDialog, View view1) {
        showDeleteDialog();
        mBottomSheetDialog.dismiss();
    }

    /**
     * Does the same as tapping the edit button in onClick: resets the buy edit state and opens the
     * editor in edit mode with the seller and purchase ids and the seller name.
     */
    private void onEditOptionClick(a mBottomSheetDialog, View view1) {
        updateContext();
        if (AppUtils.hasPermission(this, AppUtils.REQUIRED_PERMISSIONS)) {
            BuyUtils.resetEditState();
            updateContext();
            Intent intent = new Intent(ActivityViewSellerBuy.this, ActivityAddOrEditSellerBuy.class);
            intent.putExtra("seller_id", sellerId);
            intent.putExtra("seller_buy_id", sellerBuyId);
            intent.putExtra("seller_name", sellerName);
            intent.putExtra("editMode", true);
            startActivity(intent);
        }
        mBottomSheetDialog.dismiss();
    }

    /**
     * This screen is finished when the return screen opens, so the user does not come back to it
     * from there.
     */
    private void onBackFromSaleOptionClick(a mBottomSheetDialog, View view1) {
        updateContext();
        Intent intent = new Intent(ActivityViewSellerBuy.this, ActivityBackFromBuy.class);
        intent.putExtra("seller_buy_id", sellerBuyId);
        startActivity(intent);
        finish();
        mBottomSheetDialog.dismiss();
    }

    /**
     * Removes the purchase for this seller and then the withdrawal found for this purchase id;
     * ActivityLists.needsRefresh is set before this screen closes.
     */
    private void onDeleteConfirmed(Dialog dialog, View view) {
        BuyUtils.removeBuy(sellerId + "", sellerBuyId + "", true);
        AppUtils.showToast(R.string.buy_removed);
        ActivityLists.needsRefresh = true;
        WithdrawalUtils.removeWithdrawal(WithdrawalUtils.getWithdrawalId(sellerBuyId), true);
        dialog.dismiss();
        finish();
    }

    private void openSellerPage(View view) {
        updateContext();
        SellerUtils.openSeller(this, sellerId);
    }

    private void openShoppingList(View view) {
        ActivityAddProductToList.showList(this, shoppingList);
    }

    /**
     * The cheque code from the cheque string is converted with AppUtils.toLong and passed as the
     * "cheque_id" extra.
     */
    private void openCheque(String cheId, View ignoredV) {
        startActivity(new Intent(this, ActivityViewCheque.class)
                .putExtra("cheque_id", AppUtils.toLong(cheId))
        );
    }

    private void openWithdrawal(long fundId, View ignoredV) {
        updateContext();
        FundUtils.openFund(this, fundId);
    }

    /**
     * One extra column: value holds the label text taken from the row whose id is '0',
     * currentValue holds this purchase's value, and columnName is the column name.
     */
    static class ColumnValue {
        String value, currentValue, columnName;
    }

    /**
     * Collects the extra columns of seller_buy and appends a row for each one that addDetailRow
     * accepts.
     */
    void loadColumnValues() {
        columns.clear();
        // The row with id '0' gives, for each column name, the text later shown as that column's
        // label; if there is no such row, columns stays empty and no extra rows are added.
        Cursor cursor = G.getDatabase().rawQuery("select * from seller_buy where id = '0';", null);
        String[] arr = cursor.getColumnNames();
        while (cursor.moveToNext())
            for (String s : arr) {
                ColumnValue columnValue = new ColumnValue();
                columnValue.value = AppUtils.getCursorString(cursor, s);
                columnValue.columnName = s;
                columns.add(columnValue);
            }
        cursor.close();

        // Fills currentValue from this purchase's non-removed row; if no row matches, every
        // currentValue stays null.
        cursor = G.getDatabase().rawQuery("select * from seller_buy where remove = 0 AND seller_buy_id = '"
                + sellerBuyId + "' ;", null);
        while (cursor.moveToNext()) {
            for (ColumnValue columnValue : columns)
                columnValue.currentValue = AppUtils.getCursorString(cursor, columnValue.columnName);
        }
        cursor.close();

        for (ColumnValue columnValue : columns)
            addDetailRow(columnValue.value, columnValue.currentValue, columnValue.columnName);

        // Stops the refresh spinner once the extra rows are in place.
        if (swipeRefresh != null && swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Rebuilds the whole detail list from scratch, so calling it again after an edit or a sync
     * does not duplicate rows.
     */
    void populateViews() {
        container.removeAllViews();
        columns.clear();

        String sellerBuyDate = "";
        String sellerBuyTime = "", sellerinfo = "", cheque = "", modifiedByUser = "", insertedByUser = "";
        sellerId = 0;
        sellerName = "";

        // If several non-removed rows share this purchase id, the loop keeps the values of the
        // last one read; if none match, the id and name stay at their reset values.
        Cursor cursor = G.getDatabase().rawQuery("select * from seller_buy where remove = 0 AND seller_buy_id = '"
                + sellerBuyId + "' ;", null);

        while (cursor.moveToNext()) {
            sellerId = AppUtils.getCursorLong(cursor, "seller_id");
            sellerName = AppUtils.getCursorString(cursor, "name");

            buyTotal = AppUtils.getCursorDouble(cursor, "buy");

            paidAmount = AppUtils.getCursorDouble(cursor, "pay");

            discountAmount = AppUtils.getCursorDouble(cursor, "offs");

            sellerinfo = AppUtils.getCursorString(cursor, "info");

            sellerBuyDate = AppUtils.getCursorString(cursor, "seller_buy_date");

            sellerBuyTime = AppUtils.getCursorString(cursor, "seller_buy_time");

            shoppingList = AppUtils.getCursorString(cursor, "seller_shoping_list");

            cheque = AppUtils.getCursorString(cursor, "cheque");

            modifiedByUser = AppUtils.getCursorString(cursor, "modify_by_user");
            insertedByUser = AppUtils.getCursorString(cursor, "insert_by_user");

            lastEditDate = AppUtils.getCursorDate(cursor, "last_edit_date");
        }
        cursor.close();

        // A non-empty current name for the seller replaces the name stored on the purchase, so a
        // renamed seller shows the new name.
        String sellerNameTmp = SellerUtils.getName(sellerId);
        if (sellerNameTmp.length() > 0)
            sellerName = sellerNameTmp;

        View vcircle = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        imageView = vcircle.findViewById(R.id.img);
        imageView.setOnClickListener(this);
        TextView txtImg = vcircle.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.ic_buy));
        container.addView(vcircle);
        ImageLoader imageLoader = new ImageLoader();
        updateContext();
        // The image key is "seller_buy_" plus the purchase id, for example "seller_buy_42", which
        // the options sheet also uses.
        imageLoader.load(this, "seller_buy_" + sellerBuyId, imageView, lastEditDate);

        View view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt = view.findViewById(R.id.edt);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(BuyUtils.titleSellerId);
        edt.setText("" + sellerId);
        container.addView(view);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(BuyUtils.titleSellerName);
        edt.setText("" + sellerName);
        container.addView(view);
        // Tapping the seller name row opens that seller's page.
        view.setOnClickListener(this::openSellerPage);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(BuyUtils.titleBuy);
        edt.setText(Html.fromHtml("<b>" + G.getPriceFormat().format(buyTotal) + "</b> " + G.getCurrencyName()));
        container.addView(view);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(BuyUtils.titlePay);
        edt.setText(Html.fromHtml("<b>" + G.getPriceFormat().format(paidAmount) + "</b> " + G.getCurrencyName()));
        container.addView(view);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(BuyUtils.titleOffs);
        edt.setText(Html.fromHtml("<b>" + G.getPriceFormat().format(discountAmount) + "</b> " + G.getCurrencyName()));
        container.addView(view);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        edt.setMaxLines(30);
        // Up to 30 lines and at most 1000 characters of the formatted list are shown; the full
        // list opens on click.
        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        txtDesc.setText(BuyUtils.titleShoppingList + getString(R.string.click_for_view));
        edt.setText("" + AppUtils.formatProductList(shoppingList));
        container.addView(view);
        edt.setTextIsSelectable(false);
        view.setOnClickListener(this::openShoppingList);

        // Reset before summing so a reload does not add the same cheques twice.
        chequeTotal = 0;
        MyCustomFlexView flexView = new MyCustomFlexView(this);
        flexView.setDesc(getString(R.string.recived_cheques));
        flexView.setupFlex();
        for (String chequeCodeTmp : ChequeUtils.splitCheques(cheque)) {
            // Null or empty codes and codes for which no cheque exists are skipped, so they add
            // neither a view nor an amount.
            if (chequeCodeTmp == null)
                continue;
            if (chequeCodeTmp.length() > 0) {
                if (ChequeUtils.exists(chequeCodeTmp)) {
                    double value = ChequeUtils.getAmount(chequeCodeTmp);
                    View vCheque = ChequeUtils.createChequeView(this,
                            G.getPriceFormat().format(value) + " " + G.getCurrencyName(),
                            ChequeUtils.getStatusStyle(ChequeUtils.getStatus(chequeCodeTmp)));
                    vCheque.setOnClickListener(v -> openCheque(chequeCodeTmp, v));
                    flexView.addChild(vCheque);

                    // Cheques whose status is 3 are still shown but are left out of the total; for
                    // example, cheques of 200 and 150 where the second has status 3 give a total
                    // of 200.
                    if (ChequeUtils.getStatus(chequeCodeTmp) != 3)
                        chequeTotal += value;
                }
            }
        }
        container.addView(flexView);

        //withdrawal
        if (paidAmount > 0) {
            view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            edt = view.findViewById(R.id.edt);
            txtDesc = view.findViewById(R.id.txtDesc);
            long fundId = WithdrawalUtils.getFundIdForBuy(sellerBuyId);
            edt.setText("" + FundUtils.getName(fundId));
            container.addView(view);
            view.setOnClickListener(v -> openWithdrawal(fundId, v));
            if (FundUtils.getType(fundId) == FundUtils.TYPE_FUND)
                txtDesc.setText(getString(R.string.withdrawal_from_fund));
            else
                txtDesc.setText(getString(R.string.withdrawal_from_account));
        }

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(BuyUtils.titleInfo);
        edt.setText("" + sellerinfo);
        container.addView(view);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(BuyUtils.titleDate);
        edt.setText("" + sellerBuyDate);
        container.addView(view);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = view.findViewById(R.id.edt);
        txtDesc = view.findViewById(R.id.txtDesc);
        txtDesc.setText(BuyUtils.titleTime);
        edt.setText("" + sellerBuyTime);
        container.addView(view);

        TextView txtSaleToCustomer = findViewById(R.id.txtTitleBottom);
        // Remaining amount is buy minus paid, discount and counted cheques; for example 1000 - 300
        // - 50 - 200 = 450.
        txtSaleToCustomer.setText(getString(R.string.estimate_from_buy) + " "
                + G.getPriceFormat().format(AppUtils.sum(buyTotal, -paidAmount, -discountAmount, -chequeTotal))
                + " " + G.getCurrencyName());

        // The return link is added only when a return record with an id above 0 exists for this
        // purchase.
        long backFromBuyId = BackFromSaleDb.getBackFromBuyId(sellerBuyId);
        if (backFromBuyId > 0) {
            view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            edt = view.findViewById(R.id.edt);
            txtDesc = view.findViewById(R.id.txtDesc);
            txtDesc.setText(getString(R.string.back_from_buy));
            edt.setMaxLines(2);
            edt.setText(R.string.click_vire_back_from_buy);
            container.addView(view);
            view.setOnClickListener(this::openBackFromSaleList);
        }

        // Extra columns go after the fixed rows and before the employee rows.
        loadColumnValues();

        // Employee names are shown only in multi-user mode and never to marketers.
        if (AccountMode.isMultiUser() && !UserSession.isMarketer()) {
            MyCustomTextView insCusView = new MyCustomTextView(this);
            insCusView.setHintAndDescText(getString(R.string.added_by_employee));
            insCusView.setText(insertedByUser);
            container.addView(insCusView);
            AppUtils.applyFont(insCusView);

            // The editor row appears only when an editor is recorded and differs from the user who
            // added the purchase.
            if (modifiedByUser.length() > 0 && !insertedByUser.equals(modifiedByUser)) {
                MyCustomTextView modifCusView = new MyCustomTextView(this);
                modifCusView.setHintAndDescText(getString(R.string.edited_by_employee));
                modifCusView.setText(modifiedByUser);
                container.addView(modifCusView);
                AppUtils.applyFont(modifCusView);
            }
        }
    }

    void showOptionsSheet() {
        // Same key as the header image, so the sheet shows the same picture.
        String key = "seller_buy_" + sellerBuyId;
        // Each option's listener passes this sheet to its handler so the handler can close it; the
        // sheet is set up by the calls below and then shown.
        a mBottomSheetDialog = new a(this);
        View bottomSheetLayout = getLayoutInflater().inflate(R.layout.bottom_sheet_view_customer_buy, null);

        CircleImageView img = bottomSheetLayout.findViewById(R.id.imgFab);
        TextView txtFab = bottomSheetLayout.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.user));
        ImageLoader imageLoader = new ImageLoader();
        updateContext();
        imageLoader.load(this, key, img, lastEditDate);

        bottomSheetLayout.findViewById(R.id.lyt_edit).setOnClickListener(v -> onEditOptionClick(mBottomSheetDialog, v));
        TextView backFromSale = bottomSheetLayout.findViewById(R.id.txtBackFromSell);
        backFromSale.setText(getString(R.string.back_from_buy));
        // The return option is forced visible here and labelled for purchases.
        bottomSheetLayout.findViewById(R.id.lyt_back_from_sell).setVisibility(View.VISIBLE);
        bottomSheetLayout.findViewById(R.id.lyt_back_from_sell).setOnClickListener(v -> onBackFromSaleOptionClick(mBottomSheetDialog, v));
        bottomSheetLayout.findViewById(R.id.lyt_delet).setOnClickListener(v -> onDeleteOptionClick(mBottomSheetDialog, v));

        mBottomSheetDialog.r(2);
        mBottomSheetDialog.v(bottomSheetLayout);
        mBottomSheetDialog.x(ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.s(true);
        mBottomSheetDialog.z(new DecelerateInterpolator());
        mBottomSheetDialog.D(new DecelerateInterpolator());
        mBottomSheetDialog.y(200);
        mBottomSheetDialog.C(200);
        mBottomSheetDialog.show();
        // The font is applied after show() on the inflated sheet layout.
        AppUtils.applyFont((ViewGroup) bottomSheetLayout);
    }

    /**
     * Adds a row only for columns whose name contains TEXT, PHONE or PRICE and that are not listed
     * in HiddenFields.
     */
    void addDetailRow(String desc, String value, String columnName) {
        if (!(columnName.contains("TEXT") || columnName.contains("PHONE")
                || columnName.contains("PRICE")))
            return;

        if (HiddenFields.getAll().contains(columnName))
            return;

        View view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView edt = view.findViewById(R.id.edt);
        TextView txtIcon = view.findViewById(R.id.txtIcon);

        // A label of "0" is replaced by the shared custom-field title.
        if (desc.equals("0"))
            txtDesc.setText(SellerUtils.customFieldTitle);
        else
            txtDesc.setText(desc);

        // An empty value shows "-" for TEXT and PHONE columns and "0" for PRICE; a null value
        // skips this branch and goes to the type-specific handling below.
        if (value != null && value.length() == 0) {
            if (columnName.contains("TEXT") || columnName.contains("PHONE"))
                edt.setText("-");
            else
                edt.setText("0");
        } else {
            if (columnName.contains("PRICE")) {
                // Only all-digit values are formatted, for example "1500" becomes the formatted
                // number plus the currency name; a PRICE value with any other character, such as
                // "12.5", leaves the layout's own text.
                if (value != null && TextUtils.isDigitsOnly(value)) {
                    long val = Long.parseLong(value);
                    edt.setText(G.getPriceFormat().format(val) + " " + G.getCurrencyName());
                }
            } else if (columnName.contains("PHONE")) {
                edt.setText(value);
                // Phone values also get a visible phone icon set up as a call button for that
                // number.
                txtIcon.setText(getText(R.string.ic_phone));
                txtIcon.setVisibility(View.VISIBLE);
                updateContext();
                AppUtils.setupCallButton(this, txtIcon, value);
            } else
                edt.setText(value);
        }
        container.addView(view);
    }

    /**
     * Builds a borderless confirmation popup without a title; closing the purchase happens only
     * through the yes button.
     */
    void showDeleteDialog() {
        LayoutInflater li = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View alertLayout = li.inflate(R.layout.popup, null);
        dialog.setContentView(alertLayout);
        dialog.setCanceledOnTouchOutside(true);

        // The dialog is not shown while the activity is finishing; the texts and listeners are
        // still set on its layout.
        if (!isFinishing())
            dialog.show();

        AppUtils.applyFont((ViewGroup) alertLayout);

        TextView txtTitle = alertLayout.findViewById(R.id.txtTitle);
        TextView txtDesc = alertLayout.findViewById(R.id.txtDesc);
        TextView txtNo = alertLayout.findViewById(R.id.txtNo);
        TextView txtYes = alertLayout.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_seller_buy_title));
        txtDesc.setText(getString(R.string.delet_seller_buy_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        // Yes deletes and closes the screen; no only closes the popup.
        txtYes.setOnClickListener(v -> onDeleteConfirmed(dialog, v));
        txtNo.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Handles the edit button and the menu text; clicks from other views that use this listener,
     * such as the header image, match neither id and do nothing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.fab) {
            updateContext();
            // Without the required permissions the tap does nothing; with them it opens the editor
            // in edit mode as the sheet's edit option does.
            if (AppUtils.hasPermission(this, AppUtils.REQUIRED_PERMISSIONS)) {
                BuyUtils.resetEditState();
                updateContext();
                Intent intent = new Intent(ActivityViewSellerBuy.this, ActivityAddOrEditSellerBuy.class);
                intent.putExtra("seller_id", sellerId);
                intent.putExtra("seller_buy_id", sellerBuyId);
                intent.putExtra("seller_name", sellerName);
                intent.putExtra("editMode", true);
                startActivity(intent);
            }
        } else if (id == R.id.txtRight) {
            showOptionsSheet();
        }
    }
}
