/*
 * Builds a reports screen that summarizes the app's database for customers, sellers, stock, funds
 * and accounts, profit, or all five together. The period comes from a five-item selector: custom
 * dates, last 30 days, last 7 days, today, or everything. Choosing a period or a tab calls
 * applyTabFilter, which resets the page and binds the calculate button to runReportInBackground
 * for that tab and period. The background task runs the matching build*Report methods; each reads
 * rows with rawQuery, sums them in Java and posts a finished table to the UI thread. Four shared
 * fields carry the period: fromMillis/toMillis bound SQL insert-time queries, and
 * startDate/endDate are compared against row dates. When all four are zero, no date filter
 * applies; rows link to detail, chart and export screens, and onResume writes out whatever the
 * static exportRows holds.
 */
package ir.zallemex.supermarket.report;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mohamadamin.persianmaterialdatetimepicker.date.b;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.buy.BuyCartHelper;
import ir.zallemex.supermarket.customer.customer.ActivityCustomerList;
import ir.zallemex.supermarket.customer.customer.ActivityViewCustomer;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.fund.FundUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ActivityListProduct;
import ir.zallemex.supermarket.product.product.ActivityViewProduct;
import ir.zallemex.supermarket.product.product.ProductUtils;
import ir.zallemex.supermarket.seller.seller.ActivitySellerList;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.io.File;
import java.util.ArrayList;

import tools.AppUtils;
import tools.BackgroundTask;
import tools.BaseActivity2;
import tools.BenefitCalculator;
import tools.DialogUtils;
import tools.PdfExporter;
import tools.ThemeHelper;
import tools.custom_views.MyCustomFlexView;
import tools.custom_views.MyCustomTabView;
import tools.custom_views.my_selector.MyCustomSelector;
import tools.excel.ExcelExporter;
import tools.excel.ExcelRow;
import tools.my_selector.FundAccountSelector;

/**
 * Implements b.d_2; its callback c below receives a text that is written into whichever date field
 * was tapped last.
 */
