/*
 * Lets an agent pick a subscription type and quantity, shows the total price and pays through a
 * payment gateway, then reports the payment authority to the server. fetchPrices loads six unit
 * prices into fields, and updatePrice maps the selected type to one of them as currentPrice and
 * shows the total on priceText, which also serves as the pay button. A payment runs through
 * onPayClick, startPayment, the gateway callback onPaymentResult, then requestActivation and
 * onVerifyResponse. The firstLaunch flag allows one automatic resend when the server answers with
 * an error. priceText's listener is detached while a payment runs and restored when the gateway
 * answers.
 */
package tools.agent;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.BaseActivity;
import tools.custom_views.MyCustomEditText;
import tools.custom_views.MyCustomSpinner;
import tools.Payments.PaymentRequest;
import tools.Payments.PaymentGateway;
import tools.AppUtils;

public class ActivityBuyActivationCode extends BaseActivity implements View.OnClickListener {

    MyCustomSpinner typeSpinner;
    MyCustomSpinner countSpinner;
    MyCustomEditText payerName;
    TextView priceText;
    /**
     * Pay listener kept in a field so it can be detached during a payment and attached again
     * afterwards.
     */
    View.OnClickListener priceClickListener;
    Dialog progressDialog;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Unit price of the selected type; it starts at 100000 and keeps that value until updatePrice
     * assigns one of the loaded prices.
     */
    int currentPrice = 100000;
    /**
     * Per-type unit prices, all zero until onPricesLoaded fills them; a zero price shows as
     * unavailable.
     */
    int gold1Price = 0;
    int silver1Price = 0;
    int gold2Price = 0;
    int silver2Price = 0;
    int gold8Price = 0;
    int silver8Price = 0;
    /**
     * Set in onCreate and cleared after the first automatic resend in onVerifyResponse.
     */
    boolean firstLaunch = false;

    private void onRefreshPrices() {
        fetchPrices();
    }

    /**
     * Gateway callback where code 100 counts as success. The pay listener comes back in every
     * case. The authority is stored in App.authority because requestActivation's parameters read
     * it from there when the request is sent. On success the loading dialog stays up until
     * verification answers.
     */
    private void onPaymentResult(int resultCode, String authority, Uri refId, Intent server) {
        priceText.setOnClickListener(priceClickListener);
        if (resultCode == 100) {
            App.authority = authority;
            requestActivation(server);
        } else {
            AppUtils.showToast(getString(R.string.error_in_data_try_again));
            AppUtils.dismissDialog(progressDialog);
        }
    }

    private void onTypeSelected(int index) {
        updatePrice();
    }

    private void onCountSelected(int index) {
        updatePrice();
    }

    /**
     * "successful" dismisses the dialog and opens the intent handed over by the gateway. The first
     * "error" sends the same report once more; later errors show the server message if it is
     * longer than two characters, or a generic toast otherwise.
     */
    private void onVerifyResponse(Intent intent, String response) {
        try {
            JSONObject object = new JSONObject(response);
            String result = AppUtils.getString(object, "result");
            String message = AppUtils.getString(object, "message");
            if (result != null && result.equals("successful")) {
                AppUtils.dismissDialog(progressDialog);
                startActivity(intent);
            } else if (result != null && result.equals("error")) {

                if (firstLaunch) {
                    this.requestActivation(intent);
                    firstLaunch = false;
                } else {
                    if (message != null && message.length() > 2) {
                        AppUtils.showToast("" + message);
                    } else {
                        AppUtils.showToast(getString(R.string.error_try_again));
                    }
                    AppUtils.dismissDialog(progressDialog);
                }
            } else {
                AppUtils.showToast(getString(R.string.error_in_save_authorty_please_contact_by_suport));
            }

        } catch (JSONException e) {
            AppUtils.showToast(getString(R.string.error_try_again));
            AppUtils.dismissDialog(progressDialog);
            AppUtils.logException(AppUtils.getTag(), e);
        }
    }

