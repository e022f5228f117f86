/*
 * Shows the withdrawals of one fund account from the local database, newest first. onCreate
 * requires a positive "fund_acc_id" extra, builds the title and attaches the adapter. onResume
 * reloads the shared items list through loadWithdrawals whenever the screen comes back, and the
 * adapter binds rows from that list by position. Tapping a row opens the withdrawal viewer by id,
 * and the fab case of onClick opens the add/edit screen for this account.
 */
package ir.zallemex.supermarket.fund_acc.withdrawal;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.database.FundUtils;
import ir.zallemex.supermarket.product.input.ActivityAddOrEditInput;

import java.util.ArrayList;
import java.util.Collections;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ImageLoader;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;

public class ActivityWithdrawalList extends BaseActivity implements View.OnClickListener {


    MyRecyclerView recyclerView;
    WithdrawalAdapter adapter;
    long fundAccountId;
    /**
     * Rewritten only by loadWithdrawals and read by the adapter, which is notified after each
     * rebuild.
     */
    ArrayList<WithdrawalItem> items = new ArrayList<>();

    /**
     * Reads the account's rows with remove = 0, drops rows whose withdrawal_id is 0, then sorts by
     * the parsed date_time. The sort is stable, so withdrawals with equal timestamps keep the
     * query's id-descending order.
     */
    void loadWithdrawals() {
        items.clear();
        items.clear();
        String sql = "select * from withdrawal where remove = 0 AND fund_acc_id = " + fundAccountId
                + " order by id desc;";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);

        while (cursor.moveToNext()) {
            WithdrawalItem item = new WithdrawalItem();
            item.id = AppUtils.getLong(cursor, "withdrawal_id");
            if (item.id == 0){
                continue;
            }
            item.price = AppUtils.getDouble(cursor, "price");

            item.lastEditDate = AppUtils.getLong(cursor, "last_edit_date");

            item.dateTime = AppUtils.getString(cursor, "date_time");
            // The milliseconds serve only for ordering, while the stored string is what rows
            // display.
            item.timeMillis = AppUtils.parseDateTime(item.dateTime);
            items.add(item);
        }
        // In the sort that follows, with o1 at 5000 ms and o2 at 7000 ms, o2 < o1 is false and
        // they differ, so the comparator returns 1 and the 7000 ms withdrawal is placed first.
        cursor.close();
        // newest first
        Collections.sort(items, (o1, o2) -> (o2.timeMillis < o1.timeMillis) ? -1 : ((o2.timeMillis == o1.timeMillis) ? 0 : 1));
        // The whole list was replaced, so a full refresh is signalled.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                markActive();
                Intent intent1 = new Intent(ActivityWithdrawalList.this, ActivityAddOrEditWithdrawal.class);
                // The account id goes along so the new withdrawal is recorded against this
                // account.
                intent1.putExtra("fund_acc_id", fundAccountId);
                startActivity(intent1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);

        recyclerView = findViewById(R.id.recycler_view);


        fundAccountId = getIntent().getLongExtra("fund_acc_id", 0);
        // The empty branch lets any positive id continue. An id of 0, including the default for a
        // missing extra, closes the screen with a not-found toast before the title or adapter is
        // set up.
        if (fundAccountId > 0) {

        } else {
            AppUtils.showToast(R.string.not_found);
            finish();
            return;
        }
        // The title is the withdrawal_from text and the account name, quoted together with a
        // leading space.
        pageTitle = " \"" + getString(R.string.withdrawal_from) +
                " " + FundUtils.getFundAccountName(fundAccountId) + "\"";
        recyclerView.setHasFixedSize(true);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new WithdrawalAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the basic permissions nothing is reloaded on this resume, and the list keeps
        // what it showed before.
        if (!AppUtils.checkPermissions(this, AppUtils.BASIC_PERMISSIONS)) {
            return;
        }
        loadWithdrawals();
    }

    /**
     * One withdrawal row: database id, amount, stored date string, its parsed time in
     * milliseconds, and the last edit time handed to the image loader.
     */
    static class WithdrawalItem {
        long id;
        double price;
        String dateTime;
        long timeMillis;
        long lastEditDate;
    }

    public class WithdrawalAdapter extends RecyclerView.Adapter<WithdrawalAdapter.WithdrawalViewHolder> {


        class WithdrawalViewHolder extends RecyclerView.ViewHolder{

            LinearLayout rootLayout;
            TextView dateView;
            TextView amountView;
            TextView priceView;
            CircleImageView imageView;
            TextView imgTextView;

            WithdrawalViewHolder(@NonNull View itemView) {
                super(itemView);

                rootLayout = itemView.findViewById(R.id.lytRoot);
                dateView = itemView.findViewById(R.id.txtDate);

                priceView = itemView.findViewById(R.id.txtPrice);
                amountView = itemView.findViewById(R.id.txtAmoung);
                imageView = itemView.findViewById(R.id.img);
                imgTextView = itemView.findViewById(R.id.txtImg);

                // The shared row layout's amount line has no use for withdrawals, so it is hidden
                // once per holder.
                amountView.setVisibility(View.GONE);
                AppUtils.applyFont(rootLayout);
            }
        }

        /**
         * Starts the withdrawal viewer with the row's id as the "withdrawal_id" extra. The clicked
         * view is ignored.
         */
        private void openWithdrawal(WithdrawalItem item, View view) {
            markActive();
            Intent intent = new Intent(ActivityWithdrawalList.this, ActivityViewWithdrawal.class);
            intent.putExtra("withdrawal_id", item.id);
            startActivity(intent);
        }

        @Override
        public void onBindViewHolder(@NonNull WithdrawalViewHolder viewHolder, int position) {

            WithdrawalItem item = items.get(position);

            // Only the formatted number is inside b tags, so Html.fromHtml renders just the amount
            // bold.
            String text = getString(R.string.widthrawal_amount) + " : <b>" +
                    G.getPriceFormat().format(item.price) +
                    "</b> " + G.getCurrency();
            viewHolder.priceView.setText(Html.fromHtml(text));
            text = getString(R.string.widthrawal_date) + " : " +
                    AppUtils.formatDateTime(item.dateTime, true, false);
            viewHolder.dateView.setText(Html.fromHtml(text));


            // Clearing the recycled bitmap and setting the output icon text keeps an old row's
            // image from showing while the image keyed "withdrawal_" plus the id is requested.
            viewHolder.imageView.setImageBitmap(null);
            viewHolder.imgTextView.setText(getText(R.string.ic_output));

            ImageLoader imageLoader = new ImageLoader();
            markActive();
            imageLoader.loadImage(ActivityWithdrawalList.this, "withdrawal_" + item.id, viewHolder.imageView, item.lastEditDate);

            // The listener is reset on each bind, so a recycled row opens its current withdrawal.
            viewHolder.rootLayout.setOnClickListener(view -> openWithdrawal(item, view));

        }

        @NonNull
        @Override
        public WithdrawalViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // RecyclerView attaches the row itself, so attachToRoot is false and the parent gives
            // only layout parameters.
            View v = LayoutInflater.from(ActivityWithdrawalList.this).inflate(R.layout.
                    input_output_single, viewGroup, false);
            return new WithdrawalAdapter.WithdrawalViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }

}
