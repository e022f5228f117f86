/*
 * Presents a searchable list of accounts, fund accounts, sellers, customers, products or the
 * products of one buy transfer, chosen by the TABLE_NAME intent extra, and reports the user's pick
 * back through FundAccountSelector's static listeners. onCreate hands loadItems to a
 * BackgroundTask, and the callback given to execute attaches the adapter and installs the search
 * watcher, so filtering starts only after the lists exist. allItems holds the full loaded list and
 * visibleItems the filtered copy the adapter reads. The static selectedIds list is shared with
 * callers: a non-empty list at start opens the screen in multi-select mode, and it is cleared on
 * confirm and on destroy.
 */
package tools.my_selector;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.widget.CheckBox;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.customer.buy.BuyCartHelper;
import ir.zallemex.supermarket.product.product.ProductUtils;
import ir.zallemex.supermarket.seller.buy.BuyUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import tools.AppUtils;
import tools.BackgroundTask;
import tools.BaseActivity;
import tools.ImageLoader;
import tools.Prefs;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;

public class ActivitySelectList extends BaseActivity {

    MyRecyclerView recyclerView;
    EditText searchField;
    TextView sortButton;
    TextView clearSearchButton;
    SelectAdapter adapter;
    /**
     * Full list for the current table; the search watcher rebuilds visibleItems from it on each
     * text change.
     */
    ArrayList<ListItem> allItems = new ArrayList<>();
    /**
     * What the adapter shows; every filter step clears it and refills it from allItems.
     */
    ArrayList<ListItem> visibleItems = new ArrayList<>();
    CheckBox selectAllBox;
    /**
     * Joined with an item's id to form the image key, for example "product_" and 42 give
     * "product_42".
     */
    String imageKeyPrefix = "";
    String iconLabel = "";
    /**
     * Static so a caller can fill it before starting this screen; onCreate creates it only when it
     * is null and otherwise keeps its contents.
     */
    public static ArrayList<Long> selectedIds;

