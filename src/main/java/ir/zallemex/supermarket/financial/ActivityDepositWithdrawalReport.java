/*
 * Builds a time-ordered list of one fund account's deposits and withdrawals with a running
 * balance, shows it in a list and exports it to PDF or Excel. Each period choice sets startDate,
 * endDate and periodMode, then calls reloadReport, which hands buildReport to a BackgroundTask.
 * buildReport reads both tables, filters them by date, sorts them by time, puts an opening-balance
 * row first unless the period is all time, and computes running balances. It then replaces rows on
 * the UI thread. The adapter and buildExportTable both read that same rows list, so screen and
 * exports always match.
 */
package ir.zallemex.supermarket.financial;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mohamadamin.persianmaterialdatetimepicker.date.b;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.customer.pay.CustomerPayRepo;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.fund_acc.deposit.DepositDetailActivity;
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.seller.buy.BuyUtils;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import tools.WrapContentLinearLayoutManager;
import tools.BaseActivity;
import tools.custom_views.MyRecyclerView;
import tools.custom_views.my_selector.MyCustomSelector;
import tools.ActivityContext;
import tools.excel.ExcelExporter;
import tools.excel.ExcelRow;
import tools.PdfExporter;
import tools.AppUtils;
import tools.BackgroundTask;
import tools.DialogUtils;

/**
 * Listens for clicks on the download button and receives the picked date text through the
 * interface method c, which fills the from/to fields of a custom period.
 */
public class ActivityDepositWithdrawalReport extends BaseActivity implements b.d_2, View.OnClickListener {

    /**
     * Comes from the "fund_acc_id" intent extra. At 0, reloadReport returns without loading and
     * openRowDetail ignores clicks.
     */
    long fundAccId = 0;

