/*
 * Records a new purchase from a seller, or edits an existing one. The form holds the amount,
 * payment, discount, cheques, date, time, an item list, a note, extra columns and a picture, and
 * saving writes them to seller_buy and updates the related tables. onCreate reads the seller and
 * the mode from the intent. initViews builds each field and registers it with a database column,
 * and in edit mode loadBuy fills the fields from the stored row. Text watchers keep the discount
 * amount and percent in step and refresh the balance line through updateSummary. The save button
 * calls saveNewBuy or updateBuy, which may stop for a confirmation dialog and re-enter with a flag
 * set, then update seller totals, seller_pay, input and stock, withdrawal and fund_acc rows before
 * finishing.
 */
package ir.zallemex.supermarket.seller.buy;

import android.app.Dialog;
import android.content.Context;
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
import androidx.core.content.FileProvider;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.yalantis.ucrop.UCrop;

import d.f.a.e.a;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.back_from_sale.BackFromSaleDb;
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ProductUtils;
import ir.zallemex.supermarket.seller.pay.PayUtils;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

import tools.ActivityAddProductToList;
import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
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
import tools.db.DbWriter;
import tools.db.HiddenFields;
import tools.my_selector.FundAccountSelector;

/**
 * Handles clicks for the picture, the save button and the menu label itself; the other views get
 * lambdas.
 */
public class ActivityAddOrEditSellerBuy extends BaseActivity implements View.OnClickListener {


    private CircleImageView imageView;
    private MyCustomEditText offEdit;
    private EditText buyEdit, listEdit, payEdit;
    private LinearLayout allLayout;
    private MyCustomFlexView chequeView;
    /**
     * Request code for the cheque screen started by addCheque; onActivityResult matches it and
     * adds the returned cheque id.
     */
    private int chequeRequestCode = 478;
    private MyCustomTextView fundView;
    private TextView fabText;
    private TextView menuText;
    private MyCustomDateView dateView;
    private MyCustomDateView timeView;
    PersianCalendar calendar;

    /**
     * Amounts read from the inputs by calculateBalance, saveNewBuy and updateBuy; each read
     * overwrites them, so they hold the last values seen rather than live state.
     */
    private double buyAmount = 0, payAmount = 0, offAmount = 0;
    /**
     * Amounts of the stored buy, set only by loadBuy; updateBuy subtracts them to apply just the
     * change to seller totals and fund withdrawals. They stay zero for a new buy.
     */
    private double oldBuyAmount = 0, oldPayAmount = 0, oldOffAmount = 0;
    /**
     * Set when the field picker is opened from the menu; the next window focus then calls
     * addLastColumn to show the newly added column.
     */
    private boolean columnPending = false;
    /**
     * True until the first window focus, when ChangeTracker.hasChanges is cleared so text set
     * while building and loading the screen is not taken as an edit.
     */
    private boolean firstFocus = true;

    /**
     * Fund or account the payment is withdrawn from. It starts as the last one stored in Prefs,
     * with 1 when none is stored, and is replaced by setFund or, in edit mode, by loadBuy.
     */
    private long fundAccountId = 0;
    /**
     * last_edit_date of the stored buy, passed to ImageLoader with the image key; zero for a new
     * buy.
     */
    private long lastEditDate = 0L;
    /**
     * Fund id found for the buy's withdrawal in loadBuy, or the default fund when there is none.
     */
    private long fundId = 0;

    /**
     * Pairs an input view with the seller_buy column its text is saved to.
     */
    static class FieldEntry {

        TextView view;
        String key;
    }

    /**
     * Registered fields in registration order; saveNewBuy and updateBuy turn each one into a
     * column value, and loadCustomFields and addLastColumn use the keys to skip columns that
     * already have a view.
     */
    private ArrayList<FieldEntry> entries = new ArrayList<>();

    /**
     * Appends without checking for duplicates, so a key registered twice would appear twice in the
     * saved value list.
     */
    private void registerField(TextView view, String key) {
        FieldEntry entry = new FieldEntry();
        entry.view = view;
        entry.key = key;
        entries.add(entry);
    }

