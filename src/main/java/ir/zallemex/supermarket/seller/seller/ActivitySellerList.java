/*
 * Shows the stored sellers in a RecyclerView and keeps two in-memory lists. allSellers holds every
 * row read from SQLite, and shownSellers holds the rows matching the search box, which the adapter
 * renders. refreshData runs on each resume and each pull; it checks marketer access and
 * permissions, then either starts a SyncTask through ActionDialog or queues a pending listener. In
 * both cases it loads from the database at once, and a successful sync reloads again. The sort
 * choice is saved in settings under the class name, either as SQL text or as the marker
 * "mostDebit", which loadSellers turns into an unordered query and an in-memory sort. Rows and the
 * per-seller action sheet open the buy, pay, list, report, view, edit and delete flows, passing
 * seller_id and often seller_name extras.
 */
package ir.zallemex.supermarket.seller.seller;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.buy.BuyCartHelper;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.report.ActivityBuyPayReport;
import ir.zallemex.supermarket.seller.buy.ActivityAddOrEditSellerBuy;
import ir.zallemex.supermarket.seller.buy.ActivitySellerBuyList;
import ir.zallemex.supermarket.seller.pay.ActivityAddOrEditSellerPay;
import ir.zallemex.supermarket.seller.pay.ActivitySellerPayList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import tools.AccountMode;
import tools.ActionDialog;
import tools.AppUtils;
import tools.BaseActivity2;
import tools.DatabaseProvider;
import tools.DialogUtils;
import tools.ImageLoader;
import tools.PayMessenger;
import tools.SyncTask;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.SearchBar;

/**
 * Lists the sellers with search, sorting, pull-to-refresh sync, an FAB for
 * adding a new seller and a bottom sheet of per-seller actions.
 */
public class ActivitySellerList extends BaseActivity2 implements View.OnClickListener {

    RecyclerView recyclerView;
    SellerAdapter adapter;
    EditText searchEdit;
    SwipeRefreshLayout swipeRefresh;
    TextView emptyText;
    ImageView emptyImage;
    LinearLayout emptyLayout;
    /**
     * True while a sync started by this screen is running. loadSellers leaves the refresh spinner
     * on while it is set, and onSyncFinished clears it.
     */
    boolean syncing;

    /**
     * Rebuilt from scratch by every loadSellers call. onClick also counts it for the five-seller
     * limit.
     */
    ArrayList<SellerRow> allSellers = new ArrayList<>();   // full list before filter
    /**
     * The adapter reads its size and rows straight from this list, so each change to it is
     * followed by a notifyDataSetChanged call.
     */
    ArrayList<SellerRow> shownSellers = new ArrayList<>(); // list shown in recycler

    /**
     * The last text read from the search box. onBindViewHolder uses it for highlighting, so it is
     * updated before the rows are rebound.
     */
    String searchText = "";

