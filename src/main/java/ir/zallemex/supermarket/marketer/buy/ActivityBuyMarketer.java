/*
 * Screen where a logged-in user pays for adding more marketers. On create, and on each swipe
 * refresh, it posts a price request and stores the returned unit price in `price`. It shows that
 * price multiplied by the count typed into `countEdit`, recomputed whenever the count changes.
 * Tapping the price checks permissions, then posts a payment request whose body is built from the
 * form fields; a successful reply carries a link that is opened with a view intent.
 * `progressDialog` and the refresh spinner are shared by both requests and are cleared in each
 * response or error handler.
 */
package ir.zallemex.supermarket.marketer.buy;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.buy.ActivityBackFromActivationPay;
import ir.zallemex.supermarket.login.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.BaseActivity;
import tools.ChangeTracker;
import tools.AppUtils;

public class ActivityBuyMarketer extends BaseActivity implements View.OnClickListener {

    /**
     * Set true in onStart and false in onStop, so it reports whether the screen is between those
     * two callbacks.
     */
    public static boolean isActive = false;
    /**
     * Holds this instance only while started; onStop clears it so the static field does not keep a
     * stopped activity.
     */
    public static ActivityBuyMarketer currentInstance;

    //views

    EditText nameEdit, emailEdit, phoneEdit;
    EditText countEdit;
    TextView priceView;
    SwipeRefreshLayout swipeRefresh;

    //progress dialogs
    Dialog progressDialog;


    //data

    String username;
    /**
     * Unit price per marketer, used until the server reply replaces it; a value of zero or below
     * makes updatePriceText show the unavailable text instead of a payable amount.
     */
    int price = 100000 /*Toman*/;

    //listener

    View.OnClickListener priceClickListener;

    /**
     * Success path of fetchPrice: stops the spinner and dialog first, so they close even if
     * parsing fails, then stores the "price" field and redraws the price text.
     */
    private void onPriceLoaded(String response) {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
        try {
            JSONObject jsonBill = new JSONObject(response);
            price = (jsonBill.getInt("price"));

            updatePriceText();
        } catch (JSONException e) {
            AppUtils.showToast("خطای غیر منتظره. دوباره تلاش کنید.");
            AppUtils.dismissDialog(progressDialog);
            AppUtils.reportException(AppUtils.getLogTag(), e);
        }
    }

    /**
     * Failure path of fetchPrice; it clears the same dialog and spinner as the success path so the
     * screen never stays busy.
     */
    private void onPriceError(VolleyError volleyError) {
        AppUtils.handleVolleyError(volleyError);
        AppUtils.dismissDialog(progressDialog);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * Click handler on the price view, attached only while price is positive; when the permission
     * check fails it returns without paying, and onRequestPermissionsResult can start the payment
     * later.
     */
    private void onPayClick(View v) {

        if (!AppUtils.checkPermissions(this)) return;

        startPayment();
    }

    private void refreshPrice() {
        fetchPrice();
    }

    /**
     * Only a "successful" result falls through to the second block that opens the link; "error",
     * any other result and unparsable JSON each show a toast and return early.
     */
    private void onPaymentResponse(String response) {
        JSONObject jsonBill;
        try {
            jsonBill = new JSONObject(response);
            String result = AppUtils.getJsonString(jsonBill, "result");
            String message = AppUtils.getJsonString(jsonBill, "message");
            AppUtils.dismissDialog(progressDialog);
            if (result != null && result.equals("successful")) {

            } else if (result != null && result.equals("error")) {
                // A server message of two characters or fewer is treated as unusable and replaced
                // by the generic error text.
                if (message != null && message.length() > 2)
                    AppUtils.showToast("" + message);
                else
                    AppUtils.showToast("خطای غیر منتظره. دوباره تلاش کنید.");
                return;
            } else {
                AppUtils.showToast("خطا در ذخیره اتوریتی. لطفا با پشتیبان مکاتبه نمایید.");
                return;
            }
        } catch (JSONException e) {
            AppUtils.showToast("خطای غیر منتظره. دوباره تلاش کنید. کد۲");
            AppUtils.dismissDialog(progressDialog);
            AppUtils.reportException(AppUtils.getLogTag(), e);
            return;
        }

        // Kept in its own try, so any failure while parsing the link or starting the intent only
        // shows the browser-not-found toast.
        try {
            String paymentLink = AppUtils.getJsonString(jsonBill, "link");
            Uri uriUrl = Uri.parse(paymentLink);
            Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(intent);
        } catch (Exception e) {
            AppUtils.showToastRes(R.string.match_browser_not_found);
        }
    }

    private void onPaymentError(VolleyError volleyError) {
        AppUtils.handleVolleyError(volleyError);
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * Called by the count watcher and after each price load, so the label always shows unit price
     * times the current count; for example, price 100000 and count 3 give 300000, which is
     * formatted and digit-localized before display.
     */
    void updatePriceText() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);

        // The click listener is set or removed along with the text, so payment can only start
        // while a positive price is shown.
        if (price > 0) {
            long calculatedPrice = price * AppUtils.getNumber(countEdit);
            String priceString = " پرداخت " + AppUtils.localizeDigits(G.getPriceFormatter().format(calculatedPrice)) + getString(R.string.toman2);
            priceView.setText(Html.fromHtml(priceString));
            priceView.setOnClickListener(priceClickListener);
        } else {
            priceView.setText(Html.fromHtml(AppUtils.localizeDigits("درحال حاضر مقدور نیست.")));
            priceView.setOnClickListener(null);
        }

        priceView.startAnimation(anim);
    }

