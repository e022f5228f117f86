/*
 * Runs a sales-cooperation screen: a list of commission and payout transactions, the user's total
 * cash, a copyable invent code and a bank-card form, all backed by POST requests to one actions
 * endpoint. onCreate wires the views and the adapter, then loadTransactions fetches the data and
 * parseTransactions fills the shared transactions list and the allCash, minWithdraw, inventCode,
 * cardNumber, ownerName and cardStatus fields. Those fields then gate later actions:
 * requestWithdraw checks cash and card status before posting, and showCardPopup prefills and
 * describes the card form from them. The card form goes through onCardConfirm to applyCardInfo,
 * and a successful save updates the same fields locally. The three requests share the
 * progressDialog field, and their callbacks dismiss it.
 */
package ir.zallemex.supermarket.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.AppUtils;
import tools.BaseActivity;
import tools.DialogUtils;
import tools.EditTextUtils;
import tools.PersianDate;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyCustomEditText;
import tools.custom_views.MyRecyclerView;

public class ActivitySalesCooperation extends BaseActivity {

    /**
     * Shows the transactions list through TransactionAdapter, which reads the transactions field
     * directly rather than holding a copy.
     */
    MyRecyclerView recyclerView;
    /**
     * Checked for null before use in the load and withdraw paths; the card-info callbacks call it
     * without a check.
     */
    SwipeRefreshLayout swipeRefresh;
    TransactionAdapter adapter;
    /**
     * Holds the progress dialog of the most recently started request; each callback dismisses
     * whatever dialog this field refers to when it runs.
     */
    Dialog progressDialog;
    TextView inventCodeView, cashView;
    /**
     * Shared by parseTransactions, which appends to it, and the adapter, which binds from it;
     * loadTransactions clears it before each fetch so a refresh does not duplicate rows.
     */
    ArrayList<Transaction> transactions = new ArrayList<>();
    /**
     * Last values read from the server, or set locally after a successful card save; applyCardInfo
     * compares new input against cardNumber and ownerName, and onCopyInventCode copies inventCode.
     */
    String inventCode, cardNumber, ownerName;
    /**
     * Both stay 0 until a load succeeds; requestWithdraw returns silently while minWithdraw is 0,
     * so withdrawal is blocked before the first successful load.
     */
    long allCash = 0;
    long minWithdraw = 0;
    /**
     * 0 => ثبت نشده - - - 1 => بررسی نشده - - - 2 => تایید شده - - - 3 => تایید نشده
     */
    int cardStatus;

    /**
     * Posts the "readTransactions" action with the login user name and password
     * and fills the list, the cash, the invent code and the card info from the response.
     */

    void loadTransactions() {

        if (!UserSession.isLoggedIn()) {
            return;
        }

        if (!AppUtils.isNetworkAvailable()) {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        // Clearing and notifying at once empties the visible list while the request runs, so rows
        // from the earlier load never mix with the new ones.
        transactions.clear();
        adapter.notifyDataSetChanged();

        progressDialog = AppUtils.showProgressDialog(this);

        final StringRequest request = new StringRequest(Request.Method.POST, "https://www.shop.example/app/supermarket/actions.php",
                this::parseTransactions,
                this::onTransactionsError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "readTransactions");
                // The empty-string prefix turns a null user name or password into the text "null"
                // instead of putting a null value into the parameter map.
                params.put("userName", "" + UserSession.getUserName());
                params.put("password", "" + UserSession.getPassword());
                return params;
            }
        };