    /**
     * Only wires views, the adapter and listeners; no data is read here. onResume, which follows
     * in the lifecycle, calls refreshData to load the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerView = findViewById(R.id.recycler_view);
        findViewById(R.id.fab).setOnClickListener(this);
        searchEdit = findViewById(R.id.edtSearch);
        swipeRefresh = findViewById(R.id.swipe);
        emptyText = findViewById(R.id.txtNoItem);
        emptyImage = findViewById(R.id.imgNoItem);
        emptyLayout = findViewById(R.id.lytNoItem);

        // Placeholders/labels
        searchEdit.setHint(R.string.search_in_sellers);
        ((TextView) findViewById(R.id.txtFab)).setText(getText(R.string.add_user));

        recyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SellerAdapter();
        recyclerView.setAdapter(adapter);

        // Live filtering
        searchEdit.addTextChangedListener(new SearchBar.SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // The filter always rebuilds shownSellers from allSellers rather than narrowing
                // the current result, so deleting characters widens the matches again.
                searchText = searchEdit.getText().toString();
                // An empty box restores the whole list in its loaded order, which includes the
                // in-memory mostDebit order.
                if (searchText.length() == 0) {
                    shownSellers.clear();
                    shownSellers.addAll(allSellers);
                    adapter.notifyDataSetChanged();
                    updateInfoBar();
                } else {
                    shownSellers.clear();
                    adapter.notifyDataSetChanged();
                    // Name matching ignores case, but address and phone matching is
                    // case-sensitive. For the text "ali", a seller named "Ali Shop" matches, while
                    // an address of "ALI St." alone would not.
                    for (SellerRow item : allSellers) {
                        if (item.name.toLowerCase().contains(searchText.toLowerCase())
                                || item.address.contains(searchText)
                                || item.phone.contains(searchText)) {
                            shownSellers.add(item);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    updateInfoBar();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Sort button
        TextView sortBtn = findViewById(R.id.txtSort);
        sortBtn.setVisibility(View.VISIBLE);
        sortBtn.setOnClickListener(v -> onSortClick(v));

        // Pull-to-refresh
        swipeRefresh.setOnRefreshListener(() -> onSwipeRefresh());

        // Hide/show FAB on scroll
        final CardView fab = findViewById(R.id.fab);
        // dy is the vertical scroll change. A positive value fades the FAB out and a negative
        // value fades it in; the visibility checks keep the animation from restarting on every
        // scroll event in the same direction.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    if (fab.getVisibility() != View.GONE) {
                        Animation anim = AnimationUtils.loadAnimation(ActivitySellerList.this, R.anim.fade_out);
                        fab.startAnimation(anim);
                        fab.setVisibility(View.GONE);
                    }
                } else if (dy < 0) {
                    if (fab.getVisibility() != View.VISIBLE) {
                        Animation anim = AnimationUtils.loadAnimation(ActivitySellerList.this, R.anim.fade_in);
                        fab.startAnimation(anim);
                        fab.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Runs after the views are set up, so the font reaches each child under the decor view.
        // Rows added later by the adapter apply the font in their own holder.
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Reloads every time the screen comes back to the foreground, so changes made in the add,
     * edit, buy or pay screens appear without a manual pull.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    private void onSwipeRefresh() {
        refreshData();
    }

    /**
     * Order of steps: register the account callback, stop early for a marketer denied seller
     * access or when permissions are missing, then start or queue a sync. Every branch that passes
     * the checks loads from SQLite straight away.
     */
    void refreshData() {
        AccountMode.checkAccount(false, this);
        // When the account check reports back, applyPermissionState runs and empties both lists if
        // the marketer is denied seller access.
        AccountMode.setOnAccountChecked(() -> applyPermissionState());

        if (UserSession.isMarketer()) {
            // A denied marketer gets no query at all. The lists are not reloaded, and the empty
            // view reflects whatever shownSellers currently holds.
            if (MarketerPermissions.get(MarketerPermissions.SELLERS) == MarketerPermissions.DENIED) {
                updateEmptyView();
                if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                return;
            }
        }

        // Without the app's permissions nothing is loaded here. onRequestPermissionsResult below
        // loads the list once a request with code 0 is granted.
        if (!AppUtils.hasPermissions(this, AppUtils.PERMISSIONS)) {
            return;
        }

        // A sync is attempted only when the device is online, the account is subscribed and a user
        // is logged in. Otherwise only the local database is shown.
        if (AppUtils.isOnline() && AccountMode.isSubscribed() && UserSession.isLoggedIn()) {
            swipeRefresh.setRefreshing(true);

            // While the static ActionDialog.isActive flag is set, no new sync starts. Instead
            // SyncTask.pendingListener gets a callback that reloads the list when it is called
            // with success true.
            if (!ActionDialog.isActive) {
                // Set before the check, so the immediate loadSellers call below leaves the spinner
                // running.
                syncing = true;
                ActionDialog syncAction = new ActionDialog();
                // startSync runs only after ActionDialog reports ready through setOnReady.
                syncAction.setOnReady(() -> startSync());
                syncAction.check();
            } else {
                SyncTask.pendingListener = success -> reloadAfterSync(success);
                syncing = false;

                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }

            // read from sqlite
            String sql = getSavedSortQuery();
            // Local rows are shown right away without waiting for the sync; onSyncFinished reloads
            // them if the sync succeeds.
            loadSellers(sql);
        } else {
            swipeRefresh.setRefreshing(false);

            // read from sqlite
            String sql = getSavedSortQuery();
            loadSellers(sql);
        }
    }

    /**
     * Called once ActionDialog is ready. The SyncTask reports through onSyncFinished, which clears
     * the syncing flag and reloads on success.
     */
    private void startSync() {
        SyncTask sync = new SyncTask();
        sync.setOnFinished(success -> onSyncFinished(success));
        refreshUi();
        sync.start(this, false);
    }

    /**
     * Used as the pending listener when another sync is already active. Unlike onSyncFinished, it
     * leaves the syncing flag and spinner alone, because refreshData already reset both.
     */
    private void reloadAfterSync(boolean success) {
        if (success) {
            loadSellers(getSavedSortQuery());
        }
    }

    /**
     * A failed sync only stops the spinner, and the rows read before the sync stay on screen.
     */
    private void onSyncFinished(boolean success) {
        syncing = false;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        if (success) {
            loadSellers(getSavedSortQuery());
        }
    }

