/*
 * Runs the subscription purchase screen for a logged-in user who is not a reseller shop. The user
 * picks a silver, gold or VIP card and a duration, the screen shows the price, and a payment-start
 * request is posted to the server, whose returned link opens in a browser. Prices are fetched on
 * create and on pull-to-refresh. loadPrices stores them and calls updatePayPrice, which uses
 * calculatePrice to set payAmount from planType, the toggle position and the desktop checkbox,
 * then applies an accepted referral discount. Side dialogs activate the account by a 15-character
 * code, apply a 6-character referral code, or show card-to-card transfer details.
 */
package ir.zallemex.supermarket.buy;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.rey.material.widget.CheckBox;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.login.ActivityViewAccount;
import ir.zallemex.supermarket.login.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.ActivityShowSubscriptionDifference;
import tools.AccountMode;
import tools.BaseActivity;
import tools.custom_views.MyCustomEditText;
import tools.custom_views.MyCustomTextView;
import tools.custom_views.toggle.ToggleSwitch;
import tools.CardAnimations;
import tools.AppUtils;
import tools.DialogUtils;

/**
 * Serves as the click listener only for the trust link and the channel link; every other view gets
 * its own lambda in onCreate.
 */
public class ActivityActivationNew extends BaseActivity implements View.OnClickListener {
    /**
     * Duration selector read by calculatePrice, startPayment and updateSubscriptionText. Position
     * 0 picks the unlimited SKU and the *8Price fields, 1 the two-year SKU and the *2Price fields,
     * and 2 the one-year SKU and the base price fields.
     */
    ToggleSwitch toggle;
    MyCustomEditText nameEdit, mobileEdit;
    TextView priceText, clearView, descView;
    TextSwitcher descSwitcher;
    Dialog progressDialog;
    SwipeRefreshLayout swipeRefresh;
    /**
     * planType is "silver", "gold" or "vip" and drives price, SKU and description. inventCode is
     * set only when a referral code is accepted. card2Card is the raw server string that
     * showCard2CardInfo splits on "&".
     */
    String username, planType, inventCode, card2Card;
    /**
     * The starting value is overwritten by calculatePrice before it is ever shown. updatePayPrice
     * may then lower it further by the referral discount.
     */
    int payAmount = 100000;
    /**
     * These plan prices stay 0 until loadPrices fills them from the server JSON. A 0 price makes
     * updatePayPrice show the unavailable text instead of a payable amount.
     */
    int goldPrice = 0;
    int silverPrice = 0;
    int gold2Price = 0;
    int silver2Price = 0;
    int gold8Price = 0;
    int silver8Price = 0;
    int goldDeskPrice = 0;
    /**
     * Desktop add-on prices are added to the plan price only while the desktop checkbox is
     * checked.
     */
    int silverDeskPrice = 0;
    int gold2DeskPrice = 0;
    int silver2DeskPrice = 0;
    int gold8DeskPrice = 0;
    int silver8DeskPrice = 0;
    /**
     * A negative value from the server removes the VIP card from the layout; 0 keeps the card but
     * shows no price on it.
     */
    int vipPrice = 0;
    /**
     * Referral discount in percent. It comes from the server's "invent_off", is forced to 35 by a
     * special code, and is capped at 40 both in loadPrices and in updatePayPrice.
     */
    int inventOff = 0;
    /**
     * True only after the server accepts a referral code. fetchPrices resets it, so a refresh
     * drops the discount.
     */
    boolean inventApplied = false;
    /**
     * When true, startPayment appends a silver-to-gold note to the pay_for_what parameter.
     */
    boolean silverToGold = false;
    View.OnClickListener payClickListener;
    CheckBox deskPriceBox;
    CardView cardSilver, cardGold, cardVip;
    /**
     * Set in onStart and cleared in onStop, so both are non-null or true only while the activity
     * is started.
     */
    static ActivityActivationNew instance;
    static boolean isVisible;
    /**
     * Lets onResume skip card restyling on the first resume, because onCreate already set the
     * initial silver selection.
     */
    boolean firstResume;
    /**
     * Underscore-separated server value. updateSubscriptionText reads index 0 for one-year, 1 for
     * two-year and 2 for unlimited.
     */
    String goldMarketerOff;
    CardView cardSelectTime;
    /**
     * Time of the last accepted card tap; onCardTouch ignores taps that come within 500 ms of it.
     */
    long lastClickTime = 0;
    /**
     * The card currently highlighted. onCardTouch compares against it to find which card to
     * shrink, and onResume resets it from planType.
     */
    View selectedCard;

    @Override
    public void onClick(View view) {
        // Only the trust and channel views register this listener, so no other ids arrive here.
        switch (view.getId()) {
            case R.id.trust:
                AppUtils.openUrl(this, getResources().getString(R.string.zarinpal_trust_link));
                break;
            case R.id.afghanestanChannel:
                AppUtils.openChannel(ActivityActivationNew.this, "afganestan");
                break;
        }
    }

