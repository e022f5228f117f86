/*
 * Builds a horizontal bar chart for one of six ranked reports, chosen by the "query" extra. It
 * sums amounts per customer, product or seller from rows whose remove is 0, optionally within an
 * inclusive date range, and lists them largest first. loadItems fills allItems and visibleItems.
 * refreshChart then derives scale from the RecyclerView width and the top total and attaches
 * ChartAdapter, which sizes each bar as scale times its total. Tapping a bar opens a menu to view
 * the entity or hide the bar. Hiding fades the row, removes it from visibleItems only, and
 * recomputes scale from the new top total.
 */
package ir.zallemex.supermarket.report;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.product.product.ProductUtils;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.util.ArrayList;
import java.util.Collections;

import tools.AppUtils;
import tools.BackgroundTask;
import tools.BaseActivity;
import tools.WrapContentLinearLayoutManager;

/**
 * صفحه نمایش نمودار میله‌ای گزارش‌ها.
 * داده‌ها بر اساس گزارش انتخاب شده (معیار، بازه تاریخ) پردازش و
 * به صورت میله‌هایی با عرض متناسب با مقدار نمایش داده می‌شوند.
 * امکان مشاهده اطلاعات بیشتر یا مخفی کردن از نمودار وجود دارد.
 */
public class ActivityChart extends BaseActivity {
    /**
     * Created in onCreate but attached to recyclerView only in refreshChart, after the data is
     * loaded.
     */
    ChartAdapter adapter;
    RecyclerView recyclerView;
    TextView titleView;
    /**
     * Report key from the intent that selects the branch in loadItems; a key that matches no
     * branch leaves the chart empty.
     */
    String query;
    long startDate;
    long endDate;
    /**
     * True only when both dates are positive. A missing extra defaults to 0, so giving just one
     * bound turns date filtering off entirely.
     */
    boolean hasDateRange;
    /**
     * RecyclerView width in pixels, read each time scale is computed.
     */
    int chartWidth;
    /**
     * Pixels per unit of total, so the top bar spans the full width; stays 0 until a positive
     * maximum is found.
     */
    float scale;
    Dialog loadingDialog;
    /**
     * What the adapter shows, in descending order of total; hiding removes entries from here only.
     */
    ArrayList<ChartItem> visibleItems = new ArrayList<>();
    /**
     * Every aggregated item, one per id, sorted descending by loadItems; hidden items remain here.
     */
    ArrayList<ChartItem> allItems = new ArrayList<>();

    /**
     * One bar: the entity name, the formatted running total, the id used to merge rows, the
     * numeric total used for sorting and width, and the action that opens the entity.
     */
    static class ChartItem {
        String label;
        String amountText;
        long itemId;
        double total;
        View.OnClickListener clickListener;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_chart);

        query = getIntent().getStringExtra("query");
        startDate = getIntent().getLongExtra("startDate", 0);
        endDate = getIntent().getLongExtra("endDate", 0);
        String headerInfo = getIntent().getStringExtra("info");
        hasDateRange = startDate > 0 && endDate > 0;
        // Without a report key nothing can be loaded, so the screen closes right away.
        if (query == null) {
            AppUtils.showToast(R.string.error_try_again);
            finish();
            return;
        }

        recyclerView = findViewById(R.id.recycler_view);
        titleView = findViewById(R.id.txtX);
        TextView yAxisView = findViewById(R.id.txtY);

        if (headerInfo != null) {
            // The info extra is HTML, rendered into the header.
            titleView.setText(Html.fromHtml(headerInfo));
        }

        recyclerView = findViewById(R.id.recycler_view);
        // Tells RecyclerView that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is not set yet; refreshChart sets it once the lists are filled.
        adapter = new ChartAdapter();

