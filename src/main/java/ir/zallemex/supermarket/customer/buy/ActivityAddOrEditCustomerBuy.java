/*
 * Shows a form for recording a new purchase for one customer, or for editing an existing one, and
 * writes the result across several tables. onCreate reads the intent extras and checks marketer
 * permissions, then initViews builds the form, registering each input with its column name in
 * fieldRows; in edit mode loadBuyFromDb fills the inputs and keeps the stored totals and item list
 * as the old values. The floating button runs saveBuy for a new purchase or updateBuy for an edit.
 * Each save writes the customer_buy row from fieldRows, then adjusts the customer totals, the
 * customer_pay, output and deposit rows, product stock and the fund account. The static
 * ja_selectedItems product list, the chequeIds list and the price fields are shared between the
 * pickers, the text watchers and the two save paths.
 */
package ir.zallemex.supermarket.customer.buy;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.rey.material.widget.CheckBox;
import com.yalantis.ucrop.UCrop;

import d.f.a.e.a;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.back_from_sale.BackFromSaleDb;
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.customer.ActivityCustomerList;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.customer.pay.CustomerPayRepo;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.fund_acc.deposit.DepositDetailActivity;
import ir.zallemex.supermarket.invoice.ActivityAddInvoiceInfo;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ProductUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

import tools.ActivityAddProductToList;
import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DatabaseProvider.DbWriter;
import tools.DatabaseProvider.HiddenFields;
import tools.DialogUtils;
import tools.ImageLoader;
import tools.InputTypes;
import tools.KeyValue;
import tools.Prefs;
import tools.custom_views.MyCustomDateView;
import tools.custom_views.MyCustomEditText;
import tools.custom_views.MyCustomFlexView;
import tools.custom_views.MyCustomTextView;
import tools.custom_views.SimpleTextWatcher;
import tools.my_selector.FundAccountSelector;

public class ActivityAddOrEditCustomerBuy extends BaseActivity implements View.OnClickListener {

    /**
     * Product list chosen for this purchase, shared through a static field and reset to an empty
     * array in each onCreate. Each element is itself a JSON array whose index 0 is the product id,
     * 1 the name, 2 the count and 3 the price. clearProductsList sets it to null, which makes the
     * save paths store the list field's text instead of this JSON.
     */
    public static JSONArray ja_selectedItems;

    PersianCalendar c;
    TextView txtBottomTitle, fabTxt, menuTxt;
    CircleImageView img;
    LinearLayout lytAll;
    CheckBox checkBoxAfterSave;
    String customerName= "";
    MyCustomEditText edtOff, offPercent;
    MyCustomFlexView edtCheque;
    MyCustomDateView edtDate, edtTime;
    MyCustomTextView edtFund;
    /**
     * buyPrice, payPrice and offPrice are refreshed from the inputs by calcuateBalance or
     * updateBuy before any write uses them. oldBuy, oldPay and oldOff hold the values stored in
     * the row before an edit, so updateBuy can move totals by the difference.
     */
    double buyPrice= 0, payPrice= 0, offPrice= 0, oldBuy= 0, oldPay= 0, oldOff= 0;
    ChangeTracker changeTracker;
    /**
     * customerBuyId is 0 for a new purchase until saveBuy reads the inserted id. fundAccountId is
     * the account that deposits go to, and fundAccId is only a helper in loadBuyFromDb.
     * lastEditDate is passed to the image loader along with the image key.
     */
    long customerId= 0, customerBuyId= 0, fundAccId= 0, lastEditDate = 0, fundAccountId = 0;
    EditText edtBuy, edtPay, edtTarList;

    Bitmap bitmap;
    /**
     * Product list as it was stored before editing; it stays null when the stored list text is
     * empty. In loadBuyFromDb it becomes the same object as ja_selectedItems, and updateBuy
     * compares the two to decide how output rows change.
     */
    JSONArray oldItems;
    /**
     * wasSaveAll is set before the first database write, so later taps on the button or the
     * dialogs leave saveBuy and updateBuy at once. updateOff and updateOffPer mark which discount
     * watcher is writing, so the other watcher ignores the change it causes.
     */
    boolean editMode, updateOff = false, updateOffPer = false, wasSaveAll = false;
    /**
     * These two request codes are matched in onActivityResult; the image flow there uses the
     * literal codes 1 and 2 and UCrop.REQUEST_CROP.
     */
    int REQUEST_EDIT_CHEQUE= 478, REQUEST_PICK_TAR = 433;
    ArrayList<Long> chequeIds;
    /**
     * Set by openCheque. While it is true, every onResume rebuilds the cheque chips from chequeIds
     * so that amounts changed in the cheque screen are shown.
     */
    boolean isChequeChange;
    /**
     * When askNegative is true, a save whose balance falls below zero stops and asks first;
     * answering yes clears it for the rest of the activity. saveAll is set when the add-field
     * dialog opens and is used up in onWindowFocusChanged.
     */
    boolean askNegative = true, saveAll = false;
    /**
     * Lets the first window focus reset the shared change flag after the form has been filled in
     * by code.
     */
    boolean isFirstFocus = true;

