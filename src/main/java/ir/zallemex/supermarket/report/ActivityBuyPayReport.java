/*
 * Builds a date-ordered ledger of buys, payments and cheques for one customer or one seller, keeps
 * a running debt balance on each row, and exports the ledger or a per-product purchase summary.
 * onCreate reads the customer or seller id and checks marketer permissions. It then wires a period
 * selector whose handlers set startDate, endDate and filterMode before calling loadData. loadData
 * runs loadCustomerReport or loadSellerReport on a BackgroundTask. These fill the shared items
 * list from three tables, sort it, pin the opening-balance row first and compute the running
 * totals, then hand a copy to the adapter on the UI thread. The export dialog reads the same items
 * list to build text, Excel or PDF output, or aggregates buy contents into productTotals for the
 * product summary exports.
 */
package ir.zallemex.supermarket.report;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mohamadamin.persianmaterialdatetimepicker.date.b;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;
import com.rey.material.widget.CheckBox;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ActivityViewCheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.buy.ActivityViewCustomerBuy;
import ir.zallemex.supermarket.customer.buy.BuyCartHelper;
import ir.zallemex.supermarket.customer.customer.ActivityCustomerList;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.customer.pay.ActivityViewCustomerPay;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ProductUtils;
import ir.zallemex.supermarket.seller.buy.ActivityViewSellerBuy;
import ir.zallemex.supermarket.seller.buy.BuyUtils;
import ir.zallemex.supermarket.seller.pay.ActivityViewSellerPay;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

import tools.ActivityAddProductToList;
import tools.AppUtils;
import tools.BackgroundTask;
import tools.BaseActivity;
import tools.DialogUtils;
import tools.PdfExporter;
import tools.PersianDate;
import tools.ThemeHelper;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;
import tools.custom_views.my_selector.MyCustomSelector;
import tools.excel.ExcelExporter;
import tools.excel.ExcelRow;

/**
 * Acts as the listener for the b callback through c, which receives a picked date string, and as
 * the click listener for the floating export button.
 */
public class ActivityBuyPayReport extends BaseActivity implements b.d, View.OnClickListener {

    /**
     * Holds five entries added in onCreate (custom range, last month, last week, today, all time),
     * each bound to one of the show* handlers.
     */
    MyCustomSelector periodSelector;
    TextView fromDateView, toDateView;
    LinearLayout dateLayout;
    /**
     * The date field that the next c callback writes into; pickFromDate and pickToDate set it
     * after showing the picker.
     */
    TextView dateTarget;
    PersianCalendar calendar;

    View fromView, toView;
    MyRecyclerView recyclerView;
    ProgressBar progressBar;
    ReportAdapter adapter;
    /**
     * Read from the intent extras; 0 means the extra was absent. Wherever both are checked,
     * customerId is tested first, so a customer id wins when both are set.
     */
    long customerId = 0, sellerId = 0;
    BackgroundTask loadTask;
    /**
     * 1 = all time, 2 = today, 3 = last week, 4 = last month, 5 = custom range. It starts at 0, so
     * the first choice of modes 1 to 4 always loads. Those handlers return early when their mode
     * is already active.
     */
    int filterMode;
    Dialog progressDialog;
    /**
     * Filled on the background thread by the load methods and read later by every export path; the
     * adapter never reads it directly.
     */
    ArrayList<ReportRow> items = new ArrayList<>();
    /**
     * Because each refresh assigns a new list, the adapter never sees items half-built while a
     * load is running.
     */
    ArrayList<ReportRow> shownItems = new ArrayList<>(); //rows the adapter shows, replaced on the UI thread
    /**
     * The add*BuyRow and add*PayRow helpers add to this list. The cheque tables are queried after
     * the buy and pay tables, so every cheque already counted inside a buy or pay row is known
     * before the cheque loop skips it.
     */
    ArrayList<Long> chequeIds; //used to exclude duplicate cheque
    /**
     * Both values come from AppUtils date conversions. A load counts as filtered only when both
     * are above 0, and the range check is inclusive at both ends.
     */
    long startDate = 0, endDate = 0;
    /**
     * Row-type codes stored in ReportRow.rowType. debtType marks the single opening-balance row,
     * whose rowId is 0.
     */
    int buyType = 0, payType = 1, debtType = 2, chequeType = 3;
    boolean firstLaunch = true;