    /**
     * Takes either SQL text, run as-is, or the marker "mostDebit", which selects all non-removed
     * sellers and sorts by total afterwards. Both lists are rebuilt, the search filter is
     * reapplied, and the info bar and empty view are refreshed.
     */
    void loadSellers(String sql) {
        // clear
        allSellers.clear();
        shownSellers.clear();

        // remove the animation from FAB
        View fab = findViewById(R.id.fab);
        // clearAnimation stops any fade left by the scroll listener, so the FAB is visible after
        // each reload even if the user had scrolled it away.
        fab.clearAnimation();
        fab.setVisibility(View.VISIBLE);

        // read data from db
        Cursor cursor;
        // mostDebit uses no ORDER BY because its key, total, is computed below from several
        // sources per row.
        if (sql.equals("mostDebit")) {
            cursor = G.getDatabase().rawQuery("SELECT * FROM  seller WHERE remove = 0;", null);
        } else {
            cursor = G.getDatabase().rawQuery(sql, null);
        }

        // ids of sellers that have cheques
        ArrayList<Long> sellerIdFromCheque = ChequeUtils.getSellerIds();

        while (cursor.moveToNext()) {
            // make seller object
            SellerRow item = new SellerRow();

            // id
            item.id = AppUtils.getLong(cursor, "seller_id");
            // Rows with a seller_id of 0 are never listed.
            if (item.id == 0)
                continue;

            // name
            item.name = AppUtils.getString(cursor, "name");

            // address
            item.address = AppUtils.getString(cursor, "address");

            // phone
            item.phone = AppUtils.getString(cursor, "phone");

            // buy
            item.buy = AppUtils.getDouble(cursor, "buy");

            // pay
            item.pay = AppUtils.getDouble(cursor, "pay");

            // offs
            item.offs = AppUtils.getDouble(cursor, "offs");

            // last_edit_date
            item.lastEditDate = AppUtils.getLong(cursor, "last_edit_date");

            // linked customer id
            item.customerId = CustomerUtils.getCustomerIdOfSeller(item.id);

            // The balance is buy minus pay minus offs. It is further reduced by cheque totals when
            // the seller has cheques or a linked customer, and by the customer's balance when
            // linked. Example: buy 1000, pay 300 and offs 50 give 650; 100 in cheques makes it
            // 550; a linked customer balance of 200 makes it 350.
            if (item.customerId > 0) {
                // linked customer: buy - pay - offs - cheques - customer balance
                item.total = AppUtils.sum(item.buy, -item.pay, -item.offs, -ChequeUtils.getSellerChequeTotal(item.id + ""), -CustomerUtils.getBalance(item.customerId));
            } else if (sellerIdFromCheque.contains(item.id)) {
                // has cheques: buy - pay - offs - cheques
                item.total = AppUtils.sum(item.buy, -item.pay, -item.offs, -ChequeUtils.getSellerChequeTotal(item.id + ""));
            } else {
                // simple: buy - pay - offs
                item.total = AppUtils.sum(item.buy, -item.pay, -item.offs);
            }

            // check permission for marketer
            if (UserSession.isMarketer()) {
                // For a marketer, a row is added only when seller access is exactly ALLOWED. Any
                // other value drops every row, so the list comes out empty.
                if (MarketerPermissions.get(MarketerPermissions.SELLERS) == MarketerPermissions.ALLOWED) {
                    allSellers.add(item);
                }
            } else {
                allSellers.add(item);
            }
        }
        cursor.close();

        // initial filter
        shownSellers.addAll(allSellers);

        if (sql.equals("mostDebit")) {
            // Orders by total, largest first. Totals 300, -50 and 1200 come out as 1200, 300, -50.
            // Both lists are sorted, so a later search keeps this order.
            Collections.sort(allSellers, (o1, o2) -> Double.compare(o2.total, o1.total));
            Collections.sort(shownSellers, (o1, o2) -> Double.compare(o2.total, o1.total));
        }

        adapter.notifyDataSetChanged();
        updateInfoBar();

        // first time => show spotlight
        if (shownSellers.size() == 0 && G.getSettings().getBoolean("seller_list_spotlight", true)) {
            // This runs only when nothing was loaded and seller_list_spotlight is still true. It
            // is checked before the search is reapplied, so a search matching nothing does not
            // trigger it. showFabSpotlight sets the flag to false.
            AppUtils.hideKeyboard(this);
            // The spotlight is posted 500 ms later on a Handler bound to this thread.
            new Handler().postDelayed(() -> showFabSpotlight(), 500);
        }

        // A reload replaces allSellers while search text may still be in the box, so the filter is
        // applied again with the same rules as the text watcher.
        if (searchEdit.getText().toString().length() > 0) {
            searchText = searchEdit.getText().toString();
            shownSellers.clear();
            for (SellerRow item : allSellers) {
                if (item.name.toLowerCase().contains(searchText.toLowerCase())
                        || item.address.contains(searchText)
                        || item.phone.contains(searchText)) {
                    shownSellers.add(item);
                }
            }
            adapter.notifyDataSetChanged();
            updateInfoBar();
        }

        updateEmptyView();

        // While a sync started here is running the spinner stays on; onSyncFinished turns it off.
        if (!syncing) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Stored under the class's full name, so the choice survives restarts and getSavedSortQuery
     * reads it back on the next refresh.
     */
    void saveSortQuery(String query) {
        G.getSettings().edit().putString(getClass().getName(), query).apply();
    }

    /**
     * seller_list_spotlight is set to false right after showing, so the FAB hint appears only
     * until that setting is read as false.
     */
    private void showFabSpotlight() {
        ArrayList<AppUtils.SpotlightItem> spotItems = new ArrayList<>();
        spotItems.add(new AppUtils.SpotlightItem(findViewById(R.id.fab), getText(R.string.no_seller_title).toString(), getText(R.string.no_seller_desc).toString()));

        AppUtils.showSpotlights(this, spotItems);

        G.getSettings().edit().putBoolean("seller_list_spotlight", false).apply();
    }

    private void onSortClick(View v) {
        showSortDialog();
    }

    /**
     * Builds the action sheet for one seller from the customers_sheet layout. Every option
     * captures item, so each action works on the row that was tapped.
     */
    void showSellerMenu(SellerRow item) {
        d.f.a.e.a dialog = new d.f.a.e.a(this);
        View vSheetSeller = getLayoutInflater().inflate(R.layout.customers_sheet, null);
        CircleImageView imgFab = vSheetSeller.findViewById(R.id.imgFab);
        ((TextView) vSheetSeller.findViewById(R.id.txtFab)).setText(getText(R.string.user));

        // image
        File file = new File(G.getImagePath() + "seller_" + item.id + ".jpg");
        // The avatar path is G.getImagePath() plus "seller_<id>.jpg"; for example, seller 42 uses
        // seller_42.jpg. When the file is missing the image is left empty.
        if (file.exists()) {
            imgFab.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else {
            imgFab.setImageBitmap(null);
        }

        // buy
        vSheetSeller.findViewById(R.id.lyt_add_to_cart).setOnClickListener(v -> openBuyPage(item, v));

        // pay
        vSheetSeller.findViewById(R.id.lyt_new_pay).setOnClickListener(v -> openPayPage(item, v));

        // delete
        ((TextView) vSheetSeller.findViewById(R.id.txtDelet)).setText(R.string.remove_seller);
        // The sheet's dialog is passed in so confirmRemove can dismiss it after opening the delete
        // confirmation.
        vSheetSeller.findViewById(R.id.lyt_delet).setOnClickListener(v -> confirmRemove(item, dialog, v));

        // phone
        vSheetSeller.findViewById(R.id.lyt_phone).setVisibility(View.GONE);
        // The phone row is hidden just above, so this listener fires only if that row is made
        // visible again.
        vSheetSeller.findViewById(R.id.lyt_phone).setOnClickListener((v) -> callSeller(item, v));

        // sms
        vSheetSeller.findViewById(R.id.lyt_sms).setOnClickListener((v) -> smsSeller(item, v));

        // edit
        vSheetSeller.findViewById(R.id.lyt_edit).setOnClickListener(v -> editSeller(item, v));

        // payment list
        vSheetSeller.findViewById(R.id.lyt_pay).setOnClickListener(v -> openPayList(item, v));

        // buy list
        vSheetSeller.findViewById(R.id.lyt_all_buyes).setOnClickListener(v -> openBuyList(item, v));

        // buy and pay report
        vSheetSeller.findViewById(R.id.lyt_buy_pay_report).setOnClickListener(v ->
                openBuyPayReport(item, dialog, v));

        dialog.r(2);
        dialog.v(vSheetSeller);
        dialog.x(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.s(true);
        dialog.z(new DecelerateInterpolator());
        dialog.D(new DecelerateInterpolator());
        dialog.y(200);
        dialog.C(200);
        dialog.show();
        AppUtils.applyFont((ViewGroup) vSheetSeller);
    }

    //region Row actions

    private void showDeleteDialog(SellerRow item) {
        // Confirmation popup for removing one seller. Yes calls deleteSeller, and No only
        // dismisses the popup.
        LayoutInflater factory = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = factory.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        // show() is skipped while the activity is finishing, but the popup's views are still
        // filled in afterwards.
        if (!isFinishing()) {
            dialog.show();
        }

        AppUtils.applyFont((ViewGroup) view);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtNo = view.findViewById(R.id.txtNo);
        TextView txtYes = view.findViewById(R.id.txtYes);

        // Html.fromHtml renders the bold markup from AppUtils.toBold, and the seller's name
        // follows after a colon.
        txtTitle.setText(Html.fromHtml(AppUtils.toBold(getString(R.string.delet_seller_title)) + " : " + item.name));
        txtDesc.setText(getString(R.string.delet_seller_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        txtYes.setOnClickListener(v -> deleteSeller(item, dialog, v));
        txtNo.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Removes the seller through SellerUtils and drops it from both lists for immediate feedback.
     * It then calls refreshData, which reloads from the database and may start a sync.
     */
    private void deleteSeller(SellerRow item, Dialog dialog, View v) {
        SellerUtils.remove(item.id + "", true);

        AppUtils.showToast(R.string.seller_removed);

        // Update list and UI
        allSellers.remove(item);
        // remove(item) matches by reference, since SellerRow does not override equals. The same
        // object sits in both lists, so each list drops it.
        shownSellers.remove(item);
        adapter.notifyDataSetChanged();
        updateInfoBar();
        updateEmptyView();

        dialog.dismiss();

        refreshData();
    }

    /**
     * A marketer needs REMOVE_SELLER to be exactly ALLOWED. Otherwise a toast is shown and the
     * sheet stays open.
     */
    private void confirmRemove(SellerRow item, d.f.a.e.a dialog, View v) {
        if (UserSession.isMarketer()) {
            if (MarketerPermissions.get(MarketerPermissions.REMOVE_SELLER) != MarketerPermissions.ALLOWED) {
                AppUtils.showToast(R.string.no_permission);
                return;

            }
        }
        showDeleteDialog(item);
        // The sheet is closed only after the confirmation popup has been created.
        dialog.dismiss();
    }

    private void callSeller(SellerRow item, View v) {
        AppUtils.callPhone(this, item.phone);
    }

    private void smsSeller(SellerRow item, View v) {
        new PayMessenger(this).send(item.id + "", 1);
    }

    /**
     * editMode true together with seller_id is what this screen sends to open
     * ActivityAddOrEditSeller for editing. The FAB opens the same activity with no extras.
     */
    private void editSeller(SellerRow item, View v) {
        Intent edit = new Intent(this, ActivityAddOrEditSeller.class);
        edit.putExtra("editMode", true);
        edit.putExtra("seller_id", item.id);
        startActivity(edit);
    }

    /**
     * Both list screens, pay and buy, receive seller_id and seller_name.
     */
    private void openPayList(SellerRow item, View v) {
        Intent myIntent = new Intent(this, ActivitySellerPayList.class);
        myIntent.putExtra("seller_id", item.id);
        myIntent.putExtra("seller_name", item.name);
        startActivity(myIntent);
    }

    private void openBuyList(SellerRow item, View v) {
        Intent myIntent = new Intent(this, ActivitySellerBuyList.class);
        myIntent.putExtra("seller_id", item.id);
        myIntent.putExtra("seller_name", item.name);
        startActivity(myIntent);
    }

    /**
     * BuyCartHelper is cleared and only seller_id is passed. Unlike the buy, pay, edit and list
     * actions, this one also closes the action sheet.
     */
    private void openBuyPayReport(SellerRow item, d.f.a.e.a dialog, View v) {
        BuyCartHelper.clear();
        // open activity
        Intent myIntent = new Intent(this, ActivityBuyPayReport.class);
        myIntent.putExtra("seller_id", item.id);
        startActivity(myIntent);
        dialog.dismiss();
    }

    /**
     * BuyCartHelper.clear() runs before the buy screen opens. If AppUtils.PERMISSIONS are not all
     * granted, the tap does nothing.
     */
    private void openBuyPage(SellerRow item, View v) {
        if (AppUtils.hasPermissions(this, AppUtils.PERMISSIONS)) {
            BuyCartHelper.clear();
            // open activity
            Intent myIntent = new Intent(this, ActivityAddOrEditSellerBuy.class);
            myIntent.putExtra("seller_id", item.id);
            myIntent.putExtra("seller_name", item.name);
            startActivity(myIntent);
        }
    }

    /**
     * Uses the same permission guard and cart clearing as openBuyPage, but opens the pay screen.
     */
    private void openPayPage(SellerRow item, View v) {
        if (AppUtils.hasPermissions(this, AppUtils.PERMISSIONS)) {
            BuyCartHelper.clear();
            // open activity
            Intent myIntent = new Intent(this, ActivityAddOrEditSellerPay.class);
            myIntent.putExtra("seller_id", item.id);
            myIntent.putExtra("seller_name", item.name);
            startActivity(myIntent);
        }
    }

    /**
     * Highlights the first row's buy and pay buttons in that order, then sets
     * seller_buy_pay_spotlight to false so later binds skip it.
     */
    private void showRowSpotlight(SellerViewHolder holder) {
        ArrayList<AppUtils.SpotlightItem> spotItems = new ArrayList<>();

        // buy
        spotItems.add(new AppUtils.SpotlightItem(holder.lytAddBuy,
                getText(R.string.spot_light_seller_add_buy_title).toString(),
                getText(R.string.spot_light_seller_add_buy_desc).toString()));

        // pay
        spotItems.add(new AppUtils.SpotlightItem(holder.lytPay,
                getText(R.string.spot_light_seller_add_pay_title).toString(),
                getText(R.string.spot_light_seller_add_pay_desc).toString()));

        AppUtils.showSpotlights(this, spotItems);

        G.getSettings().edit().putBoolean("seller_buy_pay_spotlight", false).apply();
    }

    /**
     * Sums total over shownSellers, so the bar reflects the current search rather than every
     * seller. Example: visible totals 650, -200 and 0 give 450 and a count of 3.
     */
    void updateInfoBar() {
        // With showStatusBar off the bar is hidden and the method returns, so refreshUi and the
        // animation below are skipped.
        if (!G.getSettings().getBoolean("showStatusBar", true)) {
            findViewById(R.id.lytInfo).setVisibility(View.GONE);
            return;
        }

        TextView txtTotal = findViewById(R.id.txtInfo);
        TextView txtCount = findViewById(R.id.txtInfo2);

        double debitCount = 0;
        for (SellerRow item : shownSellers) {
            debitCount += item.total;
        }

        long count = shownSellers.size();

        // An empty result hides the bar, but the texts below are still written.
        if (count == 0) {
            findViewById(R.id.lytInfo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lytInfo).setVisibility(View.VISIBLE);
        }

        // The sum is passed to formatPrice with its sign, while rows negate a negative total
        // before formatting it.
        txtTotal.setText(Html.fromHtml(getString(R.string.sellers_request) + " " + AppUtils.formatPrice(debitCount) + " " + G.getCurrency()));
        txtCount.setText(Html.fromHtml(getString(R.string.seller_count) + " " + AppUtils.toLocalDigits(count + "")
                + " " + getString(R.string.person)));

        refreshUi();

        // Animation
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.apear);
        txtTotal.startAnimation(anim);
        txtCount.startAnimation(anim);
    }

    /**
     * Driven by shownSellers, so a search with no matches also shows the empty picture and the
     * seller_list_empty text.
     */
    void updateEmptyView() {
        if (shownSellers.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);

            emptyImage.setImageResource(R.drawable.circle_seller);
            emptyText.setText(R.string.seller_list_empty);
        }
    }

    /**
     * Called when the account check completes. A marketer denied seller access sees both lists
     * emptied and the no_permission text in the empty view.
     */
    void applyPermissionState() {
        if (UserSession.isMarketer()) {
            if (MarketerPermissions.get(MarketerPermissions.SELLERS) == MarketerPermissions.DENIED) {
                // remove all
                allSellers.clear();
                shownSellers.clear();
                emptyText.setText(R.string.no_permission);
                adapter.notifyDataSetChanged();
                updateInfoBar();
            }
        }
    }

    /**
     * Offers four options, each tied to a handler below. The three SQL options save the exact
     * query text that getSavedSortQuery later returns.
     */
    void showSortDialog() {
        if (!AppUtils.hasPermissions(this, AppUtils.PERMISSIONS)) {
            return;
        }

        LayoutInflater factory = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View view = factory.inflate(R.layout.popup_sort, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);

        if (!isFinishing()) {
            dialog.show();
        }

        TextView txtTitle = view.findViewById(R.id.txtFab);
        txtTitle.setText(getText(R.string.sort));

        TextView txtNewToOld = view.findViewById(R.id.txtNewToOld);
        TextView txtOldToNew = view.findViewById(R.id.txtOldToNew);
        TextView txtAlphabet = view.findViewById(R.id.txtAlphabet);
        TextView txtDebit = view.findViewById(R.id.txtDebit);

        txtNewToOld.setText(R.string.newest_seller);
        txtOldToNew.setText(R.string.oldest_seller);
        txtAlphabet.setText(R.string.alphabet);
        txtDebit.setText(R.string.most_debt);

        view.findViewById(R.id.lytNewToOld).setOnClickListener(v -> onSortNewest(dialog, v));
        view.findViewById(R.id.lytOldToNew).setOnClickListener(v -> onSortOldest(dialog, v));
        view.findViewById(R.id.lytAlphabet).setOnClickListener(v -> onSortAlphabet(dialog, v));
        view.findViewById(R.id.lytDebit).setOnClickListener(v -> onSortDebit(dialog, v));

        AppUtils.applyFont((ViewGroup) view);
    }

    private void onSortNewest(Dialog dialog, View v) {
        // Every SQL sort keeps the remove = 0 filter, so sellers marked removed never appear.
        // Newest first means highest id first.
        String sql = "select * from seller WHERE remove = 0  order by id desc;";
        saveSortQuery(sql);
        loadSellers(sql);
        dialog.dismiss();
    }

    private void onSortOldest(Dialog dialog, View v) {
        String sql = "select * from seller WHERE remove = 0 order by id asc;";
        saveSortQuery(sql);
        loadSellers(sql);
        dialog.dismiss();
    }

    private void onSortAlphabet(Dialog dialog, View v) {
        String sql = "select * from seller WHERE remove = 0 order by name asc;";
        saveSortQuery(sql);
        loadSellers(sql);
        dialog.dismiss();
    }

    /**
     * Saves the "mostDebit" marker instead of SQL; loadSellers recognises it and does the ordering
     * in memory.
     */
    private void onSortDebit(Dialog dialog, View v) {
        loadSellers("mostDebit");
        saveSortQuery("mostDebit");
        dialog.dismiss();
    }

    /**
     * Falls back to newest-first when nothing has been saved. The value returned may be
     * "mostDebit" instead of SQL, and only loadSellers handles that marker.
     */
    String getSavedSortQuery() {
        return G.getSettings().getString(getClass().getName(),
                "select * from seller WHERE remove = 0 order by id desc;");
    }

    //endregion

    @Override
    public void onClick(View v) {
        // The base class's onClick runs first for every click.
        super.onClick(v);

        int i = v.getId();

        // Without a purchase or subscription, adding is blocked once 5 sellers are loaded and the
        // purchase dialog opens instead. With 4 sellers the add screen still opens; with 5 it does
        // not.
        if (i == R.id.fab) {
            if (allSellers.size() >= 5
                    && !AccountMode.isPurchased()
                    && !AccountMode.isSubscribed()) {
                DialogUtils.showPurchaseDialog(this);
            } else if (AppUtils.hasPermissions(this, AppUtils.PERMISSIONS)) {
                Intent myIntent = new Intent(ActivitySellerList.this, ActivityAddOrEditSeller.class);
                startActivity(myIntent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 0 is handled here. The database is initialised before the saved sort
        // query runs through loadSellers, which reads from G.getDatabase().
        if (requestCode == 0) {
            // permission granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DatabaseProvider.Initializer.init(ActivitySellerList.this);
                String sql = getSavedSortQuery();
                loadSellers(sql);
            }
        }
    }

    /**
     * Seller row model.
     */
    static class SellerRow {
        /**
         * Never 0 in a listed row, because loadSellers skips such rows.
         */
        long id; // seller id
        /**
         * Greater than 0 when CustomerUtils links this seller to a customer; that customer's
         * balance then enters total.
         */
        long customerId; // customer id
        /**
         * Passed to ImageLoader together with the image key "seller_<id>".
         */
        long lastEditDate; // last edit date
        String name; // name
        String address; // address
        String phone; // phone
        double buy; // buy
        double pay; // pay
        double offs; // offs
        /**
         * Signed balance set by loadSellers. A positive value is shown as the seller's request and
         * a negative one as debt.
         */
        double total; // total
    }

    /**
     * Adapter for the sellers' list.
     */
    public class SellerAdapter extends RecyclerView.Adapter<SellerAdapter.SellerViewHolder> {

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        @Override
        public SellerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(ActivitySellerList.this)
                    .inflate(R.layout.customer_single, parent, false);
            return new SellerViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return shownSellers.size();
        }

        @Override
        public void onBindViewHolder(SellerViewHolder holder, int position) {
            // All click listeners are set again on each bind with the current item, because
            // recycled holders keep listeners from earlier rows.
            SellerRow item = shownSellers.get(position);

            // set name with search highlight
            if (searchText.length() == 0) {
                holder.txtName.setText(item.name);
            } else if (item.name.toLowerCase().contains(searchText.toLowerCase())) {
                // Pattern.quote makes regex symbols in the search text literal, and $0 keeps the
                // name's own letter case. Only the first occurrence in the name is wrapped in red.
                holder.txtName.setText(Html.fromHtml(item.name.replaceFirst("(?iu)" + Pattern.quote(searchText),
                        "<font color='#EE0000'>$0</font>")));
            } else {
                // Reached when the search matched on address or phone only, so the name is shown
                // without highlighting.
                holder.txtName.setText(item.name);
            }

            // debt summary
            if (item.total < 0) {
                // A negative total is shown negated, in red, under all_seller_debt; zero or a
                // positive total goes under all_seller_request. Example: -350 shows 350 as debt,
                // and 350 shows 350 as request.
                holder.txtDebit.setText(Html.fromHtml(getString(R.string.all_seller_debt) + " : <font color='#EE2222'><b>"
                        + G.getPriceFormat().format(-item.total) + "</b></font>"
                        + " " + G.getCurrency()));
            } else {
                holder.txtDebit.setText(Html.fromHtml(getString(R.string.all_seller_request) + " : <b>"
                        + G.getPriceFormat().format(item.total) + "</b>"
                        + " " + G.getCurrency()));
            }

            // quick pay
            holder.lytPay.setOnClickListener(v -> openPayPageDirect(item, v));

            // image
            holder.img.setImageBitmap(null);
            // The bitmap is cleared first so a recycled holder does not keep the previous seller's
            // picture while ImageLoader loads the new one.
            holder.txtImg.setText(getText(R.string.user));
            new ImageLoader().load(ActivitySellerList.this, "seller_" + item.id,
                    holder.img, item.lastEditDate);

            // add buyes button
            holder.lytAddBuy.setOnClickListener(v -> openBuyPageGuarded(item, v));

            // seller actions
            holder.lytPay.setOnClickListener(v -> openPayPageGuarded(item, v));
            // The menu button and a long press both open the same action sheet.
            holder.txtMenu.setOnClickListener(v -> showMenu(item, v));
            holder.root.setOnClickListener(v -> openViewSeller(item, v));
            // showMenuOnLongPress returns true to mark the long press as consumed, so the plain
            // click on root does not also fire.
            holder.root.setOnLongClickListener(v -> showMenuOnLongPress(item, v));

            // spotlight for first row
            if (position == 0 && G.getSettings().getBoolean("seller_buy_pay_spotlight", true)) {
                // Runs only when the row at position 0 is bound and seller_buy_pay_spotlight is
                // still true. The right-hand drawer, from the base class, is closed first if it is
                // open.
                if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                    drawer.closeDrawer(Gravity.RIGHT);
                }

                AppUtils.hideKeyboard(ActivitySellerList.this);
                new Handler().postDelayed(() -> showRowSpotlight(holder), 500);
            }
        }

        /**
         * Opens the pay screen without the permission check or cart clearing that
         * openPayPageGuarded applies.
         */
        private void openPayPageDirect(SellerRow item, View v) {
            Intent myIntent = new Intent(ActivitySellerList.this, ActivityAddOrEditSellerPay.class);
            myIntent.putExtra("seller_id", item.id);
            myIntent.putExtra("seller_name", item.name);
            startActivity(myIntent);
        }

        /**
         * Uses the same permission guard and BuyCartHelper.clear() as the activity's openBuyPage.
         */
        private void openBuyPageGuarded(SellerRow item, View v) {
            if (AppUtils.hasPermissions(ActivitySellerList.this, AppUtils.PERMISSIONS)) {
                BuyCartHelper.clear();
                // open activity
                Intent myIntent = new Intent(ActivitySellerList.this, ActivityAddOrEditSellerBuy.class);
                myIntent.putExtra("seller_id", item.id);
                myIntent.putExtra("seller_name", item.name);
                startActivity(myIntent);
            }
        }

        /**
         * Uses the same permission guard and cart clearing as the activity's openPayPage.
         */
        private void openPayPageGuarded(SellerRow item, View v) {
            if (AppUtils.hasPermissions(ActivitySellerList.this, AppUtils.PERMISSIONS)) {
                BuyCartHelper.clear();
                // open activity
                Intent myIntent = new Intent(ActivitySellerList.this, ActivityAddOrEditSellerPay.class);
                myIntent.putExtra("seller_id", item.id);
                myIntent.putExtra("seller_name", item.name);
                startActivity(myIntent);
            }
        }

        private void showMenu(SellerRow item, View v) {
            showSellerMenu(item);
        }

        /**
         * A plain tap on a row opens ActivityViewSeller with only seller_id.
         */
        private void openViewSeller(SellerRow item, View v) {
            Intent myIntent = new Intent(ActivitySellerList.this, ActivityViewSeller.class);
            myIntent.putExtra("seller_id", item.id);
            startActivity(myIntent);
        }

        private boolean showMenuOnLongPress(SellerRow item, View v) {
            showSellerMenu(item);
            return true;
        }

        /**
         * Looks up the row views once per holder. lytAddBuy and lytPay are bound to the
         * txtAddToCart and txtPay ids.
         */
        class SellerViewHolder extends RecyclerView.ViewHolder {
            LinearLayout root; // root
            TextView txtName; // name
            TextView txtDebit; // debt summary
            LinearLayout lytAddBuy; // add buy
            LinearLayout lytPay; // pay
            CircleImageView img; // img
            TextView txtImg; // no image text
            TextView txtMenu; // menu

            /**
             * The font is applied once, when the holder is created, not on every bind.
             */
            SellerViewHolder(View v) {
                super(v);

                // init
                root = v.findViewById(R.id.lytRoot);
                txtName = v.findViewById(R.id.txtName);
                txtDebit = v.findViewById(R.id.txtDebit);
                lytAddBuy = v.findViewById(R.id.txtAddToCart);
                lytPay = v.findViewById(R.id.txtPay);
                img = v.findViewById(R.id.img);
                txtImg = v.findViewById(R.id.txtImg);
                txtMenu = v.findViewById(R.id.txtMenu);

                // apply the font to all added views
                AppUtils.applyFont(root);
            }
        }
    }
}