    private String sellerName = "";
    /**
     * sellerBuyId comes from the intent in edit mode; saveNewBuy replaces it with the id of the
     * new row.
     */
    private long sellerId = 0L, sellerBuyId = 0L;
    TextView bottomTitle;
    /**
     * When true, the save methods stop at showMinesDialog if payment plus discount exceed the buy;
     * onMinesValueChoice clears it so the retried save gets through.
     */
    private boolean checkBalance = true;
    boolean editMode = false;
    /**
     * Set just before the first database write and never cleared here, so a second tap during
     * saving returns at once; onSaveAndExit also reads it to tell whether updateBuy got past its
     * checks.
     */
    private boolean saving = false;
    Bitmap picture;
    /**
     * Set by onApplyBalance when the user accepts paying more than the fund holds, so the retried
     * saveNewBuy skips the fund balance check.
     */
    private boolean balanceConfirmed = false;
    /**
     * Item list as a JSONArray of arrays: index 0 is the product id, 1 the name, 2 the quantity
     * added to stock, 3 the buy price. It is null until loaded or returned by the product picker.
     */
    private JSONArray shoppingList;
    /**
     * Request code for ActivityAddProductToList, matched in onActivityResult.
     */
    private int shoppingListRequestCode = 433;
    /**
     * List as loaded from the stored buy; updateBuy compares it with shoppingList to find added,
     * changed and removed items.
     */
    private JSONArray originalShoppingList;
    /**
     * Cheque ids attached to this buy, kept without duplicates; saved as a '#'-separated string
     * and summed by calculateBalance.
     */
    private ArrayList<Long> chequeIds;
    private MyCustomEditText offPercentEdit;
    /**
     * Guard flags between the two discount watchers. Each is set while its own watcher writes to
     * the other field, so the other watcher skips its recalculation and the two don't keep
     * updating each other.
     */
    private boolean updatingFromPercent, updatingFromAmount = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seller_buy);
        fabText = findViewById(R.id.txtFab);
        chequeIds = new ArrayList<>();

        // A seller_id of 0, which is what a missing extra gives, closes the screen below.
        sellerId = getIntent().getLongExtra("seller_id", 0);
        sellerName = getIntent().getStringExtra("seller_name");
        editMode = getIntent().getBooleanExtra("editMode", false);
        sellerBuyId = getIntent().getLongExtra("seller_buy_id", 0);
        // Edit mode only changes the title and save icon here; the stored row is loaded at the end
        // of initViews.
        if (editMode) {
            title = getString(R.string.edit_buy);
            fabText.setText(getText(R.string.ic_save));
        } else {
            title = getString(R.string.new_buy_from_seller);
            fabText.setText(getText(R.string.add_to_cart));
        }


        // Returns before initViews, so no field or listener is set up when the screen closes.
        if (sellerId == 0) {
            AppUtils.showErrorMessage(getString(R.string.seller_not_found));
            finish();
            return;
        }
        // Marketer users need a sell permission that is not denied to open this screen.
        if (UserSession.isMarketer()) {
            int val = MarketerPermissions.getPermission(MarketerPermissions.PERMISSION_SELL);
            if (val == MarketerPermissions.ACCESS_DENIED) {
                AppUtils.showToast(R.string.no_permission);
                finish();
                return;
            }
        }

        allLayout = findViewById(R.id.lytAll);

        bottomTitle = findViewById(R.id.txtTitleBottom);
        imageView = findViewById(R.id.img);
        imageView.setOnClickListener(this);

        findViewById(R.id.fab).setOnClickListener(this);

        calendar = new PersianCalendar();
        calendar.setTimeZone(TimeZone.getDefault());

        // bottomTitle and imageView must already be found, since loadBuy and addChequeById inside
        // initViews use them through ImageLoader and updateSummary.
        initViews();
        checkBalance = true;

        menuText = findViewById(R.id.txtRight);
        menuText.setOnClickListener(this);
        menuText.setText(getString(R.string.menu));
        menuText.setRotation(90);
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back label is bound again on each resume.
        findViewById(R.id.txtBack).setOnClickListener(v -> onBackClicked(v));
        // openCheque sets this flag. The cheque box is rebuilt from chequeIds so amounts edited in
        // the cheque screen are shown and summed again. The flag is not cleared, so every later
        // resume rebuilds too.
        if (returnedFromCheque) {
            chequeView.clear();
            for (Long chequeId : chequeIds) {
                addChequeById(chequeId);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs addLastColumn once after returning from the field picker opened in onAddField.
        if (hasFocus && columnPending) {
            addLastColumn();
            columnPending = false;
        }
        if (hasFocus && columnPending) {
            addLastColumn();
            columnPending = false;
        }
        // First focus comes after initViews and loadBuy have set their text, so clearing the flag
        // here keeps that text from counting as an unsaved edit.
        if (hasFocus && firstFocus) {
            ChangeTracker.hasChanges = false;
            firstFocus = false;
        }
    }

    /**
     * Shows the selected date value; a null value leaves the field unchanged.
     */
    private void onDateSelected(int viewId, String value, String label) {
        if (value != null) {
            dateView.setText(value);
        }
    }

    /**
     * Unlike the date handler, this one shows the label rather than the value.
     */
    private void onTimeSelected(int viewId, String value, String label) {
        if (value == null) return;
        timeView.setText(label);
    }

    /**
     * Dropping the list makes the next save write the field's empty text instead of JSON.
     */
    private void clearShoppingList(View view) {
        listEdit.setText("");
        shoppingList = null;

    }

    private boolean returnedFromCheque = false;

    private void initViews() {

        // The seller code is read-only and is registered for saving only for a new buy, so
        // updateBuy never rewrites seller_id or name.
        View edt = findViewById(R.id.edtId);
        edt.findViewById(R.id.txtClear).setVisibility(View.GONE);
        TextView txtDesc = edt.findViewById(R.id.txtDesc);
        EditText txt = edt.findViewById(R.id.edt);
        txt.setEnabled(false);
        txt.setText(sellerId + "");
        txtDesc.setText(R.string.seller_code);
        if (!editMode) registerField(txt, "seller_id");
        edt.requestFocus();

        edt = findViewById(R.id.edtName);
        edt.findViewById(R.id.txtClear).setVisibility(View.GONE);
        txtDesc = edt.findViewById(R.id.txtDesc);
        txt = edt.findViewById(R.id.edt);
        txt.setEnabled(false);
        txt.setText(sellerName + "");
        txtDesc.setText(R.string.seller_name);
        if (!editMode) registerField(txt, "name");

        // The hint is the label plus the currency in brackets, used both as hint and description.
        String hint = getString(R.string.buy_amount) + " (" + G.getCurrency() + ")";

        edt = findViewById(R.id.edtBuy);
        txtDesc = edt.findViewById(R.id.txtDesc);
        buyEdit = edt.findViewById(R.id.edt);
        buyEdit.setInputType(InputTypes.NUMBER_DECIMAL);
        buyEdit.setHint(hint);
        // Input length is capped by the edt_price_max_lenght resource.
        buyEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))
        });
        txtDesc.setText(hint);

        ChangeTracker t = new ChangeTracker();
        t.setPriceFormat(true);
        hideKeyboard();
        t.track(this, edt);

        // Any change to the buy amount clears both discount fields, because a discount worked out
        // against the old amount no longer fits; the summary is then refreshed.
        buyEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                if (offEdit.getText().length() > 0) {
                    offEdit.setText("");
                }
                if (offPercentEdit.getText().length() > 0) {
                    offPercentEdit.setText("");
                }
                updateSummary();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                super.beforeTextChanged(s, i, i1, i2);
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }
        });

        registerField(buyEdit, "buy");

        hint = getString(R.string.payed) + " (" + G.getCurrency() + ")";

        edt = findViewById(R.id.edtPay);
        txtDesc = edt.findViewById(R.id.txtDesc);
        payEdit = edt.findViewById(R.id.edt);
        payEdit.setInputType(InputTypes.NUMBER_DECIMAL);
        payEdit.setHint(hint);
        payEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))
        });
        txtDesc.setText(hint);

        t = new ChangeTracker();
        t.setPriceFormat(true);
        hideKeyboard();
        t.track(this, edt);

        registerField(payEdit, "pay");

        // Payment changes only refresh the balance line.
        payEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                updateSummary();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
                super.beforeTextChanged(s, i, i1, i2);
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }
        });

        // The add button of the cheque box opens the cheque screen.
        chequeView = findViewById(R.id.edtCheque);
        chequeView.setHintAndDescText(getString(R.string.payed_cheques));
        chequeView.setClearBtnVisibility(false);
        chequeView.findViewById(R.id.lytAdd).setOnClickListener(v -> addCheque(v));

        offPercentEdit = findViewById(R.id.offPercent);
        offEdit = findViewById(R.id.edtOff);
        // Only the discount amount is saved, as offs; the percent field is not registered and is
        // only derived on screen.
        registerField(offEdit.getEditText(), "offs");

        offEdit.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // With no buy amount a discount can't be converted, so a non-zero value is wiped
                // from both fields.
                if (AppUtils.readDouble(buyEdit) == 0) {
                    if (offEdit.getDouble() != 0) {
                        offEdit.setText("");
                        offPercentEdit.setText("");
                    }
                } else {
                    // Skipped while the percent watcher is writing here, so the two fields don't
                    // loop.
                    if (!updatingFromPercent) {
                        updatingFromAmount = true;
                        double enteredOffAmount = AppUtils.readDouble(offEdit.getEditText());
                        double buyAmount = AppUtils.readDouble(buyEdit);
                        double partOff;
                        if (buyAmount > 0) {
                            // Percent is discount / buy × 100; for example, 50,000 off 200,000
                            // gives 25.
                            partOff = (enteredOffAmount / buyAmount) * 100;
                        } else {
                            partOff = 0d;
                        }
                        // Above 100% the value is clamped: the percent becomes 100 and the
                        // discount is reset to the full buy amount, so 250,000 off 200,000 becomes
                        // 200,000 and 100.
                        if (partOff > 100) {
                            offPercentEdit.setText("" + G.getNumberFormat().format(100));
                            offEdit.setText("" + G.getNumberFormat().format(buyAmount));
                        } else if (partOff == 0) {
                            offPercentEdit.setText("0");
                        } else {
                            offPercentEdit.setText("" + G.getNumberFormat().format(partOff));
                        }
                        updatingFromAmount = false;
                        updateSummary();
                    }
                }
            }
        });

        offPercentEdit.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (AppUtils.readDouble(buyEdit) == 0) {
                    if (offPercentEdit.getDouble() != 0) {
                        offPercentEdit.setText("");
                        offEdit.setText("");
                    }
                } else {
                    if (!updatingFromAmount) {
                        updatingFromPercent = true;
                        double enteredOffPercent = AppUtils.readDouble(offPercentEdit.getEditText());
                        double buyAmount = AppUtils.readDouble(buyEdit);
                        // Amount is percent / 100 × buy; for example, 10% of 200,000 gives 20,000.
                        double partOff = (enteredOffPercent / 100) * buyAmount;
                        // A percent above 100 gives more than the buy amount and is clamped the
                        // same way as in the amount watcher.
                        if (partOff > buyAmount) {
                            offPercentEdit.setText("" + G.getNumberFormat().format(100));
                            offEdit.setText("" + G.getNumberFormat().format(buyAmount));
                        } else if (partOff == 0) {
                            offEdit.setText("0");
                        } else {
                            offEdit.setText("" + G.getNumberFormat().format(partOff));
                        }
                        updatingFromPercent = false;
                        updateSummary();
                    }
                }
            }
        });


        hint = getString(R.string.buy_date);
        dateView = findViewById(R.id.edtDate);
        dateView.setHintAndDescText(hint);
        dateView.disableClearIcon();
        // Date and time are saved from the text of their views, not from the calendar.
        registerField(dateView.getTextView(), "seller_buy_date");
        dateView.setText(AppUtils.getToday());
        dateView.setShowTime(Boolean.FALSE);
        dateView.setShowDate(Boolean.TRUE);
        dateView.setTimeLabel(AppUtils.getToday());
        dateView.setDateSelectedListener((viewId, value, label) -> onDateSelected(viewId, value, label));

        hint = getString(R.string.buy_hour);
        timeView = findViewById(R.id.edtTime);
        timeView.setHintAndDescText(hint);
        timeView.disableClearIcon();
        registerField(timeView.getTextView(), "seller_buy_time");
        timeView.setText(AppUtils.getNow());
        timeView.setShowDate(Boolean.FALSE);
        timeView.setShowTime(Boolean.TRUE);
        timeView.setTimeLabel(AppUtils.getToday());
        timeView.setDateSelectedListener((viewId, value, label) -> onTimeSelected(viewId, value, label));

        hint = getString(R.string.buy_list);
        edt = findViewById(R.id.edtList);
        edt.findViewById(R.id.txtClear).setVisibility(View.GONE);
        txtDesc = edt.findViewById(R.id.txtDesc);
        listEdit = edt.findViewById(R.id.edt);
        listEdit.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(1000)
        });
        listEdit.setMaxLines(10);
        listEdit.setSingleLine(false);
        txtDesc.setText(hint);
        listEdit.setHint(hint);
        t = new ChangeTracker();
        hideKeyboard();
        t.track(this, edt);

        registerField(listEdit, "seller_shoping_list");

        // Typing is disabled; the field is filled only from the product picker, which a click
        // opens.
        listEdit.setKeyListener(null);
        listEdit.setInputType(InputType.TYPE_NULL);
        listEdit.setFocusable(false);

        edt.findViewById(R.id.txtClear).setOnClickListener(view -> clearShoppingList(view));

        listEdit.setOnClickListener(v -> openShoppingList(v));

        hint = getString(R.string.more_info);
        edt = findViewById(R.id.edtInfo);
        edt.findViewById(R.id.txtClear).setVisibility(View.GONE);
        txtDesc = edt.findViewById(R.id.txtDesc);
        txt = edt.findViewById(R.id.edt);
        txt.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(500)
        });
        txt.setMaxLines(3);
        txtDesc.setText(hint);
        txt.setHint(hint);
        t = new ChangeTracker();
        hideKeyboard();
        t.track(this, edt);
        registerField(txt, "info");


        hint = getString(R.string.withdrawal_from_fund_acc);
        fundView = findViewById(R.id.edtFund);
        fundView.setDescText(hint);
        fundView.setOnClickListener(v -> chooseFund(v));
        // Falls back to 1 when Prefs holds no last fund.
        fundAccountId = Prefs.getLong(Prefs.KEY_LAST_FUND, 1);
        fundView.setText(FundUtils.getFundLabel(fundAccountId));

        // loadBuy runs after every view above exists, because it sets their text and adds cheques
        // that recompute the summary.
        if (editMode) {
            loadBuy();
        }
        // Custom columns are added after the built-in fields are registered, so only columns
        // without a view get a new one.
        loadCustomFields();
    }

    /**
     * Adds an input for each seller_buy column that has no registered field, using that column's
     * value in the row with id 0 as the hint.
     */
    void loadCustomFields() {
        ArrayList<String> list = new ArrayList<>();
        for (FieldEntry entry : entries) {
            list.add(entry.key);
        }
        // Only the column names are taken from this query; its rows are not read.
        String query = "SELECT * FROM seller_buy";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        String[] columns = cursor.getColumnNames();

        for (String column : columns) {
            if (!list.contains(column)) {
                // When no row with id 0 exists, the loop body never runs and no field is added for
                // that column.
                query = "SELECT * FROM seller_buy WHERE id = 0";
                Cursor c = G.getDatabase().rawQuery(query, null);
                while (c.moveToNext()) {
                    addCustomField(AppUtils.getCursorString(c, column), column);
                }
                c.close();
            }
        }
        cursor.close();
    }

    /**
     * Asks whether to save before leaving an edited buy: yes runs onSaveAndExit, no closes without
     * saving. Touching outside dismisses the dialog and keeps the screen open.
     */
    void showSavePrompt() {
        LayoutInflater lf = getLayoutInflater();
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View diView = lf.inflate(R.layout.popup, null);
        d.setContentView(diView);
        d.setCanceledOnTouchOutside(true);
        if (!isFinishing()) d.show();
        TextView title = diView.findViewById(R.id.txtTitle);
        TextView desc = diView.findViewById(R.id.txtDesc);
        TextView yes = diView.findViewById(R.id.txtYes);
        TextView no = diView.findViewById(R.id.txtNo);

        title.setText(getText(R.string.save_befor_exis_title));
        desc.setText(getText(R.string.save_befor_exis_desc));

        yes.setOnClickListener(v -> onSaveAndExit(d, v));

        no.setOnClickListener(v -> onExitWithoutSave(d, v));

        AppUtils.applyFont((ViewGroup) diView);
    }

    /**
     * Opens the fund and account selector; the choice goes to setFund.
     */
    private void chooseFund(View view) {
        FundAccountSelector chooser = new FundAccountSelector();
        hideKeyboard();
        chooser.show(this, "fund_acc");
        chooser.setOnSelectedListener(fundId -> setFund(fundId));
    }

    /**
     * The label from getFundLabel is replaced at once by a fixed text that depends only on whether
     * the id is a fund or an account.
     */
    private void setFund(long fundId) {
        fundAccountId = fundId;
        fundView.setText(FundUtils.getFundLabel(fundAccountId));
        if (FundUtils.getFundType(fundAccountId) == FundUtils.TYPE_FUND) {
            fundView.setText(getString(R.string.withdrawal_from_fund));
        } else {
            fundView.setText(getString(R.string.withdrawal_from_account));
        }
    }

    /**
     * The activity closes only when updateBuy goes on to save.
     */
    private void onSaveAndExit(Dialog alert, View v) {
        alert.dismiss();
        // saving stays false when updateBuy stops at the back-from-sale alert, the storage
        // permission or the negative balance dialog, so the screen stays open.
        updateBuy();
        if (saving) {
            finish();
            AppUtils.showToast(R.string.edit_saved);
        }
    }

    private void onExitWithoutSave(Dialog alert, View v) {
        alert.dismiss();
        finish();
    }

    /**
     * Needs storage permission; without it the menu just closes. columnPending makes the next
     * focus pick up the column the field picker adds.
     */
    private void onAddField(a dialog, View v) {
        hideKeyboard();
        if (AppUtils.hasPermission(this, AppUtils.PERMISSION_STORAGE)) {
            hideKeyboard();
            DialogUtils.showFieldPicker(this, "seller_buy");
            columnPending = true;
        }
        dialog.dismiss();
    }

    /**
     * Opens ActivityEditField with no extras and closes the menu.
     */
    private void openEditField(a dialog, View view) {
        hideKeyboard();
        startActivity(new Intent(this, ActivityEditField.class));
        dialog.dismiss();
    }

    /**
     * Accepting the fund warning retries saveNewBuy with the fund check skipped.
     */
    private void onApplyBalance(Dialog alert, View v) {
        balanceConfirmed = true;
        saveNewBuy();
        alert.dismiss();
    }

    /**
     * A new buy always closes without asking; only an edited buy with tracked changes shows the
     * save prompt.
     */
    void onBackClicked(View view) {
        if (editMode) {
            if (ChangeTracker.hasChanges) {
                showSavePrompt();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * saveNewBuy passes state 0 and updateBuy passes 1. Clearing checkBalance lets the retried
     * save pass the negative balance check; any other state only dismisses the dialog.
     */
    private void onMinesValueChoice(int state, Dialog alert, View view) {
        checkBalance = false;
        switch (state) {
            case 0:
                saveNewBuy();
                break;
            case 1:
                updateBuy();
                break;
        }
        alert.dismiss();
    }


    /**
     * For an edited buy with tracked changes, the save prompt is shown and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            if (ChangeTracker.hasChanges) {
                showSavePrompt();
                return;
            }
            super.onBackPressed();
        }
        super.onBackPressed();
    }

    /**
     * The save button picks updateBuy or saveNewBuy by the mode set in onCreate; the picture needs
     * camera permission before the picker shows.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img:
                if (AppUtils.hasPermission(this, AppUtils.PERMISSION_CAMERA)) {
                    DialogUtils.showImagePicker(this);
                }
                break;
            case R.id.fab:
                if (editMode) {
                    updateBuy();
                } else {
                    saveNewBuy();
                }
                break;
            case R.id.txtRight:
                showAddMenu();
                break;
        }
    }

    /**
     * Starts the cheque screen with this seller and the caller's class name; the new cheque's id
     * comes back through onActivityResult.
     */
    void addCheque(View v) {
        hideKeyboard();
        Intent intent = new Intent(this, ActivityAddOrEditCheque.class);
        intent.putExtra("activity", getClass().getSimpleName());
        intent.putExtra("seller_id", sellerId);

        startActivityForResult(intent, chequeRequestCode);
    }

    /**
     * Adds the id only if absent but always adds a view, which is why onResume clears the box
     * before rebuilding from chequeIds. An id of 0, meaning no cheque came back, is ignored.
     */
    void addChequeById(long chequeId) {
        if (chequeId == 0) return;
        if (!chequeIds.contains(chequeId)) {
            chequeIds.add(chequeId);
        }
        // The item shows the cheque amount with the currency. Tapping it opens the cheque, and its
        // icon removes it.
        double amount = ChequeUtils.getChequeAmount(chequeId);
        hideKeyboard();
        View view = ChequeUtils.createChequeView(this, G.getNumberFormat().format(amount) + " " + G.getCurrency());
        view.setOnClickListener(v -> openCheque(chequeId, v));
        chequeView.addItem(view);
        view.findViewById(R.id.txtIcon).setOnClickListener(v -> removeCheque(view, chequeId, v));
        updateSummary();
        AppUtils.applyFont((ViewGroup) view);
    }

    /**
     * Builds an input for a custom column and registers it under the column name, so it is saved
     * with the built-in fields.
     */
    void addCustomField(String hint, String key) {
        // Only columns whose names contain TEXT, PHONE or PRICE get a field, and names listed by
        // HiddenFields are skipped. The first matching marker picks the input type and length; for
        // example, a column named NOTE_TEXT gets a text field capped at 200 characters.
        if (!key.contains("TEXT") &&
                !key.contains("PHONE") &&
                !key.contains("PRICE")) return;
        if (HiddenFields.getNames().contains(key)) return;
        View layout = getLayoutInflater().inflate(R.layout.custom_edit_text, null);
        TextView txtDesc = layout.findViewById(R.id.txtDesc);
        EditText edt = layout.findViewById(R.id.edt);
        edt.setSingleLine();
        registerField(edt, key);

        if (key.contains("TEXT")) {
            edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            edt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(200)
            });
        } else if (key.contains("PHONE")) {
            edt.setInputType(InputType.TYPE_CLASS_NUMBER);
            edt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_phone_max_lenght))
            });
        } else if (key.contains("PRICE")) {
            edt.setInputType(InputTypes.NUMBER_DECIMAL);
            edt.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(getResources().getInteger(R.integer.edt_price_max_lenght))
            });
            ChangeTracker t = new ChangeTracker();
            t.setPriceFormat(true);
            hideKeyboard();
            t.track(this, layout);
        }


        // In edit mode the stored value is read from this buy's row; PRICE values are parsed and
        // shown again in the number format.
        if (editMode) {
            String value = "";
            String query = "SELECT * FROM seller_buy WHERE seller_buy_id = " + this.sellerBuyId + ";";
            Cursor cursor = G.getDatabase().rawQuery(query, null);
            if (cursor.moveToFirst()) {
                value = AppUtils.getCursorString(cursor, key);
            }
            cursor.close();

            if (key.contains("PRICE")) {
                double val = AppUtils.parseAmount(value);
                edt.setText(G.getNumberFormat().format(val));
            } else {
                edt.setText(value);
            }
        }
        txtDesc.setText(hint);
        edt.setHint(hint);
        ChangeTracker t = new ChangeTracker();
        hideKeyboard();
        t.track(this, layout);
        allLayout.addView(layout);
    }

    /**
     * Opens an existing cheque for editing and sets the flag so onResume redraws the list with any
     * changed amount.
     */
    private void openCheque(long chequeId, View view) {
        hideKeyboard();
        Intent intent = new Intent(this, ActivityAddOrEditCheque.class);
        intent.putExtra("cheque_id", chequeId);
        intent.putExtra("editMode", true);
        returnedFromCheque = true;
        startActivity(intent);
    }

    /**
     * Removing a cheque from the buy also deletes the cheque record itself, then refreshes the
     * balance.
     */
    private void removeCheque(View view, long chequeId, View v) {
        chequeView.removeItem(view);
        chequeIds.remove(Long.valueOf(chequeId));
        ChequeUtils.deleteCheque(chequeId);
        updateSummary();
    }

    /**
     * Shows what is still open on this buy, from calculateBalance. Zero or more uses the estimate
     * text; a negative balance, where payments exceed the buy, is shown by its absolute value
     * through AppUtils.formatDebt as HTML.
     */
    void updateSummary() {
        double balance = calculateBalance();
        if (balance >= 0) {
            bottomTitle.setText(getString(R.string.estimate_from_this_buy) + " " + G.getNumberFormat().format(balance) + " " + G.getCurrency());
        } else {
            bottomTitle.setText(Html.fromHtml(getString(R.string.talabe_moshtari) + " " + AppUtils.formatDebt(G.getNumberFormat().format(Math.abs(balance)) + "- ", false, true) + G.getCurrency()));
        }
    }


    /**
     * Bottom menu with add-field and edit-field entries and the buy's picture, loaded under the
     * key seller_buy_<id>.
     */
    void showAddMenu() {
        a dialog = new a(this);
        View layout = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);
        CircleImageView imgFab = layout.findViewById(R.id.imgFab);
        TextView txtFab = layout.findViewById(R.id.txtFab);
        txtFab.setText(getText(R.string.empty_cart));
        ImageLoader il = new ImageLoader();
        hideKeyboard();
        il.load(this, "seller_buy_" + sellerBuyId, imgFab, lastEditDate);
        View lytAdd = layout.findViewById(R.id.lyt_add_field);
        lytAdd.setOnClickListener(v -> onAddField(dialog, v));

        View lytEdit = layout.findViewById(R.id.lyt_edit);
        lytEdit.setOnClickListener(v -> openEditField(dialog, v));

        dialog.r(2);
        dialog.v(layout);
        dialog.x(-2);
        dialog.s(true);

        dialog.z(new DecelerateInterpolator());
        dialog.D(new DecelerateInterpolator());
        dialog.y(200);
        dialog.C(200);
        dialog.show();
        AppUtils.applyFont((ViewGroup) layout);
    }

    /**
     * Shown by saveNewBuy when the payment exceeds the chosen fund's balance. Yes saves anyway
     * through onApplyBalance; no leaves the form open.
     */
    void showBalanceWarning() {
        LayoutInflater lf = getLayoutInflater();
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View diView = lf.inflate(R.layout.popup, null);
        d.setContentView(diView);
        d.setCanceledOnTouchOutside(true);
        if (!isFinishing()) d.show();
        AppUtils.applyFont((ViewGroup) diView);
        TextView title = diView.findViewById(R.id.txtTitle);
        TextView desc = diView.findViewById(R.id.txtDesc);
        TextView yes = diView.findViewById(R.id.txtYes);
        TextView no = diView.findViewById(R.id.txtNo);

        title.setText(getString(R.string.minesBalance_title));
        desc.setText(getString(R.string.minesBalance_desc));
        yes.setText(getString(R.string.yes_apply));
        no.setText(getString(R.string.no));
        yes.setOnClickListener(v -> onApplyBalance(d, v));

        no.setOnClickListener(v -> d.dismiss());
    }

    /**
     * Shown when payment plus discount exceed the buy; state is passed on to onMinesValueChoice so
     * it retries the matching save.
     */
    void showMinesDialog(int state) {
        LayoutInflater lf = getLayoutInflater();
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View diView = lf.inflate(R.layout.popup, null);
        d.setContentView(diView);
        d.setCanceledOnTouchOutside(true);
        if (!isFinishing()) d.show();
        AppUtils.applyFont((ViewGroup) diView);
        TextView title = diView.findViewById(R.id.txtTitle);
        TextView desc = diView.findViewById(R.id.txtDesc);
        TextView yes = diView.findViewById(R.id.txtYes);
        TextView no = diView.findViewById(R.id.txtNo);

        title.setText(getString(R.string.minesValue_title));
        desc.setText(getString(R.string.minesValue_desc));
        yes.setText(getString(R.string.yes_apply));
        no.setText(getString(R.string.no));
        yes.setOnClickListener(v -> onMinesValueChoice(state, d, v));

        no.setOnClickListener(v -> d.dismiss());
    }

    /**
     * Balance is buy − payment − discount − the sum of cheque amounts. For example, buy 100,000,
     * paid 40,000, discount 10,000 and one cheque of 20,000 give 30,000. It also refreshes the
     * three amount fields as it reads them.
     */
    double calculateBalance() {
        buyAmount = AppUtils.readDouble(buyEdit);
        payAmount = AppUtils.readDouble(payEdit);
        offAmount = offEdit.getDouble();
        double cheques = 0;
        for (Long id : chequeIds) {
            cheques += ChequeUtils.getChequeAmount(id);
        }
        return AppUtils.addFour(buyAmount, -payAmount, -offAmount, -cheques);
    }

    /**
     * Writes a new buy and all its effects. It returns without writing when a save is already
     * running, when storage permission is missing, or when it shows a confirmation dialog that
     * calls back here.
     */
    void saveNewBuy() {
        if (saving) return;
        if (!AppUtils.hasPermission(this, AppUtils.PERMISSION_STORAGE)) return;

        buyAmount = AppUtils.readDouble(buyEdit);
        payAmount = AppUtils.readDouble(payEdit);
        offAmount = offEdit.getDouble();
        if (checkBalance) {
            // This check leaves cheques out. For example, buy 100,000, paid 80,000 and discount
            // 30,000 give −10,000 and open the dialog.
            if (AppUtils.addThree(buyAmount, -payAmount, -offAmount) < 0) {
                showMinesDialog(0);
                return;
            }
        }
        // The fund balance is checked only when money is paid from a chosen fund and the user has
        // not already accepted the warning.
        if (!balanceConfirmed && payAmount > 0 && fundAccountId > 0) {
            double balance = FundUtils.getFundBalance(fundAccountId);
            if (balance < payAmount) {
                showBalanceWarning();
                return;
            }
        }
        // From here on the method writes without any further early return.
        saving = true;
        ArrayList<KeyValue> list = new ArrayList<>();
        for (FieldEntry entry : entries) {
            // A list from the picker is saved as its JSON text; otherwise the column gets the
            // field's shown text.
            if (shoppingList != null && entry.key.equals("seller_shoping_list")) {
                list.add(new KeyValue(entry.key, shoppingList.toString()));
            } else {
                list.add(new KeyValue(entry.key, AppUtils.readText(entry.view) + ""));
            }
        }

        // Cheque ids are joined with a trailing '#', so ids 12 and 15 give 12#15#.
        String idString = "";
        for (long id : chequeIds) {
            idString += id + "#";
        }
        list.add(new KeyValue("cheque", idString));

        DbWriter.insert("seller_buy", list, true);
        // The new row's id is read back from BuyUtils and used for cheques, payments and
        // withdrawals.
        sellerBuyId = Long.parseLong(BuyUtils.getNewBuyId());
        // Cheques are linked to this buy, and those whose status reads 2 are also assigned to the
        // seller.
        if (chequeIds.size() > 0) {
            ChequeUtils.assignCheques(chequeIds, 3, sellerBuyId);
            for (Long chequeId : chequeIds) {
                long status = ChequeUtils.getStatus(chequeId + "");
                if (status == 2) {
                    ChequeUtils.assignToSeller(chequeId, sellerId);
                }
            }
        }

        // update seller buy amounts


        double[] sum = SellerUtils.getSellerTotals(sellerId);
        // The new amounts are added to the seller's stored totals. For example, a stored buy of
        // 1,000,000 plus 250,000 gives 1,250,000; pay and offs work the same way.
        list = new ArrayList<>();
        list.add(new KeyValue("buy", (sum[0] + buyAmount) + ""));
        list.add(new KeyValue("pay", (sum[1] + payAmount) + ""));
        list.add(new KeyValue("offs", (sum[2] + offAmount) + ""));
        DbWriter.update("seller", list, new KeyValue("seller_id", sellerId + ""), false);

        AppUtils.showToast(R.string.new_buy_added);

        // A payment gets its own seller_pay row, dated with the buy's date and time.
        if (payAmount > 0) {
            list = new ArrayList<>();
            list.add(new KeyValue("seller_id", sellerId + ""));
            list.add(new KeyValue("seller_buy_id", sellerBuyId + ""));
            list.add(new KeyValue("pay", payAmount + ""));
            list.add(new KeyValue("name", sellerName + ""));
            list.add(new KeyValue("seller_pay_date", dateView.getText() + ""));
            list.add(new KeyValue("seller_pay_time", timeView.getText() + ""));
            DbWriter.insert("seller_pay", list, true);
        }

        if (shoppingList != null && shoppingList.length() > 0) {


            // Each item adds an input row and raises stock by its index-2 quantity, so stock 8 and
            // quantity 5 give 13. A malformed item is logged and skipped, and the rest still run.
            for (int i = 0; i < shoppingList.length(); ++i) {
                try {
                    JSONArray item = shoppingList.getJSONArray(i);
                    long productId = AppUtils.getJsonLong(item, 0);
                    double numberInputPrice = AppUtils.getJsonDouble(item, 2);
                    double buyPrice = AppUtils.getJsonDouble(item, 3);

                    ArrayList<KeyValue> DatesofInput = new ArrayList<>();
                    DatesofInput.add(new KeyValue("info", getString(R.string.relative_to_buy_from) + "\"" + sellerName + "\""));
                    DatesofInput.add(new KeyValue("input_date", dateView.getText()));
                    DatesofInput.add(new KeyValue("input_time", timeView.getText()));
                    DatesofInput.add(new KeyValue("input", numberInputPrice + ""));
                    DatesofInput.add(new KeyValue("buy_price", buyPrice + ""));
                    DatesofInput.add(new KeyValue("product_id", productId + ""));
                    DatesofInput.add(new KeyValue("seller_buy_id", BuyUtils.getNewBuyId() + ""));

                    DbWriter.insert("input", DatesofInput, false);

                    double currentItem = ProductUtils.getStock(productId + "");
                    currentItem = AppUtils.add(currentItem, numberInputPrice);

                    ProductUtils.setStock(productId, currentItem);
                } catch (JSONException e) {
                    AppUtils.logException(AppUtils.getLogTag(), e);
                }
            }
        }

        // register pay transaction in fund account
        payAmount = AppUtils.readDouble(payEdit);
        // The payment is stored as a withdrawal from the chosen fund, and the fund's withdrawal
        // column becomes the payment plus the value from FundUtils.getBalance.
        if (payAmount > 0) {
            list = new ArrayList<>();
            list.add(new KeyValue("fund_acc_id", fundAccountId + ""));
            list.add(new KeyValue("price", payAmount + ""));
            list.add(new KeyValue("seller_buy_id", sellerBuyId + ""));
            // seller_pay_id comes from PayUtils.getNewPayId, called after the seller_pay insert
            // above.
            list.add(new KeyValue("seller_pay_id", PayUtils.getNewPayId() + ""));
            list.add(new KeyValue("seller_id", sellerId + ""));
            list.add(new KeyValue("date_time", dateView.getText() + " - " + timeView.getText()));
            DbWriter.insert("withdrawal", list, true);
            // update current fund account balance
            list = new ArrayList<>();
            list.add(new KeyValue("withdrawal", (AppUtils.add(payAmount, FundUtils.getBalance(fundAccountId)) + "")));
            DbWriter.update("fund_acc", list, new KeyValue("fund_acc_id", fundAccountId + ""), false);

        }

        // The cropped picture is saved as seller_buy_<id>.jpg. A failure only shows a toast,
        // because the buy is already stored.
        try {
            String imageName = BuyUtils.getNewBuyId();
            if (picture != null) {
                AppUtils.saveBitmap(picture, G.getImagesDir(), "seller_buy_" + imageName + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_in_save_image);
        }


        finish();
    }

    /**
     * Rewrites an existing buy and applies to seller totals, stock, payments and fund withdrawals
     * only the difference from the values loadBuy read.
     */
    void updateBuy() {

        if (saving) return;
        if (!AppUtils.hasPermission(this, AppUtils.PERMISSION_STORAGE)) return;


        // A buy with back-from-sale records can't be edited. The alert returns before saving is
        // set, so the form stays open.
        if (BackFromSaleDb.getCount(sellerBuyId) > 0) {
            hideKeyboard();
            DialogUtils.showAlert(this, getString(R.string.alert), getString(R.string.edit_seller_buy_alert));
            return;
        }


        ArrayList<KeyValue> list;

        // Same negative balance check as saveNewBuy, passing state 1 so the retry calls updateBuy.
        buyAmount = AppUtils.readDouble(buyEdit);
        payAmount = AppUtils.readDouble(payEdit);
        offAmount = offEdit.getDouble();
        if (checkBalance) {
            if (AppUtils.addThree(buyAmount, -payAmount, -offAmount) < 0) {
                showMinesDialog(1);
                return;
            }
        }

        saving = true;


        // seller_id and name are not among the entries in edit mode, so they are not rewritten.
        list = new ArrayList<>();
        for (FieldEntry entry : entries) {
            if (shoppingList != null && entry.key.equals("seller_shoping_list")) {
                list.add(new KeyValue(entry.key, shoppingList.toString()));
            } else {
                list.add(new KeyValue(entry.key, AppUtils.readText(entry.view) + ""));
            }
        }
        String idString = "";
        for (long id : chequeIds) {
            idString += id + "#";
        }
        list.add(new KeyValue("cheque", idString));

        DbWriter.update("seller_buy", list, new KeyValue("seller_buy_id", sellerBuyId + ""), true);
        // Cheques are linked again on every update, whether or not they changed.
        ChequeUtils.assignCheques(chequeIds, 3, sellerBuyId);
        // An existing payment row is updated, and deleted when the payment drops to zero or below.
        // Without one, a new row is added only for a positive payment, and its id is kept for the
        // withdrawal below.
        long payId = PayUtils.findPayId(sellerBuyId + "");
        if (payId > 0) {
            list = new ArrayList<>();
            list.add(new KeyValue("pay", payAmount + ""));
            list.add(new KeyValue("seller_pay_date", dateView.getText() + ""));
            list.add(new KeyValue("seller_pay_time", timeView.getText() + ""));
            DbWriter.update("seller_pay", list, new KeyValue("seller_pay_id", payId + ""), true);
            if (payAmount <= 0) PayUtils.deletePay(payId);
        } else if (payAmount > 0) {
            list = new ArrayList<>();
            list.add(new KeyValue("pay", payAmount + ""));
            list.add(new KeyValue("seller_buy_id", (sellerBuyId) + ""));
            list.add(new KeyValue("seller_pay_date", dateView.getText() + ""));
            list.add(new KeyValue("seller_pay_time", timeView.getText() + ""));
            list.add(new KeyValue("name", (sellerName) + ""));
            list.add(new KeyValue("seller_id", (sellerId) + ""));
            DbWriter.insert("seller_pay", list, true);
            payId = AppUtils.parseId(PayUtils.getNewPayId());
        }


        // update seller buy amounts

        double[] sum = SellerUtils.getSellerTotals(sellerId);
        // Only the change is applied. For example, a seller total of 1,000,000 with this buy going
        // from 200,000 to 250,000 gives 1,050,000.
        double totalBuy = sum[0] + AppUtils.add(AppUtils.readDouble(buyEdit), -oldBuyAmount);
        double totalPy = sum[1] + AppUtils.add(AppUtils.readDouble(payEdit), -oldPayAmount);
        double totalOff = sum[2] + AppUtils.add(offEdit.getDouble(), -oldOffAmount);
        list = new ArrayList<>();
        list.add(new KeyValue("buy", (totalBuy + "")));
        list.add(new KeyValue("pay", (totalPy + "")));
        list.add(new KeyValue("offs", (totalOff + "")));
        DbWriter.update("seller", list, new KeyValue("seller_id", sellerId + ""), false);


        // make original shopping list
        if (originalShoppingList == null) {
            originalShoppingList = new JSONArray();
        }
        // make new shopping list
        if (shoppingList == null) {
            shoppingList = new JSONArray();
        }
        // Null lists have been replaced by empty arrays above, so both conversions below run on
        // either list.
        ArrayList<AppUtils.LineItem> origs = new ArrayList<>();
        ArrayList<AppUtils.LineItem> news = new ArrayList<>();


        // Both lists become LineItem lists; malformed entries are printed and left out.
        for (int i = 0; i < shoppingList.length(); i++) {

            try {
                JSONArray item = shoppingList.getJSONArray(i);
                long id = AppUtils.getJsonLong(item, 0);
                String name = AppUtils.getJsonString(item, 1);
                double inputValue = AppUtils.getJsonDouble(item, 2);
                double price = AppUtils.getJsonDouble(item, 3);


                AppUtils.LineItem litem = new AppUtils.LineItem();
                litem.productId = id;
                litem.name = name;
                litem.inputPrice = inputValue;
                litem.buyPrice = price;
                news.add(litem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < originalShoppingList.length(); ++i) {
            try {
                JSONArray item = originalShoppingList.getJSONArray(i);
                long id = AppUtils.getJsonLong(item, 0);
                String name = AppUtils.getJsonString(item, 1);
                double inputValue = AppUtils.getJsonDouble(item, 2);
                double price = AppUtils.getJsonDouble(item, 3);

                AppUtils.LineItem litem = new AppUtils.LineItem();
                litem.productId = id;
                litem.name = name;
                litem.inputPrice = inputValue;
                litem.buyPrice = price;
                origs.add(litem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // if modification is detected in old shopping list
        if (!shoppingList.equals(originalShoppingList) && shoppingList != null) {

            // in case a new item recognized
            for (AppUtils.LineItem item : news) {
                // This diff branch runs when the list came back from the picker as a new
                // JSONArray. An untouched list is the same object that loadBuy stored in both
                // fields, so it takes the else branch instead.
                long id = item.productId;
                double inputValue = item.inputPrice;
                double price = item.buyPrice;
                // Items found only in the new list get a fresh input row and add their quantity to
                // stock.
                if (!AppUtils.containsId(origs, id)) {

                    ArrayList<KeyValue> lilist = new ArrayList<>();
                    lilist.add(new KeyValue("info", getString(R.string.relative_to_buy_from) + "\"" + sellerName + "\""));
                    lilist.add(new KeyValue("input_date", dateView.getText()));
                    lilist.add(new KeyValue("input_time", timeView.getText()));
                    lilist.add(new KeyValue("input", inputValue + ""));
                    lilist.add(new KeyValue("buy_price", price + ""));
                    lilist.add(new KeyValue("product_id", id + ""));
                    lilist.add(new KeyValue("seller_buy_id", sellerBuyId + ""));
                    DbWriter.insert("input", lilist, false);
                    double currentItem = ProductUtils.getStock(id + "");
                    currentItem = AppUtils.add(currentItem, inputValue);
                    ProductUtils.setStock(id, currentItem);
                }
            }

            // in case an item exists in both lists
            for (AppUtils.LineItem item : news) {

                long id = item.productId;
                String name = item.name;
                double val = item.inputPrice;
                double price = item.buyPrice;

                // For items in both lists, the old quantity is found by matching names and stock
                // moves by the difference: stock 20, old 5, new 8 gives 23. The input row is
                // rewritten with the new quantity, price, date and time.
                if (AppUtils.containsId(origs, id)) {
                    double OldInputAmount = 0;
                    for (AppUtils.LineItem lineItem : origs) {
                        if (lineItem.name.equals(name))
                            OldInputAmount = lineItem.inputPrice;
                    }
                    list = new ArrayList<>();
                    list.add(new KeyValue("input", val + ""));
                    list.add(new KeyValue("buy_price", price + ""));
                    list.add(new KeyValue("input_date", dateView.getText() + ""));
                    list.add(new KeyValue("input_time", timeView.getText()));
                    ArrayList<KeyValue> searchList = new ArrayList<>();
                    searchList.add(new KeyValue("seller_buy_id", sellerBuyId + ""));
                    searchList.add(new KeyValue("product_id", id + ""));
                    DbWriter.updateWhere("input", list, searchList, false);
                    double currentItem = ProductUtils.getStock(id + "");
                    currentItem = AppUtils.addThree(currentItem, -OldInputAmount, val);
                    ProductUtils.setStock(id, currentItem);
                }
            }

            // in case an item was removed from the old shopping list
            for (AppUtils.LineItem item : origs) {

                String name = item.name;
                double val = item.inputPrice;
                long id = item.productId;
                // Items missing from the new list lose their input row, and their quantity is
                // taken back off stock: stock 20 minus 5 gives 15.
                if (!AppUtils.containsId(news, id)) {


                    ArrayList<KeyValue> list1 = new ArrayList<>();
                    list1.add(new KeyValue("seller_buy_id", sellerBuyId + ""));
                    list1.add(new KeyValue("product_id", id + ""));
                    DbWriter.delete("input", list1, false);
                    double currentItem = ProductUtils.getStock(id + "");
                    currentItem = AppUtils.add(currentItem, (-val));
                    ProductUtils.setStock(id, currentItem);
                }
            }
        } else {
            try {

                // With an unchanged list, only the date, time and is_send_to_server of each item's
                // input row are rewritten.
                for (AppUtils.LineItem item : news) {


                    long id = item.productId;
                    if (AppUtils.containsId(origs, id)) {
                        list = new ArrayList<>();
                        list.add(new KeyValue("input_date", dateView.getText() + ""));
                        list.add(new KeyValue("input_time", timeView.getText()));
                        list.add(new KeyValue("is_send_to_server", (1) + ""));
                        ArrayList<KeyValue> searchList = new ArrayList<>();
                        searchList.add(new KeyValue("seller_buy_id", sellerBuyId + ""));
                        searchList.add(new KeyValue("product_id", id + ""));
                        DbWriter.updateWhere("input", list, searchList, false);


                    }
                }
            } catch (Exception e) {

            }
        }

        // register pay transaction in fund account


        long withdrawalId = WithdrawalUtils.getWithdrawalIdForBuy(sellerBuyId);
        long fundAccId = WithdrawalUtils.getFundAccountId(withdrawalId);
        boolean hasPay = WithdrawalUtils.hasWithdrawal(withdrawalId);

        // A positive payment updates the existing withdrawal or inserts one for the currently
        // chosen fund. The fund's withdrawal column then moves by the change: 500,000 with an old
        // payment of 100,000 and a new one of 150,000 gives 550,000.
        if (payAmount > 0) {
            if (hasPay) {
                list = new ArrayList<>();
                list.add(new KeyValue("price", payAmount + ""));
                list.add(new KeyValue("date_time", dateView.getText() + " - " + timeView.getText()));
                DbWriter.update("withdrawal", list, new KeyValue("withdrawal_id", withdrawalId + ""), true);

            } else {
                // Only a new withdrawal uses fundAccountId; an existing one keeps its fund, and
                // loadBuy disables the selector in edit mode.
                fundAccId = fundAccountId;
                list = new ArrayList<>();
                list.add(new KeyValue("fund_acc_id", (fundAccId) + ""));
                list.add(new KeyValue("price", payAmount + ""));
                list.add(new KeyValue("seller_buy_id", (sellerBuyId) + ""));
                list.add(new KeyValue("seller_pay_id", (payId) + ""));
                list.add(new KeyValue("seller_id", (sellerId) + ""));
                list.add(new KeyValue("date_time", dateView.getText() + " - " + timeView.getText()));
                DbWriter.insert("withdrawal", list, true);
            }

            list = new ArrayList<>();
            list.add(new KeyValue("withdrawal", (AppUtils.addThree(payAmount, FundUtils.getBalance(fundAccId), -oldPayAmount) + "")));
            DbWriter.update("fund_acc", list, new KeyValue("fund_acc_id", fundAccId + ""), false);
        } else {
            // With no payment the withdrawal is marked removed and, if it existed, the old payment
            // is taken off the fund's withdrawal column.
            WithdrawalUtils.setRemoved(withdrawalId, true);
            if (hasPay) {
                list = new ArrayList<>();
                list.add(new KeyValue("withdrawal", (AppUtils.add(FundUtils.getBalance(fundAccId), -oldPayAmount) + "")));
                DbWriter.update("fund_acc", list, new KeyValue("fund_acc_id", fundAccId + ""), false);
            }
        }


        // A new picture overwrites seller_buy_<id>.jpg for this buy.
        try {
            if (picture != null) {
                AppUtils.saveBitmap(picture, G.getImagesDir(), "seller_buy_" + sellerBuyId + ".jpg");
            }
        } catch (Exception e) {
            AppUtils.showToast(R.string.error_in_save_image);
        }

        AppUtils.showToast(R.string.buy_edited);
        finish();


    }


    /**
     * Called after the field picker. It takes the last column of seller_buy as the newly added one
     * and adds a field for it unless a field already uses that name. The hint comes from the row
     * with id 0, and stays empty when that row is absent.
     */
    public void addLastColumn() {
        String query = "SELECT * FROM seller_buy";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        String[] columns = cursor.getColumnNames();
        String column = columns[columns.length - 1];
        for (FieldEntry entry : entries) {
            if (entry.key.equals(column)) {
                cursor.close();
                return;
            }
        }
        query = "SELECT * FROM seller_buy WHERE id = 0";
        Cursor c = G.getDatabase().rawQuery(query, null);
        String value = "";
        while (c.moveToNext()) {
            value = AppUtils.getCursorString(c, column);
        }
        addCustomField(value, column);
        c.close();
        cursor.close();
        // Fonts are applied again so the new field matches the others.
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }


    /**
     * Request codes for camera capture and file pick results, compared in onActivityResult.
     */
    private static final int REQUEST_CODE_CAPTURE_CAMERA = 1;
    private static final int REQUEST_CODE_PICK_FILE = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled cheque screen adds nothing.
        if (requestCode == chequeRequestCode) {
            if (resultCode == RESULT_OK) {
                long id = data.getLongExtra("cheque_id", 0);
                addChequeById(id);
            }
        } else if (requestCode == shoppingListRequestCode) {
            if (resultCode == RESULT_OK) {
                try {

                    // The picker returns the list JSON and its total. The total becomes the buy
                    // amount, which also clears the discount fields through the buy watcher. Bad
                    // JSON is logged and the previous list is kept.
                    Bundle bundle = data.getExtras();
                    String dataShoppingListJSON = bundle.getString("list");
                    double price = data.getDoubleExtra("priceAll", 0);
                    shoppingList = new JSONArray(dataShoppingListJSON);
                    listEdit.setMaxLines(10);
                    listEdit.setSingleLine(false);
                    listEdit.setText(AppUtils.formatShoppingListText(shoppingList.toString()));
                    buyEdit.setText("" + G.getNumberFormat().format(price));

                } catch (Exception e) {

                    AppUtils.logException(AppUtils.getLogTag(), e);
                }
            }
        } else {

            //Get Image Capture
            if (requestCode == REQUEST_CODE_CAPTURE_CAMERA && resultCode == RESULT_OK) {
                // The camera output is read from POST_IMAGE.jpg in G.tempDir and shared through
                // the FileProvider authority, package name plus '.provider', before cropping.
                File file = new File(G.tempDir, "POST_IMAGE.jpg");
                Uri croppedUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

                Context context = G.getContext();

                Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);


                // Cropping is square and at most 600×600, written to CROP_IMAGE.jpg in the cache
                // dir; the result comes back with UCrop.REQUEST_CROP.
                UCrop usercrop = UCrop.of(uri, croppedUri);
                usercrop.withAspectRatio(1, 1);
                usercrop.withMaxResultSize(600, 600);

                usercrop.start(this);


            } else if (requestCode == REQUEST_CODE_PICK_FILE && resultCode == RESULT_OK) {
                // The picked file's path comes in the picturePath extra.
                String picturePath = data.getStringExtra("picturePath");
                File mediaStorageDir = new File(picturePath);
                Uri croppedUri = Uri.fromFile(new File(getCacheDir(), "CROP_IMAGE.jpg"));

                Uri uri = Uri.fromFile(mediaStorageDir);


                UCrop usercrop = UCrop.of(uri, croppedUri);


                usercrop.withAspectRatio(1, 1);
                usercrop.withMaxResultSize(600, 600);
                usercrop.start(this);
            } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
                Uri resultUri = UCrop.getOutput(data);
                try {

                    // The cropped bitmap is held in picture and written to disk only when the buy
                    // is saved.
                    picture = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    imageView.setImageBitmap(picture);


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the product picker; a non-empty list is sent as jsonArray with editMode set so it can
     * be changed rather than built again.
     */
    private void openShoppingList(View view) {
        hideKeyboard();
        Intent intent = new Intent(this, ActivityAddProductToList.class);
        intent.putExtra("activity", "seller_buy");
        if (shoppingList != null && shoppingList.length() > 0) {
            intent.putExtra("editMode", true);
            intent.putExtra("jsonArray", shoppingList.toString());
        }
        startActivityForResult(intent, shoppingListRequestCode);
    }

    /**
     * Fills the form from the stored buy whose remove is 0 and records the old amounts updateBuy
     * needs. If no row matches, the fields get empty text and zeros.
     */
    void loadBuy() {
        if (sellerId == 0) {
            AppUtils.showErrorMessage(getString(R.string.seller_not_found));
            finish();
            return;
        }

        String query = "select * from " + "seller_buy" + " where remove = 0 AND " + "seller_buy_id" + " = '" + sellerBuyId + "' ;";
        Cursor res = G.getDatabase().rawQuery(query, null);

        String sellerName = "";
        String jsonString = "";
        String buyDate = "";
        String info = "";
        String buyTime = "";
        String chequeIds = "";
        while (res.moveToNext()) {
            sellerName = AppUtils.getCursorString(res, "name");
            jsonString = AppUtils.getCursorString(res, "seller_shoping_list");
            oldBuyAmount = AppUtils.getCursorDouble(res, "buy");
            oldPayAmount = AppUtils.getCursorDouble(res, "pay");
            oldOffAmount = AppUtils.getCursorDouble(res, "offs");
            info = AppUtils.getCursorString(res, "info");
            buyDate = AppUtils.getCursorString(res, "seller_buy_date");
            buyTime = AppUtils.getCursorString(res, "seller_buy_time");
            chequeIds = AppUtils.getCursorString(res, "cheque");
            lastEditDate = AppUtils.getCursorLong(res, "last_edit_date");
        }
        res.close();

        ImageLoader il = new ImageLoader();
        hideKeyboard();
        il.load(this, "seller_buy_" + sellerBuyId, imageView, lastEditDate);


        try {
            if (jsonString.length() > 0) {
                shoppingList = new JSONArray(jsonString);
                // Both fields refer to the same JSONArray, which updateBuy uses to tell an
                // untouched list from one returned by the picker.
                originalShoppingList = shoppingList;
            }
        } catch (JSONException e) {

            AppUtils.logException(AppUtils.getLogTag(), e);
        }
        EditText edt = findViewById(R.id.edtId).findViewById(R.id.edt);
        edt.setText(sellerId + "");

        edt = findViewById(R.id.edtName).findViewById(R.id.edt);
        edt.setText(sellerName + "");

        // The buy amount is set before the discount because the buy watcher clears both discount
        // fields on any change; setting the discount afterwards also fills in the percent.
        edt = findViewById(R.id.edtBuy).findViewById(R.id.edt);
        edt.setText(G.getNumberFormat().format(oldBuyAmount));

        edt = findViewById(R.id.edtPay).findViewById(R.id.edt);
        edt.setText(G.getNumberFormat().format(oldPayAmount));

        edt = findViewById(R.id.edtOff).findViewById(R.id.edt);
        edt.setText(G.getNumberFormat().format(oldOffAmount));

        edt = findViewById(R.id.edtList).findViewById(R.id.edt);
        // The list text is formatted from the stored JSON string.
        edt.setText("" + AppUtils.formatShoppingList(jsonString));

        edt = findViewById(R.id.edtInfo).findViewById(R.id.edt);
        edt.setText(info + "");

        dateView.setText(buyDate + "");
        timeView.setText(buyTime + "");

        // Each stored cheque is added again, which rebuilds chequeIds and the summary.
        for (String id : ChequeUtils.parseIds(chequeIds)) {
            addChequeById(AppUtils.parseId(id));
        }

        // The fund comes from the buy's withdrawal, or the default fund when there is none.
        fundId = WithdrawalUtils.getFundIdForBuy(sellerBuyId);
        WithdrawalUtils.getWithdrawalIdForBuy(sellerBuyId);
        long fundAccId = fundId;
        if (fundAccId > 0) {
            fundView.setText(FundUtils.getFundLabel(fundAccId));
            fundAccountId = fundId;
        } else {
            fundAccId = fundId = FundUtils.getDefaultFundId();
            fundView.setText(FundUtils.getFundLabel(fundAccId));
            fundAccountId = fundId;
        }
        // The fund can't be changed while editing; updateBuy keeps the existing withdrawal's fund.
        fundView.setOnClickListener(null);
    }
}
