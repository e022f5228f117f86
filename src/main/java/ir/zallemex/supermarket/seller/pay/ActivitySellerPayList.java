/*
 * Lists the payments made to one seller, whose id and name arrive as intent extras, newest first.
 * onCreate checks the id and sets up a RecyclerView with PayAdapter. onResume reloads payItems
 * from seller_pay every time storage permission is held, and the adapter reads that same list.
 * Each item's amount is the cash pay plus the cheque amount from ChequeUtils. Tapping a row opens
 * ActivityViewSellerPay for that payment, and the SMS button passes it to PayMessenger.
 */
package ir.zallemex.supermarket.seller.pay;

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

import tools.AppUtils;
import tools.BaseActivity;
import tools.ImageLoader;
import tools.PayMessenger;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;

public class ActivitySellerPayList extends BaseActivity {

    MyRecyclerView recyclerView;
    PayAdapter     payAdapter;
    /**
     * 0 means no seller was passed; getLongExtra returns that default when the extra is missing.
     */
    long           sellerId;
    String         sellerName;
    ArrayList<PayItem> payItems = new ArrayList<>();

    static class PayItem {
        long   payId;
        String date;
        String time;
        double amount;
        long   timestamp;
        /**
         * Passed to ImageLoader alongside the image key.
         */
        long   lastEditDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate because the title built from them must be set
        // by then.
        sellerName = getIntent().getStringExtra("seller_name");
        sellerId   = getIntent().getLongExtra("seller_id", 0);
        // Custom title with seller name
        if (sellerName != null) {
            title = getString(R.string.pay_to_list) + "  \"" + sellerName + "\"";
        } else {
            title = getString(R.string.seler_pay_list);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycle_view);
        // When finish() is called inside onCreate, Android skips onStart and onResume, so loadPays
        // never runs against the adapter that is left unset by this return.
        if (sellerId == 0) {
            AppUtils.showToast(getString(R.string.seller_not_found));
            finish();
            return;
        }
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        payAdapter = new PayAdapter();
        recyclerView.setAdapter(payAdapter);
        AppUtils.applyFonts((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows edits made in ActivityViewSellerPay after returning;
        // without the permission the list keeps its previous contents, which are empty on first
        // start.
        if (AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION)) {
            loadPays();
        }
    }

    void loadPays() {
        // Cleared first so repeated resumes do not append duplicate items.
        payItems.clear();
        // Only rows not flagged as removed are listed; the id-desc order is the starting order
        // before the timestamp sort.
        String query = "select * from seller_pay WHERE remove = 0 AND seller_id = " + sellerId + " ORDER BY id desc;";
        Cursor cursor = G.getDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            PayItem item = new PayItem();
            item.payId        = AppUtils.getLong(cursor, "seller_pay_id");
            item.date         = AppUtils.getString(cursor, "seller_pay_date");
            item.time         = AppUtils.getString(cursor, "seller_pay_time");
            item.lastEditDate = AppUtils.getLong(cursor, "last_edit_date");

            // Pay + cheque
            double pay     = AppUtils.getDouble(cursor, "pay");
            String cheque  = AppUtils.getString(cursor, "cheque");
            // The shown amount is the sum, e.g. pay 500000 with cheques totalling 200000 gives
            // 700000.
            double chequeAmt = ChequeUtils.getChequeAmount(cheque);
            item.amount    = pay + chequeAmt;

            // Date and time strings are joined with no separator before conversion.
            item.timestamp = AppUtils.toTimestamp(item.date + item.time);
            payItems.add(item);
        }
        cursor.close();

        // Sort by date (newest first)
        Collections.sort(payItems, (a, b) -> {
            if (b.timestamp < a.timestamp) return -1;
            if (b.timestamp == a.timestamp) return 0;
            return 1;
        });

        payAdapter.notifyDataSetChanged();
    }

    public class PayAdapter extends RecyclerView.Adapter<PayAdapter.PayViewHolder> {

        class PayViewHolder extends RecyclerView.ViewHolder {
            LinearLayout   rootLayout;
            TextView       dateText;
            TextView       payText;
            TextView       shareButton;
            TextView       smsButton;
            CircleImageView image;
            TextView       imageText;
            TextView       rowNumber;

            PayViewHolder(View v) {
                super(v);
                rootLayout  = v.findViewById(R.id.lytRoot);
                dateText    = v.findViewById(R.id.txtDate);
                payText     = v.findViewById(R.id.txtPay);
                image       = v.findViewById(R.id.img);
                imageText   = v.findViewById(R.id.txtImg);
                smsButton   = v.findViewById(R.id.txtSms);
                shareButton = v.findViewById(R.id.txtShare);
                rowNumber   = v.findViewById(R.id.txtRow);
                // The row-number view is made visible here because this layout is shared with
                // another list.
                rowNumber.setVisibility(View.VISIBLE);
                AppUtils.applyFonts(rootLayout);
            }
        }

        @Override
        public void onBindViewHolder(PayViewHolder holder, final int position) {
            PayItem item = payItems.get(position);

            // The number is 1-based, so position 0 shows 1.
            holder.rowNumber.setText(String.valueOf(position + 1));
            holder.payText.setText(Html.fromHtml(
                getString(R.string.pay) + " : <b>" + G.getDecimalFormat().format(item.amount) + "</b> " + G.getCurrency()));

            // An empty date hides the whole date line, and the time is only shown together with
            // the date.
            if (item.date.length() > 0) {
                holder.dateText.setText(getString(R.string.date) + " : " + AppUtils.formatDisplay(item.date) + getString(R.string.hour) + " : " + AppUtils.formatDisplay(item.time));
                holder.dateText.setVisibility(View.VISIBLE);
            } else {
                holder.dateText.setVisibility(View.GONE);
            }

            // Load image
            holder.image.setImageBitmap(null);
            holder.imageText.setText(getText(R.string.bank_card));
            // Images are keyed by "seller_pay_" plus the payment id, with lastEditDate passed in.
            new ImageLoader().load(ActivitySellerPayList.this, "seller_pay_" + item.payId, holder.image, item.lastEditDate);

            holder.rootLayout.setOnClickListener(v -> openPay(item, v));

            // Share button is hidden
            holder.shareButton.setVisibility(View.GONE);
            holder.shareButton.setOnClickListener(v -> sharePay(item, v));
            holder.smsButton.setOnClickListener(v -> sendPaySms(item, v));
        }

        private void openPay(PayItem item, View v) {
            prepare();
            Intent intent = new Intent(ActivitySellerPayList.this, ActivityViewSellerPay.class);
            intent.putExtra("seller_pay_id", item.payId);
            startActivity(intent);
        }

        private void sharePay(PayItem item, View v) {
            prepare();
            // sharePay and sendPaySms differ only in the last argument passed to
            // PayMessenger.send.
            new PayMessenger(ActivitySellerPayList.this).send(sellerId + "", item.payId + "", 2);
        }

        private void sendPaySms(PayItem item, View v) {
            prepare();
            new PayMessenger(ActivitySellerPayList.this).send(sellerId + "", item.payId + "", 1);
        }

        @Override
        public int getItemCount() {
            return payItems.size();
        }

        @Override
        public PayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing parent with attachToRoot false gives the row its layout params without
            // adding it, since the RecyclerView attaches it itself.
            View v = LayoutInflater.from(ActivitySellerPayList.this).inflate(R.layout.customer_pay_list_single, parent, false);
            return new PayViewHolder(v);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
}
