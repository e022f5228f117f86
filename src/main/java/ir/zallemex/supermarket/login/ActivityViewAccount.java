/*
 * Shows the signed-in user's profile and subscription state, reloading it from the server on every
 * resume and on pull-to-refresh. loadAccount posts a readMyAccount action with the stored
 * credentials. onAccountLoaded rebuilds the profile rows, records the tier in AccountMode, then
 * appends rows and buttons for gold, silver, employee or no subscription. showAccountMenu reads
 * AccountMode when it opens, so the menu's items follow the most recent successful load. Logout
 * goes through a confirmation dialog and then closes the screen.
 */
package ir.zallemex.supermarket.login;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.c_2;
import com.android.volley.n.n;

import d.f.a.e.a;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.buy.ActivityActivationNew;
import ir.zallemex.supermarket.marketer.ActivityMarketerList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.AccountMode;
import tools.BaseActivity;
import tools.my_selector.SelectorHelper;
import tools.AppUtils;
import tools.DialogUtils;

public class ActivityViewAccount extends BaseActivity {
    /**
     * Kept across loads so that overlapping loads reuse one dialog; the success, error and
     * parse-failure paths all dismiss it.
     */
    Dialog progressDialog;
    String userName;
    LinearLayout contentLayout;

    CircleImageView avatarView;
    /**
     * Reassigned by buildProfileViews on every load; onAccountLoaded writes into whichever set was
     * built last.
     */
    TextView shopNameView, emailView, phoneView, userNameView;
    SwipeRefreshLayout swipeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        // Read once at creation; the request parameters and the user name row both use this copy
        // for the life of the screen.
        userName = UserSession.getUserName();
        pageTitle = getString(R.string.view_profile);

        contentLayout = findViewById(R.id.lytAll);
        swipeRefresh = findViewById(R.id.swipe);

        contentLayout.setPadding(0, 20, 0, 0);

        // The top-right control opens the account menu via onMoreClick.
        findViewById(R.id.txtRight).setOnClickListener(this::onMoreClick);

        SelectorHelper.init();