    String tableName = "";
    /**
     * When true, each row shows its checkbox and a click toggles it instead of finishing at once.
     */
    boolean selectionMode;
    boolean multiSelectEnabled;
    /**
     * Zero means nothing is hidden; only the account and fund_acc cases read it.
     */
    long hiddenItemId = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);
        recyclerView = (MyRecyclerView) findViewById(R.id.recycler_view);
        searchField = (EditText) findViewById(R.id.edtSearch);
        clearSearchButton = (TextView) findViewById(R.id.txtSearchBoxClear);
        sortButton = (TextView) findViewById(R.id.txtSort);
        selectAllBox = (CheckBox) findViewById(R.id.select_all);

        // txtSort is the same view as sortButton, so after the steps below it ends hidden; only
        // showSortButton, called for products, makes it visible.
        findViewById(R.id.txtSort).setVisibility(View.GONE);
        findViewById(R.id.txtSearch).setVisibility(View.GONE);
        findViewById(R.id.txtFilter).setVisibility(View.GONE);
        clearSearchButton.setOnClickListener(this::clearSearch);
        sortButton.setVisibility(View.VISIBLE);
        sortButton.setOnClickListener(this::onSortClick);
        tableName = getIntent().getStringExtra("TABLE_NAME");
        hiddenItemId = getIntent().getLongExtra("hide_item", 0);
        multiSelectEnabled = getIntent().getBooleanExtra("multiSelect", false);

        sortButton.setVisibility(View.GONE);

        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SelectAdapter();

        selectAllBox.setVisibility(multiSelectEnabled ? View.VISIBLE : View.GONE);
        selectAllBox.setOnCheckedChangeListener(this::onSelectAllChanged);
        findViewById(R.id.txtOk).setOnClickListener(this::onConfirmClick);
        // Turns a pre-filled selection into multi-select mode with the OK button visible, so the
        // caller's ids show as already checked.
        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }
        if (selectedIds != null && selectedIds.size() > 0) {
            selectionMode = true;
            multiSelectEnabled = true;
            findViewById(R.id.txtOk).setVisibility(View.VISIBLE);
        }
        // Loading dialog; setupSearchWatcher dismisses it once the list has loaded.
        final Dialog dialog = AppUtils.createDialog(this);
        Runnable runnable = () -> {
            loadItems();
        };
        prepareContext();
        BackgroundTask task = new BackgroundTask(runnable, this);
        task.execute(() -> {
            recyclerView.setAdapter(adapter);
            setupSearchWatcher(dialog);
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the shared static list so a later opening of this screen does not start in
        // selection mode with stale ids.
        super.onDestroy();
        if (selectedIds != null) {
            selectedIds.clear();
        }
    }

    /**
     * Fills allItems and visibleItems for tableName and sets the image key prefix and icon label
     * used by the adapter. Search hints and the sort button are set through runOnUiThread because
     * the views may only change on the UI thread. An unknown table leaves both lists as they are.
     */
    void loadItems() {
        switch (tableName) {
            case "account":
                allItems.clear();
                imageKeyPrefix = "fund_acc_";
                iconLabel = getString(R.string.ic_account);
                allItems.addAll(new SelectorHelper().loadAccounts());
                // Drop the item the caller asked to hide
                if (hiddenItemId > 0) {
                    for (ListItem item : allItems) {
                        if (item.itemId == hiddenItemId) {
                            allItems.remove(item);
                            break;
                        }
                    }
                }
                // visibleItems is not cleared here, so this relies on it being empty, as it is on
                // the first load.
                visibleItems.addAll(allItems);
                runOnUiThread(this::setAccountSearchHint);
                break;
            // Fund accounts are loaded first and regular accounts appended after them. The hidden
            // id is stripped after each load: if id 7 is in both lists, the first pass removes the
            // fund entry and the second pass, finding no earlier match, removes the account entry.
            case "fund_acc":
                allItems.clear();
                imageKeyPrefix = "fund_acc_";
                iconLabel = getString(R.string.ic_fund);
                allItems.addAll(new SelectorHelper().loadFundAccounts());
                if (hiddenItemId > 0) {
                    for (ListItem item : allItems) {
                        if (item.itemId == hiddenItemId) {
                            allItems.remove(item);
                            break;
                        }
                    }
                }

                allItems.addAll(new SelectorHelper().loadAccounts());
                if (hiddenItemId > 0) {
                    for (ListItem item : allItems) {
                        if (item.itemId == hiddenItemId) {
                            allItems.remove(item);
                            break;
                        }
                    }
                }

                visibleItems.addAll(allItems);
                runOnUiThread(this::setFundAccountSearchHint);
                break;
            case "seller":
                allItems.clear();
                visibleItems.clear();
                allItems.addAll(new SelectorHelper().loadSellers());
                visibleItems.addAll(allItems);
                String folder = G.getSellerFolder() + "seller_";
                imageKeyPrefix = "seller_";
                iconLabel = getString(R.string.user);
                runOnUiThread(this::setSellerSearchHint);
                break;
            case "customer":
                allItems.clear();
                visibleItems.clear();
                allItems.addAll(new SelectorHelper().loadCustomers());
                visibleItems.addAll(allItems);
                folder = G.getCustomerFolder() + "customer_";
                imageKeyPrefix = "customer_";
                iconLabel = getString(R.string.user);
                runOnUiThread(this::setCustomerSearchHint);
                break;
            // Products are the only table whose sort button is shown; the sort choices in
            // showSortDialog call loadItems again, and the clears below keep that reload from
            // duplicating rows.
            case "product":
                runOnUiThread(this::showSortButton);
                allItems.clear();
                visibleItems.clear();
                allItems.addAll(new SelectorHelper().loadProducts());
                visibleItems.addAll(allItems);
                folder = G.getProductFolder() + "product_";
                imageKeyPrefix = "product_";
                iconLabel = getString(R.string.box);
                runOnUiThread(this::setProductSearchHint);
                break;
            // Builds the list from the JSON items of the transfer given by the "id" extra. Each
            // row is an array whose index 0 is the product id and index 1 a fallback name.
            case "customer_buy":
                allItems.clear();
                imageKeyPrefix = "product_";
                iconLabel = getString(R.string.box);
                folder = G.getProductFolder() + "product_";
                long customerTransfer = getIntent().getLongExtra("id", 0);
                try {
                    String content = BuyCartHelper.getItemsJson(customerTransfer + "");
                    JSONArray jsonArray = new JSONArray(content);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONArray jRow = jsonArray.getJSONArray(i);
                            ListItem item = new ListItem();
                            item.itemId = AppUtils.getLongAt(jRow, 0);
                            // The current product name is preferred; the stored name in the row is
                            // used only when the lookup gives null or an empty string.
                            item.label = ProductUtils.getProductName(item.itemId);
                            if (item.label == null || item.label.length() < 1) {
                                item.label = AppUtils.getStringAt(jRow, 1);
                            }
                            allItems.add(item);

                        } catch (JSONException e) {
                            AppUtils.logError(AppUtils.getLogTag(), e);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                visibleItems.addAll(allItems);
                runOnUiThread(this::setCustomerBuyHint);

                break;
            // Same parsing as customer_buy, but the JSON comes from BuyUtils for the seller side.
            case "seller_buy":
                allItems.clear();
                imageKeyPrefix = "product_";
                iconLabel = getString(R.string.box);
                folder = G.getProductFolder() + "product_";
                long transferId = getIntent().getLongExtra("id", 0);
                try {
                    String content = BuyUtils.getItemsJson(transferId + "");
                    JSONArray jsonArray = new JSONArray(content);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONArray jRow = jsonArray.getJSONArray(i);
                            ListItem item = new ListItem();
                            item.itemId = AppUtils.getLongAt(jRow, 0);
                            item.label = ProductUtils.getProductName(item.itemId);
                            if (item.label == null || item.label.length() < 1) {
                                item.label = AppUtils.getStringAt(jRow, 1);
                            }
                            allItems.add(item);

                        } catch (JSONException e) {
                            AppUtils.logError(AppUtils.getLogTag(), e);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                visibleItems.addAll(allItems);
                runOnUiThread(this::setSellerBuyHint);

                break;
            default:
                break;
        }
    }

    private void setSellerSearchHint() {
        searchField.setHint(getString(R.string.search_in_sellers));
    }

    private void setCustomerSearchHint() {
        searchField.setHint(getString(R.string.search_in_customers));
    }

    private void setAccountSearchHint() {
        searchField.setHint(getString(R.string.search_in_account));
    }

    private void setFundAccountSearchHint() {
        searchField.setHint(getString(R.string.search_in_fund_account));
    }

    private void setProductSearchHint() {
        searchField.setHint(getString(R.string.search_in_products));
    }

    private void setCustomerBuyHint() {
        searchField.setHint(getString(R.string.search_product_in_list));
    }

    private void setSellerBuyHint() {
        searchField.setHint(getString(R.string.search_product_in_list));
    }

    /**
     * One row of the list. label is shown as HTML and searched; secondaryText is searched only
     * when it is not null; imageVersion is passed to the image loader with the image key.
     */
    static class ListItem {
        String label;
        String secondaryText;
        long itemId;
        long imageVersion;
        double amount;
    }

    private void clearSearch(View view) {
        searchField.setText("");
    }

    private void onSortClick(View view) {
        showSortDialog();
    }

    private void showSortButton() {
        sortButton.setVisibility(View.VISIBLE);
    }

    /**
     * Both branches switch on selection mode and show the OK button. Checking replaces the
     * selection with the ids of the rows now visible, so with a filter showing 3 of 10 items only
     * those 3 ids are selected. Unchecking empties the selection. Both rebind every row so the
     * checkboxes match.
     */
    private void onSelectAllChanged(CompoundButton buttonView, boolean show) {
        if (show) {
            selectionMode = true;
            multiSelectEnabled = true;
            findViewById(R.id.txtOk).setVisibility(View.VISIBLE);
            selectedIds.clear();
            for (ListItem item : visibleItems) {
                selectedIds.add(item.itemId);
            }
            Log.i("wevwevwevwe", "array size = " + selectedIds.size());
            adapter.notifyDataSetChanged();
        } else {
            selectionMode = true;
            multiSelectEnabled = true;
            findViewById(R.id.txtOk).setVisibility(View.VISIBLE);
            selectedIds.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An empty selection shows a toast and keeps the screen open. Otherwise the shared list is
     * passed to the listener and then cleared before the screen closes.
     */
    private void onConfirmClick(View view) {
        if (selectedIds.size() == 0) {
            AppUtils.showToast(getString(R.string.nothing_selected));
            return;
        }
        if (FundAccountSelector.selectionListener != null) {
            FundAccountSelector.selectionListener.onItemsSelected(selectedIds);
        }
        if (selectedIds != null) {
            selectedIds.clear();
        }
        finish();
    }

    /**
     * Runs once loading is done: it closes the loading dialog, draws the first rows and only then
     * starts listening for search text.
     */
    private void setupSearchWatcher(Dialog dialog) {
        AppUtils.dismissDialog(dialog);
        adapter.notifyDataSetChanged();
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String text = searchField.getText().toString();
                // The visibility is read before anything changes, so the fade runs only when the
                // text moves between empty and non-empty, not on every keystroke.
                final int visibility = clearSearchButton.getVisibility();
                prepareContext();
                Animation fadeOut = AnimationUtils.loadAnimation(ActivitySelectList.this, R.anim.fade_out_by_alpha);
                prepareContext();
                Animation fadeIn = AnimationUtils.loadAnimation(ActivitySelectList.this, R.anim.fade_in_by_alpha);
                if (text.length() == 0) {
                    if (visibility == View.VISIBLE) {
                        clearSearchButton.startAnimation(fadeOut);
                        sortButton.startAnimation(fadeIn);
                        clearSearchButton.setVisibility(View.GONE);
                        // Clearing the search brings the sort button back only for the product
                        // table.
                        sortButton.setVisibility("product".equals(tableName) ? View.VISIBLE : View.GONE);
                    }
                } else {
                    if (visibility == View.GONE) {
                        clearSearchButton.startAnimation(fadeIn);
                        sortButton.startAnimation(fadeOut);
                        clearSearchButton.setVisibility(View.VISIBLE);
                        sortButton.setVisibility(View.GONE);

                    }
                }
                // Empty text restores the full list without filtering.
                if (text.length() == 0) {
                    visibleItems.clear();
                    visibleItems.addAll(allItems);
                    adapter.notifyDataSetChanged();
                    return;
                }

                // The match is case-sensitive String.contains on the label, then on secondaryText.
                // With labels "Tea" and "Sugar" where Sugar has secondaryText "tea bag", typing
                // "Te" shows only Tea, and typing "bag" shows only Sugar.
                visibleItems.clear();
                adapter.notifyDataSetChanged();
                for (ListItem item : allItems) {
                    if (item.label.contains(text)) {
                        visibleItems.add(item);
                        continue;
                    }
                    if (item.secondaryText == null) {
                        continue;
                    }
                    if (item.secondaryText.contains(text)) {
                        visibleItems.add(item);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds the sort popup with no title and a transparent background, and shows it only if the
     * activity is not finishing. The date-order rows are hidden; only the product table gets
     * handlers, for alphabetical and most-inventory order.
     */
    private void showSortDialog() {
        LayoutInflater factory = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = factory.inflate(R.layout.popup_sort, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) {
            dialog.show();
        }
        TextView txtTitle = (TextView) view.findViewById(R.id.txtFab);
        txtTitle.setText(getText(R.string.sort));
        view.findViewById(R.id.lytOldToNew).setVisibility(View.GONE);
        view.findViewById(R.id.lytNewToOld).setVisibility(View.GONE);
        TextView txtAlphabet = (TextView) view.findViewById(R.id.txtAlphabet);
        TextView txtDebit = (TextView) view.findViewById(R.id.txtDebit);
        TextView txtIcon1 = (TextView) view.findViewById(R.id.txtIcon1);
        TextView txtIcon2 = (TextView) view.findViewById(R.id.txtIcon2);
        txtIcon1.setText(getString(R.string.icon_least_to_most));
        txtIcon2.setText(getString(R.string.icon_most_to_least));

        switch (tableName) {
            case "product":
                txtAlphabet.setText(R.string.alphabet);
                txtDebit.setText(R.string.most_inventory);

                ((View) txtAlphabet.getParent()).setOnClickListener(v -> {
                    sortByAlphabet(dialog, v);
                });
                ((View) txtDebit.getParent()).setOnClickListener(v -> {
                    sortByInventory(dialog, v);
                });
                break;
        }
        AppUtils.applyFont((ViewGroup) view);
    }

    /**
     * Stores the inventory order under Prefs.settings before clearing the helper cache and
     * reloading, then redraws and closes the popup.
     */
    private void sortByInventory(Dialog dialog, View v) {
        Prefs.putString(Prefs.settings, "inventory");
        SelectorHelper.clearCache();
        loadItems();
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    /**
     * Same steps as sortByInventory but with the alphabet order.
     */
    private void sortByAlphabet(Dialog dialog, View v) {
        Prefs.putString(Prefs.settings, "alphabet");
        SelectorHelper.clearCache();
        loadItems();
        adapter.notifyDataSetChanged();
        dialog.dismiss();
    }

    public class SelectAdapter extends RecyclerView.Adapter<SelectAdapter.ItemHolder> {

        /**
         * Binds a row from visibleItems. The bitmap is cleared first so a recycled row does not
         * show the previous item's image while the loader fills it. The checkbox listener keeps
         * selectedIds in step with the box, adding an id only if it is missing; because itemId is
         * a long, remove boxes it and removes by value, not by index.
         */
        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            final ListItem item = visibleItems.get(position);
            holder.titleText.setText(Html.fromHtml(item.label));
            holder.image.setImageBitmap(null);
            holder.imageLabel.setText(iconLabel);
            ImageLoader loader = new ImageLoader();
            prepareContext();
            loader.load(ActivitySelectList.this, imageKeyPrefix + item.itemId, holder.image, item.imageVersion);
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (holder.checkBox.isChecked()) {
                    if (!selectedIds.contains(item.itemId)) {
                        selectedIds.add(item.itemId);
                    }
                } else {
                    selectedIds.remove(item.itemId);
                }
            });
            holder.root.setOnClickListener(v -> {
                onItemClick(holder, item, v);
            });
            // In selection mode the box is set from selectedIds, so rows bound after select-all or
            // a reload show the right state.
            if (selectionMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            if (selectionMode) {
                if (selectedIds.contains(item.itemId)) {
                    holder.checkBox.setCheckedImmediately(true);
                } else {
                    holder.checkBox.setCheckedImmediately(false);
                }
            }
            // Long-press is only wired when multi-select is allowed; it is the way into selection
            // mode when the list starts empty.
            if (multiSelectEnabled) {
                holder.root.setOnLongClickListener(v -> {
                    onItemLongClick(holder, item, v);
                    return true;
                });
            }
        }

        /**
         * Does nothing once selection mode is on. Otherwise it selects this item, switches on
         * selection mode, rebinds all rows so every checkbox appears and shows the OK button.
         */
        private void onItemLongClick(ItemHolder holder, ListItem item, View v) {
            if (selectionMode || holder.checkBox.getVisibility() == View.VISIBLE) {
                return;
            }
            if (!selectedIds.contains(item.itemId)) {
                selectedIds.add(item.itemId);
            }
            selectionMode = true;
            holder.checkBox.setCheckedImmediately(true);
            adapter.notifyDataSetChanged();
            findViewById(R.id.txtOk).setVisibility(View.VISIBLE);
        }

        /**
         * In selection mode a click toggles the checkbox, and the checkbox listener updates
         * selectedIds. Otherwise the click finishes the screen: in multi-select mode the id is
         * added and the shared list goes to selectionListener, and in single mode only the id goes
         * to singleListener.
         */
        private void onItemClick(ItemHolder holder, ListItem item, View v) {
            if (selectionMode) {
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
            } else {
                if (multiSelectEnabled) {
                    selectedIds.add(item.itemId);
                    if (FundAccountSelector.selectionListener != null) {
                        FundAccountSelector.selectionListener.onItemsSelected(selectedIds);
                    }
                } else {
                    if (FundAccountSelector.singleListener != null) {
                        FundAccountSelector.singleListener.onItemSelected(item.itemId);
                    }
                }
                finish();
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ActivitySelectList.this).inflate(R.layout.list_select_single, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public int getItemCount() {
            return visibleItems.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Holds the row views, looked up once when the holder is created; text colour, icon text
         * size and font are applied here rather than on each bind.
         */
        class ItemHolder extends RecyclerView.ViewHolder {
            LinearLayout root;
            TextView titleText, imageLabel;
            com.rey.material.widget.CheckBox checkBox;
            CircleImageView image;

            ItemHolder(View view) {
                super(view);
                root = (LinearLayout) view.findViewById(R.id.lytRoot);
                titleText = (TextView) view.findViewById(R.id.txt);
                image = (CircleImageView) view.findViewById(R.id.img);
                checkBox = (com.rey.material.widget.CheckBox) view.findViewById(R.id.chk);
                imageLabel = (TextView) view.findViewById(R.id.txtImg);
                titleText.setTextColor(ContextCompat.getColor(ActivitySelectList.this, R.color.textVeryDark));
                imageLabel.setTextSize(AppUtils.getDimenPx(R.dimen._12sdp));
                AppUtils.applyFont(root);
            }
        }
    }

}