    /**
     * Wires every listener first and sets silver as the visual default. It only then checks the
     * login state, so a rejected user leaves before any network call.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_new);

        toggle = (ToggleSwitch) findViewById(R.id.toggle);

        findViewById(R.id.afghanestanChannel).setOnClickListener(this);

        findViewById(R.id.activeByCode).setOnClickListener(view -> onActiveByCodeClick(view));
        findViewById(R.id.card2card).setOnClickListener(view -> showCard2CardDialog(view));
        findViewById(R.id.txtMoaref).setOnClickListener(view -> showMoarefDialog(view));
        findViewById(R.id.otherProperty).setOnClickListener(view -> onSubscriptionDifferenceClick(view));
        // The card-to-card link stays hidden until loadPrices receives a card2Card value of at
        // least two characters.
        findViewById(R.id.card2card).setVisibility(View.GONE);
        cardSelectTime = findViewById(R.id.cardSelectTime);
        deskPriceBox = (CheckBox) findViewById(R.id.chkDeskPrice);
        descSwitcher = (TextSwitcher) findViewById(R.id.txtDescGold);
        descSwitcher.setVisibility(View.GONE);
        // planType must be set before updateDescription, which switches on it and would throw on
        // null.
        planType = "silver";
        updateDescription();
        findViewById(R.id.viewSubscribesDifrents).setOnClickListener(view -> onViewSubscribesClick(view));


        // Marks the coming onResume as the first one, so it does not redo the card styling done
        // just below.
        firstResume = true;
        deskPriceBox.setOnCheckedChangeListener((compoundButton, b) -> onDeskPriceChecked(compoundButton, b));

        cardSilver = (CardView) findViewById(R.id.cardSilver);
        cardGold = (CardView) findViewById(R.id.cardGold);
        cardVip = (CardView) findViewById(R.id.cardVIP);
        LinearLayout lytSubscribes = (LinearLayout) findViewById(R.id.lytSubscribes);
        // Silver starts selected, matching planType above. Gold and VIP are shrunk to 0.8 with
        // their arrows turned 180 degrees to show them as unselected.
        selectedCard = cardSilver;

        CardAnimations.scale(cardVip, 1.0f, 0.8f);
        CardAnimations.scale(cardGold, 1.0f, 0.8f);

        View arrowGold = cardGold.findViewById(R.id.txtArrow);
        CardAnimations.rotate(arrowGold, 0f, 180f);
        View arrowVip = cardVip.findViewById(R.id.txtArrow);
        CardAnimations.rotate(arrowVip, 0f, 180f);

        // One shared listener serves all three cards. lytSubscribes is captured so onCardTouch can
        // walk every card in the row.
        View.OnTouchListener onTouchListener = (view, motionEvent) -> onCardTouch(lytSubscribes, view, motionEvent);
        cardSilver.setOnTouchListener(onTouchListener);
        cardGold.setOnTouchListener(onTouchListener);
        // The VIP card may be absent from the layout, so it is checked here and in every other
        // place that uses it.
        if (cardVip != null) {
            cardVip.setOnTouchListener(onTouchListener);
        }

        // finish() alone does not stop onCreate, so the return is needed to keep fetchPrices and
        // the later view setup from running.
        if (!UserSession.isLoggedIn()) {
            AppUtils.showToast(getString(R.string.login_first));
            finish();
            return;
        }

        // Reseller shop accounts are turned away with the same login message.
        if (UserSession.isShopForReseller()) {
            AppUtils.showToast(getString(R.string.login_first));
            finish();
            return;
        }

        title = "خرید اشتراک";
        // Only queues a request. Volley delivers the response on the main thread after onCreate
        // returns, so priceText and payClickListener assigned below are ready when loadPrices
        // runs.
        fetchPrices();

        // Starts on position 2, the one-year plan.
        toggle.setCheckedTogglePosition(2);

        nameEdit = (MyCustomEditText) findViewById(R.id.edtName);
        nameEdit.setHintAndDescText(getResources().getString(R.string.payer_name));
        nameEdit.setText(UserSession.getName());
        nameEdit.setTag("en");
        mobileEdit = (MyCustomEditText) findViewById(R.id.edtMobile);
        mobileEdit.setHintAndDescText(getResources().getString(R.string.payer_phone_number));
        mobileEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        mobileEdit.setTag("en");
        // Cached once here and sent as "username" by startPayment. activateByCode instead reads
        // UserSession directly at send time.
        username = UserSession.getUsername();

        priceText = (TextView) findViewById(R.id.txtPrice);
        swipeRefresh = findViewById(R.id.swipe);
        findViewById(R.id.trust).setOnClickListener(this);

        // Held in a field because updatePayPrice attaches it to priceText only while a positive
        // price is shown, and detaches it otherwise.
        payClickListener = view -> onPayClick(view);

        // Pull-to-refresh reloads prices. fetchPrices also clears an applied referral code.
        swipeRefresh.setOnRefreshListener(() -> onRefresh());

        // Sets a static flag on ActivityBackFromActivationPay before any payment starts.
        ActivityBackFromActivationPay.fromActivation = true;

        // The channel link is shown only when AppUtils reports the country code "af".
        if (AppUtils.getCountryCode(this).equals("af")) {
            findViewById(R.id.afghanestanChannel).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.afghanestanChannel).setVisibility(View.GONE);
        }
    }

    /**
     * Acts only on ACTION_UP. It returns true to consume a tap that is debounced or lands on the
     * already selected card, and false otherwise so the event continues to the view.
     */
    private boolean onCardTouch(LinearLayout lytSubscribes, View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

            long clickTime = System.currentTimeMillis();
            // Debounce. With lastClickTime at 1000 ms, a tap at 1300 ms gives 300 < 500 and is
            // dropped, while a tap at 1600 ms passes.
            if (clickTime - lastClickTime < 500) {
                return true;
            }
            lastClickTime = clickTime;

            // Tapping the card that is already selected changes nothing, and the debounce time
            // still updates.
            if (selectedCard == view)
                return true;

            CardView selectedCardView = (CardView) view;

            // The circular reveal API exists only from API 21; older devices just get the color
            // change.
            if (Build.VERSION.SDK_INT >= 21) {
                int cX = (int) motionEvent.getX();
                int cY = (int) motionEvent.getY();
                float startRadius = 10;
                // The reveal ends at the card's diagonal, so the circle covers the card from any
                // touch point. A 300 by 400 card gives a radius of 500.
                float finalRadius = (int) Math.hypot(view.getWidth(), view.getHeight());
                // circular reveal from the touch point
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(view, cX, cY, startRadius, finalRadius);
                anim.setDuration(400);
                selectedCardView.setCardBackgroundColor(getColorCompat(R.color.colorAttention));
                anim.start();
            } else {
                selectedCardView.setCardBackgroundColor(getColorCompat(R.color.colorAttention));
            }

            // Maps the touched card to planType. A card that is none of the three leaves planType
            // unchanged.
            if (selectedCardView == cardSilver) {
                planType = "silver";
            }

            if (selectedCardView == cardGold) {
                planType = "gold";
            }

            if (selectedCardView == cardVip) {
                planType = "vip";
            }
            updateDescription();

            // Every plan switch resets the duration to one year. Prices are recomputed when the
            // toggle's change listener fires.
            toggle.setCheckedTogglePosition(2);
            // Casts each child to CardView, so lytSubscribes must hold only cards. The touched
            // card grows back to full size, the previously selected card shrinks and fades to the
            // light color, and other cards are left alone.
            for (int i = 0; i < lytSubscribes.getChildCount(); ++i) {
                CardView cardView = (CardView) lytSubscribes.getChildAt(i);

                View arrow = cardView.findViewById(R.id.txtArrow);
                if (cardView == view) {
                    CardAnimations.scale(cardView, 0.8f, 1.0f);
                    CardAnimations.rotate(arrow, 180f, 0f);
                    arrow.setAlpha(1.0f);
                } else if (selectedCard == cardView) {
                    CardAnimations.scale(cardView, 1.0f, 0.8f);
                    ObjectAnimator backgroundColorAnimator = ObjectAnimator.ofObject(cardView,
                            "cardBackgroundColor",
                            new ArgbEvaluator(),
                            getColorCompat(R.color.colorAttention),
                            getColorCompat(R.color.bgVeryLight));
                    backgroundColorAnimator.setDuration(400);
                    backgroundColorAnimator.start();
                    CardAnimations.rotate(arrow, 0.0f, 180f);
                    arrow.setAlpha(0.5f);
                }
            }

            // Updated last, because the loop above needs the old selectedCard to know which card
            // to shrink.
            selectedCard = view;
        }

