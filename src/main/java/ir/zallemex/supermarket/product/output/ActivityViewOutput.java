/*
 * Shows one stock output record, read by the output id passed in the intent, as a vertical list of
 * rows in contentLayout. The rows are the image, the product, the amount, the unit price, an
 * optional fund deposit, the info, the date and the time, then a benefit figure for non-marketers.
 * Extra columns from the output table follow, then the employees who added and edited the record
 * in multi-user mode. showOutputDetails rebuilds the whole list on each onResume and on
 * pull-to-refresh, and it refreshes the shared fields (productId, customerBuyId, outputCount,
 * lastEditDate) that the menu, edit and delete paths then read. The header menu opens edit and
 * delete actions. Edit opens ActivityAddOrEditOutput with the current ids, and delete confirms,
 * checks marketer permissions and finishes the screen.
 */
package ir.zallemex.supermarket.product.output;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.customer.buy.ActivityViewCustomerBuy;
import ir.zallemex.supermarket.fund_acc.deposit.DepositDetailActivity;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ActivityViewProduct;
import ir.zallemex.supermarket.product.product.ProductUtils;

import java.util.ArrayList;

import tools.AccountMode;
import tools.BaseActivity;
import tools.PermissionDialog;
import tools.custom_views.MyCustomTextView;
import tools.ActionDialog;
import tools.BenefitCalculator;
import tools.AppUtils;
import tools.database.HiddenFields;
import tools.database.RecordChecker;
import tools.ImageLoader;

/**
 * Acts as its own click listener for the menu and edit buttons, which onClick tells apart by view
 * id.
 */
public class ActivityViewOutput extends BaseActivity implements View.OnClickListener {

    boolean focusHandled = true;
    /**
     * outputId comes from the intent, and the others stay 0 until showOutputDetails reads the row.
     * A customerBuyId above 0 marks an output tied to a customer purchase, which turns on the
     * info-row link and the check in showDeleteDialog.
     */
    long productId = 0, outputId = 0, customerBuyId = 0, lastEditDate = 0;
    LinearLayout contentLayout;
    /**
     * Starts as the intent's value but is overwritten from productId in each showOutputDetails,
     * and that value is what the edit screen receives.
     */
    String productName = "";
    /**
     * Replaced by a freshly inflated view on every showOutputDetails call, so image loads must run
     * after that call to reach the visible view.
     */
    CircleImageView imageView;
    TextView menuButton, fabButton;
    /**
     * Multiplied by the unit price for the total shown in the bottom bar.
     */
    double outputCount = 0;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Rebuilt by loadOutputData, with one entry per column of the output table.
     */
    ArrayList<OutputColumn> columns = new ArrayList<>();

    /**
     * value holds the column title taken from the row with id 0, column holds the column name, and
     * newValue holds this record's value. loadOutputData hands them to addDetailRow as title,
     * value and type.
     */
    static class OutputColumn {
        String value, column, newValue;
    }

    /**
     * Opens the confirmation first and then closes the menu sheet that triggered it.
     */
    private void onDeleteOptionClick(d.f.a.e.a bottomSheetDialog, View v) {
        showDeleteDialog();
        bottomSheetDialog.dismiss();
    }

    private void openProduct(View view) {
        currentActivity();
        Intent setIntent = new Intent(ActivityViewOutput.this, ActivityViewProduct.class);
        setIntent.putExtra("product_id", productId);
        startActivity(setIntent);
    }

    private void openDepositFund(long idDeposit, View n) {
        currentActivity();
        DepositDetailActivity.open(this, idDeposit);
    }

    private void openCustomerBuy(View view) {
        currentActivity();
        Intent setIntent = new Intent(ActivityViewOutput.this, ActivityViewCustomerBuy.class);
        setIntent.putExtra("customer_buy_id", customerBuyId);
        startActivity(setIntent);
    }

    /**
     * A negative benefit is shown as its absolute value followed by " - ", passed through
     * AppUtils.colorText and rendered as HTML. For example, -1500 becomes the formatted 1500, then
     * " - ", then the currency name. A zero or positive benefit is plain text.
     */
    private void showBenefit(MyCustomTextView b, double benefit) {
        if (benefit >= 0)
            b.setText(G.getNumberFormat().format(benefit) + " " + G.getCurrencyName());
        else {
            benefit = Math.abs(benefit);
            String str = AppUtils.colorText(G.getNumberFormat().format(benefit) + " - ", false, true);
            b.setText(Html.fromHtml(str + " " + G.getCurrencyName()));
        }
        b.hideIcon(ActivityViewOutput.this);
    }