        // Volley timeout is 50 * 700 = 35000 ms, with one retry and a backoff multiplier of 1.0,
        // so the retry also waits 35000 ms. The error callback can therefore take about 70 s to
        // arrive. applyCardInfo uses the same policy; askWithraw is not retried.
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 700, 1, 1.0f));

        G.getInstance().addToRequestQueue(request, "");

    }

    /**
     * Parses the readTransactions response; the try block expects a JSON object with a
     * transactions array, allCash, min_withdraw_money, inventCode and a card_info object. Whether
     * it succeeds or throws a JSONException, the swipe spinner and progress dialog are stopped
     * afterwards.
     */
    private void parseTransactions(String string) {
        Log.i("wevcwevcwe", "string =" + string);

        try {

            JSONObject jsonObject = new JSONObject(string);
            JSONArray jsnArray = AppUtils.getJsonArray(jsonObject, "transactions");

            for (int i = 0; i < jsnArray.length(); i++) {
                JSONObject object = jsnArray.getJSONObject(i);
                Transaction transaction = new Transaction();
                // The id is read but not stored; Transaction has no id field.
                AppUtils.getLong(object, "id");
                transaction.amount = AppUtils.getLong(object, "amount");
                transaction.trackingCode = AppUtils.getString(object, "tracking_code");
                // Only the value 1 marks a payout; any other value, including a missing key read
                // through AppUtils.getInt, makes the row a commission.
                transaction.isPayout = AppUtils.getInt(object, "is_payout") == 1;
                String dateTime = AppUtils.getString(object, "date");
                // The date value must be a date and a time separated by a space, with the date in
                // year-month-day order split on dashes. For example, "2021-03-05 14:20:00" gives
                // YMDArr {"2021","03","05"}, so setDate receives (2021, 2, 5) with a zero-based
                // month, and time becomes "14:20:00".
                String[] dateTimeArr = dateTime.split(" ");
                String[] YMDArr = dateTimeArr[0].split("-");
                PersianDate persianDate = new PersianDate();
                persianDate.setDate(Integer.parseInt(YMDArr[0]), Integer.parseInt(YMDArr[1]) - 1, Integer.parseInt(YMDArr[2]));

                // The displayed date is built from PersianDate's year, month and day joined with
                // slashes; the time part is kept exactly as the server sent it.
                transaction.date = persianDate.getYear() + "/" + persianDate.getMonth() + "/" + persianDate.getDay();
                transaction.time = dateTimeArr[1];
                transactions.add(transaction);
            }

            allCash = AppUtils.getLong(jsonObject, "allCash");
            minWithdraw = AppUtils.getLong(jsonObject, "min_withdraw_money");
            // A zero balance hides the whole cash row instead of showing a formatted 0.
            if (allCash != 0) {
                findViewById(R.id.lytCash).setVisibility(View.VISIBLE);
                cashView.setText(G.getPriceFormat().format(allCash));
            } else {
                findViewById(R.id.lytCash).setVisibility(View.GONE);
            }

            inventCode = AppUtils.getString(jsonObject, "inventCode");
            // invent code shown with a space before each character
            String intervalCode = "";
            // Puts one space before every character, so "AB12" becomes " A B 1 2"; an empty code
            // leaves intervalCode empty.
            for (int i = 0; i < inventCode.length(); i++) {
                intervalCode += " " + inventCode.substring(i, i + 1);
            }
            inventCodeView.setText(Html.fromHtml(AppUtils.prepareHtml(intervalCode)));

            // The copy listener is attached only after a successful parse, so tapping the code row
            // before that does nothing from this class.
            findViewById(R.id.lytInventCode).setOnClickListener(this::onCopyInventCode);

            JSONObject card = AppUtils.getJsonObject(jsonObject, "card_info");
            cardNumber = AppUtils.getString(card, "card_num");
            ownerName = AppUtils.getString(card, "owner_name");
            // Stored for the status rules documented on the cardStatus field; requestWithdraw and
            // showCardPopup branch on it.
            cardStatus = AppUtils.getInt(card, "is_accept");

            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            Log.i("wevcwevcwe", "e=" + e.getMessage());
            // Rows added before the failing element stay in the list and are shown, because
            // nothing removes them here.
            adapter.notifyDataSetChanged();
            e.printStackTrace();
            AppUtils.showToast(getString(R.string.server_error));
        }

        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        AppUtils.dismissDialog(progressDialog);

    }

    /**
     * Volley failures, including the timeout described above, end here: the progress dialog is
     * dismissed, AppUtils.handleVolleyError handles the error and the spinner stops.
     */
    private void onTransactionsError(VolleyError volleyError) {
        Log.i("wevcwevcwe", "volleyError =" + volleyError.getMessage());

        volleyError.printStackTrace();
        AppUtils.dismissDialog(progressDialog);
        AppUtils.handleVolleyError(volleyError);

        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Posts the "applyCardInfo" action with the login user name and password,
     * the card number and the card owner's name. The server answers "ok" or "error".
     */
    void applyCardInfo(Dialog popup, String cardNum, String name) {

        if (!UserSession.isLoggedIn()) {
            return;
        }

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        // Input equal to the last loaded or saved card closes the popup without a request; this
        // runs before validation, so an unchanged card is never checked again by
        // isValidCardNumber. The comparison only matches if the server stores the number without
        // dashes, the same form onCardConfirm produces.
        if (cardNum.equals(cardNumber) && name.equals(ownerName)) {
            AppUtils.dismissDialog(popup);
            return;
        }

        // A format that passes onCardConfirm's 16-character check can still be rejected here,
        // before any progress dialog is shown.
        if (!AppUtils.isValidCardNumber(cardNum)) {
            AppUtils.showToast("شماره کارت نامعتبر میباشد");
            return;
        }

        progressDialog = AppUtils.showProgressDialog(this);

        // The lambda captures popup, cardNum and name so the response handler can close this exact
        // popup and store these exact values.
        final StringRequest request = new StringRequest(Request.Method.POST, "https://www.shop.example/app/supermarket/actions.php",
                s -> onCardInfoResponse(popup, cardNum, name, s),
                this::onCardInfoError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "applyCardInfo");
                params.put("userName", "" + UserSession.getUserName());
                params.put("password", "" + UserSession.getPassword());
                params.put("cardNum", "" + cardNum);
                params.put("name", "" + name);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(50 * 700, 1, 1.0f));

        G.getInstance().addToRequestQueue(request, "");

    }

    private void onCardInfoError(VolleyError volleyError) {
        Log.i("wevcwevcwe", "volleyError =" + volleyError.getMessage());

        volleyError.printStackTrace();
        AppUtils.dismissDialog(progressDialog);
        AppUtils.handleVolleyError(volleyError);

        swipeRefresh.setRefreshing(false);
    }

    /**
     * Only the exact bodies "ok" and "error" produce a message; any other body skips both cases
     * but still stops the spinner and dismisses the progress dialog, and leaves the popup open.
     */
    private void onCardInfoResponse(Dialog popup, String cardNum, String name, String response) {
        switch (response) {
            case "ok":
                // The fab is the withdraw button set in onCreate; after a card save it stays
                // disabled with no listener for the rest of this activity, since nothing in this
                // class enables it again.
                findViewById(R.id.fab).setEnabled(false);
                findViewById(R.id.fab).setOnClickListener(null);
                DialogUtils.showMessage(this, "ثبت اطلاعات", "اطلاعات کارت بانکی با موفقیت ثبت شد.");
                AppUtils.dismissDialog(popup);
                cardNumber = cardNum;
                ownerName = name;
                // Moves the local state to not-reviewed without reloading, so a withdraw attempt
                // would now show the not-reviewed toast and the popup its matching text.
                cardStatus = 1;
                break;
            case "error":
                DialogUtils.showMessage(this, "خطا در ثبت اطلاعات",
                        "ثبت اطلاعات حساب بانکی با خطا مواجه شد.\n" +
                                "لطفا چند لحظه صبر کنید و دوباره اقدام کنید.");
                break;
        }
        swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
    }


    private void onWithdrawError(VolleyError volleyError) {
        Log.i("wevcwevcwe", "volleyError =" + volleyError.getMessage());

        volleyError.printStackTrace();
        AppUtils.dismissDialog(progressDialog);
        AppUtils.handleVolleyError(volleyError);

        swipeRefresh.setRefreshing(false);
    }

    /**
     * On "ok" the withdraw button is disabled and its label switched to the tick string so the
     * same request cannot be sent twice from this screen.
     */
    private void onWithdrawResponse(String response) {
        switch (response) {
            case "ok":
                findViewById(R.id.fab).setEnabled(false);
                findViewById(R.id.fab).setOnClickListener(null);
                DialogUtils.showMessage(this, "ثبت درخواست", "درخواست شما برای تسویه حساب با موفقیت ثبت شد.");
                ((TextView) findViewById(R.id.txtFab)).setText(R.string.tick);
                break;
            case "error":
                DialogUtils.showMessage(this, "خطا در ثبت درخواست",
                        "درخواست  تسویه حساب با خطا مواجه شد.\n" +
                                "لطفا چند لحظه صبر کنید و دوباره اقدام کنید.");
                break;
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * Checks run in order and stop at the first failure: no minimum loaded, too little cash, not
     * logged in, no network, then card status. For example, allCash 40000 with minWithdraw 50000
     * shows the minimum-amount toast and never looks at the card.
     */
    void requestWithdraw() {

        if (minWithdraw == 0) {
            return;
        }

        if (allCash < minWithdraw) {
            AppUtils.showToast("حداقل مبلغ برداشتی "+G.getPriceFormat().format(minWithdraw)+" تومان میباشد");
            return;
        }

        if (!UserSession.isLoggedIn()) {
            return;
        }

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        // Statuses 0, 1 and 3 each show their own toast; only status 2, or a value outside 0 to 3,
        // reaches the request.
        if (cardStatus == 1) {
            AppUtils.showToast("شماره کارت شما بررسی نشده است.");
            return;
        } else if (cardStatus == 3) {
            AppUtils.showToast("شماره کارت شما تایید نشده است.");
            return;
        } else if (cardStatus == 0) {
            AppUtils.showToast("شماره کارت ثبت نشده است.");
            return;
        }

        progressDialog = AppUtils.showProgressDialog(this);

        final StringRequest request = new StringRequest(Request.Method.POST, "https://www.shop.example/app/supermarket/actions.php",
                this::onWithdrawResponse,
                this::onWithdrawError) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "askWithraw");
                params.put("userName", "" + UserSession.getUserName());
                params.put("password", "" + UserSession.getPassword());
                return params;
            }
        };

        // With no retries, a single 35000 ms timeout goes straight to onWithdrawError.
        request.setRetryPolicy(new DefaultRetryPolicy(50 * 700, 0, 1.0f));

        G.getInstance().addToRequestQueue(request, "");
    }


    /**
     * Builds the card dialog each time it is opened; the description text depends on cardStatus,
     * and the fields are prefilled from the last known card number and owner name.
     */
    void showCardPopup() {

        LayoutInflater inflater = getLayoutInflater();
        final Dialog popup = new Dialog(this);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        @SuppressLint("InflateParams")
        View alertLayout = inflater.inflate(R.layout.back_card_popup, null);
        popup.setContentView(alertLayout);
        popup.setCanceledOnTouchOutside(true);
        // Showing is skipped while the activity is finishing, so no dialog is attached to a window
        // that is going away; the views below are still set up either way.
        if (!isFinishing()) {
            popup.show();
        }

        TextView txtDesc = (TextView) alertLayout.findViewById(R.id.txtDesc);
        MyCustomEditText edtCardNum = (MyCustomEditText) alertLayout.findViewById(R.id.edtCardNum);
        MyCustomEditText edtCardName = (MyCustomEditText) alertLayout.findViewById(R.id.edtCardName);

        // A status outside 0 to 3 leaves the description as the layout defines it.
        switch (cardStatus) {
            case 0:
                txtDesc.setText("لطفا اطلاعات زیر را به دقت وارد کنید و منتظر تایید آن بمانید.\n" +
                        "سپس میتوانید موجودی خود را برداشت کنید.");
                break;
            case 1:
                txtDesc.setText("اطلاعات شما بررسی نشده است.\n" +
                        "لطفا تا بررسی اطلاعات خود صبر کنید.");
                break;
            case 2:
                txtDesc.setText("اطلاعات شما تایید شده است.\n" +
                        "در صورت تغییر باید تا تایید مجدد اطلاعات صبر کنید.");
                break;
            case 3:
                txtDesc.setText("اطلاعات شما تایید نشده است.\n" +
                        "لطفا اطلاعات خود را بررسی و مجدد اقدام کنید.");
                break;
        }

        View txtYes = alertLayout.findViewById(R.id.txtYes);
        View txtNo = alertLayout.findViewById(R.id.txtNo);

        txtYes.setOnClickListener(v -> onCardConfirm(edtCardNum, edtCardName, popup, v));
        txtNo.setOnClickListener(v -> popup.dismiss());


        // The formatter is attached before the saved number is set, so a prefilled number goes
        // through the same formatting as typed input.
        EditTextUtils.addCardNumberFormatter(edtCardNum.getEditText());

        if (cardNumber != null && cardNumber.length() > 0) {
            edtCardNum.setText(cardNumber);
        }
        if (ownerName != null && ownerName.length() > 0) {
            edtCardName.setText(ownerName);
        }

        AppUtils.applyFont((ViewGroup) alertLayout);

    }

    /**
     * Validates the form before applyCardInfo: digits are normalized and dashes removed, so
     * "1234-5678-9012-3456" becomes 16 characters and passes, while any other length is refused.
     * The owner name must be at least 4 characters.
     */
    private void onCardConfirm(MyCustomEditText editText1, MyCustomEditText editText2, Dialog popup, View view) {
        String cardNum = AppUtils.normalizeDigits(editText1.getText()).replace("-", "");
        String name = editText2.getText();

        if (cardNum.length() != 16) {
            AppUtils.showToast("لطفا شماره کارت را وارد کنید");
            return;
        }

        if (name.length() < 4) {
            AppUtils.showToast("لطفا نام دارنده کارت را وارد کنید");
            return;
        }

        applyCardInfo(popup, cardNum, name);
    }


    void showAddCustomerSheet() {

        final d.f.a.e.a bottomSheet = new d.f.a.e.a(this);

        // making view for BottomSheet
        View bottomSheetLayout = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        CircleImageView fab = (CircleImageView) bottomSheetLayout.findViewById(R.id.imgFab);
        TextView txtFab = (TextView) bottomSheetLayout.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.user));
        TextView txt1 = (TextView) bottomSheetLayout.findViewById(R.id.txt1);
        TextView txtIcon1 = (TextView) bottomSheetLayout.findViewById(R.id.txtIcon1);
        txt1.setText("اطلاعات حساب بانکی");
        txtIcon1.setText(getString(R.string.ic_account));

        // The edit row is hidden, which leaves the add row as the action this sheet offers.
        bottomSheetLayout.findViewById(R.id.lyt_edit).setVisibility(View.GONE);

        bottomSheetLayout.findViewById(R.id.lyt_add_field).setOnClickListener(v -> onAddFieldClick(bottomSheet, v));

        bottomSheet.r(2);
        bottomSheet.v(bottomSheetLayout);
        bottomSheet.x(-2);
        bottomSheet.s(true);

        bottomSheet.z(new DecelerateInterpolator());
        bottomSheet.D(new DecelerateInterpolator());

        bottomSheet.y(200);
        bottomSheet.C(200);

        bottomSheet.show();

        AppUtils.applyFont((ViewGroup) bottomSheetLayout);
    }

    /**
     * Opens the card popup first and then dismisses the sheet that launched it.
     */
    private void onAddFieldClick(d.f.a.e.a bottomSheetDialog, View view) {
        showCardPopup();
        bottomSheetDialog.dismiss();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_cooperation);

        // All view references are filled before any callback can use them; the cash, code and
        // swipe views are used by parseTransactions.
        recyclerView = findViewById(R.id.recycler_view);
        inventCodeView = findViewById(R.id.txtInventCode);
        cashView = findViewById(R.id.txtCash);
        swipeRefresh = findViewById(R.id.swipe);

        pageTitle = "همکاری در فروش";
        ((TextView) findViewById(R.id.txtFab)).setText(R.string.ic_account);
        // Pressing the fab starts the withdraw flow; a successful card save or withdraw request
        // later disables it.
        findViewById(R.id.fab).setOnClickListener(this::onWithdrawClick);

        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        // The adapter must exist before loadTransactions runs, because that method calls
        // adapter.notifyDataSetChanged right away.
        adapter = new TransactionAdapter();
        recyclerView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(this::onSwipeRefresh);

        findViewById(R.id.txtRight).setOnClickListener(this::onAddClick);

        // The first load runs here with no swipe gesture; it turns on only the progress dialog,
        // and the callbacks still call setRefreshing(false).
        loadTransactions();

    }

    private void onSwipeRefresh() {
        loadTransactions();
    }

    private void onWithdrawClick(View view) {
        requestWithdraw();
    }

    private void onAddClick(View view) {
        showAddCustomerSheet();
    }

    private void onCopyInventCode(View view) {
        AppUtils.copyToClipboard(this, inventCode);
        AppUtils.showToast(getString(R.string.invent_code_copy));
    }

    /**
     * One row of the list as parsed in parseTransactions; date holds the slash-joined
     * year/month/day string and time the raw server time text.
     */
    static class Transaction {
        long amount;
        boolean isPayout;
        String date, time, trackingCode;
    }

    public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

        @Override
        public void onBindViewHolder(TransactionViewHolder holder, int position) {
            Transaction transaction = transactions.get(position);

            // Both branches set the text, visibility and colors, because recycled holders keep
            // whatever the previous row left: payouts show the tracking-code line, commissions
            // hide it and use other colors.
            if (transaction.isPayout) {
                holder.payerName.setText(Html.fromHtml("واریز: <b>" + G.getPriceFormat().format(transaction.amount) + "</b> " + G.getCurrency()));
                holder.receiverName.setText(Html.fromHtml("کد رهگیری: " + AppUtils.prepareHtml(transaction.trackingCode)));
                holder.colorView.setBackgroundColor(ContextCompat.getColor(ActivitySalesCooperation.this, R.color.colorPrimaryDark));
                holder.receiverName.setVisibility(View.VISIBLE);
                holder.dateView.setBackgroundColor(ContextCompat.getColor(ActivitySalesCooperation.this, R.color.bgVeryLight));
            } else {
                holder.payerName.setText(Html.fromHtml("پورسانت: <b>" + G.getPriceFormat().format(transaction.amount) + "</b> " + G.getCurrency()));
                holder.colorView.setBackgroundColor(ContextCompat.getColor(ActivitySalesCooperation.this, R.color.colorAttention));
                holder.receiverName.setVisibility(View.GONE);
                holder.dateView.setBackgroundColor(ContextCompat.getColor(ActivitySalesCooperation.this, R.color.bgLight));
            }

            // Digits in the date and time are passed through AppUtils.localizeDigits before
            // display.
            holder.dateView.setText("تاریخ: " + AppUtils.localizeDigits(transaction.date) + "  ساعت: " + AppUtils.localizeDigits(transaction.time));
        }

        @Override
        public TransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
            View itemView = LayoutInflater.
                    from(ActivitySalesCooperation.this).
                    inflate(R.layout.cheque_view_single, viewGroup, false);

            return new TransactionViewHolder(itemView);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count changes as soon as loadTransactions clears it or
            // parseTransactions adds to it.
            return transactions.size();
        }

        class TransactionViewHolder extends RecyclerView.ViewHolder {

            CardView cardRoot;
            TextView payerName, receiverName, dateView, priceView, colorView;

            TransactionViewHolder(View itemView) {
                super(itemView);

                cardRoot = (CardView) itemView.findViewById(R.id.lytRoot);
                payerName = (TextView) itemView.findViewById(R.id.txtPayerName);
                receiverName = (TextView) itemView.findViewById(R.id.txtRecevierName);
                dateView = (TextView) itemView.findViewById(R.id.txtDueDate);
                priceView = (TextView) itemView.findViewById(R.id.txtPrice);
                colorView = (TextView) itemView.findViewById(R.id.txtColor);

                // The price view from the shared item layout is hidden in every row, since the
                // amount is already shown in payerName.
                priceView.setVisibility(View.GONE);

                AppUtils.applyFont(cardRoot);
            }

        }
    }

}
