package ir.zallemex.supermarket.buy;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.marketer.buy.ActivityBuyMarketer;

import tools.AccountMode;
import tools.AppUtils;
import tools.BaseActivity;
import tools.DialogUtils;

/**
 * Activity that handles the redirection back from the activation payment page.
 * It displays the payment result and handles user actions based on the result.
 */
public class ActivityBackFromActivationPay extends BaseActivity {
    // Flag to indicate if this activity was launched from activation flow
    public static boolean fromActivation = false;

    // Stores the transaction code and amount from the payment result
    String transactionCode = "", amount = "";

    // Progress dialog shown while processing payment result
    Dialog progressDialog;

    // UI elements to display payment information
    TextView payForWhatText, amountText, imeiText, payCodeText, resultText, resultIcon;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_from_pay);

        // Set the title
        title = getString(R.string.payment_information);

        // Initialize UI elements
        amountText = findViewById(R.id.txt_amount);
        imeiText = findViewById(R.id.txtIMEI);
        payForWhatText = findViewById(R.id.txtPayForWhat);
        payCodeText = findViewById(R.id.txtPayCode);
        resultText = findViewById(R.id.txtPaymentResult);
        resultIcon = findViewById(R.id.txtPaymentResultIcon);

        // Process the payment result
        showPaymentResult();

        // Set up click listeners
        findViewById(R.id.btnSuport).setOnClickListener(this::onSupportClick);
        findViewById(R.id.txtCopy).setOnClickListener(this::copyTransactionCode);

        // Apply any necessary UI adjustments
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Handles click on the support button.
     */
    private void onSupportClick(View view) {
        DialogUtils.showSupport(this);
    }

    /**
     * Copies the transaction code to the clipboard.
     */
    private void copyTransactionCode(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.transaction_code), transactionCode);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            AppUtils.showToast(R.string.transaction_code_copied);
        }
    }

    /**
     * Processes and displays the payment result.
     * Handles different payment statuses and updates the UI accordingly.
     */
    void showPaymentResult() {
        // If not launched from activation, close this activity
        if(!fromActivation) finish();

        // Show loading dialog
        progressDialog = AppUtils.showProgressDialog(this);

        // Get the redirect URI from the intent
        Uri uri = getIntent().getData();

        if (uri != null) {
            // Parse URI parameters
            String refId;
            String status = uri.getQueryParameter("Status");
            refId = uri.getQueryParameter("refID");
            amount = uri.getQueryParameter("amount");

            // Display what the payment is for
            payForWhatText.setText(App.paymentTitle);

            // Check if we have all required parameters
            if (status == null || refId == null) {
                // Show error UI
                findViewById(R.id.cardInfo).setVisibility(View.VISIBLE);
                resultText.setText(getText(R.string.payment_error));
                resultIcon.setText(getText(R.string.ic_error));
                findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                AppUtils.showMessage(getString(R.string.error_in_recived_data));
                AppUtils.dismissDialog(progressDialog);
                return;
            }

            AppUtils.dismissDialog(progressDialog);

            switch (status) {
                case "payment_sucsesful":
                    // Handle successful payment
                    transactionCode = refId;

                    findViewById(R.id.cardInfo).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnSuport).setVisibility(View.GONE);
                    amountText.setText(App.getNumberFormat().format(Integer.parseInt(amount)) + getString(R.string.toman2));
                    imeiText.setText(AppUtils.getDeviceId());
                    payCodeText.setText(transactionCode);

                    // If the activation screen is open, finish it
                    if(ActivityActivationNew.isVisible) {
                        AccountMode.update(false, this);
                        Activity activation = ActivityActivationNew.instance;
                        if (activation != null)
                            activation.finish();
                        return;
                    }

                    // Show success UI
                    resultText.setText(getText(R.string.payment_successful));
                    resultIcon.setText(getText(R.string.tick));
                    resultIcon.setTextColor(ContextCompat.getColor(this, R.color.green_light));
                    payCodeText.setText(transactionCode);
                    imeiText.setText(AppUtils.getDeviceId());
                    amountText.setText(App.getNumberFormat().format(Integer.parseInt(amount)) + getString(R.string.toman2));

                    AppUtils.dismissDialog(progressDialog);

                    // Close the marketer purchase screen if it is open
                    if(ActivityBuyMarketer.isActive) {
                        Activity marketer = ActivityBuyMarketer.currentInstance;
                        if (marketer != null)
                            marketer.finish();
                    }

                    break;

                case "payment_error":
                    // Handle payment error
                    findViewById(R.id.cardInfo).setVisibility(View.GONE);
                    findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                    resultText.setText(getText(R.string.payment_error));
                    resultIcon.setText(getText(R.string.ic_error));
                    AppUtils.dismissDialog(progressDialog);
                    AccountMode.update(false, this);
                    break;

                case "payment_cansel":
                    // Handle payment cancellation
                    findViewById(R.id.cardInfo).setVisibility(View.GONE);
                    findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                    resultText.setText(getText(R.string.cansel_by_user));
                    resultIcon.setText(getText(R.string.ic_error));
                    AppUtils.dismissDialog(progressDialog);
                    AccountMode.update(false, this);
                    break;

                default:
                    // Handle unknown status
                    findViewById(R.id.cardInfo).setVisibility(View.GONE);
                    findViewById(R.id.btnSuport).setVisibility(View.VISIBLE);
                    resultText.setText(getText(R.string.payment_error));
                    resultIcon.setText(getText(R.string.ic_error));
                    AppUtils.dismissDialog(progressDialog);
                    break;
            }
        } else {
            // Handle missing URI
            AppUtils.dismissDialog(progressDialog);
            resultText.setText(getText(R.string.payment_error));
            resultIcon.setText(getText(R.string.ic_error));
        }
    }
}