    /**
     * Marketers without the REMOVE_OUTPUT permission get a toast, and the dialog stays open.
     * Otherwise the record is removed, and the screen finishes because there is nothing left to
     * show.
     */
    private void confirmDelete(Dialog dialog, View n) {
        if (UserSession.isMarketer() && MarketerPermissions.getPermission(MarketerPermissions.REMOVE_OUTPUT) == MarketerPermissions.DENIED) {
            AppUtils.showToast(R.string.no_permission);
            return;
        }
        OutputLabels.removeOutput(productId + "", outputId + "", true);
        AppUtils.showToast(R.string.output_removed);
        dialog.dismiss();
        finish();
    }

    /**
     * The flag is not used. The list is redrawn only if the permission check now passes.
     */
    private void onPermissionResult(boolean saveCache) {
        if (AppUtils.hasPermissions(ActivityViewOutput.this, AppUtils.PERMISSIONS))
            showOutputDetails();
    }

    private void requestPermission() {
        PermissionDialog pd = new PermissionDialog();
        pd.setOnResultListener(ActivityViewOutput.this::onPermissionResult);
        currentActivity();
        pd.show(ActivityViewOutput.this, false);
    }

    /**
     * The spinner is stopped here on every path that does not reach loadOutputData, which stops it
     * itself. Online, multi-user, logged-in sessions go through ActionDialog and then
     * requestPermission before anything is redrawn. All other sessions redraw at once.
     */
    private void onRefresh() {
        currentActivity();
        if (!AppUtils.hasPermissions(ActivityViewOutput.this, AppUtils.PERMISSIONS)) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        if (AppUtils.isNetworkAvailable() && AccountMode.isMultiUser() && UserSession.isLoggedIn()) {
            swipeRefresh.setRefreshing(false);
            ActionDialog dialog = new ActionDialog();
            dialog.setOnConfirmListener(ActivityViewOutput.this::requestPermission);
            dialog.show();
        } else
            showOutputDetails();
    }

    /**
     * The editor opens only when permissions are granted, but the sheet is dismissed either way.
     */
    private void onEditOptionClick(d.f.a.e.a bottomSheetDialog, View view) {
        currentActivity();
        if (AppUtils.hasPermissions(ActivityViewOutput.this, AppUtils.PERMISSIONS)) {
            currentActivity();
            Intent setIntent = new Intent(ActivityViewOutput.this, ActivityAddOrEditOutput.class);
            setIntent.putExtra("editMode", true);
            setIntent.putExtra("product_id", productId);
            setIntent.putExtra("output_id_edit", outputId);
            setIntent.putExtra("product_name", productName);
            startActivity(setIntent);
        }
        bottomSheetDialog.dismiss();
    }

