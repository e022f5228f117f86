/*
 * Shows one stock-input record, read from the `input` table by the id passed in the intent, as a
 * vertical list of rows. It also offers editing, deleting and links to the related product, seller
 * purchase and fund deposit. `onResume` calls `refreshDetails`, which clears the container and
 * rebuilds every row, then calls `loadFields` to append the extra columns and stop the refresh
 * spinner. `refreshDetails` also sets the shared fields `productId`, `inputAmount` and
 * `sellerBuyId`, which the click handlers and the delete flow read later. Deletion goes from the
 * menu sheet through a permission check and a confirmation dialog, and then the screen closes.
 */
package ir.zallemex.supermarket.product.input;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalUtils;
import ir.zallemex.supermarket.g3.FundUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ActivityViewProduct;
import ir.zallemex.supermarket.product.product.ProductUtils;
import ir.zallemex.supermarket.seller.buy.ActivityViewSellerBuy;

import java.io.File;
import java.util.ArrayList;

import tools.AccountMode;
import tools.BaseActivity;
import tools.PermissionDialog;
import tools.custom_views.MyCustomTextView;
import tools.ActionDialog;
import tools.AppUtils;
import tools.DatabaseProvider.HiddenFields;
import tools.DatabaseProvider.RecordChecker;
import tools.ImageLoader;

public class ActivityViewInput extends BaseActivity implements View.OnClickListener {


    LinearLayout container;
    TextView menuButton, editButton;
    CircleImageView imgPhoto;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Seeded from the intent, then replaced in each rebuild by the name looked up from
     * `productId`, so the edit screen always gets the stored name.
     */
    String productName = "";

    /**
     * `inputId` comes from the intent and never changes. `productId` and `sellerBuyId` are filled
     * by `refreshDetails`. A `sellerBuyId` of 0 means the input is not linked to a seller
     * purchase.
     */
    long inputId = 0, productId = 0, sellerBuyId = 0;
    double  inputAmount = 0;
    
    /**
     * Reused on every `loadFields` call and cleared at its start, so a rebuild never shows extra
     * fields twice.
     */
    ArrayList<ColumnValue> columns = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        // A missing extra gives 0, which the check below treats as "no record to show".
        inputId = getIntent().getLongExtra("input_id", 0);
        productName = getIntent().getStringExtra("product_name");
        String productCode = getIntent().getStringExtra("product_code");

        // Returning here skips all view lookups, so `onResume` must not be reached with a null
        // `container`. `finish()` is called before that happens.
        if (inputId == 0)
        {
            AppUtils.showToast( R.string.product_not_found);
            finish();
            return;
        }
        
        pageTitle = getString(R.string.input_info);

        container = findViewById(R.id.lytAll);

        menuButton = findViewById(R.id.txtRight);
        menuButton.setText(getText(R.string.menu));
        menuButton.setRotation(90);

        editButton = findViewById(R.id.txtFab);
        editButton.setText(getString(R.string.ic_edit));
        editButton.setOnClickListener(this);

        menuButton.setOnClickListener(this);

