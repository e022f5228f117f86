/*
 * Shows one seller's full record and the actions that start from it. onCreate rejects a missing,
 * unknown or (for marketers) forbidden seller and hands saveBalances to a BackgroundTask;
 * saveBalances rewrites the seller's stored buy, pay and offs totals from their buy and pay rows.
 * Every onResume calls renderDetails, which clears the content layout and rebuilds it from the
 * seller row, the seller's cheques, the linked customer's totals and cheques, and the custom
 * columns added by loadColumns. It also sets the bottom balance line. The menu sheet and the
 * floating button open other screens, passing sellerId as "seller_id".
 */
package ir.zallemex.supermarket.seller.seller;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.ActivityChart;
import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ActivityViewCheque;
import ir.zallemex.supermarket.cheque.Cheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.buy.BuyCartHelper;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.report.ActivityBuyPayReport;
import ir.zallemex.supermarket.seller.buy.ActivityAddOrEditSellerBuy;
import ir.zallemex.supermarket.seller.buy.ActivitySellerBuyList;
import ir.zallemex.supermarket.seller.pay.ActivityAddOrEditSellerPay;
import ir.zallemex.supermarket.seller.pay.ActivitySellerPayList;

import java.util.ArrayList;

import tools.AccountMode;
import tools.ActionDialog;
import tools.AppUtils;
import tools.BackgroundTask;
import tools.BaseActivity;
import tools.DatabaseProvider.HiddenFields;
import tools.ImageLoader;
import tools.PermissionDialog;
import tools.custom_views.MyCustomFlexView;
import tools.custom_views.MyCustomTextView;
import tools.my_selector.SelectorHelper;

/**
 * Keeps the state of the seller now shown. renderDetails rewrites most fields on each pass, and
 * the click handlers read them later.
 */
public class ActivityViewSeller extends BaseActivity implements View.OnClickListener {
    LinearLayout contentLayout;
    CircleImageView avatarImage;
    String sellerName = "";
    String sellerPhone = "";
    /**
     * Cleared after the first window focus, so the avatar takes focus only once per activity
     * instance.
     */
    boolean firstFocus = true;
    /**
     * Sum of the waiting and passed cheques paid to the seller. It is reset to 0 at the start of
     * each cheque loop in renderDetails, so repeated renders do not add up.
     */
    double payedChequesTotal;
    /**
     * Taken from the "seller_id" extra. A value of 0 means the extra was absent, and onCreate then
     * closes the screen.
     */
    long sellerId = 0;
    TextView fabText;
    TextView menuText;
    /**
     * Id of the customer linked to this seller, or 0 when there is none. Every customer-related
     * row and total in renderDetails is gated on this being greater than 0.
     */
    long customerId = 0;
    /**
     * The seller's last_edit_date. Both image loads pass it alongside the "seller_" key.
     */
    long lastEditDate = 0;
    /**
     * One entry per column of the seller table, rebuilt by loadColumns on every render.
     */
    ArrayList<ColumnValue> columns = new ArrayList<>();
    TextView bottomTitle;
    SwipeRefreshLayout swipeRefresh;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        // getLongExtra returns 0 when the extra is missing, so the check below covers both a
        // missing id and an explicit 0.
        sellerId = getIntent().getLongExtra("seller_id", 0);
        contentLayout = findViewById(R.id.lytAll);

        if (sellerId == 0) {
            AppUtils.showToast(R.string.seller_not_found);
            finish();
            return;
        }

        // SellerUtils.exists takes the id as a string, so the long is concatenated with an empty
        // string.
        if (!SellerUtils.exists(sellerId + "")) {
            AppUtils.showToast(R.string.seller_not_found);
            finish();
            return;
        }

        // Only marketer sessions are checked here. Other users reach the screen without a
        // permission lookup.
        if (UserSession.isMarketer()) {
            int permission = MarketerPermissions.get(MarketerPermissions.VIEW_SELLER);
            if (permission == MarketerPermissions.DENIED) {
                AppUtils.showToast(R.string.no_permission);
                finish();
                return;
            }
        }


        // saveBalances writes the buy, pay and offs columns that renderDetails later reads from
        // the seller row.
        Runnable r1 = ActivityViewSeller.this::saveBalances;
        new BackgroundTask(r1, ActivityViewSeller.this);

        // screenTitle belongs to BaseActivity. It is set here, not through a call.
        screenTitle = getString(R.string.seller_information);
        bottomTitle = findViewById(R.id.txtTitleBottom);
        swipeRefresh = findViewById(R.id.swipe);
        fabText = findViewById(R.id.txtFab);
        menuText = findViewById(R.id.txtRight);

        findViewById(R.id.fab).setOnClickListener(ActivityViewSeller.this);
        menuText.setOnClickListener(ActivityViewSeller.this);

        // The FAB label reads "add to cart", and onClick routes a FAB tap to the add-buy screen.
        fabText.setText(getText(R.string.add_to_cart));
        menuText.setText(getString(R.string.menu));
        menuText.setRotation(90);