    /**
     * Works in two passes. The first creates one OutputColumn per table column, titled from the
     * row with id 0, and leaves the list empty if that row is missing. The second fills newValue
     * from the rows matching outputId, so if several match, the last one wins, and if none match,
     * newValue stays null. Rows are added in table column order after the fixed rows.
     */
    void loadOutputData() {

        // Needed because this runs on every redraw, and without it the column list and its rows
        // would repeat.
        columns.clear();

        // The row with id 0 holds the titles of the output columns.
        Cursor c1 = G.getDatabase().rawQuery("select * from output where id = '0';", null);

        String[] names = c1.getColumnNames();

        while (c1.moveToNext()) {

            for (String name : names) {
                OutputColumn column = new OutputColumn();
                column.value = AppUtils.getStringValue(c1, name);
                column.column = name;
                columns.add(column);
            }

        }
        c1.close();

        // Unlike the query in showOutputDetails, this one does not filter on remove.
        c1 = G.getDatabase().rawQuery("select * from output where output_id = '" + outputId + "' ;", null);
        while (c1.moveToNext()) {

            for (OutputColumn column : columns) {
                column.newValue = AppUtils.getStringValue(c1, column.column);
            }

        }
        c1.close();

        for (OutputColumn column : columns)
            addDetailRow(column.value, column.newValue, column.column);

        // Ends a refresh started by onRefresh.
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

        // Runs after all rows exist, so the font reaches every added view.
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());

    }

    /**
     * Builds the menu sheet from a layout, relabels its edit and delete entries, shows the
     * output's image and wires the two entries.
     */
    void showOptionsMenu() {
        final d.f.a.e.a mBottomSheetDialog = new d.f.a.e.a(this);
        View sheetView = this.getLayoutInflater().inflate(R.layout.bottom_sheet_view_customer_buy, null);

        CircleImageView img = sheetView.findViewById(R.id.imgFab);
        TextView imgTitle = sheetView.findViewById(R.id.txtFab);

        TextView txtEdit = sheetView.findViewById(R.id.txtEditTitle);
        TextView txtDelet = sheetView.findViewById(R.id.txtDeletTitle);

        txtEdit.setText(R.string.edit_output);
        txtDelet.setText(R.string.remove_output);
        imgTitle.setText(getText(R.string.ic_output));

        currentActivity();
        // Uses the same image key and edit timestamp as the main image view.
        new ImageLoader().loadImage(this, "output_" + outputId, img, lastEditDate);

        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(view -> onEditOptionClick(mBottomSheetDialog, view));
        sheetView.findViewById(R.id.lyt_delet).setOnClickListener(view -> onDeleteOptionClick(mBottomSheetDialog, view));

        mBottomSheetDialog.r(2);
        mBottomSheetDialog.v(sheetView);
        mBottomSheetDialog.x(-2);
        mBottomSheetDialog.s(true);
        mBottomSheetDialog.z(new DecelerateInterpolator());
        mBottomSheetDialog.D(new DecelerateInterpolator());
        mBottomSheetDialog.y(200);
        mBottomSheetDialog.C(200);
        mBottomSheetDialog.show();

        AppUtils.applyFont((ViewGroup) sheetView);
    }

    /**
     * Clears and rebuilds every row. If no unremoved row matches outputId, the local strings and
     * price stay empty or 0, while productId, customerBuyId, outputCount and lastEditDate keep
     * their values from the previous call.
     */
    void showOutputDetails() {

        contentLayout.removeAllViews();

        String output = "", outputDate = "", outputTime = "";
        double sellPrice = 0;
        String income, inComeByUser;
        income = inComeByUser = "";
        // Rows flagged as removed are excluded. If several rows match, the last one's values are
        // used.
        final Cursor c1 = G.getDatabase().rawQuery("select * from output where output_id = '" + outputId + "' AND  remove = 0 ;", null);
        while (c1.moveToNext()) {

            productId = AppUtils.getLongValue(c1, "product_id");
            customerBuyId = AppUtils.getLongValue(c1, "customer_buy_id");

            outputCount = AppUtils.getDoubleValue(c1, "output_count");
            sellPrice = AppUtils.getDoubleValue(c1, "sell_price");

            output = AppUtils.getStringValue(c1, "info");
            outputDate = AppUtils.getStringValue(c1, "output_date");
            outputTime = AppUtils.getStringValue(c1, "output_time");

            lastEditDate = AppUtils.getLongValue(c1, "last_edit_date");

            // income holds the editor and inComeByUser holds the creator, and both are compared at
            // the end of this method.
            income = AppUtils.getStringValue(c1, "modify_by_user");
            inComeByUser = AppUtils.getStringValue(c1, "insert_by_user");
        }
        c1.close();

        productName = ProductUtils.getProductName(productId);
        String unit = ProductUtils.getUnitName(productId + "");

        View imageView_ = this.getLayoutInflater().inflate(R.layout.img_circle_view, null);
        imageView = imageView_.findViewById(R.id.img);
        imageView.setOnClickListener(this);
        TextView tds = imageView_.findViewById(R.id.txtImg);
        tds.setText(getString(R.string.ic_camera));
        contentLayout.addView(imageView_);

        currentActivity();
        // onResume loads the image again after this call with the same key.
        new ImageLoader().loadImage(this, "output_" + outputId, imageView, lastEditDate);

        String title = OutputLabels.productLabel;
        View view = this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt = view.findViewById(R.id.edt);
        TextView txtDesc = view.findViewById(R.id.txtDesc);

        edt.setText((productName + ""));
        txtDesc.setText(title);
        contentLayout.addView(view);
        view.setOnClickListener(this::openProduct);

        String title2 = getString(R.string.output_amount);
        View view2 = this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt2 = view2.findViewById(R.id.edt);
        TextView txtDesc2 = view2.findViewById(R.id.txtDesc);

        edt2.setText(G.getNumberFormat().format(outputCount) + " " + unit);
        txtDesc2.setText(title2);
        contentLayout.addView(view2);

        // The label names the unit, for example the price label followed by "(per" and the unit
        // name ")".
        String title3 = OutputLabels.sellPriceLabel + "(" + getString(R.string.per) + " " + ProductUtils.getUnitName(productId + "") + ")";
        View view3 = this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt3 = view3.findViewById(R.id.edt);
        TextView txtDesc3 = view3.findViewById(R.id.txtDesc);

        edt3.setText(G.getNumberFormat().format(sellPrice) + " " + G.getCurrencyName());
        txtDesc3.setText(title3);
        contentLayout.addView(view3);

        // The deposit row appears only when the output is linked to a deposit with an id above 0,
        // and tapping it opens that deposit.
        long idDeposit = DepositDetailActivity.getDepositIdByOutput(outputId);
        if (idDeposit > 0) {
            long idFund = DepositDetailActivity.getFundAccountId(idDeposit);
            MyCustomTextView td2 = new MyCustomTextView(this);
            td2.setDescText(getString(R.string.deposit_to_fund_account));
            td2.setText(Html.fromHtml(FundUtils.getFundAccountHtml(idFund)));
            td2.setOnClickListener(vw -> openDepositFund(idDeposit, vw));
            contentLayout.addView(td2);
        }

        String title5 = OutputLabels.infoLabel;
        View view5 = this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt5 = view5.findViewById(R.id.edt);
        TextView txtDesc5 = view5.findViewById(R.id.txtDesc);

        edt5.setText(output + "");
        txtDesc5.setText(title5);
        contentLayout.addView(view5);

        // The appended text and the click handler are added only for outputs tied to a customer
        // purchase.
        if (customerBuyId > 0) {
            edt5.append(" - " + getString(R.string.click_for_view));
            view5.setOnClickListener(this::openCustomerBuy);
        }

        String title6 = OutputLabels.dateLabel;
        View view6 = this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt6 = view6.findViewById(R.id.edt);
        TextView txtDesc6 = view6.findViewById(R.id.txtDesc);

        edt6.setText(outputDate + "");
        txtDesc6.setText(title6);
        contentLayout.addView(view6);

        String title7 = OutputLabels.timeLabel;
        View view7 = this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt7 = view7.findViewById(R.id.edt);
        TextView txtDesc7 = view7.findViewById(R.id.txtDesc);

        edt7.setText(outputTime + "");
        txtDesc7.setText(title7);
        contentLayout.addView(view7);

        // The row is added in its loading state, and the calculator's result replaces it through
        // showBenefit.
        if (!UserSession.isMarketer()) {
            MyCustomTextView benefit = new MyCustomTextView(this);
            benefit.setHintAndDescText(R.string.output_benefit);
            contentLayout.addView(benefit);
            benefit.showLoading();
            BenefitCalculator calculator = new BenefitCalculator();
            calculator.setOnResultListener(benefit2 -> showBenefit(benefit, benefit2));
            calculator.calculate(this, outputId);
        }

        TextView tvff = findViewById(R.id.txtTitleBottom);
        // The total is the unit price times the count. For example, 2.5 units at 4000 gives the
        // formatted 10000 plus the currency name.
        tvff.setText(getString(R.string.sum4) + G.getNumberFormat().format(((sellPrice * outputCount))) + " " + G.getCurrencyName());

        // Appends the extra column rows before the employee rows and stops the refresh spinner.
        loadOutputData();

        // The creator row is always shown here. The editor row is added only when modify_by_user
        // is non-empty and differs from insert_by_user, so creator A with editor A shows one row,
        // and creator A with editor B shows two.
        if (AccountMode.isMultiUser() && !UserSession.isMarketer()) {
            MyCustomTextView db_activity5 = new MyCustomTextView(this);
            db_activity5.setHintAndDescText(this.getString(R.string.added_by_employee));
            db_activity5.setText(inComeByUser);
            contentLayout.addView(db_activity5);
            AppUtils.applyFont(db_activity5);
            if (!(income.length() > 0) || inComeByUser.equals(income))
                return;
            MyCustomTextView db_activity6 = new MyCustomTextView(this);
            db_activity6.setHintAndDescText(this.getString(R.string.edited_by_employee));
            db_activity6.setText(income);
            contentLayout.addView(db_activity6);
            AppUtils.applyFont(db_activity6);
        }
    }

    /**
     * type is a column name. Only names containing TEXT, PHONE or PRICE are shown, and any listed
     * by HiddenFields are skipped. A title of "0" is replaced by the default field title.
     */
    void addDetailRow(String title, String value, String type) {

        if (!type.contains("TEXT") && !type.contains("PHONE") && !type.contains("PRICE")) return;
        if (HiddenFields.getHiddenColumns().contains(type)) return;

        View view = this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView edt = view.findViewById(R.id.edt);
        TextView txtIcon = view.findViewById(R.id.txtIcon);

        if (title.equals("0"))
            txtDesc.setText(ProductUtils.defaultFieldTitle);
        else
            txtDesc.setText(title);

        // An empty value shows "-" for TEXT or PHONE columns and "0" for any other column. Because
        // TEXT and PHONE are tested first, a name containing both TEXT and PRICE gets "-".
        if (value != null && value.length() == 0) {
            if (type.contains("TEXT") || type.contains("PHONE"))
                edt.setText("-");
            else
                edt.setText("0");
            contentLayout.addView(view);
            return;
        }

        // PRICE is tested before PHONE, so a name containing both is treated as a price. A
        // digits-only price such as "25000" is parsed as a long and shown formatted with the
        // currency, and any other price text leaves the layout's own text in place.
        if (type.contains("PRICE")) {
            if (TextUtils.isDigitsOnly(value)) {
                long v = Long.parseLong(value);
                edt.setText(G.getNumberFormat().format(v) + " " + G.getCurrencyName());
            }
        } else if (type.contains("PHONE")) {
            edt.setText(value);
            txtIcon.setText(getText(R.string.ic_phone));
            txtIcon.setVisibility(View.VISIBLE);
            currentActivity();
            // The phone icon is made visible, and tapping it uses the number as its call target.
            AppUtils.setPhoneCallListener(ActivityViewOutput.this, txtIcon, value);
        } else
            edt.setText(value);

        contentLayout.addView(view);
    }

    /**
     * Builds the confirmation popup. Yes runs confirmDelete, and No only closes the popup.
     */
    void showDeleteDialog() {

        LayoutInflater inflater = getLayoutInflater();

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        // For an output linked to a customer purchase that RecordChecker reports as missing, a
        // long toast is shown and the popup never opens.
        if (customerBuyId > 0) {
            if (!RecordChecker.exists("customer_buy", customerBuyId)) {
                AppUtils.showToastMessage(getString(R.string.output_insert_customer_buy_allert), Toast.LENGTH_LONG);
                return;
            }
        }

        // Skips showing the popup while the activity is finishing, because a dialog cannot be
        // attached to a closing window.
        if (!this.isFinishing())
            dialog.show();

        AppUtils.applyFont((ViewGroup) view);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtNo = view.findViewById(R.id.txtNo);
        TextView txtYes = view.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_output_title));
        txtDesc.setText(getString(R.string.delet_output_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        txtYes.setOnClickListener(v -> confirmDelete(dialog, v));

        txtNo.setOnClickListener(n -> dialog.dismiss());
    }

    @Override
    public void onClick(View view) {
        // The menu button opens the options sheet. The edit button opens the editor with the same
        // extras as the sheet's edit entry, but only when permissions are granted.
        switch (view.getId()) {
            case R.id.txtRight:
                showOptionsMenu();
                break;

            case R.id.txtFab:
                currentActivity();

                if (!AppUtils.hasPermissions(ActivityViewOutput.this, AppUtils.PERMISSIONS))
                    return;

                currentActivity();
                Intent setIntent = new Intent(ActivityViewOutput.this, ActivityAddOrEditOutput.class);
                setIntent.putExtra("editMode", true);
                setIntent.putExtra("product_id", productId);
                setIntent.putExtra("output_id_edit", outputId);
                setIntent.putExtra("product_name", productName);
                startActivity(setIntent);

                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        // 0 means the extra was absent, so the screen closes before any view is wired.
        outputId = getIntent().getLongExtra("output_id", 0);
        productName = getIntent().getStringExtra("product_name");
        getIntent().getStringExtra("product_code");

        if (outputId == 0) {
            AppUtils.showToast(R.string.output_not_found);
            this.finish();
            return;
        }

        pageTitle = getString(R.string.output_info);

        contentLayout = findViewById(R.id.lytAll);

        menuButton = findViewById(R.id.txtRight);
        menuButton.setText(getText(R.string.menu));
        // Turns the menu glyph by 90 degrees.
        menuButton.setRotation(90);

        fabButton = findViewById(R.id.txtFab);
        fabButton.setText(getString(R.string.ic_edit));
        fabButton.setOnClickListener(this);

        menuButton.setOnClickListener(this);

        swipeRefresh = findViewById(R.id.swipe);
        // Pull-to-refresh goes through onRefresh's permission and session checks.
        swipeRefresh.setOnRefreshListener(this::onRefresh);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every return to the screen, so changes saved in the editor appear. The image
        // load then targets the newly created image view.
        showOutputDetails();
        new ImageLoader().loadImage(this, "output_" + outputId, imageView, lastEditDate);
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus gain clears focusHandled, and later gains leave it false.
        if (hasFocus) {
            if (focusHandled)
                focusHandled = false;
        }
    }
}
