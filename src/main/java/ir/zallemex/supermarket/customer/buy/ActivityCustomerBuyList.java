/*
 * Lists one customer's purchases, newest first, with each row's amount, remaining debt and per-row
 * actions. onCreate reads the customer from the intent and sets up the RecyclerView and its
 * BuyAdapter. onResume checks access and then calls loadBuys. loadBuys reads that customer's
 * non-removed customer_buy rows, computes each debt, filters by marketer permission, sorts, and
 * notifies the adapter. The adapter only reads the shared buyRows list by position, so buyRows
 * must be changed only together with a notify call. Row taps open the buy view, the invoice
 * screen, or a payment message.
 */
package ir.zallemex.supermarket.customer.buy;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.invoice.ActivityAddInvoiceInfo;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;

import java.util.ArrayList;
import java.util.Collections;

import tools.ActivityContext;
import tools.AppUtils;
import tools.BaseActivity;
import tools.ImageLoader;
import tools.PayMessenger;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;

public class ActivityCustomerBuyList extends BaseActivity {
    MyRecyclerView recyclerView;
    ActivityCustomerBuyList.BuyAdapter adapter;
    /**
     * Read from the "customer_id" extra, where 0 also stands for a missing extra. It filters the
     * query in loadBuys and is sent with the SMS action.
     */
    long customerId;
    String customerName;
    /**
     * Filled only by loadBuys and read by the adapter by position; it is cleared and rebuilt on
     * every successful resume.
     */
    ArrayList<ActivityCustomerBuyList.BuyRow> buyRows = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        customerName = getIntent().getStringExtra("customer_name");

        // With a name extra the title is the buy_of text followed by the name in double quotes;
        // without it the generic bought-products title is used.
        if (customerName != null)
            title = getString(R.string.buy_of) + " \"" + customerName + "\"";
        else
            title = getString(R.string.buyed_product_list);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        customerId = getIntent().getLongExtra("customer_id", 0);
        // getLongExtra returns the default 0 when the extra is absent, so a missing id and an id
        // of 0 both close the screen with a toast.
        if (customerId == 0) {
            AppUtils.showToast(R.string.customer_not_found);
            finish();
            return;
        }