    /**
     * Order matters here: the customer id check and the permission check finish the activity
     * before any view is set up, and the check box is added to lytAll before initViews so that
     * custom fields, which are inserted before the last child, always land above it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_buy);
        fabTxt = (TextView) findViewById(R.id.txtFab);
        changeTracker = new ChangeTracker();

        //get Data from the intent
        customerId = getIntent().getLongExtra("customer_id",0);
        // The name is shown in a disabled field, and saveBuy copies it into the customer_pay and
        // output rows.
        customerName = getIntent().getStringExtra("customer_name");
        editMode = getIntent().getBooleanExtra("editMode", false);
        customerBuyId = getIntent().getLongExtra("customer_buy_id",0);
        chequeIds = new ArrayList<>();
        // The list is static, so it is reset here to keep a list from an earlier screen out of
        // this purchase.
        ja_selectedItems = new JSONArray();

        //Set Title hint by Edit Mode
        if (editMode) { title = getString(R.string.edit_buy);
            // The button's text depends on the mode, and onClick takes the matching path:
            // updateBuy in edit mode, saveBuy otherwise.
            fabTxt.setText(getText(R.string.ic_save));
        }
        else {title = getString(R.string.customer_new_buy);
            fabTxt.setText(getText(R.string.add_to_cart));
        }

        //check if customer id is 0 then exit activity
        if (customerId == 0) {
            // Without a customer there is nothing to attach the purchase to, so the screen closes
            // before any views are initialised.
            AppUtils.showToast(R.string.customer_not_found);
            finish();
            return;
        }
        // Marketers need EDIT_BUY to edit and ADD_BUY to add. On refusal needsRefresh is cleared
        // so the customer list does not reload for nothing.
        if (UserSession.isMarketer()) {
            if (editMode) {
                if (MarketerPermissions.getAccess(MarketerPermissions.EDIT_BUY) == MarketerPermissions.NO_ACCESS) {
                    AppUtils.showToast(R.string.no_permission);
                    ActivityCustomerList.needsRefresh = false;
                    finish();
                    return;
                }
            }
            else  {
                if (MarketerPermissions.getAccess(MarketerPermissions.ADD_BUY) == MarketerPermissions.NO_ACCESS) {
                    AppUtils.showToast(R.string.no_permission);
                    ActivityCustomerList.needsRefresh = false;
                    finish();
                    return;
                }
            }
        }

        //Inisialize Views
        lytAll = (LinearLayout) findViewById(R.id.lytAll);
        txtBottomTitle = (TextView) findViewById(R.id.txtTitleBottom);
        img = (CircleImageView) findViewById(R.id.img);
        img.setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

        c = new PersianCalendar();
        c.setTimeZone(TimeZone.getDefault());
        // The negative balance question is asked again on every new screen, even if it was
        // answered on an earlier one.
        askNegative = true;

        menuTxt = (TextView) findViewById(R.id.txtRight);
        menuTxt.setOnClickListener(this);
        menuTxt.setText(getString(R.string.menu));
        // Turns the menu label a quarter turn; tapping it opens the bottom sheet through add_BS.
        menuTxt.setRotation(90);

        // The check box is added to lytAll first; addCustomField inserts at getChildCount() - 1,
        // so custom fields always go just before it and it stays last.
        setupCheckBox();
        initViews();

        //load image
        ImageLoader imgLoader = new ImageLoader();
        // A new purchase has customerBuyId 0, so this uses the key customer_buy_0. In edit mode
        // loadBuyFromDb loads the image again with the real id and lastEditDate.
        imgLoader.loadImage(this , "customer_buy_" + customerBuyId , img, 0 );

        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Does the same as onBackPressed for the on-screen back label. Only edit mode with pending
     * changes asks before leaving; a new purchase is discarded without asking.
     */
    View.OnClickListener onBackBtn =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editMode) {
                if (ChangeTracker.hasChanges)
                    showSaveDialog();
                else
                    finish();
            } else
                finish();
        }
    };

    /**
     * The back label's listener is set on every resume. Cheques opened with openCheque are edited
     * in another screen without a result, so their chips are cleared and rebuilt from chequeIds;
     * addChequeView does not add an id twice.
     */
    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.txtBack).setOnClickListener(onBackBtn);
        if (isChequeChange) {
            edtCheque.removeAllItems();

            for (Long id : chequeIds)
                addChequeView(id);
        }
    }

    /**
     * The cheque form returns the new cheque id, and the product picker returns the list as JSON
     * text plus its total price. Request 1 takes a photo from a temp file and request 2 a picked
     * file path; both go to UCrop, and its result becomes the bitmap held until save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_EDIT_CHEQUE) {
            // A missing id comes back as 0, and addChequeView ignores it.
            if (resultCode == RESULT_OK)
                //add to edtCheque
                addChequeView(data.getLongExtra("cheque_id", 0));

        } else if (requestCode == REQUEST_PICK_TAR) {
            if (resultCode == RESULT_OK) {
                // If parsing fails, a toast shows the message and the assignment never happens, so
                // the earlier array stays in ja_selectedItems.
                String str_list = data.getExtras().getString("list");
                double priceAll = data.getDoubleExtra("priceAll", 0);
                try {
                    ja_selectedItems = new JSONArray(str_list);
                } catch (JSONException e) {
                    AppUtils.showToastText("e=" + e.getMessage(), 1);
                    e.printStackTrace();
                }

                // Lets the formatted product list span up to ten lines.
                edtTarList.setMaxLines(10);
                edtTarList.setSingleLine(false);

                edtTarList.setText(AppUtils.formatProductList(ja_selectedItems.toString()));

                // The purchase amount is replaced by the picker's total, which fires the buy
                // watcher and so updateTotalText.
                edtBuy.setText("" + G.getNumberFormat().format(priceAll));

                // This change does not pass through a tracked input, so in edit mode the flag is
                // set by hand to make leaving ask to save.
                if (editMode)
                    ChangeTracker.hasChanges = true;

            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The photo is expected at POST_IMAGE.jpg in the temp folder. It is shared through
                // the FileProvider authority packageName + ".provider", then cropped to a square
                // of at most 600 by 600 into CROP_IMAGE.jpg in the cache folder.
                File outBood = new File(G.tempDir, "POST_IMAGE.jpg");
                Uri outBoodUri = FileProvider.getUriForFile(
                        G.getContext(),
                        G.getContext().getApplicationContext().getPackageName() + ".provider",
                        outBood);
                // Both image paths crop to the same cache file, and the crop result is read back
                // from it.
                Uri destUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));
                UCrop buildObj = UCrop.of(outBoodUri, destUri);
                buildObj.withAspectRatio(1, 1);
                buildObj.withMaxResultSize(600, 600);
                buildObj.start(this);
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                // The picked image arrives as a plain file path in the picturePath extra and is
                // cropped with the same square, 600 pixel limit.
                String strUri = data.getStringExtra("picturePath");
                UCrop buildObj = UCrop.of(
                        Uri.fromFile(new File(strUri)),
                        Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg")));
                buildObj.withAspectRatio(1, 1);
                buildObj.withMaxResultSize(600, 600);
                buildObj.start(ActivityAddOrEditCustomerBuy.this);
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                // The cropped image is only decoded and shown here. It is written to the image
                // folder by saveBuy or updateBuy, so leaving without saving drops it; decode
                // errors are logged.
                final Uri resultUri = UCrop.getOutput(data);
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    img.setImageBitmap(bitmap);

                } catch (Exception e) {
                    AppUtils.logError(AppUtils.getCallerName(), e);
                }
            }
        }
    }

    /**
     * Only edit mode with a pending change shows the save question; every other case closes
     * normally.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            if (ChangeTracker.hasChanges) {
                showSaveDialog();
                return;
            }
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                if (editMode) {
                    updateBuy();
                } else {
                    saveBuy();
                }
                break;
            case R.id.img:
                // Without the image permissions the tap does nothing.
                if (AppUtils.hasPermissions(this, AppUtils.IMAGE_PERMISSIONS))
                    DialogUtils.showImagePicker(this);
                break;
            case R.id.txtRight:
                add_BS();
                break;
        }
    }

    /**
     * The add-field dialog takes window focus, so focus coming back with saveAll set means the
     * dialog has closed and the newest column can be loaded. The second check is skipped because
     * saveAll was cleared by the first.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && saveAll) {
            loadNewField();
            saveAll = false;
        }
        if (hasFocus && saveAll) {
            loadNewField();
            saveAll = false;
        }
        // ChangeTracker.hasChanges is static and is set by text changes during loading, so the
        // first focus clears it; only later user edits count as changes.
        if (hasFocus && isFirstFocus) {
            ChangeTracker.hasChanges = false;
            isFirstFocus = false;
        }
    }

    /**
     * Builds the "after save go to invoice" check box in code and adds it at the end of lytAll.
     * Saves read its state to choose between opening invoice info and finishing.
     */
    void setupCheckBox() {
        // Converts the dimension from pixels back to its density-free value and then uses that as
        // a pixel margin. For example, 30 px at density 3 gives a margin of 10.
        int fpx = (int) (getResources().getDimension(R.dimen._10sdp) / getResources().getDisplayMetrics().density);
        checkBoxAfterSave = new CheckBox(this);
        checkBoxAfterSave.setTypeface(G.font);
        checkBoxAfterSave.applyStyle(R.style.checkBox);
        checkBoxAfterSave.setText(R.string.after_save_goto_invoice_menu);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(fpx, fpx, fpx, 0);
        checkBoxAfterSave.setLayoutParams(layoutParams);
        lytAll.addView(checkBoxAfterSave);
    }

    /**
     * Each input whose value is written to customer_buy is registered with addFieldRow under its
     * column name, and saves write them in that order. In edit mode the id and name are not
     * registered, so an update never rewrites them. loadBuyFromDb runs before loadCustomFields so
     * custom fields come after the fixed ones.
     */
    void initViews() {
        //customerCode
        View edtId = findViewById(R.id.edtId);
        edtId.findViewById(R.id.txtClear).setVisibility(View.GONE);
        TextView txtDescId = (TextView) edtId.findViewById(R.id.txtDesc);
        EditText e = (EditText) edtId.findViewById(R.id.edt);
        e.setEnabled(false);
        e.setText("" + customerId);
        txtDescId.setText(R.string.customer_code);
        // The customer id column is written only when inserting.
        if (!editMode)
            addFieldRow(e, "customer_id");
        edtId.requestFocus();

        //customer Name
        View edtName = findViewById(R.id.edtName);
        edtName.findViewById(R.id.txtClear).setVisibility(View.GONE);
        TextView txtDescEdtName = (TextView) edtName.findViewById(R.id.txtDesc);
        e = (EditText) edtName.findViewById(R.id.edt);
        e.setEnabled(false);
        e.setText("" + customerName);
        txtDescEdtName.setText(R.string.customer_name);
        if (!editMode)
            addFieldRow(e, "name");

        //EdtBuyPrice
        String txtBuyPrice = getString(R.string.buy_amount) + " (" + G.getCurrency() + ")";
        final MyCustomEditText my_edtBuy = (MyCustomEditText) findViewById(R.id.edtBuy);
        my_edtBuy.setBg_color(ContextCompat.getColor(this, R.color.bgLight));
        edtBuy = my_edtBuy.getEditText();
        my_edtBuy.setInputType(InputTypes.PRICE);
        my_edtBuy.setHintAndDescText(txtBuyPrice);
        my_edtBuy.setMaxLength(getResources().getInteger(R.integer.edt_price_max_lenght));
        my_edtBuy.setSplitMode(true);
        // The buy amount is stored from this field's text, which getEditDouble also parses to
        // compute the balance.
        addFieldRow(edtBuy, "buy");

        // Any change to the purchase amount recomputes the remaining balance shown at the bottom.
        edtBuy.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updateTotalText();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        //EdtPayPrice
        String txtPayPrice = getString(R.string.payed) + " (" + G.getCurrency() + ")";
        final View my_edtPay = findViewById(R.id.edtPay);
        TextView my_txtDescPay = (TextView) my_edtPay.findViewById(R.id.txtDesc);
        edtPay = (EditText) my_edtPay.findViewById(R.id.edt);
        edtPay.setInputType(InputTypes.PRICE);
        edtPay.setHint(txtPayPrice);
        edtPay.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});
        my_txtDescPay.setText(txtPayPrice);

        // The pay field gets its own tracker in price mode, separate from the class tracker used
        // for the list and info fields.
        ChangeTracker payTracker = new ChangeTracker();
        payTracker.setPriceMode(true);
        payTracker.track(this, my_edtPay);

        addFieldRow(edtPay, "pay");
        edtPay.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                updateTotalText();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        //Date Picker
        String DateTitle = getString(R.string.buy_date);
        edtDate = (MyCustomDateView) findViewById(R.id.edtDate);
        edtDate.setHintAndDescText(DateTitle);
        edtDate.disableClearIcon();
        // The date and time pickers' text views are registered directly, so the displayed date and
        // time text is what gets stored.
        addFieldRow(edtDate.getTextView(), "customer_buy_date");
        edtDate.setText(AppUtils.getDate());

        // This view shows only the date part; edtTime below shows only the time part.
        edtDate.setShowTime(false);
        edtDate.setShowDate(true);
        edtDate.setTimeLabel(AppUtils.getDate());
        edtDate.setDateSelectedListener((requestCode, date, time) -> setDateFromPicker(requestCode, date, time));

        //picker of buy Time
        String TimeTitle = getString(R.string.buy_hour);
        edtTime = (MyCustomDateView) findViewById(R.id.edtTime);
        edtTime.setHintAndDescText(TimeTitle);
        edtTime.disableClearIcon();
        addFieldRow(edtTime.getTextView(), "customer_buy_time");
        edtTime.setText(AppUtils.getTime());
        edtTime.setShowDate(false);
        edtTime.setShowTime(true);
        edtTime.setTimeLabel(AppUtils.getDate());
        edtTime.setDateSelectedListener((requestCode, date, time) -> setTimeFromPicker(requestCode, date, time));

        //offTotal
        offPercent = (MyCustomEditText) findViewById(R.id.offPercent);
        // The discount can be typed as an amount in edtOff or as a percent in offPercent, and each
        // watcher rewrites the other field. Only the amount field is stored, under the column
        // offs.
        edtOff = (MyCustomEditText) findViewById(R.id.edtOff);

        // Only the amount field is stored; the percent field is never registered.
        addFieldRow(edtOff.getEditText(), "offs");

        // Turns the discount amount into a percent of the buy amount. With buy 200,000 and
        // discount 50,000 the percent is 25. A discount of 250,000 gives 125, so the percent is
        // capped at 100 and the amount is reset to 200,000.
        edtOff.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A discount needs a buy amount, so both fields are emptied. They are emptied only
                // when a non-zero value is present, so the watcher fired by the emptying stops on
                // the next pass.
                if (AppUtils.getEditDouble(edtBuy) == 0) {
                    if (edtOff.getDouble() != 0) {
                        edtOff.setText("");
                        offPercent.setText("");
                    }
                    return;
                }
                // updateOffPer is true while the percent watcher is writing this field, so the
                // change is ignored and the two do not feed each other.
                if (!updateOffPer) {
                    updateOff = true;
                    // The totalValue > 0 guard avoids dividing by zero.
                    double edtValue = AppUtils.getEditDouble(edtOff.getEditText()),
                            totalValue = AppUtils.getEditDouble(edtBuy),
                            percentValue = totalValue > 0 ? ((edtValue / totalValue) * 100) : 0;

                    // A discount larger than the purchase is clamped to the whole purchase.
                    // Setting edtOff here fires this watcher again, which then finds exactly 100
                    // percent.
                    if (percentValue > 100) {
                        offPercent.setText(G.getNumberFormat().format(100));
                        edtOff.setText("" + G.getNumberFormat().format(totalValue));
                    } else if (percentValue == 0) {
                        offPercent.setText("0");
                    } else {
                        offPercent.setText("" + G.getNumberFormat().format(percentValue));
                    }

                    updateOff = false;
                    updateTotalText();
                }
            }
        });

        offPercent.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the amount watcher: with no buy amount both discount fields are
                // emptied.
                if (AppUtils.getEditDouble(edtBuy) == 0) {
                    if (offPercent.getDouble() != 0) {
                        offPercent.setText("");
                        edtOff.setText("");
                    }
                    return;
                }
                // Skips changes made by the amount watcher.
                if (!updateOff) {
                    updateOffPer = true;
                    double perVal = AppUtils.getEditDouble(offPercent.getEditText()),
                            total = AppUtils.getEditDouble(edtBuy);
                    // Percent to amount: 10 percent of 200,000 gives 20,000.
                    double offPrice = total * (perVal / 100);

                    // A percent over 100 gives an amount above the total, so both fields are reset
                    // to the full purchase.
                    if (offPrice > total) {
                        offPercent.setText("" + G.getNumberFormat().format(100));
                        edtOff.setText("" + G.getNumberFormat().format(total));
                    } else if (offPrice == 0) {
                        edtOff.setText("0");
                    } else {
                        edtOff.setText("" + G.getNumberFormat().format(offPrice));
                    }

                    updateOffPer = false;
                    updateTotalText();
                }
            }
        });

        //cheque
        edtCheque = (MyCustomFlexView) findViewById(R.id.edtCheque);
        edtCheque.setHintAndDescText(getString(R.string.recived_cheques));
        edtCheque.setClearBtnVisibility(false);
        // The plus button opens the cheque form for this customer, and the returned id becomes a
        // chip through onActivityResult.
        edtCheque.findViewById(R.id.lytAdd).setOnClickListener(v -> add_chequeView(v));

        //EdtTar
        String txtTar = getString(R.string.buy_list);
        View edtTar = findViewById(R.id.edtList);
        TextView txtDescTar = (TextView) edtTar.findViewById(R.id.txtDesc);
        edtTarList = (EditText) edtTar.findViewById(R.id.edt);
        edtTarList.setMaxLines(10);
        edtTarList.setSingleLine(false);
        // The product list field only shows the list chosen in the picker. The key listener, input
        // type and focus are removed below, so a tap opens ActivityAddProductToList instead of the
        // keyboard.
        edtTarList.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});

        txtDescTar.setText(txtTar);
        edtTarList.setHint(txtTar);
        changeTracker.track(this, edtTar);

        // Stored under customer_shoping_list. Saves write the JSON of ja_selectedItems instead of
        // the displayed text whenever the array is not null.
        addFieldRow(edtTarList, "customer_shoping_list");
        edtTarList.setKeyListener(null);
        edtTarList.setInputType(InputType.TYPE_NULL);
        edtTarList.setFocusable(false);
        // The clear icon empties both the shown list and ja_selectedItems.
        edtTar.findViewById(R.id.txtClear).setOnClickListener(v -> clearProductsList(v));
        edtTarList.setOnClickListener(v -> openProductList(v));

        //EdtInfo
        String txtInfo = getString(R.string.more_info);
        View edtInfo = findViewById(R.id.edtInfo);
        edtInfo.findViewById(R.id.txtClear).setVisibility(View.GONE);
        TextView txtDescInfo = (TextView) edtInfo.findViewById(R.id.txtDesc);
        EditText edtInfoStr = (EditText) edtInfo.findViewById(R.id.edt);
        edtInfoStr.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        edtInfoStr.setMaxLines(3);
        txtDescInfo.setText(txtInfo);
        edtInfoStr.setHint(txtInfo);
        changeTracker.track(this, edtInfo);

        addFieldRow(edtInfoStr, "info");

        //EdtFund
        String txtFund = getString(R.string.deposit_to_fund_account);
        edtFund = (MyCustomTextView) findViewById(R.id.edtFund);
        edtFund.setDescText(txtFund);
        edtFund.setOnClickListener(v -> pickFundAccount(v));
        // A new purchase deposits into the account saved as default, or account 1 when none is
        // saved; loadBuyFromDb may replace it in edit mode.
        fundAccountId = Prefs.getLong(Prefs.DEFAULT_FUND_ACC, 1L);
        edtFund.setText(FundUtils.getName(fundAccountId));

        // Loading the stored row fills the fixed inputs and sets the old totals and old items
        // before any save can run.
        if (editMode)
            loadBuyFromDb();

        // Runs last so it can skip every column already bound above.
        loadCustomFields();
    }

    /**
     * Setting the list to null, not to an empty array, makes saves store the now empty field text.
     * updateBuy then treats the list as empty and removes the output rows of every old product.
     */
    void clearProductsList(View view) {
        edtTarList.setText("");
        // A later picker call starts with no list, because openProductList passes the list only
        // when it is non-null and non-empty.
        ja_selectedItems = null;
    }

    /**
     * When products are already chosen, the picker opens in edit mode with the current JSON; the
     * result comes back with REQUEST_PICK_TAR.
     */
    void openProductList(View view) {
        Intent i = new Intent(this, ActivityAddProductToList.class);
        i.putExtra("activity", "customer_buy");
        // An empty or cleared list opens the picker without editMode.
        if (ja_selectedItems != null && ja_selectedItems.length() > 0) {
            i.putExtra("editMode", true);
            i.putExtra("jsonArray", ja_selectedItems.toString());
        }
        startActivityForResult(i, REQUEST_PICK_TAR);
    }

    /**
     * Every column of customer_buy not already bound to an input is offered to addCustomField. Its
     * label is read from the row whose id is 0, and addCustomField then keeps only the columns it
     * accepts.
     */
    void loadCustomFields() {
        ArrayList<String> addedFieldNames = new ArrayList<>();
        for (FieldRow f : fieldRows)
            addedFieldNames.add(f.fieldName);

        Cursor c;
        c = G.getDb().rawQuery("SELECT * FROM customer_buy", null);

        // Columns are taken from the result's header, so the query needs no rows for this step.
        for (String col : c.getColumnNames()) {
            if (!addedFieldNames.contains(col)) {
                Cursor c2;
                // If no row with id 0 exists the loop never runs, and that column gets no field.
                c2 = G.getDb().rawQuery("SELECT * FROM customer_buy WHERE id = 0", null);

                while (c2.moveToNext())
                    addCustomField(AppUtils.getCursorString(c2, col), col);

                c2.close();
            }
        }
        c.close();
    }

    /**
     * Opens the cheque form for this customer, passing this class's simple name as the calling
     * activity.
     */
    void add_chequeView(View view) {
        Intent i = new Intent(this, ActivityAddOrEditCheque.class);
        i.putExtra("activity", getClass().getSimpleName());
        i.putExtra("customer_id", customerId);
        startActivityForResult(i, REQUEST_EDIT_CHEQUE);
    }

    /**
     * Builds the menu sheet: the purchase image, an entry for adding a new column to customer_buy
     * and an entry for opening ActivityEditField.
     */
    void add_BS() {
        final a dialog = new a(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.bottom_sheet_add_customer, null);

        final CircleImageView iv = (CircleImageView) view.findViewById(R.id.imgFab);
        ((TextView) view.findViewById(R.id.txtFab)).setText(getText(R.string.ic_buy));

        ImageLoader imgLoader = new ImageLoader();
        imgLoader.loadImage(this, "customer_buy_" + customerBuyId, iv, lastEditDate);

        // Adding a column needs the storage permissions; without them the sheet just closes.
        view.findViewById(R.id.lyt_add_field).setOnClickListener(v -> {
            if (AppUtils.hasPermissions(this, AppUtils.STORAGE_PERMISSIONS)) {
                DialogUtils.showAddFieldDialog(this, "customer_buy");
                // Set after the dialog opens, so onWindowFocusChanged loads the new column once
                // focus returns.
                saveAll = true;
            }

            dialog.dismiss();
        });
        view.findViewById(R.id.lyt_edit).setOnClickListener(v -> {
            startActivity(new Intent(this, ActivityEditField.class));
            dialog.dismiss();
        });

        dialog.r(2);
        dialog.v(view);
        dialog.x(-2);
        dialog.s(true);
        dialog.z(new DecelerateInterpolator());
        dialog.D(new DecelerateInterpolator());
        dialog.y(200);
        dialog.C(200);
        dialog.show();
        AppUtils.applyFont((ViewGroup) view);
    }

    /**
     * Asked when leaving an edit with pending changes. Yes runs updateBuy, which may still stop at
     * the back-from-sale warning or the negative balance question and leave the screen open; no
     * closes without writing.
     */
    void showSaveDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) view.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
        txtTitle.setText(getText(R.string.save_befor_exis_title));
        txtDesc.setText(getText(R.string.save_befor_exis_desc));
        // The dialog is dismissed before updateBuy runs, so a negative balance question from
        // updateBuy is shown on its own.
        txtYes.setOnClickListener(v -> saveAndExitDialog(dialog, v));
        txtNo.setOnClickListener(v -> exitWithoutSavingDialog(dialog, v));
        AppUtils.applyFont((ViewGroup) view);
    }

    /**
     * Closes the prompt and saves; updateBuy closes the screen itself once it finishes writing.
     */
    private void saveAndExitDialog(Dialog dialog, View v) {
        dialog.dismiss();
        updateBuy();
    }

    /**
     * Leaves without writing any of the pending changes.
     */
    private void exitWithoutSavingDialog(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * Binds an input to a customer_buy column. Saves write every row in this list in the order it
     * was added, and loadCustomFields and loadNewField use the names to skip columns already
     * shown.
     */
    void addFieldRow(TextView v, String fieldName) {
        FieldRow f = new FieldRow();
        f.view = v;
        f.fieldName = fieldName;
        fieldRows.add(f);
    }

    /**
     * Initialised with the instance, before onCreate calls initViews and fills it.
     */
    ArrayList<FieldRow> fieldRows = new ArrayList<>();

    /**
     * One input and the column its text is written to.
     */
    static class FieldRow {
        TextView view;
        String fieldName;
    }

    //Add the newest custom column of customer_buy as a field
    public void loadNewField() {
        // Takes the last column in SELECT * order as the newest and returns early when it is
        // already bound, so reopening the add-field dialog without adding a column makes no
        // duplicate field.
        Cursor c;
        c = G.getDb().rawQuery("SELECT * FROM customer_buy", null);

        String[] arr = c.getColumnNames();
        // A table with no columns would make this index -1; customer_buy always has the columns
        // bound in initViews.
        String col =  arr[arr.length - 1];

        // Both cursors must be closed on the early return as well as at the end.
        for (FieldRow f : fieldRows) {
            if (f.fieldName.equals(col)) {
                c.close();
                return ;
            }
        }

        Cursor c2;
        // The label comes from the row with id 0; with no such row the label stays empty.
        c2 = G.getDb().rawQuery("SELECT * FROM customer_buy WHERE id = 0", null);
        String val = "";
        while (c2.moveToNext())
            val = AppUtils.getCursorString(c2, col);

        addCustomField(val, col);

        c2.close();
        c.close();

        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Warns that the balance will be negative. Type 0 retries saveBuy and type 1 retries
     * updateBuy; askNegative is cleared first, so the retry skips this check.
     */
    void showNegativeDialog(int type) {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();
        AppUtils.applyFont((ViewGroup) view);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        TextView txtYes = (TextView) view.findViewById(R.id.txtYes);
        TextView txtNo = (TextView) view.findViewById(R.id.txtNo);

        txtTitle.setText(getString(R.string.minesValue_title));
        txtDesc.setText(getString(R.string.minesValue_desc));
        txtYes.setText(R.string.yes_apply);
        txtNo.setText(R.string.no);

        // Any type other than 0 or 1 only closes the dialog.
        txtYes.setOnClickListener(v -> {
            askNegative = false;
            if (type == 0)
                saveBuy();
            else if (type == 1)
                updateBuy();
            dialog.dismiss();
        });

        txtNo.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Inserts a new purchase and applies it to the customer totals, payment, product stock,
     * deposit and fund account. Then it opens invoice info or closes the screen.
     */
    void saveBuy() {
        // Returns at once after a first save has started writing, so a second tap cannot insert
        // again.
        if (wasSaveAll)
            return;
        if (!AppUtils.hasPermissions(this, AppUtils.STORAGE_PERMISSIONS))
            return;

        // Besides giving the balance, this call refreshes buyPrice, payPrice and offPrice, which
        // the writes below use. Here the balance also subtracts the attached cheques, so a buy of
        // 1,000 with pay 0 and a 1,500 cheque gives -500 and the question is asked.
        double balance = calcuateBalance();
        if (askNegative && balance < 0) {
            showNegativeDialog(0);
            return;
        }

        // Set after the permission and negative checks, so a save stopped by them can still be
        // retried.
        wasSaveAll = true;
        ActivityCustomerList.needsRefresh = true;

        ArrayList<KeyValue> params = new ArrayList<>();

        for (FieldRow f : fieldRows) {
            // The list column holds the JSON of the chosen items, which loadBuyFromDb parses back
            // into oldItems; other columns hold their input's text.
            if (ja_selectedItems != null && f.fieldName.equals("customer_shoping_list"))
                params.add(new KeyValue(f.fieldName, "" + ja_selectedItems.toString()));
            else
                params.add(new KeyValue(f.fieldName, AppUtils.getText(f.view)));
        }

        //Add Chq_id for cheque transaction
        String chqIds = "";
        // Cheque ids are joined with a trailing # after each, so ids 5 and 9 become "5#9#", and
        // loadBuyFromDb splits them with ChequeUtils.splitIds.
        for (long id : chequeIds)
            chqIds += id + "#";

        params.add(new KeyValue("cheque", chqIds));
        DbWriter.insert("customer_buy", params, true);
        // The new row's id is read right after the insert; the payment, deposit and image below
        // all use it.
        customerBuyId = Long.parseLong(BuyCartHelper.getLastId());

        // Add to Cheque Buy
        if (chequeIds.size() > 0) {
            // Every attached cheque is linked to the new purchase.
            ChequeUtils.link(chequeIds, 1, customerBuyId);

            for (long id : chequeIds) {
                // Cheques whose status is 2 are also assigned to this customer.
                boolean isRecive = (ChequeUtils.getStatus("" + id) == 2);
                if (isRecive)
                    ChequeUtils.assignToCustomer(id, customerId);
            }
        }

        // Index 0, 1 and 2 of the customer's totals are the buy, pay and offs sums, and this
        // purchase is added to each. A buy sum of 1,000,000 plus a new buy of 250,000 becomes
        // 1,250,000.
        double[] customerPrices = CustomerUtils.getTotals(customerId);
        double mojodi = customerPrices[0];
        double forosh = customerPrices[1];
        double takhfif = customerPrices[2];

        ArrayList<KeyValue> customerParams = new ArrayList<>();
        customerParams.add(new KeyValue("buy", "" + (mojodi + buyPrice)));
        customerParams.add(new KeyValue("pay", "" + (forosh + payPrice)));
        customerParams.add(new KeyValue("offs", "" + (takhfif + offPrice)));
        DbWriter.update("customer", customerParams, new KeyValue("customer_id", "" + customerId), false);

        AppUtils.showToast(R.string.new_buy_added);

        // A payment row is written only for a positive payment; the deposit below uses its id
        // through CustomerPayRepo.getLastId.
        if (payPrice > 0) {
            ArrayList<KeyValue> params2 = new ArrayList<>();
            params2.add(new KeyValue("customer_id", "" + customerId));
            params2.add(new KeyValue("customer_buy_id", "" + customerBuyId));
            params2.add(new KeyValue("pay", "" + payPrice));
            params2.add(new KeyValue("name", "" + customerName));
            params2.add(new KeyValue("customer_pay_date", edtDate.getText()));
            params2.add(new KeyValue("customer_pay_time", edtTime.getText()));

            DbWriter.insert("customer_pay", params2, true);
        }

        //jsonArray To list object
        if (ja_selectedItems != null && ja_selectedItems.length() > 0) {
            // Each chosen product gets an output row tied to this purchase, and its stock rises by
            // the count. An item that fails to parse is skipped and the rest are still written.
            for (int i = 0; i < ja_selectedItems.length(); i++) {
                try {
                    JSONArray item = ja_selectedItems.getJSONArray(i);
                    // Items are read by position: 0 is the product id, 2 the count and 3 the unit
                    // price.
                    long pId = AppUtils.getJsonLong(item, 0);
                    double pCount = AppUtils.getJsonDouble(item, 2);
                    double price = AppUtils.getJsonDouble(item, 3);

                    //Add To Output
                    ArrayList<KeyValue> outputItem = new ArrayList<>();
                    outputItem.add(new KeyValue("info", getString(R.string.relative_to_buy) + "\"" + customerName + "\""));
                    outputItem.add(new KeyValue("output_date", edtDate.getText()));
                    outputItem.add(new KeyValue("output_time", edtTime.getText()));
                    outputItem.add(new KeyValue("output_count", "" + pCount));
                    outputItem.add(new KeyValue("sell_price", "" + price));
                    outputItem.add(new KeyValue("product_id", "" + pId));
                    outputItem.add(new KeyValue("customer_buy_id", "" + BuyCartHelper.getLastId()));

                    DbWriter.insert("output", outputItem, false);

                    // Update Magdar In Product
                    double lastMagdar = ProductUtils.getStock("" + pId);
                    // Stock goes up by the count: 12 in stock plus 3 bought gives 15. The product
                    // is then marked as changed.
                    ProductUtils.setStock(pId, lastMagdar + pCount);
                    ProductUtils.markChanged(pId);
                } catch (JSONException e) {
                }
            }
        }

        // The payment is recorded as a deposit into the chosen fund account, tied to the purchase,
        // the customer and the payment row inserted above.
        if (payPrice > 0) {
            ArrayList<KeyValue> depositElem = new ArrayList<>();
            depositElem.add(new KeyValue("fund_acc_id", "" + fundAccountId));
            depositElem.add(new KeyValue("price", "" + payPrice));
            depositElem.add(new KeyValue("customer_buy_id", "" + customerBuyId));
            // Read right after the customer_pay insert above, so it is that row's id.
            depositElem.add(new KeyValue("customer_pay_id", "" + CustomerPayRepo.getLastId()));
            depositElem.add(new KeyValue("customer_id", "" + customerId));
            depositElem.add(new KeyValue("date_time", "" + edtDate.getText() + " - " + edtTime.getText()));
            DbWriter.insert("deposit", depositElem, true);

            //Add Deposit To FundAccount
            ArrayList<KeyValue> FundElem = new ArrayList<>();
            // The account's deposit total grows by the payment: 400,000 stored plus 100,000 paid
            // gives 500,000.
            FundElem.add(new KeyValue("deposit", "" + AppUtils.sum(payPrice, FundUtils.getDeposit(fundAccountId))));
            DbWriter.update("fund_acc", FundElem, new KeyValue("fund_acc_id", "" + fundAccountId), false);
        }

        //save image
        try {
            // This local customerId holds the new purchase id, not the customer, so the file name
            // customer_buy_<id>.jpg matches the key the image loader uses for this purchase.
            String customerId = BuyCartHelper.getLastId();
            if (bitmap != null)
                AppUtils.saveBitmap(bitmap, G.getImageDir(), "customer_buy_" + customerId + ".jpg");
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_in_save_image);
        }

        // The customer's cached values are refreshed only after all the writes above.
        CustomerUtils.refresh(customerId);

        //Open Invoice Activity
        if (checkBoxAfterSave != null && checkBoxAfterSave.isChecked()) {
            // openInvoiceInfo finishes the screen itself, and the button listener is removed so it
            // cannot start another save.
            openInvoiceInfo();
            findViewById(R.id.fab).setOnClickListener(null);
        } else
            finish();
    }

    /**
     * Opens invoice info for the saved purchase and closes this screen. For a new purchase the id
     * is read again as the last inserted one; without storage permission nothing happens.
     */
    public void openInvoiceInfo() {
        if (!AppUtils.hasPermissions(this, AppUtils.STORAGE_PERMISSIONS))
            return;

        if (!editMode)
            customerBuyId = Long.parseLong(BuyCartHelper.getLastId());
        Intent i = new Intent(this, ActivityAddInvoiceInfo.class);
        i.putExtra("customer_buy_id", customerBuyId);
        startActivity(i);
        finish();
    }

    /**
     * Rewrites an existing purchase and moves every dependent value by the difference between the
     * new and the old amounts.
     */
    void updateBuy() {
        if (wasSaveAll)
            return;

        // A purchase with back-from-sale records is not edited; only a message is shown.
        if (BackFromSaleDb.countByBuyId(customerBuyId) > 0) {
            DialogUtils.showMessageDialog(this, getString(R.string.attention), getString(R.string.customer_buy_back_attention));
            return;
        }
        if (!AppUtils.hasPermissions(this, AppUtils.STORAGE_PERMISSIONS))
            return;

        // Prices are read here because calcuateBalance is not called on this path.
        buyPrice = AppUtils.getEditDouble(edtBuy);
        payPrice = AppUtils.getEditDouble(edtPay);
        offPrice = edtOff.getDouble();

        // This check does not count cheques: buy 100, pay 80 and discount 30 give -10, and the
        // question is asked.
        if (askNegative) {
            double mines = AppUtils.sumOfThree(buyPrice, -payPrice, -offPrice);
            if (mines < 0) {
                showNegativeDialog(1);
                return;
            }
        }

        wasSaveAll = true;
        ActivityCustomerList.needsRefresh = true;

        ArrayList<KeyValue> params = new ArrayList<>();

        // In edit mode fieldRows has no id or name, so only the editable and custom columns are
        // written.
        for (FieldRow f : fieldRows) {
            if (ja_selectedItems != null && f.fieldName.equals("customer_shoping_list"))
                params.add(new KeyValue(f.fieldName, "" + ja_selectedItems.toString()));
            else
                params.add(new KeyValue(f.fieldName, AppUtils.getText(f.view)));
        }

        //Add Chq_id for cheque transaction
        String chqIds = "";
        for (long id : chequeIds)
            chqIds += id + "#";

        params.add(new KeyValue("cheque", chqIds));
        // The row is matched by customer_buy_id.
        DbWriter.update("customer_buy", params, new KeyValue("customer_buy_id", "" + customerBuyId), true);

        // Add to Cheque Buy
        if (chequeIds.size() > 0) {
            ChequeUtils.link(chequeIds, 1, customerBuyId);

            for (long id : chequeIds) {
                boolean isRecive = (ChequeUtils.getStatus("" + id) == 2);
                if (isRecive)
                    ChequeUtils.assignToCustomer(id, customerId);
            }
        }

        // An existing payment row is rewritten with the new amount even when it is now 0.
        // Otherwise a row is inserted only for a positive payment, and currPayId takes its id for
        // the deposit below.
        long currPayId = CustomerPayRepo.findIdByBuyId("" + customerBuyId);
        if (currPayId > 0) {
            ArrayList<KeyValue> payEdit = new ArrayList<>();
            payEdit.add(new KeyValue("pay", "" + payPrice));
            payEdit.add(new KeyValue("customer_pay_date", ""+ edtDate.getText()));
            payEdit.add(new KeyValue("customer_pay_time", ""+ edtTime.getText()));
            DbWriter.update("customer_pay", payEdit, new KeyValue("customer_pay_id", "" + currPayId), true);
            CustomerPayRepo.refreshPay(currPayId);
        } else if (payPrice > 0){
            // The same columns as in saveBuy, so the new payment row is tied to this purchase and
            // customer.
            ArrayList<KeyValue> newPay = new ArrayList<>();
            newPay.add(new KeyValue("pay", "" + payPrice));
            newPay.add(new KeyValue("customer_buy_id", "" + customerBuyId));
            newPay.add(new KeyValue("customer_pay_date", "" + edtDate.getText()));
            newPay.add(new KeyValue("customer_pay_time", "" + edtTime.getText()));
            newPay.add(new KeyValue("name", "" + customerName));
            newPay.add(new KeyValue("customer_id", "" + customerId));
            DbWriter.insert("customer_pay", newPay, true);
            currPayId = AppUtils.parseLong(CustomerPayRepo.getLastId());
        }

        // The customer totals move by new minus old: stored buy 500, new 700 and a total of 3,000
        // give 3,200. A lowered value subtracts the same way.
        double[] customerPrices = CustomerUtils.getTotals(customerId);
        double mojodi = customerPrices[0];
        double forosh = customerPrices[1];
        double takhfif = customerPrices[2];
        // Each AppUtils.sum pairs the new amount with the negated old one, so it adds the
        // difference.
        mojodi = mojodi + AppUtils.sum(buyPrice, -oldBuy);
        forosh = forosh + AppUtils.sum(payPrice, -oldPay);
        takhfif = takhfif + AppUtils.sum(offPrice, -oldOff);

        ArrayList<KeyValue> customerParams = new ArrayList<>();
        customerParams.add(new KeyValue("buy", "" + mojodi));
        customerParams.add(new KeyValue("pay", "" + forosh));
        customerParams.add(new KeyValue("offs", "" + takhfif));
        DbWriter.update("customer", customerParams, new KeyValue("customer_id", "" + customerId), false);

        //use empty arrays when there is no list
        if (oldItems == null)
            oldItems = new JSONArray();

        if (ja_selectedItems == null)
            ja_selectedItems = new JSONArray();

        //jsonArray To list object
        ArrayList<AppUtils.LineItem> newItems = new ArrayList<>();
        ArrayList<AppUtils.LineItem> myOldItems = new ArrayList<>();
        // Both JSON lists are turned into LineItem lists so products can be matched by id with
        // AppUtils.containsProduct. Items that fail to parse are left out of the comparison.
        for (int i = 0; i < ja_selectedItems.length(); i++) {
            try {
                JSONArray item = ja_selectedItems.getJSONArray(i);
                long pId = AppUtils.getJsonLong(item, 0);
                String pName = AppUtils.getJsonString(item, 1);
                double pCount = AppUtils.getJsonDouble(item, 2);
                double price = AppUtils.getJsonDouble(item, 3);

                AppUtils.LineItem lineItem = new AppUtils.LineItem();
                lineItem.id = pId;
                lineItem.name = pName;
                lineItem.count = pCount;
                lineItem.price = price;

                newItems.add(lineItem);
            } catch (JSONException e) {
            }
        }

        //jsonArray To list object
        for (int i = 0; i < oldItems.length(); i++) {
            try {
                JSONArray item = oldItems.getJSONArray(i);
                long pId = AppUtils.getJsonLong(item, 0);
                String pName = AppUtils.getJsonString(item, 1);
                double pCount = AppUtils.getJsonDouble(item, 2);
                double price = AppUtils.getJsonDouble(item, 3);

                AppUtils.LineItem lineItem = new AppUtils.LineItem();
                lineItem.id = pId;
                lineItem.name = pName;
                lineItem.count = pCount;
                lineItem.price = price;

                myOldItems.add(lineItem);
            } catch (JSONException e) {
            }
        }

        // loadBuyFromDb makes oldItems the same object as ja_selectedItems, so this branch runs
        // while the picker has not returned a new list. Then only the date and time of the
        // existing output rows change, and stock is untouched.
        if (oldItems.equals(ja_selectedItems) || ja_selectedItems == null) {
            try {
                for (AppUtils.LineItem item : newItems) {
                    long pId = item.id;
                    if (AppUtils.containsProduct(myOldItems, pId)) {
                        ArrayList<KeyValue> newOutput = new ArrayList<>();
                        newOutput.add(new KeyValue("output_date", "" + edtDate.getText()));
                        newOutput.add(new KeyValue("output_time", edtTime.getText()));
                        // Marks each matching output row for sending to the server again.
                        newOutput.add(new KeyValue("is_send_to_server", "1"));

                        ArrayList<KeyValue> cond = new ArrayList<>();
                        cond.add(new KeyValue("product_id", "" + pId));
                        cond.add(new KeyValue("customer_buy_id", "" + customerBuyId));

                        DbWriter.updateWhere("output", newOutput, cond, false);
                    }
                }
            } catch (Exception e) {}
        } else {

            //new product Add to Output
            for (AppUtils.LineItem item : newItems) {
                long pId = item.id;
                String pName = item.name;
                double pCount = item.count;
                double price = item.price;

                // New products are inserted as output rows and their stock is raised by their
                // count.
                if (!AppUtils.containsProduct(myOldItems, pId)) {
                    ArrayList<KeyValue> outputItem = new ArrayList<>();
                    outputItem.add(new KeyValue("info", getString(R.string.relative_to_buy) + "\"" + customerName + "\""));
                    outputItem.add(new KeyValue("output_date", edtDate.getText()));
                    outputItem.add(new KeyValue("output_time", edtTime.getText()));
                    outputItem.add(new KeyValue("output_count", "" + pCount));
                    outputItem.add(new KeyValue("sell_price", "" + price));
                    outputItem.add(new KeyValue("product_id", "" + pId));
                    outputItem.add(new KeyValue("customer_buy_id", "" + customerBuyId));

                    DbWriter.insert("output", outputItem, false);

                    // Update Magdar In Product when Add
                    double lastMagdar = ProductUtils.getStock("" + pId);
                    // Unlike saveBuy, this path does not mark the product as changed.
                    ProductUtils.setStock(pId, lastMagdar + pCount);
                }
            }
            //updateProduct in Output
            for (AppUtils.LineItem item : newItems) {
                long pId = item.id;
                String pName = item.name;
                double pCount = item.count;
                double price = item.price;

                // Products in both lists get their output row rewritten, and stock is moved by the
                // change in count.
                if (AppUtils.containsProduct(myOldItems, pId)) {
                    // count stored for this product before the edit
                    double oldCount = 0 ;
                    // If a product appears twice in the old list, the last count found is used.
                    for (AppUtils.LineItem oldItem : myOldItems) {
                        if (oldItem.id == pId) oldCount = oldItem.count;
                    }

                    ArrayList<KeyValue> updateItem = new ArrayList<>();
                    updateItem.add(new KeyValue("output_count", "" + pCount));
                    updateItem.add(new KeyValue("sell_price", "" + price));
                    updateItem.add(new KeyValue("output_date", "" + edtDate.getText()));
                    updateItem.add(new KeyValue("output_time", edtTime.getText()));

                    ArrayList<KeyValue> condition = new ArrayList<>();
                    condition.add(new KeyValue("customer_buy_id", "" + customerBuyId));
                    condition.add(new KeyValue("product_id", "" + pId));
                    DbWriter.updateWhere("output", updateItem, condition, false);

                    double pMagdar = ProductUtils.getStock("" + pId);
                    // Stock minus the old count plus the new count: 20 in stock, old 5, new 8
                    // gives 23.
                    double thisPrice = AppUtils.sumOfThree(pMagdar, -oldCount, pCount);
                    ProductUtils.setStock(pId,thisPrice);
                }
            }
            //Delete removed Product from output
            for (AppUtils.LineItem item : myOldItems) {
                long pId = item.id;
                String pName = item.name;
                double pCount = item.count;

                // Products that left the list lose their output row, and their old count is taken
                // off stock: 20 minus 5 gives 15.
                if (!AppUtils.containsProduct(newItems, pId)) {
                    ArrayList<KeyValue> where = new ArrayList<>();
                    where.add(new KeyValue("customer_buy_id", "" + customerBuyId));
                    where.add(new KeyValue("product_id", "" + pId));
                    DbWriter.delete("output", where, false);

                    // When Delete last price
                    double pMagdar = ProductUtils.getStock("" + pId);
                    ProductUtils.setStock(pId, AppUtils.sum(pMagdar, -pCount));
                }
            }
        }

        //deposit linked to this buy
        long depositId = DepositDetailActivity.findIdByBuyId(customerBuyId);
        // lastFundId is the account the existing deposit went to. In edit mode the fund field is
        // locked, so deposit changes go to that same account.
        long lastFundId = DepositDetailActivity.getFundAccId(depositId);
        boolean isDwColum = DepositDetailActivity.exists(depositId);

        // A positive payment updates or creates the deposit; a zero payment deletes it.
        if (payPrice > 0) {
            if (isDwColum) {
                //UpdateItem BY deposit Id
                ArrayList<KeyValue> DepositClm = new ArrayList<>();
                DepositClm.add(new KeyValue("price", "" + payPrice));
                DepositClm.add(new KeyValue("date_time", "" + edtDate.getText() + " - " + edtTime.getText()));

                DbWriter.update("deposit", DepositClm, new KeyValue("deposit_id", "" + depositId), true);
            } else {
                //no deposit yet: insert one
                ArrayList<KeyValue> newDeposit = new ArrayList<>();
                newDeposit.add(new KeyValue("fund_acc_id", "" + fundAccountId));
                newDeposit.add(new KeyValue("price", "" + payPrice));
                newDeposit.add(new KeyValue("customer_buy_id", "" + customerBuyId));
                newDeposit.add(new KeyValue("customer_pay_id", "" + currPayId));
                newDeposit.add(new KeyValue("customer_id", "" + customerId));
                newDeposit.add(new KeyValue("date_time", "" + edtDate.getText() + " - " + edtTime.getText()));
                DbWriter.insert("deposit", newDeposit, true);

                //the new deposit goes to the selected fund account
                lastFundId = fundAccountId;
            }

            //Update FundAccount
            ArrayList<KeyValue> updateFund = new ArrayList<>();
            // The account total moves by new minus old payment: 1,000 stored, old pay 300, new pay
            // 500 gives 1,200. oldPay is subtracted in the insert case as well.
            updateFund.add(new KeyValue("deposit", "" + AppUtils.sumOfThree(payPrice, FundUtils.getDeposit(lastFundId), -oldPay)));
            DbWriter.update("fund_acc", updateFund, new KeyValue("fund_acc_id", "" + lastFundId), false);
        } else {
            //no payment: delete the deposit
            DepositDetailActivity.delete(depositId, true);
        }

        AppUtils.showToast(R.string.buy_edited);

        //save image
        try {
            if (bitmap != null)
                AppUtils.saveBitmap(bitmap, G.getImageDir(), "customer_buy_" + customerBuyId + ".jpg");
        } catch (Exception e) {
            AppUtils.logError(AppUtils.getCallerName(), e);
            AppUtils.showToast(R.string.error_in_save_image);
        }

        CustomerUtils.refresh(customerId);

        //Open Invoice Activity
        if (checkBoxAfterSave != null && checkBoxAfterSave.isChecked()) {
            // openInvoiceInfo finishes the screen itself, and the button listener is removed so it
            // cannot start another save.
            openInvoiceInfo();
            findViewById(R.id.fab).setOnClickListener(null);
        } else
            finish();
    }

    /**
     * Adds an input for one custom customer_buy column, using name as its label. The column name
     * decides the input kind, and in edit mode the stored value is filled in.
     */
    void addCustomField(String name, String fieldName) {
        // Only column names containing TEXT, PHONE or PRICE get an input; all other unbound
        // columns are skipped.
        if (!fieldName.contains("TEXT") && !fieldName.contains("PHONE") && !fieldName.contains("PRICE"))
            return;

        //check Black list
        if (HiddenFields.getAll().contains(fieldName))
            return;

        View v = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView descCustom = (TextView) v.findViewById(R.id.txtDesc);
        EditText edtCustom = (EditText) v.findViewById(R.id.edt);
        edtCustom.setSingleLine();
        // Registered before its value is set, so saves write this column like any fixed field.
        addFieldRow(edtCustom, fieldName);

        // The checks run in this order, so a name containing both TEXT and PRICE is treated as
        // text.
        if (fieldName.contains("TEXT")) {
            edtCustom.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            edtCustom.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        } else if (fieldName.contains("PHONE")) {
            edtCustom.setInputType(InputType.TYPE_CLASS_NUMBER);
            edtCustom.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))});
        } else if (fieldName.contains("PRICE")) {
            edtCustom.setInputType(InputTypes.PRICE);
            edtCustom.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))});

            ChangeTracker changeTracker = new ChangeTracker();
            changeTracker.setPriceMode(true);
            changeTracker.track(this, v);
        }

        if (editMode) {
            Cursor c;

            // Each custom field runs its own query for the current row. With no matching row the
            // field stays empty.
            c = G.getDb().rawQuery("SELECT * FROM customer_buy WHERE customer_buy_id = " + customerBuyId + ";", null);
            String val = "";

            if (c.moveToFirst())
                val = AppUtils.getCursorString(c, fieldName);

            c.close();

            if (fieldName.contains("PRICE")) {
                double price = AppUtils.parseDouble(val);
                edtCustom.setText(G.getNumberFormat().format(price));
            } else
                edtCustom.setText(val);
        }

        descCustom.setText(name);
        edtCustom.setHint(name);
        new ChangeTracker().track(this, v);

        // Inserted before the last child of lytAll, which is the check box added in setupCheckBox.
        lytAll.addView(v, lytAll.getChildCount() - 1);
    }

    /**
     * Writes the picked date into the date field when the picker reports a non-null date.
     */
    private void setDateFromPicker(int requestCode, String date, String time) {
        if (date != null) {
            edtDate.setText(date);
        }
    }

    /**
     * Writes the picked time into the time field when the picker's date value is non-null.
     */
    private void setTimeFromPicker(int requestCode, String date, String time) {
        if (date != null) {
            edtTime.setText(time);
        }
    }

    /**
     * Fills the form from the stored purchase. It records oldBuy, oldPay, oldOff and oldItems for
     * updateBuy, rebuilds the cheque chips and picks the fund account from the linked deposit.
     * Setting the price fields fires their watchers, so the bottom balance is computed too.
     */
    void loadBuyFromDb() {
        if (customerId == 0) {
            AppUtils.showToast(R.string.customer_not_found);
            finish();
            return;
        }

        Cursor c;
        // If several rows match, the loop below keeps the values of the last one.
        c = G.getDb().rawQuery("select * from customer_buy where customer_buy_id = '" + customerBuyId + "' ;", null);
        String name = "", buyDate = "", buyTime = "", shopingList = "", info = "", chequesStr = "";

        // A purchase with no stored row leaves every value at its default, so the form shows zeros
        // and empty text.
        while (c.moveToNext()) {
            name = AppUtils.getCursorString(c, "name");
            shopingList = AppUtils.getCursorString(c, "customer_shoping_list");
            oldBuy = AppUtils.getCursorDouble(c, "buy");
            oldPay = AppUtils.getCursorDouble(c, "pay");
            oldOff = AppUtils.getCursorDouble(c, "offs");
            info = AppUtils.getCursorString(c, "info");
            buyDate = AppUtils.getCursorString(c, "customer_buy_date");
            buyTime = AppUtils.getCursorString(c, "customer_buy_time");
            chequesStr = AppUtils.getCursorString(c, "cheque");
            lastEditDate = AppUtils.getCursorLong(c, "last_edit_date");

            try {
                if (shopingList.length() > 0) {
                    ja_selectedItems = new JSONArray(shopingList);
                    // Both fields point to one array. updateBuy relies on this: it takes the
                    // date-only branch until the picker replaces ja_selectedItems.
                    oldItems = ja_selectedItems;
                }

            } catch (JSONException e) {
                AppUtils.logError(AppUtils.getCallerName(), e);
            }
        }
        //load image
        ImageLoader imgLoader = new ImageLoader();
        imgLoader.loadImage(this , "customer_buy_" + customerBuyId , img, lastEditDate );
        c.close();

        EditText edt = (EditText) findViewById(R.id.edtId).findViewById(R.id.edt);
        edt.setText("" + customerId);

        edt = (EditText) findViewById(R.id.edtName).findViewById(R.id.edt);
        edt.setText("" + name);

        // Stored amounts are shown in the app's number format, which getEditDouble later parses
        // back.
        edt = (EditText) findViewById(R.id.edtBuy).findViewById(R.id.edt);
        edt.setText("" + G.getNumberFormat().format(oldBuy));

        edt = (EditText) findViewById(R.id.edtPay).findViewById(R.id.edt);
        edt.setText("" + G.getNumberFormat().format(oldPay));

        edt = (EditText) findViewById(R.id.edtOff).findViewById(R.id.edt);
        edt.setText("" + G.getNumberFormat().format(oldOff));

        edt = (EditText) findViewById(R.id.edtList).findViewById(R.id.edt);
        edt.setMaxLines(10);
        edt.setSingleLine(false);
        edt.setText("" + AppUtils.formatProductList(shopingList));

        edt = (EditText) findViewById(R.id.edtInfo).findViewById(R.id.edt);
        edt.setText("" + info);

        edtDate.setText("" + buyDate);
        edtTime.setText("" + buyTime);
        // Stored ids such as "5#9#" are split, and each becomes a chip and an entry in chequeIds.
        for (String chequId : ChequeUtils.splitIds(chequesStr))
            addChequeView(AppUtils.parseLong(chequId));

        // The fund field shows the account of the deposit linked to this purchase, or the default
        // account when there is none.
        fundAccId = DepositDetailActivity.findFundAccIdByBuyId(customerBuyId);
        DepositDetailActivity.findIdByBuyId(customerBuyId);

        if (fundAccId > 0) {
            edtFund.setText(FundUtils.getName(fundAccId));
            fundAccountId = fundAccId;
        } else {
            fundAccId = FundUtils.getDefaultId();
            edtFund.setText(FundUtils.getName(fundAccId));
            fundAccountId = fundAccId;
        }

        // In edit mode the fund account cannot be changed; updateBuy keeps deposits on the account
        // they already use.
        edtFund.setOnClickListener(null);
    }

    /**
     * Balance is buy minus pay, discount and attached cheques, and it also stores the three prices
     * in fields for the save paths. A cheque of type 2 counts negatively: buy 1,000, pay 300,
     * discount 100 and a 200 cheque give 400, or 800 when the cheque is type 2.
     */
    double calcuateBalance() {
        buyPrice = AppUtils.getEditDouble(edtBuy);
        payPrice = AppUtils.getEditDouble(edtPay);
        offPrice = edtOff.getDouble();

        double chequesValue = 0;
        for (long cId : chequeIds) {
            double cBalance = ChequeUtils.getAmount(cId);
            // A cheque of type 2 is counted with a negative amount.
            if (ChequeUtils.getType(cId) == 2.0)
                cBalance = -cBalance;
            chequesValue += cBalance;
        }

        // AppUtils.sumOfFour adds the four terms, so the cheque total is subtracted after its
        // signs are applied.
        double mines = AppUtils.sumOfFour(buyPrice, -payPrice, -offPrice, -chequesValue);
        return mines;
    }

    /**
     * Updates the bottom line with the current balance.
     */
    void updateTotalText() {
        double totalRemaining = calcuateBalance();

        // Zero or more is shown as the amount still due on the purchase. Below zero, the absolute
        // value is shown with a trailing minus as colored HTML: -500 shows as 500- followed by the
        // currency.
        if (totalRemaining >= 0)
            txtBottomTitle.setText(getString(R.string.estimate_from_buy) + " " + G.getNumberFormat().format(totalRemaining) + " " + G.getCurrency());
        else
            txtBottomTitle.setText(Html.fromHtml(getString(R.string.talabe_moshtari) + " " + AppUtils.colorText(G.getNumberFormat().format(Math.abs(totalRemaining)) + "- ", false, true) + G.getCurrency()));
    }

    /**
     * Adds the cheque to chequeIds if it is not there yet and always adds a chip for it, so
     * callers that rebuild chips must clear the old ones first. The chip shows the cheque's signed
     * amount, and the balance is recomputed.
     */
    void addChequeView(long cId) {
        if (cId == 0)
            return;

        // The list keeps each id once, even though onResume calls this again for ids already in
        // it.
        if (!chequeIds.contains(cId))
            chequeIds.add(cId);

        double price= ChequeUtils.getAmount(cId);
        if (ChequeUtils.getType(cId) == 2.0)
            price = -price;

        View v;
        // Negative amounts, from type 2 cheques, show their absolute value with a trailing minus.
        if (price >= 0)
            v = ChequeUtils.createChipView(this, G.getNumberFormat().format(price) + " " + G.getCurrency());
        else
            v = ChequeUtils.createChipView(this, G.getNumberFormat().format(Math.abs(price)) + "- " + G.getCurrency());

        v.setOnClickListener(view -> openCheque(cId, view));
        edtCheque.addItem(v);
        v.findViewById(R.id.txtIcon).setOnClickListener(view -> removeCheque(v, cId, view));

        updateTotalText();
        AppUtils.applyFont((ViewGroup) v);
    }

    /**
     * Opens the cheque in edit mode without waiting for a result. isChequeChange makes onResume
     * rebuild the chips so new amounts show.
     */
    void openCheque(long id, View view) {
        Intent i = new Intent(this, ActivityAddOrEditCheque.class);
        i.putExtra("cheque_id", id);
        i.putExtra("editMode", true);
        isChequeChange = true;
        startActivity(i);
    }

    /**
     * Removes the chip and the id and unlinks the cheque at once, before any save, then recomputes
     * the balance.
     */
    void removeCheque(View v, long id, View view) {
        edtCheque.removeItem(v);
        // Casting to Long makes this call List.remove(Object); a plain long would pick remove(int)
        // and remove by index.
        chequeIds.remove((Long) id);
        ChequeUtils.unlink(id);
        updateTotalText();
    }

    /**
     * Opens the fund account selector; the chosen id goes to setFundAccount.
     */
    private void pickFundAccount(View view) {
        FundAccountSelector selector = new FundAccountSelector();
        selector.show(this, "fund_acc");
        selector.setOnSelectListener((id) -> setFundAccount(id));
    }

    /**
     * Sets the account used for the deposit on the next save and shows its name.
     */
    private void setFundAccount(long id) {
        fundAccountId = id;
        edtFund.setText(FundUtils.getName(id));

        long type = FundUtils.getType(id);
        // The description reads "deposit to fund" for fund-type accounts and "deposit to account"
        // for all others.
        if (type == (FundUtils.TYPE_FUND)) {
            edtFund.setDescText(getString(R.string.deposit_to_fund));
        } else {
            edtFund.setDescText(getString(R.string.deposit_to_account));
        }
    }
}