    MyRecyclerView recyclerView;
    ReportAdapter adapter;
    MyCustomSelector periodSelector;
    TextView fromDateView, toDateView, activeDateView;
    LinearLayout dateLayout;
    View fromLayout, toLayout;
    /**
     * Holds the rows the adapter displays; it is only cleared and refilled on the UI thread.
     */
    ArrayList<ReportRow> rows = new ArrayList<>();
    /**
     * Scratch list that buildReport fills on the background thread; it is copied before being
     * handed to the UI, so a later rebuild never changes the list on screen.
     */
    private final ArrayList<ReportRow> buildRows = new ArrayList<>();
    ProgressBar progressBar;
    /**
     * Values are 1 all time, 2 today, 3 last week, 4 last month and 5 custom. It starts at 0, so
     * the first preset chosen is never skipped by the early returns; buildReport treats 0 like a
     * bounded period and adds an opening-balance row.
     */
    int periodMode;
    /**
     * Bounds in epoch milliseconds. buildReport filters by date only when both are above 0.
     */
    long startDate = 0, endDate = 0;
    PersianCalendar calendar;
    BackgroundTask loadTask;
    /**
     * Codes stored in ReportRow.kind; the ReportRow default of 0 matches none of them.
     */
    int TYPE_DEPOSIT = 1, TYPE_WITHDRAWAL = 2, TYPE_BALANCE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_pay_report);
        progressBar = findViewById(R.id.progressBar);
        dateLayout = findViewById(R.id.lytDate);
        recyclerView = findViewById(R.id.recycler_view);
        fundAccId = getIntent().getLongExtra("fund_acc_id", 0);
        calendar = new PersianCalendar();
        ((TextView) findViewById(R.id.txtFab)).setText(R.string.download);
        findViewById(R.id.fab).setOnClickListener(this);
        findViewById(R.id.txtRight).setVisibility(View.GONE);
        ContextCompat.getColor(this, R.color.lightColor);
        ContextCompat.getColor(this, R.color.white);
        // A marketer without report permission gets a toast and the activity finishes; returning
        // here stops the list and selector setup.
        if (UserSession.isMarketer() && MarketerPermissions.getPermission(MarketerPermissions.REPORT_PERMISSION) == MarketerPermissions.DENIED) {
            AppUtils.showToast(R.string.no_permission);
            finish();
            return;
        }
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new ReportAdapter();
        recyclerView.setAdapter(adapter);
        periodSelector = (MyCustomSelector) findViewById(R.id.my_custom_seletor);
        // Each selector item runs its own period method. Every method except the custom one
        // reloads at once.
        periodSelector.addItem(getString(R.string.period)).setAction(() -> selectCustomPeriod());
        periodSelector.addItem(getString(R.string.last_mouth)).setAction(() -> selectLastMonth());
        periodSelector.addItem(getString(R.string.last_week)).setAction(() -> selectLastWeek());
        periodSelector.addItem(getString(R.string.today)).setAction(() -> selectToday());
        periodSelector.addItem(getString(R.string.from_first_to_end)).setAction(() -> selectAllTime());
        periodSelector.setSelectionLast(false);
        fromLayout = findViewById(R.id.from);
        fromDateView = (TextView) fromLayout.findViewById(R.id.edt);
        fromDateView.setTextIsSelectable(false);
        ((TextView) fromLayout.findViewById(R.id.txtDesc)).setText(getString(R.string.from_date));
        fromLayout.setOnClickListener(v -> pickFromDate(v));
        toLayout = findViewById(R.id.to);
        toDateView = (TextView) toLayout.findViewById(R.id.edt);
        toDateView.setTextIsSelectable(false);
        ((TextView) toLayout.findViewById(R.id.txtDesc)).setText(getString(R.string.to_date));
        toLayout.setOnClickListener(v -> pickToDate(v));
        // First load runs with periodMode 0 and both dates 0, so no date filter applies but an
        // opening-balance row for date 0 is added.
        reloadReport();
    }

    /**
     * Clears the list and shows the date fields without loading anything. Loading waits until
     * applyCustomDates has two valid dates. Unlike the presets, it has no early return, so
     * choosing it again clears the list again.
     */
    private void selectCustomPeriod() {
        if (loadTask != null) loadTask.cancel();
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.VISIBLE);
        startDate = 0;
        endDate = 0;
        dateLayout.setVisibility(View.VISIBLE);
        periodMode = 5;
    }

    private void selectLastMonth() {
        // Re-selecting the current preset does nothing, so the running load is not cancelled and
        // restarted.
        if (periodMode == 4) return;
        if (loadTask != null) loadTask.cancel();
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        endDate = AppUtils.now();
        // The window is inclusive. It runs from 30 days before AppUtils.today() up to the current
        // moment.
        startDate = AppUtils.addDays(AppUtils.today(), -30);
        periodMode = 4;
        reloadReport();
    }

    private void selectLastWeek() {
        if (periodMode == 3) return;
        if (loadTask != null) loadTask.cancel();
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        endDate = AppUtils.now();
        // Same as last month but 7 days back; for example, if today() gives day D, the window
        // starts at D minus 7 days.
        startDate = AppUtils.addDays(AppUtils.today(), -7);
        periodMode = 3;
        reloadReport();
    }

    private void selectToday() {
        if (periodMode == 2) return;
        if (loadTask != null) loadTask.cancel();
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        // Runs from today() to now, so entries later today are left out until the next reload.
        startDate = AppUtils.today();
        endDate = AppUtils.now();
        periodMode = 2;
        reloadReport();
    }

    private void selectAllTime() {
        if (periodMode == 1) return;
        if (loadTask != null) loadTask.cancel();
        rows.clear();
        adapter.notifyDataSetChanged();
        dateLayout.setVisibility(View.GONE);
        // Both bounds 0 turn the date filter off in buildReport. Mode 1 also skips the
        // opening-balance row.
        startDate = 0;
        endDate = 0;
        periodMode = 1;
        reloadReport();
    }

    /**
     * Opens the picker seeded with the current Persian date. The next call to c writes its text
     * into fromDateView, because activeDateView points there.
     */
    private void pickFromDate(View v) {
        b.s(
                this,
                calendar.getPersianYear(),
                calendar.getPersianMonth(),
                calendar.getPersianDay()).show(getFragmentManager(), "Datepickerdialog");
        activeDateView = fromDateView;
    }

    /**
     * Same as pickFromDate but targets toDateView.
     */
    private void pickToDate(View v) {
        b.s(
                this,
                calendar.getPersianYear(),
                calendar.getPersianMonth(),
                calendar.getPersianDay()).show(getFragmentManager(), "Datepickerdialog");
        activeDateView = toDateView;
    }

    /**
     * Needs a positive fundAccId. The new task is kept in loadTask so the period selectors can
     * cancel it before starting another, and hideProgress runs after it finishes.
     */
    void reloadReport() {
        Runnable runnable = fundAccId > 0 ? this::buildReport : null;
        if (runnable == null) return;
        progressBar.setVisibility(View.VISIBLE);
        showProgress();
        loadTask = new BackgroundTask(runnable, this);
        loadTask.setOnPostExecute(() -> hideProgress());
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    void showExportMenu() {
        // rows is created at construction and never set to null, so this blocks only an empty
        // report.
        if (rows != null && rows.size() == 0) {
            AppUtils.showToast(R.string.list_empty);
            return;
        }
        LayoutInflater layoutInflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View layout = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);
        // Shows the dialog only while the activity is not finishing. The views are filled in after
        // show, which still works because they are part of the content already set.
        if (!isFinishing())
            dialog.show();
        layout.findViewById(R.id.lytSellect).setVisibility(View.GONE);
        ((TextView) layout.findViewById(R.id.txtTitle)).setText(getString(R.string.report));
        ((TextView) layout.findViewById(R.id.txtDesc)).setText(getString(R.string.report_deposit_withdrawal_desc));
        LinearLayout lytAll = layout.findViewById(R.id.lytAll);
        View v1 = getLayoutInflater().inflate(R.layout.popup_list_single, null);
        ((TextView) v1.findViewById(R.id.txt)).setText(getText(R.string.pdf));
        ((TextView) v1.findViewById(R.id.txtIcon)).setText(getText(R.string.ic_pdf));
        lytAll.addView(v1);
        View v2 = getLayoutInflater().inflate(R.layout.popup_list_single, null);
        ((TextView) v2.findViewById(R.id.txt)).setText(getText(R.string.excel));
        ((TextView) v2.findViewById(R.id.txtIcon)).setText(getText(R.string.ic_excel));
        lytAll.addView(v2);
        // Both handlers dismiss the dialog after starting their export.
        v1.setOnClickListener(v -> exportPdf(dialog, v));
        v2.setOnClickListener(v -> exportExcel(dialog, v));
        AppUtils.applyFonts((ViewGroup) layout);
    }

    /**
     * Synchronized so two overlapping background runs cannot interleave their writes to buildRows.
     * dateWhere is "1" only when both bounds are positive; otherwise every record passes the date
     * check.
     */
    synchronized void buildReport() {
        String dateWhere = (startDate > 0 && endDate > 0) ? "1":"0";
        buildRows.clear();
        // Clears the shown list through the UI thread while the new rows are built.
        runOnUiThread(() -> refreshList());
        title = getString(R.string.report) + " '" + FundUtils.getFundName(fundAccId) + "'";

        double foundbalance = 0;
        ReportRow balanceFind = null;
        // For every mode other than all time, the first row carries the balance up to startDate.
        // Its recordId and sortTime stay 0, and it adds nothing to the running total.
        if (periodMode != 1) {
            double balance = FundUtils.getBalanceUntil(fundAccId, startDate);
            foundbalance = balance;
            balanceFind = new ReportRow();
            balanceFind.recordId = 0;
            balanceFind.balance = foundbalance;
            balanceFind.dateText = AppUtils.formatDate(startDate);
            balanceFind.kind = TYPE_BALANCE;
            buildRows.add(balanceFind);
        }

        // Non-removed deposits of this account; fundAccId is a long, so the concatenated SQL holds
        // only digits.
        Cursor cursor = App.getDatabase()
                .rawQuery("SELECT * FROM  deposit WHERE remove = 0 AND fund_acc_id = " + fundAccId, null);
        while (cursor.moveToNext()) {
            long recordId = AppUtils.getLong(cursor, "deposit_id");
            // Records with id 0 are skipped, so 0 never reaches the detail screens.
            if (recordId == 0) continue;
            long date;
            Runnable runnableDate = () -> {
                addDepositRow(recordId, cursor);
            };
            // This timestamp is used only for filtering; the sort key is parsed separately inside
            // addDepositRow.
            date = AppUtils.toEpochMillis(AppUtils.getText(cursor, "date_time"));
            // Both ends are inclusive. With startDate 1000 and endDate 5000, a record at 5000 is
            // kept and one at 5001 is dropped.
            if (dateWhere == "1" && endDate >= date && startDate <= date) {
                runnableDate.run();
            } else if (dateWhere == "0") {
                runnableDate.run();
            }
        }
        cursor.close();
        // Same pass over non-removed withdrawals; they are added after all deposits.
        Cursor cursorw = App.getDatabase()
                .rawQuery("SELECT * FROM  withdrawal WHERE remove = 0 AND fund_acc_id = " + fundAccId, null);
        while (cursorw.moveToNext()) {
            long recordId = AppUtils.getLong(cursorw, "withdrawal_id");
            if (recordId == 0) continue;
            long date;
            Runnable runnableDate = () -> {
                addWithdrawalRow(recordId, cursorw);
            };
            date =
                    AppUtils.toEpochMillis(AppUtils.getText(cursorw, "date_time"));
            if (dateWhere == "1" && endDate >= date && startDate <= date) {
                runnableDate.run();
            } else if (dateWhere == "0") {
                runnableDate.run();
            }
        }
        cursorw.close();
        // Ascending by sortTime. Collections.sort is stable, so on equal times deposits stay ahead
        // of withdrawals, in the order they were read.
        Collections.sort(buildRows, (a, b) -> {
            return a.sortTime < b.sortTime ? -1 : a.sortTime == b.sortTime ? 0 : 1;
        });
        // the opening balance row is always shown first
        if (balanceFind != null) {
            // Moves the opening-balance row to index 0 whatever its sort position was.
            Collections.swap(buildRows, buildRows.indexOf(balanceFind), 0);
        }
        // running balance after each deposit or withdrawal
        double balance = foundbalance;
        for (ReportRow row : buildRows) {
            if (row.kind == TYPE_DEPOSIT) {
                balance = AppUtils.addAmount(balance, row.amount);
                row.balance = (balance);
            } else if (row.kind == TYPE_WITHDRAWAL) {
                balance = AppUtils.addAmount(balance, (-1 * row.amount));
                row.balance = (balance);
            }
        }
        // A separate copy for the UI, since buildRows is cleared again by the next run.
        ArrayList<ReportRow> result = new ArrayList<>(buildRows);
        runOnUiThread(() -> {
            rows.clear();
            rows.addAll(result);
            refreshListOnUiThread();
        });
    }

    private void refreshListOnUiThread() {
        adapter.notifyDataSetChanged();
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills a row from the cursor's current record. The reason is set by the first positive link
     * column checked, in this order: deposit_id, seller_buy_id, seller_pay_id, cost_id, cheque_id.
     * If none is positive, the reason stays empty.
     */
    private void addWithdrawalRow(long recordId, Cursor cursor) {
        ReportRow row;
        row = new ReportRow();
        row.recordId = recordId;
        row.amount = AppUtils.getDouble(cursor, "price");
        row.dateText = AppUtils.getText(cursor, "date_time");
        row.sortTime = AppUtils.parseDateMillis(row.dateText);
        long depositId = AppUtils.getLong(cursor, "deposit_id");
        long buyId = AppUtils.getLong(cursor, "seller_buy_id");
        long payId = AppUtils.getLong(cursor, "seller_pay_id");
        long costId = AppUtils.getLong(cursor, "cost_id");
        long fundAccIdTo = AppUtils.getLong(cursor, "cheque_id");
        if (depositId > 0) {
            row.reason = getString(R.string.deposit_to_account_or_fund);
        } else if (buyId > 0) {
            row.reason = getString(R.string.withdrawal_to_seller_buy);
            String buyName =
                    SellerUtils.nameOf(BuyUtils.findById(buyId));
            // The seller's name is appended in parentheses only when it is non-null and not empty.
            if (buyName != null && buyName.length() > 0) row.reason += " (" + buyName + ")";
        } else if (payId > 0) {
            row.reason = getString(R.string.withdrawal_to_seller_pay);
            String payName =
                    SellerUtils.nameOf(ir.zallemex.supermarket.seller.pay.PayUtils.findById(payId));
            if (payName != null && payName.length() > 0) row.reason += " (" + payName + ")";
        } else if (costId > 0) {
            row.reason = getString(R.string.withdrawal_to_cost);
        } else if (fundAccIdTo > 0) {
            row.reason = getString(R.string.withdrawal_to_cheque);
        }
        row.kind = TYPE_WITHDRAWAL;
        buildRows.add(row);
    }

    /**
     * Same as addWithdrawalRow for deposits. The link columns are checked in the order
     * withdrawal_id, customer_buy_id, customer_pay_id.
     */
    private void addDepositRow(long recordId, Cursor cursor) {
        ReportRow row;
        row = new ReportRow();
        row.recordId = recordId;
        row.amount = AppUtils.getDouble(cursor, "price");
        row.dateText = AppUtils.getText(cursor, "date_time");
        row.sortTime = AppUtils.parseDateMillis(row.dateText);
        long withdrawalId = AppUtils.getLong(cursor, "withdrawal_id");
        long buyId = AppUtils.getLong(cursor,"customer_buy_id");
        long payId = AppUtils.getLong(cursor, "customer_pay_id");
        if (withdrawalId > 0) {
            row.reason = getString(R.string.withdrawal_from_account_or_fund);
        } else if (buyId > 0) {
            row.reason = getString(R.string.deposit_from_customer_buy);
            String buyName =
                    CustomerUtils.nameOf(ir.zallemex.supermarket.customer.buy.BuyCartHelper.findById(buyId));
            if (buyName != null && buyName.length() > 0) row.reason += " (" + buyName + ")";
        } else if (payId > 0) {
            row.reason = getString(R.string.deposit_from_customer_pay);
            String payName =
                    CustomerUtils.nameOf(CustomerPayRepo.findById(payId));
            if (payName != null && payName.length() > 0) row.reason += " (" + payName + ")";
        }
        row.kind = TYPE_DEPOSIT;
        buildRows.add(row);
    }

    /**
     * Each field must hold at least 5 characters before it is parsed. When end comes before start,
     * the dates are already overwritten but only a toast is shown and nothing reloads.
     */
    void applyCustomDates() {
        if (fromDateView.getText().toString().length() < 5) return;
        if (toDateView.getText().toString().length() < 5) return;
        startDate = AppUtils.parseDateMillis(fromDateView.getText().toString());
        endDate = AppUtils.parseDateMillis(toDateView.getText().toString());
        if (endDate < startDate) {
            AppUtils.showToast(R.string.start_date_befor_end_date_alert);
            return;
        }
        periodMode = 5;
        reloadReport();
    }

    /**
     * Builds the table used by both exporters: one six-column header, then one row per entry in
     * rows. Each kind fills the type, date, deposit and withdrawal columns, with 0 in the column
     * that does not apply. Balance and reason always follow. Amounts are written with plain
     * double-to-string conversion, so 1500 becomes "1500.0".
     */
    ArrayList<ExcelRow> buildExportTable() {
        ArrayList<ExcelRow> table = new ArrayList<>();
        ExcelRow header = new ExcelRow();
        header.cells.add(getString(R.string.row_type));
        header.cells.add(getString(R.string.date_time));
        // The newline puts the currency code under each amount header.
        header.cells.add(getString(R.string.deposit_amoung) + "\n" + " (" + App.getCurrency() + ")");
        header.cells.add(getString(R.string.widthrawal_amount) + "\n" + " (" + App.getCurrency() + ")");
        header.cells.add(getString(R.string.account_balance) + "\n" + " (" + App.getCurrency() + ")");
        header.cells.add(getString(R.string.more_info));
        table.add(header);
        for (ReportRow row : rows) {
            ExcelRow dataRow = new ExcelRow();
            if (row.kind == TYPE_DEPOSIT) {
                dataRow.cells.add(getString(R.string.deposit));
                dataRow.cells.add("" + row.dateText);
                dataRow.cells.add("" + row.amount);
                dataRow.cells.add("0");
            }
            if (row.kind == TYPE_WITHDRAWAL) {
                dataRow.cells.add(getString(R.string.withdrawal));
                dataRow.cells.add("" + row.dateText);
                dataRow.cells.add("0");
                dataRow.cells.add("" + row.amount);
            }
            if (row.kind == TYPE_BALANCE) {
                dataRow.cells.add(getString(R.string.balance_until_date));
                dataRow.cells.add("" + row.dateText);
                dataRow.cells.add("0");
                dataRow.cells.add("0");
            }
            dataRow.cells.add("" + row.balance);
            dataRow.cells.add("" + row.reason);
            table.add(dataRow);
        }
        return table;
    }

    /**
     * The file name joins the report title with a timestamp, so repeated exports do not reuse a
     * name.
     */
    private void exportExcel(Dialog dialog, View v) {
        String excelName = getString(R.string.report) + AppUtils.getTimestamp() + ".xls";
        showProgress();
        ExcelExporter.export(this, buildExportTable(), excelName, null);
        dialog.dismiss();
    }

    private void exportPdf(Dialog dialog, View v) {
        // The file name comes from App.storagePath plus a timestamp. The same path is opened when
        // the export succeeds.
        String path = App.storagePath + "pdf_" + AppUtils.getTimestamp() + ".pdf";
        PdfExporter.builder().export(this, buildExportTable(), path, getString(R.string.deposit_withdrawal_report) + " " + FundUtils.getFundName(fundAccId),
                true, new PdfExporter.Callback() {
                    @Override
                    public void onSuccess(File file) {
                        ActivityContext activityContext = ActivityDepositWithdrawalReport.this;
                        activityContext.showProgress();
                        DialogUtils.openFile(activityContext, path);
                    }

                    @Override
                    public void onError(Exception exception) {
                        // On failure only a generic error toast is shown and no file is opened.
                        AppUtils.showToast(getString(R.string.error_string));
                    }
                });
        dialog.dismiss();
    }

    /**
     * Writes the picked date into whichever field was tapped last. Once both fields have more than
     * one character, it tries applyCustomDates, which applies its own stricter 5-character check.
     */
    @Override
    public void c(b view, String date) {
        if (activeDateView != null) activeDateView.setText(date);
        if (fromDateView != null && fromDateView.getText().toString().length() > 1 && toDateView != null && toDateView
                .getText()
                .toString()
                .length() > 1)
            applyCustomDates();
    }

    @Override
    public void onClick(View view) {
        // Only the download button is handled; it opens the export menu.
        if (view.getId() == R.id.fab) {
            showExportMenu();
        }
    }

    /**
     * One list entry: a deposit, a withdrawal or an opening balance. It stores the raw date text
     * for display, the parsed sortTime for ordering, the amount, and the balance after this entry
     * is applied.
     */
    static class ReportRow {
        long recordId;
        String reason = "";
        String dateText;
        long sortTime;
        double amount;
        int kind = 0;
        double balance;
    }

    /**
     * Reads the activity's rows list directly. The item count and binding follow whatever the UI
     * thread last put into it.
     */
    public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {
        @Override
        public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ActivityDepositWithdrawalReport.this)
                    .inflate(R.layout.deposit_withdrawal_report_single, parent, false);
            return new ReportViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ReportViewHolder holder, int position) {
            ReportRow row = rows.get(position);
            // The date text passes through Html.fromHtml, so markup inside it is rendered rather
            // than shown as text.
            holder.dateView.setText(Html.fromHtml(row.dateText));
            if (row.kind == TYPE_DEPOSIT) {
                holder.titleView.setText(getString(R.string.deposit));
                holder.priceView.setVisibility(View.VISIBLE);
            } else if (row.kind == TYPE_WITHDRAWAL) {
                holder.titleView.setText(getString(R.string.withdrawal));
                holder.priceView.setVisibility(View.VISIBLE);
            } else {
                holder.titleView.setText(getString(R.string.balance));
                holder.priceView.setVisibility(View.GONE);
            }
            if (row.reason != null && row.reason.length() > 0) {
                holder.reasonView.setVisibility(View.VISIBLE);
                holder.reasonView.setText(row.reason);
            } else holder.reasonView.setVisibility(View.GONE);
            // The amount text is set even when hidden, so a recycled holder reused for a deposit
            // or withdrawal shows the correct value.
            holder.priceView.setText(Html.fromHtml(getString(R.string.amount) + " : " +
                    AppUtils.formatDigits(App.getNumberFormat().format(row.amount)) + " " +
                    App.getCurrency()));
            holder.balanceView.setText(Html.fromHtml(getString(R.string.balance) + " : " +
                    AppUtils.formatAmount(row.balance) + " " +
                    App.getCurrency()));
            holder.rootLayout.setOnClickListener(v -> openRowDetail(row, v));
            // The shadow background goes on the reason line when it is visible, otherwise on the
            // balance line.
            if (holder.reasonView.getVisibility() == View.VISIBLE) {
                holder.reasonView.setBackgroundResource(R.drawable.transparent_rounded_shadow);
                holder.priceView.setBackgroundResource(0);
                holder.balanceView.setBackgroundResource(0);
            } else {
                holder.balanceView.setBackgroundResource(R.drawable.transparent_rounded_shadow);
            }
        }

        /**
         * Opens the detail screen for deposits or withdrawals by their record id. Balance rows,
         * whose recordId is 0, do nothing when tapped.
         */
        private void openRowDetail(ReportRow row, View v) {
            if (fundAccId > 0) {
                if (row.kind == TYPE_DEPOSIT) {
                    showProgress();
                    DepositDetailActivity.openDetail(ActivityDepositWithdrawalReport.this, row.recordId);
                } else if (row.kind == TYPE_WITHDRAWAL) {
                    showProgress();
                    WithdrawalUtils.openDetail(ActivityDepositWithdrawalReport.this, row.recordId);
                }
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        class ReportViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            TextView priceView, reasonView, balanceView, dateView, titleView;

            /**
             * Looks up each item view's children once and applies the app fonts to the row layout.
             */
            ReportViewHolder(View itemView) {
                super(itemView);
                rootLayout = (LinearLayout) itemView.findViewById(R.id.lytRoot);
                priceView = itemView.findViewById(R.id.txtPrice);
                reasonView = itemView.findViewById(R.id.txtReason);
                balanceView = itemView.findViewById(R.id.txtBalance);
                dateView = itemView.findViewById(R.id.txtDate);
                titleView = itemView.findViewById(R.id.txtTitle);
                TextView iconView = itemView.findViewById(R.id.txtImg);
                AppUtils.applyFonts((ViewGroup) rootLayout);
            }
        }
    }

}
