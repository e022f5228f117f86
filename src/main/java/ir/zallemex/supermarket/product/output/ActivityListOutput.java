/*
 * Shows the outputs recorded for one product, newest first, and opens a detail screen when a row
 * is tapped. onCreate checks that a guest has some output permission, reads the product id and
 * name from the intent and installs the adapter; onResume then reloads from the output table each
 * time, provided storage permission is granted. loadOutputs fills outputs, sorts it and copies it
 * into visibleOutputs, the list the adapter binds and counts.
 */
package ir.zallemex.supermarket.product.output;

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
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.product.product.ActivityListProduct;
import ir.zallemex.supermarket.product.product.ProductUtils;

import java.util.ArrayList;
import java.util.Collections;

import tools.ActivityContext;
import tools.AppUtils;
import tools.BaseActivity;
import tools.ImageLoader;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;

public class ActivityListOutput extends BaseActivity {

    MyRecyclerView recyclerView;

    /**
     * All loaded records in display order.
     */
    ArrayList<OutputRecord> outputs = new ArrayList<>();
    /**
     * What the adapter shows; loadOutputs copies every entry of outputs here.
     */
    ArrayList<OutputRecord> visibleOutputs = new ArrayList<>();
    OutputAdapter adapter;
    long productId;
    String productName;
    /**
     * Unit text appended to each amount; empty until onCreate looks it up.
     */
    String productUnit = "";

    /**
     * One output row as the list needs it; sortTime is derived from date and time while loading.
     */
    static class OutputRecord {
        long outputId;
        String date;
        String time;
        long sortTime;
        long lastEditDate;
        double count = 0D;
        double price = 0D;
    }

    void loadOutputs() {
        outputs.clear();
        visibleOutputs.clear();
        // Rows marked removed are excluded; id desc only orders the read, since the list is
        // re-sorted by time below.
        Cursor cursor = G.getDatabase().rawQuery("select * from output WHERE remove = 0 AND product_id = " + productId + " order by id desc;", null);
        while (cursor.moveToNext()) {
            OutputRecord rec = new OutputRecord();
            rec.outputId = AppUtils.getCursorLong(cursor, "output_id");
            // Rows whose output_id is 0 are skipped and never shown.
            if (rec.outputId == 0)
                continue;
            rec.price = AppUtils.getCursorDouble(cursor, "sell_price");
            rec.count = AppUtils.getCursorDouble(cursor, "output_count");
            rec.date = AppUtils.getCursorString(cursor, "output_date");
            rec.time = AppUtils.getCursorString(cursor, "output_time");
            rec.lastEditDate = AppUtils.getCursorLong(cursor, "last_edit_date");
            // Date and time strings are concatenated before conversion, so both feed the sort
            // order.
            rec.sortTime = AppUtils.toTime(rec.date + rec.time);
            outputs.add(rec);
        }
        cursor.close();
        // Descending by sortTime: for A = 200 and B = 100 the comparator returns -1, so A, the
        // later one, comes first; equal times return 0.
        Collections.sort(outputs, (recordA, recordB) -> recordB.sortTime < recordA.sortTime ? -1 : (recordB.sortTime == recordA.sortTime ? 0 : 1));
        visibleOutputs.addAll(outputs);
        // Full refresh, since the whole list was rebuilt.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        // Guests with no output permission level are turned away; finish() inside onCreate makes
        // Android skip onResume, so loadOutputs never runs with the adapter unset.
        if (UserSession.isGuest() && MarketerPermissions.getLevel(MarketerPermissions.PRODUCT_OUTPUT) == MarketerPermissions.NONE) {
            AppUtils.showToast(R.string.no_permission);
            ActivityListProduct.refreshProducts = false;
            finish();
            return;
        }
        recyclerView = findViewById(R.id.recycler_view);
        // Defaults to 0 when the extra is missing.
        productId = getIntent().getLongExtra("product_id", 0);
        productName = getIntent().getStringExtra("product_name");
        title = getString(R.string.output_of) + " \"" + productName + "\"";
        productUnit = ProductUtils.getProductUnit(productId + "");

        recyclerView.setHasFixedSize(true);

        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(ActivityListOutput.this);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new OutputAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without storage permission nothing is reloaded and the list stays as it was.
        if (AppUtils.hasPermission(this, AppUtils.storagePermission))
            loadOutputs();
    }

    public class OutputAdapter extends RecyclerView.Adapter<ActivityListOutput.OutputAdapter.OutputViewHolder> {

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Passes the output id and product name to the detail screen; on return onResume reloads,
         * so changes made there show up.
         */
        private void openOutput(OutputRecord record, View view) {
            ActivityContext ctx = ActivityListOutput.this;
            ctx.prepareContext();
            Intent intent = new Intent(ctx, ActivityViewOutput.class);
            intent.putExtra("output_id", record.outputId);
            intent.putExtra("product_name", productName);
            startActivity(intent);
        }

        @Override
        public void onBindViewHolder(OutputViewHolder holder, int position) {
            // Binds from visibleOutputs, the same list getItemCount sizes.
            final OutputRecord record = visibleOutputs.get(position);
            holder.priceText.setText(Html.fromHtml(getString(R.string.output_price) + " : <b>" + G.getNumberFormat().format(record.price) + "</b> " + G.getCurrency()));
            holder.amountText.setText(Html.fromHtml(getString(R.string.amount_output) + " : <b>" + G.getNumberFormat().format(record.count) + "</b> " + productUnit));
            holder.dateText.setText(Html.fromHtml(getString(R.string.output_date) + " : " + AppUtils.formatDate(record.date, true, false) + " " + getString(R.string.hour) + " : " + AppUtils.formatDate(record.time, true, false)));
            // Cleared first so a reused holder does not keep the previous row's picture.
            holder.productImage.setImageBitmap(null);
            holder.imageText.setText(getText(R.string.ic_output));
            ImageLoader imageLoader = new ImageLoader();
            ActivityContext ctx = ActivityListOutput.this;
            ctx.prepareContext();
            // The image key is output_ plus the output id, e.g. output_42; lastEditDate is passed
            // along with it.
            imageLoader.load(ctx, "output_" + record.outputId, holder.productImage, record.lastEditDate);
            holder.rootLayout.setOnClickListener(view -> openOutput(record, view));
        }

        @Override
        public OutputViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
            View v;
            // Inflated against the parent but not attached; RecyclerView attaches it itself.
            v = LayoutInflater.from(ActivityListOutput.this).inflate(R.layout.input_output_single, parent, false);
            return new OutputViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return visibleOutputs.size();
        }

        class OutputViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            CircleImageView productImage;
            TextView priceText;
            TextView amountText;
            TextView dateText;
            TextView imageText;

            OutputViewHolder(View v) {
                super(v);
                rootLayout = (LinearLayout) v.findViewById(R.id.lytRoot);
                dateText = (TextView) v.findViewById(R.id.txtDate);
                priceText = (TextView) v.findViewById(R.id.txtPrice);
                TextView inputText = (TextView) v.findViewById(R.id.txtInput);
                amountText = (TextView) v.findViewById(R.id.txtAmoung);
                productImage = (CircleImageView) v.findViewById(R.id.img);
                imageText = (TextView) v.findViewById(R.id.txtImg);

                // Font setup runs once when the holder is created rather than on each bind.
                AppUtils.setFont(rootLayout);
            }
        }
    }
}
