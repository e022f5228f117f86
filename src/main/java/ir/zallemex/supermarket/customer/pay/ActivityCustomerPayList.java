/*
 * Lists one customer's payments that are not flagged removed, newest first, in a RecyclerView. The
 * customer id and an optional name arrive as intent extras, and without an id the screen closes.
 * Each onResume rebuilds payItems through loadPays and notifies PayAdapter. PayAdapter binds each
 * item and opens or sends a payment when tapped.
 */
package ir.zallemex.supermarket.customer.pay;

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

public class ActivityCustomerPayList extends BaseActivity {
    MyRecyclerView recyclerView;
    PayAdapter adapter;
    ArrayList<PayItem> payItems = new ArrayList<>();
    /**
     * Zero means no customer was passed; onCreate treats it as missing.
     */
    long customerId = 0;
    String customerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        customerName = getIntent().getStringExtra("customer_name");

        if (customerName != null) {
            title = getString(R.string.payes_of) + " " + "\"" + customerName + "\"";
        } else
            title = getString(R.string.payes_list);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recycle_view);

        customerId = getIntent().getLongExtra("customer_id", 0);

        // Calling finish() inside onCreate makes Android go straight to onDestroy, so onResume and
        // loadPays never run with a null adapter.
        if (customerId == 0) {
            AppUtils.showToast(R.string.customer_not_found);
            finish();
            return;
        }


        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager lm = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);
        adapter = new PayAdapter();
        recyclerView.setAdapter(adapter);
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so that edits made in ActivityViewCustomerPay appear on return;
        // without storage permission the list is left as it was.
        if (AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION))
            loadPays();
    }

    public class PayAdapter extends RecyclerView.Adapter<PayAdapter.PayViewHolder> {

        class PayViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout;
            TextView dateText;
            TextView payText;
            CircleImageView image;
            TextView imageText;
            TextView shareButton;
            TextView smsButton;
            TextView rowNumber;

            PayViewHolder(View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.lytRoot);
                dateText = (TextView) view.findViewById(R.id.txtDate);
                payText = (TextView) view.findViewById(R.id.txtPay);
                image = view.findViewById(R.id.img);
                imageText = view.findViewById(R.id.txtImg);
                shareButton = view.findViewById(R.id.txtShare);
                smsButton = view.findViewById(R.id.txtSms);
                rowNumber = view.findViewById(R.id.txtRow);
                // Row numbers are always visible in this list.
                rowNumber.setVisibility(View.VISIBLE);
                AppUtils.applyFont(rootLayout);

            }
        }

        /**
         * Opens the detail screen for this payment by its id.
         */
        private void openPay(PayItem payItem, View view) {
            hideKeyboard();
            Intent intent = new Intent(ActivityCustomerPayList.this, ActivityViewCustomerPay.class);
            intent.putExtra("customer_pay_id", payItem.id);
            startActivity(intent);
        }

        private void sharePay(PayItem payItem, View view) {
            hideKeyboard();
            PayMessenger m = new PayMessenger(ActivityCustomerPayList.this);
            // Sends the customer and payment ids as strings, with 1 as the third argument.
            m.send("" + customerId, "" + payItem.id, 1);
        }


        @Override
        public void onBindViewHolder(PayViewHolder holder, int position) {
            PayItem payItem = payItems.get(position);
            // Numbering is 1-based, so position 0 shows 1.
            holder.rowNumber.setText(String.valueOf(position + 1));

            // Amount is shown in bold, formatted with the app's number format and followed by the
            // currency.
            holder.payText.setText(Html.fromHtml(getString(R.string.pay) + ": <b>"
                    + G.getNumberFormat().format(payItem.amount) + "</b> " + G.getCurrency()));

            // An empty date hides the line, and setting visibility in both branches keeps a reused
            // row from showing another payment's date.
            if (payItem.date.length() > 0) {
                holder.dateText.setText(getString(R.string.date) + ": " + AppUtils.formatDate(payItem.date) + " " + getString(R.string.hour)
                        + " : " + AppUtils.formatDate(payItem.time));
                holder.dateText.setVisibility(View.VISIBLE);
            } else
                holder.dateText.setVisibility(View.GONE);

            // Cleared first so that a reused holder does not show the previous payment's picture.
            holder.image.setImageBitmap(null);
            holder.imageText.setText(getText(R.string.bank_card));
            ImageLoader loader = new ImageLoader();
            hideKeyboard();
            // The image key is "customer_pay_" plus the payment id, passed together with
            // lastEditDate.
            loader.load(ActivityCustomerPayList.this, "customer_pay_" + payItem.id, holder.image, payItem.lastEditDate);
            holder.rootLayout.setOnClickListener(view -> openPay(payItem, view));
            // Only the SMS button is offered on this list.
            holder.shareButton.setVisibility(View.GONE);
            holder.smsButton.setOnClickListener(view -> sharePay(payItem, view));
        }

        @Override
        public PayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ActivityCustomerPayList.this);
            View postRow = inflater.inflate(R.layout.customer_pay_list_single, parent, false);
            return new PayViewHolder(postRow);
        }

        @Override
        public int getItemCount() {
            return payItems.size();
        }// return the number of records

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }


    void loadPays() {
        payItems.clear();
        // The customer id is concatenated as a long, and rows with remove set are skipped.
        String query = "select * from customer_pay WHERE customer_id = "
                + customerId + " AND  remove = 0 ORDER BY id desc;";
        Cursor c = G.getDb().rawQuery(query, null);
        while (c.moveToNext()) {
            PayItem item = new PayItem();
            item.id = AppUtils.getLong(c, "customer_pay_id");
            item.time = AppUtils.getString(c, "customer_pay_time");
            item.date = AppUtils.getString(c, "customer_pay_date");
            // Total is cash pay plus the amount ChequeUtils derives from the cheque column; pay
            // 500 with cheques worth 200 gives 700.
            item.amount = AppUtils.getDouble(c, "pay") + ChequeUtils.getChequeAmount(AppUtils.getString(c, "cheque"));
            // Date and time strings are joined, then converted to millis for sorting.
            item.sortKey = AppUtils.toMillis(item.date + item.time);
            item.lastEditDate = AppUtils.getLong(c, "last_edit_date");

            payItems.add(item);
        }
        c.close();
        // Sorts descending: a comes first when its key is larger. Collections.sort is stable, so
        // equal keys keep the id-descending order from the query.
        Collections.sort(payItems, (a, b) -> b.sortKey < a.sortKey ? -1 : b.sortKey == a.sortKey ? 0 : 1);
        adapter.notifyDataSetChanged();
    }

    /**
     * One row of the list, filled in loadPays.
     */
    static class PayItem {
        long id;
        String time;
        String date;
        double amount;

        long sortKey;
        /**
         * Passed to ImageLoader along with the image key.
         */
        long lastEditDate;
    }


}
