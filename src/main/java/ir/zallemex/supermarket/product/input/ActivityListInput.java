/*
 * Shows a product's stock inputs from the input table, newest first, in a RecyclerView. onCreate
 * checks the marketer permission, reads the product id and name from the intent and sets up the
 * adapter; onResume reloads the list each time, but only if the app's permissions are granted. The
 * adapter binds rows from filteredItems, which loadInputs fills as a copy of allItems. Tapping a
 * row opens ActivityViewInput for that input, and the fab opens ActivityAddOrEditInput.
 */
package ir.zallemex.supermarket.product.input;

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

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ActivityListProduct;
import ir.zallemex.supermarket.product.product.ProductUtils;

import java.util.ArrayList;
import java.util.Collections;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ImageLoader;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;

// ActivityListInput - displays a list of inputs for a specific product
public class ActivityListInput extends BaseActivity implements View.OnClickListener {

    /**
     * allItems holds every loaded input and filteredItems is what the adapter displays; loadInputs
     * makes them identical.
     */
    ArrayList<InputItem> allItems = new ArrayList<>();
    ArrayList<InputItem> filteredItems = new ArrayList<>();
    /**
     * Unit label shown after each amount, looked up once in onCreate.
     */
    String unitName = "";
    InputAdapter adapter;
    MyRecyclerView rec;
    /**
     * Comes from the product_id extra and is 0 when that extra is absent.
     */
    long productId;
    String productName;


