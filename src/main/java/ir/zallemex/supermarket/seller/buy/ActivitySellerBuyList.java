/*
 * Lists the purchases from one seller, whose id must arrive as the seller_id extra. A missing or
 * zero id closes the screen. onResume reloads buyRows from seller_buy, but only when permissions
 * are granted. loadBuys works out each row's balance and sort key, then tells BuyAdapter to
 * redraw. BuyAdapter binds each row and opens the purchase detail screen or sends an SMS through
 * PayMessenger.
 */
package ir.zallemex.supermarket.seller.buy;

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

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ChequeUtils;

import java.util.ArrayList;
import java.util.Collections;

import tools.ActivityContext;
import tools.AppUtils;
import tools.BaseActivity;
import tools.ImageLoader;
import tools.PayMessenger;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;

public class ActivitySellerBuyList extends BaseActivity {

    MyRecyclerView recyclerView;
    ActivitySellerBuyList.BuyAdapter adapter;

    long sellerId;
    String sellerName;

    ArrayList<BuyRow> buyRows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title is built before super.onCreate runs; without seller_name a generic list title
        // is used.
        sellerName = getIntent().getStringExtra("seller_name");

        if (sellerName != null) {
            title = getString(R.string.list_buy_from) + " \"" + sellerName + "\"";
        } else {
            title = getString(R.string.buyed_product_list);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);

