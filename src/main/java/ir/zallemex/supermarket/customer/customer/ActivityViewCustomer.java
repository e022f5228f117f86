/*
 * Shows one customer's detail screen and the actions that can be taken on that customer. onCreate
 * checks the intent id and any marketer access rules, then wires the views; onResume calls
 * reloadCustomer, which rebuilds the whole container from the customer row, the cheques, optional
 * connected-seller totals and custom columns, and then sets a bottom balance line. The action
 * sheet and onClick open the buy, pay, report, invoice, chart and edit screens, passing customerId
 * and usually customerName. Deleting history, deleting the customer and linking or unlinking a
 * seller go through confirmation steps and end in reloadCustomer or finish(). The handlers read
 * customerName, phone, sellerId and lastEditDate, which reloadCustomer sets, so they act on the
 * values from the most recent reload.
 */
package ir.zallemex.supermarket.customer.customer;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import d.f.a.e.a;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.ActivityChart;
import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ActivityViewCheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.cheque.Cheque;
import ir.zallemex.supermarket.customer.buy.ActivityAddOrEditCustomerBuy;
import ir.zallemex.supermarket.customer.buy.ActivityCustomerBuyList;
import ir.zallemex.supermarket.customer.buy.BuyCartHelper;
import ir.zallemex.supermarket.customer.pay.ActivityAddOrEditCustomerPay;
import ir.zallemex.supermarket.customer.pay.ActivityCustomerPayList;
import ir.zallemex.supermarket.invoice.ActivityAddInvoiceInfo;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.report.ActivityBuyPayReport;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tools.AccountMode;
import tools.PayMessenger;
import tools.BaseActivity;
import tools.PermissionDialog;
import tools.custom_views.MyCustomFlexView;
import tools.custom_views.MyCustomTextView;
import tools.ActionDialog;
import tools.BenefitCalculator;
import tools.my_selector.SelectorHelper;
import tools.my_selector.FundAccountSelector;
import tools.AppUtils;
import tools.DatabaseProvider;
import tools.DatabaseProvider.HiddenFields;
import tools.KeyValue;
import tools.ImageLoader;
import tools.BackgroundTask;
import tools.DialogUtils;

/**
 * Implements OnClickListener for the top menu text and the fab. Every other control gets its own
 * lambda that calls a private handler.
 */
public class ActivityViewCustomer extends BaseActivity implements View.OnClickListener {
    TextView fabText, menuText, bottomTitle;
    /**
     * customerId comes from the intent and is non-zero once onCreate passes its checks. A sellerId
     * of 0 means no seller is connected; the code tests for 0 or for greater than 0 before showing
     * any seller data.
     */
    long customerId = 0, sellerId = 0;
    LinearLayout container;
    CircleImageView photoView;
    String customerName = "";
    /**
     * Stays true until the first window focus. On that focus, onWindowFocusChanged moves focus to
     * the photo once and then clears this flag.
     */
    boolean focusPending = true;
    String phone = "";
    /**
     * Read from the customer row and passed to ImageLoader.load with the "customer_<id>" key, both
     * for the page photo and for the sheet header.
     */
    long lastEditDate = 0;
    /**
     * Sum of received cheques in states 1 and 2 only, rebuilt on each reload and subtracted from
     * the balance. For example, cheques of 100 (state 1), 200 (state 2) and 50 (state 3) give 300.
     */
    double chequesTotal;

    /**
     * Called with the id picked in the seller selector. An id of 0 means nothing usable was
     * chosen. If getCustomerBySeller returns a positive value, another customer already holds that
     * seller, so each seller stays linked to at most one customer. The field is set before the
     * link is saved, and reloadCustomer then redraws the seller rows and totals.
     */
    private void connectSeller(long sellerId) {
        if (sellerId == 0) {
            AppUtils.showMessage(R.string.seller_not_found);
            return;
        }
        if (CustomerUtils.getCustomerBySeller(sellerId) > 0) {
            AppUtils.showMessage(R.string.customer_connect_to_other_seller);
            return;
        }
        this.sellerId = sellerId;
        CustomerUtils.setSeller(customerId, sellerId);
        AppUtils.showMessage(R.string.done);
        // Flags the customer list screen so it reloads when the user returns to it.
        ActivityCustomerList.refreshList = true;
        reloadCustomer();
    }

    /**
     * Opens the selector in "seller" mode. The chosen id reaches connectSeller only through the
     * callback, so the link is made after the selection and not here.
     */
    private void chooseSeller() {
        FundAccountSelector sel = new FundAccountSelector();
        allowExternalScreen();
        sel.show(this, "seller");
        sel.setOnSelect(id -> {
            connectSeller(id);
        });
    }

    /**
     * Handles the server reply to the history deletion. The reply is matched exactly: "successful"
     * runs the same local clean-up as the offline branch of deleteHistory, and "error" shows a
     * server error. Any other text only closes the loading dialog and leaves the confirmation
     * dialog open.
     */
    private void onDeleteHistoryResponse(Dialog dialog, String string) {
        Log.i("erewwere", "string = " + string);
        AppUtils.dismissLoading(loadingDialog);
        switch (string) {
            case "successful":
                // Local rows are removed only after the server has confirmed. A failed request
                // therefore leaves both sides unchanged.
                DatabaseProvider.DbWriter.delete("customer_buy", new KeyValue("customer_id", "" + customerId), false);
                DatabaseProvider.DbWriter.delete("customer_pay", new KeyValue("customer_id", "" + customerId), false);
                // The stored buy, pay and offs totals on the customer row are reset as well.
                // reloadCustomer reads these columns directly instead of summing the deleted rows,
                // so without this reset the old totals would still show.
                CustomerUtils.setBuy(customerId, 0);
                CustomerUtils.setPay(customerId, 0);
                CustomerUtils.setOffs(customerId, 0);
                AppUtils.showMessage(R.string.customer_history_removed);
                dialog.dismiss();
                reloadCustomer();
                break;
            case "error":
                AppUtils.showError(getString(R.string.server_error));
                break;
        }
    }