    /**
     * Sends the payment request; it needs a price from fetchPrice and a valid count, because the
     * amount is derived from both.
     */
    void startPayment() {

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        // Replaces any earlier dialog reference, so the handlers dismiss the dialog from the most
        // recent request.
        progressDialog = AppUtils.showProgressDialog(this);

        StringRequest request = new StringRequest(Request.Method.POST,
                "http://www.market-server.example/app/supermarket/buy/actions.php",
                this::onPaymentResponse,
                this::onPaymentError
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Computed when Volley builds the request body, not when startPayment runs, using
                // the count typed at that moment.
                long paySum = price * AppUtils.getNumber(countEdit);
                params.put("charset", "utf-8");
                params.put("action", "startPaymentBuyMarketer");
                params.put("imei", AppUtils.getImei());
                params.put("email", "" + emailEdit.getText().toString());
                params.put("name", "" + nameEdit.getText().toString());
                params.put("username", username);
                params.put("shop_code", UserSession.getShopCode());
                params.put("amount", "" + paySum);
                params.put("phone", "" + phoneEdit.getText().toString());
                params.put("app_version", "" + G.appVersion);
                // Updates the shared G.payForWhat as a side effect of building the body, so the
                // text stored there matches the count that was sent.
                G.payForWhat = "افزودن " + AppUtils.getNumber(countEdit) + " کارمند";
                params.put("pay_for_what", "" + G.payForWhat);
                return params;
            }
        };
        // 35 second timeout, one retry and a backoff multiplier of 1, so the retry waits with the
        // same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1f));
        G.getInstance().addToRequestQueue(request, "");
    }

    /**
     * Loads the unit price; on the first call from onCreate, swipeRefresh has not been found yet,
     * which is why every use of it is null-checked.
     */
    void fetchPrice() {

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));

            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

            return;
        }

        progressDialog = AppUtils.showProgressDialog(this);

        StringRequest request = new StringRequest(Request.Method.POST,
                "http://www.market-server.example/app/supermarket/actions.php",
                this::onPriceLoaded,
                this::onPriceError
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "marketer_price");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1f));
        G.getInstance().addToRequestQueue(request, "");
    }

    /**
     * Handles only the channel and trust views; every other id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.afghanestanChannel:
                getActivity();
                AppUtils.openChannel(this, "afganestan");
                break;
            case R.id.trust:
                getActivity();
                AppUtils.openLink(this, getString(R.string.zarinpal_trust_link));
                break;
        }
    }

    /**
     * The count watcher is installed before the login check, but the price fetch, form fields and
     * listeners are set up only for a logged-in user; otherwise the activity finishes right away.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_marketer);


        findViewById(R.id.afghanestanChannel).setOnClickListener(this);
        findViewById(R.id.card2card).setVisibility(View.GONE);

        countEdit = (EditText) findViewById(R.id.edtCount);
        countEdit.setTypeface(G.appTypeface);
        // Only afterTextChanged reacts, recomputing the shown total on every edit of the count.
        countEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePriceText();
            }
        });

        // Returning after finish() stops the rest of the setup, so the fields and listeners below
        // stay unset for a logged-out user.
        if (!UserSession.isLoggedIn()) {
            AppUtils.showToastRes(R.string.first_login);
            finish();
            return;
        }

        pageTitle = getString(R.string.increase_marketer);
        // Starts the request before the views below are found; the response arrives on a later
        // callback, after onCreate has assigned priceView and swipeRefresh.
        fetchPrice();

        String nameDesc = getString(R.string.buyer_name);
        View nameBox = findViewById(R.id.edtName);
        nameEdit = (EditText) nameBox.findViewById(R.id.edt);
        ((TextView) nameBox.findViewById(R.id.txtDesc)).setText(nameDesc);
        nameEdit.setHint(nameDesc);

        ChangeTracker nameFun = new ChangeTracker();
        getActivity();
        nameFun.attach(this, nameBox);
        nameEdit.setText(UserSession.getName());

        nameEdit.setTag("en");

        String emailDesc = getString(R.string.buyer_email_optional);
        View emailBox = findViewById(R.id.edtEmail);
        emailEdit = (EditText) emailBox.findViewById(R.id.edt);
        emailEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ((TextView) emailBox.findViewById(R.id.txtDesc)).setText(emailDesc);
        emailEdit.setHint(emailDesc);
        emailEdit.setTag("en");

        ChangeTracker emailFun = new ChangeTracker();
        getActivity();
        emailFun.attach(this, emailBox);

        String mobileNumberDesc = getString(R.string.payer_phone_number);
        View mobileNumberBox = findViewById(R.id.edtMobile);
        phoneEdit = (EditText) mobileNumberBox.findViewById(R.id.edt);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        ((TextView) mobileNumberBox.findViewById(R.id.txtDesc)).setText(mobileNumberDesc);
        phoneEdit.setHint(mobileNumberDesc);
        phoneEdit.setTag("en");

        ChangeTracker phoneFun = new ChangeTracker();
        getActivity();
        phoneFun.attach(this, mobileNumberBox);

        username = UserSession.getUsername();

        priceView = (TextView) findViewById(R.id.txtPrice);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);

        findViewById(R.id.trust).setOnClickListener(this);

        //LISTENERS

        priceClickListener = this::onPayClick;

        // Pulling to refresh runs the price request again, and that request stops the spinner in
        // its handlers.
        swipeRefresh.setOnRefreshListener(this::refreshPrice);

        // Sets this shared static flag each time the screen is created, before any payment is
        // made.
        ActivityBackFromActivationPay.fromActivation = true;

        // The channel button is shown only when the country code is "af" and hidden for every
        // other code.
        if(AppUtils.getCountryCode(this).equals("af")){
            findViewById(R.id.afghanestanChannel).setVisibility(View.VISIBLE);
        }else {
            findViewById(R.id.afghanestanChannel).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String permissions[], @androidx.annotation.NonNull int[] grantResults) {
        // Only request code 44 is handled, and only the first grant result is checked.
        if (requestCode == 44) {
            // retry the payment once the requested permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPayment();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Focus is moved to the count field each time the screen resumes.
        countEdit.requestFocus();

    }


    /**
     * Publishes this instance through the static fields while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        isActive = true;
        currentInstance = this;
    }


    /**
     * Clears both static fields so nothing outside the screen keeps using a stopped instance.
     */
    @Override
    protected void onStop() {
        super.onStop();

        isActive = false;
        currentInstance = null;
    }
}