        // A pull on the swipe layout goes through onRefreshRequested. That method checks
        // permissions and the session before any re-render.
        swipeRefresh.setOnRefreshListener(() -> {
            onRefreshRequested();

        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering happens here rather than in onCreate. Changes made in the edit, buy, pay or
        // cheque screens launched from here therefore show up on return.
        renderDetails();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // avatarImage is assigned in renderDetails, which runs from onResume. By the time the
        // window first gains focus, the field points at the current avatar view.
        if (hasFocus && firstFocus) {
            avatarImage.requestFocus();
            firstFocus = false;
        }
    }

    /**
     * Builds the custom-field rows. The seller row with id '0' acts as a template: its values
     * become each column's label (defaultValue). The real seller row, matched on seller_id,
     * supplies currentValue. If no template row exists, columns stays empty and no custom rows are
     * added.
     */
    void loadColumns() {
        columns.clear();
        String select = "select * from seller where id = '0';";
        Cursor data = App.getDatabase().rawQuery(select, null);
        // The column names come from the cursor, so every column of the seller table yields one
        // ColumnValue, whether or not it is shown later.
        String[] columnNames = data.getColumnNames();

        while (data.moveToNext()) {
            for (String columnName : columnNames) {
                ColumnValue columnValue = new ColumnValue();
                columnValue.defaultValue = AppUtils.getCursorString(data, columnName);
                columnValue.columnName = columnName;

                columns.add(columnValue);
            }
        }
        data.close();


        // If no non-removed seller row matches, the loop body never runs and currentValue stays
        // null for every column. With several matches, the last row's values win.
        String select2 = "select * from seller where remove = 0 AND seller_id = '" + sellerId + "' ;";
        Cursor data2 = App.getDatabase().rawQuery(select2, null);
        while (data2.moveToNext()) {
            for (ColumnValue column : columns
            ) {
                column.currentValue = AppUtils.getCursorString(data2, column.columnName);
            }
        }
        data2.close();
        // Entries are passed in table-column order, and addColumnRow decides which of them become
        // visible rows.
        for (ColumnValue column : columns) {
            addColumnRow(column.defaultValue, column.currentValue, column.columnName);
        }

        // Also stops the refresh spinner, because this runs at the end of every renderDetails
        // pass.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        // Fonts are applied to the whole decor view because all rows above were inflated after any
        // earlier font pass.
        AppUtils.applyFont((ViewGroup) ActivityViewSeller.this.getWindow().getDecorView());
    }


    /**
     * Rebuilds the whole content area from the database. The order of addView calls here is the
     * order of rows on screen: avatar, code, name, link, buy, pay, offs, phone, address, cheques,
     * received cheques, info, custom columns, employee rows.
     */
    void renderDetails() {
        // Clearing first keeps repeated calls from onResume or a refresh from stacking duplicate
        // rows.
        contentLayout.removeAllViews();


        ArrayList<Cheque> cheques = new ArrayList<>();
        double buy = 0;
        double pay = 0;
        double off = 0;
        String info = "";
        String modifyByUser = "";
        String insertByUser = "";
        String address = "";
        // If no row matches, the locals keep their empty defaults. sellerName and sellerPhone are
        // fields, though, and keep whatever the previous render set.
        String select = "select * from seller where remove = 0 AND seller_id = '" + sellerId + "' ;";
        Cursor data = App.getDatabase().rawQuery(select, null);
        while (data.moveToNext()) {
            sellerName = AppUtils.getCursorString(data, "name");
            sellerPhone = AppUtils.getCursorString(data, "phone");
            address = AppUtils.getCursorString(data, "address");
            buy = AppUtils.getCursorDouble(data, "buy");
            pay = AppUtils.getCursorDouble(data, "pay");
            off = AppUtils.getCursorDouble(data, "offs");
            info = AppUtils.getCursorString(data, "info");
            modifyByUser = AppUtils.getCursorString(data, "modify_by_user");
            insertByUser = AppUtils.getCursorString(data, "insert_by_user");
            lastEditDate = AppUtils.getCursorLong(data, "last_edit_date");
        }
        data.close();

        // The avatar view is recreated on each render, and avatarImage is reassigned to it. Its
        // click goes to onClick, where no case matches its id.
        View viewImg = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        avatarImage = viewImg.findViewById(R.id.img);
        avatarImage.setOnClickListener(ActivityViewSeller.this);
        TextView txtImg = viewImg.findViewById(R.id.txtImg);
        txtImg.setText(ActivityViewSeller.this.getString(R.string.ic_camera));
        contentLayout.addView(viewImg);

        ImageLoader imageLoader = new ImageLoader();
        // The image is looked up under the key "seller_" plus the id, for example seller_42 for
        // seller 42, with lastEditDate passed as the last argument.
        imageLoader.load(ActivityViewSeller.this, "seller_" + sellerId, avatarImage
                , lastEditDate);

        // A result greater than 0 turns on the linked-customer row and the dual-line buy, pay and
        // offs texts. It also turns on the received-cheques block and the subtraction of the
        // customer balance.
        customerId = CustomerUtils.findCustomerIdBySeller(sellerId);

        double buyChequesTotal = 0;
        double buyPassedChequesTotal = 0;
        double buyNotPassedChequesTotal = 0;
        double buyWatingPassChequesTotal = 0;

        // These are cheques tied to the seller by seller_id. They are shown under the paid-cheques
        // heading.
        String select2 = "select * from cheque where seller_id = '" + sellerId + "'  AND  remove = 0 ;";
        Cursor data2 = App.getDatabase().rawQuery(select2, null);
        while (data2.moveToNext()) {
            Cheque recivedChequeItem = new Cheque();
            recivedChequeItem.id = AppUtils.getCursorLong(data2, "cheque_id");
            recivedChequeItem.price = AppUtils.getCursorDouble(data2, "cheque_price");
            recivedChequeItem.status = AppUtils.getCursorInt(data2, "is_passed");
            AppUtils.parseDate(AppUtils.getCursorString(data2, "due_date"));
            cheques.add(recivedChequeItem);

            buyChequesTotal += recivedChequeItem.price;
            // Status 1 counts as waiting, 2 as passed and 3 as not passed, matching the labels
            // used in the summary text below. Any other status adds only to the overall total. For
            // example, cheques of 100 (status 1), 200 (status 2) and 50 (status 3) give a total of
            // 350, with waiting 100, passed 200 and not passed 50.
            switch (recivedChequeItem.status) {
                case 1:
                    buyWatingPassChequesTotal += recivedChequeItem.price;
                    break;
                case 2:
                    buyPassedChequesTotal += recivedChequeItem.price;
                    break;
                case 3:
                    buyNotPassedChequesTotal += recivedChequeItem.price;
                    break;
                default:
                    break;
            }

        }
        data2.close();

        View view10 = ActivityViewSeller.this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt_sellerId = view10.findViewById(R.id.edt);
        TextView txtDesc_sellerId = view10.findViewById(R.id.txtDesc);
        TextView txtIcon = view10.findViewById(R.id.txtIcon);

        // Shows the numeric seller id as the seller code. This row and the name row have their
        // side icon hidden.
        edt_sellerId.setText(sellerId + "");
        txtDesc_sellerId.setText(R.string.seller_code);
        txtIcon.setVisibility(View.GONE);

        contentLayout.addView(view10);


        View view = ActivityViewSeller.this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt_sellerName = view.findViewById(R.id.edt);
        TextView txtDesc_sellerName = view.findViewById(R.id.txtDesc);
        txtIcon = view.findViewById(R.id.txtIcon);

        edt_sellerName.setText(sellerName + "");
        txtDesc_sellerName.setText(R.string.seller_name);
        txtIcon.setVisibility(View.GONE);

        contentLayout.addView(view);

        // This row is added only for a linked customer. Tapping it opens that customer through
        // onCustomerClick.
        if (customerId > 0) {
            View viewCustomer = ActivityViewSeller.this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView edt_customerName = viewCustomer.findViewById(R.id.edt);
            TextView txtDesc_customerName = viewCustomer.findViewById(R.id.txtDesc);
            TextView txtIcon_customerName = viewCustomer.findViewById(R.id.txtIcon);

            edt_customerName.setText(CustomerUtils.getCustomerName(customerId));
            txtDesc_customerName.setText(R.string.connected_to_customer);
            txtDesc_customerName.append(getString(R.string.click_for_view));
            txtIcon_customerName.setVisibility(View.GONE);
            contentLayout.addView(viewCustomer);
            viewCustomer.setOnClickListener(viewCustomer1 -> {
                onCustomerClick(viewCustomer1);
            });
        }


        double customerSellPrice = 0d, customerPayPrice = 0d, customerOffPrice = 0d;
        // Called even when customerId is 0. The three values are read as index 0 sell, 1 pay and 2
        // offs, and are only displayed inside the customerId > 0 blocks.
        double[] customerBuy = CustomerUtils.getCustomerTotals(customerId);
        customerSellPrice = customerBuy[0];
        customerPayPrice = customerBuy[1];
        customerOffPrice = customerBuy[2];


        View viewBuy = ActivityViewSeller.this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edtPrice_buy = viewBuy.findViewById(R.id.edt);
        TextView txtDesc_buy = viewBuy.findViewById(R.id.txtDesc);
        txtIcon = viewBuy.findViewById(R.id.txtIcon);

        // Single-line text: the bold, formatted buy total followed by the currency name.
        edtPrice_buy.setText(Html.fromHtml("<b>" + App.getNumberFormat().format(buy) + "</b>" + " " + App.getCurrencyName()));
        txtDesc_buy.setText(R.string.all_buyes);
        txtIcon.setVisibility(View.GONE);

        contentLayout.addView(viewBuy);


        // For a linked customer, the single line is replaced by two lines joined with <br>. The
        // first is the seller-side amount in the primary style; the second is the same-kind
        // customer amount in the secondary style, each with a small bracketed caption.
        if (customerId > 0) {

            String textBuy = App.getNumberFormat().format(buy);
            textBuy = AppUtils.htmlBold(textBuy) + " " + App.getCurrencyName();
            String youBuy = getString(R.string.your_buy);
            youBuy = AppUtils.htmlSmall("(" + youBuy + ")");
            String finalTextBuy = textBuy + " " + youBuy;
            finalTextBuy = AppUtils.htmlPrimary(finalTextBuy);


            String customerSell = App.getNumberFormat().format(customerSellPrice);
            customerSell = AppUtils.htmlBold(customerSell) + " " + App.getCurrencyName();
            String youSell = getString(R.string.your_sell);
            youSell = AppUtils.htmlSmall("(" + youSell + ")");

            customerSell = customerSell + " " + youSell;
            customerSell = AppUtils.htmlSecondary(customerSell);

            finalTextBuy = finalTextBuy + "<br>" + customerSell;

            edtPrice_buy.setText(Html.fromHtml(finalTextBuy));


        }

        View viewPay = ActivityViewSeller.this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edtPrice_pay = viewPay.findViewById(R.id.edt);
        TextView txtDesc_pay = viewPay.findViewById(R.id.txtDesc);
        txtIcon = viewPay.findViewById(R.id.txtIcon);

        // Same layout as the buy row, using the seller's pay total, and replaced below by a
        // two-line text when a customer is linked.
        edtPrice_pay.setText(Html.fromHtml("<b>" + App.getNumberFormat().format(pay) + "</b>" + " " + App.getCurrencyName()));
        txtDesc_pay.setText(getString(R.string.all_payes2));
        txtIcon.setVisibility(View.GONE);

        contentLayout.addView(viewPay);


        if (customerId > 0) {

            String textPay = App.getNumberFormat().format(pay);
            textPay = AppUtils.htmlBold(textPay) + " " + App.getCurrencyName();
            String youPay = getString(R.string.your_paied);
            youPay = AppUtils.htmlSmall("(" + youPay + ")");
            String finalTextPay = textPay + " " + youPay;
            finalTextPay = AppUtils.htmlPrimary(finalTextPay);

            String customerPay = App.getNumberFormat().format(customerPayPrice);
            customerPay = AppUtils.htmlBold(customerPay) + " " + App.getCurrencyName();
            String youRecive = getString(R.string.your_recive);
            youRecive = AppUtils.htmlSmall("(" + youRecive + ")");

            customerPay = customerPay + " " + youRecive;
            customerPay = AppUtils.htmlSecondary(customerPay);

            finalTextPay = finalTextPay + "<br>" + customerPay;

            edtPrice_pay.setText(Html.fromHtml(finalTextPay));


        }

        View viewOffs = ActivityViewSeller.this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edtPrice_offs = viewOffs.findViewById(R.id.edt);
        TextView txtDesc_offs = viewOffs.findViewById(R.id.txtDesc);
        txtIcon = viewOffs.findViewById(R.id.txtIcon);
        // Offs row, built the same way as buy and pay, with the customer's offs shown as the
        // second line when linked.
        edtPrice_offs.setText(Html.fromHtml("<b>" + App.getNumberFormat().format(off) + "</b>" + " " + App.getCurrencyName()));
        txtDesc_offs.setText(R.string.all_offs);
        txtIcon.setVisibility(View.GONE);
        contentLayout.addView(viewOffs);

        if (customerId > 0) {

            String textoff = App.getNumberFormat().format(off);
            textoff = AppUtils.htmlBold(textoff) + " " + App.getCurrencyName();
            String seller_off2 = getString(R.string.seller_off2);
            seller_off2 = AppUtils.htmlSmall("(" + seller_off2 + ")");
            String finaltextoff = textoff + " " + seller_off2;
            finaltextoff = AppUtils.htmlPrimary(finaltextoff);

            String customeroffs = App.getNumberFormat().format(customerOffPrice);
            customeroffs = AppUtils.htmlBold(customeroffs) + " " + App.getCurrencyName();
            String youroff = getString(R.string.your_off);
            youroff = AppUtils.htmlSmall("(" + youroff + ")");

            customeroffs = customeroffs + " " + youroff;
            customeroffs = AppUtils.htmlSecondary(customeroffs);

            finaltextoff = finaltextoff + "<br>" + customeroffs;

            edtPrice_offs.setText(Html.fromHtml(finaltextoff));


        }

        View view1 = ActivityViewSeller.this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edtPhone = view1.findViewById(R.id.edt);
        TextView txtDesc_Phone = view1.findViewById(R.id.txtDesc);
        txtIcon = view1.findViewById(R.id.txtIcon);
        TextView txtIcon2 = view1.findViewById(R.id.txtIcon2);

        edtPhone.setText(sellerPhone);
        txtDesc_Phone.setText(R.string.call_number);

        // The call handler is bound before the empty check. For an empty phone the icon is hidden
        // right after, so the binding has no visible target.
        AppUtils.bindCallClick(ActivityViewSeller.this, txtIcon, sellerPhone);


        // An empty phone shows "-" and hides both icons. A non-empty phone shows a call icon and a
        // second icon that opens an SMS.
        if (sellerPhone.length() == 0) {
            txtIcon.setVisibility(View.GONE);
            edtPhone.setText("-");
        } else {
            txtIcon.setVisibility(View.VISIBLE);
            txtIcon.setText(getText(R.string.ic_phone));
            txtIcon2.setVisibility(View.VISIBLE);
            txtIcon2.setText(getText(R.string.ic_email));
            bindEmailClick(txtIcon2,sellerPhone);
        }

        contentLayout.addView(view1);





        View view5 = ActivityViewSeller.this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edtAddress = view5.findViewById(R.id.edt);
        TextView txtDesc_Address = view5.findViewById(R.id.txtDesc);
        txtIcon = view5.findViewById(R.id.txtIcon);
        // TextView.setText passes text through its input filters, so an address longer than 400
        // characters is shown cut to 400.
        edtAddress.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        edtAddress.setMaxLines(30);
        edtAddress.setText(address);
        txtDesc_Address.setText(R.string.address);
        txtIcon.setVisibility(View.GONE);
        // "-" stands in for an empty address, so the row never shows as blank.
        if (address.length() == 0) {
            edtAddress.setText("-");
        }

        contentLayout.addView(view5);









        // Reset before the loop because the field keeps its value across renders.
        payedChequesTotal = 0;
        MyCustomFlexView flexPayedCheques = new MyCustomFlexView(ActivityViewSeller.this);
        flexPayedCheques.setDesc(R.string.payed_cheques);
        flexPayedCheques.setupLayout();


        for (Cheque recivedCheque : cheques
        ) {
            // Only waiting (1) and passed (2) cheques reduce the balance. With the example above,
            // 100 waiting plus 200 passed gives 300, and the 50 not-passed cheque is left out.
            switch (recivedCheque.status) {
                case 2: {
                    payedChequesTotal += recivedCheque.price;
                    break;
                }
                case 1: {
                    payedChequesTotal += recivedCheque.price;
                    break;
                }

                default:
                    break;
            }


            // Each cheque becomes a chip with its formatted price and currency, colored by
            // ChequeUtils from the status.
            View chequeItem = ChequeUtils.createChequeView(ActivityViewSeller.this, App.getNumberFormat().format(recivedCheque.price) + " " + App.getCurrencyName()
                    , ChequeUtils.getStatusColor(recivedCheque.status));


            // recivedCheque is the loop variable, so each chip's listener keeps its own cheque and
            // opens that cheque's id.
            chequeItem.setOnClickListener(view2 -> {
                ActivityViewSeller.this.onChequeClick(recivedCheque, view2);
            });

            flexPayedCheques.addItem(chequeItem);
        }


        // The paid-cheques block is added even when the seller has no cheques. Only the summary
        // text below depends on there being any.
        contentLayout.addView(flexPayedCheques);


        // The summary lists four lines: all, passed, waiting and not-passed totals, each formatted
        // with the currency name.
        if (cheques.size() > 0) {
            String chequingDetail = "";
            chequingDetail += "\n" + getString(R.string.cheques_price) + ":";
            chequingDetail += " " + App.getNumberFormat().format(buyChequesTotal) + " " + App.getCurrencyName() + "\n";

            chequingDetail += getString(R.string.passed_cheques_price) + ":";
            chequingDetail += " " + App.getNumberFormat().format(buyPassedChequesTotal) + " " + App.getCurrencyName() + "\n";

            chequingDetail += getString(R.string.waiting_cheques_price) + ":";
            chequingDetail += " " + App.getNumberFormat().format(buyWatingPassChequesTotal) + " " + App.getCurrencyName() + "\n";

            chequingDetail += getString(R.string.not_passed_cheques_price) + ":";
            chequingDetail += " " + App.getNumberFormat().format(buyNotPassedChequesTotal) + " " + App.getCurrencyName() + "";

            try {


                // Any exception while building or sizing the summary is swallowed, so the screen
                // still renders, without that text.
                int color = ContextCompat.getColor(ActivityViewSeller.this, R.color.textDark);
                float expense = getResources().getDimension(R.dimen._10sdp);

                View totalChequeText = AppUtils.createTextView(ActivityViewSeller.this, chequingDetail, color, expense);
                flexPayedCheques.addItem(totalChequeText);
                // The width is changed after addItem, relying on the layout params the item
                // carries once added, so the summary spans the full row.
                totalChequeText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            } catch (Exception e) {

            }


        }

        // Received cheques are the linked customer's cheques, found by customer_id. They use the
        // same status mapping and summary format as the seller's cheques.
        if (customerId > 0) {
            MyCustomFlexView flexRecivedCheques = new MyCustomFlexView(ActivityViewSeller.this);
            flexRecivedCheques.setDesc(getString(R.string.recived_cheques));
            flexRecivedCheques.setupLayout();


            ArrayList<Cheque> chequesRecived = new ArrayList<>();
            double recivedChequesTotal = 0;
            double recivedPassedChequesTotal = 0;
            double recivedNotPassedChequesTotal = 0;
            double recivedWatingPassChequesTotal = 0;

            String selectc2 = "select * from cheque where customer_id = '" + customerId + "'  AND  remove = 0 ;";
            Cursor datac2 = App.getDatabase().rawQuery(selectc2, null);
            while (datac2.moveToNext()) {
                Cheque recivedChequeItem = new Cheque();
                recivedChequeItem.id = AppUtils.getCursorLong(datac2, "cheque_id");
                recivedChequeItem.price = AppUtils.getCursorDouble(datac2, "cheque_price");
                recivedChequeItem.status = AppUtils.getCursorInt(datac2, "is_passed");
                AppUtils.parseDate(AppUtils.getCursorString(datac2, "due_date"));
                chequesRecived.add(recivedChequeItem);

                recivedChequesTotal += recivedChequeItem.price;
                switch (recivedChequeItem.status) {
                    case 1:
                        recivedWatingPassChequesTotal += recivedChequeItem.price;
                        break;
                    case 2:
                        recivedPassedChequesTotal += recivedChequeItem.price;
                        break;
                    case 3:
                        recivedNotPassedChequesTotal += recivedChequeItem.price;
                        break;
                    default:
                        break;
                }

            }
            datac2.close();


            for (Cheque recivedCheque : chequesRecived
            ) {

                View chequRecivedItem = ChequeUtils.createChequeView(ActivityViewSeller.this, App.getNumberFormat().format(recivedCheque.price) + " " + App.getCurrencyName()
                        , ChequeUtils.getStatusColor(recivedCheque.status));


                // Received cheques open the same cheque screen, keyed by cheque_id.
                chequRecivedItem.setOnClickListener(recivedChequeItem -> ActivityViewSeller.this.onReceivedChequeClick(recivedCheque, recivedChequeItem));

                flexRecivedCheques.addItem(chequRecivedItem);
            }


            if (chequesRecived.size() > 0) {
                String chequingDetail = "";
                chequingDetail += "\n" + getString(R.string.cheques_price) + ":";
                chequingDetail += " " + App.getNumberFormat().format(recivedChequesTotal) + " " + App.getCurrencyName() + "\n";

                chequingDetail += getString(R.string.passed_cheques_price) + ":";
                chequingDetail += " " + App.getNumberFormat().format(recivedPassedChequesTotal) + " " + App.getCurrencyName() + "\n";

                chequingDetail += getString(R.string.waiting_cheques_price) + ":";
                chequingDetail += " " + App.getNumberFormat().format(recivedWatingPassChequesTotal) + " " + App.getCurrencyName() + "\n";

                chequingDetail += getString(R.string.not_passed_cheques_price) + ":";
                chequingDetail += " " + App.getNumberFormat().format(recivedNotPassedChequesTotal) + " " + App.getCurrencyName() + "";


                try {


                    int color = ContextCompat.getColor(ActivityViewSeller.this, R.color.textDark);
                    float expense = getResources().getDimension(R.dimen._10sdp);

                    View totalChequeText = AppUtils.createTextView(ActivityViewSeller.this, chequingDetail, color, expense);
                    flexRecivedCheques.addItem(totalChequeText);
                    totalChequeText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

                } catch (Exception e) {

                }

                // the received cheques block is shown only when the linked customer has cheques
                contentLayout.addView(flexRecivedCheques);

            }




        }




        View viewInfo = ActivityViewSeller.this.getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edtInfo = viewInfo.findViewById(R.id.edt);
        TextView txtDesc_Info = viewInfo.findViewById(R.id.txtDesc);
        txtIcon = viewInfo.findViewById(R.id.txtIcon);

        // The info text is cut to 1000 characters by the filter when set, and "-" replaces an
        // empty value.
        edtInfo.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        edtInfo.setMaxLines(30);
        edtInfo.setMaxLines(30);
        edtInfo.setText(info);

        txtDesc_Info.setText(getString(R.string.more_info));
        txtIcon.setVisibility(View.GONE);
        if (info.length() == 0) {
            edtInfo.setText("-");
        }

        contentLayout.addView(viewInfo);


        // The balance is buy minus pay, off and the paid-cheque total. For example, buy 1000, pay
        // 300, off 50 and cheques 300 give 350.
        double allTotal = AppUtils.sum(buy, -pay, -off, -payedChequesTotal);
        if (customerId > 0) {
            // For a linked customer, that customer's balance is subtracted as well. With a
            // customer balance of 500, the 350 above becomes -150.
            allTotal = AppUtils.add(allTotal, -CustomerUtils.getCustomerBalance(customerId));
        }

        // The sign picks the label. A zero or positive balance uses the request text; a negative
        // balance uses the debt text and shows the negated amount, so -150 is shown as 150.
        if (allTotal >= 0) {
            bottomTitle.setText(Html.fromHtml(ActivityViewSeller.this.getString(R.string.all_seller_request) + " "
                    + AppUtils.htmlFormat(App.getNumberFormat().format(allTotal), true, false) + " " + App.getCurrencyName()));
        } else {
            bottomTitle.setText(Html.fromHtml(ActivityViewSeller.this.getString(R.string.all_seller_debt) + " "
                    + AppUtils.htmlFormat(App.getNumberFormat().format(-allTotal), true, false) + " " + App.getCurrencyName()));
        }

        // Custom-column rows are appended after the info row. Because loadColumns runs last in the
        // main body, it also stops the refresh spinner and reapplies fonts.
        loadColumns();



        // Employee rows appear only in multi-user mode, and never for a marketer.
        if (AccountMode.isMultiUser() && !UserSession.isMarketer()) {


                MyCustomTextView textAddedBy = new MyCustomTextView(ActivityViewSeller.this);
                textAddedBy.setHintAndDescText(getString(R.string.added_by_employee));
                textAddedBy.setText(insertByUser);
                contentLayout.addView(textAddedBy);
                AppUtils.applyFont(textAddedBy);


            // The editor is shown only when there is one and it differs from the creator. An empty
            // modifyByUser or a matching name adds nothing.
            if (modifyByUser.length() > 0 && !insertByUser.equals(modifyByUser)) {


                    MyCustomTextView textEditedBy = new MyCustomTextView(ActivityViewSeller.this);
                    textEditedBy.setHintAndDescText(getString(R.string.edited_by_employee));
                    textEditedBy.setText(modifyByUser);
                    contentLayout.addView(textEditedBy);
                    AppUtils.applyFont(textEditedBy);


            }

        }







    }


    /**
     * Binds a click that passes sellerPhone to onEmailClick, which opens an SMS rather than an
     * email.
     */
    void bindEmailClick(View view, String sellerPhone) {
        view.setOnClickListener(view1 -> {
            onEmailClick(sellerPhone,view1);
        });
    }

    /**
     * Opens an SMS to the given number with an empty body. The tapped view is not used.
     */
    private void onEmailClick(String sellerPhone, View view1) {
        AppUtils.sendSms(ActivityViewSeller.this,sellerPhone,"");
    }

    /**
     * Inflates the seller action sheet, loads the seller's image into it, wires every row to its
     * handler, and shows it through bttDialog. The buy, pay, report and delete handlers receive
     * bttDialog so they can dismiss it themselves. The call, SMS, chart and edit handlers do not
     * dismiss it.
     */
    void showActionSheet() {


        final d.f.a.e.a bttDialog = new d.f.a.e.a(ActivityViewSeller.this);

        final View v = getLayoutInflater().inflate(R.layout.customer_sheet, null);
        CircleImageView firstChar = v.findViewById(R.id.imgFab);


        TextView txtImgFab = v.findViewById(R.id.txtFab);
        txtImgFab.setText(getText(R.string.user));
        ImageLoader imageLoader = new ImageLoader();
        // Uses the same image key and lastEditDate as the avatar in renderDetails.
        imageLoader.load(ActivityViewSeller.this, "seller_" + sellerId, firstChar
                , lastEditDate);


        v.findViewById(R.id.lyt_add_new_buy).setOnClickListener(v1 -> {
            onAddBuyClick(bttDialog, v1);
        });
        v.findViewById(R.id.lyt_view_all_buy).setOnClickListener(v1 -> {
            onViewBuysClick(bttDialog, v1);
        });
        v.findViewById(R.id.lyt_buy_pay_report).setOnClickListener(v1 -> {
            onBuyPayReportClick(bttDialog, v1);
        });
        v.findViewById(R.id.lyt_add_new_pay).setOnClickListener(v1 -> {
            onAddPayClick(bttDialog, v1);
        });
        v.findViewById(R.id.lyt_view_all_pay).setOnClickListener(v1 -> {
            onViewPaysClick(bttDialog, v1);
        });
        TextView txtDelet = v.findViewById(R.id.txtDelet);
        txtDelet.setText(R.string.remove_seller);
        // Deletion goes through onDeleteClick, which checks the marketer permission before the
        // confirmation dialog.
        v.findViewById(R.id.lyt_delet).setOnClickListener(v1 -> {
            onDeleteClick(bttDialog, v1);
        });


        v.findViewById(R.id.lyt_phone).setOnClickListener(v1 -> {
            onCallClick(v1);
        });
        v.findViewById(R.id.lyt_sms).setOnClickListener(v1 -> {
            onSmsClick(v1);
        });




        v.findViewById(R.id.lyt_chart).setOnClickListener(v1 -> {
            onChartClick(v1);
        });

        v.findViewById(R.id.lyt_edit).setOnClickListener(v1 -> {
            onEditClick(v1);
        });


        bttDialog.r(2);
        bttDialog.v(v);
        bttDialog.x(ViewGroup.LayoutParams.WRAP_CONTENT);
        bttDialog.s(true);
        bttDialog.z(new DecelerateInterpolator());
        bttDialog.D(new DecelerateInterpolator());
        bttDialog.y(200);
        bttDialog.C(200);
        bttDialog.show();
        // Fonts are applied after show, to the sheet's own view, because it lives outside the
        // activity's layout.
        AppUtils.applyFont((ViewGroup) v);
    }



    /**
     * Opens the add-or-edit screen in edit mode for this seller.
     */
    private void onEditClick(View v) {
        Intent intent = new Intent(ActivityViewSeller.this, ActivityAddOrEditSeller.class);
        intent.putExtra("editMode", true);
        intent.putExtra("seller_id", sellerId);
        startActivity(intent);
    }

    private void onChartClick(View v) {
        Intent intent = new Intent(ActivityViewSeller.this, ActivityChart.class);
        intent.putExtra("type", "seller");
        // Unlike the other intents, the chart screen gets the id as a string under "id", together
        // with the type "seller" and the name.
        intent.putExtra("id", sellerId+"");
        intent.putExtra("name", sellerName+"");
        startActivity(intent);
    }

    private void onSmsClick(View v) {
        AppUtils.sendSms(ActivityViewSeller.this,sellerPhone,"");
    }

    private void onCallClick(View v) {
        AppUtils.callPhone(ActivityViewSeller.this,sellerPhone);
    }

    /**
     * The report opens without a permission check. The cart is cleared first, as in every buy and
     * pay action here.
     */
    private void onBuyPayReportClick(d.f.a.e.a bttDialog, View v) {
        BuyCartHelper.clear();
        Intent intent = new Intent(ActivityViewSeller.this, ActivityBuyPayReport.class);
        intent.putExtra("seller_id", sellerId);
        startActivity(intent);
        bttDialog.dismiss();
    }

    private void onViewBuysClick(d.f.a.e.a bttDialog, View v) {

        // Without the required permissions nothing opens, but the sheet is still dismissed.
        if (AppUtils.checkPermissions(ActivityViewSeller.this, AppUtils.REQUIRED_PERMISSIONS)) {
            BuyCartHelper.clear();
            Intent intent = new Intent(ActivityViewSeller.this, ActivitySellerBuyList.class);
            intent.putExtra("seller_id", sellerId);
            intent.putExtra("seller_name", sellerName);
            startActivity(intent);
        }
        bttDialog.dismiss();
    }

    private void onAddBuyClick(d.f.a.e.a bttDialog, View v) {
        if (AppUtils.checkPermissions(ActivityViewSeller.this, AppUtils.REQUIRED_PERMISSIONS)) {
            BuyCartHelper.clear();
            Intent intent = new Intent(ActivityViewSeller.this, ActivityAddOrEditSellerBuy.class);
            intent.putExtra("seller_id", sellerId);
            intent.putExtra("seller_name", sellerName);
            startActivity(intent);
        }
        bttDialog.dismiss();
    }

    private void onDeleteClick(d.f.a.e.a bttDialog, View v) {
        // A denied marketer returns before the dismiss call, so the sheet stays open after the
        // toast.
        if (UserSession.isMarketer()) {
            int permission = MarketerPermissions.get(MarketerPermissions.REMOVE_SELLER);
            if (permission == MarketerPermissions.DENIED) {
                AppUtils.showToast(R.string.no_permission);
                return;
            }

        }
        showDeleteDialog();
        bttDialog.dismiss();
    }

    /**
     * Like the report, the pay list opens without a permission check.
     */
    private void onViewPaysClick(d.f.a.e.a bttDialog, View v) {
        BuyCartHelper.clear();
        Intent intent = new Intent(ActivityViewSeller.this, ActivitySellerPayList.class);
        intent.putExtra("seller_id", sellerId);
        intent.putExtra("seller_name", sellerName);
        startActivity(intent);
        bttDialog.dismiss();
    }

    private void onAddPayClick(d.f.a.e.a bttDialog, View v) {
        // Same pattern as adding a buy: clear the cart, open only when permissions are granted,
        // and dismiss either way.
        if (AppUtils.checkPermissions(ActivityViewSeller.this, AppUtils.REQUIRED_PERMISSIONS)) {
            BuyCartHelper.clear();
            Intent intent = new Intent(ActivityViewSeller.this, ActivityAddOrEditSellerPay.class);
            intent.putExtra("seller_id", sellerId);
            intent.putExtra("seller_name", sellerName);
            startActivity(intent);
        }
        bttDialog.dismiss();
    }


    /**
     * Recomputes the seller's stored totals from the non-removed detail rows. buy and offs are
     * summed from seller_buy and pay from seller_pay, then all three are written back through
     * SellerUtils. For example, buys of 500 with offs 20 and 300 with offs 0 give buy 800 and off
     * 20. A seller with no rows gets 0 for each total.
     */
    void saveBalances() {
        double buy = 0d;
        double off = 0d;
        String selectb = "select buy,offs from seller_buy where remove = 0 AND seller_id = " + sellerId;
        Cursor datab = App.getDatabase().rawQuery(selectb, null);
        while (datab.moveToNext()) {
            buy = AppUtils.add(buy, AppUtils.getCursorDouble(datab, "buy"));
            off = AppUtils.add(off, AppUtils.getCursorDouble(datab, "offs"));

        }
        datab.close();

        double pay = 0d;
        String selectp = "select pay from seller_pay WHERE remove = 0 AND seller_id = " + sellerId;
        Cursor datap = App.getDatabase().rawQuery(selectp, null);
        while (datap.moveToNext()) {
            pay = AppUtils.add(pay, AppUtils.getCursorDouble(datap, "pay"));
        }
        datap.close();

        SellerUtils.setBuy(sellerId, buy);
        SellerUtils.setPay(sellerId, pay);
        SellerUtils.setOffs(sellerId, off);
    }


    /**
     * Hides the keyboard before opening the linked customer's screen.
     */
    private void onCustomerClick(View view) {
        hideKeyboard();
        CustomerUtils.openCustomer(ActivityViewSeller.this
                , customerId);
    }



    /**
     * Adds one row for a custom column. Only column names containing TEXT, PHONE or PRICE
     * (case-sensitive) are shown, and columns listed by HiddenFields are skipped. desc is the
     * template value used as the label.
     */
    void addColumnRow(String desc, String edt, String columnName) {
        if (!(columnName.contains("TEXT")
                || columnName.contains("PHONE")
                || columnName.contains("PRICE"))) {
            return;
        }
        ArrayList<String> hiddenColumns = HiddenFields.getHiddenColumns();
        if (hiddenColumns.contains(columnName)) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.custom_text_view, null);

        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView edtCustom = view.findViewById(R.id.edt);
        TextView txtIcon = view.findViewById(R.id.txtIcon);

        // A template value of "0" means no label was set, so the shared custom-field title is used
        // instead.
        if (desc.equals("0")) {
            txtDesc.setText(SellerUtils.customFieldTitle);
        } else {
            txtDesc.setText(desc);
        }


        // An empty value shows "-" for text or phone columns and "0" for price columns, and
        // returns early. A null value skips this branch and goes on to the type checks.
        if (edt != null && edt.length() == 0) {
            if (columnName.contains("TEXT") || columnName.contains("PHONE")) {
                edtCustom.setText("-");
            } else {
                edtCustom.setText("0");
            }
            contentLayout.addView(view);
            return;
        }

        // PRICE is tested before PHONE, so a name containing both is shown as a price. For
        // example, "1500" is parsed and shown formatted with the currency name.
        if (columnName.contains("PRICE")) {

            double prices = AppUtils.parseDouble(edt);
            edtCustom.setText(App.getNumberFormat().format(prices) + " " + App.getCurrencyName());
        } else if (columnName.contains("PHONE")) {
            edtCustom.setText(edt);
            txtIcon.setText(getText(R.string.ic_phone));
            txtIcon.setVisibility(View.VISIBLE);

            AppUtils.bindCallClick(ActivityViewSeller.this, txtIcon, edt);
        } else {
            //col text
            edtCustom.setText(edt);
        }
        contentLayout.addView(view);
    }

