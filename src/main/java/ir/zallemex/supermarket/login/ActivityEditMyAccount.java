/*
 * Loads the signed-in user's profile from a remote service, lets the user change it and posts it
 * back, using Volley string requests to one endpoint. onCreate builds the form at runtime and
 * calls fetchAccount with the session credentials. onAccountLoaded fills the fields and only then
 * gives the save button its listener. saveAccount validates the form and detaches that listener
 * while the edit request is pending. handleEditResponse either updates the session and closes the
 * screen, or reattaches the listener. A photo from the camera or the gallery is cropped square by
 * UCrop and held for upload.
 */
package ir.zallemex.supermarket.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.GalleryUtil;

public class ActivityEditMyAccount extends BaseActivity implements View.OnClickListener {


    TextView txtName;
    TextView userName;
    TextView password;
    TextView etvEmail;
    TextView etvMobile;
    /**
     * Stays null until a crop succeeds. When it is set, it is sent with the edit request and
     * written locally after a successful save.
     */
    Bitmap selectedBmp;
    /**
     * Taken from the session, not from the disabled field. The user name checks and the edit
     * request both use this value.
     */
    String loginUserName;

    View saveView;
    /**
     * Both requests post here; the "action" parameter chooses between reading and editing the
     * account.
     */
    String serverUrl = "https://www.supermarket-service.example/app/supermarket/login/action.php";
    CircleImageView img;

    LinearLayout layoutAll;
    /**
     * Attached to the shop name, password, phone and email rows, but not to the read-only user
     * name row.
     */
    ChangeTracker styler;