    /**
     * Rebuilt from scratch on every product-summary export by buildReportRows; findProductIndex
     * and findProductIndexByPrice search it.
     */
    ArrayList<ProductTotal> productTotals;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_pay_report);
        // getLongExtra returns the default 0 when the extra is missing, which the rest of the code
        // treats as no customer or no seller.
        customerId = getIntent().getLongExtra("customer_id", 0);
        sellerId = getIntent().getLongExtra("seller_id", 0);
        //check permission
        if (UserSession.isMarketer()) {
            // Marketers need full access for customer reports, but seller reports are refused only
            // on noAccess, so partial access is enough there. In both refusals the activity
            // finishes before any view is set up.
            if (customerId > 0) {
                if (MarketerPermissions.getAccess(MarketerPermissions.customerReport) != MarketerPermissions.fullAccess) {
                    AppUtils.toast(R.string.no_permission);
                    ActivityCustomerList.needRefresh = false;
                    finish();
                    return;
                }
            } else if (sellerId > 0) {
                if (MarketerPermissions.getAccess(MarketerPermissions.sellerReport) ==
                        MarketerPermissions.noAccess) {
                    AppUtils.toast(R.string.no_permission);
                    ActivityCustomerList.needRefresh = false;
                    finish();
                    return;
                }
            }
        }

        // Created before any load, because the load methods clear and fill it and the add*Row
        // helpers append to it.
        chequeIds = new ArrayList<>();
        progressBar = findViewById(R.id.progressBar);
        dateLayout = findViewById(R.id.lytDate);
        recyclerView = findViewById(R.id.recycler_view);
        calendar = new PersianCalendar();

        ((TextView) findViewById(R.id.txtFab)).setText(R.string.download);
        findViewById(R.id.fab).setOnClickListener(this);
        findViewById(R.id.txtRight).setVisibility(View.GONE);

        // Warns when the customer is linked to a seller, or the seller to a customer. Both lookups
        // run even when one of the ids is 0.
        if (firstLaunch) {
            firstLaunch = false;
            //warn if the customer and a seller are connected
            if (CustomerUtils.getSellerOfCustomer(customerId) > 0) {
                runOnUiThread(() -> showCustomerError());
            }
            if (CustomerUtils.getCustomerOfSeller(sellerId) > 0) {
                runOnUiThread(() -> showSellerError());
            }
        }

        recyclerView.setHasFixedSize(true);
        // WrapContentLinearLayoutManager is the layout manager; setHasFixedSize above tells the
        // RecyclerView that its own size does not change when the adapter contents change.
        WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);

        //setup the adapter
        adapter = new ReportAdapter();
        recyclerView.setAdapter(adapter);

        periodSelector = findViewById(R.id.my_custom_seletor);
        // The order of addItem calls fixes the position of each period in the selector; the
        // handlers themselves do not depend on that position.
        periodSelector.addItem(getString(R.string.period)).setOnSelected(this::showAllPeriod);
        periodSelector.addItem(getString(R.string.last_mouth)).setOnSelected(this::showLastMonth);
        periodSelector.addItem(getString(R.string.last_week)).setOnSelected(this::showLastWeek);
        periodSelector.addItem(getString(R.string.today)).setOnSelected(this::showToday);
        periodSelector.addItem(getString(R.string.from_first_to_end)).setOnSelected(this::showFromFirstToEnd);
        periodSelector.setSelectionLast(false);

        fromView = findViewById(R.id.from);
        // Both date fields share the layout ids edt and txtDesc, looked up inside their own
        // container views so the two lookups do not collide.
        fromDateView = fromView.findViewById(R.id.edt);
        fromDateView.setTextIsSelectable(false);
        ((TextView) fromView.findViewById(R.id.txtDesc)).setText(getString(R.string.from_date));
        // Tapping anywhere on the field container opens the picker; the text view itself is not
        // selectable.
        fromView.setOnClickListener(this::pickFromDate);

        toView = findViewById(R.id.to);
        toDateView = toView.findViewById(R.id.edt);
        toDateView.setTextIsSelectable(false);
        ((TextView) toView.findViewById(R.id.txtDesc)).setText(getString(R.string.to_date));
        toView.setOnClickListener(this::pickToDate);

        // In dark theme the container and both description labels get the invoiceMorInfoBg colour.
        if (ThemeHelper.isDarkTheme()) {
            findViewById(R.id.lytAll).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
            toView.findViewById(R.id.txtDesc).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
            fromView.findViewById(R.id.txtDesc).setBackgroundColor(ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
        }
    }

    /**
     * Shown at start-up when CustomerUtils reports a seller linked to this customer.
     */
    private void showCustomerError() {
        getActivity();
        DialogUtils.showMessage(this, getString(R.string.attention), getString(R.string.customer_seller_connect_desc));
    }

    /**
     * Shown at start-up when CustomerUtils reports a customer linked to this seller.
     */
    private void showSellerError() {
        getActivity();
        DialogUtils.showMessage(this, getString(R.string.attention), getString(R.string.seller_customer_connect_desc));
    }

    /**
     * All-time view. Setting both bounds to 0 makes the load unfiltered, and filterMode 1 makes
     * the load skip the opening-balance row, so the running debt starts at 0.
     */
    private void showFromFirstToEnd() {
        if (filterMode == 1) return;
        // Any running load is cancelled before items is cleared, and refreshAdapterNow empties the
        // visible list straight away.
        if (loadTask != null) loadTask.cancel();
        items.clear();
        refreshAdapterNow();
        dateLayout.setVisibility(View.GONE);
        startDate = 0;
        endDate = 0;
        filterMode = 1;
        loadData();
    }

    /**
     * Start and end are both today, so only rows whose date converts to today's value pass the
     * inclusive range test.
     */
    private void showToday() {
        if (filterMode == 2) return;
        if (loadTask != null) loadTask.cancel();
        items.clear();
        refreshAdapterNow();
        dateLayout.setVisibility(View.GONE);
        startDate = AppUtils.todayLong();
        endDate = AppUtils.todayLong();
        filterMode = 2;
        loadData();
    }

    /**
     * The range runs from the value AppUtils.daysBefore gives for 7 days before today up to today.
     * The opening-balance row then carries the debt accumulated before that start.
     */
    private void showLastWeek() {
        if (filterMode == 3) return;
        if (loadTask != null) loadTask.cancel();
        items.clear();
        refreshAdapterNow();
        dateLayout.setVisibility(View.GONE);
        endDate = AppUtils.todayLong();
        startDate = AppUtils.daysBefore(AppUtils.today(), 7);
        filterMode = 3;
        loadData();
    }

    /**
     * Same as the last-week case, but the start is 30 days back.
     */
    private void showLastMonth() {
        if (filterMode == 4) return;
        if (loadTask != null) loadTask.cancel();
        items.clear();
        refreshAdapterNow();
        dateLayout.setVisibility(View.GONE);
        endDate = AppUtils.todayLong();
        startDate = AppUtils.daysBefore(AppUtils.today(), 30);
        filterMode = 4;
        loadData();
    }

    /**
     * Unlike the other periods this has no same-mode guard and starts no load. It only shows the
     * date fields and resets the range; loading waits until applyDateFilter sees both dates filled
     * in.
     */
    private void showAllPeriod() {
        if (loadTask != null) loadTask.cancel();
        items.clear();
        refreshAdapterNow();
        dateLayout.setVisibility(View.VISIBLE);
        startDate = 0;
        endDate = 0;
        dateLayout.setVisibility(View.VISIBLE);
        filterMode = 5;
    }

    /**
     * The picker starts on the current Persian year, month and day from calendar. dateTarget tells
     * c which field to fill.
     */
    private void pickFromDate(View view) {
        b.s(this, calendar.getPersianYear(), calendar.getPersianMonth(), calendar.getPersianDay())
                .show(getFragmentManager(), "Datepickerdialog");
        dateTarget = fromDateView;
    }

    private void pickToDate(View view) {
        b.s(this, calendar.getPersianYear(), calendar.getPersianMonth(), calendar.getPersianDay())
                .show(getFragmentManager(), "Datepickerdialog");
        dateTarget = toDateView;
    }

    /**
     * Writes the picked date into the field tapped last. It goes on to applyDateFilter only when
     * both fields hold more than one character, so picking just one date loads nothing.
     */
    @Override
    public void c(b view, String date) {
        if (dateTarget != null) dateTarget.setText(date);
        if (fromDateView == null || fromDateView.getText().toString().length() <= 1
                || toDateView == null || toDateView.getText().toString().length() <= 1) {
            return;
        }
        applyDateFilter();
    }

    /**
     * Needs at least 5 characters in each field before parsing. A reversed range shows a toast and
     * keeps the previous rows. An equal start and end is accepted and loads a single day.
     */
    void applyDateFilter() {
        if (fromDateView.getText().toString().length() < 5) return;
        if (toDateView.getText().toString().length() < 5) return;
        //check start date is before end date
        startDate = AppUtils.dateToLong(fromDateView.getText().toString());
        endDate = AppUtils.dateToLong(toDateView.getText().toString());
        if (endDate < startDate) {
            AppUtils.toast(R.string.start_date_befor_end_date_alert);
            return;
        }
        // Cancelling before setting mode 5 keeps an older load from running on alongside the new
        // one.
        if (loadTask != null) loadTask.cancel();
        filterMode = 5;
        loadData();
    }

    /**
     * Binds shownItems, the UI-thread copy of items, so the rows on screen stay fixed until the
     * next refresh method replaces that copy.
     */
    public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public int getItemCount() { // return list size from parent activity
            return shownItems.size();
        }

        @Override
        public ReportViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View itemView = LayoutInflater.from(ActivityBuyPayReport.this)
                    .inflate(R.layout.pay_buy_report_single, parent, false);
            return new ReportViewHolder(itemView);
        }

        /**
         * Every row-type branch sets the visibility of the text views it uses, because recycled
         * holders keep the state of whatever row they showed before.
         */
        @Override
        public void onBindViewHolder(final ReportViewHolder holder, final int position) {
            // A negative debtFromBuy is shown as its absolute value in red under the
            // customer_all_request label; for example -500 is shown as 500. Buy rows later replace
            // this text, and the other row types hide the view.
            ReportRow currentObject = shownItems.get(position);

            //set text to textViews
            if (currentObject.debtFromBuy < 0)
                holder.debitText.setText(Html.fromHtml(getString(R.string.customer_all_request)
                        + ": <font color='#EE2222'><b>" +
                        G.getNumberFormat().format(-currentObject.debtFromBuy) + "</b></font> " + G.getCurrencyName()));
            else
                holder.debitText.setText(Html.fromHtml(getString(R.string.customer_all_debt) + ": <b>" + G.getNumberFormat().format(currentObject.debtFromBuy) + "</b> " + G.getCurrencyName()));

            holder.dateText.setText(Html.fromHtml(currentObject.dateTime));

            // Buy rows show buy amount, pay and discount, the debt from this buy, the running
            // total, and a link to the shopping list.
            if (currentObject.rowType == buyType) {
                holder.titleText.setText(R.string.buy);
                holder.buyText.setVisibility(View.VISIBLE);
                holder.payOffText.setVisibility(View.VISIBLE);
                holder.debitText.setVisibility(View.VISIBLE);
                holder.debitAllText.setVisibility(View.VISIBLE);
                holder.buyText.setText(Html.fromHtml(getString(R.string.buy_amount)
                        + ":\u200c " + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.buyAmount)) + " " + G.getCurrencyName()));

                holder.debitAllText.setText(Html.fromHtml(getString(R.string.all_debt)
                        + ": " + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.totalDebt)) + " " + G.getCurrencyName()));

                // A shopping list of three characters or fewer is treated as empty and its link is
                // hidden; a longer one opens ActivityAddProductToList.showList with the raw list
                // string.
                if (currentObject.shoppingList.length() > 3) {
                    holder.listText.setVisibility(View.VISIBLE);
                    holder.listText.setText(R.string.buy_list_click_to_show);
                    holder.listText.setOnClickListener(v -> {
                        getActivity();
                        ActivityAddProductToList.showList(ActivityBuyPayReport.this, currentObject.shoppingList);
                    });
                } else {
                    holder.listText.setText(R.string.buy_list_empty);
                    holder.listText.setVisibility(View.GONE);
                }

                holder.debitText.setText(Html.fromHtml(getString(R.string.debt_from_this_buy) + ": "
                        + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.debtFromBuy)) + " " + G.getCurrencyName()));

                // payAmount here already includes the cheque amounts added by the add*BuyRow
                // helpers, except cheques whose type is 3.
                holder.payOffText.setText(Html.fromHtml(getString(R.string.pay) + ": "
                        + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.payAmount)) + " " + G.getCurrencyName()
                        + "   |   " + getString(R.string.off) + ": "
                        + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.offAmount)) + " " + G.getCurrencyName()));

                holder.debitAllText.setText(Html.fromHtml(getString(R.string.all_debt) + ": "
                        + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.totalDebt)) + " " + G.getCurrencyName()));

            } else if (currentObject.rowType == payType) {
                // Standalone payment rows show only the amount paid and the running total.
                holder.titleText.setText(getString(R.string.pay));
                holder.buyText.setVisibility(View.GONE);
                holder.payOffText.setVisibility(View.VISIBLE);
                holder.debitText.setVisibility(View.GONE);
                holder.debitAllText.setVisibility(View.VISIBLE);
                holder.listText.setVisibility(View.GONE);
                holder.payOffText.setText(Html.fromHtml(getString(R.string.pay) + ": "
                        + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.payAmount)) + " " + G.getCurrencyName()));

                holder.debitAllText.setText(Html.fromHtml(getString(R.string.all_debt) + ": "
                        + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.totalDebt)) + " " + G.getCurrencyName()));

            } else if (currentObject.rowType == debtType) {
                // The opening-balance row, dated at startDate, with the debt carried in from
                // before the period.
                holder.titleText.setText(getString(R.string.debt));
                holder.debitAllText.setText(Html.fromHtml(getString(R.string.debt_until_date)
                        + ": " + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.totalDebt)) + " " + G.getCurrencyName()));

                holder.dateText.setText(Html.fromHtml(currentObject.dateTime));
                holder.debitAllText.setVisibility(View.VISIBLE);
                holder.payOffText.setVisibility(View.GONE);
                holder.debitText.setVisibility(View.GONE);
                holder.listText.setVisibility(View.GONE);
                holder.buyText.setVisibility(View.GONE);

            } else if (currentObject.rowType == chequeType) {
                // Cheque rows show the cheque price, which the running balance subtracts like a
                // payment.
                holder.titleText.setText(getString(R.string.cheque));
                holder.payOffText.setText(Html.fromHtml(getString(R.string.cheque_price) + ": "
                        + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.payAmount)) + " " + G.getCurrencyName()));

                holder.debitAllText.setText(Html.fromHtml(getString(R.string.all_debt) + " : "
                        + AppUtils.localizeNumber(G.getNumberFormat().format(currentObject.totalDebt))) + " " + G.getCurrencyName());

                holder.dateText.setText(Html.fromHtml(currentObject.dateTime));
                holder.debitAllText.setVisibility(View.VISIBLE);
                holder.payOffText.setVisibility(View.VISIBLE);
                holder.debitText.setVisibility(View.GONE);
                holder.listText.setVisibility(View.GONE);
                holder.buyText.setVisibility(View.GONE);
            }

            //set image
            if (currentObject.rowType == buyType) {
                // imgText gets a string resource per row type; payment and cheque rows share
                // bank_card.
                holder.imgText.setText(getString(R.string.add_to_cart));
            } else if (currentObject.rowType == payType) {
                holder.imgText.setText(getString(R.string.bank_card));
            } else if (currentObject.rowType == debtType) {
                holder.imgText.setText(getString(R.string.book));
            } else if (currentObject.rowType == chequeType) {
                holder.imgText.setText(getString(R.string.bank_card));
            }

            if (currentObject.rowType == buyType) {
                // Buy rows highlight buy, debt and list; payment rows highlight the payment line;
                // the debt row highlights its total.
                holder.buyText.setBackgroundResource(R.drawable.transparent_rounded_shadow);
                holder.payOffText.setBackgroundResource(0);
                holder.debitText.setBackgroundResource(R.drawable.transparent_rounded_shadow);
                holder.debitAllText.setBackgroundResource(0);
                holder.listText.setBackgroundResource(R.drawable.transparent_rounded_shadow);
            } else if (currentObject.rowType == payType) {
                holder.buyText.setBackgroundResource(0);
                holder.payOffText.setBackgroundResource(R.drawable.transparent_rounded_shadow);
                holder.debitAllText.setBackgroundResource(0);
            } else if (currentObject.rowType == debtType) {
                holder.debitAllText.setBackgroundResource(R.drawable.transparent_rounded_shadow);
            }

            // The opening-balance row has rowId 0 and does nothing on click. Otherwise customerId
            // decides between the customer and the seller detail screens; cheque rows open
            // ActivityViewCheque in both cases, and any other row type leaves act null so nothing
            // starts.
            holder.root.setOnClickListener(v -> {
                if (currentObject.rowId == 0) return;
                Intent act = null;
                if (customerId > 0) {
                    if (currentObject.rowType == buyType) {
                        getActivity();
                        act = new Intent(ActivityBuyPayReport.this, ActivityViewCustomerBuy.class);
                        act.putExtra("customer_buy_id", currentObject.rowId);
                    } else if (currentObject.rowType == payType) {
                        getActivity();
                        act = new Intent(ActivityBuyPayReport.this, ActivityViewCustomerPay.class);
                        act.putExtra("customer_pay_id", currentObject.rowId);
                    } else if (currentObject.rowType == chequeType) {
                        getActivity();
                        act = new Intent(ActivityBuyPayReport.this, ActivityViewCheque.class);
                        act.putExtra("cheque_id", currentObject.rowId);
                    }
                } else {
                    if (currentObject.rowType == buyType) {
                        getActivity();
                        act = new Intent(ActivityBuyPayReport.this, ActivityViewSellerBuy.class);
                        act.putExtra("seller_buy_id", currentObject.rowId);
                    } else if (currentObject.rowType == payType) {
                        getActivity();
                        act = new Intent(ActivityBuyPayReport.this, ActivityViewSellerPay.class);
                        act.putExtra("seller_pay_id", currentObject.rowId);
                    } else if (currentObject.rowType == chequeType) {
                        getActivity();
                        act = new Intent(ActivityBuyPayReport.this, ActivityViewCheque.class);
                        act.putExtra("cheque_id", currentObject.rowId);
                    }
                }

                if (act != null) startActivity(act);
            });

        }


        class ReportViewHolder extends RecyclerView.ViewHolder {
            LinearLayout root;
            TextView buyText, payOffText, debitText, debitAllText, dateText, listText;
            TextView titleText, imgText;

            ReportViewHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.lytRoot);
                buyText = itemView.findViewById(R.id.txtBuy);
                payOffText = itemView.findViewById(R.id.txtPayOff);
                debitText = itemView.findViewById(R.id.txtDebit);
                debitAllText = itemView.findViewById(R.id.txtDebitAll);
                listText = itemView.findViewById(R.id.txtList);
                dateText = itemView.findViewById(R.id.txtDate);
                titleText = itemView.findViewById(R.id.txtTitle);
                imgText = itemView.findViewById(R.id.txtImg);
                // Applies the app font to every view under the row root once per holder, not on
                // every bind.
                AppUtils.applyFont((ViewGroup) root);
            }

        }

    }

    /**
     * customerId is checked before sellerId. When neither is set it returns without starting a
     * task. The task is kept in loadTask so that period changes can cancel it, and start is given
     * hideProgress to hide the bar.
     */
    void loadData() { // This method fetches the data from the data base
        progressBar.setVisibility(View.VISIBLE);
        Runnable runnable = null;
        if (customerId > 0) runnable = this::loadCustomerReport;
        else if (sellerId > 0) runnable = this::loadSellerReport;
        if (runnable == null) return;
        getActivity();
        loadTask = new BackgroundTask(runnable, this);
        loadTask.start(this::hideProgress);
    }

    /**
     * Passed to BackgroundTask.start by loadData.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE); //hide progressbar
    }

    /**
     * Runs on the background task. It scans buys, then standalone payments, then cheques for this
     * customer, filters each by date, sorts the rows and computes the running debt. This order
     * matters: the buy and pay helpers fill chequeIds before the cheque loop uses it to skip
     * duplicates.
     */
    void loadCustomerReport() {
        boolean filtered = (startDate > 0 && endDate > 0);
        //add row one by one to arraylist
        //return all customer buy, pay and debit
        items.clear();
        chequeIds.clear();

        // Empties the visible list on the UI thread while items is rebuilt in the background.
        runOnUiThread(this::refreshAdapterNow);

        setToolbarTitle(getString(R.string.buy_pay_report) + " '" + CustomerUtils.getCustomerName(customerId) + "'");

        ReportRow periodDebt = null;
        double currentDebt = 0;
        // For every mode except all-time, the balance owed before startDate becomes the first row
        // and the starting point of currentDebt, so later totals continue from it. For example, an
        // opening debt of 1000 makes the first row after it start counting from 1000.
        if (filterMode != 1) { //add period debt
            currentDebt = CustomerUtils.getDebtUntil(customerId, startDate);
            periodDebt = new ReportRow();
            periodDebt.rowId = 0;
            periodDebt.totalDebt = currentDebt;
            periodDebt.dateTime = AppUtils.longToDate(startDate);
            periodDebt.rowType = debtType;
            items.add(periodDebt);
        }

        Runnable runnable;
        // Only rows with remove = 0 are read; customerId is a long, so it is concatenated straight
        // into the SQL.
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM  customer_buy WHERE remove = 0 AND customer_id = " +
                customerId, null);
        while (cursor.moveToNext()) { // Looping through the cursor to add each row
            long rowId = AppUtils.cursorId(cursor, "customer_buy_id");
            // A row whose id reads as 0 is skipped, since 0 is reserved for the opening-balance
            // row.
            if (rowId == 0) continue;

            long dt = AppUtils.dateToLong(AppUtils.cursorString(cursor, "customer_buy_date"));
            // The lambda runs synchronously inside this loop, so the cursor is still on the
            // current row when addCustomerBuyRow reads it.
            runnable = () -> addCustomerBuyRow(rowId, cursor);

            // Inclusive test on the date column alone: with startDate = S and endDate = E, a row
            // dated exactly S or E is kept, and one dated E + 1 is dropped. When unfiltered, every
            // row is added.
            if (filtered && (endDate >= dt && startDate <= dt)) runnable.run();
            else if (!filtered) runnable.run();
        }
        cursor.close();

        Cursor cursor1 = G.getDatabase().rawQuery("SELECT * FROM  customer_pay WHERE remove = 0 AND customer_id = " +
                customerId, null);
        while (cursor1.moveToNext()) { // Looping through the cursor to add each row
            if (AppUtils.cursorId(cursor1, "customer_pay_id") == 0) continue;
            // Payments that belong to a buy are skipped here because their amount already appears
            // in that buy row's pay column; only standalone payments become pay rows.
            if (AppUtils.cursorId(cursor1, "customer_buy_id") > 0) continue;
            long dt = AppUtils.dateToLong(AppUtils.cursorString(cursor1, "customer_pay_date"));
            runnable = () -> addCustomerPayRow(cursor1);
            if (filtered && (endDate >= dt && startDate <= dt)) runnable.run();
            else if (!filtered) runnable.run();
        }
        cursor1.close();

        Cursor cursor2 = G.getDatabase().rawQuery("SELECT * FROM  cheque WHERE remove = 0 AND customer_id = " +
                customerId, null);
        while (cursor2.moveToNext()) { // Looping through the cursor to add each row
            if (AppUtils.cursorId(cursor2, "cheque_id") == 0) continue;
            // Cheques already counted in a buy or pay row are skipped, so each cheque affects the
            // balance once.
            if (chequeIds.contains(AppUtils.cursorId(cursor2, "cheque_id"))) continue;
            long dt = AppUtils.dateToLong(AppUtils.cursorString(cursor2, "received_date"));
            runnable = () -> addCustomerChequeRow(cursor2);
            if (filtered && (endDate >= dt && startDate <= dt)) runnable.run();
            else if (!filtered) runnable.run();
        }
        cursor2.close();

        // sort by date
        Collections.sort(items, (z1, z2) -> {
            if (z1.sortTime < z2.sortTime) return -1;
            if (z1.sortTime == z2.sortTime) return 0;
            return 1;
        });
        // periodDebt never gets a sortTime, so it keeps 0. The swap moves it to index 0 whatever
        // the sort did, and the row that was at index 0 takes its old place.
        if (periodDebt != null) Collections.swap(items, items.indexOf(periodDebt), 0);
        //calculate rows debt
        for (ReportRow item : items) {
            if (item.rowType == debtType) continue;
            // Each row adds buy minus pay minus discount to the balance. For example, opening
            // 1000, a buy of 500 with 200 paid and 50 off gives 1250, a 300 payment gives 950, and
            // a 100 cheque gives 850. The opening row is skipped so that its carried-in total is
            // kept.
            currentDebt = AppUtils.sumOfFour(currentDebt, item.buyAmount, -item.payAmount, -item.offAmount);
            item.totalDebt = currentDebt;
        }
        // Posts a fresh copy of the finished list to shownItems on the UI thread.
        runOnUiThread(this::refreshAdapterLater);
    }

    /**
     * Seller version of loadCustomerReport with three differences. The opening balance also
     * returns cheque ids already counted before startDate. Cheques are matched on seller_id. A
     * cheque linked to both a customer and a seller is filtered by the date of its last edit
     * rather than its received date.
     */
    void loadSellerReport() {
        boolean filtered = (startDate > 0 && endDate > 0);
        //add row one by one to arraylist
        items.clear();
        chequeIds.clear();

        // Empties the visible list on the UI thread while items is rebuilt.
        runOnUiThread(this::refreshAdapterAgain);

        double currentDebt = 0;
        Pair<Double, ArrayList> pair;
        ArrayList<Long> otherCheques = new ArrayList<>();

        ReportRow periodDebt = null;
        Runnable runnable;

        if (sellerId > 0) {
            setToolbarTitle(getString(R.string.buy_pay_report) + " '" + SellerUtils.getSellerName(sellerId) + "'");
            if (filterMode != 1) { //add period debt
                // pair.first is the debt before startDate and pair.second lists cheque ids that
                // the opening balance already includes; those ids are excluded from the cheque
                // loop below.
                pair = SellerUtils.getDebtUntil(sellerId, startDate);
                currentDebt = pair.first; //debt until start date
                otherCheques.addAll(pair.second);
                periodDebt = new ReportRow();
                periodDebt.rowId = 0;
                periodDebt.totalDebt = currentDebt;
                periodDebt.dateTime = AppUtils.longToDate(startDate);
                periodDebt.rowType = debtType;
                items.add(periodDebt);
            }

            Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM  seller_buy WHERE remove = 0 AND seller_id = " +
                    sellerId, null);
            // Same row-id and inclusive date checks as the customer buy loop; the lambda runs
            // synchronously while the cursor is still on this row.
            while (cursor.moveToNext()) { // Looping through the cursor to add each row
                long rowId = AppUtils.cursorId(cursor, "seller_buy_id");
                if (rowId == 0) continue;
                long dt = AppUtils.dateToLong(AppUtils.cursorString(cursor, "seller_buy_date"));
                runnable = () -> addSellerBuyRow(rowId, cursor);
                if (filtered && (endDate >= dt && startDate <= dt)) runnable.run();
                else if (!filtered) runnable.run();
            }
            cursor.close();
        }


        // This query and the cheque query below run outside the sellerId check; loadData only
        // calls this method when sellerId is above 0.
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM  seller_pay WHERE remove = 0 AND seller_id = " +
                sellerId, null);
        while (cursor.moveToNext()) { // Looping through the cursor to add each row
            if (AppUtils.cursorId(cursor, "seller_pay_id") == 0) continue;
            // Payments tied to a buy are already inside that buy row's pay column.
            if (AppUtils.cursorId(cursor, "seller_buy_id") > 0) continue;
            long dt = AppUtils.dateToLong(AppUtils.cursorString(cursor, "seller_pay_date"));
            runnable = () -> addSellerPayRow(cursor);
            if (filtered) {
                if (endDate >= dt && startDate <= dt) runnable.run();
            } else runnable.run();

        }
        cursor.close();

        Cursor cursor1 = G.getDatabase().rawQuery("SELECT * FROM  cheque WHERE remove = 0 AND seller_id = " +
                sellerId, null);
        while (cursor1.moveToNext()) { // Looping through the cursor to add each row
            if (AppUtils.cursorId(cursor1, "cheque_id") == 0) continue;
            if (chequeIds.contains(AppUtils.cursorId(cursor1, "cheque_id"))) continue;
            // Skips cheques whose amount the opening balance already counts, so they do not reduce
            // the debt twice.
            if (otherCheques.contains(AppUtils.cursorId(cursor1, "cheque_id"))) continue;
            // The received date is read with AppUtils.parseDate here, while the customer report
            // uses dateToLong.
            long dt = AppUtils.parseDate(AppUtils.cursorString(cursor1, "received_date"));
            long cid = AppUtils.cursorId(cursor1, "customer_id"); //customer id
            long sid = AppUtils.cursorId(cursor1, "seller_id"); //seller id
            // For a cheque linked to both sides, characters 0 to 3, 5 to 6 and 8 to 9 of the
            // formatted last_edit_date are read as year, month and day. They build a PersianDate
            // whose string is converted back to a long for the range test. If any step throws, dt
            // keeps the received-date value. sortTime still comes from received_date.
            if (cid > 0 && sid > 0) {
                // cheque linked to both a customer and a seller: use its last edit date
                String s = AppUtils.timeToDate(AppUtils.parseLong(AppUtils.cursorString(cursor1, "last_edit_date")));
                try {
                    PersianDate p = new PersianDate();
                    p.setDate(Integer.parseInt(s.substring(0, 4)),
                            Integer.parseInt(s.substring(5, 7)),
                            Integer.parseInt(s.substring(8, 10)));
                    dt = AppUtils.dateToLong(p.toString());
                } catch (Exception e) {
                }
            }

            // Runs synchronously, so addReceivedChequeRow reads the current cursor row.
            runnable = () -> addReceivedChequeRow(cursor1);
            if (filtered) {
                if (endDate >= dt && startDate <= dt) runnable.run();
            } else runnable.run();
        }
        cursor1.close();

        // sort by date
        Collections.sort(items, (z1, z2) -> {
            if (z1.sortTime < z2.sortTime) return -1;
            if (z1.sortTime == z2.sortTime) return 0;
            return 1;
        });
        // Pins the opening-balance row to the top before the running totals are computed.
        if (periodDebt != null) Collections.swap(items, items.indexOf(periodDebt), 0);

        //calculate rows debt
        for (ReportRow item : items) {
            if (item.rowType == debtType) continue;
            // Same running balance as the customer report: balance plus buy minus pay minus
            // discount, with the opening row skipped.
            currentDebt = AppUtils.sumOfFour(currentDebt, item.buyAmount, -item.payAmount, -item.offAmount);
            item.totalDebt = currentDebt;
        }
        // Publishes the finished copy to the adapter on the UI thread.
        runOnUiThread(this::refreshAdapter);

    }

    /**
     * Gives the adapter an empty list. Like the other three refresh methods it calls
     * notifyDataSetChanged, so it is always called on the UI thread.
     */
    private void refreshAdapterNow() {
        shownItems = new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies items, so later background changes to items do not affect what is on screen until the
     * next refresh.
     */
    private void refreshAdapterLater() {
        shownItems = new ArrayList<>(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same copy-and-notify step as refreshAdapterLater, used at the end of the seller load.
     */
    private void refreshAdapter() {
        shownItems = new ArrayList<>(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same as refreshAdapterNow, used at the start of the seller load.
     */
    private void refreshAdapterAgain() {
        shownItems = new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    /**
     * One ledger line. sortTime orders rows and comes from dateToLong on the row's date, or on its
     * date and time for buys and payments. debtFromBuy is set only on buy rows, and totalDebt is
     * the running balance after the row. shoppingList is set only on buy rows.
     */
    static class ReportRow {
        long rowId; //use for link to detail activity
        String shoppingList, dateTime;
        long sortTime;
        double buyAmount, payAmount, offAmount, debtFromBuy, totalDebt;
        int rowType;
        /**
         * Starts empty so that the cheque-count suffix can be appended with +=.
         */
        String info = "";
    }

    /**
     * Builds a buy row from the current cursor position. Every cheque listed on the buy is
     * recorded in chequeIds, and its amount is added to payAmount unless its type is 3. For
     * example, buy 1000, pay 300, off 100 and one 200 cheque give payAmount 500 and debtFromBuy
     * 400.
     */
    private void addCustomerBuyRow(long rowId, Cursor cursor) {
        ReportRow inv = new ReportRow();
        inv.rowId = rowId;
        String name = AppUtils.cursorString(cursor, "name");
        String date_time = AppUtils.cursorString(cursor, "customer_buy_date") + " - " +
                AppUtils.cursorString(cursor, "customer_buy_time");
        inv.dateTime = date_time;
        inv.shoppingList = AppUtils.cursorString(cursor, "customer_shoping_list");
        inv.buyAmount = AppUtils.cursorDouble(cursor, "buy");
        inv.payAmount = AppUtils.cursorDouble(cursor, "pay");
        inv.offAmount = AppUtils.cursorDouble(cursor, "offs");
        inv.sortTime = AppUtils.dateToLong(date_time);
        inv.info = AppUtils.cursorString(cursor, "info");

        // Each entry of the cheque list is parsed for its id and also passed whole to ChequeUtils
        // for type and amount.
        ArrayList<String> cheques = ChequeUtils.getChequeList(AppUtils.cursorString(cursor, "cheque"));
        long chequeId;
        for (String s : cheques) {
            chequeId = AppUtils.parseLong(s);
            // Added before the type check, so type 3 cheques are still kept out of the cheque
            // rows.
            chequeIds.add(chequeId);
            // cheques of type 3 are not added to the paid amount
            if (ChequeUtils.getChequeType(s) == 3) continue;
            inv.payAmount += ChequeUtils.getChequeAmount(s); // cheque amount
        }

        if (cheques.size() > 0) //  cheque count
            inv.info += " - " + getString(R.string.pay_whit) + " " + cheques.size() + " " + getString(R.string.cheque);
        inv.debtFromBuy = AppUtils.sumOfThree(inv.buyAmount, -inv.payAmount, -inv.offAmount);
        inv.rowType = buyType;
        items.add(inv);
    }

    /**
     * Builds a standalone payment row. It has no buy or discount, so it only lowers the running
     * balance, by pay plus the cheques listed on it, except type 3 cheques.
     */
    private void addCustomerPayRow(Cursor cursor) {
        ReportRow inv = new ReportRow();
        inv.rowId = AppUtils.cursorLong(cursor, "customer_pay_id");
        String name = AppUtils.cursorString(cursor, "name");
        String date_time = AppUtils.cursorString(cursor, "customer_pay_date") + " - " +
                AppUtils.cursorString(cursor, "customer_pay_time");
        inv.dateTime = date_time;
        inv.payAmount = AppUtils.cursorDouble(cursor, "pay");
        inv.sortTime = AppUtils.dateToLong(date_time);
        inv.info = AppUtils.cursorString(cursor, "info");

        ArrayList<String> cheques = ChequeUtils.getChequeList(AppUtils.cursorString(cursor, "cheque"));
        long chequeId;
        for (String s : cheques) {
            chequeId = AppUtils.parseLong(s);
            // Recorded so that the cheque loop does not add the same cheque again as its own row.
            chequeIds.add(chequeId);
            // cheques of type 3 are not added to the paid amount
            if (ChequeUtils.getChequeType(s) == 3) continue;
            inv.payAmount += ChequeUtils.getChequeAmount(s); // cheque amount
        }
        if (cheques.size() > 0) //  cheque count
            inv.info += " - " + getString(R.string.pay_whit) + " " + cheques.size() + " " + getString(R.string.cheque);
        inv.rowType = payType;
        items.add(inv);
    }

    /**
     * Builds a cheque row for a customer. The date has no time part, info holds the due date, and
     * cheque_price goes into payAmount so that it lowers the balance.
     */
    private void addCustomerChequeRow(Cursor cursor) {
        ReportRow inv = new ReportRow();
        inv.rowId = AppUtils.cursorLong(cursor, "cheque_id");
        String name = AppUtils.cursorString(cursor, "payer_name");
        inv.dateTime = AppUtils.cursorString(cursor, "received_date");
        inv.info = AppUtils.cursorString(cursor, "due_date");
        inv.payAmount = AppUtils.cursorDouble(cursor, "cheque_price");
        // Sorting uses the received date, which is compared with the time-stamped buy and pay rows
        // through dateToLong.
        inv.sortTime = AppUtils.dateToLong(inv.dateTime);
        inv.rowType = chequeType;
        items.add(inv);
    }

    /**
     * Seller counterpart of addCustomerChequeRow; it reads the same date, due date and price
     * columns.
     */
    private void addReceivedChequeRow(Cursor cursor) {
        ReportRow inv = new ReportRow();
        inv.rowId = AppUtils.cursorLong(cursor, "cheque_id");
        String name = AppUtils.cursorString(cursor, "receiver_name");
        inv.dateTime = AppUtils.cursorString(cursor, "received_date");
        inv.info = AppUtils.cursorString(cursor, "due_date");
        inv.payAmount = AppUtils.cursorDouble(cursor, "cheque_price");
        inv.sortTime = AppUtils.dateToLong(inv.dateTime);
        inv.rowType = chequeType;
        items.add(inv);
    }

    /**
     * Seller counterpart of addCustomerBuyRow, reading the seller_* columns; cheque handling and
     * debtFromBuy are the same.
     */
    private void addSellerBuyRow(long rowId, Cursor cursor) {
        ReportRow inv = new ReportRow();
        inv.rowId = rowId;
        String name = AppUtils.cursorString(cursor, "name");
        String date_time = AppUtils.cursorString(cursor, "seller_buy_date") + " - " +
                AppUtils.cursorString(cursor, "seller_buy_time");
        inv.dateTime = date_time;
        inv.shoppingList = AppUtils.cursorString(cursor, "seller_shoping_list");
        inv.buyAmount = AppUtils.cursorDouble(cursor, "buy");
        inv.payAmount = AppUtils.cursorDouble(cursor, "pay");
        inv.offAmount = AppUtils.cursorDouble(cursor, "offs");
        inv.sortTime = AppUtils.dateToLong(date_time);
        inv.info = AppUtils.cursorString(cursor, "info");

        ArrayList<String> cheques = ChequeUtils.getChequeList(AppUtils.cursorString(cursor, "cheque"));
        long chequeId;
        for (String s : cheques) {
            chequeId = AppUtils.parseLong(s);
            // Recorded before the type check so that type 3 cheques are still excluded from the
            // cheque loop.
            chequeIds.add(chequeId);
            // cheques of type 3 are not added to the paid amount
            if (ChequeUtils.getChequeType(s) == 3) continue;
            inv.payAmount += ChequeUtils.getChequeAmount(s); // cheque amount
        }
        if (cheques.size() > 0)
            inv.info += " - " + getString(R.string.pay_whit) + " " + cheques.size() + " " + getString(R.string.cheque);
        inv.debtFromBuy = AppUtils.sumOfThree(inv.buyAmount, -inv.payAmount, -inv.offAmount);
        inv.rowType = buyType;

        items.add(inv);
    }

    /**
     * Seller counterpart of addCustomerPayRow; it only lowers the running balance.
     */
    private void addSellerPayRow(Cursor cursor) {
        ReportRow inv = new ReportRow();
        inv.rowId = AppUtils.cursorLong(cursor, "seller_pay_id");
        String name = AppUtils.cursorString(cursor, "name");
        String date_time = AppUtils.cursorString(cursor, "seller_pay_date") + " - " +
                AppUtils.cursorString(cursor, "seller_pay_time");
        inv.dateTime = date_time;
        inv.payAmount = AppUtils.cursorDouble(cursor, "pay");
        inv.sortTime = AppUtils.dateToLong(date_time);
        inv.info = AppUtils.cursorString(cursor, "info");

        ArrayList<String> cheques = ChequeUtils.getChequeList(AppUtils.cursorString(cursor, "cheque"));
        long chequeId;
        for (String s : cheques) {
            chequeId = AppUtils.parseLong(s);
            // Lets the seller cheque loop skip cheques already counted in this payment.
            chequeIds.add(chequeId);
            // cheques of type 3 are not added to the paid amount
            if (ChequeUtils.getChequeType(s) == 3) continue;
            inv.payAmount += ChequeUtils.getChequeAmount(s); // cheque amount
        }
        if (cheques.size() > 0)
            inv.info += " - " + getString(R.string.pay_whit) + " " + cheques.size() + " " + getString(R.string.cheque);
        inv.rowType = payType;
        items.add(inv);
    }

    @Override
    public void onClick(View v) {
        // Only the fab is registered with this listener in onCreate.
        if (v.getId() == R.id.fab) {
            showExportDialog();
        }
    }

    /**
     * Offers two kinds of export. The product summary (copy, share, Excel, PDF) goes through
     * exportWithType codes 1 to 4. The ledger goes out as text through shareTextOrCopy, or as an
     * Excel or PDF built from buildExcelRows. chk adds the full shopping list and faNum picks
     * Persian or English digits.
     */
    void showExportDialog() {
        // Refuses to export an empty ledger; buildReportRows also relies on items being non-empty
        // when it reads the first and last rows.
        if (items != null && items.size() == 0) {
            AppUtils.toast(R.string.list_empty);
            return;
        }
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View dialogView = inflater.inflate(R.layout.export_report_popup, null);

        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        final View anchorView = dialogView;
        AppUtils.applyFont((ViewGroup) anchorView);
        final CheckBox chk = dialogView.findViewById(R.id.chk); //complete list
        final CheckBox faNum = dialogView.findViewById(R.id.faNum); //persian number
        // Skips showing the dialog if the activity is already finishing.
        if (!isFinishing()) dialog.show();

        anchorView.findViewById(R.id.txtShareList).setOnClickListener(view -> {
            dialog.dismiss();
            exportWithType(2, faNum.isChecked());
        });
        anchorView.findViewById(R.id.txtCopyList).setOnClickListener(view -> {
            dialog.dismiss();
            exportWithType(1, faNum.isChecked());
        });

        anchorView.findViewById(R.id.lytExcelList).setOnClickListener(view -> {
            // Unlike the other options, this one leaves the dialog open.
            exportWithType(3, faNum.isChecked());
        });

        anchorView.findViewById(R.id.txtShare).setOnClickListener(view -> {
            dialog.dismiss();
            shareTextOrCopy(chk.isChecked(), false, faNum.isChecked());
        });

        anchorView.findViewById(R.id.txtCopy).setOnClickListener(view -> {
            dialog.dismiss();
            shareTextOrCopy(chk.isChecked(), true, faNum.isChecked());
        });

        anchorView.findViewById(R.id.lytPdfList).setOnClickListener(view -> {
            exportWithType(4, faNum.isChecked());
            dialog.dismiss();
        });

        anchorView.findViewById(R.id.lytPdf).setOnClickListener(view -> {
            // The PDF is written under G.appPath with a timestamped name; on success the file
            // dialog is opened for that same path.
            final String path = G.appPath + "pdf_" + AppUtils.timeStamp() + ".pdf";
            String title = customerId > 0 ? CustomerUtils.getCustomerName(customerId) : SellerUtils.getSellerName(sellerId);
            PdfExporter.getInstance().export(ActivityBuyPayReport.this, buildExcelRows(chk.isChecked()), path,
                    getString(R.string.buy_pay_report) + " " + title, true, new PdfExporter.Callback() {
                        @Override
                        public void onSuccess(File file) {
                            getActivity();
                            DialogUtils.showFileDialog(ActivityBuyPayReport.this, path);
                        }

                        @Override
                        public void onError(Exception error) {
                            AppUtils.toastText(getString(R.string.error_string));
                        }
                    });
            dialog.dismiss();
        });

        anchorView.findViewById(R.id.lytExcel).setOnClickListener(view -> {
            // The file name uses the customer or seller report label plus a timestamp.
            String excelName = customerId > 0 ? getString(R.string.customer_report) + "_" + AppUtils.timeStamp() + ".xls"
                    : getString(R.string.seller_report) + "_" + AppUtils.timeStamp() + ".xls";
            getActivity();
            ExcelExporter.exportExcel(ActivityBuyPayReport.this, buildExcelRows(chk.isChecked()), excelName, null);
            dialog.dismiss();
        });
    }

    /**
     * The progress dialog opened by exportWithType. exportByType closes it directly, or hands it
     * to ExcelExporter.exportExcelAndDismiss for Excel.
     */
    Dialog pd;

    /**
     * Builds the product summary on a background task, into textReport for types 1 and 2 or into
     * rows for types 3 and 4, then calls exportByType with the same list.
     */
    void exportWithType(int type, boolean faNum) {
        pd = AppUtils.showProgressDialog(this);
        final ArrayList<ExcelRow> rows = new ArrayList<>();
        Runnable runnable = () -> buildReportRows(type, faNum, rows);

        getActivity();
        new BackgroundTask(runnable, this).start(() -> {
            exportByType(type, rows);
        });
    }

    /**
     * Linear search on the product id at index 0 of a JSON item; returns -1 when the product has
     * no entry yet.
     */
    int findProductIndex(JSONArray item) {
        long pId = AppUtils.jsonLong(item, 0);
        for (int i = 0; i < productTotals.size(); i++) {
            if (productTotals.get(i).productId == pId) return i;
        }
        return -1;
    }

    /**
     * Finds the entry with the same product id and exactly the same unit fee, read from index 3.
     * It returns 0 on an empty list, but buildReportRows only calls it after findProductIndex has
     * found a match, so the list is not empty then.
     */
    int findProductIndexByPrice(JSONArray item) {
        if (productTotals.size() == 0) return 0;
        long pId = AppUtils.jsonLong(item, 0);
        double price = AppUtils.jsonDouble(item, 3);
        for (int i = 0; i < productTotals.size(); i++) {
            if (productTotals.get(i).productId == pId &&
                    productTotals.get(i).unitFee == price) return i;
        }
        return -1;
    }

    /**
     * Filled by buildReportRows for export types 1 and 2, and read afterwards by exportByType.
     */
    String textReport = "";
    /**
     * Set by buildReportRows for types 3 and 4; only the Excel export uses it.
     */
    String excelFileName = "";

    /**
     * A fixed run of one repeated character, placed between sections of the text exports.
     */
    String separatorLine = "\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640\u0640";

    /**
     * Adds up quantities across all buy rows, one ProductTotal per product id and unit fee. Each
     * buy's item JSON is an array of arrays holding id, name, quantity and fee at indexes 0 to 3.
     * For example, 2 units and then 3 units of product 7 at fee 10 give one entry with quantity 5,
     * while a third purchase at fee 12 adds a separate entry.
     */
    void buildReportRows(int type, boolean faNum, ArrayList<ExcelRow> rows) {
        //build array of product quantity
        String json;
        long pId;
        String pName;
        double quantity;
        double sellFee;
        productTotals = new ArrayList<>();
        for (ReportRow item : items) {
            if (item.rowType != buyType) continue;
            // The customer report reads items through BuyCartHelper and the seller report through
            // BuyUtils. With neither id the JSON is empty and the buy is skipped.
            if (customerId > 0)
                json = BuyCartHelper.getItemsJson(item.rowId + "");
            else if (sellerId > 0) {
                json = BuyUtils.getItemsJson(item.rowId + "");
            } else json = "";
            if (json != null && json.length() > 2) {
                try {
                    // This local array shadows the items field inside the try block.
                    JSONArray items = new JSONArray(json);
                    for (int i = 0; i < items.length(); i++) {
                        try {
                            JSONArray item2 = items.getJSONArray(i);
                            pId = AppUtils.jsonLong(item2, 0);
                            pName = AppUtils.jsonString(item2, 1);
                            quantity = AppUtils.jsonDouble(item2, 2);
                            sellFee = AppUtils.jsonDouble(item2, 3);
                            if (findProductIndex(item2) >= 0) {
                                int p = findProductIndexByPrice(item2);
                                if (p >= 0) {
                                    productTotals.get(p).quantity = productTotals.get(p).quantity + quantity;
                                } else productTotals.add(new ProductTotal(pName, pId, quantity, sellFee));
                            } else productTotals.add(new ProductTotal(pName, pId, quantity, sellFee));
                        } catch (JSONException e) {
                            AppUtils.logError(AppUtils.getLogTag(), e);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Sorted by product id. The sort is stable, so fee variants of the same product keep the
        // order they were first seen.
        Collections.sort(productTotals, (z1, z2) -> {
            if (z1.productId < z2.productId) return -1;
            if (z1.productId == z2.productId) return 0;
            return 1;
        });

        double totalPrice = 0;
        // Text summary: a title with the customer or seller name, then the period taken from the
        // first and last ledger rows, with "-" replaced by the hour label. The first row may be
        // the opening-balance row, which has only a date.
        if (type == 1 || type == 2) {
            if (customerId > 0)
                textReport = getString(R.string.buy_list_of) + " " + CustomerUtils.getCustomerName(customerId);
            else
                textReport = getString(R.string.buy_list_from) + " " + SellerUtils.getSellerName(sellerId);
            textReport += "\n";
            textReport += separatorLine;
            textReport += "\n";
            textReport += getString(R.string.from_date) + ": " + items.get(0).dateTime.replace("-", getString(R.string.hour) + ": ");
            textReport += "\n";
            textReport += getString(R.string.to_date) + ": " + items.get(items.size() - 1).dateTime.replace("-", getString(R.string.hour) + ": ");
            textReport += "\n";
            textReport += separatorLine;
            textReport += "\n";
            //make report text
            int index = 1;
            for (ProductTotal item : productTotals) {
                textReport += index + ".  " + ProductUtils.getProductName(item.productId) + " - "
                        + G.getNumberFormat().format(item.quantity) + " " + ProductUtils.getUnitName(item.productId + "")
                        + " - " + getString(R.string.fee) + " : " + G.getNumberFormat().format(item.unitFee) + " " + G.getCurrencyName();
                textReport += "\n";
                // The grand total is the sum of quantity times fee; for example, 5 × 10 plus 2 ×
                // 12 gives 74.
                totalPrice += (item.quantity * item.unitFee);
                index++;
            }
            textReport += separatorLine;
            textReport += "\n";
            textReport = textReport + getString(R.string.all_buy_amount) + ": " + G.getNumberFormat().format(totalPrice) + " " + G.getCurrencyName();
            // The digit conversion runs over the whole text, names and numbers alike.
            if (faNum) textReport = AppUtils.toPersianDigits(textReport);
            else textReport = AppUtils.toEnglishDigits(textReport);
        } else {
            // Table summary for Excel and PDF: a header row, one row per product, and a sum row
            // only when there is more than one product. Number cells hold Java's double text, for
            // example 5.0.
            double totalNumber = 0;
            ExcelRow row = new ExcelRow();
            row.cells.add(getString(R.string.product_name));
            row.cells.add(getString(R.string.numbers));
            row.cells.add(getString(R.string.fee) + " (" + G.getCurrencyName() + ")");
            row.cells.add(getString(R.string.row_sum) + " (" + G.getCurrencyName() + ")");
            rows.add(row);
            for (ProductTotal item : productTotals) {
                row = new ExcelRow();
                pName = ProductUtils.getProductName(item.productId);
                // Falls back to the name stored in the buy JSON when ProductUtils returns an empty
                // name.
                if (pName.length() < 1) pName = item.productName;
                row.cells.add(pName + "");
                row.cells.add(item.quantity + "");
                row.cells.add(item.unitFee + "");
                row.cells.add((item.quantity * item.unitFee) + "");
                rows.add(row);
                totalPrice += (item.quantity * item.unitFee);
                totalNumber += item.quantity;
            }
            if (productTotals.size() > 1) {//add total row
                row = new ExcelRow();
                row.cells.add(getString(R.string.sum));
                row.cells.add(totalNumber + "");
                row.cells.add("");
                row.cells.add(totalPrice + "");
                rows.add(row);
            }
            // The file name embeds the customer or seller name and a timestamp.
            if (customerId > 0)
                excelFileName = getString(R.string.customer_buy_list) + "_(" + CustomerUtils.getCustomerName(customerId) + ")" + AppUtils.timeStamp() + ".xls";
            else
                excelFileName = getString(R.string.buy_list_from) + "_(" + SellerUtils.getSellerName(sellerId) + ")" + AppUtils.timeStamp() + ".xls";
        }
    }

    /**
     * Called after the background build. Types 1 and 2 send textReport to the clipboard or a share
     * sheet, type 3 writes excelFileName, and type 4 writes a PDF of rows. Each branch closes pd
     * itself or hands it to the exporter.
     */
    void exportByType(int type, ArrayList<ExcelRow> rows) {
        if (type == 1) {
            AppUtils.dismissDialog(pd);
            getActivity();
            AppUtils.copyToClipboard(ActivityBuyPayReport.this, textReport);
            AppUtils.toast(R.string.copied);
        } else if (type == 2) {
            AppUtils.dismissDialog(pd);
            getActivity();
            AppUtils.shareText(ActivityBuyPayReport.this, textReport);
        } else if (type == 3) {//export excel
            getActivity();
            ExcelExporter.exportExcelAndDismiss(this, rows, excelFileName, pd);
        } else if (type == 4) {//export pdf
            AppUtils.dismissDialog(pd);
            // Passes false where the ledger PDF in showExportDialog passes true; otherwise it uses
            // the same path pattern and callbacks.
            final String path = G.appPath + "pdf_" + AppUtils.timeStamp() + ".pdf";
            String title = customerId > 0 ? CustomerUtils.getCustomerName(customerId) : SellerUtils.getSellerName(sellerId);
            PdfExporter.getInstance().export(ActivityBuyPayReport.this, rows, path,
                    getString(R.string.buy_pay_report) + " " + title, false, new PdfExporter.Callback() {
                        @Override
                        public void onSuccess(File file) {
                            getActivity();
                            DialogUtils.showFileDialog(ActivityBuyPayReport.this, path);
                        }

                        @Override
                        public void onError(Exception error) {
                            AppUtils.toastText(getString(R.string.error_string));
                        }
                    });
        }
    }

    String exportText;

    /**
     * Builds the ledger text in the background into the exportText field, then copies it or opens
     * an ACTION_SEND chooser. It does not open the progress dialog that exportWithType uses.
     */
    void shareTextOrCopy(boolean completeList, boolean copy, boolean faNum) {
        exportText = "";
        final Runnable runnable = () -> {
            exportText = buildReportText(completeList);
            // As with the product summary, the digit choice is applied to the whole finished text.
            if (faNum) exportText = AppUtils.toPersianDigits(exportText);
            else exportText = AppUtils.toEnglishDigits(exportText);
        };

        getActivity();
        new BackgroundTask(runnable, this).start(() -> {
            if (copy) {
                getActivity();
                AppUtils.copyToClipboard(ActivityBuyPayReport.this, exportText);
            } else {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.buy_sell_report));
                share.putExtra(Intent.EXTRA_TEXT, exportText);
                startActivity(Intent.createChooser(share, getString(R.string.share_using)));
            }
        });
    }

    /**
     * One header row and then one row per ledger entry, in display order. The header has 9
     * columns, or 10 when completeList adds the full shopping list. Amounts are Java's double
     * text, so 1500 becomes 1500.0.
     */
    ArrayList<ExcelRow> buildExcelRows(boolean completeList) {
        ArrayList<ExcelRow> rows = new ArrayList<>();
        ExcelRow row = new ExcelRow();
        row.cells.add(getString(R.string.row_type));
        row.cells.add(getString(R.string.date_and_time));
        row.cells.add(getString(R.string.buy_amount) + "\n (" + G.getCurrencyName() + ")");
        row.cells.add(getString(R.string.pay_amount2) + "\n (" + G.getCurrencyName() + ")");
        row.cells.add(getString(R.string.off_amount) + "\n (" + G.getCurrencyName() + ")");
        row.cells.add(getString(R.string.debt_from_this_buy) + "\n (" + G.getCurrencyName() + ")");
        row.cells.add(getString(R.string.all_debt) + "\n (" + G.getCurrencyName() + ")");
        row.cells.add(getString(R.string.buy_list));
        row.cells.add(getString(R.string.more_info));
        if (completeList)
            row.cells.add(getString(R.string.buy_list)); //shoppingList
        rows.add(row);

        // No row is skipped, so the opening-balance row appears with its carried-in debt under the
        // debt_until_date label.
        for (ReportRow item : items) {
            row = new ExcelRow();
            if (item.rowType == buyType) {
                row.cells.add(getString(R.string.buy));
            } else if (item.rowType == payType) {
                row.cells.add(getString(R.string.pay));
            } else if (item.rowType == chequeType) {
                row.cells.add(getString(R.string.cheque));
            } else if (item.rowType == debtType) {
                row.cells.add(getString(R.string.debt_until_date));
            }
            row.cells.add(item.dateTime + "");
            row.cells.add(item.buyAmount + "");
            row.cells.add(item.payAmount + "");
            row.cells.add(item.offAmount + "");
            row.cells.add(item.debtFromBuy + "");
            row.cells.add(item.totalDebt + "");
            row.cells.add(AppUtils.shoppingListSummary(item.shoppingList) + "");
            row.cells.add(item.info + "");
            if (completeList)
                row.cells.add(AppUtils.shoppingListText(item.shoppingList) + "");
            rows.add(row);
        }
        return rows;
    }

    /**
     * Plain-text ledger: a header naming the customer or seller when the name is not empty, then
     * one block per row chosen by type, each ending with separatorLine.
     */
    String buildReportText(boolean completeList) {
        ReportRow item;
        int index = 0;
        String exportText = "";
        exportText += "";
        if (customerId > 0) {
            exportText += getString(R.string.buy_pay_customer_report);
            String customer = CustomerUtils.getCustomerName(customerId);
            if (customer.length() > 0)
                exportText += " (" + customer + ") ";
        } else {
            exportText += getString(R.string.buy_pay_seller_report);
            String seller = SellerUtils.getSellerName(sellerId);
            if (seller.length() > 0)
                exportText += " (" + seller + ") ";
        }

        exportText += "\n";
        exportText += separatorLine;
        exportText += "\n";

        // Walks items in display order, so the opening-balance block, when present, comes first.
        while (index < items.size()) {
            item = items.get(index);
            if (item.rowType == buyType) {
                exportText += getString(R.string.buy_in_date) + "  " + item.dateTime.replace("-", getString(R.string.hour));
                exportText += "\n";

                exportText += getString(R.string.buy) + ":  " + G.getNumberFormat().format(item.buyAmount) + " " + G.getCurrencyName();
                exportText += "\n";

                exportText += getString(R.string.pay) + ":  " + G.getNumberFormat().format(item.payAmount) + " " + G.getCurrencyName();
                exportText += "\n";

                exportText += getString(R.string.off) + ":  " + G.getNumberFormat().format(item.offAmount) + " " + G.getCurrencyName();
                exportText += "\n";

                if (item.info != null && item.info.length() > 0) {
                    exportText += item.info + ""; //infos
                    exportText += "\n";
                }

                exportText += getString(R.string.debt_from_this_buy) + ":  " + G.getNumberFormat().format(item.debtFromBuy) + " " + G.getCurrencyName();
                exportText += "\n";

                exportText += getString(R.string.all_debt) + ":  " + G.getNumberFormat().format(item.totalDebt) + " " + G.getCurrencyName();
                exportText += "\n";

                // The full shopping list is added only when requested and when the stored list is
                // longer than two characters.
                if (completeList && item.shoppingList.length() > 2) {
                    exportText += getString(R.string.buy_list) + ":  "; //shoppingList
                    exportText += "\n";
                    exportText += AppUtils.shoppingListText(item.shoppingList); //shoppingList
                    exportText += "\n";
                }
                exportText += separatorLine;
                exportText += "\n";
            } else if (item.rowType == payType) {
                exportText += getString(R.string.pay_date) + ":  " + item.dateTime.replace("-", getString(R.string.hour));
                exportText += "\n";

                exportText += getString(R.string.amount) + ":  " + G.getNumberFormat().format(item.payAmount);
                exportText += "\n";

                if (item.info != null && item.info.length() > 0) {
                    exportText += item.info + ""; //infos
                    exportText += "\n";
                }

                exportText += getString(R.string.all_debt) + ":  " + G.getNumberFormat().format(item.totalDebt) + " " + G.getCurrencyName();
                exportText += "\n";

                exportText += separatorLine;
                exportText += "\n";
            } else if (item.rowType == chequeType) {
                exportText += getString(R.string.cheque_pay_date) + ":  " + item.dateTime.replace("-", getString(R.string.hour));
                exportText += "\n";

                // Cheque blocks read the due date and price again through ChequeUtils by rowId
                // instead of using the row's own fields.
                exportText += getString(R.string.due_date) + ":  " + ChequeUtils.getDueDate(item.rowId);
                exportText += "\n";

                exportText += getString(R.string.amount) + ":  " + ChequeUtils.getChequePrice(item.rowId);
                exportText += "\n";

                exportText += getString(R.string.all_debt) + ":  " + G.getNumberFormat().format(item.totalDebt) + " " + G.getCurrencyName();
                exportText += "\n";

                exportText += separatorLine;
                exportText += "\n";
            } else if (item.rowType == debtType) {
                // The opening-balance block shows the debt carried in up to the period start.
                exportText += getString(R.string.all_debt_until) + " " + item.dateTime.replace("-", getString(R.string.hour));
                exportText += "\n";

                exportText += getString(R.string.all_debt) + ":  " + G.getNumberFormat().format(item.totalDebt) + " " + G.getCurrencyName();
                exportText += "\n";

                exportText += separatorLine;
                exportText += "\n";
            }

            index++;
        }
        return exportText;
    }

    /**
     * One aggregated line of the product summary, keyed by product id and unit fee;
     * buildReportRows adds each later purchase at the same fee to quantity.
     */
    static class ProductTotal {
        long productId = 0;
        String productName = "";
        double quantity = 0, unitFee = 0;

        ProductTotal(String productName, long productId, double quantity, double unitFee) {
            this.productName = productName;
            this.productId = productId;
            this.quantity = quantity;
            this.unitFee = unitFee;
        }
    }
}
