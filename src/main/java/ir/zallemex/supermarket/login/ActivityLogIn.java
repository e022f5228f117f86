/*
 * Drives the login screen: it posts the entered username and password, with device and app-version
 * data, to the server through the shared Volley queue, then turns the JSON reply into session
 * state before opening the main screen. The login button's click listener is removed while a
 * request is outstanding and put back by most reply cases and by the network-error handler, so a
 * second tap cannot send a duplicate request. On a normal or marketer login the handler writes
 * credentials and shop details into UserSession, selects the per-user database through
 * G.switchDatabase and clears G.cachedShop. A separate password-reset path checks the username
 * locally, posts a reset action to the same endpoint, and reports the result in a dialog or toast.
 */
package ir.zallemex.supermarket.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tools.AccountMode;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DialogUtils;
import tools.PermissionDialog;
import tools.AppUtils;

/**
 * The activity is also the click listener for its three tappable views, so this same instance is
 * what the handlers reattach to the login button.
 */
public class ActivityLogIn extends BaseActivity implements View.OnClickListener {

    /**
     * attemptLogin returns immediately while this is true; the response handler, its exception
     * path and onLoginError all reset it to false.
     */
    boolean loginInProgress = false;

    TextView userNameField;
    TextView passwordField;
    TextView loginButton;
    Dialog loadingDialog;
    /**
     * Set to true in onCreate and cleared on the first reply that fails to parse, so each activity
     * instance retries the login automatically at most once.
     */
    boolean retryOnError;

    /**
     * Loading dialog for the password-reset request, kept apart from loadingDialog so each request
     * dismisses only its own dialog.
     */
    Dialog resetDialog;

    /**
     * Called by Volley with the raw reply; userName and password are the trimmed values captured
     * when the request was built, not re-read from the fields. The reply's "massage" field selects
     * the outcome.
     */
    private void handleLoginResponse(String userName, String password, String string) {
        loginInProgress = false;
        // Reattaching here, before parsing, makes the button usable again whatever the reply turns
        // out to be.
        loginButton.setOnClickListener(this);
        String so;
        try {
            Log.i("safasfasfa", "string = " + string);
            // A parse failure here or in any getString below jumps to the catch block, which may
            // retry once.
            JSONObject re1 = new JSONObject(string);
            so = re1.getString("massage");

            switch (so) {
                case "app_version_old": {
                    AppUtils.dismissDialog(loadingDialog);
                    hideProgress();
                    DialogUtils.showMessageDialog(this, getString(R.string.app_vertion_old), getString(R.string.app_vertion_old_desc));
                }
                loginButton.setOnClickListener(this);
                break;
                case "log_as_marketer": {
                    // Both shop fields are read before any session state changes, so a reply
                    // missing either one leaves the session untouched and goes to the catch block.
                    String shopCode = re1.getString("shop_code");
                    String shopName = re1.getString("shop_name");
                    AppUtils.dismissDialog(loadingDialog);
                    // A marketer session stores the same credentials and shop details as a normal
                    // login but with the marketer flag set. It skips the sync, cache, settings and
                    // counter resets that a normal login performs.
                    UserSession.setMarketer(true);
                    UserSession.setCurrentUser(userName);
                    UserSession.setPassword(password);
                    UserSession.setShopCode(shopCode);
                    UserSession.setShopName(shopName);
                    PermissionDialog.refresh();
                    loginButton.setOnClickListener(this);
                    AccountMode.startMain(true, this);
                    G.cachedShop = null;
                    G.switchDatabase(userName);
                }
                break;
                case "logInSuccessful": {
                    // When other accounts are already stored, three or more closes the screen and
                    // an already-saved username stops here. Otherwise the active account is stored
                    // before the new one replaces it; for example, with two stored accounts and a
                    // new name "bob", the active account is saved and the login continues.
                    if (UserSession.hasAccounts()) {
                        if (UserSession.getAccountCount() >= 3) {
                            AppUtils.showToast(R.string.max_account_login);
                            finish();
                            return;
                        } else if (UserSession.isAccountSaved(userName)) {
                            return;
                        }
                        UserSession.storeAccount(UserSession.getActiveAccount());
                    }

                    // Chooses the per-user database. If the default database file exists and no
                    // username is recorded, the file is adopted for this user; if a different user
                    // is recorded, the database is switched. With no file at all it is always
                    // switched.
                    if (new File(G.dataPath + "DB/db.sqlite").exists()) {
                        String lastUser = UserSession.getUserName();
                        if (lastUser.length() == 0) {
                            UserSession.setUserName(userName);
                        } else {
                            if (!userName.equals(lastUser)) {
                                G.switchDatabase(userName);
                            }
                        }
                    } else {
                        G.switchDatabase(userName);
                    }
                    // Clears the cached shop so no value from before this login remains.
                    G.cachedShop = null;

                    String shopCode = re1.getString("shop_code");
                    String shopName = re1.getString("shop_name");
                    UserSession.setCurrentUser(userName);
                    UserSession.setPassword(password);
                    // An empty shop code in the reply keeps whatever code is already stored, while
                    // the shop name is always overwritten.
                    if (shopCode.length() > 0) {
                        UserSession.setShopCode(shopCode);
                    }
                    UserSession.setShopName(shopName);
                    PermissionDialog.refresh();
                    UserSession.setMarketer(false);
                    AppUtils.dismissDialog(loadingDialog);
                    // The four AccountMode resets run after the new credentials are stored and
                    // before startMain opens the main screen.
                    AccountMode.resetSync();
                    AccountMode.resetCache();
                    AccountMode.resetSettings();
                    AccountMode.resetCounters();
                    AccountMode.startMain(true, this);
                }
                break;
                case "errorInServer":
                    AppUtils.dismissDialog(loadingDialog);
                    AppUtils.showToastMessage(getString(R.string.error_server_try_again));
                    loginButton.setOnClickListener(this);
                    break;
                case "ailed to connect to MySQL":
                    AppUtils.dismissDialog(loadingDialog);
                    AppUtils.showToastMessage(getString(R.string.server_error));
                    loginButton.setOnClickListener(this);
                    break;
                case "logInError":
                    AppUtils.dismissDialog(loadingDialog);
                    AppUtils.showToast(R.string.user_name_or_pass_incorect);
                    loginButton.setOnClickListener(this);
                    break;
                case "login_to_many": {
                    AppUtils.dismissDialog(loadingDialog);
                    // The dialog body is the server-supplied massage_to_show text.
                    String msg = AppUtils.getJsonString(re1, "massage_to_show");
                    hideProgress();
                    DialogUtils.showMessageDialog(this, getString(R.string.login_error), msg);
                }
                loginButton.setOnClickListener(this);

                break;

            }
        } catch (Exception e) {
            loginInProgress = false;
            AppUtils.logException(AppUtils.getCallerName(), e);
            AppUtils.dismissDialog(loadingDialog);
            // retry the login once before giving up
            if (retryOnError) {
                retryOnError = false;
                attemptLogin();
            } else {
                AppUtils.showToastMessage(getString(R.string.error_server_try_again));
            }
        }

    }