        // 0 is the default for a missing extra, so it is treated as no seller; return skips
        // setting up the list.
        sellerId = getIntent().getLongExtra("seller_id", 0);
        if (sellerId == 0) {
            AppUtils.showToastText(getString(R.string.seller_not_found));
            finish();
            return;
        }

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ActivitySellerBuyList.BuyAdapter();
        recyclerView.setAdapter(adapter);

        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from the detail screen.
        // Without permissions, the list keeps whatever it last held.
        if (AppUtils.hasPermissions(this, AppUtils.PERMISSIONS)) {
            loadBuys();
        }
    }

    /**
     * One purchase as shown in the list; balance and sortKey are derived in loadBuys rather than
     * read from the table.
     */
    static class BuyRow {
        long id;
        String shopList;
        String date;
        String time;
        double buy;
        double pay;
        double offs;
        double balance;
        long sortKey;
        long lastEdit;
    }

    void loadBuys() {
        buyRows.clear();
        // sellerId is a long, so concatenating it gives a plain number; rows marked removed are
        // skipped.
        String query = "select * from seller_buy where remove = 0 AND seller_id = " + sellerId + " ORDER BY id desc;";

        Cursor cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            BuyRow row = new BuyRow();
            // The row id comes from the seller_buy_id column, and the detail screen and image key
            // use it.
            row.id = AppUtils.cursorLong(cursor, "seller_buy_id");
            row.shopList = AppUtils.cursorString(cursor, "seller_shoping_list");
            row.date = AppUtils.cursorString(cursor, "seller_buy_date");
            row.time = AppUtils.cursorString(cursor, "seller_buy_time");
            row.buy = AppUtils.cursorDouble(cursor, "buy");
            row.pay = AppUtils.cursorDouble(cursor, "pay");
            row.offs = AppUtils.cursorDouble(cursor, "offs");
            row.lastEdit = AppUtils.cursorLong(cursor, "last_edit_date");
            double toCompany = ChequeUtils.getTotal(AppUtils.cursorString(cursor, "cheque"));
            // Cheque totals count as paid, e.g. buy 1000, pay 600, offs 100 and cheques 200 give a
            // balance of 100.
            row.balance = AppUtils.sum(row.buy, -row.pay, -row.offs, -toCompany);
            // Date and time strings are joined and then parsed, e.g. "0512" and "0930" give
            // 5120930.
            row.sortKey = AppUtils.toLong(row.date + row.time);
            buyRows.add(row);
        }
        cursor.close();

        // Sorts newest first by sortKey; Collections.sort is stable, so rows with equal keys keep
        // the id-descending order from the query.
        Collections.sort(buyRows, (rowA, rowB) -> rowA.sortKey > rowB.sortKey ? -1 : (rowA.sortKey == rowB.sortKey ? 0 : 1));

        adapter.notifyDataSetChanged();
    }

    public class BuyAdapter extends RecyclerView.Adapter<BuyAdapter.BuyViewHolder> {

        /**
         * <b> ViewHolder </b>
         * <p>
         * this class is a container for View that use to display Items of RecyclerView<br>
         * غیره
         */
        class BuyViewHolder extends RecyclerView.ViewHolder {

            LinearLayout root;
            TextView shopList, debit, date;
            TextView smsButton, shareButton;
            TextView rowNumber;
            CircleImageView image;
            TextView imageText;

            BuyViewHolder(View itemView) {
                super(itemView);
                root = itemView.findViewById(R.id.lytRoot);
                shopList = itemView.findViewById(R.id.txtShopList);
                debit = itemView.findViewById(R.id.txtDebit);
                date = itemView.findViewById(R.id.txtDate);
                image = itemView.findViewById(R.id.img);
                imageText = itemView.findViewById(R.id.txtImg);
                smsButton = itemView.findViewById(R.id.txtSms);
                shareButton = itemView.findViewById(R.id.txtShare);
                rowNumber = itemView.findViewById(R.id.txtRow);
                rowNumber.setVisibility(View.VISIBLE);

                AppUtils.applyFont(root);
            }
        }

        /**
         * position comes straight from buyRows, which loadBuys replaces before calling
         * notifyDataSetChanged.
         */
        @Override
        public void onBindViewHolder(ActivitySellerBuyList.BuyAdapter.BuyViewHolder holder, int position) {

            BuyRow row = buyRows.get(position);

            // Row numbers start at 1 and follow the sorted order, not the purchase id.
            holder.rowNumber.setText(String.valueOf(position + 1));

            holder.shopList.setText(AppUtils.formatList(row.shopList));

            // The date line is hidden for rows without a stored date, so no empty label is shown.
            if (row.date.length() > 0) {
                holder.date.setText(getString(R.string.date) + " : "
                        + AppUtils.formatDateTime(row.date)
                        + getString(R.string.hour) + " : " + AppUtils.formatDateTime(row.time));
                holder.date.setVisibility(View.VISIBLE);
            } else {
                holder.date.setVisibility(View.GONE);
            }

            String html = getString(R.string.buy_amount)
                    + " : " + AppUtils.formatNumber(G.getNumberFormat().format(row.buy)) + " " + G.getCurrency() + "<br>";

            // A negative balance means more was paid than bought, so the amount is negated and
            // shown as the user's claim. For example, buy 1000 and pay 1400 give -400, shown as
            // 400.
            if (row.balance < 0) {
                html += getString(R.string.my_request_from_this_buy)
                        + " : " + AppUtils.colorNumber(G.getNumberFormat().format(-row.balance), true, true) + " " + G.getCurrency();
            } else {
                html += getString(R.string.seller_request_from_this_buy)
                        + " : " + AppUtils.colorNumber(G.getNumberFormat().format(row.balance), true, false) + " " + G.getCurrency();
            }

            holder.debit.setText(Html.fromHtml(html));

            // A reused holder is cleared and given the icon text before the image for this row is
            // requested.
            holder.image.setImageBitmap(null);
            holder.imageText.setText(getText(R.string.ic_buy));

            ImageLoader imageLoader = new ImageLoader();
            ActivityContext context = ActivitySellerBuyList.this;
            context.prepare();
            // Images are keyed as seller_buy_ plus the row id, and lastEdit is passed along with
            // the key.
            imageLoader.load(context, "seller_buy" + "_" + row.id,
                    holder.image, row.lastEdit);

            holder.root.setOnClickListener(view -> openBuy(row, view));

            // The share view is hidden, so its listener is not reachable from this row.
            holder.shareButton.setVisibility(View.GONE);
            holder.shareButton.setOnClickListener(view -> shareBuy(row, view));

            holder.smsButton.setOnClickListener(view -> sendSms(row, view));

        }

        /**
         * Opens the detail screen for the tapped purchase by passing its seller_buy_id.
         */
        private void openBuy(BuyRow row, View view) {
            ActivityContext context = ActivitySellerBuyList.this;
            context.prepare();
            Intent intent = new Intent(context, ActivityViewSellerBuy.class);
            intent.putExtra("seller_buy_id", row.id);
            startActivity(intent);
        }

        private void sendSms(BuyRow row, View view) {
            ActivityContext context = ActivitySellerBuyList.this;
            context.prepare();
            // PayMessenger gets the seller and purchase ids as strings plus mode 1; shareBuy uses
            // mode 2.
            new PayMessenger(context).send(sellerId + "", row.id + "", 1);
        }

        private void shareBuy(BuyRow row, View view) {
            ActivityContext context = ActivitySellerBuyList.this;
            context.prepare();
            new PayMessenger(context).send(sellerId + "", row.id + "", 2);
        }

        @Override
        public int getItemCount() {
            return buyRows.size();
        }

        @Override
        public ActivitySellerBuyList.BuyAdapter.BuyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the parent but without attaching, leaving the RecyclerView to add the
            // view itself.
            View view = LayoutInflater.from(ActivitySellerBuyList.this)
                    .inflate(R.layout.customer_buy_list_single, parent, false);
            return new ActivitySellerBuyList.BuyAdapter.BuyViewHolder(view);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);

        }
    }

}