    private void onVerifyError(VolleyError error) {
        AppUtils.logError(error);
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * getInt throws when a key is missing, so all six prices must be present; prices read before a
     * failure keep their new values.
     */
    private void onPricesLoaded(String response) {
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
        try {

            // parse answer prices...
            JSONObject object = new JSONObject(response);
            // Type ids 1 to 3 use silver1, silver2 and silver8, and ids 4 to 6 use the gold keys
            // in the same order, as the switch in updatePrice shows.
            silver1Price = object.getInt("silver1");
            gold1Price = object.getInt("gold1");
            silver2Price = object.getInt("silver2");
            gold2Price = object.getInt("gold2");
            silver8Price = object.getInt("silver8");
            gold8Price = object.getInt("gold8");

            updatePrice();

        } catch (JSONException e) {
            AppUtils.showToast(R.string.error_try_again);
            AppUtils.dismissDialog(progressDialog);

            AppUtils.logException(AppUtils.getTag(), e);
        }
    }

    private void onPricesError(VolleyError error) {
        AppUtils.logError(error);
        AppUtils.dismissDialog(progressDialog);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    private void openCodeList(View view) {
        hideKeyboard();
        startActivity(new Intent(this, ActivityActivationCodeList.class));
    }

    /**
     * If the permission check fails, the payment starts later from onRequestPermissionsResult when
     * request code 44 comes back granted.
     */
    private void onPayClick(View view) {
        if (!AppUtils.checkPermission(this)) return;
        startPayment();
    }

    public void startPayment() {
        // Total is unit price times the count id; the count items "1" to "10" are appended in
        // order with ids 1 to 10, so 250000 with count 3 gives 750000. Totals under 100, such as
        // an unavailable zero price, stop here.
        if (currentPrice * (countSpinner.getSelectedId()) < 100) {
            AppUtils.showToast(getString(R.string.pay_under_100_imposible));
            return;
        }
        // Detached so tapping the price cannot start a second payment before the gateway answers.
        priceText.setOnClickListener(null);

        // show wait dialog
        progressDialog = AppUtils.showLoadingDialog(this);

        // create payment gateway and request instance
        PaymentGateway paymentGateway = PaymentGateway.create(this);
        PaymentRequest paymentRequest = PaymentGateway.createRequest();

        // send request params for request instance
        paymentRequest.setKey("YOUR_MERCHANT_ID");
        paymentRequest.setUrl("http://www.market.example/app/supermarket/buy/verify_buy_code.php");
        // Same product that was checked above.
        paymentRequest.setAmount(currentPrice * (countSpinner.getSelectedId()));
        paymentRequest.setDescription(typeSpinner.getText() + " تعداد: " + countSpinner.getText());

        // start payment, callback will be called after success or failed payment
        paymentGateway.start(paymentRequest, this::onPaymentResult);
    }

    void updatePrice() {
        // The count comes from the shown text, while startPayment uses the count id; both match
        // for the appended items.
        final int count = AppUtils.toInt(countSpinner.getText());

        // The item listeners are set again on every call.
        typeSpinner.setOnItemClick((index) -> onTypeSelected(index));
        countSpinner.setOnItemClick((index) -> onCountSelected(index));
        // Any other id leaves currentPrice as it was.
        switch (typeSpinner.getSelectedId()) {
            case 1:
                currentPrice = silver1Price;
                break;
            case 2:
                currentPrice = silver2Price;
                break;
            case 3:
                currentPrice = silver8Price;
                break;
            case 4:
                currentPrice = gold1Price;
                break;
            case 5:
                currentPrice = gold2Price;
                break;
            case 6:
                currentPrice = gold8Price;
                break;
        }

        Animation animFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast);

        // A positive price shows the formatted total in Persian digits and enables paying, so
        // 50000 with count 2 shows 100,000 in the number format. A zero price shows the
        // unavailable text and removes the listener, so that type cannot be paid.
        if (currentPrice > 0) {
            String payText = getString(R.string.pay) + "  " + AppUtils.toPersianDigits(App.getNumberFormat().format(currentPrice * count)) + "  " + getString(R.string.current_currency);
            priceText.setText(Html.fromHtml(payText));
            priceText.setOnClickListener(priceClickListener);
        } else {
            // show unavailable
            priceText.setText(Html.fromHtml(AppUtils.toPersianDigits(getString(R.string.unavailable_now))));
            priceText.setOnClickListener(null);
        }
        priceText.startAnimation(animFadeIn);
    }

    @Override
    public void onClick(View v) {

        // The trust badge opens a link from resources in a browser.
        if (v.getId() == R.id.trust) {
            hideKeyboard();
            String link = getString(R.string.zarinpal_trust_link);
            AppUtils.openUrl(this, link);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_activation_code);

        // init activity layout views and variables
        typeSpinner = (MyCustomSpinner) findViewById(R.id.typeSpinner);
        countSpinner = (MyCustomSpinner) findViewById(R.id.countSpinner);
        title = "خرید کد فعال سازی";
        findViewById(R.id.txtList).setOnClickListener(this::openCodeList);

        // Allows one automatic resend of the activation report.
        firstLaunch = true;

        // fetch price for first time
        fetchPrices();

        typeSpinner.setPopupTitle("نوع اشتراک");
        typeSpinner.setHintAndDescText("نوع اشتراک");
        typeSpinner.appendItem(getString(R.string.one_year_silver_subscribe));  // 1
        typeSpinner.appendItem(getString(R.string.two_year_silver_subscribe));  // 2
        typeSpinner.appendItem(getString(R.string.unlimite_silver_subscribe));  // 3
        typeSpinner.appendItem(getString(R.string.one_year_gold_subscribe));    // 4
        typeSpinner.appendItem(getString(R.string.two_year_gold_subscribe));    // 5
        typeSpinner.appendItem(getString(R.string.unlimite_gold_subscribe));    // 6

        countSpinner.setPopupTitle(getString(R.string.numbers));
        countSpinner.setHintAndDescText(getString(R.string.numbers));
        countSpinner.appendItem("1");   // 1
        countSpinner.appendItem("2");   // 2
        countSpinner.appendItem("3");   // 3
        countSpinner.appendItem("4");   // 4
        countSpinner.appendItem("5");   // 5
        countSpinner.appendItem("6");   // 6
        countSpinner.appendItem("7");   // 7
        countSpinner.appendItem("8");   // 8
        countSpinner.appendItem("9");   // 9
        countSpinner.appendItem("10");  // 10

        String title = getString(R.string.payer_name) + " (نماینده فروش) ";
        payerName = (MyCustomEditText) findViewById(R.id.edtName);
        payerName.setHintAndDescText(title);
        // Display only; the agent cannot edit it.
        payerName.setEnabled(false);
        priceText = (TextView) findViewById(R.id.txtPrice);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);

        // add event handlers
        findViewById(R.id.trust).setOnClickListener(this);
        // Stored once and reused by updatePrice and onPaymentResult.
        priceClickListener = v -> onPayClick(v);

        // swipe refresh
        swipeRefresh.setOnRefreshListener(() -> onRefreshPrices());
    }

