/*
 * Shows a ledger screen. onCreate reads the subject ids and the period from the intent. loadReport
 * then runs on a worker thread, where Helper fills the shared row lists, and finishes on the UI
 * thread by refreshing the adapter and the summary line. The adapter draws only filteredRows,
 * while rows and backupRows hold the full set and a saved copy for Helper. One precedence of
 * subject (person or temporary name first) picks the loader, the summary text and each row's
 * balance column, though the summary and balance check the fund account before the product.
 * Tapping a row opens its record's sheet by type, passing the row position.
 */
package ir.zallemex.supermarket.report.report_product_person;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.util.ArrayList;

import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.back_from_buy_sale.ActivityViewBackFromBuySell;
import ir.zallemex.supermarket.cheque.ActivityViewCheque;
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit;
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal;
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell;
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive;
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut;
import kotlin.jvm.internal.Ref;
import tools.PriceFormatter;
import tools.activity.ActivityRoot;

/**
 * Ledger of one subject, chosen by the extra it is started with: a person ("person_id", or a
 * temporary buyer by "name"), a product or one of its SKUs ("product_id", "sku_id"), a store
 * ("store_id"), a fund or bank account ("fund_acc_id") or a service ("service_id"). The rows are
 * built by Helper on a background thread; "startDate"/"endDate" (time values as
 * AppUtils.parseTimeToLong gives them) limit the ledger to a period, and "fromDateText" is the
 * date shown on the opening-balance row.
 */
public class ActivityReport extends ActivityRoot {

    /**
     * One ledger line. The amounts used depend on the type: buy/sell/pay/receive for persons,
     * count/subCount for products, price for funds, stores and services. The balances are the
     * running balances that Helper computes.
     */
    public static class ReportRow {
        /**
         * Record id; 0 means the row has no record behind it, and openRow then does nothing.
         */
        private long id;
        private String dateTime = "";
        private double price;
        private String info = "";
        /**
         * Date and time as numbers, kept apart from the display text in dateTime.
         */
        private long dateValue;
        private long timeValue;
        /**
         * One of the activity's type constants (1 to 15); it picks the label, which amount field
         * is shown and which record sheet opens.
         */
        private int type;
        private double count;
        private double subCount;
        private String groupName = "";
        private String subGroupName = "";
        private String productName = "";
        /**
         * Running balance read for fund ledgers, in balanceText and in the summary when fundAccId
         * is set.
         */
        private double balance;
        private double buyAmount;
        private double sellAmount;
        private double payAmount;
        private double receiveAmount;
        private double remainAmount;
        /**
         * Running balance of a person's account, read for person and temporary-buyer ledgers.
         */
        private double personBalance;
        private long personId;
        private boolean sub;
        private String note = "";
        /**
         * Running stock in whole and sub units, read for product and SKU ledgers.
         */
        private double countBalance;
        private double subCountBalance;
        /**
         * Both start at 0L rather than null, so unboxing the getter's result does not fail on a
         * row whose key was never set.
         */
        private Long key = 0L;
        private Long tieBreak = 0L;