        swipeRefresh = findViewById(R.id.swipe);
        // Stops in the refresh spinner come from loadFields, which ends every rebuild, or from
        // onRefresh when it does not rebuild right away.
        swipeRefresh.setOnRefreshListener(() -> onRefresh());
    }

    /**
     * The spinner is stopped here on every path that does not rebuild. When the rebuild does run,
     * `loadFields` stops it at the end of `refreshDetails`.
     */
    private void onRefresh() {

        getActivityContext();
        if (AppUtils.checkPermissions(this, AppUtils.PERMISSIONS))
        {
            // With sync on, a multi-user account and a logged-in user, no reload happens at once.
            // The user first confirms a dialog that starts the permission flow, and
            // `onPermissionResult` reloads afterwards.
            if (AppUtils.isSyncEnabled() && AccountMode.isMultiUser() && UserSession.isLoggedIn()) {
                swipeRefresh.setRefreshing(false);
                ActionDialog actionDialog = new ActionDialog();
                actionDialog.setOnConfirm(() -> requestStoragePermission());
                actionDialog.show();
            } else {
                refreshDetails();
            }
        } else
            swipeRefresh.setRefreshing(false);
    }

    /**
     * True only until the first focus gain, so `imgPhoto` is focused once and later focus changes
     * leave it alone.
     */
    boolean pendingFocus = true;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus && pendingFocus) {
            imgPhoto.requestFocus();
            pendingFocus = false;
        }
    }

    @Override
    protected void onResume() {

        // The screen rebuilds on every resume, so values changed in the edit screen show up on
        // return without extra wiring.
        super.onResume();
        refreshDetails();
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    void refreshDetails()
    {
        // Every row is rebuilt from scratch, so the old rows must go first or each resume would
        // append a second copy.
        container.removeAllViews();
        double buyPricePerProduct =0;

        Cursor cursor = App.getDatabase().rawQuery("select * from input where input_id = '" + inputId + "' ;", null);
        String info = "", inputDate = "", inputTime = "", insertByUser = "", modifyByUser = "";
        long lastEditDate = 0;

        // If several rows match, the last one wins. If none match, the locals keep their defaults
        // of 0 and empty strings, and the rows still render.
        while (cursor.moveToNext())
        {
            productId = AppUtils.getCursorInt(cursor, "product_id");
            inputAmount = AppUtils.getCursorDouble(cursor, "input");
            buyPricePerProduct = AppUtils.getCursorDouble(cursor, "buy_price");
            info = AppUtils.getCursorString(cursor, "info");
            sellerBuyId = AppUtils.getCursorLong(cursor, "seller_buy_id");
            inputDate = AppUtils.getCursorString(cursor, "input_date");
            inputTime = AppUtils.getCursorString(cursor, "input_time");
            lastEditDate = AppUtils.getCursorLong(cursor, "last_edit_date");
            modifyByUser = AppUtils.getCursorString(cursor, "modify_by_user");
            insertByUser = AppUtils.getCursorString(cursor, "insert_by_user");
        }
        cursor.close();

        // The product lookups run after the cursor loop because they need the `productId` just
        // read.
        productName = ProductUtils.getProductName(productId);
        String productUnit = ProductUtils.getUnitName(productId + "");

        View view = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        imgPhoto = view.findViewById(R.id.img);
        imgPhoto.setOnClickListener(this);

        TextView txtImg = view.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.ic_camera));
        container.addView(view);

        ImageLoader imageLoader = new ImageLoader();
        getActivityContext();
        // The same "input_" + id key is used for the image file in `showOptionsMenu`.
        // `lastEditDate` is passed along with it.
        imageLoader.loadImage(this, "input_" + inputId, imgPhoto, lastEditDate);


        String title = InputLabels.productTitle;

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView edt = view.findViewById(R.id.edt);
        TextView txtTitle = view.findViewById(R.id.txtDesc);
        edt.setText(productName + "");
        txtTitle.setText(title);
        container.addView(view);

        // Tapping the product row opens that product's screen with the current `productId`.
        view.setOnClickListener(view11 -> openProduct(view11));

        title = getString(R.string.input_amount);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = view.findViewById(R.id.edt);
        txtTitle = view.findViewById(R.id.txtDesc);
        edt.setText(App.getNumberFormat().format(inputAmount) + " " + productUnit);
        txtTitle.setText(title);
        container.addView(view);

        title = InputLabels.buyPriceTitle + "(" + getString(R.string.per) + " " + ProductUtils.getUnitName(productId + "")+ ")";

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = view.findViewById(R.id.edt);
        txtTitle = view.findViewById(R.id.txtDesc);
        edt.setText(App.getNumberFormat().format(buyPricePerProduct) + " " + App.getCurrency());
        txtTitle.setText(title);

        // Non-marketers always see the buy price. Marketers see it only when `VIEW_BUY_PRICE` is
        // granted. Otherwise the row is built but never added.
        if (!UserSession.isMarketer())
            container.addView(view);
        else {
            if (MarketerPermissions.getPermission(MarketerPermissions.VIEW_BUY_PRICE) == MarketerPermissions.GRANTED)
                container.addView(view);
        }

        // A positive id means this input is tied to a fund-account deposit. That adds a row
        // showing the deposit amount, and tapping it opens the deposit.
        long deposit_id_from_input = WithdrawalUtils.getDepositIdByInput(inputId);
        if(deposit_id_from_input>0){

            long amount = WithdrawalUtils.getDepositAmount(deposit_id_from_input);


            MyCustomTextView myCustomTextView = new MyCustomTextView(this);
            myCustomTextView.setDescText(getString(R.string.deposit_from_fund_acc));
            myCustomTextView.setText(Html.fromHtml(FundUtils.formatAmountHtml(amount)));
            myCustomTextView.setOnClickListener(view12 -> openFundAccount(deposit_id_from_input,view12));



            container.addView(myCustomTextView);
        }

        title = InputLabels.infoTitle;

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = view.findViewById(R.id.edt);
        txtTitle = view.findViewById(R.id.txtDesc);
        edt.setText(info + "");
        txtTitle.setText(title);
        container.addView(view);

        // Only a linked seller purchase makes the info row clickable and adds the "click for view"
        // hint to its text.
        if(sellerBuyId>0){
            edt.append(" - "+getString(R.string.click_for_view));
            view.setOnClickListener(view1 -> openSellerBuy(view1));
        }

        title = InputLabels.dateTitle;

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = view.findViewById(R.id.edt);
        txtTitle = view.findViewById(R.id.txtDesc);
        edt.setText(inputDate + "");
        txtTitle.setText(title);
        container.addView(view);

        title = InputLabels.timeTitle;

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        edt = view.findViewById(R.id.edt);
        txtTitle = view.findViewById(R.id.txtDesc);
        edt.setText(inputTime + "");
        txtTitle.setText(title);
        container.addView(view);

        // Extra fields are appended after the fixed rows. `loadFields` also stops the refresh
        // spinner, so it has to run on every rebuild.
        loadFields();

        TextView txtTitleBottom = findViewById(R.id.txtTitleBottom);
        // The total is amount times unit price, e.g. 2.5 units at 4000 gives "10,000" plus the
        // currency under the app's number format.
        txtTitleBottom.setText(getString(R.string.sum4) + App.getNumberFormat().format(inputAmount * buyPricePerProduct) + " " + App.getCurrency());

        // Employee rows appear only for multi-user accounts and non-marketers. They are added
        // after `loadFields`, so they come below the extra fields.
        if (AccountMode.isMultiUser() && UserSession.isMarketer() == false) {

            MyCustomTextView insertBy = new MyCustomTextView(this);
            insertBy.setHintAndDescText(getString(R.string.added_by_employee));
            insertBy.setText(insertByUser);
            container.addView(insertBy);
            AppUtils.applyFont(insertBy);

            // An editor row appears only if someone edited the record and that person differs from
            // the creator. For example, insert "ali" with modify "ali" shows one row, while modify
            // "sara" shows two.
            if (modifyByUser.length() > 0 && !insertByUser.equals(modifyByUser)) {

                MyCustomTextView editBy = new MyCustomTextView(this);
                editBy.setHintAndDescText(getString(R.string.edited_by_employee));
                editBy.setText(modifyByUser);
                container.addView(editBy);
                AppUtils.applyFont(editBy);
            }
        }
    }

    /**
     * Builds one `ColumnValue` per table column. The title comes from the row with id 0 and the
     * value comes from this input's row. Each pair is then passed to `addFieldRow`, which decides
     * which ones become visible rows.
     */
    void loadFields() {

        columns.clear();

        // The row whose `id` is '0' supplies the captions. Its cell values become each column's
        // title, and a stored "0" later falls back to the default title.
        Cursor cursor2 = App.getDatabase().rawQuery("select * from input where id = '0';", null);

        String[] columnsName = cursor2.getColumnNames();

        while (cursor2.moveToNext()) {

            for (String column : columnsName) {

                ColumnValue cv = new ColumnValue();
                cv.value = AppUtils.getCursorString(cursor2, column);
                cv.columnName = column;
                columns.add(cv);
            }
        }
        cursor2.close();

        // Removed records are excluded here. If this input is flagged removed, every
        // `currentValue` stays null.
        cursor2 = App.getDatabase().rawQuery("select * from input where remove = 0 AND input_id = '" + inputId + "' ;", null);

        // Values are matched by column name onto the entries built above. If the id-0 row is
        // absent, `columns` is empty and no extra rows are added.
        while (cursor2.moveToNext()) {
            for (ColumnValue cv : columns) {
                cv.currentValue = AppUtils.getCursorString(cursor2, cv.columnName);
            }
        }
        cursor2.close();


        for (ColumnValue col : columns)
            addFieldRow(col.value, col.currentValue, col.columnName);


        // This ends the refresh started by a swipe. The null check covers calls made before
        // `swipeRefresh` is assigned.
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Only columns whose names contain TEXT, PHONE or PRICE become rows, and hidden ones are
     * skipped. Each kind is formatted in its own way.
     */
    void addFieldRow(String title, String value, String fieldName) {

        if (!fieldName.contains("TEXT") && !fieldName.contains("PHONE")
                && !fieldName.contains("PRICE"))
            return;

        // Fields the user chose to hide are skipped even if they hold data.
        if (HiddenFields.getAll().contains(fieldName))
            return;

        View view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView txtTitle = view.findViewById(R.id.txtDesc);
        TextView edt = view.findViewById(R.id.edt);
        TextView txtIcon = view.findViewById(R.id.txtIcon);

        if (title.equals("0"))
            txtTitle.setText(ProductUtils.defaultFieldTitle);
        else
            txtTitle.setText(title);

        // An empty string shows a placeholder: "-" for text and phone fields, "0" for price
        // fields. A null value skips this branch and falls through to the type-specific handling.
        if (value != null && value.length() == 0) {

            if (fieldName.contains("TEXT") || fieldName.contains("PHONE"))
                edt.setText("-");
            else
                edt.setText("0");
            container.addView(view);
            return;
        }

        if (fieldName.contains("PRICE")) {

            // Only all-digit values are parsed and formatted, e.g. "15000" becomes "15,000" plus
            // the currency. Otherwise the price row keeps the layout's default text.
            if (value != null && TextUtils.isDigitsOnly(value)) {
                long l = Long.parseLong(value);
                edt.setText(App.getNumberFormat().format(l) + " " + App.getCurrency());
            }
        } else if (fieldName.contains("PHONE")) {

            // Phone fields show a visible phone icon that `setupPhoneCall` wires to call the
            // stored number.
            edt.setText(value);
            txtIcon.setText(getText(R.string.ic_phone));
            txtIcon.setVisibility(View.VISIBLE);
            getActivityContext();
            AppUtils.setupPhoneCall(this, txtIcon, value);
        } else
            edt.setText(value);


        container.addView(view);
    }



    /**
     * Holds one extra column: `value` is its caption from the id-0 row, `columnName` the raw name,
     * and `currentValue` this record's value, or null when no row matched.
     */
    static class ColumnValue {
        String value;
        String columnName;
        String currentValue;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            // The floating edit button opens the editor directly. The menu's edit entry checks
            // permissions first.
            case R.id.txtFab: {

                getActivityContext();
                // The four extras identify the record and tell `ActivityAddOrEditInput` to open in
                // edit mode rather than add mode.
                Intent mIntent = new Intent(this, ActivityAddOrEditInput.class);
                mIntent.putExtra("input_id", inputId);
                mIntent.putExtra("product_name", productName);
                mIntent.putExtra("product_id", productId);
                mIntent.putExtra("editMode", true);
                startActivity(mIntent);
                break;
            }

            case R.id.txtRight:
                showOptionsMenu();
                break;

        }
    }

    void showOptionsMenu() {

        d.f.a.e.a mBottomSheetDialog = new d.f.a.e.a(this);
        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_view_customer_buy, null);

        CircleImageView imgFab = sheetView.findViewById(R.id.imgFab);
        TextView txtFab = sheetView.findViewById(R.id.txtFab);

        TextView txtEdit = sheetView.findViewById(R.id.txtEditTitle);
        TextView txtDelet = sheetView.findViewById(R.id.txtDeletTitle);

        txtEdit.setText(R.string.edit_input);
        txtDelet.setText(R.string.remove_input);

        txtFab.setText(getText(R.string.ic_input));

        // The image path uses the same "input_" + id naming as the loader in `refreshDetails`.
        File fileImage = new File(App.getImagePath() + "input_" + inputId + ".jpg");

        // If no image file exists, the bitmap is cleared so the sheet shows no photo.
        if(fileImage.exists()){

            Bitmap myBitmap = BitmapFactory.decodeFile(fileImage.getAbsolutePath());
            imgFab.setImageBitmap(myBitmap);
        }else{

            imgFab.setImageBitmap(null);
        }

        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(view -> onEditClick(mBottomSheetDialog,view));

        sheetView.findViewById(R.id.lyt_delet).setOnClickListener(view -> onDeleteClick(mBottomSheetDialog,view));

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
     * Opens the edit screen for this input.
     */

    private void onEditClick(d.f.a.e.a mBottomSheetDialog, View view) {

        getActivityContext();
        // The editor opens only when the required permissions are held. The sheet is dismissed
        // either way.
        if (AppUtils.checkPermissions(this,AppUtils.PERMISSIONS)) {
            getActivityContext();
            Intent mIntent = new Intent(this, ActivityAddOrEditInput.class);
            mIntent.putExtra("editMode", true);
            mIntent.putExtra("input_id", inputId);
            mIntent.putExtra("product_id", productId);
            mIntent.putExtra("product_name", productName);
            startActivity(mIntent);
        }

        mBottomSheetDialog.dismiss();
    }

    /**
     * Runs when the sync dialog is confirmed. The completion listener re-checks permissions rather
     * than relying on the granted flag.
     */
    private void requestStoragePermission() {

        PermissionDialog permissionDialog = new PermissionDialog();
        permissionDialog.setOnCompleteListener(granted -> onPermissionResult(granted));
        getActivityContext();
        permissionDialog.start(this, false);
    }

    private void onPermissionResult(boolean isGranted) {

        if (AppUtils.checkPermissions(this, AppUtils.PERMISSIONS))
            refreshDetails();
    }

    private void onDeleteClick(d.f.a.e.a mBottomSheetDialog, View view) {

        // Only marketers are restricted here, and they are blocked only when `DELETE_INPUT` is
        // explicitly `DENIED`. Other users go straight to the confirmation.
        if (UserSession.isMarketer()) {
            if (MarketerPermissions.getPermission(MarketerPermissions.DELETE_INPUT) == MarketerPermissions.DENIED) {
                AppUtils.showToast( R.string.no_permission);
                return;
            }
        }

        showDeleteConfirm();
        mBottomSheetDialog.dismiss();
    }

    void showDeleteConfirm() {

        // An input created by a seller purchase can be deleted only after that purchase is
        // removed. Otherwise an alert is shown and no dialog opens.
        if (sellerBuyId > 0) {

            if (!RecordChecker.isRemoved("seller_buy", sellerBuyId)) {
                AppUtils.showMessage(getString(R.string.input_insert_by_seller_buy_alert),1);
                return;
            }
        }

        LayoutInflater li = getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout


        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View view1 = li.inflate(R.layout.popup, null);

        dialog.setContentView(view1);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is not shown while the activity is finishing. The setup below still runs
        // either way.
        if (!isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFont((ViewGroup) view1);

        TextView txtTitle = view1.findViewById(R.id.txtTitle);
        TextView txtDesc = view1.findViewById(R.id.txtDesc);
        TextView txtNo = view1.findViewById(R.id.txtNo);
        TextView txtYes = view1.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_input_title));
        txtDesc.setText(getString(R.string.delet_input_desc));

        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        // Only "yes" deletes. "No" and a tap outside just close the dialog.
        txtYes.setOnClickListener(view -> onDeleteConfirmed(dialog,view));
        txtNo.setOnClickListener(view -> dialog.dismiss());

    }

    private void onDeleteConfirmed(Dialog dialog, View view) {

        String productId_ = productId + "";
        String inputId_ = inputId + "";

        // Ids are passed as decimal strings, e.g. product 12 and input 40 become "12" and "40".
        InputLabels.removeInput(productId_, inputId_, true);

        AppUtils.showToast(R.string.input_removed);
        dialog.dismiss();
        // The screen closes after deletion because its record no longer exists to be shown.
        finish();
    }

    /**
     * Opens the linked seller purchase. It is reachable only when `sellerBuyId` is positive, since
     * only then is the listener set.
     */
    private void openSellerBuy(View view) {

        getActivityContext();
        Intent mIntent = new Intent(this, ActivityViewSellerBuy.class);
        mIntent.putExtra("seller_buy_id", sellerBuyId);
        startActivity(mIntent);
    }
    private void openProduct(View view) {

        getActivityContext();
        Intent mIntent = new Intent(this, ActivityViewProduct.class);
        mIntent.putExtra("product_id", productId);
        startActivity(mIntent);
    }
    private void openFundAccount(long deposit_id_from_input, View view) {

        WithdrawalUtils.openDeposit(this,deposit_id_from_input);
    }
}
