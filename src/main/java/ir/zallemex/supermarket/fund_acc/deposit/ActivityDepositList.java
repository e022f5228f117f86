/*
 * Shows the deposits of one fund account from the local database as a list with the newest deposit
 * first. onCreate reads the account id from the "fund_acc_id" extra, sets the title, turns away
 * marketers with no fund-account access and attaches the adapter. onResume then rebuilds the
 * shared items list through loadDeposits on each return to the screen, so entries added or edited
 * elsewhere show up. The adapter reads only that list. Tapping a row opens the deposit viewer, and
 * the fab case of onClick opens the add/edit screen for the same account.
 */
package ir.zallemex.supermarket.fund_acc.deposit;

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
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.input.ActivityAddOrEditInput;

import java.util.ArrayList;
import java.util.Collections;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ImageLoader;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;

public class ActivityDepositList extends BaseActivity implements View.OnClickListener {


    MyRecyclerView recyclerView;
    DepositAdapter adapter;
    long fundAccountId;
    /**
     * Filled only by loadDeposits and read by the adapter by position, so the adapter has to be
     * notified after every rebuild.
     */
    ArrayList<DepositItem> items = new ArrayList<>();

    /**
     * Rebuilds items from scratch and then re-sorts them by the parsed date, so a deposit with a
     * lower id but a later date still lands above. Collections.sort is stable, so deposits with
     * equal timestamps keep the id-descending order the query returned.
     */
    void loadDeposits() {
        items.clear();
        String sql = "select * from deposit where remove = 0 AND fund_acc_id = " + fundAccountId
                + " order by id desc;";
        Cursor cursor = G.getDatabase().rawQuery(sql, null);

        while (cursor.moveToNext()) {
            DepositItem item = new DepositItem();
            item.id = AppUtils.getLong(cursor, "deposit_id");
            // A deposit_id read as 0 means the row has no deposit to open, so the row is left out
            // of the list.
            if (item.id == 0) {
                continue;
            }
            item.price = AppUtils.getDouble(cursor, "price");

            item.dateTime = AppUtils.getString(cursor, "date_time");
            item.lastEditDate = AppUtils.getLong(cursor, "last_edit_date");
            // The parsed milliseconds serve only for ordering, and the raw string is kept for
            // display.
            item.timeMillis = AppUtils.parseDateTime(item.dateTime);
            items.add(item);
        }
        // In the sort that follows, the comparator returns -1 when o1 is later. For example, with
        // o1 at 2000 ms and o2 at 1000 ms, o2 < o1 gives -1, so the 2000 ms deposit comes first.
        cursor.close();
        // newest first
        Collections.sort(items, (o1, o2) -> (o2.timeMillis < o1.timeMillis) ? -1 : ((o2.timeMillis == o1.timeMillis) ? 0 : 1));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:
                markActive();
                Intent intent1 = new Intent(ActivityDepositList.this, ActivityAddOrEditDeposit.class);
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

        pageTitle = getString(R.string.payes_of) + " \"" + FundUtils.getFundAccountName(fundAccountId) + "\"";

        // This check runs after the title is built but before the adapter exists. Finishing and
        // returning here skips the rest of the setup.
        if (UserSession.isMarketer() && MarketerPermissions.getAccessLevel(MarketerPermissions.FUND_ACCOUNTS) == MarketerPermissions.NO_ACCESS) {
            AppUtils.showToast(R.string.no_permission);
            finish();
            return;
        }
        recyclerView.setHasFixedSize(true);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DepositAdapter();
        recyclerView.setAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the basic permissions nothing is loaded on this resume, and the list keeps its
        // previous contents until a later resume passes the check.
        if (!AppUtils.checkPermissions(this, AppUtils.BASIC_PERMISSIONS)) {
            return;
        }
        loadDeposits();
    }

    static class DepositItem {
        long id;
        double price;
        String dateTime;
        long timeMillis;
        long lastEditDate;
    }

    public class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositViewHolder> {


        class DepositViewHolder extends RecyclerView.ViewHolder{

            LinearLayout rootLayout;
            TextView dateView;
            TextView amountView;
            TextView priceView;
            de.hdodenhof.circleimageview.CircleImageView imageView;
            TextView imgTextView;

            DepositViewHolder(@NonNull View itemView) {
                super(itemView);

                rootLayout = itemView.findViewById(R.id.lytRoot);
                dateView = itemView.findViewById(R.id.txtDate);

                priceView = itemView.findViewById(R.id.txtPrice);
                amountView = itemView.findViewById(R.id.txtAmoung);
                imageView = itemView.findViewById(R.id.img);
                imgTextView = itemView.findViewById(R.id.txtImg);

                // The shared input_output_single row has an amount line that deposits don't use,
                // so it is hidden once per holder.
                amountView.setVisibility(View.GONE);
                AppUtils.applyFont(rootLayout);
            }
        }

        /**
         * Starts the deposit viewer with the row's id as the "deposit_id" extra. The clicked view
         * is not used.
         */
        private void openDeposit(DepositItem item, View view) {

            markActive();
            Intent intent = new Intent(ActivityDepositList.this, ActivityViewDeposit.class);
            intent.putExtra("deposit_id", item.id);
            startActivity(intent);
        }

        @Override
        public void onBindViewHolder(@NonNull DepositViewHolder viewHolder, int position) {

            DepositItem item = items.get(position);

            // Only the formatted number sits inside b tags, so Html.fromHtml makes just the amount
            // bold, with the currency following.
            String text = getString(R.string.deposit_amoung) + ": <b>" +
                    G.getPriceFormat().format(item.price) +
                    "</b> " + G.getCurrency();
            viewHolder.priceView.setText(Html.fromHtml(text));
            text = getString(R.string.deposit_date) + ": " +
                    AppUtils.formatDateTime(item.dateTime, true, false);
            viewHolder.dateView.setText(Html.fromHtml(text));


            // Rows are recycled, so the previous bitmap is cleared and the placeholder icon text
            // set before this row's image is requested. The request uses the key "deposit_" plus
            // the id, along with the row's last edit time.
            viewHolder.imageView.setImageBitmap(null);
            viewHolder.imgTextView.setText(getText(R.string.ic_input));

            ImageLoader imageLoader = new ImageLoader();
            markActive();
            imageLoader.loadImage(ActivityDepositList.this, "deposit_" + item.id, viewHolder.imageView, item.lastEditDate);

            // The listener is replaced on every bind, so a recycled row opens the deposit now
            // bound to it.
            viewHolder.rootLayout.setOnClickListener(view -> openDeposit(item, view));

        }

        @NonNull
        @Override
        public DepositViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // attachToRoot is false because RecyclerView adds the row view itself. The parent
            // supplies only the layout parameters.
            View v = LayoutInflater.from(ActivityDepositList.this).inflate(R.layout.
                    input_output_single, viewGroup, false);
            return new DepositAdapter.DepositViewHolder(v);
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