        public long getId() { return id; }
        public void setId(long id) { this.id = id; }
        public String getDateTime() { return dateTime; }
        /**
         * Each String setter turns null into "", so together with the field defaults the String
         * getters never return null and the adapter's length checks need no null test.
         */
        public void setDateTime(String dateTime) { this.dateTime = dateTime == null ? "" : dateTime; }
        public double getPrice() { return price; }
        public void setPrice(double price) { this.price = price; }
        public String getInfo() { return info; }
        public void setInfo(String info) { this.info = info == null ? "" : info; }
        public long getDateValue() { return dateValue; }
        public void setDateValue(long dateValue) { this.dateValue = dateValue; }
        public long getTimeValue() { return timeValue; }
        public void setTimeValue(long timeValue) { this.timeValue = timeValue; }
        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        public double getCount() { return count; }
        public void setCount(double count) { this.count = count; }
        public double getSubCount() { return subCount; }
        public void setSubCount(double subCount) { this.subCount = subCount; }
        public String getGroupName() { return groupName; }
        public void setGroupName(String groupName) { this.groupName = groupName == null ? "" : groupName; }
        public String getSubGroupName() { return subGroupName; }
        public void setSubGroupName(String subGroupName) { this.subGroupName = subGroupName == null ? "" : subGroupName; }
        public String getProductName() { return productName; }
        public void setProductName(String productName) { this.productName = productName == null ? "" : productName; }
        public double getBalance() { return balance; }
        public void setBalance(double balance) { this.balance = balance; }
        public double getBuyAmount() { return buyAmount; }
        public void setBuyAmount(double buyAmount) { this.buyAmount = buyAmount; }
        public double getSellAmount() { return sellAmount; }
        public void setSellAmount(double sellAmount) { this.sellAmount = sellAmount; }
        public double getPayAmount() { return payAmount; }
        public void setPayAmount(double payAmount) { this.payAmount = payAmount; }
        public double getReceiveAmount() { return receiveAmount; }
        public void setReceiveAmount(double receiveAmount) { this.receiveAmount = receiveAmount; }
        public double getRemainAmount() { return remainAmount; }
        public void setRemainAmount(double remainAmount) { this.remainAmount = remainAmount; }
        public double getPersonBalance() { return personBalance; }
        public void setPersonBalance(double personBalance) { this.personBalance = personBalance; }
        public long getPersonId() { return personId; }
        public void setPersonId(long personId) { this.personId = personId; }
        public boolean isSub() { return sub; }
        public void setSub(boolean sub) { this.sub = sub; }
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note == null ? "" : note; }
        public double getCountBalance() { return countBalance; }
        public void setCountBalance(double countBalance) { this.countBalance = countBalance; }
        public double getSubCountBalance() { return subCountBalance; }
        public void setSubCountBalance(double subCountBalance) { this.subCountBalance = subCountBalance; }
        /** Sort key of RowKeyComparator: the time value of the row. */
        public Long getKey() { return key; }
        public void setKey(Long key) { this.key = key; }
        /** Second key of TieBreakComparator: the record id. */
        public Long getTieBreak() { return tieBreak; }
        public void setTieBreak(Long tieBreak) { this.tieBreak = tieBreak; }
    }

    /** Holds the text of today's date (used for a balance row before its label is set). */
    public static class CurrentDate {
        private final String text;

        CurrentDate(String text) { this.text = text; }

        public String getString() { return text; }
    }

    // row types
    private final int typeInput = 1;
    private final int typeOutput = 2;
    private final int typeDeposit = 3;
    private final int typeWithdrawal = 4;
    /**
     * typeFundBalance, typePersonBalance and typeProductBalance are balance rows: typeLabel gives
     * them the balance label, amountText leaves their amount empty and openRow opens no sheet for
     * them.
     */
    private final int typeFundBalance = 5;
    private final int typeBuy = 6;
    private final int typeSell = 7;
    private final int typePay = 8;
    private final int typeReceive = 9;
    private final int typeChequePay = 10;
    private final int typeChequeReceive = 11;
    private final int typeBackBuy = 12;
    private final int typeBackSell = 13;
    private final int typePersonBalance = 14;
    private final int typeProductBalance = 15;

    /**
     * Every row Helper loaded for the subject; the adapter never reads it directly.
     */
    private final ArrayList<ReportRow> rows = new ArrayList<>();
    /**
     * Rows shown on screen and used by the summary; adapter positions are indexes into this list.
     */
    private final ArrayList<ReportRow> filteredRows = new ArrayList<>();
    /**
     * Not final, since setBackupRows replaces it with a fresh copy.
     */
    private ArrayList<ReportRow> backupRows = new ArrayList<>();
    /**
     * One row instance kept for the activity's whole life and handed to Helper by getSumRow.
     */
    private final ReportRow sumRow = new ReportRow();
    private final ReportAdapter adapter = new ReportAdapter();

    /**
     * Subject ids from the intent; 0 means not given.
     */
    private long personId;
    private long productId;
    private long skuId;
    private long storeId;
    private long fundAccId;
    private long serviceId;
    /**
     * Name of a temporary buyer, kept only when no person id was given; it selects the person
     * ledger only when longer than one character.
     */
    private String tempName = "";
    private long fromDate;
    private long toDate;
    private String fromDateText = "";
    /**
     * Written from the worker thread through setLoading; the spinner change itself is posted to
     * the UI thread.
     */
    private boolean loading;
    private boolean reportReady;

    private TextView txtSummary;
    private TextView txtNoItem;
    private SwipeRefreshLayout swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_product_person);

        // getLongExtra returns 0 for a missing extra, which the > 0 checks treat as no subject.
        personId = getIntent().getLongExtra("person_id", 0);
        productId = getIntent().getLongExtra("product_id", 0);
        skuId = getIntent().getLongExtra("sku_id", 0);
        storeId = getIntent().getLongExtra("store_id", 0);
        fundAccId = getIntent().getLongExtra("fund_acc_id", 0);
        serviceId = getIntent().getLongExtra("service_id", 0);
        String name = getIntent().getStringExtra("name");
        // A person id wins over a name: with person_id 7 and a name given, tempName stays empty.
        tempName = personId > 0 || name == null ? "" : name;
        // Both default to 0 when absent; Helper reads them through getFromDate and getToDate.
        fromDate = getIntent().getLongExtra("startDate", 0);
        toDate = getIntent().getLongExtra("endDate", 0);
        String dateText = getIntent().getStringExtra("fromDateText");
        fromDateText = dateText == null ? "" : dateText;

        updateTitle(getString(R.string.report));
        txtSummary = findViewById(R.id.txtSummary);
        txtNoItem = findViewById(R.id.txtNoItem);
        swipe = findViewById(R.id.swipe);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // Pull-to-refresh reruns the whole load, so Helper refills the lists from scratch.
        swipe.setOnRefreshListener(this::loadReport);

        loadReport();
    }

    /**
     * Runs the loader of the subject on a background thread. A person's totals are brought up to
     * date first, with a message when they changed.
     */
    public void loadReport() {
        // The ready flag is cleared before the worker starts, so any reader of isReportReady
        // during the load sees false.
        setLoading(true);
        setReportReady(false);
        // Helper's loaders run on this worker thread, so any view change they make has to go
        // through runOnUiThread, as setLoading does.
        new Thread(() -> {
            // Only a saved person (id > 0) gets the totals update; a temporary buyer skips it.
            if (personId > 0) {
                Ref.BooleanRef haveChanges = new Ref.BooleanRef();
                new ReadReportUpdateAction(haveChanges, this).invoke();
                // The notify step is posted after the update has been invoked on this thread, and
                // it reads the same flag holder.
                runOnUiThread(() -> new ReadReportNotifyAction(haveChanges, this).invoke());
            }
            // The first matching subject wins, in this order; with no subject set no loader runs,
            // and the screen shows the empty message.
            if (personId > 0 || tempName.length() > 1) {
                Helper.INSTANCE.loadPersonReport(this);
            } else if (productId > 0 || skuId > 0) {
                Helper.INSTANCE.loadProductReport(this);
            } else if (storeId > 0) {
                Helper.INSTANCE.loadStoreReport(this);
            } else if (fundAccId > 0) {
                Helper.INSTANCE.loadFundAccReport(this);
            } else if (serviceId > 0) {
                Helper.INSTANCE.loadServiceReport(this);
            }
            // Posted once the loader returns, so the adapter is told of new rows only after Helper
            // has filled them.
            runOnUiThread(() -> {
                setLoading(false);
                adapter.notifyDataSetChanged();
                showSummary();
            });
        }).start();
    }

    private void showSummary() {
        // The empty text and the summary line exclude each other: with no rows, only txtNoItem is
        // visible.
        txtNoItem.setVisibility(filteredRows.isEmpty() ? View.VISIBLE : View.GONE);
        if (filteredRows.isEmpty()) {
            txtSummary.setVisibility(View.GONE);
            return;
        }
        // The last shown row carries the closing running balance, so its balance fields make the
        // summary.
        ReportRow last = filteredRows.get(filteredRows.size() - 1);
        String text;
        // Checks fund before product, unlike loadReport; the order decides only when more than one
        // id is set.
        if (personId > 0 || tempName.length() > 1) {
            text = getString(R.string.balance) + " : " + PriceFormatter.INSTANCE.format(last.getPersonBalance());
        } else if (fundAccId > 0) {
            text = getString(R.string.balance) + " : " + PriceFormatter.INSTANCE.format(last.getBalance());
        } else if (productId > 0 || skuId > 0) {
            text = getString(R.string.inventory) + " : " + PriceFormatter.INSTANCE.format(last.getCountBalance())
                    + " " + last.getGroupName();
            // The sub-unit part is added only when non-zero: a count balance of 12 with a sub
            // balance of 0 shows only 12 and the group name, while a sub balance of 5 adds " | 5"
            // and the sub-group name.
            if (last.getSubCountBalance() != 0.0)
                text += " | " + PriceFormatter.INSTANCE.format(last.getSubCountBalance()) + " " + last.getSubGroupName();
        } else {
            // Stores and services have no single running balance here, so the summary is the
            // number of shown rows.
            text = getString(R.string.count) + " : " + filteredRows.size();
        }
        txtSummary.setVisibility(View.VISIBLE);
        txtSummary.setText(text);
    }

    // ----- what Helper reads and writes -----

    public ArrayList<ReportRow> getRows() { return rows; }

    public ArrayList<ReportRow> getFilteredRows() { return filteredRows; }

    public ArrayList<ReportRow> getBackupRows() { return backupRows; }

    /** Keeps a copy, so later changes to the row list leave the backup as it was. */
    public void setBackupRows(ArrayList<ReportRow> list) { backupRows = new ArrayList<>(list); }

    public ReportAdapter getAdapter() { return adapter; }

    /**
     * The posted lambda reads this.loading when it runs, not the value passed, so after two quick
     * calls the spinner settles on the latest value.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        runOnUiThread(() -> swipe.setRefreshing(this.loading));
    }

    public boolean isLoading() { return loading; }

    public void setReportReady(boolean reportReady) { this.reportReady = reportReady; }

    public boolean isReportReady() { return reportReady; }

    public long getFromDate() { return fromDate; }

    public long getToDate() { return toDate; }

    public String getFromDateText() { return fromDateText; }

    public ReportRow getSumRow() { return sumRow; }

    /**
     * A new PersianCalendar on each call, so the date is the day of the call, not of onCreate.
     */
    public CurrentDate getCurrentDate() { return new CurrentDate(new PersianCalendar().getPersianShortDate()); }

    public String getTempName() { return tempName; }

    public long getPersonId() { return personId; }

    public long getProductId() { return productId; }

    public long getSkuId() { return skuId; }

    public long getStoreId() { return storeId; }

    public long getFundAccId() { return fundAccId; }

    public long getServiceId() { return serviceId; }

    public int getTypeInput() { return typeInput; }
    public int getTypeOutput() { return typeOutput; }
    public int getTypeDeposit() { return typeDeposit; }
    public int getTypeWithdrawal() { return typeWithdrawal; }
    public int getTypeFundBalance() { return typeFundBalance; }
    public int getTypeBuy() { return typeBuy; }
    public int getTypeSell() { return typeSell; }
    public int getTypePay() { return typePay; }
    public int getTypeReceive() { return typeReceive; }
    public int getTypeChequePay() { return typeChequePay; }
    public int getTypeChequeReceive() { return typeChequeReceive; }
    public int getTypeBackBuy() { return typeBackBuy; }
    public int getTypeBackSell() { return typeBackSell; }
    public int getTypePersonBalance() { return typePersonBalance; }
    public int getTypeProductBalance() { return typeProductBalance; }

    // ----- the same lists under the names the record screens use when they delete a row -----

    public ArrayList<ReportRow> getAllItems() { return rows; }
    /**
     * All of these return the same two live lists, not copies, so a removal through any of them
     * changes what the adapter draws.
     */
    public ArrayList<ReportRow> getShownItems() { return filteredRows; }
    public ArrayList<ReportRow> getItems() { return filteredRows; }
    public ArrayList<ReportRow> getAllRecords() { return rows; }
    public ArrayList<ReportRow> getShownRecords() { return filteredRows; }
    public ArrayList<ReportRow> getRecords() { return rows; }
    public ArrayList<ReportRow> getFilteredRecords() { return filteredRows; }
    public ArrayList<ReportRow> getList() { return rows; }
    public ArrayList<ReportRow> getPInfoList() { return filteredRows; }
    public ReportAdapter getRecordsAdapter() { return adapter; }
    public ReportAdapter getItemsAdapter() { return adapter; }

    // ----- rows -----

    private String typeLabel(ReportRow row) {
        int type = row.getType();
        if (type == typeInput) return getString(R.string.input);
        if (type == typeOutput) return getString(R.string.output);
        if (type == typeDeposit) return getString(R.string.deposit);
        if (type == typeWithdrawal) return getString(R.string.withdrawal);
        if (type == typeBuy) return getString(R.string.buy);
        if (type == typeSell) return getString(R.string.sell);
        if (type == typePay) return getString(R.string.pay);
        if (type == typeReceive) return getString(R.string.receive);
        if (type == typeChequePay) return getString(R.string.cheque) + " (" + getString(R.string.pay) + ")";
        if (type == typeChequeReceive) return getString(R.string.cheque) + " (" + getString(R.string.receive) + ")";
        if (type == typeBackBuy) return getString(R.string.back_from_buy);
        if (type == typeBackSell) return getString(R.string.back_from_sell);
        // Every other type (5, 14, 15 and any unknown value) gets the balance label.
        return getString(R.string.balance);
    }

    private String amountText(ReportRow row) {
        int type = row.getType();
        PriceFormatter f = PriceFormatter.INSTANCE;
        // typeBackSell shows the buy amount and typeBackBuy the sell amount, the reverse of the
        // plain buy and sell pairing.
        if (type == typeBuy || type == typeBackSell) return f.format(row.getBuyAmount());
        if (type == typeSell || type == typeBackBuy) return f.format(row.getSellAmount());
        if (type == typePay || type == typeChequePay) return f.format(row.getPayAmount());
        if (type == typeReceive || type == typeChequeReceive) return f.format(row.getReceiveAmount());
        // For stock moves the quantity is shown with its unit name.
        if (type == typeInput || type == typeOutput) {
            String text = f.format(row.getCount());
            // A non-zero sub count replaces the count text rather than being appended: count 3 and
            // subCount 4 with sub-group "pcs" give "4 pcs", while count 3, subCount 0 and group
            // "box" give "3 box" (numbers as PriceFormatter writes them).
            if (row.getSubCount() != 0.0) text = f.format(row.getSubCount()) + " " + row.getSubGroupName();
            else if (row.getGroupName().length() > 0) text += " " + row.getGroupName();
            return text;
        }
        if (type == typeDeposit || type == typeWithdrawal) return f.format(row.getPrice());
        // Balance rows and any unknown type have no amount, so the column is left blank.
        return "";
    }

    private String balanceText(ReportRow row) {
        PriceFormatter f = PriceFormatter.INSTANCE;
        // Same subject order as showSummary, so the last row's balance column holds the same
        // number as the summary line.
        if (personId > 0 || tempName.length() > 1) return f.format(row.getPersonBalance());
        if (fundAccId > 0) return f.format(row.getBalance());
        if (productId > 0 || skuId > 0) {
            String text = f.format(row.getCountBalance());
            // Unlike the summary, no unit names are added here, only the two balances, such as "12
            // | 5".
            if (row.getSubCountBalance() != 0.0) text += " | " + f.format(row.getSubCountBalance());
            return text;
        }
        // Stores and services have no running balance, so the row's own price is shown instead, or
        // nothing when it is 0.
        return row.getPrice() != 0.0 ? f.format(row.getPrice()) : "";
    }

    /**
     * Opens the sheet of the record behind a row; the record screens take the row position to
     * drop it from these lists after a delete.
     */
    private void openRow(ReportRow row, int position) {
        int type = row.getType();
        // A row without a record id opens nothing, whatever its type.
        if (row.getId() == 0) return;
        if (type == typeBuy || type == typeSell) {
            ActivityViewBuySell.Companion.showBottomSheet(this, row.getId(), position);
        } else if (type == typePay || type == typeReceive) {
            ActivityViewPayResive.Companion.showBottomSheet(this, row.getId(), position);
        } else if (type == typeChequePay || type == typeChequeReceive) {
            ActivityViewCheque.Companion.showBottomSheet(this, row.getId(), position);
        } else if (type == typeBackBuy || type == typeBackSell) {
            ActivityViewBackFromBuySell.Companion.showBottomSheet(this, row.getId(), position);
        } else if (type == typeInput || type == typeOutput) {
            ActivityViewInOut.Companion.showBottomSheet(this, row.getId(), position);
        } else if (type == typeDeposit) {
            ActivityViewDeposit.Companion.showBottomSheet(this, row.getId(), position);
        } else if (type == typeWithdrawal) {
            ActivityViewWithdrawal.Companion.showBottomSheet(this, row.getId(), position);
        }
    }

    /**
     * An inner class, so it reads filteredRows and the activity's label helpers directly.
     */
    public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.RowHolder> {

        public class RowHolder extends RecyclerView.ViewHolder {
            final TextView txtTitle;
            final TextView txtDate;
            final TextView txtInfo;
            final TextView txtAmount;
            final TextView txtBalance;

            RowHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtDate = itemView.findViewById(R.id.txtDate);
                txtInfo = itemView.findViewById(R.id.txtInfo);
                txtAmount = itemView.findViewById(R.id.txtAmount);
                txtBalance = itemView.findViewById(R.id.txtBalance);
            }
        }

        @NonNull
        @Override
        public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the row view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_product_person_row, parent, false);
            return new RowHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            // Reads filteredRows on the UI thread; Helper's changes reach the screen only after
            // notifyDataSetChanged in loadReport.
            ReportRow row = filteredRows.get(position);
            String title = typeLabel(row);
            if (row.getProductName().length() > 0) title += " : " + row.getProductName();
            holder.txtTitle.setText(title);
            holder.txtDate.setText(row.getDateTime());
            String info = row.getInfo();
            // Info and note are joined with <br> because the text is rendered as HTML below; when
            // either is empty, no separator is added.
            if (row.getNote().length() > 0) info = info.length() > 0 ? info + "<br>" + row.getNote() : row.getNote();
            // A non-zero remaining price is appended as a further line: info "X", an empty note
            // and remain 2000 give "X<br>", then the remaining-price label and the formatted 2000.
            if (row.getRemainAmount() != 0.0)
                info = (info.length() > 0 ? info + "<br>" : "") + getString(R.string.remaining_price) + " : "
                        + PriceFormatter.INSTANCE.format(row.getRemainAmount());
            holder.txtInfo.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
            // Html.fromHtml also interprets any markup inside info and note, not only the <br>
            // separators.
            holder.txtInfo.setText(Html.fromHtml(info));
            holder.txtAmount.setText(amountText(row));
            holder.txtBalance.setText(balanceText(row));
            // The position is read at click time rather than captured at bind, so it follows the
            // row after items above it are removed.
            holder.itemView.setOnClickListener(v -> openRow(row, holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            // Counts the shown rows, the same list onBindViewHolder indexes.
            return filteredRows.size();
        }
    }
}
