/*
 * Registers a new shop account. onCreate refuses to open when three accounts are stored, and
 * otherwise labels and wires six input rows. Tapping the button checks phone permission and runs
 * attemptSignIn, which validates the fields and POSTs them, with an optional photo, through
 * Volley. Tapping the avatar checks storage permissions and opens an image picker.
 * onActivityResult sends the chosen image through uCrop to a square of at most 400x400 and keeps
 * it in photoBitmap. While a request is pending, signInInProgress stays true and the button has no
 * listener; the response or error handler restores both.
 */
package ir.zallemex.supermarket.login;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import tools.AccountMode;
import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DialogUtils;

public class ActivitySignIn extends BaseActivity implements OnClickListener {

	/**
	 * Each field is the inner "edt" view of an included row; the row's "txtDesc" view holds the
	 * label, which onCreate also uses as the hint.
	 */
	TextView nameField, usernameField, passwordField, repeatPasswordField, mobileField, emailField;
	TextView signInButton;
	CircleImageView photoView;
	Dialog progressDialog;
	/**
	 * Null until a crop succeeds; while it is null, no image parameter is posted.
	 */
	Bitmap photoBitmap;
	/**
	 * True from the end of validation until a response, an error or a failed network check resets
	 * it, so repeated taps cannot queue a second request.
	 */
	boolean signInInProgress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sign_in);
		pageTitle = getString(R.string.sign_up);


		// The check is an exact match against 3, and it runs before any view is wired, so the
		// activity closes without setting up the form.
		if (UserSession.getAccountCount() == 3) {
			AppUtils.showToast(R.string.max_account_login);
			finish();
			return;
		}

		signInButton = (TextView) findViewById(R.id.btnSignIn);
		photoView = (CircleImageView) findViewById(R.id.img);

		signInButton.setOnClickListener(this);
		photoView.setOnClickListener(this);

		ChangeTracker changeTracker = new ChangeTracker();

		String strShopName = getString(R.string.shop_name);
		View edtName = findViewById(R.id.edtName);
		nameField = (TextView) edtName.findViewById(R.id.edt);
		nameField.setSingleLine(true);
		nameField.setTag("en");
		((TextView) edtName.findViewById(R.id.txtDesc)).setText(strShopName);
		nameField.setHint(strShopName);
		changeTracker.track(this, edtName);

		String strUserName = getString(R.string.user_name);
		View edtUserName = findViewById(R.id.edtUserName);
		usernameField = (TextView) edtUserName.findViewById(R.id.edt);
		usernameField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		usernameField.setSingleLine(true);
		usernameField.setTag("en");
		((TextView) edtUserName.findViewById(R.id.txtDesc)).setText(strUserName);
		usernameField.setHint(strUserName);
		changeTracker.track(this, edtUserName);

		String strPass = getString(R.string.password);
		View edtPass1 = findViewById(R.id.edtPass1);
		passwordField = (TextView) edtPass1.findViewById(R.id.edt);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		passwordField.setSingleLine(true);
		passwordField.setTag("en");
		((TextView) edtPass1.findViewById(R.id.txtDesc)).setText(strPass);
		passwordField.setHint(strPass);
		changeTracker.track(this, edtPass1);

		String strPass2 = getString(R.string.repeat_password);
		View edtPass2 = findViewById(R.id.edtPass2);
		repeatPasswordField = (TextView) edtPass2.findViewById(R.id.edt);
		repeatPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		repeatPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		repeatPasswordField.setSingleLine(true);
		repeatPasswordField.setTag("en");
		((TextView) edtPass2.findViewById(R.id.txtDesc)).setText(strPass2);
		repeatPasswordField.setHint(strPass2);
		changeTracker.track(this, edtPass2);

		View edtMobile = findViewById(R.id.edtMobile);
		String strMobile = getString(R.string.phone_optional);
		mobileField = (TextView) edtMobile.findViewById(R.id.edt);
		mobileField.setInputType(InputType.TYPE_CLASS_PHONE);
		mobileField.setSingleLine(true);
		mobileField.setTag("en");
		((TextView) edtMobile.findViewById(R.id.txtDesc)).setText(strMobile);
		mobileField.setHint(strMobile);
		changeTracker.track(this, edtMobile);

		View edtEmail = findViewById(R.id.edtEmail);
		String strEmail = getString(R.string.email_optional);
		emailField = (TextView) edtEmail.findViewById(R.id.edt);
		emailField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		emailField.setSingleLine(true);
		emailField.setTag("en");
		((TextView) edtEmail.findViewById(R.id.txtDesc)).setText(strEmail);
		emailField.setHint(strEmail);
		changeTracker.track(this, edtEmail);

		nameField.requestFocus();
		ViewGroup container = (ViewGroup) getWindow().getDecorView();
		// This runs after every row is configured, so the font reaches the labels, hints and
		// button in the whole decor view.
		AppUtils.applyFont(container);
	}

	/**
	 * Checks run in a fixed order and the first failure wins: it shakes the offending field, shows
	 * a toast and returns. Email and mobile are sent without any check.
	 */
	void attemptSignIn() {

		if (this.signInInProgress)
			// Request in progress
			return;

		final String name = nameField.getText().toString();
		final String username = usernameField.getText().toString();
		final String password = passwordField.getText().toString();
		final String password2 = repeatPasswordField.getText().toString();
		final String email = emailField.getText().toString();
		final String mobile = mobileField.getText().toString();
		final Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);

		if (name.length() < 1) {
			AppUtils.showToast(R.string.name_empty);
			nameField.startAnimation(shake);
			return;
		} else if (name.length() < 3) {
			AppUtils.showToast(R.string.name_lentgh_up_3);
			nameField.startAnimation(shake);
			return;
		}
		if (username.length() < 1) {
			AppUtils.showToast(R.string.user_name_empty);
			usernameField.startAnimation(shake);
			return;
		} else if (username.contains(" ")) {
			usernameField.startAnimation(shake);
			AppUtils.showToast(R.string.username_no_space);
			return;
		} else if (!username.matches("[a-zA-Z0-9_]+")) {
			usernameField.startAnimation(shake);
			AppUtils.showToast(R.string.username_only_eng_alphabet_and_number);
			return;
		} else if (username.length() < 5) {
			AppUtils.showToast(R.string.username_up_5);
			usernameField.startAnimation(shake);
			return;
		}

		if (password.length() < 1) {
			AppUtils.showToast(R.string.password_empty);
			passwordField.startAnimation(shake);
			return;
		} else if (!password.matches("[a-zA-Z0-9_]+")) {
			passwordField.startAnimation(shake);
			AppUtils.showToast(R.string.password_only_eng_and_number);
			return;
		} else if (password.length() < 5) {
			AppUtils.showToast(R.string.password_uo_5);
			passwordField.startAnimation(shake);
			return;
		} else if (!password.equals(password2)) {
			AppUtils.showToast(R.string.passwords_not_same);
			repeatPasswordField.startAnimation(shake);
			return;
		}

		this.signInInProgress = true;
		signInButton.setOnClickListener(null);

		// When the network is down, the error is shown on the button itself and the flag and
		// listener are restored so the user can retry.
		if (!AppUtils.isNetworkAvailable()) {
			signInButton.setError(getString(R.string.conection_error));
			signInButton.setOnClickListener(this);
			this.signInInProgress = false;
			return;
		}

		signInButton.setOnClickListener(null);

		progressDialog = AppUtils.showProgressDialog(this);

		// The flag, dialog and listener are reset before the response is parsed, so a malformed
		// reply still leaves the button usable.
		Response.Listener<String> onConnect = response -> {
			signInInProgress = false;
			AppUtils.dismissDialog(progressDialog);
			signInButton.setOnClickListener(this);
			try {

				JSONObject json = new JSONObject(response);
				String massage = json.getString("massage");
				// A message value that matches no case does nothing further; the dialog is already
				// dismissed and the button re-enabled.
				switch (massage) {
					case "signInSuccessful":
						// Before the new user replaces the session, an existing logged-in user is
						// added to the stored accounts, unless three are already kept.
						if (UserSession.hasAccount()) {
							if (UserSession.getAccountCount() >= 3) {
								AppUtils.showToast(R.string.max_account_login);
								finish();
								return;
							}
							String uName = UserSession.getUserName();
							UserSession.addAccount(uName);
						}

						// If no database file exists, one is set up for the new username. If a
						// file exists and no last user is recorded, the file is kept and the
						// username becomes the last user. If the last user differs from the new
						// username, setupDatabase runs for the new one.
						File dbFile = new File(G.appDir + "DB/db.sqlite");
						if (dbFile.exists()) {
							String lastLastUser = UserSession.getLastUser();
							if (lastLastUser.length() == 0) {
								UserSession.setLastUser(username);
							} else {
								if (!username.equals(lastLastUser)) {
									G.setupDatabase(username);
								}
							}
						} else G.setupDatabase(username);


						// The account-mode data is initialised only after the database for this
						// username has been chosen.
						AccountMode.initInvoiceSheet();
						AccountMode.initShopInfo();
						AccountMode.initAccountData();
						AccountMode.initUserData();

						G.sessionCache = null;

						// If "shop_code" is missing, this throws into the catch below after the
						// database has already switched, and the session fields keep their old
						// values.
						String shop_code = json.getString("shop_code");
						UserSession.setUserName(username);
						UserSession.setPassword(password);
						UserSession.setShopCode(shop_code);
						UserSession.setShopName(name);
						finish();
						break;

					case "userNameExist":
						AppUtils.showToast(R.string.user_name_taken);
						usernameField.startAnimation(shake);
						signInButton.setOnClickListener(this);
						usernameField.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

							}

							@Override
							public void afterTextChanged(Editable s) {
							}
						});
						break;

					case "errorInServer":
					case "ailed to connect to MySQL":
						AppUtils.showToastText(getString(R.string.server_error));
						signInButton.setOnClickListener(this);
						break;
				}
			} catch (Exception e) {
				this.signInInProgress = false;
				AppUtils.showToast(R.string.error_recived_data);
				AppUtils.logError(AppUtils.getLogTag(), e);
			}
		};


		// A Volley failure, including a timeout after the retry, restores the same state as a
		// response and lets handleVolleyError report it.
		Response.ErrorListener onError = error -> {
			this.signInInProgress = false;
			AppUtils.handleVolleyError(error);
			AppUtils.dismissDialog(progressDialog);
			signInButton.setOnClickListener(this);
		};

		StringRequest request = new StringRequest(Request.Method.POST,
				"https://www.shop-app.example/app/supermarket/login/action.php", onConnect,
				onError) {
			@Override
			protected Map<String, String> getParams() {
				// Posting parameters to login url
				Map<String, String> params = new HashMap<>();

				params.put("charset", "utf-8");
				params.put("action", "add_user");
				params.put("name", name + "");
				params.put("email", email + "");
				params.put("userName", username + "");
				params.put("pass", password + "");
				params.put("device_IMEI", AppUtils.getDeviceImei());
				params.put("mobile", mobile);

				if (photoBitmap != null) {
					// The cropped photo is compressed to JPEG at quality 80 and sent as Base64
					// text.
					String base64String = AppUtils.encodeBitmapToBase64(photoBitmap, Bitmap.CompressFormat.JPEG, 80);
					params.put("base64string", base64String);
				}

				return params;
			}
		};

		// In Volley the first attempt waits 35000 ms. Because maxNumRetries is 1, there is one
		// retry, and the multiplier of 1.0 doubles its timeout to 70000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
		G.getInstance().addToRequestQueue(request, "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 1 reads the fixed file POST_IMAGE.jpg in G.imageDir through this app's
		// FileProvider authority (package name plus ".provider"). Request 2 reads the path from
		// the "picturePath" extra. Both crop into CROP_IMAGE.jpg in the cache directory.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			final File file = new File(G.imageDir, "POST_IMAGE.jpg");
			com.yalantis.ucrop.UCrop.of(FileProvider.getUriForFile(G.getContext(),
					G.getContext().getApplicationContext().getPackageName() + ".provider", file),
					Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")))
					.withAspectRatio(1, 1).withMaxResultSize(400, 400)
					.start(this);

		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			final String filePath = intent.getStringExtra("picturePath");
			com.yalantis.ucrop.UCrop.of(Uri.fromFile(new File(filePath)),
					Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")))
					.withAspectRatio(1, 1).withMaxResultSize(400, 400)
					.start(this);

		} else if (requestCode == com.yalantis.ucrop.UCrop.REQUEST_CROP) {
			// A cancelled crop leaves any earlier photoBitmap and avatar unchanged.
			if (resultCode == RESULT_OK) {
				final Uri resultUri = com.yalantis.ucrop.UCrop.getOutput(intent);
				try {
					photoBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
					photoView.setImageBitmap(photoBitmap);
				} catch (IOException e) {
					AppUtils.logError(AppUtils.getLogTag(), e);
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnSignIn:
				// The request includes the device IMEI, so sign-in waits for phone permission.
				// When the result arrives with code 1 and is granted, attemptSignIn is called from
				// onRequestPermissionsResult.
				if (!AppUtils.checkPhonePermission(this))
					return;
				attemptSignIn();
				break;
			case R.id.img:

				if (!AppUtils.checkPermissions(this, AppUtils.storagePermissions))
					return;

				DialogUtils.showImagePicker(this);
				break;

			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
										   @NonNull int[] grantResults) {

		// Code 0 handles storage. An empty result array falls into the else branch, so the picker
		// opens even when no result was returned.
		if (requestCode == 0) {
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				AppUtils.showToast(R.string.for_save_image_need_storage_permition);
			} else {
				DialogUtils.showImagePicker(this);
			}
		}


		// Code 1 handles phone permission. Denial closes the whole screen, while a grant or an
		// empty result resumes sign-in.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				AppUtils.showToast(R.string.for_read_phone_info_need_phone_permition);
				finish();
			} else
				attemptSignIn();
			return;
		}

	}
}