public class ActivityReport extends BaseActivity2
        implements b.d_2 {

        /**
         * Both row colors are fetched from resources again on every addReportRow call and used to
         * alternate row backgrounds inside a section table.
         */
        int bgLightColor;   // ⬅️ رنگ bgLight
        int bgVeryLightColor;
        /**
         * Set by exportExcel or exportPdf just before the detail screen opens; onResume reads it
         * to choose between ExcelExporter and PdfExporter.
         */
        boolean exportAsPdf;
        /**
         * Public and static, so it can be filled from outside this instance. onResume exports it
         * only when it holds rows and then sets it to null, so each filled list is written out
         * once.
         */
        public static ArrayList<ExcelRow> exportRows;
        /**
         * On the Excel path a stored name gets "_" plus a timestamp plus ".xls" appended, or
         * becomes "excel_" plus a timestamp when empty. The PDF path always overwrites it with a
         * full path under G.appFolder.
         */
        public static String exportFileName;
        /**
         * Replaced with new empty lists in every onCreate. Pickers and chip removal change these
         * same list objects in place. The builders consult them only when the matching "all"
         * checkbox is unchecked.
         */
        public static ArrayList<Long> selectedProductIds, selectedCustomerIds;

        /**
         * Each flex holds one chip per selected id. It is visible only while its tab uses it and
         * the matching "all" box is unchecked.
         */
        MyCustomFlexView customersFlex, productsFlex;
        CheckBox customersCheck, productsCheck;

        // --- ✅ فیلدهای کلاس ---
        long fromMillis = 0L;
        /**
         * Millisecond bounds used with SQL "between" on in5ert_date. toMillis is set one day past
         * the end date's value so that the whole last day is included. When both are zero, every
         * builder computes withDates as false and skips date filtering.
         */
        long toMillis = 0L;
        /**
         * Date numbers from AppUtils.dateToNumber or getTodayNumber, compared in Java against each
         * row's date with both ends inclusive. applyTabFilter treats both being zero on the custom
         * item as "no dates chosen yet".
         */
        long startDate = 0L;
        long endDate = 0L;
        /**
         * Lets each preset period handler return early when its period is already active.
         * showCustomPeriod sets 5 but never tests it, so the custom item always resets.
         */
        int periodType = 0; // 0 = هیچکدام, 1 = از اول تا آخر, 2 = امروز, 3 = 7 روز اخیر, 4 = 30 روز اخیر, 5 = بازه دلخواه
        /**
         * Tapping either row opens the picker and records which text field receives the result.
         */
        View fromDateRow, toDateRow;

        /**
         * Makes onWindowFocusChanged select the first tab and period only on the first gain of
         * focus, not every time the window regains focus.
         */
        boolean initialized = false;
        /**
         * Title of the row whose export button was tapped last; passed to PdfExporter as the
         * document title.
         */
        String reportTitle = "";
        /**
         * Pixel size read once in onCreate; dispatchTouchEvent derives its swipe thresholds from
         * it.
         */
        int screenWidth, screenHeight;

        // فیلدهای لمس (مختصات و حرکت)
        float touchStartX = 0, touchStartY = 0;
        /**
         * Set on ACTION_DOWN, updated on ACTION_MOVE, and read and reset on ACTION_UP. touchStartX
         * is also used by the early drag check for the custom item.
         */
        boolean touchActive = false;
        float swipeDeltaX = 0, swipeDeltaY = 0;
        /**
         * A gesture held 1000 ms or longer is not treated as a swipe.
         */
        long touchStartTime = 0;

        /**
         * Writes s into dateTargetView, the field whose row was tapped last. It runs
         * runReportForDates only once both fields hold more than one character, so choosing just
         * the first date only fills that field. runReportForDates itself further requires at least
         * five characters in each field.
         */
        @Override
        public void c(com.mohamadamin.persianmaterialdatetimepicker.date.b view, String s) {
            if (dateTargetView != null)
                dateTargetView.setText(s);

            if (fromDateView != null && fromDateView.getText().toString().length() > 1
                    && toDateView != null && toDateView.getText().toString().length() > 1)
                runReportForDates();
        }

        /**
         * Prepares a report without running it. It hides the previous result, cancels any running
         * task and sets which pickers and checkboxes the tab shows. It then rebinds btnCalculate
         * so the next click runs this tabId with this itemId. itemId is the selector index (0
         * custom, 1 last 30 days, 2 last 7 days, 3 today, 4 all time); tabId is 1 to 6, as added
         * in onCreate.
         */
        void applyTabFilter(int itemId, int tabId) {
            // ✅ اول دسترسی بررسی شود
            if (!AppUtils.checkPermissions(this, AppUtils.PERMISSIONS))
                return;
            CheckBox chk = customersCheck;
            CheckBox chk2 = productsCheck;
            Button btn = btnCalculate;
            // Hiding the container first means a result from the previous tab or period is not
            // left on screen while the new choice waits for the calculate button.
            lytReportContainer.setVisibility(View.GONE);

            // اگر هنوز دکمه های تاریخ مقداردهی نشده اند از اجرا حلوگیری کن
            if (myCustomSelector.getCurrentSelectedItem() == 0 && startDate == 0L && endDate == 0L)
                return;

            // Reaching this point on the custom item means runReportForDates has already parsed
            // two dates. showCustomPeriod zeroes them, so the check above blocks the custom item
            // until then.
            progressBar.setVisibility(View.INVISIBLE);
            btn.setVisibility(View.VISIBLE);

            // Cancels the build started for the previous choice. Independently, the add*IfSelected
            // methods drop any section whose tab or period no longer match.
            if (pendingTask != null)
                pendingTask.cancel();

            // Reattaching on every call is harmless, because setOnClickListener replaces any
            // earlier listener.
            productsFlex.setOnClickListener(this::onPickProductsClicked);
            customersFlex.setOnClickListener(this::onPickCustomersClicked);

            // temporarily hide UI items for certain tabs
            switch (tabId) {
                case 1: // مشتریان
                    chk2.setVisibility(View.GONE);
                    chk.setVisibility(View.VISIBLE);
                    // Only the showing is conditional here. When the box is checked, the flex
                    // keeps the GONE state toggleCustomersVisibility gave it.
                    if (!chk.isChecked()) {
                        customersFlex.setVisibility(View.VISIBLE);
                    }
                    productsFlex.setVisibility(View.GONE);
                    break;
                case 2: // فروشندگان
                    customersFlex.setVisibility(View.GONE);
                    productsFlex.setVisibility(View.GONE);
                    chk.setVisibility(View.GONE);
                    chk2.setVisibility(View.GONE);
                    break;
                case 3: // انبار
                    chk.setVisibility(View.GONE);
                    chk2.setVisibility(View.VISIBLE);
                    if (!chk2.isChecked())
                        productsFlex.setVisibility(View.VISIBLE);
                    customersFlex.setVisibility(View.GONE);
                    break;
                case 4: // مالی
                    customersFlex.setVisibility(View.GONE);
                    productsFlex.setVisibility(View.GONE);
                    chk.setVisibility(View.GONE);
                    chk2.setVisibility(View.GONE);
                    break;
                case 5: // سود
                    chk.setVisibility(View.VISIBLE);
                    chk2.setVisibility(View.VISIBLE);

                    if (!chk.isChecked())
                        customersFlex.setVisibility(View.VISIBLE);
                    if (!chk2.isChecked())
                        productsFlex.setVisibility(View.VISIBLE);
                    break;
                // The all tab forces both "all" boxes on, so its report is never narrowed by
                // chips. setChecked fires the change listeners only when the state actually
                // changes, and those hide the flexes and clear the container.
                case 6: // همه
                    chk.setChecked(true);
                    chk2.setChecked(true);
                    customersFlex.setVisibility(View.GONE);
                    productsFlex.setVisibility(View.GONE);
                    chk.setVisibility(View.GONE);
                    chk2.setVisibility(View.GONE);
                    break;
            }

            // Attach the single click listener to the initialized button
            btn.setOnClickListener(view -> {
                // Captures tabId and itemId as they were when applyTabFilter ran. This listener
                // also replaces the onCalculateClicked listener set in onCreate, so later clicks
                // reuse this pair until the next tab or period change.
                runReportInBackground(tabId, itemId, view);
            });
        }

        /**
         * Shows the progress bar and empties the container before starting. The completion
         * callback reveals the container that applyTabFilter hid.
         */
        private void runReportInBackground(int tabId, int itemId, View view) {
            progressBar.setVisibility(View.VISIBLE);
            lytReportContainer.removeAllViews();

            // The sections are built inside this runnable; each builder hands its finished view to
            // the UI thread through runOnUiThread.
            Runnable runnable = () -> runSubReport(tabId, itemId);

            // Kept in pendingTask so that a later period, tab or recalculation can cancel it.
            pendingTask = new BackgroundTask(runnable, this);

            // The finish callback is attached after construction. onReportReady hides the progress
            // bar that some add*IfSelected methods show again.
            pendingTask.setOnFinished(() -> {
                onReportReady();
            });

        }

        /**
         * Dispatches on tabId. An id outside 1 to 6 builds nothing, and the task simply finishes.
         */
        private void runSubReport(int tabId, int itemId) {
            switch (tabId) {
                case 1:
                    buildCustomersReport(itemId);
                    break;
                case 2:
                    buildSellersReport(itemId);
                    break;
                case 3:
                    buildInventoryReport(itemId);
                    break;
                case 4:
                    buildFinancialReport(itemId);
                    break;
                case 5:
                    buildBenefitReport(itemId);
                    break;
                // Runs all five builders in sequence within one task, so the sections are handed
                // to the UI thread in this order. The customers section, which clears the
                // container before adding itself, comes first.
                case 6:
                    buildCustomersReport(itemId);
                    buildSellersReport(itemId);
                    buildInventoryReport(itemId);
                    buildFinancialReport(itemId);
                    buildBenefitReport(itemId);
                    break;
            }
        }

        /**
         * Shows the container hidden by applyTabFilter and reapplies the app font over the whole
         * window, which covers every section the builders added.
         */
        private void onReportReady() {
            progressBar.setVisibility(View.INVISIBLE);
            lytReportContainer.setVisibility(View.VISIBLE);
            AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
        }

        /**
         * Gives the selector the live selectedProductIds list as the current choice; the new
         * choice comes back through onProductsPicked.
         */
        private void onPickProductsClicked(View v) {
            FundAccountSelector selector = new FundAccountSelector();
            selector.show(this, "product", selectedProductIds);

            selector.setOnSelectedListener(newList -> onProductsPicked(newList));

        }

        private void onPickCustomersClicked(View v) {
            FundAccountSelector selector = new FundAccountSelector();

            selector.show(this, "customer", selectedCustomerIds);

            selector.setOnSelectedListener(newList -> onCustomersPicked(newList));

        }

        /**
         * Replaces the list's contents rather than the list itself, so the static field keeps the
         * same object. Chips are rebuilt from scratch, one per id, and the old result is cleared
         * because it was computed for the previous selection.
         */
        private void onProductsPicked(ArrayList<Long> newList) {
            ActivityReport.selectedProductIds.clear();
            ActivityReport.selectedProductIds.addAll(newList);

            productsFlex.removeAllItems();

            lytReportContainer.removeAllViews();
            for (long productId : ActivityReport.selectedProductIds)
                addChipToFlex(productsFlex, productId);

        }

        private void onCustomersPicked(ArrayList<Long> newList) {
            ActivityReport.selectedCustomerIds.clear();
            ActivityReport.selectedCustomerIds.addAll(newList);

            customersFlex.removeAllItems();

            lytReportContainer.removeAllViews();
            for (long customerId : ActivityReport.selectedCustomerIds)
                addChipToFlex(customersFlex, customerId);

        }

        /**
         * Works only when both date fields hold at least five characters; shorter text clears the
         * container and returns silently. It parses both dates twice: once to milliseconds for
         * SQL, once to date numbers for Java comparisons. If the end precedes the start it only
         * shows a toast; otherwise it prepares the current tab for the custom item 0.
         */
        void runReportForDates() {


            // --- پاک کردن گزارش‌های قبلی ---
            lytReportContainer.removeAllViews();

            if (fromDateView.getText().toString().length() < 5)
                return;
            if (toDateView.getText().toString().length() < 5)
                return;

            // تبدیل به timestamp شروع و پایان بازه
            fromMillis = AppUtils.dateToMillis(fromDateView.getText().toString());
            // Adds 86,400,000 ms (24 × 60 × 60 × 1000, one day) so an insert made at any time on
            // the end day still falls inside "between fromMillis and toMillis".
            toMillis = AppUtils.dateToMillis(toDateView.getText().toString()) + (24 * 60 * 60 * 1000);

            startDate = AppUtils.dateToNumber(fromDateView.getText().toString());
            endDate = AppUtils.dateToNumber(toDateView.getText().toString());

            // مقایسه مقادیر
            if (endDate < startDate) {
                // The ordering check uses the date numbers rather than the millisecond values. The
                // millisecond fields were already assigned above, even on this early return.
                AppUtils.showToast(R.string.start_date_befor_end_date_alert);

                return;
            }

            // Item 0 is the custom period index, the same one the zero-date guard in
            // applyTabFilter checks.
            applyTabFilter(0, tabView.getSelectedId());

        }

        // اگر تاریخ ها صفر هستند از تاریخ های انتخاب شده استفاده خواهیم کرد

        void buildSellersReport(int subGroupId) {
            // Builds the sellers section for the selector item subGroupId. It counts sellers, sums
            // purchases, payments (including cheques) and discounts, finds the sellers with the
            // largest purchases and payments, and counts indebted sellers. Rows that depend on
            // whole balances (total debt, debt with links, indebted count) are added only when no
            // period is set.
            View subReportView = getLayoutInflater().inflate(R.layout.single_report_subgroup, null);
            TableLayout tableBuySubReport = (TableLayout) subReportView.findViewById(R.id.table);
            Cursor cursor;

            TextView txtTitle = (TextView) subReportView.findViewById(R.id.txtTitle);
            txtTitle.setText(R.string.sellers_report);

            // Both millisecond bounds must be positive. showAllPeriods and showCustomPeriod zero
            // them, which turns off every date check below.
            boolean withDates = fromMillis > 0 && toMillis > 0;

            // --- تعداد فروشندگان ---
            String query;
            // The seller count is the number of rows returned. With dates it counts sellers whose
            // in5ert_date falls in the range, which is why the label switches to new_seller_count.
            if (!withDates) {
                query = "SELECT id FROM seller where remove = 0 AND id > 0";
            } else {
                query = "SELECT id FROM seller where remove = 0"
                        + " AND id > 0 AND in5ert_date between " + fromMillis + " AND " + toMillis;
            }

            cursor = G.getDatabase().rawQuery(query, null);
            int sellerCount = cursor.getCount();
            cursor.close();

            String desc;

            if (!withDates) {

                desc = getString(R.string.seller_count);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(sellerCount) + " " +
                                getString(R.string.person) + " ",
                        "seller_list");

            } else {

                desc = getString(R.string.new_seller_count);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(sellerCount) + " " +
                                getString(R.string.person) + " ",
                        "seller_list");

            }
            // --- مجموع خریدها و پرداخت‌ها ---
            query = "SELECT seller_id,buy,pay,offs,seller_buy_date FROM seller_buy"
                    + " where remove = 0 AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);

            double sumBuy = 0d;
            double sumPay = 0d;
            double sumOffs = 0d;
            long date = 0;
            double buy = 0d, pay = 0d, offs = 0d;
            long id;

            // A purchase is summed only if its seller still exists and, with dates, its
            // seller_buy_date lies in startDate..endDate inclusive. sumPay is filled from
            // seller_pay and the cheque table below, not from this table's pay column.
            while (cursor.moveToNext()) {
                date = AppUtils.dateToNumber(AppUtils.getString(cursor, "seller_buy_date"));
                buy = AppUtils.getDouble(cursor, "buy");
                pay = AppUtils.getDouble(cursor, "pay");
                offs = AppUtils.getDouble(cursor, "offs");
                id = AppUtils.getLong(cursor, "seller_id");
                double debt = AppUtils.addThree(buy, -pay, -offs);

                // SellerUtils.exists takes the id as a string, hence the concatenation with an
                // empty string.
                if (SellerUtils.exists("" + id)) {
                    if (!withDates || (endDate >= date && startDate <= date)) {

                        sumBuy += buy;
                        sumOffs += offs;
                    }
                }
            }
            cursor.close();

            // Payments use the same existence and inclusive date tests as purchases; their dates
            // come from seller_pay_date.
            cursor = G.getDatabase().rawQuery("SELECT seller_id,pay,seller_pay_date FROM seller_pay"
                            + " where remove = 0 AND id > 0",
                    null);

            while (cursor.moveToNext()) {
                date = AppUtils.dateToNumber(AppUtils.getString(cursor, "seller_pay_date"));
                pay = AppUtils.getDouble(cursor, "pay");
                long accId = AppUtils.getLong(cursor, "seller_id");

                if (SellerUtils.exists("" + accId)) {
                    if ((!withDates || (endDate >= date && startDate <= date)))
                        sumPay += pay;

                }
            }

            cursor.close();

            // --- مجموع چک‌ها (فقط آنهایی که تراز نشده‌اند = 3) ---
            query = "SELECT is_passed,cheque_price,received_date,seller_id,type FROM cheque"
                    + " where remove = 0 AND id > 0";

            cursor = G.getDatabase().rawQuery(query, null);

            // Rows with is_passed 3 are skipped before any date parsing. Every other cheque row
            // whose seller_id passes SellerUtils.exists adds its cheque_price to sumPay.
            while (cursor.moveToNext()) {
                int isPassed = AppUtils.getInt(cursor, "is_passed");
                if (isPassed == 3)
                    continue;

                // Only the text before the first "-" of received_date is parsed as the cheque's
                // date.
                date = AppUtils.dateToNumber(AppUtils.getString(cursor, "received_date").split("-")[0]);
                id = AppUtils.getLong(cursor, "seller_id");

                if (SellerUtils.exists("" + id)) {
                    double chequePrice = AppUtils.getDouble(cursor, "cheque_price");
                    if ((withDates && endDate >= date && startDate <= date) || !withDates) {

                        sumPay += chequePrice;
                    }
                }
            }

            cursor.close();

            // چاپ خروجی فروشندگان
            desc = getString(R.string.sum_buyes);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumBuy) + " " + G.getCurrency(),
                    "seller_buy");

            desc = getString(R.string.sum_payes);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumPay) + " " + G.getCurrency(),
                    "seller_pay");

            desc = getString(R.string.sum_offes);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumOffs) + " " + G.getCurrency(),
                    "seller_off");

            // Stays 0 when dated; the debt-with-links row below also requires no dates, so it
            // never uses this zero.
            double totalDebt = 0d;
            if (!withDates) {
                // Example: purchases 1,000, payments and cheques 600, discounts 50 give a total
                // debt of 350.
                totalDebt = AppUtils.addThree(sumBuy, -sumPay, -sumOffs);
                desc = getString(R.string.sum_debts_debt);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(totalDebt) + " " + G.getCurrency(),
                        "");
            }
            // --- بدهکارترین فروشنده ---
            query = "SELECT seller_id , buy , pay , offs , id FROM seller where remove = 0"
                    + " AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);
            String from = "";
            double max_debt = 0d;
            long max_debtId = 0L;
            int countDebt = 0;
            double max_pay = 0d;
            long max_payId = 0L;
            String to = "";

            long customerAccId;
            double customerBuy, customerPay, customerOffs, debtWithSellerCheque;

            double sumAllDebtLinks = 0d, max_debtLink, max_payLink;

            // For each seller, debt is buy minus pay minus offs minus that seller's cheque sum. If
            // the seller is linked to a customer, the customer's debt is also subtracted and added
            // to sumAllDebtLinks. Example: buy 500, pay 200, offs 0, cheques 100 and a linked debt
            // of 250 give −50, which is not counted in countDebt.
            while (cursor.moveToNext()) {
                customerAccId = AppUtils.getLong(cursor, "seller_id");
                customerBuy = AppUtils.getDouble(cursor, "buy");
                customerPay = AppUtils.getDouble(cursor, "pay");
                customerOffs = AppUtils.getDouble(cursor, "offs");

                double debt = 0d;

                // Uses the seller table's stored buy, pay and offs, not the transaction sums
                // above, and it is not date-filtered.
                debtWithSellerCheque = ChequeUtils.getSellerChequeSum("" + customerAccId);
                long connectToCustomer = CustomerUtils.getLinkedCustomer(customerAccId);

                // if not tap to any customer
                if (connectToCustomer == 0) {
                    debt = AppUtils.addFour(customerBuy, -customerPay, -customerOffs, -debtWithSellerCheque);

                    if (debt > 0d)
                        countDebt++;

                } else {
                    // if tap to a customer
                    double customerDebt = CustomerUtils.getDebt(connectToCustomer);
                    sumAllDebtLinks = AppUtils.addTwo(sumAllDebtLinks, customerDebt);

                    debt = AppUtils.addFive(
                            customerBuy, -customerPay, -customerOffs, -debtWithSellerCheque, -customerDebt);

                    if (debt > 0d)
                        countDebt++;
                }

                // گرفتن میزان خریدها و پرداخت های فروشنده
                double swp[] = SellerUtils.getBuyPay("" + customerAccId, startDate, endDate);
                // Index 0 of getBuyPay feeds the most-purchase row and index 1 the most-payment
                // row, both over startDate..endDate. The strict comparisons keep the first seller
                // on ties, and since both maxima start at zero, sellers with nothing never win.
                max_debtLink = swp[0];
                max_payLink = swp[1];

                if (max_debtLink > max_debt) {
                    max_debt = max_debtLink;
                    max_debtId = customerAccId;
                    from = SellerUtils.getName(customerAccId);
                }
                if (max_payLink > max_pay) {
                    max_pay = max_payLink;
                    max_payId = customerAccId;
                    to = SellerUtils.getName(customerAccId);
                }
            }
            cursor.close();

            // مجموع بدهکاری به فروشندگان با لینک های مشتریان
            if (!withDates && sumAllDebtLinks != 0) {
                // Shown only without dates and only when some linked debt exists. The value is
                // totalDebt minus the linked customers' debts, e.g. 350 − 100 = 250.
                desc = getString(R.string.sum_debts_with_links);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(AppUtils.addTwo(totalDebt, -sumAllDebtLinks)) + " " + G.getCurrency(),
                        "");

            }
            // The "@" suffix carries the winning seller's id. openReportDetails receives the whole
            // string, while openChart keeps only the part before "@".
            if (max_debt > 0) {
                desc = getString(R.string.most_buy_without_offs);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(max_debt) + " " + G.getCurrency() +
                                "<br>" +
                                getString(R.string.from) +
                                " : " + from,
                        "seller_most_buy@" + max_debtId);

            }
            if (max_pay > 0) {
                desc = getString(R.string.most_pay);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(max_pay) + " " + G.getCurrency() +
                                "<br>" + getString(R.string.to2) +
                                " : " + to,
                        "seller_most_pay@" + max_payId);

            }

            // The indebted count covers every seller row, whatever the period, so it is offered
            // only without dates.
            if (!withDates) {
                desc = getString(R.string.seller_count_by_debt);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(countDebt) + " " + getString(R.string.person) + " ",
                        "seller_by_debt");
            }

            // The view is finished off the UI thread and added on it. Passing subGroupId lets the
            // check reject the section if the period changed in the meantime.
            runOnUiThread(() -> addSellersViewIfSelected(subGroupId, subReportView));
        }

        /**
         * Adds the section only while the sellers tab (2) or the all tab (6) is selected and the
         * selector still shows subGroupId, so a build started for another choice is dropped. It
         * also shows the progress bar, which onReportReady hides.
         */
        private void addSellersViewIfSelected(int subGroupId, View subReportView) {
            if (
                    // case all tab or sellers tab selected
                    (tabView.getSelectedId() == 6 || tabView.getSelectedId() == 2)
                            // case current tap view is selected
                            && myCustomSelector.getCurrentSelectedItem() == subGroupId) {
                AppUtils.applyFont((ViewGroup) subReportView);
                lytReportContainer.addView(subReportView);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Builds the funds and accounts section. It shows counts of funds and accounts (only new
         * ones when dated), and deposits and withdrawals split by whether the target is a fund or
         * an account. It adds prorated costs from calcCosts, plus the counts and totals of type 1
         * (received) and type 2 (paid) cheques.
         */
        void buildFinancialReport(int subGroupId) {
            View subReportView = getLayoutInflater().inflate(R.layout.single_report_subgroup, null);
            TableLayout tableBuySubReport = (TableLayout) subReportView.findViewById(R.id.table);
            Cursor cursor;

            TextView txtTitle = (TextView) subReportView.findViewById(R.id.txtTitle);
            txtTitle.setText(R.string.finantial_reposrt);

            // Computed the same way as in the other builders; zero bounds mean no filtering
            // anywhere in this section.
            boolean withDates = fromMillis > 0 && toMillis > 0;

            // --- تعداد صندوق‌ها ---
            String query;
            // Funds and accounts share the fund_acc table and differ only by the type column.
            query = !withDates
                    ? "SELECT id FROM fund_acc where remove = 0"
                    + " AND type = " + FundUtils.TYPE_FUND + " AND id > 0"
                    : "SELECT id FROM fund_acc where remove = 0"
                    + " AND type = " + FundUtils.TYPE_FUND + " AND id > 0 AND in5ert_date between "
                    + fromMillis + " AND " + toMillis;

            cursor = G.getDatabase().rawQuery(query, null);

            // The count is the number of returned rows; no column is read.
            long countFund = cursor.getCount();
            cursor.close();

            // --- تعداد حساب‌ها ---
            query = !withDates
                    ? "SELECT id FROM fund_acc where remove = 0"
                    + " AND type = " + FundUtils.TYPE_ACCOUNT + " AND id > 0"
                    : "SELECT id FROM fund_acc where remove = 0"
                    + " AND type = " + FundUtils.TYPE_ACCOUNT + " AND id > 0 AND in5ert_date between "
                    + fromMillis + " AND " + toMillis;

            cursor = G.getDatabase().rawQuery(query, null);

            long countAccount = cursor.getCount();
            cursor.close();

            String desc;

            // --- واریزی‌ها ---
            query = "SELECT fund_acc_id,price,date_time FROM deposit"
                    + " where remove = 0 AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);

            double sumDepositToFund = 0d;
            double sumDepositToAcc = 0d;

            // Rows whose fund_acc_id no longer exists are skipped before the type lookup. A type
            // that is neither fund nor account adds to neither sum. Dates come through
            // dateTimeToNumber, because the column holds a date with a time.
            while (cursor.moveToNext()) {

                long accId = AppUtils.getLong(cursor, "fund_acc_id");
                if (!FundUtils.exists(accId))
                    continue;

                long type = FundUtils.getType(accId);

                if (type == FundUtils.TYPE_FUND) {
                    long date = AppUtils.dateTimeToNumber(AppUtils.getString(cursor, "date_time"));
                    double price = AppUtils.getDouble(cursor, "price");

                    // Both branches add the same price: inside the range when dated, or always
                    // when not.
                    if (withDates && endDate >= date && startDate <= date)
                        sumDepositToFund = AppUtils.addTwo(sumDepositToFund, price);

                    else if (!withDates)
                        sumDepositToFund = AppUtils.addTwo(sumDepositToFund, price);

                } else if (type == FundUtils.TYPE_ACCOUNT) {
                    long date = AppUtils.dateTimeToNumber(AppUtils.getString(cursor, "date_time"));
                    double price = AppUtils.getDouble(cursor, "price");

                    if (withDates && endDate >= date && startDate <= date)
                        sumDepositToAcc = AppUtils.addTwo(sumDepositToAcc, price);

                    else if (!withDates)
                        sumDepositToAcc = AppUtils.addTwo(sumDepositToAcc, price);
                }
            }
            cursor.close();

            // --- برداشت‌ها ---
            query = "SELECT fund_acc_id,price,date_time FROM withdrawal"
                    + " where remove = 0 AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);

            double sumWithdrawFromFund = 0d;
            double sumWithdrawFromAcc = 0d;

            while (cursor.moveToNext()) {

                long accId = AppUtils.getLong(cursor, "fund_acc_id");
                if (!FundUtils.exists(accId))
                    continue;

                long type = FundUtils.getType(accId);

                if (type == FundUtils.TYPE_FUND) {
                    long date = AppUtils.dateTimeToNumber(AppUtils.getString(cursor, "date_time"));
                    double price = AppUtils.getDouble(cursor, "price");

                    if ((withDates && endDate >= date && startDate <= date))
                        sumWithdrawFromFund += price;
                    else if (!withDates)
                        sumWithdrawFromFund += price;

                } else if (type == FundUtils.TYPE_ACCOUNT) {
                    long date = AppUtils.dateTimeToNumber(AppUtils.getString(cursor, "date_time"));
                    double price = AppUtils.getDouble(cursor, "price");

                    if ((withDates && endDate >= date && startDate <= date)
                            || !withDates)
                        sumWithdrawFromAcc += price;
                }
            }
            cursor.close();

            // calcCosts reads the same startDate/endDate fields; the benefit section calls it as
            // well.
            double sumCost = calcCosts(withDates);

            // --- تعداد چک‌ها ---

            // --- چک‌های دریافتی ---
            query = !withDates
                    ? "SELECT id FROM cheque where remove = 0"
                    + " AND type = 1 AND id > 0"
                    : "SELECT id FROM cheque where remove = 0"
                    + " AND type = 1 AND id > 0 AND in5ert_date between "
                    + fromMillis + " AND " + toMillis;

            // The cheque counts filter on in5ert_date, while the cheque totals below filter on
            // received_date. A cheque entered in the range but received outside it is therefore
            // counted but not summed.
            cursor = G.getDatabase().rawQuery(query, null);

            long countChequeGet = cursor.getCount();
            cursor.close();

            // --- چک‌های پرداختی ---
            query = !withDates
                    ? "SELECT id FROM cheque where remove = 0"
                    + " AND type = 2 AND id > 0"
                    : "SELECT id FROM cheque where remove = 0"
                    + " AND type = 2 AND id > 0 AND in5ert_date between "
                    + fromMillis + " AND " + toMillis;

            cursor = G.getDatabase().rawQuery(query, null);

            long countChequeSet = cursor.getCount();
            cursor.close();

            // Unlike the sellers and customers sections, no is_passed value is skipped here. Every
            // cheque of type 1 or 2 contributes.
            query = "SELECT cheque_id,type,cheque_price,received_date FROM cheque"
                    + " where remove = 0 AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);

            double sumChequePriceGet = 0d;
            double sumChequePriceSet = 0d;
            long date = 0;
            int chequeType = 0;
            double chequePrice = 0d;

            while (cursor.moveToNext()) {
                // The whole received_date goes through dateTimeToNumber, whereas the other
                // sections parse only the part before the first "-".
                date = AppUtils.dateTimeToNumber(AppUtils.getString(cursor, "received_date"));
                chequePrice = AppUtils.getDouble(cursor, "cheque_price");
                chequeType = AppUtils.getInt(cursor, "type");

                if (withDates && endDate >= date && startDate <= date) {

                    if (chequeType == 2)
                        sumChequePriceSet = AppUtils.addTwo(sumChequePriceSet, chequePrice);
                    else if (chequeType == 1)
                        sumChequePriceGet = AppUtils.addTwo(sumChequePriceGet, chequePrice);

                } else if (!withDates) {
                    if (chequeType == 2)
                        sumChequePriceSet = AppUtils.addTwo(sumChequePriceSet, chequePrice);
                    else if (chequeType == 1)
                        sumChequePriceGet = AppUtils.addTwo(sumChequePriceGet, chequePrice);
                }
            }
            cursor.close();

            // --- چاپ خروجی مالی ---
            if (!withDates) {
                // Without dates the labels read as totals; with dates the same counts are labelled
                // as new funds and accounts, since the queries above filtered on in5ert_date.
                desc = getString(R.string.fund_count);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(countFund) + " " +
                                getString(R.string.number) + " ",
                        "fund_list");

                desc = getString(R.string.account_count);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(countAccount) + " " + getString(R.string.number) + " ",
                        "account_list");

            } else {
                desc = getString(R.string.new_fund_count);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(countFund) + " " +
                                getString(R.string.number) + " ",
                        "fund_list");

                desc = getString(R.string.new_acc_count);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(countAccount) + " " + getString(R.string.number) + " ",
                        "account_list");
            }

            desc = getString(R.string.amount_deposit_to_fund);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumDepositToFund) + " " + G.getCurrency(),
                    "deposit_to_fund");

            desc = getString(R.string.amount_deposit_to_acc);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumDepositToAcc) + " " + G.getCurrency(),
                    "deposit_to_account");

            desc = getString(R.string.amount_withdrawal_fund);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumWithdrawFromFund) + " " + G.getCurrency(),
                    "withdrawal_from_fund");
            desc = getString(R.string.amount_withdrawal_acc);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumWithdrawFromAcc) + " " + G.getCurrency(),
                    "withdrawal_from_account");

            desc = getString(R.string.costs);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumCost) + " " + G.getCurrency(),
                    "costs");

            desc = getString(R.string.number_of_recived_cheques);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(countChequeGet) + " " +
                            getString(R.string.item) + " ",
                    "income_cheque_num");

            desc = getString(R.string.number_of_payed_cheques);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(countChequeSet) + " " +
                            getString(R.string.item) + " ",
                    "out_cheque_num");

            // An empty id makes addReportRow hide both the details and export buttons for the two
            // cheque total rows.
            desc = getString(R.string.amount_recived_cheques);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumChequePriceGet) + " " + G.getCurrency(),
                    "");

            desc = getString(R.string.amount_payed_cheques);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumChequePriceSet) + " " + G.getCurrency(),
                    "");

            // Adds the section only if the financial or all tab is still selected on the same
            // period item.
            runOnUiThread(() -> addFinancialViewIfSelected(subGroupId, subReportView));
        }

        /**
         * Same check as for sellers, for tab 4, except that this one leaves the progress bar
         * alone.
         */
        private void addFinancialViewIfSelected(int subGroupId, View subReportView) {
            if (
                    // case all tab or financial tab selected
                    (tabView.getSelectedId() == 6 || tabView.getSelectedId() == 4)
                            // case current tap view is selected
                            && myCustomSelector.getCurrentSelectedItem() == subGroupId) {
                AppUtils.applyFont((ViewGroup) subReportView);
                lytReportContainer.addView(subReportView);
            }
        }

        /**
         * Sums cost rows. Each cost is spread evenly over its from_date..to_date span and prorated
         * to the overlap with the chosen range, or, without dates, to the part that has elapsed up
         * to today. Rows priced 0 are skipped. Within each mode the first branch that matches
         * decides, so the order of the tests matters.
         */
        double calcCosts(boolean withDates) {
            // --- هزینه‌ها ---
            String query = "SELECT cost_id , price , from_date , to_date , add_date FROM cost"
                    + " where remove = 0 AND id > 0";
            Cursor cursor = G.getDatabase().rawQuery(query, null);

            double sumCost = 0d;
            double costPrice = 0d;
            long fromDate = 0L;
            long toDate = 0L;
            double days1, days2, costForThisDay = 0d;
            long addDate;

            while (cursor.moveToNext()) {
                costPrice = AppUtils.getDouble(cursor, "price");

                // Skipping zero prices also avoids the date parsing for rows that could add
                // nothing.
                if (costPrice == 0d)
                    continue;

                // a cost that matches none of the cases below adds nothing
                costForThisDay = 0d;

                // Both ends go through dateToNumber, so they compare directly with startDate,
                // endDate and getTodayNumber.
                fromDate = AppUtils.dateToNumber(
                        AppUtils.getString(cursor, "from_date"));
                toDate = AppUtils.dateToNumber(
                        AppUtils.getString(cursor, "to_date"));

                if (withDates) {
                    // When either end parses below 2, the cost is treated as undated. With dates
                    // it counts in full only if its add_date falls in the range; add_date is
                    // parsed with toDateNumber instead.
                    if (fromDate < 2 || toDate < 2) {
                        addDate = AppUtils.toDateNumber(AppUtils.getString(cursor, "add_date"));

                        if (startDate <= addDate && endDate >= addDate)
                            costForThisDay = costPrice;
                    } else {
                        // A cost that starts after the range ends, or ends before it starts, adds
                        // nothing.
                        if (fromDate > endDate)
                            costForThisDay = 0d;

                        else if (startDate > toDate)
                            costForThisDay = 0d;

                        else if (startDate == endDate && startDate <= fromDate && endDate >= fromDate) {
                            // A one-day range on the cost's first day gets one day's share.
                            // Example: 300 where daysBetween(fromDate, toDate) is 9 gives days2 =
                            // 10 and a share of 30.
                            days1 = costPrice;
                            days2 = AppUtils.daysBetween(fromDate, toDate) + 1L;
                            costForThisDay = days1 / days2;
                        }
                        else if (fromDate == toDate && startDate <= fromDate && endDate >= fromDate) {
                            // A one-day cost inside the range counts in full.
                            costForThisDay = costPrice;
                        }
                        else if (fromDate == endDate) {
                            // A range ending exactly on the cost's first day also gets one day's
                            // share, computed as above.
                            days1 = costPrice;
                            days2 = AppUtils.daysBetween(fromDate, toDate) + 1L;
                            costForThisDay = days1 / days2;
                        }
                        else if ((startDate <= fromDate) && endDate < toDate) {
                            // The range starts on or before the cost and ends inside it, so the
                            // share is overlap days over span days. Example: 300 over a 10-day
                            // span with the range ending on its fourth day gives 4 × 300 / 10 =
                            // 120.
                            days1 = AppUtils.daysBetween(fromDate, toDate) + 1L;
                            days2 = AppUtils.daysBetween(fromDate, endDate) + 1;
                            costForThisDay = (days2 * costPrice) / days1;
                        }
                        else if ((startDate <= fromDate && endDate >= toDate)
                                || (
                                startDate == fromDate && endDate == toDate)) {
                            // A range covering the whole span takes the full price.
                            costForThisDay = costPrice;
                        }
                        else if (startDate <= toDate && startDate >= fromDate && endDate >= toDate) {
                            // The range starts inside the span and runs past its end, so the
                            // overlap runs from startDate to toDate. Example: the last 3 of 10
                            // days of a 300 cost give 90.
                            days1 = AppUtils.daysBetween(fromDate, toDate) + 1L;
                            days2 = AppUtils.daysBetween(startDate, toDate) + 1;
                            costForThisDay = (days2 * costPrice) / days1;
                        }
                        else if (startDate >= fromDate && endDate <= toDate) {
                            // The range lies wholly inside the span; the share uses
                            // daysBetween(endDate, startDate) + 1 days out of the span's days.
                            days1 = AppUtils.daysBetween(fromDate, toDate) + 1L;
                            days2 = AppUtils.daysBetween(endDate, startDate) + 1;
                            costForThisDay = (days2 * costPrice) / days1;
                        }
                    }
                } else if (!withDates) {
                    // Without dates, a cost with a missing end is taken in full.
                    if (fromDate < 2 || toDate < 2)
                        costForThisDay = costPrice;
                    else {
                        // Without a range, each cost is measured against today's date number.
                        long today = AppUtils.getTodayNumber();

                        // A cost that starts in the future is skipped with continue and adds
                        // nothing.
                        if (fromDate > today) {
                            costForThisDay = 0d;
                            continue;
                        }
                        if (fromDate == today) {

                            // A cost starting today contributes one day's share of its span.
                            days1 = costPrice;
                            days2 = AppUtils.daysBetween(fromDate, toDate) + 1L;
                            costForThisDay = days1 / days2;

                        } else if (fromDate < today && toDate > today) {
                            // A running cost counts the days elapsed since fromDate, without the
                            // +1 used for the span. Example: 300 over a 10-day span, 4 days
                            // elapsed, gives 300 × 4 / 10 = 120.
                            days1 = AppUtils.daysBetween(fromDate, toDate) + 1L;
                            days2 = AppUtils.daysBetween(fromDate, today);
                            costForThisDay = (costPrice * days2) / days1;

                        } else if (fromDate < today && toDate <= today)
                            costForThisDay = costPrice;
                    }
                }
                // A cost that matches no branch adds the zero set at the top of the loop.
                sumCost += costForThisDay;
            }
            cursor.close();
            // Every cursor row has been read once; the result is a plain sum with no rounding.
            return sumCost;
        }

        /**
         * Builds the customers section. With "all customers" checked it also counts customers and
         * shows the largest buyer, the largest payer and the indebted count. When unchecked, every
         * sum is limited to selectedCustomerIds and those rows are omitted. Purchases and
         * discounts come from customer_buy; payments come from customer_pay plus cheques not
         * marked is_passed 3.
         */
        void buildCustomersReport(int subGroupId) {
            View subReportView = getLayoutInflater().inflate(R.layout.single_report_subgroup, null);
            TableLayout tableBuySubReport = (TableLayout) subReportView.findViewById(R.id.table);
            Cursor cursor;

            TextView txtTitle = (TextView) subReportView.findViewById(R.id.txtTitle);
            txtTitle.setText(R.string.customers_report);

            boolean withDates = fromMillis > 0 && toMillis > 0;

            // Read once, so a checkbox change during the build does not affect this run.
            boolean allCustomers = customersCheck.isChecked();

            String desc;
            // --- تعداد مشتریان ---
            String query;

            // The customer count is only meaningful for everyone, so a selection shows no count
            // row.
            if (allCustomers) {
                query = !withDates
                        ? "SELECT id FROM customer where remove = 0 AND id > 0"
                        : "SELECT id FROM customer where remove = 0"
                        + " AND id > 0 AND in5ert_date between "
                        + fromMillis + " AND " + toMillis;

                cursor = G.getDatabase().rawQuery(query, null);
                int customerCount = cursor.getCount();
                cursor.close();

                if (!withDates) {
                    desc = getString(R.string.customers_count);

                    addReportRow(tableBuySubReport,
                            desc,
                            AppUtils.formatNumber(customerCount) + " " + getString(R.string.person) + " ",
                            "customer_list");

                } else {
                    desc = getString(R.string.new_customers_count);

                    addReportRow(tableBuySubReport,
                            desc,
                            AppUtils.formatNumber(customerCount) + " " +
                                    getString(R.string.person) + " ",
                            "customer_list");
                }
            }

            long date = 0;
            double buy, pay, offs, debt, cheque_price, debtWithSellerCheque;
            double customerBuy, customerPay, customerOffs;
            long customerAccId;
            long id0;

            // --- مشتریانی که بدهکار و یا بستانکاری گرفته اند ---
            query = "SELECT customer_id,pay,buy,offs,customer_buy_date FROM customer_buy"
                    + " where remove = 0 AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);

            double sumBuy = 0d;
            // This is the totalOffs field, reset at the start of each run. buildBenefitReport uses
            // a local of the same name and does not touch it.
            totalOffs = 0d;
            double sumPay = 0d;

            while (cursor.moveToNext()) {
                customerAccId = AppUtils.getLong(cursor, "customer_id");

                // contains boxes the long into a Long and matches by value, so a selected id
                // matches a row's customer_id.
                if (!allCustomers
                        && !selectedCustomerIds.contains(customerAccId))
                    continue;

                date = AppUtils.dateToNumber(AppUtils.getString(cursor, "customer_buy_date"));
                buy = AppUtils.getDouble(cursor, "buy");
                offs = AppUtils.getDouble(cursor, "offs");

                // A purchase counts only if the customer still exists and, with dates,
                // customer_buy_date falls in startDate..endDate inclusive.
                if (CustomerUtils.exists("" + customerAccId)) {
                    if (!withDates || (endDate >= date && startDate <= date)) {
                        sumBuy += buy;
                        totalOffs += offs;
                    }
                }
            }
            cursor.close();

            query = "SELECT customer_id,pay,customer_pay_date FROM customer_pay"
                    + " where remove = 0 AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);

            while (cursor.moveToNext()) {
                customerAccId = AppUtils.getLong(cursor, "customer_id");

                // Payments pass the same selection filter as purchases before their date is
                // parsed.
                if (!allCustomers
                        && !selectedCustomerIds.contains(customerAccId))
                    continue;

                date = AppUtils.dateToNumber(AppUtils.getString(cursor, "customer_pay_date"));
                pay = AppUtils.getDouble(cursor, "pay");

                if (CustomerUtils.exists("" + customerAccId)) {
                    if ((withDates && endDate >= date && startDate <= date) ||
                            !withDates)
                        sumPay += pay;
                }
            }

            cursor.close();

            // --- مجموع چک‌ها (فقط آنهایی که تراز نشده‌اند = 3) ---
            query = "SELECT is_passed,cheque_price,received_date,customer_id,type FROM cheque"
                    + " where remove = 0 AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);

            while (cursor.moveToNext()) {
                // Skipped cheques are dropped before the selection and customer tests.
                int isPassed = AppUtils.getInt(cursor, "is_passed");
                if (isPassed == 3)
                    continue;

                customerAccId = AppUtils.getLong(cursor, "customer_id");

                if (!allCustomers
                        && !selectedCustomerIds.contains(customerAccId))
                    continue;

                // Cheques with customer_id 0 are skipped, even when all customers are included.
                if (customerAccId == 0)
                    continue;

                // As in the sellers section, only the text before the first "-" of received_date
                // is parsed.
                date = AppUtils.dateToNumber(AppUtils.getString(cursor, "received_date").split("-")[0]);
                cheque_price = AppUtils.getDouble(cursor, "cheque_price");

                if (CustomerUtils.exists("" + customerAccId))
                    if ((withDates && endDate >= date && startDate <= date)
                            || !withDates) {
                        sumPay += cheque_price;
                    }
            }
            cursor.close();

            // چاپ خروجی مشتریان
            desc = getString(R.string.sum_buyes);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumBuy) + " " + G.getCurrency(),
                    "customer_buy");

            desc = getString(R.string.sum_payes);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumPay) + " " + G.getCurrency(),
                    "customer_pay");

            desc = getString(R.string.sum_offes);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(totalOffs) + " " + G.getCurrency(),
                    "customer_off");

            double totalDebt = 0d;
            if (!withDates) {

                // Example: purchases 2,000, payments and cheques 1,500, discounts 100 give 400.
                totalDebt = AppUtils.addThree(sumBuy, -sumPay, -totalOffs);
                desc = getString(R.string.sum_debts_request);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(totalDebt) + " " + G.getCurrency(),
                        "");
            }
            // --- بدهکارترین و بستانکارترین مشتری ---
            query = "SELECT connect_to_seller , remove , customer_id , buy ,"
                    + " pay , offs , id FROM customer where remove = 0"
                    + " AND id > 0";
            // The largest-buyer and debt loop reads the customer table's stored totals rather than
            // the transaction sums above.
            cursor = G.getDatabase().rawQuery(query, null);
            String customerFromName = "";
            double customerMostBuy = 0d;
            long mostBuyCustomerId = 0L;
            int countDebt = 0;
            double sumAllDebtLinks = 0d, maxBuy, maxPay;
            String customerToName = "";
            double customerMostPay = 0d;
            long mostPayCustomerId = 0L;

            while (cursor.moveToNext()) {

                if (AppUtils.getInt(cursor, "remove") == 1)
                    continue;

                customerAccId = AppUtils.getLong(cursor, "customer_id");

                if (!allCustomers && !selectedCustomerIds.contains(customerAccId))
                    continue;

                customerBuy = AppUtils.getDouble(cursor, "buy");
                customerPay = AppUtils.getDouble(cursor, "pay");
                customerOffs = AppUtils.getDouble(cursor, "offs");

                // The customer's cheque sum is subtracted from every balance below.
                debtWithSellerCheque = ChequeUtils.getCustomerChequeSum("" + customerAccId);

                // A non-zero connect_to_seller links the customer to a seller. That seller's debt
                // is subtracted from the balance and collected in sumAllDebtLinks. Example: buy
                // 800, pay 300, offs 0, cheques 100 and a seller debt of 200 give 200, which
                // counts as indebted.
                id0 = AppUtils.getLong(cursor, "connect_to_seller");

                // if not tap to any seller
                if (id0 == 0L) {
                    debt = AppUtils.addFour(customerBuy, -customerPay, -customerOffs, -debtWithSellerCheque);

                    if (debt > 0d)
                        countDebt++;

                } else {
                    // if tap to a seller
                    double sellerDebt = SellerUtils.getDebt(id0);
                    sumAllDebtLinks = AppUtils.addTwo(sumAllDebtLinks, sellerDebt);

                    debt = AppUtils.addFive(
                            customerBuy, -customerPay, -customerOffs, -debtWithSellerCheque, -sellerDebt);

                    if (debt > 0d)
                        countDebt++;
                } // end sum Debt

                // گرفتن میزان خریدها و پرداخت های مشتری
                double swp[] = CustomerUtils.getBuyPay("" + customerAccId, startDate, endDate);
                // Index 0 of getBuyPay is the purchase total and index 1 the payment total over
                // startDate..endDate; ties keep the first customer found.
                maxBuy = swp[0];
                maxPay = swp[1];

                if (maxBuy > customerMostBuy) {
                    customerMostBuy = maxBuy;
                    mostBuyCustomerId = customerAccId;
                    customerFromName = CustomerUtils.getName(customerAccId);
                }
                if (maxPay > customerMostPay) {
                    customerMostPay = maxPay;
                    mostPayCustomerId = customerAccId;
                    customerToName = CustomerUtils.getName(customerAccId);
                }

            } // end while

            cursor.close();

            // مجموع بدهکاری به مشتریان با لینک به فروشندگان
            if (!withDates && sumAllDebtLinks != 0) {
                // Shown only without dates when some linked debt exists: totalDebt minus the
                // linked sellers' debts.
                desc = getString(R.string.sum_debts_with_links);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(AppUtils.addTwo(totalDebt, -sumAllDebtLinks)) + " " + G.getCurrency(),
                        "");
            }

            // The largest-buyer and largest-payer rows appear only for all customers, because with
            // a selection they would just rank the chosen few.
            if (allCustomers && customerMostBuy > 0) {
                desc = getString(R.string.most_buy_without_offs);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(customerMostBuy) + " " + G.getCurrency() +
                                "<br>" + getString(R.string.by) +
                                " : " + customerFromName,
                        "customer_most_buy@" + mostBuyCustomerId);

            }
            if (allCustomers && customerMostPay > 0) {
                desc = getString(R.string.most_pay);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(customerMostPay) + " " + G.getCurrency() +
                                "<br>" + getString(R.string.by) +
                                " : " + customerToName,
                        "customer_most_pay@" + mostPayCustomerId);

            }

            // The indebted count covers all customer rows and their whole balances, so it needs
            // both "all" and no dates.
            if (allCustomers && !withDates) {

                desc = getString(R.string.customer_count_by_debt);

                addReportRow(tableBuySubReport,
                        desc,
                        AppUtils.formatNumber(countDebt) +
                                " " + getString(R.string.person) + " ",
                        "customer_by_debt");
            }

            // subGroupId is the selector item this run was started for.
            runOnUiThread(() -> addCustomersViewIfSelected(subGroupId, subReportView));
        }

        /**
         * Same tab and period check as the other sections, for tab 1. It also clears the container
         * before adding.
         */
        private void addCustomersViewIfSelected(int subGroupId, View subReportView) {
            if (
                    // case all tab or customers tab selected
                    (tabView.getSelectedId() == 6 || tabView.getSelectedId() == 1)
                            // case current tap view is selected
                            && myCustomSelector.getCurrentSelectedItem() == subGroupId) {
                // Clearing here removes sections left over from earlier runs. In the all tab this
                // section is built first, ahead of the others.
                lytReportContainer.removeAllViews();
                AppUtils.applyFont((ViewGroup) subReportView);
                lytReportContainer.addView(subReportView);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Builds the stock section. It shows the product count (all products only) and input and
         * output quantities with their money totals, each quantity times its row's price.
         * Remaining-stock figures appear when there are no dates. It names the products with the
         * largest input and output in the period, and shows expiry and low-stock counts for all
         * products with no dates.
         */
        void buildInventoryReport(int subGroupId) {
            View subReportView = getLayoutInflater().inflate(R.layout.single_report_subgroup, null);
            TableLayout tableBuySubReport = (TableLayout) subReportView.findViewById(R.id.table);
            Cursor cursor;

            TextView txtTitle = (TextView) subReportView.findViewById(R.id.txtTitle);
            txtTitle.setText(R.string.inventory_report);

            boolean withDates = fromMillis > 0 && toMillis > 0;
            // When unchecked, every loop keeps only products in selectedProductIds, and the count
            // stays 0.
            boolean allProducts = productsCheck.isChecked();
            String query;
            String desc;

            // --- تعداد محصولات ---
            long productCount = 0L;

            if (allProducts) {
                query = !withDates
                        ? "SELECT id FROM product where remove = 0"
                        + " AND id > 0"
                        : "SELECT id FROM product where remove = 0"
                        + " AND id > 0 AND in5ert_date between "
                        + fromMillis + " AND " + toMillis;

                cursor = G.getDatabase().rawQuery(query, null);
                productCount = cursor.getCount();
                cursor.close();
            }
            long date = 0;
            double buyPrice, input, sellPrice, output_num;
            double sumBuy = 0d;
            double sumInput = 0d;
            double sumOutput = 0d;
            double sumSell = 0d;
            double currentRemain;

            // --- مجموع ورودی‌ها ---
            query = "SELECT product_id,buy_price,input,input_date FROM input"
                    + " where remove = 0 AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);

            while (cursor.moveToNext()) {

                long productId = AppUtils.getLong(cursor, "product_id");

                // The selection is tested before the existence lookup.
                if (!allProducts
                        && !selectedProductIds.contains(productId))
                    continue;

                if (!ProductUtils.exists("" + productId))
                    continue;

                // Input rows are dated by input_date and compared inclusively against the range.
                date = AppUtils.dateToNumber(AppUtils.getString(cursor, "input_date"));
                buyPrice = AppUtils.getDouble(cursor, "buy_price");
                input = AppUtils.getDouble(cursor, "input");

                if ((withDates && endDate >= date && startDate <= date)
                        || !withDates) {
                    sumInput += input;
                    // Each input is priced at its own buy_price. Example: 10 units at 5 plus 4
                    // units at 6 give sumInput 14 and sumBuy 74.
                    sumBuy += input * buyPrice;
                }
            }
            cursor.close();

            // --- مجموع خروجی‌ها ---
            query = "SELECT product_id,sell_price,output_count,output_date"
                    + " FROM output where remove = 0"
                    + " AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);

            while (cursor.moveToNext()) {

                long productId = AppUtils.getLong(cursor, "product_id");

                if (!allProducts
                        && !selectedProductIds.contains(productId))
                    continue;

                if (!ProductUtils.exists("" + productId))
                    continue;

                date = AppUtils.dateToNumber(AppUtils.getString(cursor, "output_date"));

                ProductUtils.getInventory("" + productId);
                sellPrice = AppUtils.getDouble(cursor, "sell_price");

                output_num = AppUtils.getDouble(cursor, "output_count");

                if ((withDates && endDate >= date && startDate <= date)
                        || !withDates) {
                    sumOutput += output_num;
                    // Sales value uses each output row's own sell_price times its output_count.
                    sumSell += output_num * sellPrice;
                }
            }
            cursor.close();

            query = "SELECT product_id , input , output , id FROM product where remove = 0"
                    + " AND id > 0";
            cursor = G.getDatabase().rawQuery(query, null);

            double totalRemainPrice = 0d;
            double max_input_diff = 0D;
            long max_input_diff_id = 0L;
            double get_from_inv;
            int countProductIsBelowTheAlert = 0;
            int countNoRemainProducts = 0;
            double max_output_diff = 0D;
            long max_output_diff_id = 0L;

            while (cursor.moveToNext()) {
                long productId = AppUtils.getLong(cursor, "product_id");

                if (!allProducts && !selectedProductIds.contains(productId))
                    continue;

                // Remaining stock is the product row's stored input minus output, without date
                // filtering.
                currentRemain = AppUtils.addTwo(AppUtils.getDouble(cursor, "input"),
                        -AppUtils.getDouble(cursor, "output"));

                // totalRemainPrice adds remaining quantities, not money, and is shown with the
                // unit label. countProductIsBelowTheAlert counts products with a positive
                // remainder. A negative remainder adds to neither count.
                if (currentRemain > 0) {
                    totalRemainPrice += currentRemain;
                    countProductIsBelowTheAlert++;

                } else if (currentRemain == 0d)
                    countNoRemainProducts++;

                // Index 0 of getInputOutput is input and index 1 output over startDate..endDate;
                // ties keep the first product.
                double wp[] = ProductUtils.getInputOutput("" + productId, startDate, endDate);
                get_from_inv = wp[0];

                if (get_from_inv > max_input_diff) {
                    max_input_diff_id = productId;
                    max_input_diff = get_from_inv;
                }

                get_from_inv = wp[1];
                if (get_from_inv > max_output_diff) {
                    max_output_diff_id = productId;
                    max_output_diff = get_from_inv;
                }
            }
            cursor.close();

            // چاپ خروجی
            if (!withDates) {
                // The count is 0 when a selection is active, since the count query runs only for
                // all products.
                desc = getString(R.string.product_count_by_type);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(productCount) + " " + getString(R.string.unit) + " ",
                        "product_list");
            } else {
                desc = getString(R.string.new_product_count);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(productCount) + " " + getString(R.string.unit) + " ",
                        "product_list");
            }
            desc = getString(R.string.input_amount);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumInput) + " " + getString(R.string.unit) + " ",
                    "input");

            desc = getString(R.string.output_amount);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumOutput) + " " + getString(R.string.unit) + " ",
                    "output");

            // Stock levels are current totals, not period amounts, so these three rows need no
            // dates.
            if (!withDates) {
                desc = getString(R.string.sum_all_inventory_whitout_kasri);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(totalRemainPrice) +
                                " " + getString(R.string.unit) + " ",
                        "");

                desc = getString(R.string.product_count_by_inventory);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(countProductIsBelowTheAlert) +
                                " " + getString(R.string.unit) + " ",
                        "goods_by_inventory");

                desc = getString(R.string.product_count_no_inventory);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(countNoRemainProducts) + " " +
                                getString(R.string.unit) + " ",
                        "goods_by_no_inventory");

            }

            desc = getString(R.string.all_payed_money_buy_product_no_offs);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumBuy) + " " + G.getCurrency(),
                    "");

            desc = getString(R.string.all_recived_money_sell_product_no_offs);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sumSell) + " " + G.getCurrency(),
                    "");

            // The unit label comes from the winning product. The "@" suffix lets the chart and
            // details screens find that product.
            if (allProducts && max_input_diff > 0) {
                desc = getString(R.string.most_input);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(max_input_diff) + " " +
                                ProductUtils.getUnit("" + max_input_diff_id) +
                                "<br> " + getString(R.string.forr) +
                                " : " + ProductUtils.getName(max_input_diff_id),
                        "mostInputProduct@" + max_input_diff_id);

            }
            if (allProducts && max_output_diff > 0) {
                desc = getString(R.string.most_output);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(max_output_diff) + " " +
                                ProductUtils.getUnit("" + max_output_diff_id) +
                                "<br> " + getString(R.string.forr) +
                                " : " + ProductUtils.getName(max_output_diff_id),
                        "mostOutputProduct@" + max_output_diff_id);
            }

            if (allProducts && !withDates) {
                desc = getString(R.string.product_by_expire_soon);
                // Both counts are list sizes; the lists' contents are not used here.
                ArrayList<?> exSoonArray = ProductUtils.getExpireSoon();

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(exSoonArray.size()) + " " + getString(R.string.unit),
                        "product_by_expire_soon");

                desc = getString(R.string.products_by_low_inventory);
                ArrayList<?> arr = ProductUtils.getLowInventory();

                addReportRow(tableBuySubReport,
                        desc,
                        AppUtils.formatNumber(arr.size()) + " " + getString(R.string.unit),
                        "product_by_low_inventory");
            }

            // Hands the finished table to the UI thread with the period item it was built for.
            runOnUiThread(() -> addInventoryViewIfSelected(subGroupId, subReportView));
        }

        private void addInventoryViewIfSelected(int subGroupId, View subReportView) {
            if (
                    // case all tab or store tab selected
                    (tabView.getSelectedId() == 6 || tabView.getSelectedId() == 3)
                            // case current tap view is selected
                            && myCustomSelector.getCurrentSelectedItem() == subGroupId) {
                AppUtils.applyFont((ViewGroup) subReportView);
                lytReportContainer.addView(subReportView);
            }
        }

        /**
         * Builds the profit section. It sums per-sale profit from BenefitCalculator over the
         * output rows that pass the product, customer and date filters, and subtracts discounts.
         * Costs and net profit are added only when both "all" boxes are checked. Without dates it
         * adds stock value at purchase cost and at selling price.
         */
        void buildBenefitReport(int subGroupId) {
            View subReportView = getLayoutInflater().inflate(R.layout.single_report_subgroup, null);
            TableLayout tableBuySubReport = (TableLayout) subReportView.findViewById(R.id.table);

            TextView txtTitle = (TextView) subReportView.findViewById(R.id.txtTitle);
            txtTitle.setText(R.string.benefit);

            // Same rule as elsewhere: both millisecond bounds positive means a period is active.
            boolean withDates = toMillis > 0 && fromMillis > 0;

            double sellBenefit = 0d;
            // One calculator instance serves every output and product lookup in this section.
            BenefitCalculator bc = new BenefitCalculator();

            Cursor cursor;

            // With both boxes checked, every output row whose product exists and whose output_date
            // is in range is kept. Its id is then priced by getOutputBenefit.
            if (customersCheck.isChecked() && productsCheck.isChecked()) {
                ArrayList<Long> aghsat_arr_ids = new ArrayList<>();

                cursor = G.getDatabase().rawQuery(
                        "SELECT output_id , output_date , product_id FROM output where remove = 0"
                                + " order by product_id",
                        null);

                while (cursor.moveToNext()) {
                    long productId = AppUtils.getLong(cursor, "product_id");
                    if (!ProductUtils.exists("" + productId))
                        continue;

                    long date = AppUtils.dateTimeToNumber(AppUtils.getString(cursor, "output_date"));
                    if (withDates && endDate >= date
                            && (startDate <= date))
                        aghsat_arr_ids.add(AppUtils.getLong(cursor, "output_id"));
                    else if (!withDates)
                        aghsat_arr_ids.add(AppUtils.getLong(cursor, "output_id"));
                }
                cursor.close();

                // Profit is summed after the cursor is closed, so the per-output lookups do not
                // run while it is open.
                for (long out : aghsat_arr_ids)
                    sellBenefit = sellBenefit + bc.getOutputBenefit(out);

            } else {
                ArrayList<Long> aghsat_arr_ids = new ArrayList<>();

                boolean allCustomer = customersCheck.isChecked();
                boolean allProuduct = productsCheck.isChecked();

                cursor = G.getDatabase().rawQuery(
                        "SELECT output_id , customer_buy_id , product_id , output_date FROM output"
                                + " where remove = 0 order by product_id",
                        null);

                while (cursor.moveToNext()) {
                    long productId = AppUtils.getLong(cursor, "product_id");
                    if (!ProductUtils.exists("" + productId))
                        continue;

                    // With a product selection, outputs of other products are dropped before the
                    // customer lookup.
                    if (!allProuduct && !selectedProductIds.contains(productId))
                        continue;

                    // The customer is resolved through the output's customer_buy_id; 0 is treated
                    // as no customer.
                    long customerIdFromBuy = BuyCartHelper.getCustomerId(
                            AppUtils.getLong(cursor, "customer_buy_id"));

                    // Outputs linked to a customer that no longer exists are dropped.
                    if (customerIdFromBuy > 0L && !CustomerUtils.exists("" + customerIdFromBuy))
                        continue;

                    // With a customer selection, outputs for unselected customers are dropped.
                    if (customerIdFromBuy > 0L && !allCustomer && !selectedCustomerIds.contains(customerIdFromBuy))
                        continue;

                    // With a customer selection, outputs with no customer are also dropped; with
                    // all customers they are kept.
                    if (!allCustomer && customerIdFromBuy == 0)
                        continue;

                    // Output dates are parsed with dateTimeToNumber and compared inclusively.
                    long date = AppUtils.dateTimeToNumber(AppUtils.getString(cursor, "output_date"));
                    if (withDates && endDate >= date
                            && (startDate <= date))
                        aghsat_arr_ids.add(AppUtils.getLong(cursor, "output_id"));
                    else if (!withDates)
                        aghsat_arr_ids.add(AppUtils.getLong(cursor, "output_id"));
                }
                cursor.close();

                for (long out : aghsat_arr_ids)
                    sellBenefit = sellBenefit + bc.getOutputBenefit(out);
            }

            // محاسبه سود
            String desc = getString(R.string.sell_benefit);

            // The id "new_benefit" gives this row details and export buttons.
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(sellBenefit) + " " + G.getCurrency(),
                    "new_benefit");

            // محاسبه تخفیف ها
            boolean allCustomer = customersCheck.isChecked();

            long customer;
            double offs = 0d;
            double totalOffs = 0d;

            // Discounts are taken from customer_buy and are filtered by customer and date only,
            // not by product.
            cursor = G.getDatabase().rawQuery(
                    "SELECT customer_id,pay,buy,offs,customer_buy_date"
                            + " FROM customer_buy where remove = 0"
                            + " AND id > 0",
                    null);

            while (cursor.moveToNext()) {
                long date = AppUtils.dateToNumber(AppUtils.getString(cursor, "customer_buy_date"));
                offs = AppUtils.getDouble(cursor, "offs");
                customer = AppUtils.getLong(cursor, "customer_id");

                // A customer selection limits discounts to the chosen customers.
                if (!allCustomer && !selectedCustomerIds.contains(customer))
                    continue;

                if (CustomerUtils.exists("" + customer)) {
                    // In range when dated, or always when not; both branches end up adding offs.
                    if ((withDates && endDate >= date && startDate <= date))
                        totalOffs += offs;
                    else if (!withDates)
                        totalOffs = withDates ? totalOffs : totalOffs + offs;
                }
            }
            cursor.close();

            // This is the local totalOffs, separate from the field used by the customers section.
            desc = getString(R.string.all_offs);
            addReportRow(tableBuySubReport, desc,
                    AppUtils.formatNumber(totalOffs) + " " + G.getCurrency(), "");

            // Costs are computed in every run but shown only when both boxes are checked, together
            // with the net figure.
            double totalCosts = calcCosts(withDates);
            if (customersCheck.isChecked() && productsCheck.isChecked()) {
                desc = getString(R.string.costs);
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(totalCosts) + " " + G.getCurrency(), "");

                desc = getString(R.string.benefit_no_costs_offs);

                // Net profit is profit minus discounts minus costs. Example: 5,000 − 300 − 700 =
                // 4,000.
                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(AppUtils.addThree(sellBenefit, -totalOffs, -totalCosts))
                                + " " +
                                G.getCurrency(),
                        "");
            } // if

            // Stock values describe what is held now, so they are shown only without a period.
            if (!withDates) {

                ArrayList<Long> product_ids = new ArrayList<>();

                boolean allProuduct = productsCheck.isChecked();

                cursor = G.getDatabase().rawQuery(
                        "SELECT product_id FROM product where remove = 0 ",
                        null);

                while (cursor.moveToNext()) {
                    long productId = AppUtils.getLong(cursor, "product_id");
                    if (allProuduct)
                        product_ids.add(productId);
                    else if (selectedProductIds.contains(productId))
                        product_ids.add(productId);
                }
                cursor.close();

                double sumAllFundBuy = 0d, buyF;

                for (long productId : product_ids) {
                    // Sums getProductFund over every product id collected above, or over the
                    // selected ones.
                    buyF = bc.getProductFund(productId);
                    sumAllFundBuy += buyF;
                }

                desc = getString(R.string.inventory_fund_buy_price);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(sumAllFundBuy) + " " +
                                G.getCurrency(),
                        "new_all_fund");

                // The same variable is reset and reused for the stock value at selling price.
                sumAllFundBuy = 0d;
                cursor = G.getDatabase().rawQuery(
                        "SELECT product_id , input , output , id FROM product"
                                + " where remove = 0 AND id > 0",
                        null);

                double zwp, buy;
                long product_id;

                while (cursor.moveToNext()) {
                    product_id = AppUtils.getLong(cursor, "product_id");
                    if (!allProuduct && !selectedProductIds.contains(product_id))
                        continue;

                    // Only positive remainders count. Example: 5 units left at a selling price of
                    // 20 add 100.
                    zwp = AppUtils.getDouble(cursor, "input") - AppUtils.getDouble(cursor, "output");
                    if (zwp > 0d) {
                        buy = ProductUtils.getSellPrice("" + product_id);
                        sumAllFundBuy = AppUtils.addTwo(sumAllFundBuy, buy * zwp);
                    }
                }
                cursor.close();

                desc = getString(R.string.inventory_fund_by_sell_price);

                addReportRow(tableBuySubReport, desc,
                        AppUtils.formatNumber(sumAllFundBuy) +
                                " " + G.getCurrency(),
                        "capital_based_on_sales_price");
            } // if not with dates

            // Added only if the profit or all tab is still selected on the same period item.
            runOnUiThread(() -> addBenefitViewIfSelected(subGroupId, subReportView));
        }

        /**
         * This adds the view only for the benefit tab (5) or the all tab (6), and only while the
         * period item it was built for is still selected.
         */
        private void addBenefitViewIfSelected(int subGroupId, View subReportView) {
            // The two Log.i calls only record the selector item and subGroupId; the test below
            // decides whether the section is added.
            if ((tabView.getSelectedId() == 6 || tabView.getSelectedId() == 5))
                Log.i("cwecwev4verv",
                        "myCustomSelector.getCurrentSelectedItem() = " + myCustomSelector.getCurrentSelectedItem());

            Log.i("cwecwev4verv",
                    "id = " + subGroupId);

            // case current tap view is selected
            if ((tabView.getSelectedId() == 6 || tabView.getSelectedId() == 5)
                    && myCustomSelector.getCurrentSelectedItem() == subGroupId) {

                // Fonts are applied to the section before it joins the container.
                AppUtils.applyFont((ViewGroup) subReportView);
                lytReportContainer.addView(subReportView);
            }
        }

        /**
         * Copies "title : value" with the value as passed, so any "<br>" markup is copied too.
         * Returning false reports the long click as not consumed.
         */
        private boolean copyRowText(String s1, String s2, View v) {
            AppUtils.copyToClipboard(this, s1 + " : " + s2);
            AppUtils.showToast(R.string.item_copied);

            return false;
        }

        /**
         * Adds one row holding a title, a value and an id. The value goes through Html.fromHtml,
         * so "<br>" starts a new line. An empty id hides the details and export buttons; any other
         * id opens ActivityReportDetails and the export dialog. Ids for the most-buy, most-pay,
         * most-input and most-output rows turn export into a chart button.
         */
        void addReportRow(TableLayout tb, String desc, String d, String idds1) {
            TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.single_report_row, null);

            final TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            final TextView txtDetails = (TextView) row.findViewById(R.id.txtDetails);
            final TextView txtExport = (TextView) row.findViewById(R.id.txtExport);
            final TextView txtRowDesc = (TextView) row.findViewById(R.id.txtDesc);
            final String title = desc;
            final String descTxt = d;

            txtTitle.setText(desc);

            txtRowDesc.setText(Html.fromHtml(d));

            // محاسبه رنگ صحیح برای ردیف‌ها همراه با رنگ‌بندی متفاوت برای حالت‌ها
            bgLightColor = ContextCompat.getColor(this, R.color.bgLight);

            // The colors are re-read here and stored in the fields.
            bgVeryLightColor = ContextCompat.getColor(this, R.color.bgVeryLight);

            // بررسی بک‌گراند آخرین ردیف و تعیین رنگ بعدی
            int lastColor = 0;
            // Only ColorDrawable backgrounds are recognized. Any other background leaves lastColor
            // at 0 and yields the very light color.
            if (tb.getChildCount() > 0) {
                Drawable lastBackground = tb.getChildAt(tb.getChildCount() - 1).getBackground();

                if (lastBackground instanceof ColorDrawable) {
                    lastColor = ((ColorDrawable) lastBackground).getColor();
                }
            }
            // اگر رنگ آخرین ردیف bgVeryLightColor بود، رنگ بعدی bgLightColor باشد
            if (lastColor == bgVeryLightColor) {
                // The colors alternate from the previous row: the first row is very light, the
                // second light, the third very light, and so on.
                row.setBackgroundColor(bgLightColor);
            } else {
                // جز در غیر این صورت (شامل حالت 0)، رنگ bgVeryLightColor برای ردیف فعلی
                row.setBackgroundColor(bgVeryLightColor);
            }

            // The long-press copy is available on every row, including those with an empty id.
            row.setOnLongClickListener(view -> copyRowText(title, descTxt, view));

            // rows without a details id get no details or export buttons
            if (idds1 != null && idds1.length() >= 1) {
                // Both buttons are made visible before the chart check below may relabel the
                // export button.
                txtExport.setVisibility(View.VISIBLE);
                txtDetails.setVisibility(View.VISIBLE);
                txtDetails.setOnClickListener(view -> openReportDetails(idds1, view));
                txtExport.setOnClickListener(view -> onRowExportClicked(title, idds1, view));
            } else {
                txtDetails.setVisibility(View.INVISIBLE);
                txtExport.setVisibility(View.INVISIBLE);
            }

            // Matching is by substring on the id. For these rows, the export listener set above is
            // replaced by openChart.
            if (idds1.contains("customer_most_buy") || idds1.contains("customer_most_pay")
                    || idds1.contains("seller_most_buy") || idds1.contains("seller_most_pay") || idds1.contains("mostInputProduct") || idds1.contains("mostOutputProduct")) {
                txtExport.setText(getString(R.string.chart));
                txtExport.setOnClickListener(view -> openChart(idds1, view));
            }

            tb.addView(row);
        }

        /**
         * Stores the tapped row's title for the PDF path, then opens the export dialog with the
         * row id as the query.
         */
        private void onRowExportClicked(String titleLocal, String descriptionLocal, View v) {
            reportTitle = titleLocal;
            showExportDialog(descriptionLocal);
        }

        /**
         * Passes the full row id, including any "@" suffix, together with all four period fields.
         */
        private void openReportDetails(String s1, View v) {
            Intent intent = new Intent(this, ActivityReportDetails.class);
            intent.putExtra("query", s1);
            intent.putExtra("startDate", startDate);
            intent.putExtra("endDate", endDate);
            intent.putExtra("toMillis", toMillis);
            intent.putExtra("fromMillis", fromMillis);
            startActivity(intent);
        }

        /**
         * Builds a text describing the selected period for the chart screen, then opens
         * ActivityChart with the id part before "@". Items 2 and 1 count back 7 and 30 days from
         * today to match the preset periods. Item 0 reuses the texts in the custom date fields.
         */
        private void openChart(String query, View view) {
            String c = "";

            // Item 4 is all time, so no dates are shown.
            if (myCustomSelector.getCurrentSelectedItem() == 4) {
                c = getString(R.string.from_first_to_end);

            } else if (myCustomSelector.getCurrentSelectedItem() == 3) {
                c = getString(R.string.fromDate)
                        + " "
                        + AppUtils.formatDate(AppUtils.getToday())
                        + "  "
                        + getString(R.string.to)
                        + "  "
                        + AppUtils.formatDate(AppUtils.getToday());

            } else if (myCustomSelector.getCurrentSelectedItem() == 2) {
                c = ""
                        + AppUtils.getDateBefore(AppUtils.getToday(), 7);
                // The date number is treated as eight digits. Digits 0–3, 4–5 and 6–7 are joined
                // with slashes before being formatted.
                String firstInYearMonthDay = ("" + c).subSequence(0, 4) + "/"
                        + ("" + c).subSequence(4, 6) + "/"
                        + ("" + c).subSequence(6, 8);

                c = getString(R.string.fromDate)
                        + "  "
                        + AppUtils.formatDate(firstInYearMonthDay)
                        + "  "
                        + getString(R.string.to)
                        + "  "
                        + AppUtils.formatDate(AppUtils.getToday());

            } else if (myCustomSelector.getCurrentSelectedItem() == 1) {
                c = ""
                        + AppUtils.getDateBefore(AppUtils.getToday(), 30);
                String monthInYearMonthDay = ("" + c).subSequence(0, 4) + "/"
                        + ("" + c).subSequence(4, 6) + "/"
                        + ("" + c).subSequence(6, 8);

                c = getString(R.string.fromDate)
                        + "  "
                        + AppUtils.formatDate(monthInYearMonthDay)
                        + "  "
                        + getString(R.string.to)
                        + "  "
                        + AppUtils.formatDate(AppUtils.getToday());

            } else if (myCustomSelector.getCurrentSelectedItem() == 0) {
                // The custom item shows whatever the date fields currently hold, even if they were
                // never parsed.
                c = getString(R.string.fromDate)
                        + "  "
                        + AppUtils.formatDate(fromDateView.getText().toString())
                        + "  "
                        + getString(R.string.to)
                        + "  "
                        + AppUtils.formatDate(toDateView.getText().toString());
            }

            Intent intent = new Intent(this, ActivityChart.class);

            // Only the part before "@" is sent. The chart receives the period through
            // startDate/endDate, not the item id.
            intent.putExtra("query", query.split("@")[0]);
            intent.putExtra("startDate", startDate);
            intent.putExtra("endDate", endDate);
            intent.putExtra("info", c);
            startActivity(intent);
        }

        /**
         * Reuses the popup_item_list layout with its third and fourth options hidden; option 1
         * exports Excel and option 2 PDF.
         */
        void showExportDialog(String query) {
            LayoutInflater itemLayoutInflater = getLayoutInflater();
            final Dialog dialog = new Dialog(ActivityReport.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
            final View view0 = itemLayoutInflater.inflate(R.layout.popup_item_list, null);
            dialog.setContentView(view0);
            dialog.setCanceledOnTouchOutside(true);

            // The dialog is not shown while the activity is finishing; its views are still
            // configured after this point either way.
            if (!this.isFinishing())
                dialog.show();

            AppUtils.applyFont((ViewGroup) view0);

            // Only the first two option rows are used.
            view0.findViewById(R.id.lyt3).setVisibility(View.GONE);
            view0.findViewById(R.id.lyt4).setVisibility(View.GONE);

            TextView txtFab = (TextView) view0.findViewById(R.id.txtFab);

            TextView text1 = (TextView) view0.findViewById(R.id.txt1);
            TextView text2 = (TextView) view0.findViewById(R.id.txt2);

            TextView textIcon1 = (TextView) view0.findViewById(R.id.txtIcon1);
            TextView textIcon2 = (TextView) view0.findViewById(R.id.txtIcon2);

            txtFab.setText(getString(R.string.download));

            text1.setText(getString(R.string.excel_file));
            text2.setText(getString(R.string.pdf_file));

            textIcon1.setText(getString(R.string.ic_excel));
            textIcon2.setText(getString(R.string.ic_pdf));

            view0.findViewById(R.id.lyt1).setOnClickListener(view -> exportExcel(query, dialog, view));

            // Hides the PDF option on API levels below 19; its listener is still attached.
            if (Build.VERSION.SDK_INT < 19)
                view0.findViewById(R.id.lyt2).setVisibility(View.GONE);

            view0.findViewById(R.id.lyt2).setOnClickListener(view -> exportPdf(query, dialog, view));
        }

        /**
         * Excel export opens ActivityReportDetails with exportExcel set and the period fields. The
         * export itself happens in onResume after that screen returns.
         */
        private void exportExcel(String query, Dialog dialog, View v) {
            exportAsPdf = false;
            Intent intent = new Intent(this, ActivityReportDetails.class);
            intent.putExtra("exportExcel", true);
            intent.putExtra("query", query);
            intent.putExtra("startDate", startDate);
            intent.putExtra("endDate", endDate);
            intent.putExtra("toMillis", toMillis);
            intent.putExtra("fromMillis", fromMillis);
            startActivity(intent);
            dialog.dismiss();
        }

        /**
         * Identical to exportExcel, including the exportExcel extra. Only exportAsPdf differs, and
         * onResume reads it.
         */
        private void exportPdf(String query, Dialog dialog, View v) {
            exportAsPdf = true;
            Intent intent = new Intent(this, ActivityReportDetails.class);
            intent.putExtra("exportExcel", true);
            intent.putExtra("query", query);
            intent.putExtra("startDate", startDate);
            intent.putExtra("endDate", endDate);
            intent.putExtra("toMillis", toMillis);
            intent.putExtra("fromMillis", fromMillis);
            startActivity(intent);
            dialog.dismiss();
        }

        /**
         * Sets today as the period. The pending task is cancelled before the periodType check, so
         * selecting today again still stops a running build but changes nothing else.
         */
        void showTodayPeriod() {
            if (pendingTask != null)
                pendingTask.cancel();
            if (periodType == 2) return;  // جلوگیری از دوباره‌کاری

            lytReportContainer.removeAllViews();
            dateLayout.setVisibility(View.GONE);

            // --- امروز ---
            toMillis = AppUtils.dateToMillis(AppUtils.getToday());
            // fromMillis is today's value, and toMillis is one day later.
            fromMillis = toMillis;
            toMillis = toMillis + 86400000L;

            startDate = AppUtils.getTodayNumber();
            endDate = AppUtils.getTodayNumber();

            // 3 is the today item's index in the selector.
            applyTabFilter(3, tabView.getSelectedId());
            periodType = 2;
        }

        void showLastWeekPeriod() {
            if (pendingTask != null)
                pendingTask.cancel();
            if (periodType == 3) return;

            lytReportContainer.removeAllViews();
            dateLayout.setVisibility(View.GONE);

            // end of today, and seven days before it
            toMillis = AppUtils.dateToMillis(AppUtils.getToday()) + 86400000L;
            // Spans seven full days ending at the end of today: 7 × 86,400,000 = 604,800,000 ms
            // before toMillis.
            fromMillis = toMillis - (86400000L * 7L);

            endDate = AppUtils.getTodayNumber();
            // getDateBefore with 7 gives the start date number that matches the seven-day
            // millisecond window.
            startDate = AppUtils.getDateBefore(AppUtils.getToday(), 7);

            applyTabFilter(2, tabView.getSelectedId());
            periodType = 3;
        }

        /**
         * Same pattern as the last week, with 30 days and selector item 1.
         */
        void showLastMonthPeriod() {
            if (pendingTask != null)
                pendingTask.cancel();
            if (periodType == 4) return;

            lytReportContainer.removeAllViews();
            dateLayout.setVisibility(View.GONE);

            // end of today, and thirty days before it
            toMillis = AppUtils.dateToMillis(AppUtils.getToday()) + 86400000L;
            // The L suffixes keep this in long arithmetic. 30 × 86,400,000 = 2,592,000,000, which
            // is larger than the int maximum of 2,147,483,647.
            fromMillis = toMillis - (86400000L * 30L);

            endDate = AppUtils.getTodayNumber();
            startDate = AppUtils.getDateBefore(AppUtils.getToday(), 30);

            applyTabFilter(1, tabView.getSelectedId());
            periodType = 4;
        }

        /**
         * All time sets every bound to zero, so every builder skips its date filters.
         */
        void showAllPeriods() {
            if (pendingTask != null)
                pendingTask.cancel();
            if (periodType == 1) return;

            lytReportContainer.removeAllViews();
            dateLayout.setVisibility(View.GONE);

            // periodType is set before applyTabFilter here, unlike the other presets;
            // applyTabFilter does not read it.
            fromMillis = 0L;
            toMillis = 0L;

            startDate = 0;
            endDate = 0;

            periodType = 1;
            applyTabFilter(4, tabView.getSelectedId());
        }

        /**
         * Shows the date fields and zeroes all bounds. Any dates already typed remain in the
         * fields and are parsed again by runReportForDates.
         */
        void showCustomPeriod() {
            if (pendingTask != null)
                pendingTask.cancel();

            lytReportContainer.removeAllViews();
            dateLayout.setVisibility(View.VISIBLE);

            fromMillis = 0L;
            toMillis = 0L;

            startDate = 0;
            endDate = 0;

            periodType = 5;
            progressBar.setVisibility(View.INVISIBLE);

            lytReportContainer.setVisibility(View.VISIBLE);
            // If the fields are too short, this only clears the container. The bounds stay zero
            // and applyTabFilter is not reached.
            runReportForDates();
        }

        /**
         * Used only until the first applyTabFilter call, which replaces this listener on
         * btnCalculate.
         */
        private void onCalculateClicked(View v) {
            applyTabFilter(myCustomSelector.getCurrentSelectedItem(), tabView.getSelectedId());
        }

        /**
         * The object returned by b.s is shown with the fragment manager, starting from the
         * calendar's Persian year, month and day.
         */
        private void onToDateClicked(View v) {
            b.s(
                    this,
                    calendar.getPersianYear(),
                    calendar.getPersianMonth(),
                    calendar.getPersianDay()).show(getFragmentManager(),
                    "Datepickerdialog");
            // Recording the target after showing is enough, because callback c reads
            // dateTargetView only when it is called.
            dateTargetView = toDateView;
        }

        /**
         * All six tab handlers make this same call with the tab id they receive.
         */
        private void onBenefitTabSelected(View v, int id) {
            applyTabFilter(myCustomSelector.getCurrentSelectedItem(), id);
        }

        private void onFinancialTabSelected(View v, int id) {
            applyTabFilter(myCustomSelector.getCurrentSelectedItem(), id);
        }

        private void onStoreTabSelected(View v, int id) {
            applyTabFilter(myCustomSelector.getCurrentSelectedItem(), id);
        }

        private void onSellerTabSelected(View v, int id) {
            applyTabFilter(myCustomSelector.getCurrentSelectedItem(), id);
        }

        private void onCustomerTabSelected(View v, int id) {
            applyTabFilter(myCustomSelector.getCurrentSelectedItem(), id);
        }

        private void onFromDateClicked(View v) {
            b.s(
                    this,
                    calendar.getPersianYear(),
                    calendar.getPersianMonth(),
                    calendar.getPersianDay()).show(getFragmentManager(),
                    "Datepickerdialog");
            dateTargetView = fromDateView;
        }

        private void onAllTabSelected(View v, int id) {
            applyTabFilter(myCustomSelector.getCurrentSelectedItem(), id);
        }

        /**
         * Removes the chip and its id, and clears the result computed with it.
         */
        private void removeProductChip(MyCustomFlexView flex, View view, long id, View myView) {
            flex.removeItem(view);
            // Long.valueOf makes this call remove(Object). A plain long would widen to... no,
            // would resolve to remove(int index) only for an int, so boxing guarantees removal by
            // value.
            selectedProductIds.remove(Long.valueOf(id));
            lytReportContainer.removeAllViews();

        }

        private void removeCustomerChip(MyCustomFlexView flex, View view, long id, View myView) {
            flex.removeItem(view);
            selectedCustomerIds.remove(Long.valueOf(id));
            lytReportContainer.removeAllViews();

        }

        /**
         * Picks the behaviour by identity: productsFlex gets product chips, customersFlex gets
         * customer chips, and any other flex gets nothing. Tapping a chip opens its view screen;
         * tapping its txtIcon removes it.
         */
        void addChipToFlex(MyCustomFlexView flex, long accId) {
            final long addId = accId;
            final MyCustomFlexView customFlex = flex;

            // Chip text comes from the product or customer name for the id.
            if (flex == productsFlex) {
                View view = ChequeUtils.createChipView(this,
                        ProductUtils.getName(addId));

                view.setOnClickListener(v -> openProductView(addId, v));
                flex.addItem(view);

                // Removal uses the captured chip view and id, so each chip removes only itself.
                view.findViewById(R.id.txtIcon).setOnClickListener(
                        v -> removeProductChip(customFlex, view, addId, v));

                AppUtils.applyFont((ViewGroup) view);

            } else if (flex == customersFlex) {
                View view = ChequeUtils.createChipView(this,
                        CustomerUtils.getName(addId));
                view.setOnClickListener(v -> openCustomerView(addId, v));

                flex.addItem(view);

                view.findViewById(R.id.txtIcon).setOnClickListener(
                        v -> removeCustomerChip(customFlex, view, addId, v));

                AppUtils.applyFont((ViewGroup) view);
            }

        }

        /**
         * Opens the product screen with the id under "product_id".
         */
        private void openProductView(long id, View v) {
            Intent intentProduct = new Intent(this, ActivityViewProduct.class);
            intentProduct.putExtra("product_id", id);
            startActivity(intentProduct);
        }

        /**
         * Opens the customer screen with the id under "customer_id".
         */
        private void openCustomerView(long id, View v) {
            Intent intentCustomer = new Intent(this, ActivityViewCustomer.class);
            intentCustomer.putExtra("customer_id", id);
            startActivity(intentCustomer);

        }

        /**
         * Checking "all customers" hides the chips, and unchecking shows them. The old result is
         * cleared and the calculate button shown so the user can recompute with the new scope.
         */
        private void toggleCustomersVisibility(CompoundButton button, boolean c) {
            if (c)
                customersFlex.setVisibility(View.GONE);
            else
                customersFlex.setVisibility(View.VISIBLE);

            // The button still holds the listener from the last applyTabFilter call; the builders
            // read the checkbox when they run.
            btnCalculate.setVisibility(View.VISIBLE);
            lytReportContainer.removeAllViews();

        }

        /**
         * Same as toggleCustomersVisibility, for products.
         */
        private void toggleProductsVisibility(CompoundButton button, boolean c) {
            if (c)
                productsFlex.setVisibility(View.GONE);
            else
                productsFlex.setVisibility(View.VISIBLE);

            btnCalculate.setVisibility(View.VISIBLE);
            lytReportContainer.removeAllViews();
        }

        /**
         * Its click listener is replaced on every applyTabFilter call.
         */
        Button btnCalculate;
        /**
         * The task started last; period, tab and recalculation paths cancel it before starting
         * anew.
         */
        BackgroundTask pendingTask;
        /**
         * dateTargetView points at fromDateView or toDateView, depending on which row was tapped
         * last.
         */
        TextView fromDateView, toDateView, dateTargetView;
        ProgressBar progressBar;
        LinearLayout dateLayout;
        PersianCalendar calendar;
        SwipeRefreshLayout swipeRefresh;

        LinearLayout lytReportContainer;
        /**
         * Discount total of the last customers section, reset each time that section is built.
         */
        double totalOffs;
        MyCustomSelector myCustomSelector;
        MyCustomTabView tabView;

        /**
         * Turns horizontal swipes into period changes. A quick swipe wider than a quarter of the
         * screen and shorter vertically than a fifth of it steps the selector: rightward to the
         * previous item, leftward to the next one. A leftward swipe on the last item opens the
         * drawer instead. On the custom item, rightward drags are consumed before the children see
         * them.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Cleared on every event; it is set true only after a swipe opens the drawer.
            touchHandled = false;

            // on the custom period page a drag to the right is swallowed
            if (myCustomSelector.getCurrentSelectedItem() == 0) {
                // On item 0, a move to the right of the touch start returns before super and
                // before the swipe code. swipeDeltaX therefore never records a rightward move
                // there, and no swipe can step below item 0.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        float deltaX1 = event.getX() - touchStartX;
                        if (deltaX1 > 0) {
                            return true;
                        }
                        break;
                }
            }

            // The children receive the event here, but super's result is ignored; this method
            // decides the return value itself.
            super.dispatchTouchEvent(event);
            // While the right-hand drawer is open, the selector is not changed by swipes.
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT))
                return false;

            if (touchHandled)
                return true;

            // Integer division on the pixel sizes. Example: 1080 × 2340 pixels gives a horizontal
            // threshold of 270 and a vertical limit of 468.
            final float MAX_SWIPE_DISTANCE_X = screenWidth / 4; // فاصله افقی ضروری برای سوییپ
            final float MAX_SWIPE_DISTANCE_Y = screenHeight / 5; // حداکثر فاصله عمودی برای جلوگیری از سوییپ عمودی
            final int MAX_SWIPE_DURATION = 1000; // حداکثر زمان سوییپ (میلی‌ثانیه)

            switch (event.getAction()) {
                // Starting values are recorded without consuming the event.
                case MotionEvent.ACTION_DOWN:
                    // ذخیره مختصات و زمان شروع لمس
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    touchActive = true;
                    swipeDeltaX = 0;
                    swipeDeltaY = 0;
                    touchStartTime = System.currentTimeMillis();
                    return false;

                case MotionEvent.ACTION_MOVE:
                    // محاسبه تغییرات حرکت در حال انجام
                    if (touchActive) {
                        swipeDeltaX = event.getX() - touchStartX;
                        swipeDeltaY = event.getY() - touchStartY;
                    } else {
                        swipeDeltaX = 0;
                        swipeDeltaY = 0;
                    }
                    return false;

                // A release with more than one pointer is ignored, and touchActive stays set.
                case MotionEvent.ACTION_UP:
                    if (event.getPointerCount() > 1)
                        return false;

                    touchActive = false;

                    // بازنشانی دقیق مختصات
                    touchStartX = 0;
                    touchStartY = 0;

                    // بررسی زمان لمس
                    long touchDuration = System.currentTimeMillis() - touchStartTime;
                    // The gesture is a swipe only if it lasted under 1000 ms, moved vertically no
                    // more than the vertical limit, and moved horizontally more than the
                    // horizontal threshold.
                    if (touchDuration < MAX_SWIPE_DURATION) {
                        // بررسی فاصله عمودی
                        if (Math.abs(swipeDeltaY) > MAX_SWIPE_DISTANCE_Y) {
                            return false;
                        }

                        // بررسی فاصله افقی
                        if (Math.abs(swipeDeltaX) > MAX_SWIPE_DISTANCE_X) {
                            // A rightward swipe selects the item before the current one.
                            if (swipeDeltaX > 0) {
                                // سوییپ به سمت راست: گزارش قبلی
                                myCustomSelector.setSelection(myCustomSelector.getCurrentSelectedItem() - 1);

                            } else if (swipeDeltaX < 0) {

                                // Item 4 is the last item, so a leftward swipe there opens the
                                // drawer and marks the touch as handled.
                                if (myCustomSelector.getCurrentSelectedItem() == 4) {
                                    touchHandled = true;
                                    openDrawer(false);
                                    return true;
                                }
                                // The selection change triggers that item's handler, which
                                // recomputes the period.
                                myCustomSelector.setSelection(myCustomSelector.getCurrentSelectedItem() + 1);

                            }
                        } else {
                            return false;
                        }

                        // بازنشانی مقدار حرکت افقی
                        swipeDeltaX = 0;

                        // Returning true consumes only the release of a recognized swipe.
                        return true;
                    }

                    return false;
            }

            return false;
        }

        /**
         * Blocks marketers without report access, then finds the views and sets the start state:
         * no date row, no progress bar, and both "all" checkboxes hidden. It adds the five
         * selector items and six tabs in the index order the rest of the screen relies on, and
         * wires the date rows, checkboxes and calculate button.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // lytInfo is hidden on this screen.
            findViewById(R.id.lytInfo).setVisibility(View.GONE);

            // Sends a marketer without report access back to a list screen chosen from
            // G.lastActivity, shows a toast and finishes before any views are set up. onResume
            // repeats the same check.
            if (UserSession.isMarketer() && MarketerPermissions.getPermission(MarketerPermissions.REPORTS) == MarketerPermissions.NO_ACCESS) {
                if (G.lastActivity instanceof ActivityListProduct)
                    startActivity(new Intent(this, ActivityListProduct.class));
                else if (G.lastActivity instanceof ActivitySellerList)
                    startActivity(new Intent(this, ActivitySellerList.class));
                else
                    startActivity(new Intent(this, ActivityCustomerList.class));

                AppUtils.showToast(R.string.no_permission);
                finish();
                return;
            }

            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            dateLayout = (LinearLayout) findViewById(R.id.lytDate);
            lytReportContainer = (LinearLayout) findViewById(R.id.lytAll2);

            tabView = (MyCustomTabView) findViewById(R.id.tabView);
            myCustomSelector = (MyCustomSelector) findViewById(R.id.my_custom_seletor);
            TextView title = (TextView) findViewById(R.id.txtTitle);

            title.setText(R.string.reports);

            calendar = new PersianCalendar();

            // A fresh empty list means nothing is exported on the first onResume.
            exportRows = new ArrayList<>();

            dateLayout.setVisibility(View.GONE);
            findViewById(R.id.fab).setVisibility(View.GONE);
            // Setup SwipeRefreshLayout
            swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
            // Pull-to-refresh is switched off on this screen.
            swipeRefresh.setEnabled(false);

            btnCalculate = (Button) findViewById(R.id.btnCalculate);
            customersFlex = (MyCustomFlexView) findViewById(R.id.flexCustomers);
            productsFlex = (MyCustomFlexView) findViewById(R.id.flexProducts);
            customersCheck = (CheckBox) findViewById(R.id.chkCustomers);
            productsCheck = (CheckBox) findViewById(R.id.chkProducts);

            progressBar.setVisibility(View.INVISIBLE);

            customersCheck.setVisibility(View.GONE);
            productsCheck.setVisibility(View.GONE);

            // The listeners are attached before the checkboxes are ever shown, so applyTabFilter's
            // setChecked calls reach them.
            customersCheck.setOnCheckedChangeListener((button, c) -> toggleCustomersVisibility(button, c));

            productsCheck.setOnCheckedChangeListener((button, c) -> toggleProductsVisibility(button, c));

            btnCalculate.setVisibility(View.VISIBLE);
            // A temporary listener that the first applyTabFilter call replaces.
            btnCalculate.setOnClickListener(v -> onCalculateClicked(v));

            // Both lists are created fresh here, before any picker or chip can use them.
            selectedProductIds = new ArrayList<>();
            selectedCustomerIds = new ArrayList<>();

            // --- screen size for swipe detection ---

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // Screen pixels are read once; a size change is not picked up later.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
            screenHeight = displayMetrics.heightPixels;

            // --- seletor ---
            myCustomSelector.setVisibility(View.VISIBLE);

            tabView.setVisibility(View.VISIBLE);

            // --- selector items ---
            myCustomSelector
                    .addItem(getString(R.string.period))
                    .setOnSelectListener(this::showCustomPeriod);
            // Selector items are indexed in the order they are added: the period item above is 0,
            // then last month 1, last week 2, today 3, and all time 4. The literal indices used in
            // applyTabFilter calls and openChart depend on this order.
            myCustomSelector
                    .addItem(getString(R.string.last_mouth))
                    .setOnSelectListener(this::showLastMonthPeriod);
            myCustomSelector
                    .addItem(getString(R.string.last_week))
                    .setOnSelectListener(this::showLastWeekPeriod);
            myCustomSelector
                    .addItem(getString(R.string.today))
                    .setOnSelectListener(this::showTodayPeriod);
            myCustomSelector
                    .addItem(getString(R.string.from_first_to_end))
                    .setOnSelectListener(this::showAllPeriods);
            // --- Fields ---
            fromDateRow = findViewById(R.id.from);
            // Each date row contains an edt text field and a txtDesc label.
            fromDateView = (TextView) fromDateRow.findViewById(R.id.edt);

            if (ThemeHelper.isDarkTheme())
                fromDateRow.findViewById(R.id.txtDesc).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.invoiceMorInfoBg));

            // The text is not selectable, so tapping goes to the row's click listener, which opens
            // the picker.
            fromDateView.setTextIsSelectable(false);

            ((TextView) fromDateRow.findViewById(R.id.txtDesc)).setText(getString(R.string.from_date));

            // Each row records its own field as the target when tapped.
            fromDateRow.setOnClickListener(v -> onFromDateClicked(v));

            toDateRow = findViewById(R.id.to);

            if (ThemeHelper.isDarkTheme())
                toDateRow.findViewById(R.id.txtDesc).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.invoiceMorInfoBg));

            toDateView = (TextView) toDateRow.findViewById(R.id.edt);
            toDateView.setTextIsSelectable(false);

            ((TextView) toDateRow.findViewById(R.id.txtDesc)).setText(getString(R.string.to_date));

            toDateRow.setOnClickListener(v -> onToDateClicked(v));

            // Tab ids 1 to 6 are the values every builder and add*IfSelected test. Each listener
            // makes the same applyTabFilter call with the id it receives.
            tabView.addTab(1, getString(R.string.customer));
            tabView.setOnTabClickListener((v, id) -> onCustomerTabSelected(v, id));
            tabView.addTab(2, getString(R.string.seller));
            tabView.setOnTabClickListener((v, id) -> onSellerTabSelected(v, id));
            tabView.addTab(3, getString(R.string.store));
            tabView.setOnTabClickListener((v, id) -> onStoreTabSelected(v, id));
            tabView.addTab(4, getString(R.string.finantial));
            tabView.setOnTabClickListener((v, id) -> onFinancialTabSelected(v, id));
            tabView.addTab(5, getString(R.string.benefit));
            tabView.setOnTabClickListener((v, id) -> onBenefitTabSelected(v, id));

            tabView.addTab(6, getString(R.string.all));
            tabView.setOnTabClickListener((v, id) -> onAllTabSelected(v, id));

            if (ThemeHelper.isDarkTheme()) {
                productsFlex.findViewById(R.id.txtDesc).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
                customersFlex.findViewById(R.id.txtDesc).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
                findViewById(R.id.lytBenefit).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.invoiceMorInfoBg));
            } else {
                customersFlex.findViewById(R.id.txtDesc).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.bgLight));
                productsFlex.findViewById(R.id.txtDesc).setBackgroundColor(
                        ContextCompat.getColor(this, R.color.bgLight));
            }
            // Both flexes are set up after their label colors are chosen.
            productsFlex.setup();
            customersFlex.setup();

            AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
        }

        /**
         * On the first gain of focus, this applies the selector's last item and tab 1, then
         * prepares that report. The calculate button must still be clicked to run it.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            // initialized is set first, so a later loss and regain of focus does not reset the tab
            // or period.
            if (!initialized && hasFocus) {
                initialized = true;

                // The period is taken from the selector as it stands after this call.
                myCustomSelector.setSelectionLast(false);
                tabView.setSelecte(1);
                applyTabFilter(myCustomSelector.getCurrentSelectedItem(), 1);
            }

        }

        /**
         * Rechecks the marketer permission, then exports any rows that another screen left in
         * exportRows. Excel goes through ExcelExporter, and PDF through PdfExporter with a result
         * dialog or an error toast.
         */
        @Override
        protected void onResume() {
            super.onResume();

            // Same permission check as onCreate, so access removed while the screen was in the
            // background also closes it.
            if (UserSession.isMarketer() && MarketerPermissions.getPermission(MarketerPermissions.REPORTS) == MarketerPermissions.NO_ACCESS) {
                if (G.lastActivity instanceof ActivityListProduct)
                    startActivity(new Intent(this, ActivityListProduct.class));
                else if (G.lastActivity instanceof ActivitySellerList)
                    startActivity(new Intent(this, ActivitySellerList.class));
                else
                    startActivity(new Intent(this, ActivityCustomerList.class));

                AppUtils.showToast(R.string.no_permission);
                finish();
                return;
            }

            // A null or empty list means there is nothing to export.
            if (exportRows != null && exportRows.size() > 0) {
                // exportAsPdf holds the choice made by the last export tap.
                if (!exportAsPdf) {
                    if (exportFileName == null || exportFileName.length() < 1)
                        exportFileName = "excel_" + AppUtils.getTimestamp() + ".xls";
                    else
                        exportFileName = exportFileName + "_" + AppUtils.getTimestamp() + ".xls";

                    ExcelExporter.export(this, exportRows, exportFileName, null);
                } else {
                    // The PDF path ignores any stored name and builds "pdf_" plus a timestamp
                    // under G.appFolder.
                    exportFileName = G.appFolder + "pdf_" + AppUtils.getTimestamp() + ".pdf";
                    PdfExporter pdfExporter = PdfExporter.getInstance();

                    // The row title chosen in onRowExportClicked becomes the PDF title. On success
                    // the file dialog opens; errors are shown as a toast through runOnUiThread.
                    pdfExporter.export(this, exportRows, exportFileName, "" + reportTitle, true, new PdfExporter.Listener() {

                        @Override
                        public void onSuccess(File pdfFile) {
                            DialogUtils.showFileDialog(ActivityReport.this, exportFileName);
                        }

                        @Override
                        public void onError(Exception e) {
                            // The error text is the exception's toString, shown as a long toast.
                            runOnUiThread(() -> Toast.makeText(ActivityReport.this,
                                    e.toString(), Toast.LENGTH_LONG).show());
                        }
                    });
                }
                // The list is cleared right after the export is started, so returning to this
                // screen does not export the same rows again.
                exportRows = null;
            }
        }
    }