        loadingDialog = AppUtils.createLoadingDialog(this);
        refreshLayout();
        // loadItems fills the lists, and refreshChart, given to execute, sizes and shows them and
        // dismisses loadingDialog. refreshChart needs visibleItems already filled and sorted.
        new BackgroundTask(this::loadItems, this).execute(ActivityChart.this::refreshChart);
    }

    /** بارگذاری داده‌ها از پایگاه داده بر اساس نوع گزارش و بازه تاریخ */
    void loadItems() {
        // Clearing both lists lets a repeated load start over instead of adding to old totals.
        allItems.clear();
        visibleItems.clear();

        switch (query) {
            case "customer_most_buy": {
                title = getString(R.string.most_buy_customer);
                Cursor c = App.getDatabase().rawQuery("SELECT " +
                        "customer_buy_id,customer_id,buy,customer_buy_date" +
                        " FROM " + "customer_buy" + "  WHERE " +
                        "id" + " > 0 AND " + "remove" + " = 0 ", null);
                // Each row is one purchase. Rows for customers that no longer exist are skipped,
                // and the rest are merged per customer_id; the other five branches follow this
                // pattern with their own table and amount column.
                while (c.moveToNext()) {
                    long customerId = AppUtils.getCursorLong(c, "customer_id");
                    if (!CustomerUtils.customerExists("" + customerId)) {
                        continue;
                    }

                    // The lambda runs at once while c still points at this row, so it reads this
                    // row's amount.
                    Runnable performAccumulation = () -> accumulateCustomerBuy(customerId, c);
                    if (hasDateRange) {
                        String dateStr = AppUtils.getCursorString(c, "customer_buy_date");
                        long parsedDate = AppUtils.parseDate(dateStr);
                        // Both bounds are inclusive; e.g. startDate 1000 and endDate 2000 keep
                        // rows parsed as 1000 or 2000 and drop 2001.
                        if (parsedDate >= startDate && parsedDate <= endDate) {
                            performAccumulation.run();
                        }
                    } else {
                        performAccumulation.run();
                    }
                }
                c.close();
                break;
            }

            // Sums output_count per existing product; the totals are quantities, not money.
            case "mostOutputProduct": {
                title = getString(R.string.most_output_product);
                Cursor c = App.getDatabase().rawQuery("SELECT " +
                        "output_id,product_id,output_count,output_date" +
                        " FROM " + "output" + "  WHERE " +
                        "id" + " > 0 AND " + "remove" + " = 0 ", null);
                while (c.moveToNext()) {
                    long productId = AppUtils.getCursorLong(c, "product_id");
                    if (!ProductUtils.productExists("" + productId)) {
                        continue;
                    }

                    Runnable performAccumulation = () -> accumulateProductOutput(productId, c);
                    if (hasDateRange) {
                        String dateStr = AppUtils.getCursorString(c, "output_date");
                        long parsedDate = AppUtils.parseDate(dateStr);
                        if (parsedDate >= startDate && parsedDate <= endDate) {
                            performAccumulation.run();
                        }
                    } else {
                        performAccumulation.run();
                    }
                }
                c.close();
                break;
            }

            // Sums pay per existing customer from customer_pay.
            case "customer_most_pay": {
                title = getString(R.string.most_pay_customer);
                Cursor c = App.getDatabase().rawQuery("SELECT " +
                        "customer_pay_id,customer_id,pay,customer_pay_date" +
                        " FROM " + "customer_pay" + "  WHERE " +
                        "id" + " > 0 AND " + "remove" + " = 0 ", null);
                while (c.moveToNext()) {
                    long customerId = AppUtils.getCursorLong(c, "customer_id");
                    if (!CustomerUtils.customerExists("" + customerId)) {
                        continue;
                    }

                    Runnable performAccumulation = () -> accumulateCustomerPay(customerId, c);
                    if (hasDateRange) {
                        String dateStr = AppUtils.getCursorString(c, "customer_pay_date");
                        long parsedDate = AppUtils.parseDate(dateStr);
                        if (parsedDate >= startDate && parsedDate <= endDate) {
                            performAccumulation.run();
                        }
                    } else {
                        performAccumulation.run();
                    }
                }
                c.close();
                break;
            }

            // Sums input quantities per existing product.
            case "mostInputProduct": {
                title = getString(R.string.most_input_product);
                Cursor c = App.getDatabase().rawQuery("SELECT " +
                        "input_id,product_id,input,input_date" +
                        " FROM " + "input" + "  WHERE " +
                        "id" + " > 0 AND " + "remove" + " = 0 ", null);
                while (c.moveToNext()) {
                    long productId = AppUtils.getCursorLong(c, "product_id");
                    if (!ProductUtils.productExists("" + productId)) {
                        continue;
                    }

                    Runnable performAccumulation = () -> accumulateProductInput(productId, c);
                    if (hasDateRange) {
                        String dateStr = AppUtils.getCursorString(c, "input_date");
                        long parsedDate = AppUtils.parseDate(dateStr);
                        if (parsedDate >= startDate && parsedDate <= endDate) {
                            performAccumulation.run();
                        }
                    } else {
                        performAccumulation.run();
                    }
                }
                c.close();
                break;
            }

            // Sums buy per existing seller from seller_buy.
            case "seller_most_buy": {
                title = getString(R.string.most_buy_seller);
                Cursor c = App.getDatabase().rawQuery("SELECT " +
                        "seller_buy_id,seller_id,buy,seller_buy_date" +
                        " FROM " + "seller_buy" + "  WHERE " +
                        "id" + " > 0 AND " + "remove" + " = 0 ", null);
                while (c.moveToNext()) {
                    long sellerId = AppUtils.getCursorLong(c, "seller_id");
                    if (!SellerUtils.sellerExists("" + sellerId)) {
                        continue;
                    }

                    Runnable performAccumulation = () -> accumulateSellerBuy(sellerId, c);
                    if (hasDateRange) {
                        String dateStr = AppUtils.getCursorString(c, "seller_buy_date");
                        long parsedDate = AppUtils.parseDate(dateStr);
                        if (parsedDate >= startDate && parsedDate <= endDate) {
                            performAccumulation.run();
                        }
                    } else {
                        performAccumulation.run();
                    }
                }
                c.close();
                break;
            }

            // Sums pay per existing seller from seller_pay.
            case "seller_most_pay": {
                title = getString(R.string.most_pay_seller);
                Cursor c = App.getDatabase().rawQuery("SELECT " +
                        "seller_pay_id,seller_id,pay,seller_pay_date" +
                        " FROM " + "seller_pay" + "  WHERE " +
                        "id" + " > 0 AND " + "remove" + " = 0 ", null);
                while (c.moveToNext()) {
                    long sellerId = AppUtils.getCursorLong(c, "seller_id");
                    if (!SellerUtils.sellerExists("" + sellerId)) {
                        continue;
                    }

                    Runnable performAccumulation = () -> accumulateSellerPay(sellerId, c);
                    if (hasDateRange) {
                        String dateStr = AppUtils.getCursorString(c, "seller_pay_date");
                        long parsedDate = AppUtils.parseDate(dateStr);
                        if (parsedDate >= startDate && parsedDate <= endDate) {
                            performAccumulation.run();
                        }
                    } else {
                        performAccumulation.run();
                    }
                }
                c.close();
                break;
            }
        }

        // مرتب‌سازی بر اساس مقدار نزولی
        Collections.sort(allItems, (a, b) -> Double.compare(b.total, a.total));
        // visibleItems starts as a copy of the sorted list, so index 0 holds the largest total
        // that refreshChart and hideChartItem scale by.
        visibleItems.addAll(allItems);
    }

    // متدهای جمع‌آوری داده با استفاده از clickListener
    private void accumulateCustomerBuy(long customerId, Cursor c) {
        // A new ChartItem is built on every call but added only when the id is new. A repeated id
        // only updates the existing item's total and text, so its label and listener stay those
        // from the first row. E.g. rows (customer 5, 100), (customer 5, 50) and (customer 7, 200)
        // give two items: 5 with 150 and 7 with 200.
        ChartItem item = new ChartItem();
        item.itemId = customerId;
        item.clickListener = (View.OnClickListener) v -> openCustomerBuy(customerId, v);

        double buyAmount = AppUtils.getCursorDouble(c, "buy");
        int existingIndex = indexOfItem(customerId);
        if (existingIndex == -1) {
            item.label = CustomerUtils.getCustomerName(customerId);
            item.total = buyAmount;
            item.amountText = App.getNumberFormat().format(buyAmount) + " " + App.getCurrency();
            allItems.add(item);
        } else {
            allItems.get(existingIndex).total += buyAmount;
            ChartItem existing = allItems.get(existingIndex);
            // The text is rebuilt from the new running total, using the app's number format and
            // currency.
            allItems.get(existingIndex).amountText =
                    App.getNumberFormat().format(existing.total) + " " + App.getCurrency();
        }
    }

    private void accumulateProductOutput(long productId, Cursor c) {
        ChartItem item = new ChartItem();
        item.itemId = productId;
        item.clickListener = (View.OnClickListener) v -> openOutputProduct(productId, v);

        // Product amounts are followed by the text ProductUtils.formatQuantity returns instead of
        // a currency; merging otherwise works as in accumulateCustomerBuy.
        double outputAmount = AppUtils.getCursorDouble(c, "output_count");
        int existingIndex = indexOfItem(productId);
        if (existingIndex == -1) {
            item.label = ProductUtils.getProductName(productId);
            item.total = outputAmount;
            item.amountText = App.getNumberFormat().format(outputAmount) + " " +
                    ProductUtils.formatQuantity("" + productId, getString(R.string.number));
            allItems.add(item);
        } else {
            allItems.get(existingIndex).total += outputAmount;
            ChartItem existing = allItems.get(existingIndex);
            allItems.get(existingIndex).amountText =
                    App.getNumberFormat().format(existing.total) + " " +
                            ProductUtils.formatQuantity("" + productId, getString(R.string.number));
        }
    }

    private void accumulateCustomerPay(long customerId, Cursor c) {
        // Same merge as accumulateCustomerBuy, summing the pay column per customer.
        ChartItem item = new ChartItem();
        item.itemId = customerId;
        item.clickListener = (View.OnClickListener) v -> openCustomerPay(customerId, v);

        double payAmount = AppUtils.getCursorDouble(c, "pay");
        int existingIndex = indexOfItem(customerId);
        if (existingIndex == -1) {
            item.label = CustomerUtils.getCustomerName(customerId);
            item.total = payAmount;
            item.amountText = App.getNumberFormat().format(payAmount) + " " + App.getCurrency();
            allItems.add(item);
        } else {
            allItems.get(existingIndex).total += payAmount;
            ChartItem existing = allItems.get(existingIndex);
            allItems.get(existingIndex).amountText =
                    App.getNumberFormat().format(existing.total) + " " + App.getCurrency();
        }
    }

    private void accumulateProductInput(long productId, Cursor c) {
        // Same merge as accumulateProductOutput, summing input quantities per product.
        ChartItem item = new ChartItem();
        item.itemId = productId;
        item.clickListener = (View.OnClickListener) v -> openInputProduct(productId, v);

        double inputAmount = AppUtils.getCursorDouble(c, "input");
        int existingIndex = indexOfItem(productId);
        if (existingIndex == -1) {
            item.label = ProductUtils.getProductName(productId);
            item.total = inputAmount;
            item.amountText = App.getNumberFormat().format(inputAmount) + " " +
                    ProductUtils.formatQuantity("" + productId, getString(R.string.number));
            allItems.add(item);
        } else {
            allItems.get(existingIndex).total += inputAmount;
            ChartItem existing = allItems.get(existingIndex);
            allItems.get(existingIndex).amountText =
                    App.getNumberFormat().format(existing.total) + " " +
                            ProductUtils.formatQuantity("" + productId, getString(R.string.number));
        }
    }

    private void accumulateSellerPay(long sellerId, Cursor c) {
        // Same merge rule, summing pay per seller with the currency suffix.
        ChartItem item = new ChartItem();
        item.itemId = sellerId;
        item.clickListener = (View.OnClickListener) v -> openSellerPay(sellerId, v);

        double payAmount = AppUtils.getCursorDouble(c, "pay");
        int existingIndex = indexOfItem(sellerId);
        if (existingIndex == -1) {
            item.label = SellerUtils.getSellerName(sellerId);
            item.total = payAmount;
            item.amountText = App.getNumberFormat().format(payAmount) + " " + App.getCurrency();
            allItems.add(item);
        } else {
            allItems.get(existingIndex).total += payAmount;
            ChartItem existing = allItems.get(existingIndex);
            allItems.get(existingIndex).amountText =
                    App.getNumberFormat().format(existing.total) + " " + App.getCurrency();
        }
    }

    private void accumulateSellerBuy(long sellerId, Cursor c) {
        // Same merge rule, summing buy per seller with the currency suffix.
        ChartItem item = new ChartItem();
        item.itemId = sellerId;
        item.clickListener = (View.OnClickListener) v -> openSellerBuy(sellerId, v);

        double buyAmount = AppUtils.getCursorDouble(c, "buy");
        int existingIndex = indexOfItem(sellerId);
        if (existingIndex == -1) {
            item.label = SellerUtils.getSellerName(sellerId);
            item.total = buyAmount;
            item.amountText = App.getNumberFormat().format(buyAmount) + " " + App.getCurrency();
            allItems.add(item);
        } else {
            allItems.get(existingIndex).total += buyAmount;
            ChartItem existing = allItems.get(existingIndex);
            allItems.get(existingIndex).amountText =
                    App.getNumberFormat().format(existing.total) + " " + App.getCurrency();
        }
    }

    private void refreshChart() {
        // scale is the width divided by the largest total; e.g. a width of 1000 px with totals 200
        // and 150 gives scale 5, so the bars are 1000 and 750 px.
        chartWidth = recyclerView.getWidth();

        if (visibleItems.size() > 0) {
            double maxTotal = visibleItems.get(0).total;
            // With no items or a non-positive top total, scale keeps its earlier value (0 on the
            // first run), which avoids dividing by zero.
            if (maxTotal > 0) {
                scale = (float) (chartWidth / maxTotal);
            }
        }
        // Attaching the adapter here is what first makes the bars appear.
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        AppUtils.dismissDialog(loadingDialog);
    }

    /** نمایش منوی گزینه‌های هر آیتم نمودار */
    void showItemMenu(final View view, final int position) {
        // position is the adapter position read at tap time, which matches visibleItems because
        // the list changes only together with the removal notice.
        final ChartItem chartItem = visibleItems.get(position);

        LayoutInflater inflater = this.getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View popupView = inflater.inflate(R.layout.popup_empty, null);
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(true);
        refreshLayout();
        if (!this.isFinishing()) {
            dialog.show();
        }

        TextView txtTitle = (TextView) popupView.findViewById(R.id.txtFab);
        refreshLayout();
        txtTitle.setText(getString(R.string.chart));
        LinearLayout linearLayout = popupView.findViewById(R.id.lytAll);

        final View viewItem = getLayoutInflater().inflate(R.layout.popup_list_single, null);
        TextView txtText1 = viewItem.findViewById(R.id.txt);
        TextView txtIcon1 = viewItem.findViewById(R.id.txtIcon);
        refreshLayout();
        txtText1.setText(getString(R.string.view));
        refreshLayout();
        txtIcon1.setText(getString(R.string.ic_view));
        linearLayout.addView(viewItem);
        // The view row runs the item's own opener; this row does not dismiss the menu.
        if (chartItem.clickListener != null) {
            viewItem.setOnClickListener(chartItem.clickListener);
        }

        final View viewHide = getLayoutInflater().inflate(R.layout.popup_list_single, null);
        TextView txtText2 = viewHide.findViewById(R.id.txt);
        TextView txtIcon2 = viewHide.findViewById(R.id.txtIcon);
        refreshLayout();
        txtText2.setText(getString(R.string.hide_from_chart));
        refreshLayout();
        txtIcon2.setText(getString(R.string.ic_hide));
        linearLayout.addView(viewHide);
        // The index is looked up when hide is tapped, not when the menu opened, so an earlier hide
        // cannot make it point at another item; -1 only closes the menu.
        viewHide.setOnClickListener(v -> hideChartItem(visibleItems.indexOf(chartItem), view, dialog, v));

        AppUtils.applyFont((ViewGroup) popupView);
    }

    /** مخفی کردن یک آیتم از نمودار با افکت انیمیشن محو شدن */
    private void hideChartItem(int position, View rootView, Dialog dialog, View view) {
        // A missing item only closes the menu.
        if (position < 0) {
            dialog.dismiss();
            return;
        }
        final ChartItem hiddenItem = visibleItems.get(position);

        refreshLayout();
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        // Keeps the row at its faded end state instead of snapping back while the removal is
        // pending.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {}

            @Override
            public void onAnimationEnd(Animation a) {
                // Looked up again at animation end, since the list may have changed during the
                // fade; an item that is already gone is ignored.
                int index = visibleItems.indexOf(hiddenItem);
                if (index < 0) {
                    return;
                }
                visibleItems.remove(index);

                // Recomputing from the new first item lets the remaining bars grow when the
                // largest is hidden; e.g. width 1000 with totals 200 and 150: hiding 200 gives
                // scale about 6.67, so the 150 bar becomes 1000 px.
                chartWidth = recyclerView.getWidth();
                if (visibleItems.size() > 0) {
                    double maxTotal = visibleItems.get(0).total;
                    if (maxTotal > 0) {
                        scale = (float) (chartWidth / maxTotal);
                    }
                }
                // The list is now one shorter, which matches the removal notice.
                adapter.notifyItemRemoved(index);
                // After a 460 ms delay, a full rebind applies the new scale to every remaining
                // bar, which notifyItemRemoved alone does not redraw.
                new Handler().postDelayed(ActivityChart.this::refreshAdapter, 460);
            }

            @Override
            public void onAnimationRepeat(Animation a) {}
        });

        // rootView is the tapped row, passed in from showItemMenu.
        rootView.startAnimation(animation);
        dialog.dismiss();
    }
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    // توابع باز کردن صفحات مربوطه
    private void openCustomerBuy(long customerId, View v) {
        // Buy and pay reports both open the same customer screen; the product and seller pairs
        // below do the same.
        refreshLayout();
        CustomerUtils.openCustomer(ActivityChart.this, customerId);
    }

    private void openOutputProduct(long productId, View v) {
        refreshLayout();
        ProductUtils.openProduct(ActivityChart.this, productId);
    }

    private void openCustomerPay(long customerId, View v) {
        refreshLayout();
        CustomerUtils.openCustomer(ActivityChart.this, customerId);
    }

    private void openInputProduct(long productId, View v) {
        refreshLayout();
        ProductUtils.openProduct(ActivityChart.this, productId);
    }

    private void openSellerPay(long sellerId, View v) {
        refreshLayout();
        SellerUtils.openSeller(ActivityChart.this, sellerId);
    }

    private void openSellerBuy(long sellerId, View v) {
        refreshLayout();
        SellerUtils.openSeller(ActivityChart.this, sellerId);
    }

    /** یافتن اندیس یک شناسه مشخص در لیست تجمیعی */
    int indexOfItem(long itemId) {
        // Returns the first position whose itemId matches, or -1; the accumulate methods use it to
        // choose between adding and merging.
        for (ChartItem item : allItems) {
            if (itemId == item.itemId) {
                return allItems.indexOf(item);
            }
        }
        return -1;
    }

    /**
     * آداپتر RecyclerView برای نمایش میله‌های نمودار.
     * هر آیتم شامل عنوان، مبلغ و یک میله است.
     */
    public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartViewHolder> {
        /**
         * Holds a row's views; the font is applied once when the holder is created, not on every
         * bind.
         */
        class ChartViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootView;
            TextView titleText;
            TextView valueText;
            TextView chartBar;

            ChartViewHolder(View itemView) {
                super(itemView);
                rootView = itemView.findViewById(R.id.lytRoot);
                titleText = itemView.findViewById(R.id.txtTitle);
                valueText = itemView.findViewById(R.id.txtValue);
                chartBar = itemView.findViewById(R.id.txtChart);
                AppUtils.applyFont(rootView);
            }
        }

        ChartAdapter() {}

        @Override
        public void onBindViewHolder(final ChartViewHolder holder, int position) {
            ChartItem item = visibleItems.get(position);

            holder.titleText.setText(item.label);
            holder.valueText.setText(item.amountText);

            // تنظیم عرض میله بر اساس مقدار نسبی
            ViewGroup.LayoutParams params = holder.chartBar.getLayoutParams();
            // The bar width is truncated to whole pixels; with scale 5, a total of 150.9 gives
            // 754.
            params.width = (int) (scale * item.total);
            holder.chartBar.setLayoutParams(params);

            // The position is read from the holder at tap time, so it stays current after a removal.
            holder.rootView.setOnClickListener(v -> onItemClicked(holder, position, v));
        }

        private void onItemClicked(ChartViewHolder holder, int position, View v) {
            // NO_POSITION means the holder is no longer tied to a row, for example during its
            // removal, so the tap is ignored.
            int current = holder.getAdapterPosition();
            if (current == RecyclerView.NO_POSITION) {
                return;
            }
            // Passes the row view so that hiding fades this exact row.
            showItemMenu(holder.rootView, current);
        }

        @Override
        public int getItemCount() {
            // Counts only visible items, so hidden bars drop out of the list.
            return visibleItems.size();
        }

        @Override
        public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent but not attached, so the row gets RecyclerView layout
            // params that onBindViewHolder then resizes.
            View itemView = LayoutInflater.from(ActivityChart.this)
                    .inflate(R.layout.list_chart_single, parent, false);
            return new ChartViewHolder(itemView);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
}