    /**
     * Network failure path. It closes the loading dialog opened by deleteHistory and passes the
     * error to the shared handler; the confirmation dialog stays open so the user can retry.
     */
    private void onDeleteHistoryError(VolleyError error) {
        AppUtils.dismissLoading(loadingDialog);
        AppUtils.handleNetworkError(error);
    }

    private void clearCustomerCache() {
        CustomerUtils.clearCache(customerId);
    }

    /**
     * Swipe-to-refresh handler, with three outcomes. Without permissions, the spinner just stops.
     * When online with network and sync enabled, an ActionDialog is shown whose confirm runs
     * requestPermissions, and the spinner stops at once. In every other case reloadCustomer runs,
     * and its call to loadFields stops the spinner.
     */
    private void onRefreshRequested() {
        if (AppUtils.hasPermissions(this, AppUtils.permissions)) {
            if (AppUtils.isNetworkAvailable() && AccountMode.isOnline() && UserSession.isSyncEnabled()) {
                ActionDialog dialog = new ActionDialog();
                dialog.setOnConfirm(() -> {
                    requestPermissions();
                });
                swipeRefresh.setRefreshing(false);
                dialog.show();
            } else {
                reloadCustomer();
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Opens the linked seller. This is wired only on the seller row, which reloadCustomer adds
     * only when sellerId is greater than 0.
     */
    private void openSeller(View v) {
        allowExternalScreen();
        SellerUtils.open(this, sellerId);
    }

    /**
     * Passes the customer id as a string with mode 2. emailCustomer below uses mode 1 for the same
     * id.
     */
    private void shareAllBuys(View v) {
        new PayMessenger(this).send("" + customerId, 2);
    }

    private void emailCustomer(View view) {
        new PayMessenger(this).send("" + customerId, 1);
    }

    /**
     * Both cheque handlers open the same viewer with only the cheque id. They differ only in which
     * flex view (received or paid) set them up.
     */
    private void openReceivedCheque(Cheque cheque, View v) {
        startActivity(new Intent(this, ActivityViewCheque.class).putExtra("cheque_id", cheque.id));
    }

    private void openPayedCheque(Cheque cheque, View v) {
        startActivity(new Intent(this, ActivityViewCheque.class).putExtra("cheque_id", cheque.id));
    }

    /**
     * Callback target for BenefitCalculator; the buy parameter receives the calculated benefit.
     * Plain text is set first. When both benefit and discounts are positive, it is replaced with
     * rich text that also shows the benefit minus discounts: benefit 1000 and offs 150 show 1000
     * followed by a small "(… : 850)". stopLoading runs on both paths, so the loading state ends
     * even when no discount line is added.
     */
    private void showBenefit(MyCustomTextView benefitView, double offs, double buy) {
        benefitView.setText(G.priceFormat().format(buy) + " " + G.currency());
        if (buy > 0 && offs > 0) {
            benefitView.getTextView().setText(
                    Html.fromHtml(G.priceFormat().format(buy) + " " + G.currency() + " "
                            + AppUtils.smallHtml("(" + getString(R.string.benefit_no_off)
                                    + " : " + G.priceFormat().format(AppUtils.add(buy, -offs)) + " " + G.currency() + ")")));
        }
        benefitView.stopLoading(this);
    }

    /**
     * BuyCartHelper is cleared before the entry screen opens so a new buy starts from an empty
     * cart. The sheet is dismissed whether or not permissions were granted.
     */
    private void openAddBuy(a sheet, View view) {
        if (AppUtils.hasPermissions(this, AppUtils.permissions)) {
            BuyCartHelper.clear();
            Intent intent = new Intent(this, ActivityAddOrEditCustomerBuy.class);
            intent.putExtra("customer_id", customerId);
            intent.putExtra("customer_name", customerName);
            startActivity(intent);

        }
        sheet.dismiss();
    }

    private void openAddPay(a sheet, View view) {
        if (AppUtils.hasPermissions(this, AppUtils.permissions)) {
            BuyCartHelper.clear();
            Intent intent = new Intent(this, ActivityAddOrEditCustomerPay.class);
            intent.putExtra("customer_id", customerId);
            intent.putExtra("customer_name", customerName);
            startActivity(intent);
        }
        sheet.dismiss();
    }

    /**
     * Uses the same permission gate as adding a buy or pay. The pay list and report handlers below
     * skip this check.
     */
    private void openBuyList(a sheet, View view) {
        if (AppUtils.hasPermissions(this, AppUtils.permissions)) {
            BuyCartHelper.clear();
            Intent intent = new Intent(this, ActivityCustomerBuyList.class);
            intent.putExtra("customer_id", customerId);
            intent.putExtra("customer_name", customerName);
            startActivity(intent);
        }
        sheet.dismiss();
    }

    private void openPayList(a sheet, View view) {
        BuyCartHelper.clear();
        Intent intent = new Intent(this, ActivityCustomerPayList.class);
        intent.putExtra("customer_id", customerId);
        intent.putExtra("customer_name", customerName);
        startActivity(intent);
        sheet.dismiss();
    }

    private void openBuyPayReport(a sheet, View view) {
        BuyCartHelper.clear();
        Intent intent = new Intent(this, ActivityBuyPayReport.class);
        intent.putExtra("customer_id", customerId);
        startActivity(intent);
        sheet.dismiss();
    }

    /**
     * The dialog is shown before the sheet closes. The dialog has its own window, so closing the
     * sheet does not close it.
     */
    private void onDeleteHistoryClick(a sheet, View view) {
        showDeleteHistoryDialog();
        sheet.dismiss();
    }

    private void onDeleteCustomerClick(a sheet, View view) {
        showDeleteCustomerDialog();
        sheet.dismiss();
    }

    /**
     * Uses the phone read by the last reload. An empty value is passed through unchanged.
     */
    private void callCustomer(View v) {
        AppUtils.call(this, phone);
    }

    private void smsCustomer(View v) {
        AppUtils.sendSms(this, phone, "");
    }

    /**
     * Yes-handler of the history dialog; it receives that dialog so a success can close it. In
     * online mode without network it shows an error and keeps the dialog open. In online mode it
     * posts the request and leaves the clean-up to onDeleteHistoryResponse. In offline mode it
     * clears the local rows and totals at once.
     */
    private void deleteHistory(Dialog dialog, View view) {
        if (AccountMode.isOnline() && !AppUtils.isNetworkAvailable()) {
            AppUtils.showError(getString(R.string.noInternet));
            return;
        }
        if (AccountMode.isOnline()) {
            // Stored in the field so the response and error handlers, which run later, can close
            // the same loading dialog.
            loadingDialog = AppUtils.showLoading(this);
            Request<String> request = new StringRequest(Request.Method.POST, "https://app.example/API.php", response -> {
                onDeleteHistoryResponse(dialog, response);
            }, error -> {
                onDeleteHistoryError(error);
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("charset", "utf-8");
                    params.put("action", "action");
                    params.put("work", "del_customer_history");
                    params.put("customer_id", "" + customerId);
                    params.put("shop_code", "" + UserSession.getShopCode());
                    params.put("username", UserSession.getUsername());
                    params.put("password", UserSession.getPassword());
                    return params;
                }
            };
            // Timeout of 35000 ms, one retry, and a backoff multiplier of 1, so the retry gets the
            // same 35-second timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1f));
            G.network().addRequest(request, "");
        } else {
            DatabaseProvider.DbWriter.delete("customer_buy", new KeyValue("customer_id", "" + customerId), false);
            DatabaseProvider.DbWriter.delete("customer_pay", new KeyValue("customer_id", "" + customerId), false);
            CustomerUtils.setBuy(customerId, 0);
            CustomerUtils.setPay(customerId, 0);
            CustomerUtils.setOffs(customerId, 0);
            AppUtils.showMessage(R.string.customer_history_removed);
            dialog.dismiss();
            reloadCustomer();
        }
    }

    /**
     * Every extra is sent as a string, including the numeric id. The "type" value selects customer
     * data in the chart screen.
     */
    private void openChart(View v) {
        Intent intent = new Intent(this, ActivityChart.class);
        intent.putExtra("type", "customer");
        intent.putExtra("id", "" + customerId);
        intent.putExtra("name", "" + customerName);
        startActivity(intent);
    }

    /**
     * finish() closes this screen after the invoice screen is started, so this screen is not left
     * underneath it on the back stack.
     */
    private void openAddInvoice(a sheet, View v) {
        Intent intent = new Intent(this, ActivityAddInvoiceInfo.class);
        intent.putExtra("customer_id", customerId);
        startActivity(intent);
        finish();
        sheet.dismiss();
    }

    /**
     * Removes the customer by id string, resets SelectorHelper and closes the screen, because this
     * screen has nothing left to show afterwards.
     */
    private void deleteCustomer(Dialog dialog, View view) {
        CustomerUtils.remove(customerId + "", true);
        SelectorHelper.reset();
        AppUtils.showMessage(R.string.customer_removed);
        dialog.dismiss();
        finish();
    }

    /**
     * Works as a toggle driven by sellerId. With no seller, it asks for confirmation and then
     * opens the selector. With a seller, it unlinks at once by saving 0, without confirmation.
     * Marketers are refused before either branch, and in that case the sheet stays open.
     */
    private void onConnectSellerClick(a sheet, View v) {
        if (UserSession.isMarketer()) {
            AppUtils.showMessage(R.string.no_permission);
            return;
        }
        if (sellerId == 0) {
            Runnable r = () -> {
                chooseSeller();
            };
            allowExternalScreen();
            DialogUtils.showConfirm(this, getString(R.string.connect_to_seller), getString(R.string.connect_to_seller_desc), r);
            sheet.dismiss();
        } else {
            CustomerUtils.setSeller(customerId, 0);
            AppUtils.showMessage(R.string.done);
            sheet.dismiss();
            ActivityCustomerList.refreshList = true;
            reloadCustomer();
        }
    }

    /**
     * The boolean result is ignored, and permissions are checked again directly. The page reloads
     * only if they are all granted now.
     */
    private void onPermissionResult(boolean b) {
        if (AppUtils.hasPermissions(this, AppUtils.permissions)) {
            reloadCustomer();
        }
    }

    private void openEdit(View v) {
        Intent intent = new Intent(this, ActivityAddOrEditCustomer.class);
        intent.putExtra("editMode", true);
        intent.putExtra("customer_id", customerId);
        intent.putExtra("customer_name", customerName);
        startActivity(intent);
    }

    /**
     * One custom column shown by loadFields. The label comes from the row with id 0, the column
     * name is used for filtering by addInfoRow, and the value comes from this customer's row (null
     * if that row is missing).
     */
    static class CustomerField {
        String label;
        String column;
        String value;
    }

    /**
     * Cleared and refilled by each loadFields call, so fields from an earlier reload do not pile
     * up.
     */
    ArrayList<CustomerField> customerFields = new ArrayList<>();

    Dialog loadingDialog;
    /**
     * Assigned in onCreate. loadFields tests it for null before stopping the spinner.
     */
    SwipeRefreshLayout swipeRefresh;

    /**
     * Shows the permission dialog. Its result goes to onPermissionResult, which reloads once the
     * permissions are granted.
     */
    private void requestPermissions() {
        PermissionDialog dialog = new PermissionDialog();
        dialog.setOnResult(result -> onPermissionResult(result));
        allowExternalScreen();
        dialog.show(this, false);
    }

    /**
     * Builds the bottom sheet from the customer_sheet layout. Each row delegates to a private
     * handler, and most of those dismiss the sheet themselves. The header photo uses the same key
     * and lastEditDate as the page photo.
     */
    void showActionSheet() {
        final a sheet = new a(this);
        View bottomSheetView = getLayoutInflater().inflate(R.layout.customer_sheet, null);
        CircleImageView imgFab = (CircleImageView) bottomSheetView.findViewById(R.id.imgFab);
        TextView txtFab = (TextView) bottomSheetView.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.user));
        ImageLoader loader = new ImageLoader();
        loader.load(this, "customer_" + customerId, imgFab, lastEditDate);

        bottomSheetView.findViewById(R.id.lyt_add_new_buy).setOnClickListener(v -> {
            openAddBuy(sheet, v);
        });


        bottomSheetView.findViewById(R.id.lyt_add_new_pay).setOnClickListener(v -> {
            openAddPay(sheet, v);
        });
        bottomSheetView.findViewById(R.id.lyt_view_all_buy).setOnClickListener(v -> {
            openBuyList(sheet, v);
        });
        bottomSheetView.findViewById(R.id.lyt_view_all_pay).setOnClickListener(v -> {
            openPayList(sheet, v);
        });
        bottomSheetView.findViewById(R.id.lyt_buy_pay_report).setOnClickListener(v -> {
            openBuyPayReport(sheet, v);
        });
        bottomSheetView.findViewById(R.id.lyt_delet_history).setVisibility(View.VISIBLE);
        bottomSheetView.findViewById(R.id.lyt_delet_history).setOnClickListener(v -> {
            onDeleteHistoryClick(sheet, v);
        });
        bottomSheetView.findViewById(R.id.lyt_delet).setOnClickListener(v -> {
            onDeleteCustomerClick(sheet, v);
        });

        bottomSheetView.findViewById(R.id.lyt_phone).setOnClickListener(v -> {
            callCustomer(v);
        });

        bottomSheetView.findViewById(R.id.lyt_sms).setOnClickListener(v -> {
            smsCustomer(v);
        });

        bottomSheetView.findViewById(R.id.lyt_chart).setOnClickListener(v -> {
            openChart(v);
        });

        bottomSheetView.findViewById(R.id.lyt_invoice).setVisibility(View.VISIBLE);
        bottomSheetView.findViewById(R.id.lyt_invoice).setOnClickListener(v -> {
            openAddInvoice(sheet, v);
        });

        // With a seller linked, the connect row is relabelled to unlink. onConnectSellerClick
        // picks its branch from the same sellerId.
        if (sellerId > 0) {
            TextView t = (TextView) bottomSheetView.findViewById(R.id.txtConnectSeller);
            t.setText(R.string.remove_seller_connect);
        }

        // The row is made visible and then hidden again for marketers. onConnectSellerClick also
        // refuses marketers, so the action is blocked even if the row is reached.
        bottomSheetView.findViewById(R.id.lyt_connect_seller).setVisibility(View.VISIBLE);
        if (UserSession.isMarketer())
            bottomSheetView.findViewById(R.id.lyt_connect_seller).setVisibility(View.GONE);

        bottomSheetView.findViewById(R.id.lyt_connect_seller).setOnClickListener(v -> {
            onConnectSellerClick(sheet, v);
        });

        bottomSheetView.findViewById(R.id.lyt_edit).setOnClickListener(v -> {
            openEdit(v);

        });
        sheet.r(2);
        sheet.v(bottomSheetView);
        sheet.x(-2);
        sheet.s(true);
        sheet.z(new DecelerateInterpolator());
        sheet.D(new DecelerateInterpolator());
        sheet.y(200);
        sheet.C(200);
        sheet.show();
        AppUtils.applyFont((ViewGroup) bottomSheetView);
    }

    /**
     * Adds a row only for column names containing TEXT, PHONE or PRICE that HiddenFields does not
     * list. A label of "0" falls back to CustomerUtils.defaultLabel. For example, a column named
     * PRICE1 with value "1500" shows the formatted price followed by the currency.
     */
    void addInfoRow(String label, String data, String column) {
        if (!column.contains("TEXT") && !column.contains("PHONE") && !column.contains("PRICE"))
            return;
        if (HiddenFields.get().contains(column))
            return;
        View v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView t = (TextView) v.findViewById(R.id.txtDesc);
        TextView edt = (TextView) v.findViewById(R.id.edt);
        TextView txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        if (label.equals("0"))
            t.setText(CustomerUtils.defaultLabel);
        else
            t.setText(label);
        // An empty string gets a placeholder: "-" for text or phone, "0" for price. A null value
        // is not treated as empty and goes to the else branch.
        if (data != null && data.length() == 0) {
            if (column.contains("TEXT") || column.contains("PHONE"))
                edt.setText("-");
            else
                edt.setText("0");
            container.addView(v);
        } else {
            if (column.contains("PRICE")) {
                double d = AppUtils.parseDouble(data);
                edt.setText(G.priceFormat().format(d) + " " + G.currency());
            } else if (column.contains("PHONE")) {
                edt.setText(data);
                txtIcon.setText(getText(R.string.ic_phone));
                txtIcon.setVisibility(View.VISIBLE);
                AppUtils.setCallAction(this, txtIcon, data);
            } else
                edt.setText(data);
            container.addView(v);
        }
    }

    /**
     * Marketers are refused outright here. Customer deletion below only refuses marketers whose
     * delete level is NOT_ALLOWED.
     */
    void showDeleteHistoryDialog() {
        if (UserSession.isMarketer()) {
            AppUtils.showMessage(R.string.no_permission);
            return;
        }
        LayoutInflater li = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.PauseDialogAnimation;
        View view = li.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is not shown while the activity is finishing, because its window could not
        // attach to a closing activity. The views below are still set up either way.
        if (!isFinishing())
            dialog.show();
        AppUtils.applyFont(((ViewGroup) view));
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        TextView btnNo = (TextView) view.findViewById(R.id.txtNo);
        TextView btnYes = (TextView) view.findViewById(R.id.txtYes);
        txtTitle.setText(getString(R.string.delet_customer_history_title));
        txtDesc.setText(getString(R.string.delet_customer_history_desc));
        btnYes.setText(getString(R.string.yes));
        btnNo.setText(getString(R.string.no));
        // The dialog is passed on so deleteHistory, or its server response, can dismiss it only
        // once the deletion has succeeded.
        btnYes.setOnClickListener((View v) -> {
            deleteHistory(dialog, v);
        });
        btnNo.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * Handles the menu text and the fab. photoView is also registered with this listener in
     * reloadCustomer, but it has no case here, so a tap on it matches nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtRight:
                showActionSheet();
                break;

            // Same as the sheet's add-buy action, but without the permission check.
            case R.id.fab:
                BuyCartHelper.clear();
                Intent intent = new Intent(this, ActivityAddOrEditCustomerBuy.class);
                intent.putExtra("customer_id", customerId);
                intent.putExtra("customer_name", customerName);
                startActivity(intent);
                break;
        }
    }