    /**
     * Shown only while the account is being fetched. Saving uses no dialog.
     */
    Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_inventory);

        pageTitle = getString(R.string.profile_edit);

        saveView = findViewById(R.id.fab);
        // img is reassigned below to the inflated circle view, and that view is the one the click
        // listener and image loading use.
        img = findViewById(R.id.imgUser);
        layoutAll = findViewById(R.id.lytAll);

        findViewById(R.id.txtRight).setVisibility(View.INVISIBLE);


        loginUserName = UserSession.getUserName();
        String loginPassword = UserSession.getPassword();

        styler = new ChangeTracker();

        layoutAll.setPadding(0, 20, 0, 0);
        View imgLayout = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        img = imgLayout.findViewById(R.id.img);
        TextView imgText = imgLayout.findViewById(R.id.txtImg);
        imgText.setText(getText(R.string.user));
        layoutAll.addView(imgLayout);
        img.setOnClickListener(this);


        View view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView txt = view.findViewById(R.id.txtDesc);
        txtName = view.findViewById(R.id.edt);
        txt.setText(getString(R.string.shop_name));
        txtName.setHint(getString(R.string.shop_name));
        layoutAll.addView(view);
        styler.attach(this, view);

        view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        txt = view.findViewById(R.id.txtDesc);
        userName = view.findViewById(R.id.edt);
        txt.setText(getString(R.string.user_name));
        userName.setHint(getString(R.string.user_name));
        userName.setTag("en");
        layoutAll.addView(view);
        // The user name can't be edited here. Its clear control is hidden as well.
        userName.setEnabled(false);
        TextView txtClear = view.findViewById(R.id.txtClear);
        txtClear.setVisibility(View.GONE);


        view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        txt = view.findViewById(R.id.txtDesc);
        password = view.findViewById(R.id.edt);
        txt.setText(getString(R.string.password));
        password.setHint(getString(R.string.password));
        password.setTag("en");
        layoutAll.addView(view);
        password.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        styler.attach(this, view);


        view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        txt = view.findViewById(R.id.txtDesc);
        etvMobile = view.findViewById(R.id.edt);
        txt.setText(getString(R.string.phone_number));
        etvMobile.setHint(getString(R.string.phone_number));
        layoutAll.addView(view);
        etvMobile.setInputType(InputType.TYPE_CLASS_PHONE);
        styler.attach(this, view);

        view = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        txt = view.findViewById(R.id.txtDesc);
        etvEmail = view.findViewById(R.id.edt);
        txt.setText(getString(R.string.email));
        etvEmail.setHint(getString(R.string.email));
        layoutAll.addView(view);
        styler.attach(this, view);


        // Until this fetch succeeds the save button has no listener, so a failed fetch leaves the
        // form unsavable.
        fetchAccount(loginUserName, loginPassword);


        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Returns without showing a dialog when there is no network. Otherwise it posts readMyAccount
     * with a 35 s timeout, one retry and a backoff multiplier of 1.0.
     */
    private void fetchAccount(final String UserName, final String Password) {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(R.string.conection_error);
            return;
        }
        progressDialog = AppUtils.showProgressDialog(this);
        Request stringRequest = new StringRequest
                (Request.Method.POST, serverUrl, this::onAccountLoaded, this::onFetchError) {
            @Override
            protected Map<String, String> getParams() {

                // Volley form-encodes this map as the POST body. Concatenating with "" turns a
                // null credential into the text "null".
                Map<String, String> p = new HashMap<>();
                p.put("charset", "utf-8");
                p.put("action", "readMyAccount");
                p.put("userName", "" + UserName);
                p.put("password", "" + Password);

                return p;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        G.getInstance().addToRequestQueue(stringRequest, "");
    }

    /**
     * The dialog is dismissed before parsing, so it closes even when the body is not valid JSON.
     * Any of the five keys missing throws JSONException, which shows the server-error toast and
     * leaves save disabled.
     */
    private void onAccountLoaded(String response) {
        try {
            AppUtils.dismissDialog(progressDialog);
            JSONObject jsonO = new JSONObject(response);
            String name = jsonO.getString("name");
            String userName1 = jsonO.getString("userName");
            String password1 = jsonO.getString("password");
            String email = jsonO.getString("email");
            String mobile = jsonO.getString("mobile");

            userName.setText(userName1);
            etvEmail.setText(email);
            txtName.setText(name);
            password.setText(password1);
            etvMobile.setText(mobile);

            boolean isOfffline = false;
            UserSession.loadUserImage(this, img, isOfffline);


            saveView.setOnClickListener(this);
        } catch (JSONException e) {
            AppUtils.showToastText(getString(R.string.server_error));
        }
    }


    private void onFetchError(VolleyError volleyError) {
        AppUtils.dismissDialog(progressDialog);
        AppUtils.handleVolleyError(volleyError);
    }

    /**
     * Checks run in order and stop at the first failure, shaking the matching field. For example,
     * the name "Al" passes the empty check but fails the three-character check. The user name must
     * match ASCII letters, digits and underscore, so "ab-cd" is rejected. Email is checked only
     * when it is not empty.
     */
    void saveAccount() {


        String name = txtName.getText().toString();
        String newPassword = password.getText().toString();
        String newEmail = etvEmail.getText().toString();
        String newMobile = etvMobile.getText().toString();

        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        if (name.length() < 1) {
            AppUtils.showToastText(getString(R.string.name_empty));
            txtName.startAnimation(shake);
            return;
        }
        if (name.length() < 3) {
            AppUtils.showToast(R.string.name_atlest_3_char);
            txtName.startAnimation(shake);
            return;
        }
        if (loginUserName.length() < 1) {
            AppUtils.showToast(R.string.user_name_empty);
            userName.startAnimation(shake);
            return;
        }
        if (!loginUserName.matches("[a-zA-Z0-9_]+")) {
            userName.startAnimation(shake);

            AppUtils.showToast(R.string.user_name_must_contain_eng_and_num);
            return;
        }
        if (loginUserName.length() < 5) {
            AppUtils.showToast(R.string.user_name_atlest_5_char);
            userName.startAnimation(shake);
            return;
        }
        if (newPassword.length() < 1) {
            AppUtils.showToast(R.string.password_empty);
            password.startAnimation(shake);
            return;
        }
        if (newPassword.length() < 5) {
            AppUtils.showToast(R.string.password_atlest_5_char);
            password.startAnimation(shake);
            return;
        }
        if (newEmail.length() > 0 && !AppUtils.isValidEmail(newEmail)) {
            AppUtils.showToast(R.string.email_not_valid);
            etvEmail.startAnimation(shake);
            return;
        }


        // Removing the listener blocks double submits while the request is pending. Every failure
        // path below, and in the response and error handlers, sets it again.
        saveView.setOnClickListener(null);
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showToast(R.string.conection_error);
            saveView.setOnClickListener(this);
            return;
        }
        Request stringRequest = new StringRequest
                (Request.Method.POST, serverUrl, response -> handleEditResponse(newPassword, name, response), this::onEditError) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> p = new HashMap<>();
                p.put("charset", "utf-8");
                p.put("action", "edit");
                p.put("name", "" + name);
                p.put("email", "" + newEmail);
                p.put("userName", "" + loginUserName);
                p.put("pass", "" + newPassword);
                p.put("mobile", "" + newMobile);

                // The photo is added only when one was cropped, as JPEG at quality 80 encoded to
                // Base64.
                if (selectedBmp != null) {
                    p.put("base64string", AppUtils.bitmapToBase64(selectedBmp, Bitmap.CompressFormat.JPEG, 80));
                }
                return p;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        G.getInstance().addToRequestQueue(stringRequest, "");

    }

    /**
     * Matches the whole response body against fixed strings, and any unknown body falls into the
     * server-error default. On success, finish() does not end this method, so the bitmap is still
     * saved afterward. Its file name is the user image path with the app directory removed: if the
     * path were that directory plus "/u.jpg", "/u.jpg" is what gets passed.
     */
    private void handleEditResponse(String newPassword, String name, String response) {
        switch (response) {
            case "editSuccessful":
                UserSession.setPassword(newPassword);
                UserSession.setName(name);
                setResult(RESULT_OK, new Intent());
                finish();
                if (selectedBmp != null) {
                    AppUtils.saveBitmap(
                            selectedBmp, G.getAppDirectory(), G.getUserImagePath().replace
                                    (G.getAppDirectory(), ""));
                }
                break;
            case "userNotExist":
                AppUtils.showToast(R.string.error_user_name_not_found);
                saveView.setOnClickListener(this);
                break;
            case "ailed to connect to MySQL":
            case "errorInServer":
            default:
                AppUtils.showToastText(getString(R.string.server_error));
                saveView.setOnClickListener(this);
                break;

        }
    }

    /**
     * No progress dialog is shown for saving, so only the save listener needs restoring.
     */
    private void onEditError(VolleyError volleyError) {
        AppUtils.handleVolleyError(volleyError);
        saveView.setOnClickListener(this);
    }


    /**
     * The dialog is shown only while the activity is not finishing, but both option listeners are
     * wired either way.
     */
    void showImagePicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditMyAccount.this);
        View popupImageView = getLayoutInflater().inflate(R.layout.import_image_popup, null);
        builder.setView(popupImageView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            alertDialog.show();
        }
        AppUtils.applyFont((ViewGroup) popupImageView);


        View.OnClickListener listener = view -> launchCamera(alertDialog, view);
        View lytCamera = popupImageView.findViewById(R.id.lytCamera);
        lytCamera.setOnClickListener(listener);

        listener = view -> openGallery(alertDialog, view);
        View lytGalery = popupImageView.findViewById(R.id.lytGalery);
        lytGalery.setOnClickListener(listener);

    }

    /**
     * Without camera permission the picker stays open and nothing starts. Otherwise the camera
     * writes to POST_IMAGE.jpg in external storage, shared through the package's ".provider"
     * FileProvider authority. Request code 1 matches the camera branch of onActivityResult. Any
     * exception here, such as no camera app to handle the intent, shows a toast instead.
     */
    private void launchCamera(AlertDialog alertDialog, View view) {
        if (AppUtils.checkCameraPermission(this)) {
            alertDialog.dismiss();
        }
        else {
            return;
        }
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new
                    File(Environment.getExternalStorageDirectory(),
                    "POST_IMAGE.jpg");
            Uri imageUri = FileProvider.getUriForFile(
                    G.getContext(),
                    G.getContext().getApplicationContext()
                            .getPackageName() + ".provider", file);
            takePictureIntent
                    .putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePictureIntent, 1);
        } catch (Exception e) {
            AppUtils.showToast(R.string.no_activity_found);
        }
    }

    /**
     * Request code 2 matches the gallery branch, which reads the chosen file path from the
     * "picturePath" extra.
     */
    private void openGallery(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
        Intent intent = new Intent(getApplicationContext(), GalleryUtil.class);
        startActivityForResult(intent, 2);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                // When the phone permission is missing nothing is saved here. A grant reported
                // under request code 1 triggers the save from onRequestPermissionsResult.
                if (!AppUtils.checkPhonePermission(this)) {
                    return;
                }

                saveAccount();
                break;
            case R.id.img:
                // Likewise, the picker opens from onRequestPermissionsResult when request code 0
                // is granted.
                if (!AppUtils.checkPermissions(this, AppUtils.IMAGE_PERMISSIONS)) {
                    return;
                }

                showImagePicker();

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // The camera branch rebuilds the same FileProvider URI used for capture. Both sources are
        // cropped to a 1:1 ratio of at most 500 by 500 into CROP_IMAGE.jpg in the cache, so each
        // crop overwrites the previous one.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            File file = new
                    File(Environment.getExternalStorageDirectory(),
                    "POST_IMAGE.jpg");
            Uri sourceUri = FileProvider.getUriForFile(
                    G.getContext(),
                    G.getContext().getApplicationContext()
                            .getPackageName() + ".provider", file);


            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

            UCrop.of(sourceUri, destinationUri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(500, 500)
                    .start(this);

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String selectedImagePath = data.getStringExtra("picturePath");


            Uri sourceUri = Uri.fromFile(new File(selectedImagePath));
            Uri destinationUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
            UCrop.of(sourceUri, destinationUri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(500, 500)
                    .start(this);

        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {


            // The crop output becomes both the preview and the upload bitmap. If reading fails,
            // the error is only logged and any earlier selection is kept.
            final Uri resultUri = UCrop.getOutput(data);
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                selectedBmp = bitmap;
                img.setImageBitmap(bitmap);

            } catch (IOException e) {
                AppUtils.logError(AppUtils.getLogTag(), e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For code 0, an empty result counts as a denial, and a grant reopens the picker.
        if (requestCode == 0) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // permission was denied
                AppUtils.showToast(R.string.for_save_image_need_storage_permition);
            } else {
                showImagePicker();
            }
        }
        // For code 1, only a non-empty denied result closes the screen. An empty result falls to
        // the else branch and saves.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // permission was denied
                AppUtils.showToast(R.string.for_read_phone_info_need_phone_permition);
                finish();
            } else {
                saveAccount();
            }
        }
    }

}
