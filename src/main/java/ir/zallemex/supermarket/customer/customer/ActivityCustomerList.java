/*
 * Shows the customers stored in the local customer table (rows with remove = 0), with a balance
 * per customer, a live search, five sort choices, a summary bar, and per-row actions that open
 * other screens. loadCustomers fills allCustomers with the rows the current user may see, copies
 * them into shownCustomers, sorts both, and reapplies any search; the adapter and updateSummary
 * read only shownCustomers. The chosen sort is saved in shared preferences and read back by
 * loadSavedQuery on every reload. refreshData runs on resume and on swipe; it may start a sync
 * through ActionDialog and PermissionDialog and reloads when that sync reports a change.
 */
package ir.zallemex.supermarket.customer.customer;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.b;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.back_from_sale.ActivityBackFromSale;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.buy.ActivityAddOrEditCustomerBuy;
import ir.zallemex.supermarket.customer.buy.ActivityCustomerBuyList;
import ir.zallemex.supermarket.customer.buy.BuyCartHelper;
import ir.zallemex.supermarket.customer.pay.ActivityAddOrEditCustomerPay;
import ir.zallemex.supermarket.customer.pay.ActivityCustomerPayList;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.report.ActivityBuyPayReport;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import tools.WrapContentLinearLayoutManager;
import tools.AccountMode;
import tools.PayMessenger;
import tools.PermissionDialog;
import tools.BaseActivity2;
import tools.ActionDialog;
import tools.AppUtils;
import tools.DatabaseProvider;
import tools.ImageLoader;
import tools.DialogUtils;
import tools.custom_views.SearchBar;

