/*
 * Lists the purchases of one customer or one seller whose shopping list includes a given product,
 * and hands the tapped purchase's id to the static listener on BuyListDialog. The customer, seller
 * and product ids arrive as intent extras. onResume refills the shared buyList from the database
 * each time the screen resumes, sorts it newest first and refreshes the adapter, which binds its
 * rows from that list. Tapping a row closes the screen and then notifies the listener.
 */
package ir.zallemex.supermarket.back_from_sale;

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
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.product.product.ProductUtils;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.util.ArrayList;
import java.util.Collections;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ImageLoader;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;

public class ActivityBuyList extends BaseActivity {

  MyRecyclerView recyclerView;
  BuyAdapter adapter;
  long customerId, sellerId, productId;

  /**
   * Shared by both load methods and the adapter; each load clears it first, so repeated resumes
   * never stack duplicate rows.
   */
  ArrayList<BuyItem> buyList = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    // Assigned before super.onCreate so the title is already set when the base class's onCreate
    // runs.
    title = getString(R.string.select_buy_list);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recycle_view);
    // A missing extra reads as 0, which the check below treats as "no owner given".
    customerId = getIntent().getLongExtra("customer_id", 0);
    sellerId = getIntent().getLongExtra("seller_id", 0);
    productId = getIntent().getLongExtra("product_id", 0);

    // Only the all-zero case is rejected here; a negative id passes but then loads nothing,
    // because onResume requires an id above 0.
    if (customerId == 0 && sellerId == 0) {

      AppUtils.showToast(R.string.customer_not_found);
      finish();
      return;
    }

    recyclerView = findViewById(R.id.recycler_view);
    recyclerView.setHasFixedSize(true);
    WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(this);
    recyclerView.setLayoutManager(mLayoutManager);
    adapter = new BuyAdapter();
    recyclerView.setAdapter(adapter);
    AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
  }

  /**
   * balance is buy minus pay, offs and the cheque total; sortTime is derived from the date and
   * time strings and drives the display order.
   */
  static class BuyItem {
    long buyId, sortTime, lastEditDate;
    String shopList, date, time;
    double balance, buyAmount, payAmount, offsAmount;
  }

  public class BuyAdapter extends RecyclerView.Adapter<BuyAdapter.BuyViewHolder> {
    class BuyViewHolder extends RecyclerView.ViewHolder {
      LinearLayout rootLayout;
      TextView shopListText, dateText, debitText, imageText;
      CircleImageView image;

      BuyViewHolder(View itemView) {
        super(itemView);
        rootLayout = itemView.findViewById(R.id.lytRoot);
        shopListText = itemView.findViewById(R.id.txtShopList);
        debitText = itemView.findViewById(R.id.txtDebit);
        dateText = itemView.findViewById(R.id.txtDate);
        image = itemView.findViewById(R.id.img);
        imageText = itemView.findViewById(R.id.txtImg);
        AppUtils.applyFont(rootLayout);
      }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public  BuyViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
      // create a new view
      View itemView = LayoutInflater.from(ActivityBuyList.this).inflate(R.layout.back_from_sale_single, parent,
          false);

      return new BuyViewHolder(itemView);
    }

    /**
     * The activity is finished before the listener runs; if no listener is registered, a tap just
     * closes the screen.
     */
    private void openBuy(BuyItem item, View view) {

      finish();
      if (BuyListDialog.listener != null) BuyListDialog.listener.onBuySelected(item.buyId);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(BuyViewHolder holder, int position) {

      BuyItem chq = buyList.get(position);

      holder.shopListText.setText(AppUtils.formatShopList(chq.shopList));
      // An empty date hides the whole date line instead of showing empty labels.
      if (chq.date.length() > 0) {
        holder.dateText.setText(
            getString(R.string.date) + " : " + AppUtils.formatDateText(chq.date) + " " + getString(R.string.hour) + " : "
                + AppUtils.formatDateText(chq.time));
        holder.dateText.setVisibility(View.VISIBLE);
      } else {
        holder.dateText.setVisibility(View.GONE);
      }
      // A negative balance is shown negated in red, so a balance of -500 displays as 500 under the
      // customer-credit label.
      if (chq.balance < 0) {
        holder.debitText.setText(
            Html.fromHtml(getString(R.string.talabe_moshtari) + "<font color='#EE2222'><b>" + App.getNumberFormat()
                .format(-chq.balance) + "</b></font> " + App.getCurrency()));
      } else {
        holder.debitText.setText(
            Html.fromHtml(getString(R.string.debit_from_this_shop) + " : <b>" + App.getNumberFormat().format(chq.balance)
                + "</b> " + App.getCurrency()));
      }
      // Rows are recycled, so the old bitmap is cleared and the icon text set before the new image
      // loads; otherwise the previous row's picture could show.
      holder.image.setImageBitmap(null);
      holder.imageText.setText(getText(R.string.ic_buy));
      ImageLoader imageLoader = new ImageLoader();
      // The image key is customer_buy_ followed by the buy id, and lastEditDate is passed along
      // with it.
      imageLoader.load(getActivityContext(), "customer_buy_" + chq.buyId, holder.image, chq.lastEditDate);
      // The lambda captures this row's item, so a recycled holder always opens the purchase it
      // currently shows.
      holder.rootLayout.setOnClickListener(v -> openBuy(chq, v));
    }

    // Return the size of your data set (invoked by the layout manager)
    @Override
    public int getItemCount() {
      return buyList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
      super.onAttachedToRecyclerView(recyclerView);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Without the required permissions the list stays empty and no query runs.
    if (AppUtils.hasPermissions(this, AppUtils.permissions)) {
      // If both ids are set, the customer's purchases are loaded and the seller id is ignored.
      if (customerId > 0) {
        loadCustomerBuys();
      } else if (sellerId > 0) {
        loadSellerBuys();
      }
    }
  }

  void loadCustomerBuys() {

    buyList.clear();
    // The id is concatenated straight into the SQL text; the id-descending order is replaced by
    // the time sort below.
    String query =
        "select * from customer_buy WHERE " + " remove = 0 AND customer_id = " + customerId
            + " ORDER BY id desc;";
    Cursor cursor = App.getDatabase().rawQuery(query, null);
    while (cursor.moveToNext()) {
      BuyItem item = new BuyItem();

      item.shopList = AppUtils.cursorString(cursor, "customer_shoping_list");
      // A row is kept only if its list text contains both the product id as digits and the product
      // name as substrings; otherwise it is skipped before any other column is read.
      if (!item.shopList.contains(productId + "")) continue;
      if (!item.shopList.contains(ProductUtils.getName(productId))) continue;

      item.buyId = AppUtils.cursorLong(cursor, "customer_buy_id");
      item.date = AppUtils.cursorString(cursor, "customer_buy_date");
      item.time = AppUtils.cursorString(cursor, "customer_buy_time");
      item.buyAmount = AppUtils.cursorDouble(cursor, "buy");
      item.payAmount = AppUtils.cursorDouble(cursor, "pay");
      item.offsAmount = AppUtils.cursorDouble(cursor, "offs");
      item.lastEditDate = AppUtils.cursorLong(cursor, "last_edit_date");

      double cheque = ChequeUtils.getChequeTotal(AppUtils.cursorString(cursor, "cheque"));

      // Example: buy 1000, pay 600, offs 50 and cheques totalling 100 give a balance of 250; a
      // negative result means the customer paid more than the purchase.
      item.balance = AppUtils.sum(item.buyAmount, -item.payAmount, -item.offsAmount, -cheque);

      // The date and time strings are joined with no separator before conversion.
      item.sortTime = AppUtils.toTimestamp(item.date + item.time);
      buyList.add(item);
    }

    cursor.close();

    // The comparator orders by descending sortTime, so 200 sorts before 100; Collections.sort is
    // stable, so equal times keep the query's id-descending order.
    Collections.sort(buyList, (lhs, rhs) ->
    {
      if (rhs.sortTime < lhs.sortTime) {
        return -1;
      } else if (rhs.sortTime == lhs.sortTime) {
        return 0;
      }

      return 1;
    });

    // Called only after sorting, so the adapter never binds the list in its unsorted state.
    adapter.notifyDataSetChanged();

    // The empty message names both the product and the customer, built from their looked-up names.
    if (buyList.size() == 0) {
      recyclerView.setEmptyText(
          getString(R.string.buy_product) + " " + ProductUtils.getName(productId) + " " + getString(
              R.string.for_customer) + " " + CustomerUtils.getName(customerId) + " " + getString(R.string.not_found));
    }
  }

  /**
   * Same steps as loadCustomerBuys, but against the seller_buy table and its seller_-prefixed
   * columns, with a from-seller empty message.
   */
  void loadSellerBuys() {

    buyList.clear();
    String query =
        "select * from seller_buy WHERE " + " remove = 0 AND seller_id = " + sellerId + " ORDER BY id desc;";
    Cursor cursor = App.getDatabase().rawQuery(query, null);
    while (cursor.moveToNext()) {
      BuyItem item = new BuyItem();

      item.shopList = AppUtils.cursorString(cursor, "seller_shoping_list");
      if (!item.shopList.contains(productId + "")) continue;
      if (!item.shopList.contains(ProductUtils.getName(productId))) continue;

      item.buyId = AppUtils.cursorLong(cursor, "seller_buy_id");
      item.date = AppUtils.cursorString(cursor, "seller_buy_date");
      item.time = AppUtils.cursorString(cursor, "seller_buy_time");
      item.buyAmount = AppUtils.cursorDouble(cursor, "buy");
      item.payAmount = AppUtils.cursorDouble(cursor, "pay");
      item.offsAmount = AppUtils.cursorDouble(cursor, "offs");
      item.lastEditDate = AppUtils.cursorLong(cursor, "last_edit_date");

      double cheque = ChequeUtils.getChequeTotal(AppUtils.cursorString(cursor, "cheque"));

      item.balance = AppUtils.sum(item.buyAmount, -item.payAmount, -item.offsAmount, -cheque);

      item.sortTime = AppUtils.toTimestamp(item.date + item.time);
      buyList.add(item);
    }

    cursor.close();

    Collections.sort(buyList, (lhs, rhs) ->
    {
      if (rhs.sortTime < lhs.sortTime) {
        return -1;
      } else if (rhs.sortTime == lhs.sortTime) {
        return 0;
      }

      return 1;
    });

    adapter.notifyDataSetChanged();

    if (buyList.size() == 0) {
      recyclerView.setEmptyText(
          getString(R.string.buy_product) + " " + ProductUtils.getName(productId) + " " + getString(
              R.string.from_seller) + " " + SellerUtils.getName(sellerId) + " " + getString(R.string.not_found));
    }
  }
}