    /**
     * Clears the selector state, removes the seller with the flag set to true, and closes both the
     * dialog and this screen. Once the seller is removed, this screen has no record to show.
     */
    private void onDeleteConfirmed(final Dialog dialog, View view) {
        SelectorHelper.reset();
        SellerUtils.remove(sellerId + "", true);
        AppUtils.showToast(R.string.seller_removed);
        dialog.dismiss();
        finish();
    }

    /**
     * The access argument is not read. The permissions are checked again, and the screen
     * re-renders only if they are granted.
     */
    private void onAccessChanged(boolean access) {
        if (AppUtils.checkPermissions(ActivityViewSeller.this, AppUtils.REQUIRED_PERMISSIONS)) {
            renderDetails();
        }
    }

    /**
     * Hides the keyboard before the permission dialog starts. When access changes, onAccessChanged
     * decides whether to re-render.
     */
    private void runPermissionFlow() {
        PermissionDialog permissionDialog = new PermissionDialog();
        permissionDialog.setListener(access -> onAccessChanged(access));
        hideKeyboard();
        permissionDialog.start(ActivityViewSeller.this, false);
    }

    /**
     * Stops the spinner immediately and does nothing more without the required permissions.
     * Online, in multi-user mode and logged in, it asks for confirmation through ActionDialog and
     * goes on to the permission flow. Otherwise it re-renders directly.
     */
    private void onRefreshRequested() {
        swipeRefresh.setRefreshing(false);
        if (AppUtils.checkPermissions(ActivityViewSeller.this, AppUtils.REQUIRED_PERMISSIONS)) {

            if (AppUtils.isNetworkConnected() && AccountMode.isMultiUser() && UserSession.isLoggedIn()) {
                ActionDialog customActionDialog = new ActionDialog();
                customActionDialog.setOnConfirm(()-> runPermissionFlow());
                customActionDialog.show();
            } else {
                renderDetails();
            }

        }
    }