    /**
     * Network-level failure reported by Volley after its own retry; AppUtils reports it and the
     * button is reattached for another attempt.
     */
    private void onLoginError(VolleyError volleyError) {
        loginInProgress = false;
        AppUtils.dismissDialog(loadingDialog);
        AppUtils.handleVolleyError(volleyError);
        loginButton.setOnClickListener(this);
    }

    /**
     * The dialog is dismissed before parsing so it closes even when the reply is malformed; parse
     * errors are only logged.
     */
    private void handleResetResponse(String response) {
        try {
            AppUtils.dismissDialog(resetDialog);

            JSONObject object = new JSONObject(response);
            String result = object.getString("result");
            String msg = AppUtils.getJsonString(object, "message");

            switch (result) {
                case "email_sent":
                    // Server messages of two characters or fewer count as absent. For email_sent
                    // that means nothing is shown, while the other cases fall back to a localized
                    // toast.
                    if (msg.length() > 2) {
                        DialogUtils.showMessageDialog(this, getString(R.string.email_sent), msg);
                    }
                    break;
                case "email_not_found":
                    if (msg.length() > 2) {
                        DialogUtils.showMessageDialog(this, getString(R.string.email_not_found), msg);
                    } else {
                        AppUtils.showToast(R.string.email_not_found);
                    }
                    break;
                case "user_not_found":
                    AppUtils.showToast(R.string.user_name_incorect);
                    break;
                case "error":
                    AppUtils.showToastMessage(getString(R.string.server_error));
                    break;
                case "pass_send":
                    if (msg.length() > 2) {
                        DialogUtils.showMessageDialog(this, getString(R.string.email_sent), msg);
                    } else {
                        AppUtils.showToast(R.string.your_password_send_to_your_email);
                    }
                    break;

            }
        } catch (Exception e) {
            AppUtils.logException(AppUtils.getCallerName(), e);
        }
    }

    private void onResetError(VolleyError error) {
        AppUtils.dismissDialog(resetDialog);
        AppUtils.handleVolleyError(error);
        loginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.btnLogIn:
                // If AppUtils reports permissions missing, nothing more happens here; a later
                // grant with request code 1 starts the login from onRequestPermissionsResult.
                if (!AppUtils.checkPermissions(this)) {
                    return;
                }
                attemptLogin();
                break;
            case R.id.lytSignIn: {

                // Opening sign-up finishes this activity, so back navigation from there does not
                // return to login.
                Intent intent = new Intent(this, ActivitySignIn.class);
                startActivity(intent);
                finish();
            }
            break;
            case R.id.lytForgate:
                attemptResetPassword();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_in);
        title = getString(R.string.login);
        loginButton = (TextView) findViewById(R.id.btnLogIn);
        findViewById(R.id.btnLogIn).setOnClickListener(this);
        findViewById(R.id.lytForgate).setOnClickListener(this);
        findViewById(R.id.lytSignIn).setOnClickListener(this);