    /**
     * Finishes early when the intent has no id or the customer does not exist. Marketers with no
     * customer access are turned away, and so are OWN_ONLY marketers who did not insert this
     * customer. No data is loaded here; onResume runs reloadCustomer after the views are wired.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        customerId = getIntent().getLongExtra("customer_id", 0);
        if (customerId == 0) {
            AppUtils.showMessage(R.string.customer_not_found);
            finish();
            return;
        }
        if (!CustomerUtils.exists(customerId + "")) {
            AppUtils.showMessage(R.string.customer_not_found);
            finish();
            return;
        }

        // Clearing the customer cache is handed to BackgroundTask instead of running inline.
        Runnable r = () -> {
            clearCustomerCache();
        };
        new BackgroundTask(r, this);
        pageTitle = getString(R.string.customer_info);
        if (UserSession.isMarketer()) {
            if (MarketerPermissions.getLevel(MarketerPermissions.CUSTOMER_ACCESS) == MarketerPermissions.NO_ACCESS) {
                AppUtils.showMessage(R.string.no_permission);
                // Cleared so the list screen does not reload because of this denied visit.
                ActivityCustomerList.refreshList = false;
                finish();
                return;
            } else if (MarketerPermissions.getLevel(MarketerPermissions.CUSTOMER_ACCESS) == MarketerPermissions.OWN_ONLY) {
                // Under OWN_ONLY access, the customer's insert_by value must equal the logged-in
                // username exactly.
                String marketerName = CustomerUtils.getInsertedBy(customerId);
                if (!marketerName.equals(UserSession.getUsername())) {
                    AppUtils.showMessage(R.string.no_permission);
                    ActivityCustomerList.refreshList = false;
                    finish();
                    return;
                }
            }
        }
        bottomTitle = (TextView) findViewById(R.id.txtTitleBottom);
        container = (LinearLayout) findViewById(R.id.lytAll);
        fabText = (TextView) findViewById(R.id.txtFab);
        menuText = (TextView) findViewById(R.id.txtRight);
        findViewById(R.id.fab).setOnClickListener(this);
        menuText.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        fabText.setText(getText(R.string.add_to_cart));
        menuText.setText(getString(R.string.menu));
        menuText.setRotation(90);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(() -> {
            onRefreshRequested();
        });
    }

    /**
     * Reloads on every resume, so changes made in the buy, pay, edit or cheque screens appear when
     * the user comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reloadCustomer();
    }

    /**
     * photoView is set by reloadCustomer, which onResume has already run. It takes focus only on
     * the first focus gain, so later focus changes do not move the view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && focusPending) {
            photoView.requestFocus();
            focusPending = false;
        }
    }


    /**
     * Asks for confirmation before deleteCustomer runs. Marketers are blocked only when their
     * CUSTOMER_DELETE level is NOT_ALLOWED.
     */
    void showDeleteCustomerDialog() {
        if (UserSession.isMarketer() && MarketerPermissions.getLevel(MarketerPermissions.CUSTOMER_DELETE)
                == MarketerPermissions.NOT_ALLOWED) {
            AppUtils.showMessage(R.string.no_permission);
            return;
        }
        LayoutInflater li = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.PauseDialogAnimation;
        View view = li.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();
        AppUtils.applyFont(((ViewGroup) view));
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        TextView btnNo = (TextView) view.findViewById(R.id.txtNo);
        TextView btnYes = (TextView) view.findViewById(R.id.txtYes);
        txtTitle.setText(getString(R.string.delet_customer_title));
        txtDesc.setText(getString(R.string.delet_customer_desc));
        btnYes.setText(getString(R.string.yes));
        btnNo.setText(getString(R.string.no));
        btnYes.setOnClickListener((View v) -> deleteCustomer(dialog, v));
        btnNo.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    /**
     * Makes two passes. The column names and labels come from the label row. Every table column,
     * built-in ones included, becomes a CustomerField, and addInfoRow later drops the names it
     * does not accept. Values are then read from the row whose customer_id matches; if several
     * rows match, the last one wins, and if none match, the values stay null.
     */
    void loadFields() {
        customerFields.clear();
        // the customer row with id 0 holds the labels of the custom columns
        Cursor cursor = G.db().rawQuery("select * from customer where id = '0';", null);
        String[] columnsArray = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String column : columnsArray) {
                CustomerField cf = new CustomerField();
                cf.label = AppUtils.cursorString(cursor, column);
                cf.column = column;
                customerFields.add(cf);
            }
        }
        cursor.close();
        // The label row is matched on id, while the data row is matched on customer_id, the same
        // key reloadCustomer uses.
        cursor = G.db().rawQuery("select * from customer where customer_id = '" + customerId + "' ;", null);
        while (cursor.moveToNext()) {
            for (CustomerField cf : customerFields) {
                cf.value = AppUtils.cursorString(cursor, cf.column);
            }
        }
        cursor.close();
        // These rows are appended after everything reloadCustomer has added so far. The employee
        // rows come after them.
        for (CustomerField cf : customerFields)
            addInfoRow(cf.label, cf.value, cf.column);
        // Ends the pull-to-refresh spinner on the reload path of onRefreshRequested.
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Rebuilds the page from scratch in a fixed order: photo, code, name, optional seller link,
     * buys, payments, discounts, phone, address, postal code, received cheques, paid cheques,
     * notes, benefit, custom fields, employee rows. The bottom line is set to the balance. Fields
     * read from the customer row persist for the action handlers.
     */
    void reloadCustomer() {
        container.removeAllViews();
        ArrayList<Cheque> chequeList = new ArrayList<>();
        Cursor cursorCustomer, cursorCheque;
        // Only rows with remove = 0 are read. If none match, the local totals stay 0, while
        // customerName, phone, sellerId and lastEditDate keep their values from the previous
        // reload.
        cursorCustomer = G.db().rawQuery("select * from customer where customer_id = '" + customerId + "'  AND  remove = 0 ;", null);
        double buy = 0, pay = 0, offs = 0;
        String date, code_post = "", address = "", info = "", modifyByUser = "", insertByUser = "";
        while (cursorCustomer.moveToNext()) {
            customerName = AppUtils.cursorString(cursorCustomer, "name");
            phone = AppUtils.cursorString(cursorCustomer, "phone");
            address = AppUtils.cursorString(cursorCustomer, "address");
            code_post = AppUtils.cursorString(cursorCustomer, "code_post");
            buy = AppUtils.cursorDouble(cursorCustomer, "buy");
            pay = AppUtils.cursorDouble(cursorCustomer, "pay");
            offs = AppUtils.cursorDouble(cursorCustomer, "offs");
            info = AppUtils.cursorString(cursorCustomer, "info");
            modifyByUser = AppUtils.cursorString(cursorCustomer, "modify_by_user");
            insertByUser = AppUtils.cursorString(cursorCustomer, "insert_by_user");
            sellerId = AppUtils.cursorLong(cursorCustomer, "connect_to_seller");
            lastEditDate = AppUtils.cursorLong(cursorCustomer, "last_edit_date");
        }
        cursorCustomer.close();
        View v = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        photoView = (CircleImageView) v.findViewById(R.id.img);
        // Registers this activity as the click listener for the photo.
        photoView.setOnClickListener(this);
        TextView txtImg = (TextView) v.findViewById(R.id.txtImg);
        txtImg.setText(getString(R.string.ic_camera));
        container.addView(v);
        ImageLoader loader = new ImageLoader();
        loader.load(this, "customer_" + customerId, photoView, lastEditDate);
        // Received cheque sums by state: towsum for state 1, tpsum for state 2, tthsum for state
        // 3, and chequesSum for all of them. tfosum and tbsum are used only in the paid-cheque
        // block.
        double chequesSum = 0, tpsum = 0, towsum = 0, tthsum = 0, tfosum = 0, tbsum = 0;
        chequesTotal = 0.0;
        cursorCheque = G.db().rawQuery("select * from cheque where customer_id = '" + customerId + "'  AND  remove = 0 ;", null);
        while (cursorCheque.moveToNext()) {
            Cheque cheque = new Cheque();
            cheque.id = AppUtils.cursorLong(cursorCheque, "cheque_id");
            cheque.price = AppUtils.cursorDouble(cursorCheque, "cheque_price");
            cheque.state = AppUtils.cursorInt(cursorCheque, "is_passed");
            date = AppUtils.cursorString(cursorCheque, "due_date");
            AppUtils.parseDate(date);
            chequeList.add(cheque);
            chequesSum += cheque.price;
            // Only states 1 and 2 feed chequesTotal, so only those reduce the balance. Example:
            // 100 in state 1, 200 in state 2 and 50 in state 3 give chequesSum 350 and
            // chequesTotal 300.
            switch (cheque.state) {
                case 1:
                    towsum += cheque.price;
                    chequesTotal += cheque.price;
                    break;
                case 2:
                    tpsum += cheque.price;
                    chequesTotal += cheque.price;
                    break;
                case 3:
                    tthsum += cheque.price;
                    break;
            }
        }
        cursorCheque.close();
        v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView edt = (TextView) v.findViewById(R.id.edt);
        TextView t = (TextView) v.findViewById(R.id.txtDesc);
        TextView txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        edt.setText(customerId + "");
        t.setText(R.string.customer_code);
        txtIcon.setVisibility(View.GONE);
        container.addView(v);

        v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) v.findViewById(R.id.edt);
        t = (TextView) v.findViewById(R.id.txtDesc);
        txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        edt.setText(customerName + "");
        t.setText(R.string.customer_name);
        txtIcon.setVisibility(View.GONE);
        container.addView(v);