    /**
     * Builds a title-less, transparent-background confirmation dialog. It is shown only while the
     * activity is not finishing. Its texts and listeners are set after show. Yes deletes through
     * onDeleteConfirmed; No or a touch outside just closes it.
     */
    void showDeleteDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(ActivityViewSeller.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!ActivityViewSeller.this.isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFont((ViewGroup) view);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtNo = view.findViewById(R.id.txtNo);
        TextView txtYes = view.findViewById(R.id.txtYes);
        txtTitle.setText(ActivityViewSeller.this.getString(R.string.delet_seller_title));
        txtDesc.setText(ActivityViewSeller.this.getString(R.string.delet_seller_desc));
        txtYes.setText(ActivityViewSeller.this.getString(R.string.yes));
        txtNo.setText(ActivityViewSeller.this.getString(R.string.no));
        txtYes.setOnClickListener(view1 -> onDeleteConfirmed(dialog, view1));
        txtNo.setOnClickListener(view1 -> {
            dialog.dismiss();
        });
    }

    /**
     * Opens the cheque screen for a cheque paid to the seller, passing its cheque_id.
     */
    private void onChequeClick(Cheque cheque, View view) {
        ActivityViewSeller.this.startActivity(new Intent(ActivityViewSeller.this
                , ActivityViewCheque.class).putExtra("cheque_id", cheque.id));
    }