        // With exactly three stored accounts the screen closes before the input fields are set up.
        if (UserSession.getAccountCount() == 3) {
            AppUtils.showToast(R.string.max_account_login);
            finish();
            return;
        }

        String userName = getString(R.string.user_name);
        View userNameView = findViewById(R.id.edtUserName);
        // Both inputs are compound views; the editable text and its caption are found by the same
        // inner ids inside each container.
        userNameField = (TextView) userNameView.findViewById(R.id.edt);
        userNameField.setSingleLine(true);
        userNameField.requestFocus();
        userNameField.setTag("en");
        TextView userNameDesc = (TextView) userNameView.findViewById(R.id.txtDesc);
        userNameField.setHint(userName);
        userNameDesc.setText(userName);
        ChangeTracker userNameTracker = new ChangeTracker();
        hideProgress();
        userNameTracker.attach(this, userNameView);

        String password = getString(R.string.password);
        View passwordView = findViewById(R.id.edtPassword);
        passwordField = (TextView) passwordView.findViewById(R.id.edt);
        passwordField.setSingleLine(true);
        passwordField.setTag("en");
        TextView passwordDesc = (TextView) passwordView.findViewById(R.id.txtDesc);
        passwordField.setHint(password);
        passwordDesc.setText(password);
        ChangeTracker passwordTracker = new ChangeTracker();
        hideProgress();
        passwordTracker.attach(this, passwordView);

        retryOnError = true;
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 with a first result of 0, PackageManager.PERMISSION_GRANTED, resumes the
        // login that was waiting on permissions.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == 0) {
            attemptLogin();
        }
    }

    /**
     * Reached from the login button, the permission callback and the one-shot retry; all three
     * pass through the same checks before posting.
     */
    void attemptLogin() {
        if (loginInProgress) {
            return;
        }
        final String userName = userNameField.getText().toString().trim();
        final String password = passwordField.getText().toString().trim();

        // A username already stored as an account is refused before any network call.
        if(UserSession.isAccountSaved(userName)){
            AppUtils.showToast(R.string.loged_befor);
            return;
        }

        AnimationUtils.loadAnimation(this, R.anim.shake);
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(R.string.conection_error);
            loginButton.setOnClickListener(this);
            return;
        }
        // Removing the listener while the request is in flight blocks duplicate submissions; the
        // reply and error handlers reattach it.
        loginButton.setOnClickListener(null);
        loadingDialog = AppUtils.showLoadingDialog(this);
        String url = "https://www.storeapp.example/app/supermarket/login/action.php";
        // Volley method 1 is POST, so getParams below becomes the form body; the lambdas carry the
        // captured userName and password into handleLoginResponse.
        final Request<String> request = new StringRequest(1, url, response -> handleLoginResponse(userName, password, response), volleyError -> onLoginError(volleyError)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "logIn");
                params.put("imei", AppUtils.getDeviceId());
                params.put("userName", "" + userName);
                params.put("pass", "" + password);
                params.put("version", "" + G.appVersion);
                return params;
            }
        };
        // A 35,000 ms timeout with one retry; with a backoff multiplier of 1.0 the retry's timeout
        // grows to 70,000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        G.getRequestQueue().addToRequestQueue(request, "");
    }

    void attemptResetPassword() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        // Unlike the login path the username is not trimmed, so a trailing space fails the pattern
        // check below.
        final String user_name = userNameField.getText().toString();
        // Checks run in order: empty, allowed characters, then length. For example, "ab_1" passes
        // the character pattern but fails the five-character minimum, while "john doe" fails on
        // the space.
        if (user_name.length() < 1) {
            AppUtils.showToast(R.string.user_name_empty);
            userNameField.startAnimation(shake);
        } else if (!user_name.matches("[a-zA-Z0-9_]+")) {
            userNameField.startAnimation(shake);
            AppUtils.showToast(R.string.user_name_must_contain_eng_and_num);
        } else if (user_name.length() < 5) {
            AppUtils.showToast(R.string.user_name_atlest_5_char);
            userNameField.startAnimation(shake);
        } else {
            hideProgress();
            resetDialog = AppUtils.showLoadingDialog(this);
            String urlJsonObj = "https://www.storeapp.example/app/supermarket/login/action.php";
            final Request<String> request = new StringRequest(1, urlJsonObj, response -> handleResetResponse(response), volleyError -> onResetError(volleyError)) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("charset", "utf-8");
                    params.put("action", "resetPasword");
                    // Only the username is sent; the reply's result field drives
                    // handleResetResponse.
                    params.put("userName", user_name + "");
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
            G.getRequestQueue().addToRequestQueue(request, "");
        }
    }

}