    /**
     * Clears both lists and rebuilds them from the product's non-removed rows, then redraws the
     * whole adapter.
     */
    void loadInputs() {
        allItems.clear();
        filteredItems.clear();
        String sqlQuery = "select * from input where remove = 0 AND product_id = " + productId + " order by id desc;";
        Cursor c = App.getDatabase().rawQuery(sqlQuery, null);
        while (c.moveToNext()) {
            InputItem i = new InputItem();
            i.id = AppUtils.getLong(c, "input_id");
            // Rows with input_id 0 are skipped.
            if (i.id == 0) continue;
            i.amount = AppUtils.getDouble(c, "input");
            i.date = AppUtils.getString(c, "input_date");
            i.buyPrice = AppUtils.getDouble(c, "buy_price");
            i.time = AppUtils.getString(c, "input_time");
            i.lastEdit = AppUtils.getLong(c, "last_edit_date");
            // Sort key built from the date and time strings joined with no separator.
            i.dateTime = AppUtils.toTimestamp(i.date + i.time);
            allItems.add(i);
        }
        c.close();
        // Sorts descending by dateTime, replacing the query's id order. For dateTime values 100
        // and 200, o1=100 and o2=200 returns 1, so 200 comes first. The sort is stable, so inputs
        // with equal times stay in id-descending order.
        Collections.sort(allItems, (o1, o2) -> {
            if (o2.dateTime < o1.dateTime) return -1;
            else if (o2.dateTime == o1.dateTime) return 0;
            else return 1;
        });
        filteredItems.addAll(allItems);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only the fab is handled; other clicks routed here are ignored.
        if (v.getId() == R.id.fab) {
            getActivityContext();
            Intent i = new Intent(ActivityListInput.this, ActivityAddOrEditInput.class);
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        rec = (MyRecyclerView) findViewById(R.id.recycler_view);
        // Non-marketers always pass; marketers pass unless their viewInputs level is denied, and
        // otherwise the activity closes with a toast.
        if (!UserSession.isMarketer() || MarketerPermissions.level(MarketerPermissions.viewInputs) != MarketerPermissions.denied) {
            productId = getIntent().getLongExtra("product_id", 0);
            productName = getIntent().getStringExtra("product_name");
            title = getString(R.string.input_of) + " \"" + productName + "\"";
            rec.setHasFixedSize(true);
            WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(ActivityListInput.this);
            rec.setLayoutManager(layoutManager);
            adapter = new InputAdapter();
            rec.setAdapter(adapter);
            unitName = ProductUtils.getUnitName("" + productId);

        } else {
            AppUtils.showToast(R.string.no_permission);
            ActivityListProduct.refreshOnReturn = false;
            finish();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume shows inputs added or edited in the activities opened from
        // here.
        if (AppUtils.hasPermissions(this, AppUtils.permissions)) loadInputs();
    }

    /**
     * The Input adapter.
     */
    public class InputAdapter extends RecyclerView.Adapter<InputAdapter.InputViewHolder> {

        @Override
        public void onBindViewHolder(InputAdapter.InputViewHolder holder, final int position) {
            final InputItem item = filteredItems.get(position);

            // Amount uses the app's number format, is wrapped by formatHtml and is followed by the
            // unit name.
            holder.score.setText(Html.fromHtml(getString(R.string.amount_input_product) + " : " + AppUtils.formatHtml("" + App.getNumberFormat().format(item.amount), true, false) + " " + unitName));
            holder.date.setText(Html.fromHtml(getString(R.string.input_date) + " : " + AppUtils.formatHtml(item.date, true, false)
                    + " " + getString(R.string.hour) + " : " + AppUtils.formatHtml(item.time, true, false)));
            // Marketers see the buy price only when viewBuyPrice is allowed; other users always
            // see it.
            if (UserSession.isMarketer()) {
                if (MarketerPermissions.level(MarketerPermissions.viewBuyPrice) == MarketerPermissions.allowed) {
                    holder.price.setText(Html.fromHtml(getString(R.string.buy_price) + " : <b>" + App.getNumberFormat().format(item.buyPrice) + "</b> " + App.getCurrency()));
                }
            } else {
                holder.price.setText(Html.fromHtml(getString(R.string.buy_price) + " : <b>" + App.getNumberFormat().format(item.buyPrice) + "</b> " + App.getCurrency()));
            }

            // Clears the old bitmap and sets the icon text before ImageLoader loads the image
            // keyed as "input_" plus the id, for example input_42, with lastEdit passed along.
            holder.img.setImageBitmap(null);
            holder.text.setText(getText(R.string.ic_input));
            ImageLoader im = new ImageLoader();
            getActivityContext();
            im.load(ActivityListInput.this, "input_" + item.id, holder.img, item.lastEdit);
            // Tapping a row opens the detail screen for that input.
            holder.root.setOnClickListener(v -> openInput(item, v));
        }

        @Override
        public InputAdapter.InputViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View itemView = LayoutInflater.from(ActivityListInput.this)
                    .inflate(R.layout.input_output_single, parent, false);
            return new InputAdapter.InputViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Counts filteredItems, the same list onBindViewHolder reads.
            return filteredItems.size();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        private void openInput(final InputItem item, View v) {
            getActivityContext();
            Intent i = new Intent(ActivityListInput.this, ActivityViewInput.class);
            // ActivityViewInput receives the input id and the product name; a null name becomes
            // the text "null".
            i.putExtra("input_id", item.id);
            i.putExtra("product_name", "" + productName);
            startActivity(i);
        }


        /**
         * The type Input view holder.
         */
        class InputViewHolder extends RecyclerView.ViewHolder {
            /**
             * The root layout.
             */
            LinearLayout root;
            /**
             * The Date.
             */
            TextView date;
            /**
             * The Score.
             */
            TextView score;
            /**
             * The Price.
             */
            TextView price;
            /**
             * The Img.
             */
            CircleImageView img;
            /**
             * The Text.
             */
            TextView text;

            /**
             * Instantiates a new Input view holder.
             *
             * @param itemView the item view
             */
            InputViewHolder(final View itemView) {
                super(itemView);

                root = itemView.findViewById(R.id.lytRoot);
                date = itemView.findViewById(R.id.txtDate);
                TextView productName = itemView.findViewById(R.id.txtInput);
                score = itemView.findViewById(R.id.txtAmoung);
                price = itemView.findViewById(R.id.txtPrice);
                img = itemView.findViewById(R.id.img);
                text = itemView.findViewById(R.id.txtImg);
                AppUtils.applyFont(root);
            }
        }
    }

    /**
     * One input row: amount, buy price, raw date and time strings, their combined sort key and the
     * last-edit stamp passed to ImageLoader.
     */
    static class InputItem {
        long id;
        double amount;
        String date;
        long dateTime;
        long lastEdit;

        double buyPrice;
        String time;
    }
}