        // Pull-to-refresh and onResume share loadAccount, so both reload the same way.
        swipeRefresh.setOnRefreshListener(this::onRefresh);

        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first start right after onCreate and on every return from another screen, such
        // as the edit or purchase screens, so changes made there show up here.
        loadAccount();
    }

    private void onRefresh() {
        loadAccount();
    }

    /**
     * Opens the confirmation dialog and dismisses the object that showAccountMenu passed in, so
     * the confirmation is not shown on top of the menu.
     */
    private void onLogoutClick(a bottomSheetDialog, View view) {
        showLogoutDialog();
        bottomSheetDialog.dismiss();
    }

    /**
     * Appends items in this order: edit, subscribe, manage workers (gold only), sales cooperation
     * (gold or silver), log out. For example, a silver account gets four items and a gold account
     * gets five. The tier flags come from AccountMode as last set by onAccountLoaded.
     */
    void showAccountMenu() {
        a bottomSheetDialog = new a(this);
        View bottomSheet = getLayoutInflater().inflate(R.layout.empty_bottom_sheet, null);

        CircleImageView img = bottomSheet.findViewById(R.id.imgFab);

        TextView txtFab = bottomSheet.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.user));

        getActivityContext();
        UserSession.loadAvatar(this, img, false);

        LinearLayout lytAll = bottomSheet.findViewById(R.id.lytAll);

        getActivityContext();
        View editProfile = AppUtils.addMenuItem(this, lytAll, getString(R.string.edit_account_user), getString(R.string.ic_edit));
        getActivityContext();
        View subscribe = AppUtils.addMenuItem(this, lytAll, getString(R.string.buy_subscribe), getString(R.string.diamond));

        // Shares its handler with the floating button, so employees are blocked the same way from
        // both.
        editProfile.setOnClickListener(this::onEditFabClick);

        if (AccountMode.isGold()) {
            getActivityContext();
            View manageMarketer = AppUtils.addMenuItem(this, lytAll, getString(R.string.manage_workers), getString(R.string.ic_peoples));
            manageMarketer.setOnClickListener(this::openMarketers);
        }

        if (AccountMode.isGold() || AccountMode.isSilver()) {
            getActivityContext();
            View invent = AppUtils.addMenuItem(this, lytAll, getString(R.string.sales_cooperation), getString(R.string.ic_percent));
            invent.setOnClickListener(this::openSalesCooperation);
        }

        getActivityContext();
        View contact = AppUtils.addMenuItem(this, lytAll, getString(R.string.log_out), getString(R.string.logout));
        contact.setOnClickListener(view -> onLogoutClick(bottomSheetDialog, view));

        subscribe.setOnClickListener(this::onActivationClick);

        AppUtils.showBottomSheet(bottomSheetDialog, bottomSheet);

        AppUtils.applyFont((ViewGroup) bottomSheet);
    }

    private void onActivationClick(View view) {
        getActivityContext();
        startActivity(new Intent(this, ActivityActivationNew.class));
    }

    private void openSalesCooperation(View view) {
        getActivityContext();
        startActivity(new Intent(this, ActivitySalesCooperation.class));
    }

    private void openMarketers(View view) {
        startActivity(new Intent(this, ActivityMarketerList.class));
    }

    /**
     * Builds a titleless popup with a transparent background and a custom animation, fills it with
     * the logout text, and wires Yes and No.
     */
    public void showLogoutDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        Dialog popupDialog = new Dialog(this);
        popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View popupView = layoutInflater.inflate(R.layout.popup, null);

        popupDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        popupDialog.setContentView(popupView);
        popupDialog.setCanceledOnTouchOutside(true);

        // Android can throw a window token error if a dialog is shown while its activity is
        // finishing, so showing is skipped then; the views below are still filled, which has no
        // visible effect.
        if (!isFinishing())
            popupDialog.show();

        TextView title = popupView.findViewById(R.id.txtTitle);
        TextView txtDesc = popupView.findViewById(R.id.txtDesc);

        title.setText(R.string.log_out);
        txtDesc.setText(R.string.are_you_sure_want_to_log_out);

        TextView txtNo = popupView.findViewById(R.id.txtNo);
        TextView txtYes = popupView.findViewById(R.id.txtYes);

        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        // Yes goes to confirmLogout, which also dismisses the popup; No only dismisses it.
        popupView.findViewById(R.id.txtYes).setOnClickListener(view -> confirmLogout(popupDialog, view));
        popupView.findViewById(R.id.txtNo).setOnClickListener(view -> popupDialog.dismiss());

        AppUtils.applyFont((ViewGroup) popupView);
    }

    /**
     * Empties contentLayout, then inflates the avatar, shop name, user name, phone and email rows
     * in that order and reassigns the view fields. Because it starts with removeAllViews, repeated
     * loads replace the rows instead of duplicating them. The subscription rows that
     * onAccountLoaded adds come after these.
     */
    void buildProfileViews() {
        contentLayout.removeAllViews();

        View circleImage = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        avatarView = circleImage.findViewById(R.id.img);

        TextView userIcon = circleImage.findViewById(R.id.txtImg);
        userIcon.setText(getText(R.string.user));

        contentLayout.addView(circleImage);

        UserSession.loadAvatar(this, avatarView, true);

        View shopName = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        shopNameView = shopName.findViewById(R.id.edt);
        shopNameView.setTextIsSelectable(false);

        TextView txtDesc = shopName.findViewById(R.id.txtDesc);
        txtDesc.setText(getString(R.string.shop_name));
        contentLayout.addView(shopName);

        View viewUserName = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        userNameView = viewUserName.findViewById(R.id.edt);
        userNameView.setTextIsSelectable(false);
        userNameView.setTag("en");

        TextView txtUserName = viewUserName.findViewById(R.id.txtDesc);
        txtUserName.setText(getString(R.string.user_name));
        contentLayout.addView(viewUserName);

        View viewPhone = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        phoneView = viewPhone.findViewById(R.id.edt);
        phoneView.setTextIsSelectable(false);

        TextView txtPhone = viewPhone.findViewById(R.id.txtDesc);
        txtPhone.setText(getString(R.string.phone_number));
        contentLayout.addView(viewPhone);

        View viewEmail = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        emailView = viewEmail.findViewById(R.id.edt);
        emailView.setTextIsSelectable(false);

        TextView txtEmail = viewEmail.findViewById(R.id.txtDesc);
        txtEmail.setText(getString(R.string.email));
        contentLayout.addView(viewEmail);

        // The floating button lives in the activity layout, not in contentLayout, so it survives
        // removeAllViews; its label and listener are simply set again on each build.
        TextView fabText = findViewById(R.id.txtFab);
        fabText.setText(getText(R.string.ic_edit));

        findViewById(R.id.fab).setOnClickListener(this::onEditFabClick);

        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }
    /**
     * Success callback for loadAccount: stops the refresh spinner, rebuilds the rows, parses the
     * JSON, updates the session and AccountMode, fills the rows, then adds the tier-specific rows.
     */
    private void onAccountLoaded(String string) {
        Log.i("safasfasfa", "string = " + string);
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);

        // Rebuilt before parsing, so a malformed response leaves empty rows rather than values
        // left over from the previous load.
        buildProfileViews();

        AppUtils.dismissDialog(progressDialog);

        try {
            JSONObject res = new JSONObject(string);

            String name = AppUtils.getJsonString(res, "name");
            String email = AppUtils.getJsonString(res, "email");
            String mobilePhone = AppUtils.getJsonString(res, "mobile");
            String lastPaymentId = AppUtils.getJsonString(res, "sku");
            String shopCode = AppUtils.getJsonString(res, "shop_code");
            int dayEndLocal = AppUtils.getJsonInt(res, "day_end_local");
            int dayEndServer = AppUtils.getJsonInt(res, "day_end_server");
            int dayEndMarketer = AppUtils.getJsonInt(res, "day_end_marketer");

            UserSession.setShopCode(shopCode);

            // Store the subscription tier reported by the server
            if (dayEndServer > 0)
                AccountMode.setGoldActive();
            else {
                // Gold takes precedence. With day_end_server at 30 and day_end_local at 12, only
                // the gold flag is set and the silver flags keep their earlier values. The silver
                // flags are recomputed only when the server count is zero or negative.
                AccountMode.setGoldInactive();

                if (dayEndLocal > 0)
                    AccountMode.setSilverActive();
                else
                    AccountMode.setSilverInactive();
            }

            // A single subscription row, filled by whichever branch below runs; the
            // no-subscription branch never adds it.
            View actionView = getLayoutInflater().inflate(R.layout.custom_text_view, null);

            final TextView textView = actionView.findViewById(R.id.edt);
            textView.setTextIsSelectable(false);

            TextView textDesc = actionView.findViewById(R.id.txtDesc);

            TextView txtIcon = actionView.findViewById(R.id.txtIcon);
            txtIcon.setVisibility(View.VISIBLE);
            txtIcon.setText(getText(R.string.diamond));
            txtIcon.setAlpha(1);

            // The user name comes from the session, not from the response; the other three values
            // come from the JSON.
            userNameView.setText(userName);
            emailView.setText(email);
            shopNameView.setText(name);
            phoneView.setText(mobilePhone);

            View lytIcon;
            // Branches are tried in order: server days, then local days, then marketer days, then
            // none. The first positive count wins. For example, server 0, local 12 and marketer 5
            // picks the silver branch, so the employee branch is not reached.
            if (dayEndServer > 0) {
                txtIcon.setTextColor(ContextCompat.getColor(this, R.color.colorAttention));
                txtIcon.setOnClickListener(this::showGoldInfo);

                textDesc.setText(getString(R.string.gold_subscribe));

                // When the sku matches the unlimited-gold resource, the row shows the unlimited
                // wording and no extend button is added.
                if (lastPaymentId.equals(getString(R.string.sku_gold_unlimite))) {
                    textView.setText(Html.fromHtml(getString(R.string.active_until) + " " + AppUtils.styleText(getString(R.string.unlimited), true, true) + " " + getString(R.string.after_dayes)));
                    AccountMode.setGoldUnlimited();

                    contentLayout.addView(actionView);
                } else {
                    AccountMode.setGoldLimited();

                    // With dayEndServer at 30, the row reads active_until, then 30 styled and
                    // formatted through getNumberFormat, then after_dayes, all rendered as HTML.
                    textView.setText(Html.fromHtml(getString(R.string.active_until) + " " + AppUtils.styleText(G.getNumberFormat().format(dayEndServer), true, true) + " " + getString(R.string.after_dayes)));
                    contentLayout.addView(actionView);

                    lytIcon = getLayoutInflater().inflate(R.layout.button_buy, null);

                    TextView txt = lytIcon.findViewById(R.id.txtTitle);
                    txt.setText(R.string.extended_gold_subscribe);

                    contentLayout.addView(lytIcon);
                    lytIcon.setOnClickListener(this::onExtendGoldClick);
                }

                // The manage-workers button is added for every gold account, limited or unlimited,
                // after the row and any extend button.
                lytIcon = getLayoutInflater().inflate(R.layout.button_buy, null);

                TextView txt = lytIcon.findViewById(R.id.txtTitle);
                TextView txtIc = lytIcon.findViewById(R.id.txtIcon);
                txtIc.setText(getText(R.string.ic_peoples));

                txt.setText(R.string.manage_workers);

                contentLayout.addView(lytIcon);
                lytIcon.setOnClickListener(this::openMarketersFromPage);

            } else if (dayEndLocal > 0) {
                txtIcon.setOnClickListener(this::showSilverInfo);
                txtIcon.setTextColor(ContextCompat.getColor(this, R.color.silver));
                textDesc.setText(getString(R.string.silver_subscribe));

                // Same pattern as gold: the unlimited sku shows the unlimited wording, and any
                // other sku shows the local day count, for example 12.
                if (lastPaymentId.equals(getString(R.string.sku_silver_unlimite))) {
                    textView.setText(Html.fromHtml(getString(R.string.active_until) + " " + AppUtils.styleText(getString(R.string.unlimited), true, true) + " " + getString(R.string.after_dayes)));
                    AccountMode.setSilverUnlimited();
                } else {
                    AccountMode.setSilverLimited();
                    textView.setText(Html.fromHtml(getString(R.string.active_until) + " " + AppUtils.styleText(G.getNumberFormat().format(dayEndLocal), true, true) + " " + getString(R.string.after_dayes)));
                }

                // Unlike gold, silver always gets the extend-or-change button, whether the
                // subscription is limited or unlimited.
                contentLayout.addView(actionView);

                lytIcon = getLayoutInflater().inflate(R.layout.button_buy, null);

                TextView txt = lytIcon.findViewById(R.id.txtTitle);
                txt.setText(R.string.extended_or_change_subscribe);

                contentLayout.addView(lytIcon);
                lytIcon.setOnClickListener(this::onExtendSilverClick);

            } else if (dayEndMarketer > 0) {
                ((View) emailView.getParent()).setVisibility(View.GONE);
                ((View) phoneView.getParent()).setVisibility(View.GONE);

                // The email and phone rows were hidden just above through their parent rows, and
                // the shop name here comes from the session rather than from the server's name
                // field.
                shopNameView.setText(UserSession.getShopName());

                textDesc.setText(getString(R.string.employee));
                txtIcon.setOnClickListener(this::showEmployeeInfo);

                textView.setText(Html.fromHtml(getString(R.string.active_until) + " " + AppUtils.styleText(G.getNumberFormat().format(dayEndMarketer), true, true) + " " + getString(R.string.after_dayes)));

                // The only place the employee flag is set; confirmLogout and onEditFabClick read
                // it.
                UserSession.setEmployee(true);
                contentLayout.addView(actionView);

                // Changing the icon after the row is added still shows, because the added row
                // contains this same view.
                txtIcon.setText(getString(R.string.ic_peoples));

            } else {
                // With no tier, the only addition is a buy button with its layout's default title;
                // the AccountMode gold and silver flags were already cleared above.
                View lytBuy = getLayoutInflater().inflate(R.layout.button_buy, null);
                contentLayout.addView(lytBuy);
                AppUtils.applyFont((ViewGroup) lytBuy);
                lytBuy.setOnClickListener(this::onSubscribeFreeClick);
            }

            // Uses the same gold-or-silver condition as the sales cooperation item in
            // showAccountMenu.
            if (dayEndServer > 0 || dayEndLocal > 0) {
                lytIcon = getLayoutInflater().inflate(R.layout.button_invent, null);

                TextView txt = lytIcon.findViewById(R.id.txtTitle);
                txt.setText(getString(R.string.sales_cooperation));

                contentLayout.addView(lytIcon);
                lytIcon.setOnClickListener(this::onSalesCooperationClick);
            }

            AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
        } catch (JSONException e) {
            // On a parse failure, the rows stay empty from buildProfileViews and a server error
            // toast is shown; the repeated dismiss is harmless after the earlier one.
            e.printStackTrace();
            AppUtils.showToast(getString(R.string.server_error));
            AppUtils.dismissDialog(progressDialog);
        }
    }

    /**
     * Error callback: does the same spinner and dialog cleanup as the success path, then hands the
     * error to AppUtils.
     */
    private void onAccountError(VolleyError volleyError) {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        AppUtils.dismissDialog(progressDialog);
        AppUtils.handleVolleyError(volleyError);
    }

    /**
     * Fetches the account. When offline, it stops the spinner, shows a toast and returns before
     * any dialog or request is created.
     */
    private void loadAccount() {
        if (!AppUtils.isOnline()) {
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);

            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        // onResume and pull-to-refresh can overlap, so a new progress dialog is made only when
        // none is currently showing.
        if (progressDialog == null || !progressDialog.isShowing())
            progressDialog = AppUtils.showProgressDialog(this);

        // Success goes to onAccountLoaded and failure goes to onAccountError.
        Request<String> request = new n(Request.Method.POST, "https://www.supermarket-app.example/app/supermarket/login/action.php", this::onAccountLoaded, this::onAccountError) {
            @Override
            protected Map<String, String> q() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "readMyAccount");

                // Java string concatenation turns a null session value into the text "null", so a
                // missing user name or password is sent as that literal.
                params.put("userName", "" + userName);
                params.put("password", "" + UserSession.getPassword());
                return params;
            }
        };

        request.L(new c_2(35000, 1, 1.0F));
        G.getInstance().addToRequestQueue(request, "");
    }

    /**
     * For an employee account, the stored data for the current user name is cleared and the cached
     * session is dropped before the general logout. The screen then closes without starting
     * another one.
     */
    private void confirmLogout(Dialog popupDialog, View view) {
        if (UserSession.isEmployee()) {
            G.clearUserData(UserSession.getUserName());
            G.sessionCache = null;
        }

        UserSession.logOut();
        popupDialog.dismiss();

        finish();
    }

    /**
     * Employees get a no-permission toast instead of the edit screen; both the floating button and
     * the menu's edit item come here.
     */
    private void onEditFabClick(View view) {
        if (UserSession.isEmployee()) {
            AppUtils.showToastRes(R.string.no_permission);
            return;
        }

        getActivityContext();
        startActivity(new Intent(ActivityViewAccount.this, ActivityEditMyAccount.class));
    }

    /**
     * Checks connectivity before opening the sales cooperation screen.
     */
    private void onSalesCooperationClick(View view) {
        if (!AppUtils.isOnline()) {
            AppUtils.showToast(getString(R.string.noInternet));
            return;
        }

        getActivityContext();
        startActivity(new Intent(ActivityViewAccount.this, ActivitySalesCooperation.class));
    }

    private void onMoreClick(View view) {
        showAccountMenu();
    }

    /**
     * Shows a static explanation dialog for the silver tier; showGoldInfo and showEmployeeInfo do
     * the same for their tiers.
     */
    private void showSilverInfo(View view) {
        DialogUtils.showInfoDialog(this, getString(R.string.silver_subscribe), getString(R.string.what_is_silver_version));
    }

    /**
     * Extend, subscribe and the menu's subscribe item all open the same activation screen.
     */
    private void onExtendSilverClick(View view) {
        getActivityContext();
        startActivity(new Intent(this, ActivityActivationNew.class));
    }

    private void showEmployeeInfo(View view) {
        DialogUtils.showInfoDialog(this, getString(R.string.employee), getString(R.string.what_is_employee_version));
    }

    private void onSubscribeFreeClick(View view) {
        getActivityContext();
        startActivity(new Intent(this, ActivityActivationNew.class));
    }

    private void showGoldInfo(View view) {
        DialogUtils.showInfoDialog(this, getString(R.string.gold_subscribe), getString(R.string.what_is_gold_version));
    }

    private void onExtendGoldClick(View view) {
        getActivityContext();
        startActivity(new Intent(this, ActivityActivationNew.class));
    }


    /**
     * Same target as the menu's openMarketers; this one is wired to the manage-workers button on
     * the gold page.
     */
    private void openMarketersFromPage(View view) {
        startActivity(new Intent(this, ActivityMarketerList.class));
    }

}