    /**
     * Reports the payment authority with the chosen type and count. The parameters are built when
     * Volley sends the request, so they read the current spinner values and App.authority at that
     * moment. "username" joins the type id and count id with '#', for example "4#2" for the fourth
     * type with count 2, and "amount" is currentPrice times the shown count.
     */
    void requestActivation(Intent intent) {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                "http://www.market.example/app/supermarket/buy/actions.php",
                s -> onVerifyResponse(intent, s),
                e -> onVerifyError(e)) {

            @Override
            protected Map<String, String> getParams() {
                Map map = new HashMap<>();

                map.put("charset", "utf-8");
                map.put("action", "addAuthorityActivation");
                map.put("authority", App.authority);
                map.put("imei", AppUtils.getImei());
                map.put("name", UserSession.userName);
                map.put("shop_code", typeSpinner.getText() + " تعداد: " + countSpinner.getText());
                map.put("amount", "" + currentPrice * AppUtils.toInt(countSpinner.getText()));
                map.put("username", typeSpinner.getSelectedId() + "#" + countSpinner.getSelectedId());

                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        App.getRequestQueue().add(stringRequest, "");
    }

    /**
     * Shows the loading dialog, which both callbacks dismiss; without network only the spinner is
     * stopped.
     */
    void fetchPrices() {

        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);

            return;
        }
        progressDialog = AppUtils.showLoadingDialog(this);

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                "http://www.market.example/app/supermarket/actions.php",
                s -> onPricesLoaded(s),
                e -> onPricesError(e)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("charset", "utf-8");
                map.put("action", "prices_api_afghanestan");
                return map;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        App.getRequestQueue().add(stringRequest, "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        // Resumes the payment that onPayClick could not start before the permission was granted.
        if (requestCode == 44 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
            startPayment();
    }
}