        if (sellerId > 0) {
            v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            edt = (TextView) v.findViewById(R.id.edt);
            t = (TextView) v.findViewById(R.id.txtDesc);
            txtIcon = (TextView) v.findViewById(R.id.txtIcon);
            edt.setText(SellerUtils.getName(sellerId));
            t.setText(R.string.connect_to_seller);
            t.append(getString(R.string.click_for_view));
            txtIcon.setVisibility(View.GONE);
            container.addView(v);
            v.setOnClickListener(vv -> {
                openSeller(vv);
            });
        }
        // Called even when sellerId is 0. sum[0], sum[1] and sum[2] are shown only when a seller
        // is linked, as the seller-side buy, payment and discount totals. benefitSeller stays 0
        // without a seller.
        double sum[] = SellerUtils.getTotals(sellerId);
        double benefitSeller = 0;
        if (sellerId > 0)
            benefitSeller = SellerUtils.getBenefit(sellerId);

        v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) v.findViewById(R.id.edt);
        t = (TextView) v.findViewById(R.id.txtDesc);
        txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        edt.setText(Html.fromHtml("<b>" + G.priceFormat().format(buy) + "</b> " + G.currency()));
        t.setText(R.string.all_buyes);
        txtIcon.setText(getText(R.string.ic_share));
        txtIcon.setOnClickListener(vv -> {
            shareAllBuys(vv);
        });
        container.addView(v);

        // With a seller, the plain total is replaced by two lines: this customer's buys and the
        // seller-side figure from sum[0].
        if (sellerId > 0)
            edt.setText(Html.fromHtml(AppUtils.primaryHtml(AppUtils.numberHtml(G.priceFormat().format(buy)) + " " + G.currency() + " "
                            + AppUtils.smallHtml("(" + getString(R.string.your_sell) + ")"))
                    + "<br>"
                    + AppUtils.secondaryHtml(AppUtils.numberHtml(G.priceFormat().format(sum[0])) + " " + G.currency()
                            + " " + AppUtils.smallHtml("(" + getString(R.string.your_buy) + ")"))));


        v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) v.findViewById(R.id.edt);
        t = (TextView) v.findViewById(R.id.txtDesc);
        txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        edt.setText(Html.fromHtml("<b>" + G.priceFormat().format(pay) + "</b> " + G.currency()));
        t.setText(getString(R.string.all_payes2));
        txtIcon.setVisibility(View.GONE);
        container.addView(v);

        if (sellerId > 0)
            edt.setText(Html.fromHtml(AppUtils.primaryHtml(AppUtils.numberHtml(G.priceFormat().format(pay)) + " " + G.currency() + " "
                            + AppUtils.smallHtml("(" + getString(R.string.your_recive) + ")"))
                    + "<br>"
                    + AppUtils.secondaryHtml(AppUtils.numberHtml(G.priceFormat().format(sum[1])) + " " + G.currency()
                            + " " + AppUtils.smallHtml("(" + getString(R.string.your_paied) + ")"))));


        v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) v.findViewById(R.id.edt);
        t = (TextView) v.findViewById(R.id.txtDesc);
        txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        edt.setText(Html.fromHtml("<b>" + G.priceFormat().format(offs) + "</b> " + G.currency()));
        t.setText(getString(R.string.all_offs));
        txtIcon.setVisibility(View.GONE);
        container.addView(v);

        if (sellerId > 0)
            edt.setText(Html.fromHtml(AppUtils.primaryHtml(AppUtils.numberHtml(G.priceFormat().format(offs)) + " " + G.currency() + " "
                            + AppUtils.smallHtml("(" + getString(R.string.your_off) + ")"))
                    + "<br>"
                    + AppUtils.secondaryHtml(AppUtils.numberHtml(G.priceFormat().format(sum[2])) + " " + G.currency() + " "
                            + AppUtils.smallHtml("(" + getString(R.string.seller_off2) + ")"))));

        // The call action is attached before the empty check. For an empty phone the icon is
        // hidden and "-" is shown instead. The email icon appears only when a phone exists.
        v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) v.findViewById(R.id.edt);
        t = (TextView) v.findViewById(R.id.txtDesc);
        txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        TextView txtIcon2 = (TextView) v.findViewById(R.id.txtIcon2);
        edt.setText(phone);
        t.setText(R.string.call_number);
        AppUtils.setCallAction(this, txtIcon, phone);
        if (phone.length() == 0) {
            txtIcon.setVisibility(View.GONE);
            edt.setText("-");
        } else {
            txtIcon.setVisibility(View.VISIBLE);
            txtIcon.setText(getText(R.string.ic_phone));
            txtIcon2.setVisibility(View.VISIBLE);
            txtIcon2.setText(getText(R.string.ic_email));
            txtIcon2.setOnClickListener(vv -> {
                emailCustomer(vv);
            });
        }
        container.addView(v);

        v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) v.findViewById(R.id.edt);
        t = (TextView) v.findViewById(R.id.txtDesc);
        txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        edt.setText(address);
        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
        // Caps the shown address at 30 lines.
        edt.setMaxLines(30);
        t.setText(R.string.address);
        txtIcon.setVisibility(View.GONE);
        if (address.length() == 0) {
            edt.setText("-");
        }
        container.addView(v);

        v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) v.findViewById(R.id.edt);
        t = (TextView) v.findViewById(R.id.txtDesc);
        txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        edt.setText(code_post);
        t.setText(R.string.code_post);
        txtIcon.setVisibility(View.GONE);
        container.addView(v);

        // The received-cheques block is added even when there are no cheques. Its summary footer
        // is added only when the list is not empty.
        MyCustomFlexView flexView = new MyCustomFlexView(this);
        flexView.setDesc(getString(R.string.recived_cheques));
        flexView.init();
        View chequeIV;
        for (Cheque cheque : chequeList) {
            String price = G.priceFormat().format(cheque.price) + " " + G.currency();
            chequeIV = ChequeUtils.createChequeView(this, price, ChequeUtils.stateColor(cheque.state));
            // Each lambda captures its own loop variable, so every cheque view opens its own
            // cheque.
            chequeIV.setOnClickListener(vv -> openReceivedCheque(cheque, vv));
            flexView.addItem(chequeIV);
        }
        container.addView(flexView);
        if (chequeList.size() > 0) {
            date = "\n" + getString(R.string.cheques_price) + ": " + G.priceFormat().format(chequesSum) + " " + G.currency() + "\n"
                    + getString(R.string.passed_cheques_price) + ": " + G.priceFormat().format(tpsum) + " " + G.currency() + "\n"
                    + getString(R.string.waiting_cheques_price) + ": " + G.priceFormat().format(towsum) + " " + G.currency() + "\n"
                    + getString(R.string.not_passed_cheques_price) + ": " + G.priceFormat().format(tthsum) + " " + G.currency();
            View txtfoot;
            // Any exception while building the footer is caught, so the rest of the page is still
            // built.
            try {
                txtfoot = AppUtils.createTextView(this,
                        date,
                        ContextCompat.getColor(this, R.color.textDark)
                        , getResources().getDimension(R.dimen._10sdp));
                flexView.addItem(txtfoot);
                ViewGroup.LayoutParams vp = txtfoot.getLayoutParams();
                // The width is changed on the params the view already holds after addItem, so the
                // footer spans the full row instead of wrapping beside the cheque views.
                vp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } catch (Exception ex) {
            }
        }


        // Paid cheques are queried by seller_id and summed separately: states 1, 2 and 3 go to
        // towsum, tfosum and tbsum. They do not touch chequesTotal, so they leave the balance
        // unchanged. Unlike the received block, this flex view is added only when it has cheques.
        if (sellerId > 0) {
            flexView = new MyCustomFlexView(this);
            flexView.setDesc(getString(R.string.payed_cheques));
            flexView.init();
            chequeList = new ArrayList<>();
            cursorCheque = G.db().rawQuery("select * from cheque where seller_id = '" + sellerId + "'  AND  remove = 0 ;", null);
            chequesSum = 0;
            tbsum = 0;
            tfosum = 0;
            towsum = 0;
            tpsum = 0;
            while (cursorCheque.moveToNext()) {
                Cheque cheque = new Cheque();
                cheque.id = AppUtils.cursorLong(cursorCheque, "cheque_id");
                cheque.price = AppUtils.cursorDouble(cursorCheque, "cheque_price");
                cheque.state = AppUtils.cursorInt(cursorCheque, "is_passed");
                date = AppUtils.cursorString(cursorCheque, "due_date");
                AppUtils.parseDate(date);
                chequeList.add(cheque);
                chequesSum += cheque.price;
                switch (cheque.state) {
                    case 1:
                        towsum += cheque.price;
                        break;
                    case 2:
                        tfosum += cheque.price;
                        break;
                    case 3:
                        tbsum += cheque.price;
                        break;
                }
            }
            cursorCheque.close();

            for (Cheque cheque : chequeList) {
                String price = G.priceFormat().format(cheque.price) + " " + G.currency();
                chequeIV = ChequeUtils.createChequeView(this, price, ChequeUtils.stateColor(cheque.state));
                // Each lambda captures its own loop variable, so every cheque view opens its own
                // cheque.
                chequeIV.setOnClickListener(vv -> openPayedCheque(cheque, vv));
                flexView.addItem(chequeIV);
            }

            if (chequeList.size() > 0) {
                date = "\n" + getString(R.string.cheques_price) + ": " + G.priceFormat().format(chequesSum) + " " + G.currency() + "\n"
                        + getString(R.string.passed_cheques_price) + ": " + G.priceFormat().format(tfosum) + " " + G.currency() + "\n"
                        + getString(R.string.waiting_cheques_price) + ": " + G.priceFormat().format(towsum) + " " + G.currency() + "\n"
                        + getString(R.string.not_passed_cheques_price) + ": " + G.priceFormat().format(tbsum) + " " + G.currency();
                String txtfoot;
                try {
                    txtfoot = date;
                    View t2 = AppUtils.createTextView(this,
                            txtfoot,
                            ContextCompat.getColor(this, R.color.textDark)
                            , getResources().getDimension(R.dimen._10sdp));
                    flexView.addItem(t2);
                    ViewGroup.LayoutParams vp = t2.getLayoutParams();
                    vp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                } catch (Exception ex) {
                }
                container.addView(flexView);
            }
        }

        v = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        edt = (TextView) v.findViewById(R.id.edt);
        t = (TextView) v.findViewById(R.id.txtDesc);
        txtIcon = (TextView) v.findViewById(R.id.txtIcon);
        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        edt.setMaxLines(30);
        edt.setMaxLines(30);
        // Notes are capped at 30 shown lines, with "-" when empty.
        edt.setText(info);
        t.setText(getString(R.string.more_info));
        txtIcon.setVisibility(View.GONE);
        if (info.length() == 0) {
            edt.setText("-");
        }
        container.addView(v);
        // offs changes inside the read loop, so the lambda below cannot capture it. This copy is
        // effectively final and can be captured.
        double offsTotal = offs;
        // The balance is buy minus payments, discounts and the state 1 and 2 received cheques;
        // with a seller, the seller benefit is also subtracted. Example: 5000 - 2000 - 300 - 1000
        // = 1700, shown as debt. Subtracting a seller benefit of 2500 gives -800, shown as a
        // credit of 800.
        double rest = AppUtils.sum(buy, -pay, -offsTotal, -chequesTotal);
        if (sellerId > 0) {
            rest = AppUtils.add(rest, -benefitSeller);
        }
        // A balance of exactly 0 takes the debt wording. A negative balance is negated so the
        // amount shown is positive.
        if (rest >= 0) {
            bottomTitle.setText(Html.fromHtml(getString(R.string.customer_all_debt) + " " + AppUtils.amountHtml(G.priceFormat().format(rest), true, false) + " " + G.currency()));
        } else {
            bottomTitle.setText(Html.fromHtml(getString(R.string.customer_all_request) + " " + AppUtils.amountHtml(G.priceFormat().format(-rest), true, false) + " " + G.currency()));
        }

        // Only non-marketers see the benefit row. It is added in its loading state, and
        // showBenefit fills it when the calculator calls back with the result.
        if (!UserSession.isMarketer()) {
            MyCustomTextView mct = new MyCustomTextView(this);
            mct.setHintAndDescText(R.string.sell_benefit);
            container.addView(mct);
            mct.startLoading();
            BenefitCalculator benefitCalculator = new BenefitCalculator();
            benefitCalculator.setOnResult(benefit -> {
                showBenefit(mct, offsTotal, benefit);
            });
            benefitCalculator.calculate(this, customerId);
        }
        // Appends the custom columns after the benefit row and stops the refresh spinner.
        loadFields();
        // In online mode, non-marketers see who added the customer. The editor is shown as well
        // only when it is non-empty and differs from the one who added it.
        if (AccountMode.isOnline() && !UserSession.isMarketer()) {
            MyCustomTextView mct = new MyCustomTextView(this);
            mct.setHintAndDescText(getString(R.string.added_by_employee));
            mct.setText(insertByUser);
            container.addView(mct);
            AppUtils.applyFont(mct);
            if (modifyByUser.length() > 0 && !insertByUser.equals(modifyByUser)) {
                mct = new MyCustomTextView(this);
                mct.setHintAndDescText(getString(R.string.edited_by_employee));
                mct.setText(modifyByUser);
                container.addView(mct);
                AppUtils.applyFont(mct);
            }
        }
    }
}