    /**
     * Same target as onChequeClick, used for cheques received from the linked customer.
     */
    private void onReceivedChequeClick(Cheque cheque, View view) {
        ActivityViewSeller.this.startActivity(new Intent(ActivityViewSeller.this
                , ActivityViewCheque.class).putExtra("cheque_id", cheque.id));
    }

    /**
     * Handles the views that use this activity as their listener: the menu text opens the action
     * sheet and the FAB adds a buy. Any other id, such as the avatar's, matches no case and is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtRight: {
                showActionSheet();
                break;
            }
            // Does the same as the sheet's add-buy row, but with no sheet to dismiss.
            case R.id.fab: {
                //Add
                if (AppUtils.checkPermissions(ActivityViewSeller.this, AppUtils.REQUIRED_PERMISSIONS)) {
                    BuyCartHelper.clear();
                    Intent intent = new Intent(ActivityViewSeller.this
                            , ActivityAddOrEditSellerBuy.class);
                    intent.putExtra("seller_id", sellerId);
                    intent.putExtra("seller_name", sellerName);
                    ActivityViewSeller.this.startActivity(intent);
                }
                break;
            }


        }


    }


    /**
     * Holds one seller-table column. defaultValue comes from the template row and serves as the
     * label. currentValue comes from this seller's row and stays null when no row matched.
     */
    static class ColumnValue {
        String defaultValue;
        String columnName;
        String currentValue;
    }


}