        return false;
    }

    /**
     * Pay taps go through AppUtils.canProceed before any network work.
     */
    private void onPayClick(View view) {
        if (!AppUtils.canProceed(ActivityActivationNew.this))
            return;
        startPayment();
    }

    private void onRefresh() {
        fetchPrices();
    }

    /**
     * Runs on toggle changes. It refreshes the gold text and the desktop label, then the price;
     * updatePayPrice calls calculatePrice again with the same position.
     */
    private void onToggleChanged(int position, boolean isChecked) {
        updateSubscriptionText();
        calculatePrice(position);
        updatePayPrice();
    }

    /**
     * Expects JSON with "result", "message" and "link". The dialog is dismissed before branching,
     * so every parsed result closes it.
     */
    private void onPaymentResponse(String responseStr) {
        JSONObject response;
        try {
            response = new JSONObject(responseStr);
            String result = AppUtils.getJsonString(response, "result");
            String redirectUrl = AppUtils.getJsonString(response, "message");
            AppUtils.dismissDialog(progressDialog);
            // On success the server's "link" opens in a browser through ACTION_VIEW.
            if (result != null && result.equals("successful")) {
                try {
                    Uri uri = Uri.parse(AppUtils.getJsonString(response, "link"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    AppUtils.showToastRes(R.string.match_browser_not_found);
                }
            } else if (result != null && result.equals("error")) {
                // For "error", a server "message" longer than two characters is shown as is;
                // anything shorter falls back to the generic retry text.
                if (redirectUrl != null && redirectUrl.length() > 2) {
                    AppUtils.showToast("" + redirectUrl);
                } else {
                    AppUtils.showToast(getString(R.string.error_try_again));
                }
            } else {
                AppUtils.showToast(getString(R.string.error_in_save_authorty_please_contact_by_suport));
            }
        } catch (JSONException e) {
            AppUtils.showToast(getString(R.string.error_try_again));
            AppUtils.dismissDialog(progressDialog);
            AppUtils.reportException(AppUtils.getCurrentContext(), e);
        }
    }

    private void onPaymentError(VolleyError error) {
        AppUtils.handleVolleyError(error);
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * Checks the network first, then blocks a gold account from buying silver. Only then does it
     * show progress and post the request.
     */
    void startPayment() {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        if (AccountMode.isGold() && planType.equals("silver")) {
            getActivity();
            DialogUtils.showMessageDialog(this, "توجه", "با توجه به اینکه اشتراک فعلی شما طلایی میباشد، تهیه اشتراک نقره ای ممکن نیست.");
            return;
        }

        // The progressDialog field is shared by every request on this screen. Each response or
        // error handler dismisses whatever dialog it holds at that moment.
        progressDialog = AppUtils.showProgressDialog(ActivityActivationNew.this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.shopapp.example/app/supermarket/buy/actions.php",
                (String response) -> {
                    onPaymentResponse(response);
                },
                (VolleyError error) -> {
                    onPaymentError(error);
                }) {
            // getParams runs when Volley builds the request body, so it reads the name, phone,
            // payAmount and toggle values as they are at send time.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("charset", "utf-8");
                parameters.put("action", "startPayment");
                parameters.put("imei", AppUtils.getDeviceId());
                parameters.put("name", nameEdit.getText());
                parameters.put("username", username);
                parameters.put("shop_code", UserSession.getShopCode());
                parameters.put("amount", "" + payAmount);
                parameters.put("phone", mobileEdit.getText() + "");
                parameters.put("app_version", G.appVersion + "");
                // The referral code is sent only after the server has accepted it.
                if (inventApplied) {
                    parameters.put("invent_code", inventCode + "");
                }

                // The SKU depends on planType and the toggle. Any planType other than "silver",
                // VIP included, takes the gold SKUs. G.paymentTitle is set here as a static side
                // effect for later screens.
                int position = toggle.getCheckedTogglePosition();
                if (planType.equals("silver")) {
                    if (position == 0) {
                        parameters.put("SKU", getString(R.string.sku_silver_unlimite));
                        G.paymentTitle = getString(R.string.unlimite_silver_subscribe);
                    } else if (position == 1) {
                        parameters.put("SKU", getString(R.string.sku_silver_2year));
                        G.paymentTitle = getString(R.string.two_year_silver_subscribe);
                    } else if (position == 2) {
                        parameters.put("SKU", getString(R.string.sku_silver_1year));
                        G.paymentTitle = getString(R.string.one_year_silver_subscribe);
                    }
                } else {
                    if (position == 0) {
                        parameters.put("SKU", getString(R.string.sku_gold_unlimite));
                        G.paymentTitle = getString(R.string.unlimite_gold_subscribe);
                    } else if (position == 1) {
                        parameters.put("SKU", getString(R.string.sku_gold_2year));
                        G.paymentTitle = getString(R.string.two_year_gold_subscribe);
                    } else if (position == 2) {
                        parameters.put("SKU", getString(R.string.sku_gold_1year));
                        G.paymentTitle = getString(R.string.one_year_gold_subscribe);
                    }
                }
                // pay_for_what reuses the title just stored in G.paymentTitle.
                if (silverToGold) {
                    parameters.put("pay_for_what", G.paymentTitle + " Silver to Gold ");
                } else {
                    parameters.put("pay_for_what", G.paymentTitle);
                }
                return parameters;
            }
        };
        // 35-second socket timeout, one retry, and a backoff multiplier of 1.0. The same policy is
        // used for every request on this screen.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        // Queued with an empty tag through the shared app-wide request queue.
        G.getInstance().addToRequestQueue(stringRequest, "");
    }

    /**
     * Returns early while card2Card is null, which holds until loadPrices has run.
     */
    void showCard2CardInfo() {
        if (!AppUtils.canProceed(ActivityActivationNew.this))
            return;

        if (card2Card == null)
            return;

        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog popup = new Dialog(ActivityActivationNew.this);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View layout = layoutInflater.inflate(R.layout.popup_textview, null);
        popup.setContentView(layout);
        popup.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is not finishing; the views are filled after
        // show.
        if (!ActivityActivationNew.this.isFinishing())
            popup.show();

        // card2Card is split on "&". The first part is the number that gets copied, and the second
        // part is shown on the next line. "A&B" displays as "A", then "B".
        final String[] data = card2Card.split("&");
        final String carNumber = data[0];
        String myAccount = data[1];

        final TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        final TextView txtDesc = (TextView) layout.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) layout.findViewById(R.id.txtYes);

        MyCustomTextView myTextView = layout.findViewById(R.id.myTextView);

        txtTitle.setVisibility(View.VISIBLE);
        txtDesc.setVisibility(View.VISIBLE);
        txtTitle.setText(R.string.active_by_card2card_title);
        txtDesc.setText(R.string.active_by_ccard2card);
        txtYes.setText(R.string.apply);

        myTextView.setDescText(getString(R.string.bank_car_information));
        myTextView.setText(carNumber + "\n" + myAccount);

        myTextView.getTextView().setMaxLines(3);
        myTextView.getTextView().setSingleLine(false);
        myTextView.getBtn2().setText(R.string.ic_copy);
        myTextView.getBtn2().setVisibility(View.VISIBLE);
        // Both the copy button and a tap on the text copy only the first part, not the second
        // line.
        myTextView.getBtn2().setOnClickListener(view -> copyCardNumber(carNumber, view));
        myTextView.setOnClickListener(view -> copyCardNumberAndClose(carNumber, view));
        myTextView.getTextView().setTag("en");

        // The popup_textview layout has a selection area that this dialog does not use.
        layout.findViewById(R.id.lytSelection).setVisibility(View.GONE);

        // Styling is applied after all texts are set, so it covers the final content.
        AppUtils.applyStyle((ViewGroup) layout);
    }

    /**
     * Opens the same comparison screen as onViewSubscribesClick.
     */
    private void onSubscriptionDifferenceClick(View view) {
        getActivity();
        startActivity(new Intent(ActivityActivationNew.this, ActivityShowSubscriptionDifference.class));
    }

    private void onViewSubscribesClick(View view) {
        getActivity();
        startActivity(new Intent(ActivityActivationNew.this, ActivityShowSubscriptionDifference.class));
    }

    /**
     * Any change to the desktop checkbox re-prices; calculatePrice reads the checkbox state
     * directly.
     */
    private void onDeskPriceChecked(CompoundButton compoundButton, boolean b) {
        updatePayPrice();
    }

    private void onActiveByCodeClick(View view) {
        showActivationCodeDialog();
    }

    /**
     * Shows a single-field dialog. Its 15-character limit matches the exact length that
     * submitActivationCode requires.
     */
    void showActivationCodeDialog() {
        if (!AppUtils.canProceed(this))
            return;

        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog popup = new Dialog(this);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View layout = layoutInflater.inflate(R.layout.popup_edittext, null);
        popup.setContentView(layout);
        popup.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            popup.show();

        final TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        final TextView txtDesc = (TextView) layout.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) layout.findViewById(R.id.txtYes);
        final MyCustomEditText myEditText = (MyCustomEditText) layout.findViewById(R.id.myEditText);

        txtTitle.setVisibility(View.VISIBLE);
        txtDesc.setVisibility(View.VISIBLE);
        txtTitle.setText(R.string.active_by_code_title);
        txtDesc.setText(R.string.active_by_code_desc);
        txtYes.setText(R.string.apply);

        myEditText.setHintAndDescText(getResources().getString(R.string.activation_code));
        myEditText.setMaxLength(15);
        myEditText.getEditText().setTag("en");
        myEditText.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        txtYes.setOnClickListener(view1 -> submitActivationCode(myEditText, popup, view1));

        AppUtils.applyStyle((ViewGroup) layout);
    }

    /**
     * An empty code and a wrong length give different messages. Only a code of exactly 15
     * characters reaches the server.
     */
    private void submitActivationCode(MyCustomEditText myEditText, Dialog popup, View view1) {
        final String code = myEditText.getText();
        if (code.length() == 0) {
            AppUtils.showToast(getString(R.string.please_enter_activation_code));
            return;
        }

        if (code.length() != 15) {
            AppUtils.showToast(getString(R.string.activation_code_not_correct));
            return;
        }

        activateByCode(popup, code);
    }

    /**
     * Posts the code with the stored username and password. The popup is passed through so only a
     * successful activation closes it.
     */
    void activateByCode(Dialog popup, String code) {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        progressDialog = AppUtils.showProgressDialog(ActivityActivationNew.this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.shopapp.example/app/supermarket/buy/actions.php",
                (String response) -> {
                    onActivationResponse(popup, response);
                },
                (VolleyError error) -> {
                    handleError(error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("charset", "utf-8");
                parameters.put("action", "activeByCode");
                parameters.put("imei", AppUtils.getDeviceId() + "");
                parameters.put("username", UserSession.getUsername() + "");
                parameters.put("password", UserSession.getPassword() + "");
                parameters.put("code", code + "");
                return parameters;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        G.getInstance().addToRequestQueue(stringRequest, "");
    }

    /**
     * Shared error handler for activation requests. It reports the error, closes progress and
     * stops the refresh spinner.
     */
    private void handleError(VolleyError error) {
        AppUtils.handleVolleyError(error);
        AppUtils.dismissDialog(progressDialog);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * Switches on "result". Values not listed do nothing. Progress and the spinner are cleared
     * after the switch on every path, including a JSON failure.
     */
    private void onActivationResponse(Dialog popup, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String responseCode = AppUtils.getJsonString(jsonObject, "result");

            switch (responseCode) {
                case "code_use_for_you":
                    // The server's "message" holds the code of the plan that was granted, which
                    // onActivationSuccess uses to pick a text.
                    onActivationSuccess(AppUtils.getJsonString(jsonObject, "message"), popup);
                    break;
                case "code_used":
                    DialogUtils.showMessageDialog(this, getString(R.string.error_string), getString(R.string.activation_code_is_used));
                    break;
                case "code_not_exist":
                    DialogUtils.showMessageDialog(this, getString(R.string.error_string), getString(R.string.activation_code_not_exist));
                    break;
                case "user_not_found":
                    DialogUtils.showMessageDialog(this, getString(R.string.error_string), getString(R.string.account_error));
                    break;
                case "error":
                    DialogUtils.showMessageDialog(this, getString(R.string.error_string), getString(R.string.error_string));
                    break;
            }
        } catch (JSONException e) {
            Log.i("csdvsdvsdv", "e = " + e.getMessage());
            e.printStackTrace();
        }

        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
    }

    /**
     * Codes "1" to "3" map to the silver texts, "4" to "6" to the gold texts, and "77" to the
     * free-test text. An unknown code shows nothing, and the activity stays open with only the
     * code popup closed.
     */
    private void onActivationSuccess(String message, Dialog popup) {
        Dialog m = null;
        switch (message) {
            case "1":
                m = DialogUtils.showMessageDialog(this, getString(R.string.activation), getString(R.string.active_silver_1_desc));
                break;
            case "2":
                m = DialogUtils.showMessageDialog(this, getString(R.string.activation), getString(R.string.active_silver_2_desc));
                break;
            case "3":
                m = DialogUtils.showMessageDialog(this, getString(R.string.activation), getString(R.string.active_silver_3_desc));
                break;
            case "4":
                m = DialogUtils.showMessageDialog(this, getString(R.string.activation), getString(R.string.active_gold_1_desc));
                break;
            case "5":
                m = DialogUtils.showMessageDialog(this, getString(R.string.activation), getString(R.string.active_gold_2_desc));
                break;
            case "6":
                m = DialogUtils.showMessageDialog(this, getString(R.string.activation), getString(R.string.active_gold_3_desc));
                break;
            case "77":
                m = DialogUtils.showMessageDialog(this, getString(R.string.activation), getString(R.string.active_free_test));
                break;
        }

        // Dismissing the success dialog opens the account screen and finishes this one.
        if (m != null) {
            m.setOnDismissListener(di -> openAccount(di));
        }

        AppUtils.dismissDialog(popup);
    }

    private void openAccount(DialogInterface di) {
        Intent intent = new Intent(ActivityActivationNew.this, ActivityViewAccount.class);
        startActivity(intent);
        finish();
    }

    /**
     * Registers the toggle listener on each call, then recomputes payAmount. With an accepted
     * referral code it takes off inventOff percent and rounds the result down to a multiple of
     * 100.
     */
    void updatePayPrice() {
        toggle.setOnToggleSwitchChangeListener((position, isChecked) -> onToggleChanged(position, isChecked));
        calculatePrice(toggle.getCheckedTogglePosition());
        int off = 0;
        if (inventApplied) {
            if (inventOff > 0) {
                // Caps the discount at 40 percent; a larger stored value is overwritten.
                if (inventOff > 40) {
                    inventOff = 40;
                }
                // Integer math. payAmount 123456 at 10 percent gives 1234560 / 100 = 12345 off, so
                // discounted is 111111.
                int discounted = (payAmount - ((payAmount * inventOff) / 100));
                // The discount applies only when the discounted price stays above 1000; otherwise
                // off stays 0 and payAmount is unchanged.
                if (discounted > 1000) {
                    // round the discounted price down to a multiple of 100
                    int remainder = (discounted % 100);
                    // Continuing the example: the remainder is 11, off = 123456 - 111111 + 11 =
                    // 12356, and payAmount becomes 111100. So off always equals the old price
                    // minus the new one.
                    off = payAmount - discounted + remainder;
                    payAmount = discounted - remainder;
                }
            }
        }
        Animation anim = AnimationUtils.loadAnimation(ActivityActivationNew.this, R.anim.fade_in_fast);
        // Zero or negative, for example before prices load or when the server sends 0, shows the
        // unavailable text and removes the pay click.
        if (payAmount > 0) {
            String priceToShow;
            String normalString = getResources().getString(R.string.pay) + "  " + AppUtils.htmlPrimary(G.getNumberFormat().format(payAmount)) + "  " + getResources().getString(R.string.current_currency);
            priceToShow = normalString;
            // With a discount, the saved amount is added in the secondary style after the price.
            if (off > 0) {
                String textToShow = getResources().getString(R.string.pay) + " " + AppUtils.htmlPrimary(G.getNumberFormat().format(payAmount)) + " " + getResources().getString(R.string.current_currency);
                textToShow += AppUtils.htmlSecondary("  (" + G.getNumberFormat().format(off) + " " + getResources().getString(R.string.off_current_curency) + ")");
                priceToShow = textToShow;
            }
            priceText.setText(Html.fromHtml(priceToShow));
            priceText.setOnClickListener(payClickListener);
        } else {
            priceText.setText(Html.fromHtml(AppUtils.htmlPrimary(getString(R.string.unavailable_now))));
            priceText.setOnClickListener(null);
        }

        priceText.startAnimation(anim);
    }

    /**
     * Sets payAmount from planType and the toggle position, and adds the matching desktop price
     * when the checkbox is checked. VIP always costs vipPrice with no desktop add-on, and a
     * position outside 0 to 2 leaves payAmount unchanged.
     */
    void calculatePrice(int position) {
        boolean deskMode = deskPriceBox.isChecked();
        switch (position) {
            case 0:
                // Position 0, the unlimited plan, reads the *8Price fields. For example
                // silver8Price 500000 plus silver8DeskPrice 200000 gives 700000 when the desktop
                // box is checked.
                if (planType.equals("silver")) {
                    payAmount = silver8Price;
                    if (deskMode)
                        payAmount += silver8DeskPrice;
                } else if (planType.equals("gold")) {
                    payAmount = gold8Price;
                    if (deskMode)
                        payAmount += gold8DeskPrice;
                } else {
                    payAmount = vipPrice;
                }
                break;
            case 1:
                if (planType.equals("silver")) {
                    payAmount = silver2Price;
                    if (deskMode)
                        payAmount += silver2DeskPrice;
                } else if (planType.equals("gold")) {
                    payAmount = gold2Price;
                    if (deskMode)
                        payAmount += gold2DeskPrice;
                } else {
                    payAmount = vipPrice;
                }
                break;
            case 2:
                if (planType.equals("silver")) {
                    payAmount = silverPrice;
                    if (deskMode)
                        payAmount += silverDeskPrice;
                } else if (planType.equals("gold")) {
                    payAmount = goldPrice;
                    if (deskMode)
                        payAmount += goldDeskPrice;
                } else {
                    payAmount = vipPrice;
                }
                break;
        }
    }

    /**
     * Needs the network up front, because the code is checked online as soon as six characters are
     * typed. The hint shows the current inventOff percent.
     */
    void showMoarefCodeDialog() {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }
        LayoutInflater layoutInflater = getLayoutInflater();
        final Dialog popup = new Dialog(this);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        View layout = layoutInflater.inflate(R.layout.popup_edittext, null);
        popup.setContentView(layout);
        popup.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            popup.show();

        final View popupView = layout;
        final TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        final TextView txtDesc = (TextView) layout.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) layout.findViewById(R.id.txtYes);
        final MyCustomEditText myEditText = (MyCustomEditText) layout.findViewById(R.id.myEditText);

        txtTitle.setVisibility(View.VISIBLE);
        txtDesc.setVisibility(View.VISIBLE);
        txtTitle.setText(R.string.apply_off_code);
        txtDesc.setText(R.string.apply_off_code_desc);
        // The confirm card stays hidden until the server accepts a code; txtYes below only closes
        // the dialog.
        popupView.findViewById(R.id.cardYes).setVisibility(View.GONE);

        txtYes.setText(getText(R.string.close));
        txtYes.setOnClickListener(view -> popup.dismiss());

        myEditText.setHintAndDescText(getResources().getString(R.string.code_moaref) + inventOff + getString(R.string.off_persent));
        myEditText.setMaxLength(6);
        myEditText.getEditText().setTag("en");
        myEditText.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // descView and clearView are reassigned to this dialog's field views, so the result
        // handler restyles the open dialog.
        descView = myEditText.findViewById(R.id.txtDesc);
        clearView = myEditText.findViewById(R.id.txtClear);
        myEditText.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on every edit that leaves exactly six characters; the 6-character limit
                // above means the code is then complete.
                if (myEditText.getText().length() == 6) {
                    getActivity();
                    progressDialog = AppUtils.showProgressDialog(ActivityActivationNew.this);
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.shopapp.example/app/supermarket/buy/actions.php",
                            (String response) -> {
                                checkMoarefResult(myEditText, popupView, response);
                            },
                            (VolleyError error) -> {
                                handleMoarefError(error);
                            }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("charset", "utf-8");
                            parameters.put("action", "checkMoaref");
                            parameters.put("id", myEditText.getText() + "");
                            parameters.put("imei", AppUtils.getDeviceId() + "");
                            parameters.put("username", UserSession.getUsername() + "");
                            return parameters;
                        }
                    };
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
                    G.getInstance().addToRequestQueue(stringRequest, "");
                }
            }

            // Compares the raw response body, not JSON. "code_exist" keeps the server's inventOff,
            // while "special_code_exist" forces 35 percent.
            private void checkMoarefResult(MyCustomEditText myEditText, View popupView, String response) {
                switch (response) {
                    case "code_not_exist":
                        AppUtils.showToast(getString(R.string.invent_code_not_exist));
                        // Clearing the field triggers afterTextChanged again with length 0, so no
                        // new request is sent.
                        inventApplied = false;
                        myEditText.setText("");
                        break;
                    case "your_code":
                        AppUtils.showToast(getString(R.string.invent_code_is_yours));
                        inventApplied = false;
                        myEditText.setText("");
                        break;
                    case "code_exist":
                        // Once a code is accepted, the referral link is hidden. Only fetchPrices
                        // shows it again, and that also clears the discount.
                        findViewById(R.id.txtMoaref).setVisibility(View.GONE);
                        inventCode = myEditText.getText();
                        myEditText.setEnabled(false);
                        inventApplied = true;
                        // inventApplied must be true before updatePayPrice, or the discount is
                        // skipped.
                        updatePayPrice();
                        clearView.setOnClickListener(null);
                        myEditText.getEditText().setTextColor(getColorCompat(R.color.payColor));
                        getActivity();
                        clearView.setTextColor(ContextCompat.getColor(ActivityActivationNew.this, R.color.payColor));
                        getActivity();
                        descView.setTextColor(ContextCompat.getColor(ActivityActivationNew.this, R.color.payColor));
                        descView.setText(getString(R.string.invent_code_accsept));
                        clearView.setText(R.string.tick);
                        popupView.findViewById(R.id.cardYes).setVisibility(View.VISIBLE);
                        break;
                    case "special_code_exist":
                        findViewById(R.id.txtMoaref).setVisibility(View.GONE);
                        inventCode = myEditText.getText();
                        myEditText.setEnabled(false);
                        inventOff = 35;
                        inventApplied = true;
                        updatePayPrice();
                        clearView.setOnClickListener(null);
                        myEditText.getEditText().setTextColor(getColorCompat(R.color.payColor));
                        getActivity();
                        clearView.setTextColor(ContextCompat.getColor(ActivityActivationNew.this, R.color.payColor));
                        getActivity();
                        descView.setTextColor(ContextCompat.getColor(ActivityActivationNew.this, R.color.payColor));
                        descView.setText(getString(R.string.invent_code_accsept));
                        clearView.setText(R.string.tick);
                        popupView.findViewById(R.id.cardYes).setVisibility(View.VISIBLE);
                        break;
                    // A server "error" clears the flag but keeps the typed text. Response values
                    // not listed leave all state as it was.
                    case "error":
                        AppUtils.showToast(getString(R.string.error_string));
                        inventApplied = false;
                        break;
                }
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                AppUtils.dismissDialog(progressDialog);
            }

            private void handleMoarefError(VolleyError error) {
                AppUtils.handleVolleyError(error);
                AppUtils.dismissDialog(progressDialog);
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            }
        });

        AppUtils.applyStyle((ViewGroup) layout);
    }

    /**
     * Hides the content and resets the referral state and the duration before loading. Without
     * network it stops the spinner and leaves the content hidden.
     */
    void fetchPrices() {
        findViewById(R.id.scrollView).setVisibility(View.GONE);
        findViewById(R.id.txtMoaref).setVisibility(View.VISIBLE);
        inventApplied = false;
        toggle.setCheckedTogglePosition(2);
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(getString(R.string.noInternet));
            if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
            return;
        }
        progressDialog = AppUtils.showProgressDialog(ActivityActivationNew.this);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.shopapp.example/app/supermarket/actions.php",
                (String response) -> {
                    loadPrices(response);
                },
                (VolleyError error) -> {
                    handlePricesError(error);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("charset", "utf-8");
                // This request goes to a different endpoint path than the payment and activation
                // calls, with only the action parameter.
                parameters.put("action", "prices_api2");
                return parameters;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        G.getInstance().addToRequestQueue(stringRequest, "");
    }

    /**
     * Shows the content and clears progress before parsing. Each getInt throws on a missing or
     * non-integer key, which sends control to the catch after the prices read so far are already
     * stored.
     */
    private void loadPrices(String response) {
        findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
        toggle.setCheckedTogglePosition(2);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
        try {
            JSONObject jsonObject = new JSONObject(response);
            silverPrice = jsonObject.getInt("silver1");
            goldPrice = jsonObject.getInt("gold1");
            silver2Price = jsonObject.getInt("silver2");
            gold2Price = jsonObject.getInt("gold2");
            silver8Price = jsonObject.getInt("silver8");
            gold8Price = jsonObject.getInt("gold8");
            silverDeskPrice = jsonObject.getInt("silver1_desk");
            goldDeskPrice = jsonObject.getInt("gold1_desk");
            silver2DeskPrice = jsonObject.getInt("silver2_desk");
            gold2DeskPrice = jsonObject.getInt("gold2_desk");
            silver8DeskPrice = jsonObject.getInt("silver8_desk");
            gold8DeskPrice = jsonObject.getInt("gold8_desk");

            // The desktop add-on card is shown only when the one-year gold desktop price is
            // positive.
            if (goldDeskPrice > 0) {
                findViewById(R.id.cardDesktopVersion).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.cardDesktopVersion).setVisibility(View.GONE);
            }

            // A negative VIP price removes the card and nulls cardVip, which is why the code
            // elsewhere checks cardVip for null. A price of 0 or more keeps the card visible.
            vipPrice = AppUtils.getJsonInt(jsonObject, "vip");
            if (vipPrice < 0) {
                LinearLayout lytSubscribes = (LinearLayout) findViewById(R.id.lytSubscribes);
                lytSubscribes.removeView(cardVip);
                cardVip = null;
            } else if (vipPrice == 0) {
                if (cardVip != null) {
                    cardVip.setVisibility(View.VISIBLE);
                }
            } else {
                if (cardVip != null) {
                    cardVip.setVisibility(View.VISIBLE);
                }
            }

            ((TextView) findViewById(R.id.txtSilverPrice)).setText(G.getNumberFormat().format(silverPrice) + " " + "تومان\nسالیانه");
            ((TextView) findViewById(R.id.txtGoldPrice)).setText(G.getNumberFormat().format(goldPrice) + " " + "تومان\nسالیانه");
            // The VIP card's price label is written only for a positive price.
            if (cardVip != null)
                if (vipPrice > 0) {
                    ((TextView) findViewById(R.id.txtVIPPrice)).setText(G.getNumberFormat().format(vipPrice) + " تومان\n ");
                }

            inventOff = jsonObject.getInt("invent_off");
            card2Card = jsonObject.getString("card2card");
            goldMarketerOff = jsonObject.getString("gold_marketer_off");
            // The card-to-card link appears only for a value of at least two characters.
            if (card2Card != null && card2Card.length() >= 2) {
                findViewById(R.id.card2card).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.card2card).setVisibility(View.GONE);
            }

            if (inventOff > 40) {
                inventOff = 40;
            }

            // A provisional amount by tier; updatePayPrice below recomputes it anyway from the
            // toggle and the checkbox.
            if (planType != null) {
                if (planType.equals("silver")) {
                    payAmount = silverPrice;
                } else {
                    payAmount = goldPrice;
                }
            }
            // Recomputes the price first, then the gold text and desktop label that use the fresh
            // prices.
            updatePayPrice();
            updateSubscriptionText();
        } catch (JSONException e) {
            AppUtils.showToastRes(R.string.error_try_again);
            AppUtils.dismissDialog(progressDialog);
            AppUtils.reportException(AppUtils.getCurrentContext(), e);
        }
    }

    private void handlePricesError(VolleyError error) {
        AppUtils.handleVolleyError(error);
        AppUtils.dismissDialog(progressDialog);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
    }

    /**
     * Request code 44 resumes the payment once the first permission is granted; a denial does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 44:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startPayment();
                }
                break;
        }
    }

    /**
     * Starts an endlessly reversing color fade on the shine text each time the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TextView txtShine = (TextView) findViewById(R.id.txtShine);
        ObjectAnimator colorFade = ObjectAnimator.ofObject(txtShine, "textColor", new ArgbEvaluator(), getColorCompat(R.color.colorAttentionDark), getColorCompat(R.color.gold));
        colorFade.setDuration(1000);
        colorFade.setRepeatCount(ObjectAnimator.INFINITE);
        colorFade.setRepeatMode(ObjectAnimator.REVERSE);
        colorFade.start();

        // On later resumes, every card is reset to the unselected look, and then the card for
        // planType is highlighted again.
        if (!firstResume) {
            if (planType == null) {
                planType = "silver";
            }
            cardSilver.setCardBackgroundColor(getColorCompat(R.color.bgVeryLight));
            cardGold.setCardBackgroundColor(getColorCompat(R.color.bgVeryLight));
            if (cardVip != null) cardVip.setCardBackgroundColor(getColorCompat(R.color.bgVeryLight));

            // Clears the arrow animations before rotating, so the reset starts from a known state.
            cardSilver.findViewById(R.id.txtArrow).clearAnimation();
            cardGold.findViewById(R.id.txtArrow).clearAnimation();
            if (cardVip != null)
                cardVip.findViewById(R.id.txtArrow).clearAnimation();
            CardAnimations.rotate(cardSilver.findViewById(R.id.txtArrow), 0f, 180f);
            CardAnimations.rotate(cardGold.findViewById(R.id.txtArrow), 0f, 180f);
            if (cardVip != null)
                CardAnimations.rotate(cardVip.findViewById(R.id.txtArrow), 0f, 180f);

            cardSilver.findViewById(R.id.txtArrow).setAlpha(0.5f);
            cardGold.findViewById(R.id.txtArrow).setAlpha(0.5f);
            if (cardVip != null)
                cardVip.findViewById(R.id.txtArrow).setAlpha(0.5f);

            // Rebuilds the feature list for planType, which also sets the duration card's
            // visibility.
            updateDescription();

            // Restores the highlight, selectedCard and the duration card for the current planType.
            // VIP hides the duration card because its price ignores the duration.
            switch (planType) {
                case "silver":
                    CardAnimations.scale(cardGold, 1.0f, 0.8f);
                    if (cardVip != null)
                        CardAnimations.scale(cardVip, 1.0f, 0.8f);
                    cardSilver.setCardBackgroundColor(getColorCompat(R.color.colorAttention));
                    CardAnimations.rotate(cardSilver.findViewById(R.id.txtArrow), 180f, 0f);
                    cardSilver.findViewById(R.id.txtArrow).setAlpha(1.0f);
                    selectedCard = cardSilver;
                    cardSelectTime.setVisibility(View.VISIBLE);
                    break;
                case "gold":
                    CardAnimations.scale(cardSilver, 1.0f, 0.8f);
                    if (cardVip != null)
                        CardAnimations.scale(cardVip, 1.0f, 0.8f);
                    cardGold.setCardBackgroundColor(getColorCompat(R.color.colorAttention));
                    CardAnimations.rotate(cardGold.findViewById(R.id.txtArrow), 180f, 0f);
                    cardGold.findViewById(R.id.txtArrow).setAlpha(1.0f);
                    selectedCard = cardGold;
                    cardSelectTime.setVisibility(View.VISIBLE);
                    break;
                case "vip":
                    CardAnimations.scale(cardSilver, 1.0f, 0.8f);
                    CardAnimations.scale(cardGold, 1.0f, 0.8f);
                    if (cardVip != null)
                        cardVip.setCardBackgroundColor(getColorCompat(R.color.colorAttention));
                    CardAnimations.rotate(cardVip.findViewById(R.id.txtArrow), 180f, 0f);
                    if (cardVip != null)
                        cardVip.findViewById(R.id.txtArrow).setAlpha(1.0f);
                    selectedCard = cardVip;
                    cardSelectTime.setVisibility(View.GONE);
                    break;
            }

            // Re-prices, since the desktop box or the toggle may have changed while the activity
            // was away.
            updatePayPrice();
        }


        firstResume = false;
    }

    /**
     * The static instance and isVisible are paired with onStop, which clears both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
        instance = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
        instance = null;
    }

    /**
     * For gold, it shows the animated description for the chosen duration and labels the desktop
     * checkbox with the gold desktop price. Silver and VIP hide the description and label the
     * checkbox with the silver desktop prices.
     */
    void updateSubscriptionText() {
        if (planType != null) {
            if (planType.equals("gold")) {
                descSwitcher.setVisibility(View.VISIBLE);
                Animation in = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
                Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);

                descSwitcher.setInAnimation(in);
                descSwitcher.setOutAnimation(out);

                int position = toggle.getCheckedTogglePosition();

                String string = "";

                switch (position) {
                    case 0:
                        string = " * اشتراک طلایی بدون محدودیت زمانی\n";
                        if (goldMarketerOff != null) {
                            // For the unlimited plan, the free-employee count comes from index 2
                            // of goldMarketerOff. With "3_5_10", one year shows 3, two years 5,
                            // and unlimited 10.
                            string = " * اشتراک طلایی بدون محدودیت زمانی\n * امکان ثبت " + goldMarketerOff.split("_")[2] + " کارمند بصورت رایگان ";
                        }

                        deskPriceBox.setText(Html.fromHtml("\u0627\u0641\u0632\u0648\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0637\u0644\u0627\u06cc\u06cc \u0646\u0627\u0645\u062d\u062f\u0648\u062f \u0646\u0633\u062e\u0647 \u0648\u06cc\u0646\u062f\u0648\u0632" + AppUtils.htmlSecondary(" (" + G.getNumberFormat().format(gold8DeskPrice) + " تومان)")));
                        break;
                    case 1:
                        string = " * اشتراک طلایی دوساله\n";
                        if (goldMarketerOff != null) {
                            string = " * اشتراک طلایی دوساله\n * امکان ثبت " + goldMarketerOff.split("_")[1] + " کارمند بصورت رایگان ";
                        }

                        deskPriceBox.setText(Html.fromHtml("\u0627\u0641\u0632\u0648\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0637\u0644\u0627\u06cc\u06cc \u062f\u0648\u0633\u0627\u0644\u0647 \u0646\u0633\u062e\u0647 \u0648\u06cc\u0646\u062f\u0648\u0632" + AppUtils.htmlSecondary(" (" + G.getNumberFormat().format(gold2DeskPrice) + " تومان)")));
                        break;
                    case 2:
                        string = " * اشتراک طلایی یکساله\n";
                        if (goldMarketerOff != null) {
                            string = " * اشتراک طلایی یکساله\n * امکان ثبت " + goldMarketerOff.split("_")[0] + " کارمند بصورت رایگان ";
                        }
                        deskPriceBox.setText(Html.fromHtml("\u0627\u0641\u0632\u0648\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0637\u0644\u0627\u06cc\u06cc \u06cc\u06a9\u0633\u0627\u0644\u0647 \u0646\u0633\u062e\u0647 \u0648\u06cc\u0646\u062f\u0648\u0632" + AppUtils.htmlSecondary(" (" + G.getNumberFormat().format(goldDeskPrice) + " تومان)")));
                        break;
                }

                // A note is appended when the account has an active subscription that is not gold.
                if (string != null && string.length() > 0) {
                    if (AccountMode.hasActiveSubscription() && !AccountMode.isGold())
                        string += "\n * توجه: اعتبار اشتراک قبلی به اشتراک خریداری شده اضافه میگردد.";

                    // TextSwitcher.setText plays the slide animation, so the text is replaced only
                    // when it really changes.
                    String currentText = ((TextView) descSwitcher.getCurrentView()).getText().toString();

                    if (currentText != null && currentText.length() > 0) {
                        if (!currentText.equals(string))
                            descSwitcher.setText(string);
                    } else {
                        descSwitcher.setText(string);
                    }

                } else {
                    descSwitcher.setVisibility(View.GONE);
                }
            } else {
                descSwitcher.setVisibility(View.GONE);
                int position = toggle.getCheckedTogglePosition();
                switch (position) {
                    case 0:
                        deskPriceBox.setText(Html.fromHtml("\u0627\u0641\u0632\u0648\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0646\u0642\u0631\u0647\u200c\u0627\u06cc \u0646\u0627\u0645\u062d\u062f\u0648\u062f \u0646\u0633\u062e\u0647 \u0648\u06cc\u0646\u062f\u0648\u0632" + AppUtils.htmlSecondary(" (" + G.getNumberFormat().format(silver8DeskPrice) + " تومان)")));
                        break;
                    case 1:
                        deskPriceBox.setText(Html.fromHtml("\u0627\u0641\u0632\u0648\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0646\u0642\u0631\u0647\u200c\u0627\u06cc \u062f\u0648\u0633\u0627\u0644\u0647 \u0646\u0633\u062e\u0647 \u0648\u06cc\u0646\u062f\u0648\u0632" + AppUtils.htmlSecondary(" (" + G.getNumberFormat().format(silver2DeskPrice) + " تومان)")));
                        break;
                    case 2:
                        deskPriceBox.setText(Html.fromHtml("\u0627\u0641\u0632\u0648\u062f\u0646 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0646\u0642\u0631\u0647\u200c\u0627\u06cc \u06cc\u06a9\u0633\u0627\u0644\u0647 \u0646\u0633\u062e\u0647 \u0648\u06cc\u0646\u062f\u0648\u0632" + AppUtils.htmlSecondary(" (" + G.getNumberFormat().format(silverDeskPrice) + " تومان)")));
                        break;
                }
            }
        }
    }


    /**
     * Rebuilds the feature rows by splitting the plan's string resource on "#" into trimmed lines,
     * one inflated row each. VIP also hides the duration card.
     */
    void updateDescription() {
        LinearLayout lytDesc = (LinearLayout) findViewById(R.id.lytDesc);
        lytDesc.removeAllViews();
        // Throws on a null planType, so callers set it first, as onCreate and onResume do.
        switch (planType) {
            case "silver": {
                String[] array = getString(R.string.silver_subscribe_desc).split("#");
                for (String s : array) {
                    View v = getLayoutInflater().inflate(R.layout.single_subscribe_desc, null);
                    TextView textView = v.findViewById(R.id.txt);
                    textView.setText(s.trim());
                    lytDesc.addView(v);
                }
                cardSelectTime.setVisibility(View.VISIBLE);
            }
            break;
            case "gold": {
                String[] array = getString(R.string.gold_subscribe_desc).split("#");
                for (String s : array) {
                    View v = getLayoutInflater().inflate(R.layout.single_subscribe_desc, null);
                    TextView textView = v.findViewById(R.id.txt);
                    textView.setText(s.trim());
                    lytDesc.addView(v);
                }
                cardSelectTime.setVisibility(View.VISIBLE);
            }
            break;
            case "vip": {
                String[] array = getString(R.string.vip_subscribe_desc).split("#");
                for (String s : array) {
                    View v = getLayoutInflater().inflate(R.layout.single_subscribe_desc, null);
                    TextView textView = v.findViewById(R.id.txt);
                    textView.setText(s.trim());
                    lytDesc.addView(v);
                }
                cardSelectTime.setVisibility(View.GONE);
            }
        }

        // Styling runs after all rows are added, so it reaches each new row.
        AppUtils.applyStyle(lytDesc);
    }

    /**
     * Click wrapper for the card-to-card link; it does nothing until prices provide card2Card.
     */
    private void showCard2CardDialog(View view) {
        showCard2CardInfo();
    }

    /**
     * Click wrapper for the referral link; the dialog itself checks the network.
     */
    private void showMoarefDialog(View view) {
        showMoarefCodeDialog();
    }

    /**
     * Copies only the card number, which is the part before "&", and confirms with a toast.
     */
    private void copyCardNumber(String carNumber, View view) {
        AppUtils.copyToClipboard(this, carNumber);
        AppUtils.showToast(getString(R.string.copied));
    }

    /**
     * Runs when the card-details text itself is tapped, and does the same as the copy button.
     */
    private void copyCardNumberAndClose(String carNumber, View view) {
        getActivity();
        AppUtils.copyToClipboard(this, carNumber);
        AppUtils.showToast(getString(R.string.copied));
    }
}