        // lookup the recyclerview
        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);    // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        RecyclerView.LayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // create the buy list adapter
        adapter = new ActivityCustomerBuyList.BuyAdapter();
        recyclerView.setAdapter(adapter);
        // Styles the whole window, including the recycler, once the views are in place.
        AppUtils.applyStyle((ViewGroup) getWindow().getDecorView());
    }

    public class BuyAdapter extends RecyclerView.Adapter<ActivityCustomerBuyList.BuyAdapter.BuyViewHolder> {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        class BuyViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            CircleImageView image;
            TextView rowText;
            TextView shopListText;
            TextView dateText;
            TextView smsText;
            TextView shareText;
            TextView invoiceText;
            TextView debitText;
            TextView imageText;

            BuyViewHolder(View v) {
                super(v);
                rootLayout = v.findViewById(R.id.lytRoot);
                shopListText = v.findViewById(R.id.txtShopList);
                debitText = v.findViewById(R.id.txtDebit);
                dateText  = v.findViewById(R.id.txtDate);
                image = v.findViewById(R.id.img);
                imageText = v.findViewById(R.id.txtImg);
                smsText = v.findViewById(R.id.txtSms);
                shareText = v.findViewById(R.id.txtShare);
                invoiceText = v.findViewById(R.id.txtInvoice);

                // This list numbers its rows, so the row label is shown on every holder.
                rowText = v.findViewById(R.id.txtRow); rowText.setVisibility(View.VISIBLE);
                AppUtils.applyStyle(rootLayout);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ActivityCustomerBuyList.BuyAdapter.BuyViewHolder onCreateViewHolder(ViewGroup parent,
                                                                                   int viewType) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(ActivityCustomerBuyList.this);
            View v = inflater.inflate(R.layout.customer_buy_list_single, parent, false);
            ActivityCustomerBuyList.BuyAdapter.BuyViewHolder vh = new ActivityCustomerBuyList.BuyAdapter.BuyViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ActivityCustomerBuyList.BuyAdapter.BuyViewHolder holder, int position) {
            // Positions index buyRows directly, so this relies on loadBuys notifying after every
            // change to the list.
            ActivityCustomerBuyList.BuyRow buyRow = buyRows.get(position);

            // Positions are 0-based but labels start at 1, so position 0 shows "1".
            holder.rowText.setText(String.valueOf(position + 1));
            holder.shopListText.setText(AppUtils.formatShopList(buyRow.shopList));
            // Holders are recycled, so visibility is set in both branches; an empty date hides the
            // whole date line.
            if (buyRow.buyDate.length() > 0) {
                holder.dateText.setText(ActivityCustomerBuyList.this.getString(R.string.date) + ": " + AppUtils.formatDateText(buyRow.buyDate) + " " + ActivityCustomerBuyList.this.getString(R.string.hour) + " : " + AppUtils.formatDateText(buyRow.buyTime));
                holder.dateText.setVisibility(View.VISIBLE);
            }
            else
                holder.dateText.setVisibility(View.GONE);
            // First line of the HTML text; the trailing <br> puts the debt line below it.
            String debtStr = ActivityCustomerBuyList.this.getString(R.string.buy_amount) + " : " + AppUtils.formatNumberText(App.getNumberFormat().format(buyRow.buyAmount)) + " " + App.getCurrency() + "<br>";

            // A negative debt means the customer overpaid. For example, buy 1000, pay 1200 and
            // cheques 300 give -500, shown as 500 in red under the customer-credit label.
            if (buyRow.debtAmount < 0)
                holder.debitText.setText(Html.fromHtml(debtStr + ActivityCustomerBuyList.this.getString(R.string.talabe_moshtari) + "<font color='#EE2222'><b>" + App.getNumberFormat().format(-buyRow.debtAmount) + "</b></font> " + App.getCurrency()));
            else
                holder.debitText.setText(Html.fromHtml(debtStr + ActivityCustomerBuyList.this.getString(R.string.debt_from_this_buy) + ": <b>" + App.getNumberFormat().format(buyRow.debtAmount) + "</b> " + App.getCurrency()));

            // Clears the recycled holder's old picture so it does not show while this row's image
            // loads.
            holder.image.setImageBitmap(null);

            holder.imageText.setText(getText(R.string.ic_buy));

            ImageLoader imageLoader = new ImageLoader();
            ActivityContext context = ActivityCustomerBuyList.this;
            context.prepare();
            // The image key is built from the buy id, so id 42 gives "customer_buy_42";
            // lastEditDate is passed along with it.
            imageLoader.loadImage(context, "customer_buy_" + buyRow.buyId, holder.image, buyRow.lastEditDate);

            // Tapping anywhere on the row opens the buy's detail screen for this buyId.
            holder.rootLayout.setOnClickListener((v) -> {
                ActivityContext activityContext = ActivityCustomerBuyList.this;
                activityContext.prepare();
                Intent intent = new Intent(activityContext, ActivityViewCustomerBuy.class);
                intent.putExtra("customer_buy_id", buyRow.buyId);
                ActivityCustomerBuyList.this.startActivity(intent);
            });
            // Sharing is hidden on every row of this list.
            holder.shareText.setVisibility(View.GONE);
            holder.smsText.setOnClickListener((v) -> {
                ActivityContext activityContext = ActivityCustomerBuyList.this;
                activityContext.prepare();
                // Customer and buy ids are passed as strings, together with the constant 1.
                new PayMessenger(activityContext).send("" + customerId, "" + buyRow.buyId, 1);
            });
            holder.invoiceText.setVisibility(View.VISIBLE);
            // Opens invoice entry for this specific buy via the same "customer_buy_id" extra.
            holder.invoiceText.setOnClickListener((v) -> {
                ActivityContext activityContext = ActivityCustomerBuyList.this;
                activityContext.prepare();
                Intent intent = new Intent(activityContext, ActivityAddInvoiceInfo.class);
                intent.putExtra("customer_buy_id", buyRow.buyId);
                ActivityCustomerBuyList.this.startActivity(intent);
            });
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return buyRows.size();
        }
    }

    /**
     * One customer_buy record. payAmount and offAmount are only used here to derive debtAmount,
     * and sortDate is derived from the date and time text.
     */
    static class BuyRow {
        long buyId;
        String shopList;
        String buyDate;
        String buyTime;
        double buyAmount;
        double payAmount;
        double offAmount;
        double debtAmount;
        long sortDate;
        long lastEditDate;
    }

    void loadBuys() {
        buyRows.clear();
        // Notifies right after clearing so the RecyclerView never binds positions of rows that are
        // gone while the reload runs.
        adapter.notifyDataSetChanged();
        String user = UserSession.getUserName();
        // customerId is a long, so only a number is concatenated; rows flagged remove = 1 or any
        // other nonzero value are left out.
        String query = "select * from customer_buy WHERE  remove = 0 AND customer_id = " + customerId;
        Cursor cursor = App.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            ActivityCustomerBuyList.BuyRow buy = new ActivityCustomerBuyList.BuyRow();
            buy.buyId = AppUtils.getLong(cursor, "customer_buy_id");
            buy.shopList = AppUtils.getString(cursor,"customer_shoping_list");
            buy.buyDate = AppUtils.getString(cursor,"customer_buy_date");
            buy.buyTime = AppUtils.getString(cursor,"customer_buy_time");
            buy.buyAmount = AppUtils.getDouble(cursor,"buy");
            buy.payAmount = AppUtils.getDouble(cursor,"pay");
            buy.offAmount = AppUtils.getDouble(cursor,"offs");
            buy.lastEditDate = AppUtils.getLong(cursor, "last_edit_date");
            String chequeStr = AppUtils.getString(cursor,"cheque");
            double chequeAmount = ChequeUtils.getTotalAmount(chequeStr);
            // debt = buy - pay - offs - cheque total. For example, 1000 - 400 - 100 - 200 gives
            // 300 still owed.
            buy.debtAmount = AppUtils.sum(buy.buyAmount, -buy.payAmount, -buy.offAmount, -chequeAmount);
            // Date and time strings are joined with no separator before conversion.
            buy.sortDate = AppUtils.toTimestamp(buy.buyDate + buy.buyTime);
            // marketers see all buys or only the ones they inserted, depending on their access
            if (UserSession.isMarketer()) {
                // For marketers, accessAll keeps every row, accessOwn keeps only rows whose
                // insert_by_user equals the current user name, and any other access level keeps
                // none.
                if (MarketerPermissions.getAccess(MarketerPermissions.customerBuyKey) == MarketerPermissions.accessAll)
                    buyRows.add(buy);
                else if (MarketerPermissions.getAccess(MarketerPermissions.customerBuyKey) == MarketerPermissions.accessOwn) {
                    if (user.equals(AppUtils.getString(cursor, "insert_by_user")))
                        buyRows.add(buy);
                }
            }
            else
                buyRows.add(buy);
        }
        cursor.close();

        // newest first
        Collections.sort(buyRows, (o1, o2) -> (o2.sortDate < o1.sortDate) ? -1 : ((o2.sortDate == o1.sortDate) ? 0 : 1));
        // A second notify shows the final filtered and sorted list.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the rows after returning from any opened screen, but
        // only when the access check passes.
        if (AppUtils.checkAccess(this, AppUtils.accessMode))
            loadBuys();
    }
}