public class ActivityCustomerList extends BaseActivity2 implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance. onViewClick clears it before opening a customer's
     * view screen, so the next onResume skips refreshData once; onResume then sets it back to
     * true.
     */
    public static boolean refreshOnResume;
    CustomerAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    EditText searchEdit;
    TextView emptyTitle;
    ImageView emptyImage;
    LinearLayout emptyLayout;
    /**
     * Starts true in onCreate, so onWindowFocusChanged runs its notice check on the first focus
     * gain only.
     */
    boolean firstWindowFocus;
    /**
     * True while a sync started by refreshData is pending. While it is set, loadCustomers leaves
     * the refresh spinner running, and onSyncFinished clears it.
     */
    boolean syncing;
    /**
     * allCustomers keeps the chosen sort order and holds only rows this user may see.
     * shownCustomers is the filtered subset that the adapter and summary read.
     */
    ArrayList<CustomerItem> allCustomers = new ArrayList<>();
    ArrayList<CustomerItem> shownCustomers = new ArrayList<>();
    /**
     * Last text read from the search box. onBindViewHolder highlights only when it is non-empty,
     * so it must be reset to "" when the box is cleared.
     */
    String searchText = "";
    /**
     * Set inside loadCustomers' row loop, and true only when that load used the "lastBuy" key. The
     * adapter then appends each row's last-buy label. If the cursor yields no rows, it keeps its
     * earlier value.
     */
    boolean showLastBuy = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DatabaseProvider.Storage.init(this);
                loadCustomers(loadSavedQuery());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);

        findViewById(R.id.lytLogIn).setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.edtSearch);
        emptyTitle = (TextView) findViewById(R.id.txtNoItem);
        emptyImage = (ImageView) findViewById(R.id.imgNoItem);
        emptyLayout = (LinearLayout) findViewById(R.id.lytNoItem);


        searchEdit.setHint(getString(R.string.search_in_customers));
        firstWindowFocus = true;
        // Reset here because the static flag may still be false from an earlier instance, which
        // would make the first onResume skip loading.
        refreshOnResume = true;

        ((TextView) findViewById(R.id.txtFab)).setText(getText(R.string.add_user));
        getActivityContext();

        b.c(this).b();
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new CustomerAdapter();
        recyclerView.setAdapter(adapter);


        // Rebuilds shownCustomers from allCustomers on every edit, so an in-memory sort
        // ("mostDebit", "lastBuy") is kept.
        searchEdit.addTextChangedListener(new SearchBar.TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                searchText = searchEdit.getText().toString();
                // An empty box restores the whole loaded list in its current order without running
                // the filter.
                if (searchText.length() == 0) {
                    shownCustomers.clear();
                    shownCustomers.addAll(allCustomers);
                    adapter.notifyDataSetChanged();
                    updateSummary();
                } else {
                    // The adapter is notified right after clearing, so it never binds positions
                    // past the new, empty size while the list is rebuilt.
                    shownCustomers.clear();
                    adapter.notifyDataSetChanged();
                    for (CustomerItem item : allCustomers) {
                        // The name is compared without case, but address and phone are plain
                        // case-sensitive substring checks. For example, "ali" matches the name
                        // "Ali Reza", and "0912" matches any phone containing those digits.
                        if (item.name.toLowerCase().contains(searchText.toLowerCase()) ||
                                item.address.contains(searchText) ||
                                item.phone.contains(searchText))
                            shownCustomers.add(item);
                    }

                    adapter.notifyDataSetChanged();
                    updateSummary();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        TextView txtSort = (TextView) findViewById(R.id.txtSort);
        txtSort.setVisibility(View.VISIBLE);
        txtSort.setOnClickListener(ActivityCustomerList.this::onSortClick);

        final CardView fab = (CardView) findViewById(R.id.fab);
        // Hides the FAB on a downward scroll (dy > 0) and shows it on an upward one; dy == 0
        // changes nothing. The visibility checks stop the fade animation restarting on every
        // scroll event.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    if (fab.getVisibility() != View.GONE) {
                        getActivityContext();
                        Animation fade_out = AnimationUtils.loadAnimation(ActivityCustomerList.this, R.anim.fade_out);
                        fab.startAnimation(fade_out);
                        fab.setVisibility(View.GONE);
                    }
                } else if (dy < 0) {
                    if (fab.getVisibility() != View.VISIBLE) {
                        getActivityContext();
                        Animation fade_in = AnimationUtils.loadAnimation(ActivityCustomerList.this, R.anim.fade_in);
                        fab.startAnimation(fade_in);
                        fab.setVisibility(View.VISIBLE);
                    }
                }
            }
        });


        // A pull runs the same path as onResume, including a possible sync.
        swipeRefresh.setOnRefreshListener(this::refreshData);

        AppUtils.applyFont((ViewGroup) this.getWindow().getDecorView());
        // Runs before any load, so a marketer without customer access sees the no-permission text
        // from the start.
        showNoPermission();
        UserSession.checkLogin(this);
    }

    /**
     * Sorts in SQL by id ascending, oldest first. The query is saved before it is loaded, so later
     * resumes reuse it.
     */
    private void sortByOldest(final Dialog dialog, View view) {
        saveSortQuery("SELECT * FROM customer WHERE remove = 0 ORDER BY id asc;");
        loadCustomers("SELECT * FROM customer WHERE remove = 0 ORDER BY id asc;");
        dialog.dismiss();
    }

    private void sortByNewest(final Dialog dialog, View view) {
        String sqlQuery = "SELECT * FROM customer WHERE remove = 0 ORDER BY id desc;";
        saveSortQuery(sqlQuery);
        loadCustomers(sqlQuery);
        dialog.dismiss();
    }

    private void sortByLastBuy(final Dialog dialog, View view) {
        String sqlQuery = "lastBuy";
        loadCustomers(sqlQuery);
        saveSortQuery(sqlQuery);
        dialog.dismiss();
    }

    /**
     * Removes the row through CustomerUtils and drops the item from both lists so the screen
     * updates at once. The closing reload then rebuilds both lists and the balances from the
     * database with the saved sort.
     */
    private void deleteCustomer(CustomerItem item, final Dialog dialog, View view) {
        CustomerUtils.removeCustomer(item.customerId + "", true);
        AppUtils.showToast(getString(R.string.customer_removed));
        allCustomers.remove(item);
        shownCustomers.remove(item);
        adapter.notifyDataSetChanged();
        updateSummary();
        updateEmptyState();
        dialog.dismiss();
        loadCustomers(loadSavedQuery());
    }

    /**
     * Runs when the ActionDialog started in refreshData is done. The PermissionDialog's finish
     * flag decides in onSyncFinished whether to reload.
     */
    private void syncCustomers() {
        PermissionDialog permissionDialog = new PermissionDialog();
        permissionDialog.setOnFinishListener(b4 -> onSyncFinished(b4));
        permissionDialog.show(this, false);
    }

    /**
     * Registered as PermissionDialog.pendingListener when an ActionDialog is already running. It
     * reloads only when the flag it receives is true.
     */
    private void reloadIfChanged(boolean b) {
        if (b)
            loadCustomers(loadSavedQuery());
    }

    /**
     * Always stops the spinner and clears syncing, even when nothing changed, because
     * loadCustomers leaves the spinner on while syncing is true.
     */
    private void onSyncFinished(boolean b) {
        if (swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
        syncing = false;
        if (b) {
            loadCustomers(loadSavedQuery());
        }
    }

    private void onSortClick(View view) {
        showSortDialog();
    }

    private void showAfghanNotice() {
        AppUtils.openGuide(this, "afganestan");
    }

    /**
     * Points at the FAB when the list is empty. Writing the preference as false makes
     * loadCustomers skip this spotlight from then on.
     */
    private void showAddSpotlight() {
        ArrayList<AppUtils.SpotlightItem> spotLightList = new ArrayList<>();
        spotLightList.add(new AppUtils.SpotlightItem(
                findViewById(R.id.fab),
                getText(R.string.no_customer_title).toString(),
                getText(R.string.no_customer_desc).toString()
        ));
        AppUtils.showSpotlight(this, spotLightList);
        App.getPrefs().edit().putBoolean("customer_list_spotlight", false).apply();
    }

    /**
     * Returns at once when refreshOnResume is false. Marketers without customer access get only
     * the empty state. Without storage permission, nothing loads and the spinner is not touched.
     * When online, subscribed and logged in, it starts or joins a sync and still loads local rows
     * right away, so the list shows before the sync ends.
     */
    void refreshData() {
        if (!refreshOnResume)
            return;
        AccountMode.check(false, this);
        // Re-registered on each refresh, so a change of account mode can blank the list through
        // showNoPermission.
        AccountMode.setOnChangeListener(this::showNoPermission);

        if (UserSession.isMarketer() && (MarketerPermissions.getLevel(MarketerPermissions.customers) == MarketerPermissions.levelNone)) {
            updateEmptyState();
            if (swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            return;
        }
        if (AppUtils.hasPermission(this, AppUtils.storagePermissions)) {

            if (AppUtils.isNetworkAvailable() &&
                    AccountMode.isSubscribed() &&
                    UserSession.isLoggedIn()) {
                if (swipeRefresh != null)
                    swipeRefresh.setRefreshing(true);

                // ActionDialog.running is static. When another screen's action is already running,
                // no second one starts; this screen only waits for its result through the pending
                // listener.
                if (!ActionDialog.running) {
                    // Set before the load at the end of this branch, so that load keeps the
                    // spinner on until onSyncFinished.
                    syncing = true;
                    ActionDialog adialog = new ActionDialog();
                    adialog.setOnDoneListener(ActivityCustomerList.this::syncCustomers);
                    adialog.start();
                } else {
                    PermissionDialog.pendingListener = b -> reloadIfChanged(b);
                    syncing = false;
                    if (swipeRefresh != null)
                        swipeRefresh.setRefreshing(false);
                }

                loadCustomers(loadSavedQuery());
            } else {
                loadCustomers(loadSavedQuery());
                if (swipeRefresh != null)
                    swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Only the empty branch resets the image and title. It leaves swipeRefresh's visibility as it
     * is, so only the empty layout toggles.
     */
    void updateEmptyState() {
        if (shownCustomers.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyImage.setImageResource(R.drawable.circle_customer);
            emptyTitle.setText(R.string.customer_list_empty);
        }
    }

    // "lastBuy" and "mostDebit" are sort keys that are sorted in memory; any other value is an SQL query
    void loadCustomers(String orderBy) {
        allCustomers.clear();
        shownCustomers.clear();
        // Turned off at the end of this method only when no sync is pending.
        swipeRefresh.setRefreshing(true);
        // Clears any running fade, so the FAB is shown again after each reload even if scrolling
        // had hidden it.
        findViewById(R.id.fab).clearAnimation();
        findViewById(R.id.fab).setVisibility(View.VISIBLE);
        // Compared with each row's insert_by_user when a marketer may see only their own
        // customers.
        String currentUser = UserSession.getUserName();
        Cursor cursor;
        // For the two in-memory keys, all live rows are read without ORDER BY. Any other value,
        // including the saved preference, is executed as the query itself.
        if (orderBy.equals("lastBuy") || orderBy.equals("mostDebit")) {
            cursor = App.getDatabase().rawQuery("SELECT * FROM  customer WHERE remove = 0;", null);
        } else {
            cursor = App.getDatabase().rawQuery(orderBy, null);
        }

        // Ids of customers that have cheques. Only these, and customers linked to a seller, pay
        // for the per-customer cheque total query below.
        ArrayList<Long> chequeCustomers = ChequeUtils.getCustomersWithCheques();
        boolean isMarketer = UserSession.isMarketer();
        while (cursor.moveToNext()) {
            CustomerItem item = new CustomerItem();

            item.customerId = AppUtils.getCursorId(cursor, "customer_id");
            // Rows with customer_id 0 are skipped entirely: they get no balance and never reach
            // either list.
            if (item.customerId == 0) {
                continue;
            }
            item.connectToSeller = AppUtils.getCursorLong(cursor, "connect_to_seller");
            item.name = AppUtils.getCursorString(cursor, "name");
            item.address = AppUtils.getCursorString(cursor, "address");
            item.phone = AppUtils.getCursorString(cursor, "phone");
            item.buyTotal = AppUtils.getCursorDouble(cursor, "buy");
            item.payTotal = AppUtils.getCursorDouble(cursor, "pay");
            item.offsTotal = AppUtils.getCursorDouble(cursor, "offs");
            item.lastEditDate = AppUtils.getCursorLong(cursor, "last_edit_date");
            // Balance is buy minus pay minus offs, minus the cheque total for linked or
            // cheque-holding customers, minus the linked seller's balance when connect_to_seller >
            // 0. For example, buy 1000, pay 300, offs 50 gives 650, and a cheque total of 200
            // makes it 450. A positive value is shown as debt, a negative one as the customer's
            // claim.
            if (item.connectToSeller > 0) {
                item.balance = AppUtils.sumFive(item.buyTotal, -item.payTotal, -item.offsTotal, -ChequeUtils.getCustomerChequeTotal(item.customerId + ""), -SellerUtils.getSellerBalance(item.connectToSeller));

            } else if (chequeCustomers.contains(item.customerId))
                item.balance = AppUtils.sumFour(item.buyTotal, -item.payTotal, -item.offsTotal, -ChequeUtils.getCustomerChequeTotal(item.customerId + ""));
            else
                item.balance = AppUtils.sumThree(item.buyTotal, -item.payTotal, -item.offsTotal);

            // Non-marketers and marketers at levelAll see every row. At levelOwn, marketers see
            // only rows inserted by their own user name. Any other level adds nothing, but the
            // balance above is still computed for those rows.
            if (!isMarketer) {
                allCustomers.add(item);
            } else {
                if (MarketerPermissions.getLevel(MarketerPermissions.customers) == MarketerPermissions.levelAll) {
                    allCustomers.add(item);
                } else if (MarketerPermissions.getLevel(MarketerPermissions.customers) == MarketerPermissions.levelOwn) {
                    if (currentUser.equals(AppUtils.getCursorString(cursor, "insert_by_user"))) {
                        allCustomers.add(item);
                    }
                }
            }
            // For each customer row, whether added or not, a separate query scans its live
            // customer_buy rows for the latest date and time. Customers with no buys keep
            // lastBuyTime 0 and the label "-".
            if (orderBy.equals("lastBuy")) {
                showLastBuy = true;
                Cursor lastCustomerBuy = App.getDatabase().rawQuery("SELECT customer_buy_date , customer_buy_time FROM  customer_buy WHERE remove = 0 AND customer_id = " + item.customerId, null);
                while (lastCustomerBuy.moveToNext()) {
                    String date = AppUtils.getCursorString(lastCustomerBuy, "customer_buy_date");
                    String time = AppUtils.getCursorString(lastCustomerBuy, "customer_buy_time");
                    // Date and time are joined with no separator before conversion; the label
                    // keeps the "time - date" form.
                    long dateEpoch = AppUtils.dateTimeToLong(date + time);
                    // The strict comparison keeps the first of several buys with the same
                    // timestamp.
                    if (dateEpoch > item.lastBuyTime) {
                        item.lastBuyTime = dateEpoch;
                        item.lastBuyLabel = time + " - " + date;
                    }
                }
                lastCustomerBuy.close();
            } else {
                showLastBuy = false;
            }
        }
        cursor.close();
        // Both lists are sorted, so a later search keeps this order.
        shownCustomers.addAll(allCustomers);
        // Sorts in descending order of balance, so the largest debt comes first and customers owed
        // money come last. Balances 650, -100 and 1200 sort to 1200, 650, -100.
        if (orderBy.equals("mostDebit")) {
            Collections.sort(allCustomers, (o1, o2) -> Double.compare(o2.balance, o1.balance));
            Collections.sort(shownCustomers, (o1, o2) -> Double.compare(o2.balance, o1.balance));
        }
        if (orderBy.equals("lastBuy")) {
            // Sorts in descending order of lastBuyTime. Customers with no buys (0) go last, and
            // Collections.sort is stable, so ties keep the cursor order.
            Collections.sort(allCustomers, (o1, o2) -> o2.lastBuyTime < o1.lastBuyTime ? -1 : o2.lastBuyTime == o1.lastBuyTime ? 0 : 1);
            Collections.sort(shownCustomers, (o1, o2) -> o2.lastBuyTime < o1.lastBuyTime ? -1 : o2.lastBuyTime == o1.lastBuyTime ? 0 : 1);
        }

        adapter.notifyDataSetChanged();
        updateSummary();

        // Runs only when the load leaves nothing to show and the add spotlight has not yet been
        // seen. The keyboard is hidden and the spotlight is delayed 500 ms.
        if (shownCustomers.size() == 0 &&
                App.getPrefs().getBoolean("customer_list_spotlight", true)) {
            AppUtils.hideKeyboard(this);
            new Handler().postDelayed(this::showAddSpotlight, 500);
        }

        // Feature tips appear once the row spotlight has been seen, provided there are rows or the
        // add spotlight has also been seen.
        if (!App.getPrefs().getBoolean("customer_buy_pay_spotlight", true) && (shownCustomers.size() != 0 || !App.getPrefs().getBoolean("customer_list_spotlight", true))) {
            DialogUtils.showFeatureTips(ActivityCustomerList.this);
        }

        // Reapplies a search left in the box across a reload. This pass matches the same fields
        // as the live search and keeps the current sort order of shownCustomers.
        if (searchEdit.getText().toString().length() > 0) {
            searchText = searchEdit.getText().toString();
            // A copy is iterated because shownCustomers itself is cleared and refilled during the
            // pass.
            ArrayList<CustomerItem> sortedCustomers = new ArrayList<>(shownCustomers);
            shownCustomers.clear();
            for (CustomerItem item : sortedCustomers) {
                if (item.name.toLowerCase().contains(searchText.toLowerCase()) ||
                        item.address.contains(searchText) ||
                        item.phone.contains(searchText)) {
                    shownCustomers.add(item);
                }
            }
            adapter.notifyDataSetChanged();
            updateSummary();
        }

        updateEmptyState();
        DialogUtils.showNotices(ActivityCustomerList.this);
        // While a sync is pending the spinner stays on; onSyncFinished stops it.
        if (!syncing)
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Acts only for a marketer whose customer level is levelNone. It empties both lists and shows
     * the no-permission title. It is also the account-mode change listener set in refreshData.
     */
    void showNoPermission() {
        if (UserSession.isMarketer() && MarketerPermissions.getLevel(MarketerPermissions.customers) == MarketerPermissions.levelNone) {
            allCustomers.clear();
            shownCustomers.clear();
            emptyTitle.setText(R.string.no_permission);
            adapter.notifyDataSetChanged();
            updateSummary();
        }
    }


    /**
     * The key is the class name. The value is either a full SQL query or one of the in-memory sort
     * keys, and loadCustomers accepts both.
     */
    void saveSortQuery(String query) {
        App.getPrefs().edit().putString(getClass().getName(), query).apply();
    }

    /**
     * The dialog is shown only while the activity is not finishing, but its buttons are wired
     * either way. Yes runs deleteCustomer, and No just dismisses.
     */
    void showDeleteDialog(CustomerItem item) {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup, null);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!this.isFinishing()) {
            dialog.show();
        }
        AppUtils.applyFont((ViewGroup) view);

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) view.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) view.findViewById(R.id.txtYes);

        txtTitle.setText(Html.fromHtml(AppUtils.toHtmlRed(
                getString(R.string.delet_customer_title))
                + " : " + item.name));
        txtDesc.setText(getString(R.string.delet_customer_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));


        txtYes.setOnClickListener(view1 -> deleteCustomer(item, dialog, view1));
        txtNo.setOnClickListener(view12 -> dialog.dismiss());
    }

    /**
     * Builds the bottom sheet of per-customer actions. The photo is read from App.getImagePath()
     * plus "customer_<id>.jpg"; when no such file exists, the image is cleared.
     */
    void showCustomerMenu(CustomerItem item) {
        d.f.a.e.a mBottomSheetDialog = new d.f.a.e.a(this);
        View sheetView = this.getLayoutInflater().inflate(R.layout.customers_sheet, null);
        CircleImageView imgImg = (CircleImageView) sheetView.findViewById(R.id.imgFab);
        TextView txtImg = (TextView) sheetView.findViewById(R.id.txtFab);

        txtImg.setText(getText(R.string.user));
        File image = new File(
                App.getImagePath() +
                        "customer_" + item.customerId + ".jpg");

        // Decoded on the calling thread at full size each time the menu opens.
        if (image.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            imgImg.setImageBitmap(myBitmap);
        } else imgImg.setImageBitmap(null);

        sheetView.findViewById(R.id.lyt_add_to_cart).setOnClickListener(view -> openAddBuy(item, view));
        sheetView.findViewById(R.id.lyt_new_pay).setOnClickListener(view -> openAddPay(item, view));
        sheetView.findViewById(R.id.lyt_delet).setOnClickListener(view -> onDeleteClick(item, mBottomSheetDialog, view));
        sheetView.findViewById(R.id.lyt_phone).setOnClickListener(view -> callCustomer(item, view));
        sheetView.findViewById(R.id.lyt_sms).setOnClickListener(view -> sendSms(item, view));
        sheetView.findViewById(R.id.lyt_edit).setOnClickListener(view -> openEditCustomer(item, view));
        sheetView.findViewById(R.id.lyt_pay).setOnClickListener(view -> openPayList(item, view));
        sheetView.findViewById(R.id.lyt_all_buyes).setOnClickListener(view -> openBuyList(item, view));
        sheetView.findViewById(R.id.lyt_buy_pay_report).setVisibility(View.VISIBLE);
        sheetView.findViewById(R.id.lyt_buy_pay_report).setOnClickListener(view -> openBuyPayReport(item, mBottomSheetDialog, view));
        sheetView.findViewById(R.id.lyt_back_from_sell).setVisibility(View.GONE);
        sheetView.findViewById(R.id.lyt_back_from_sell).setOnClickListener(view -> openBackFromSale(item, mBottomSheetDialog, view));


        mBottomSheetDialog.r(2);
        mBottomSheetDialog.v(sheetView);
        mBottomSheetDialog.x(ViewGroup.LayoutParams.WRAP_CONTENT);
        mBottomSheetDialog.s(true);
        mBottomSheetDialog.z(new DecelerateInterpolator());
        mBottomSheetDialog.D(new DecelerateInterpolator());
        mBottomSheetDialog.y(200);
        mBottomSheetDialog.C(200);

        mBottomSheetDialog.show();
        AppUtils.applyFont((ViewGroup) sheetView);
    }

    /**
     * Needs storage permission; without it, the tap does nothing. The buy cart is cleared first,
     * so the new buy screen starts empty for this customer.
     */
    private void openAddBuy(CustomerItem item, View view) {
        getActivityContext();
        if (AppUtils.hasPermission(ActivityCustomerList.this, AppUtils.storagePermissions)) {
            BuyCartHelper.clearCart();
            getActivityContext();
            Intent intent = new Intent(ActivityCustomerList.this, ActivityAddOrEditCustomerBuy.class);
            intent.putExtra("customer_id", item.customerId);
            intent.putExtra("customer_name", item.name);
            startActivity(intent);
        }
    }

    /**
     * Also clears the buy cart before opening the payment screen, and likewise needs storage
     * permission.
     */
    private void openAddPay(CustomerItem item, View view) {
        getActivityContext();
        if (AppUtils.hasPermission(ActivityCustomerList.this, AppUtils.storagePermissions)) {
            BuyCartHelper.clearCart();
            getActivityContext();
            Intent intent = new Intent(ActivityCustomerList.this, ActivityAddOrEditCustomerPay.class);
            intent.putExtra("customer_id", item.customerId);
            intent.putExtra("customer_name", item.name);
            startActivity(intent);
        }
    }

    /**
     * Marketers whose delete level is notAllowed get only a toast, and the sheet stays open.
     * Otherwise the sheet closes and the delete confirmation opens.
     */
    private void onDeleteClick(CustomerItem item, d.f.a.e.a bottomSheetDialog, View view) {
        if (UserSession.isMarketer() && (MarketerPermissions.getLevel(MarketerPermissions.deleteCustomer) == MarketerPermissions.notAllowed)) {
            AppUtils.showToastResource(R.string.no_permission);
        } else {
            showDeleteDialog(item);
            bottomSheetDialog.dismiss();
        }
    }

    private void callCustomer(CustomerItem item, View view) {
        getActivityContext();
        AppUtils.callPhone(this, item.phone);
    }

    /**
     * The customer id is passed as a string together with the argument 1.
     */
    private void sendSms(CustomerItem item, View view) {
        PayMessenger messenger = new PayMessenger(this);
        messenger.send(item.customerId + "", 1);
    }

    private void openEditCustomer(CustomerItem item, View view) {
        getActivityContext();
        Intent intent = new Intent(ActivityCustomerList.this, ActivityAddOrEditCustomer.class);
        intent.putExtra("editMode", true);
        intent.putExtra("customer_id", item.customerId);
        intent.putExtra("customer_name", item.name);
        startActivity(intent);
    }

    private void openPayList(CustomerItem item, View view) {
        getActivityContext();
        Intent intent = new Intent(ActivityCustomerList.this, ActivityCustomerPayList.class);
        intent.putExtra("customer_id", item.customerId);
        intent.putExtra("customer_name", item.name);
        startActivity(intent);
    }

    private void openBuyList(CustomerItem item, View view) {
        Intent intent = new Intent(ActivityCustomerList.this, ActivityCustomerBuyList.class);
        intent.putExtra("customer_id", item.customerId);
        intent.putExtra("customer_name", item.name);
        startActivity(intent);
    }

    /**
     * Clears the buy cart, opens the report for this customer, and closes the sheet. Most other
     * sheet actions leave the sheet open.
     */
    private void openBuyPayReport(CustomerItem item, d.f.a.e.a bottomSheetDialog, View view) {
        BuyCartHelper.clearCart();
        Intent intent = new Intent(ActivityCustomerList.this, ActivityBuyPayReport.class);
        intent.putExtra("customer_id", item.customerId);
        startActivity(intent);
        bottomSheetDialog.dismiss();
    }

    private void openBackFromSale(CustomerItem item, d.f.a.e.a bottomSheetDialog, View view) {
        Intent intent = new Intent(ActivityCustomerList.this, ActivityBackFromSale.class);
        intent.putExtra("customer_id", item.customerId);
        startActivity(intent);
        bottomSheetDialog.dismiss();
    }

    /**
     * With no saved choice, the list is ordered newest first by id.
     */
    String loadSavedQuery() {
        return App.getPrefs().getString(getClass().getName(), "select * from customer WHERE remove = 0 order by id desc ;");
    }

    /**
     * Does nothing without storage permission. The five options are added in a fixed order, and
     * the listeners below map them in the same order: most debt, name, oldest, newest, last buy.
     */
    void showSortDialog() {
        if (!AppUtils.hasPermission(this, AppUtils.storagePermissions))
            return;
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = inflater.inflate(R.layout.popup_sort_empty, null);

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!this.isFinishing()) {
            dialog.show();
        }


        ((TextView) view.findViewById(R.id.txtFab)).setText(getText(R.string.sort));

        LinearLayout lytAll = (LinearLayout) view.findViewById(R.id.lytAll);
        getActivityContext();
        View item1 = AppUtils.addSortItem(this, lytAll,
                getString(R.string.most_debt),
                getString(R.string.sort_by_price));
        getActivityContext();
        View item2 = AppUtils.addSortItem(this, lytAll,
                getString(R.string.alphabet),
                getString(R.string.sort_by_alphabet));
        getActivityContext();
        View item3 = AppUtils.addSortItem(this, lytAll,
                getString(R.string.oldest_customer),
                getString(R.string.sort_by_time));
        getActivityContext();
        View item4 = AppUtils.addSortItem(this, lytAll,
                getString(R.string.newest_customer),
                getString(R.string.sort_by_time2));
        getActivityContext();
        View item5 = AppUtils.addSortItem(this, lytAll,
                getString(R.string.last_customer_buy),
                getString(R.string.full_cart));


        item1.setOnClickListener(v -> sortByMostDebit(dialog, v));
        item2.setOnClickListener(v -> sortByName(dialog, v));
        item3.setOnClickListener(v -> sortByOldest(dialog, v));
        item4.setOnClickListener(v -> sortByNewest(dialog, v));
        item5.setOnClickListener(v -> sortByLastBuy(dialog, v));

        AppUtils.applyFont((ViewGroup) view);
    }

    /**
     * Uses an in-memory key, so loadCustomers reads all rows and sorts by balance. The key is
     * saved so resumes keep this order.
     */
    private void sortByMostDebit(final Dialog dialog, View view) {
        String sqlQuery = "mostDebit";
        loadCustomers(sqlQuery);
        saveSortQuery(sqlQuery);
        dialog.dismiss();
    }

    /**
     * Sorts in SQL by name ascending, so the order follows the database's text collation, not the
     * in-memory comparators.
     */
    private void sortByName(final Dialog dialog, View view) {
        String sqlQuery = "SELECT * FROM customer WHERE remove = 0 ORDER BY name asc;";
        saveSortQuery(sqlQuery);
        loadCustomers(sqlQuery);
        dialog.dismiss();
    }

    /**
     * The showStatusBar preference set to false hides the bar entirely. Otherwise it sums
     * shownCustomers, so the total follows the search filter. Balances 650 and -100 show a total
     * of 550 across 2 people, and a count of 0 hides the bar.
     */
    void updateSummary() {
        if (!App.getPrefs().getBoolean("showStatusBar", true)) {
            findViewById(R.id.lytInfo).setVisibility(View.GONE);
            return;
        }
        TextView txtInfo = (TextView) findViewById(R.id.txtInfo);
        TextView txtInfo2 = (TextView) findViewById(R.id.txtInfo2);
        double balance = 0;
        for (CustomerItem item : shownCustomers) {
            balance += item.balance;
        }
        getActivityContext();
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.apear);


        long count = shownCustomers.size();
        if (count == 0)
            findViewById(R.id.lytInfo).setVisibility(View.GONE);
        else findViewById(R.id.lytInfo).setVisibility(View.VISIBLE);

        txtInfo.setText(Html.fromHtml(getString(R.string.customers_debt) + " " + AppUtils.formatPrice(balance) + " " + App.getCurrency()));
        txtInfo2.setText(Html.fromHtml(getString(R.string.customers_count) + " "
                + AppUtils.toHtmlBold(count + "") + " "
                + getString(R.string.person)));
        txtInfo.startAnimation(anim);
        txtInfo2.startAnimation(anim);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.fab) {
            if (allCustomers.size() >= 5 && !AccountMode.isPurchased() && !AccountMode.isSubscribed()) {
                DialogUtils.showUpgradeDialog(ActivityCustomerList.this);
            } else
                if (AppUtils.hasPermission(this, AppUtils.storagePermissions)) {
                startActivity(new Intent(ActivityCustomerList.this, ActivityAddOrEditCustomer.class));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
        refreshOnResume = true;
        if (AccountMode.isSubscribed())
            DialogUtils.showAccountNotice(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstWindowFocus) {
            firstWindowFocus = false;
            if (!AccountMode.isPurchased() && !AccountMode.isSubscribed() && AppUtils.getCountryCode(this).equals("af") && App.afghanNoticePending) {
                App.afghanNoticePending = false;
                Runnable background_task = this::showAfghanNotice;
                DialogUtils.showConfirmDialog(
                        this,
                        getString(R.string.attention) + ":",
                        getString(R.string.afghanestan),
                        background_task);
            }
        }
    }

    /**
     * One customer row as loaded by loadCustomers. balance is derived rather than read from a
     * column. lastBuyTime and lastBuyLabel are filled only for the "lastBuy" sort and otherwise
     * stay 0 and "-".
     */
    static class CustomerItem {
        long customerId;
        /**
         * Passed to ImageLoader along with the photo name when a row is bound.
         */
        long lastEditDate;
        long connectToSeller;
        String name;
        String address;
        String phone;
        double buyTotal;
        double payTotal;
        double offsTotal;
        double balance;
        long lastBuyTime;
        String lastBuyLabel = "-";
    }

    /**
     * Reads shownCustomers directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.CustomerViewHolder> {

        class CustomerViewHolder extends RecyclerView.ViewHolder {
            LinearLayout rootLayout, addToCartLayout, payLayout;
            TextView nameText, debitText, avatarText, menuText;
            CircleImageView avatar;

            CustomerViewHolder(View view) {
                super(view);
                rootLayout = (LinearLayout) view.findViewById(R.id.lytRoot);
                nameText = (TextView) view.findViewById(R.id.txtName);
                debitText = (TextView) view.findViewById(R.id.txtDebit);
                addToCartLayout = (LinearLayout) view.findViewById(R.id.txtAddToCart);
                payLayout = (LinearLayout) view.findViewById(R.id.txtPay);
                avatar = (CircleImageView) view.findViewById(R.id.img);
                avatarText = (TextView) view.findViewById(R.id.txtImg);
                menuText = (TextView) view.findViewById(R.id.txtMenu);

                AppUtils.applyFont(rootLayout);
            }
        }

        @Override
        public int getItemCount() {
            return shownCustomers.size();
        }

        @Override
        public void onBindViewHolder(CustomerViewHolder holder, int position) {
            final CustomerItem item = shownCustomers.get(position);
            // The highlight is applied only when the name itself matches. Rows that matched by
            // address or phone show the plain name.
            if (searchText.length() == 0)
                holder.nameText.setText(item.name);
            else if (item.name.toLowerCase().contains(searchText.toLowerCase())) {
                // Pattern.quote keeps the search text literal in the pattern, and $0 keeps the
                // name's own letter case.
                holder.nameText.setText(Html.fromHtml(item.name.replaceFirst("(?iu)" + Pattern.quote(searchText),
                        AppUtils.toHtmlHighlight("$0", false, true))));
            } else
                holder.nameText.setText(item.name);

            // The last-buy line is wrapped in the small style twice and appended to either balance
            // text.
            String lastBuyInfo = showLastBuy ? "<br>" + AppUtils.toHtmlSmall(AppUtils.toHtmlSmall(getString(R.string.last_customer_buy) + " : " + item.lastBuyLabel)) : "";
            // A negative balance is shown negated and in red as the customer's claim, so -100
            // reads 100. Zero and positive balances are shown in bold as debt.
            if (item.balance < 0)
                holder.debitText.setText(Html.fromHtml(getString(R.string.customer_request) + ": " +
                        AppUtils.toHtmlRed(App.getNumberFormat().format(-item.balance)) + " " + App.getCurrency() + lastBuyInfo));
            else
                holder.debitText.setText(Html.fromHtml(getString(R.string.customer_all_debt) + ": " +
                        AppUtils.toHtmlBold(App.getNumberFormat().format(item.balance)) + " " + App.getCurrency() + lastBuyInfo));

            // Holders are reused, so the avatar is cleared first; a reused row then starts without
            // the previous customer's picture.
            holder.avatar.setImageBitmap(null);
            holder.avatarText.setText(getText(R.string.user));
            ImageLoader il = new ImageLoader();
            getActivityContext();
            il.load(ActivityCustomerList.this,
                    "customer_" + item.customerId,
                    holder.avatar,
                    item.lastEditDate);

            // Listeners are set again on every bind, so each one captures the item now at this
            // position.
            holder.addToCartLayout.setOnClickListener(view -> onAddBuyClick(item, view));
            holder.payLayout.setOnClickListener(view -> onAddPayClick(item, view));
            holder.rootLayout.setOnClickListener(view -> onViewClick(item, view));
            holder.menuText.setOnClickListener(view -> onMenuClick(item, view));
            holder.rootLayout.setOnLongClickListener(view -> onMenuLongClick(item, view));

            // Shows the buy and pay spotlight on the first row, once. It closes the right drawer
            // and hides the keyboard first, then waits 500 ms.
            if (position == 0 && App.getPrefs().getBoolean("customer_buy_pay_spotlight", true)) {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                }
                getActivityContext();
                AppUtils.hideKeyboard(ActivityCustomerList.this);
                new Handler().postDelayed(() -> showRowSpotlight(holder), 500);
            }
        }

        /**
         * Same checks and cart clearing as openAddBuy in the sheet, started from the row button.
         */
        private void onAddBuyClick(CustomerItem item, View view) {
            getActivityContext();
            if (AppUtils.hasPermission(ActivityCustomerList.this, AppUtils.storagePermissions)) {
                BuyCartHelper.clearCart();
                getActivityContext();
                Intent intent = new Intent(ActivityCustomerList.this, ActivityAddOrEditCustomerBuy.class);
                intent.putExtra("customer_id", item.customerId);
                intent.putExtra("customer_name", item.name);
                startActivity(intent);
            }
        }

        private void onAddPayClick(CustomerItem item, View view) {
            getActivityContext();
            if (AppUtils.hasPermission(ActivityCustomerList.this, AppUtils.storagePermissions)) {
                BuyCartHelper.clearCart();
                getActivityContext();
                Intent intent = new Intent(ActivityCustomerList.this, ActivityAddOrEditCustomerPay.class);
                intent.putExtra("customer_id", item.customerId);
                intent.putExtra("customer_name", item.name);
                startActivity(intent);
            }
        }

        /**
         * Clears refreshOnResume after starting the view screen, so returning from it does not
         * reload the list.
         */
        private void onViewClick(CustomerItem item, View view) {
            getActivityContext();
            Intent intent = new Intent(ActivityCustomerList.this, ActivityViewCustomer.class);
            intent.putExtra("customer_id", item.customerId);
            ActivityCustomerList.this.startActivity(intent);
            refreshOnResume = false;
        }

        private void onMenuClick(CustomerItem item, View view) {
            showCustomerMenu(item);
        }

        /**
         * Returns true so the long press is consumed and no click follows it.
         */
        private boolean onMenuLongClick(CustomerItem item, View view) {
            showCustomerMenu(item);
            return true;
        }

        /**
         * Highlights the row's buy and pay buttons in that order. Writing the preference as false
         * prevents a repeat and also enables the feature tips in loadCustomers.
         */
        private void showRowSpotlight(CustomerViewHolder holder) {
            ArrayList<AppUtils.SpotlightItem> spotLightList = new ArrayList<>();

            spotLightList.add(new AppUtils.SpotlightItem(
                    holder.addToCartLayout,
                    getText(R.string.spot_light_customer_add_buy_title).toString(),
                    getText(R.string.spot_light_customer_add_buy_desc).toString()
            ));
            spotLightList.add(new AppUtils.SpotlightItem(
                    holder.payLayout,
                    getText(R.string.spot_light_customer_add_pay_title).toString(),
                    getText(R.string.spot_light_customer_add_pay_desc).toString()
            ));
            getActivityContext();
            AppUtils.showSpotlight(ActivityCustomerList.this, spotLightList);

            App.getPrefs().edit().putBoolean("customer_buy_pay_spotlight", false).apply();
        }

        @Override
        public CustomerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with the parent for layout params but not attached, as RecyclerView
            // requires.
            View view = LayoutInflater.from(ActivityCustomerList.this).inflate(R.layout.customer_single, viewGroup, false);
            return new CustomerViewHolder(view);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }
}
