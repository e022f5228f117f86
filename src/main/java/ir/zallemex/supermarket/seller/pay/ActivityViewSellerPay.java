/*
 * Shows one stored seller payment read-only and lets the user edit or delete it. onCreate turns
 * away a zero or deleted pay id and a marketer with no seller-pay access; after that, onResume
 * calls showPayDetails, which clears the container and rebuilds it from the seller_pay row, then
 * calls readRecords to append the custom columns. A swipe refresh goes through a permission check
 * and, when syncing in team mode, an action dialog and then a permission dialog before it
 * rebuilds. The fab and the sheet's edit item open ActivityAddOrEditSellerPay in edit mode, and
 * the delete item removes the pay after a confirmation dialog. The click handlers read the seller
 * id, name, purchase id and edit date that showPayDetails stores in fields, so they rely on it
 * having run first.
 */
package ir.zallemex.supermarket.seller.pay;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.cheque.ActivityViewCheque;
import ir.zallemex.supermarket.cheque.ChequeUtils;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.fund_acc.withdrawal.WithdrawalUtils;
import ir.zallemex.supermarket.funds.FundUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;
import ir.zallemex.supermarket.seller.buy.ActivityViewSellerBuy;
import ir.zallemex.supermarket.seller.seller.SellerUtils;

import java.util.ArrayList;

import tools.AccountMode;
import tools.BaseActivity;
import tools.PermissionDialog;
import tools.custom_views.MyCustomFlexView;
import tools.custom_views.MyCustomTextView;
import tools.ActionDialog;
import tools.AppUtils;
import tools.DatabaseProvider.HiddenFields;
import tools.DatabaseProvider.RecordChecker;
import tools.ImageLoader;

 public class  ActivityViewSellerPay extends BaseActivity implements View.OnClickListener {

    LinearLayout container ;
    TextView  fabText , menuText ;
    CircleImageView image ;
    SwipeRefreshLayout swipeRefresh ;

    /**
     * pay is the cash part of the record; chequeTotal is summed from the valid cheques on each
     * rebuild, and the two are added for the bottom total.
     */
    double pay = 0 , chequeTotal = 0 ;
    /**
     * sellerId, sellerBuyId and lastEditDate are reset or overwritten by showPayDetails;
     * sellerPayId comes only from the launching intent.
     */
    long    sellerId , sellerPayId , sellerBuyId = 0 , lastEditDate = 0 ;
    String sellerName ;

    /**
     * Refilled by readRecords with one entry for each seller_pay column.
     */
    ArrayList<ColumnValue>  rows = new ArrayList<>() ;
    /**
     * defaultValue holds the column's value in the template row with id '0' and is shown as the
     * field label; value holds the same column from this pay record, or stays null if that record
     * is not found.
     */
    static class ColumnValue {
        String  defaultValue , value , columnName ;
    }

    @Override
         protected void onCreate(@Nullable Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_view);

         title  = getString(R.string.view_previos_pay) ;

         // A zero id (the extra missing or explicitly zero) closes the screen before any view is
         // bound.
         sellerPayId = getIntent().getLongExtra("seller_pay_id", 0);
         if (sellerPayId == 0) {
             AppUtils.showToast(R.string.pay_not_found);
             finish();
             return;
         }

         if (RecordChecker.isDeleted("seller_pay", sellerPayId)) {
             AppUtils.showToast(R.string.pay_not_found);
             finish();
             return;
         }

         // Only marketers are limited here; any level other than NONE opens the screen.
         if (UserSession.isMarketer()) {
             if (MarketerPermissions.getLevel(MarketerPermissions.SELLER_PAYS) == MarketerPermissions.NONE) {
                 AppUtils.showToast(R.string.no_permission) ;
                 finish();
                 return;
             }
         }

         container = findViewById(R.id.lytAll) ;

         fabText = findViewById(R.id.txtFab);
         image   = findViewById(R.id.img);
         findViewById(R.id.fab).setOnClickListener(this);
         // The fab is labelled with the edit icon and, in onClick, starts the editor.
         fabText.setText(getText(R.string.ic_edit));

         menuText = findViewById(R.id.txtRight);
         menuText.setText(getText(R.string.menu));
         // The menu text is rotated a quarter turn so it reads vertically; tapping it opens the
         // bottom sheet.
         menuText.setRotation(90);
         menuText.setOnClickListener(this);

         swipeRefresh = findViewById(R.id.swipe) ;
         // The swipe does not reload directly but goes through refreshWithPermission.
         swipeRefresh.setOnRefreshListener(this::refreshWithPermission);

     }

     /**
      * If the permission check fails nothing is reloaded. When the app can sync, the account is in
      * team mode and the user is logged in, an ActionDialog runs first and its done callback leads
      * to the permission dialog; otherwise the details are rebuilt at once.
      */
     private void refreshWithPermission () {
         prepareScreen() ;

         if (AppUtils.checkPermissions(this, AppUtils.PERMISSIONS)) {
             if (AppUtils.canSync() && AccountMode.isTeamMode() && UserSession.isLoggedIn()) {
                 ActionDialog actionDialog = new ActionDialog();
                 actionDialog.setOnDone(this::askForPermissions);
                 actionDialog.show();
             }
             else showPayDetails();
         }

     }

     /**
      * The result callback is set before the dialog is shown so the answer is never missed.
      */
     private void askForPermissions () {
         PermissionDialog permissionDialog = new PermissionDialog();
         permissionDialog.setOnResult(this::onPermissionResult);

         prepareScreen() ;

         permissionDialog.show(this , false);
     }

    /**
     * The result flag is ignored; permissions are checked again directly, and the details are
     * rebuilt only if they are granted.
     */
    private void onPermissionResult (boolean result) {
        if (AppUtils.checkPermissions(this, AppUtils.PERMISSIONS)) {
            showPayDetails();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The view is rebuilt on every resume, so changes saved in the edit screen appear when the
        // user comes back.
        showPayDetails();
        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    @Override
    public void onClick(View view) {
         switch (view.getId()){
             case R.id.txtRight:
                 showBottomSheet();
                 break;
             case R.id.fab:
                 prepareScreen() ;

                 // Without the permissions the editor is not opened.
                 if (!AppUtils.checkPermissions(this,AppUtils.PERMISSIONS)) return;

                 // Edit data held in PayUtils is cleared before the editor starts; the same steps
                 // are repeated in onEditClicked.
                 PayUtils.clearEditData();

                 prepareScreen() ;

                 startActivity(new Intent(this, ActivityAddOrEditSellerPay.class).putExtra("seller_id",sellerId).putExtra("seller_pay_id", sellerPayId).putExtra("seller_name",sellerName).putExtra("editMode",true));
                 break;
         }
    }

    /**
     * Builds the custom-field rows in two passes: first the column names and labels from the
     * template row with id '0', then the values from the current pay record. If the template row
     * is missing, rows stays empty and nothing is added.
     */
    void readRecords() {
        rows.clear();
        Cursor cursor = App.getDatabase().rawQuery("select * from seller_pay where id = '0';", null);
        String columnName[] = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            // One ColumnValue per column of the template row, so rows follows the table's column
            // order.
            for (String n : columnName) {
                ColumnValue c = new ColumnValue();
                c.defaultValue = AppUtils.cursorString(cursor, n);
                c.columnName = n;
                rows.add(c);
            }
        }
        cursor.close();

        cursor = App.getDatabase().rawQuery("select * from seller_pay where seller_pay_id = '" + sellerPayId + "' AND  remove = 0 ;", null);
        while (cursor.moveToNext()) {
            // Values are looked up by column name; if several records match, the last one read
            // wins.
            for (ColumnValue c : rows) c.value = AppUtils.cursorString(cursor, c.columnName);
        }
        cursor.close();
        // addRow receives the column name as its type, so only TEXT, PHONE and PRICE columns
        // survive its filter.
        for (ColumnValue c : rows)
         addRow(c.defaultValue, c.value, c.columnName);

        // readRecords is the last step of every rebuild, so the swipe spinner stops here.
        if (swipeRefresh != null)  swipeRefresh.setRefreshing(false);

        AppUtils.applyFont((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Starts from an empty container and cleared rows each time, so calling it again never
     * duplicates views. If no live record matches, sellerId stays 0 and every text field stays
     * empty.
     */
    void showPayDetails() {
        String method = "" , info = "" , payDate = "" , payTime = "" , modifier = "" , cheques = "" , inserter = "" ;
        MyCustomFlexView chequesListWidget;
        container.removeAllViews() ;
        rows.clear();

        sellerId = 0;
        sellerName = "";

        View view;

        Cursor cursor = App.getDatabase().rawQuery("select * from seller_pay where seller_pay_id = '" + sellerPayId + "' AND remove = 0 ;", null);
        // The loop copies each column into locals and fields; with more than one match, the last
        // row's values are kept.
        while (cursor.moveToNext()) {
            sellerId = AppUtils.cursorInt(cursor, "seller_id");
            sellerName = AppUtils.cursorString(cursor, "name");
            pay = AppUtils.cursorDouble(cursor, "pay");


            sellerBuyId = AppUtils.cursorLong(cursor, "seller_buy_id") ;
            info        = AppUtils.cursorString(cursor , "info");
            payDate      = AppUtils.cursorString(cursor, "seller_pay_date");
            payTime      = AppUtils.cursorString(cursor, "seller_pay_time");
            method        = AppUtils.cursorString(cursor, "method");
            modifier      = AppUtils.cursorString(cursor, "modify_by_user");
            inserter     = AppUtils.cursorString(cursor, "insert_by_user");
            cheques       = AppUtils.cursorString(cursor, "cheque");
            lastEditDate  = AppUtils.cursorLong(cursor , "last_edit_date") ;

        }
        cursor.close();

        // The current name from SellerUtils replaces the name stored in the pay row unless it
        // comes back empty.
        String sn = SellerUtils.getName(sellerId) ;
        if (sn.length() > 0) sellerName = sn ;

        view = getLayoutInflater().inflate(R.layout.img_circle_view, null);
        image = view.findViewById(R.id.img);
        image.setOnClickListener(this);
        ((TextView) view.findViewById(R.id.txtImg)).setText(getString(R.string.bank_card));
        container.addView(view);

        ImageLoader imageLoader = new ImageLoader() ;
        prepareScreen() ;
        // The image is loaded under the key "seller_pay_" plus the pay id, with lastEditDate from
        // the record passed along.
        imageLoader.load(this , "seller_pay_" + sellerPayId , image , lastEditDate) ;

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView id = view.findViewById(R.id.edt);
        ((TextView) view.findViewById(R.id.txtDesc)).setText(PayUtils.labelSellerId);
        id.setText(sellerId + "");
        container.addView(view);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView sName = view.findViewById(R.id.edt);
        ((TextView) view.findViewById(R.id.txtDesc)).setText(PayUtils.labelSellerName);
        sName.setText(sellerName + "");
        container.addView(view);

        // Only the seller-name row is clickable; it opens that seller.
        view.setOnClickListener(this::onSellerClicked);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView p = view.findViewById(R.id.edt);
        ((TextView) view.findViewById(R.id.txtDesc)).setText(PayUtils.labelPay);
        p.setText(Html.fromHtml("<b>" + App.getPriceFormat().format(pay) + "</b> " + App.getCurrency()));
        container.addView(view);

        double cheque ;
        // Reset before summing so a rebuild does not add the cheques twice.
        chequeTotal = 0 ;
        chequesListWidget = new MyCustomFlexView (this) ;
        chequesListWidget.setDesc(R.string.payed_cheques);
        chequesListWidget.setup();
        // Blank ids and ids that ChequeUtils rejects are skipped, so they add no view and no
        // amount. Example: two valid cheques of 200,000 and 300,000 give chequeTotal 500,000.
        for (String s : ChequeUtils.splitIds(cheques)) {
            if (s != null && s.length() > 0) {
                if (ChequeUtils.isValid(s)) {

                    cheque = ChequeUtils.getAmount(s) ;
                    View chequeBoxView = ChequeUtils.createChequeView(this , App.getPriceFormat().format(cheque) + " " + App.getCurrency() , ChequeUtils.getStatusText(ChequeUtils.getStatus(s))) ;
                    // The id is copied into a final local so each cheque view's listener opens its
                    // own cheque.
                    final String chequeId = s;
                    chequeBoxView.setOnClickListener(v -> onChequeClicked(chequeId , v));

                    chequesListWidget.addItem(chequeBoxView) ;
                    chequeTotal+=cheque;
                }
            }
        }
        container.addView(chequesListWidget);

        // ? Show withdrawal
        long withdrawalId = WithdrawalUtils.findByPayId(sellerPayId) ;

        // Shows the fund name for the withdrawal linked to this pay; any type other than TYPE_FUND
        // is labelled as an account withdrawal.
        MyCustomTextView withdrawalWidget = new MyCustomTextView(this);
        withdrawalWidget.setText("" + FundUtils.getName(withdrawalId));
        container.addView(withdrawalWidget);
        withdrawalWidget.setOnClickListener(view1 -> onWithdrawalClicked(withdrawalId , view1));

        if (FundUtils.getType(withdrawalId) == FundUtils.TYPE_FUND) {
            // ? From fund
            withdrawalWidget.setDescText(getString(R.string.withdrawal_from_fund));
        } else {
            // ? From account
            withdrawalWidget.setDescText(getString(R.string.withdrawal_from_account));
        }

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView m = view.findViewById(R.id.edt);
        ((TextView) view.findViewById(R.id.txtDesc)).setText(PayUtils.labelMethod);
        m.setText(method + "");
        container.addView(view);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView i = view.findViewById(R.id.edt);
        ((TextView) view.findViewById(R.id.txtDesc)).setText(PayUtils.labelInfo);
        i.setText(info + "");
        container.addView(view);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView pD = view.findViewById(R.id.edt);
        ((TextView) view.findViewById(R.id.txtDesc)).setText(PayUtils.labelDate);
        pD.setText(payDate + "");
        container.addView(view);

        view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView pT = view.findViewById(R.id.edt);
        ((TextView) view.findViewById(R.id.txtDesc)).setText(PayUtils.labelTime);
        pT.setText(payTime + "");
        container.addView(view);

        // The link to the purchase is added only when the pay belongs to one, i.e. sellerBuyId is
        // positive.
        if (sellerBuyId > 0) {
            view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
            TextView sb = view.findViewById(R.id.edt);
            ((TextView) view.findViewById(R.id.txtDesc)).setText(R.string.pay_in_buy);
            sb.setText(R.string.click_view_pay_in_buy);
            view.setOnClickListener(this::onBuyClicked);

            container.addView(view);
        }

        TextView txtBottom  =findViewById(R.id.txtTitleBottom);
        // The total is cash plus cheques. Example: pay 500,000 and chequeTotal 500,000 show
        // 1,000,000 with the currency.
        txtBottom.setText(getString(R.string.all_payes) + " " + App.getPriceFormat().format(pay + chequeTotal) + " " + App.getCurrency());


        // Custom columns come after the fixed fields and before the inserter and modifier rows.
        readRecords();
        // ! Last modify
        if (AccountMode.isTeamMode() && ! UserSession.isMarketer()) {
            // In team mode, non-marketers see who added the record. The editor is shown only when
            // set and different from the inserter, so a record edited by its own author shows one
            // name.
            MyCustomTextView inserterWidget  = new MyCustomTextView(this);
            inserterWidget.setHintAndDescText(getString(R.string.added_by_employee));
            inserterWidget.setText(inserter);
            container.addView(inserterWidget);
            AppUtils.applyFont(inserterWidget);

            if (modifier.length() > 0 && !inserter.equals(modifier)) {
                MyCustomTextView modifyWidget  = new MyCustomTextView(this);
                modifyWidget.setHintAndDescText(getString(R.string.edited_by_employee));
                modifyWidget.setText(modifier);
                container.addView(modifyWidget);
                AppUtils.applyFont(modifyWidget);
            }
        }
    }

    /**
     * Builds the options sheet from the bottom_sheet_view_customer_buy layout, relabels its edit
     * and delete items for a pay, and loads the same image key as the main view.
     */
    void showBottomSheet() {
        CircleImageView imageView ;
        TextView fab , editText , deleteText  ;
        d.f.a.e.a bottomSheetDialog = new d.f.a.e.a(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_view_customer_buy, null);

        imageView = view.findViewById(R.id.imgFab);
        fab = view.findViewById(R.id.txtFab);
        editText = view.findViewById(R.id.txtEditTitle) ;
        deleteText = view.findViewById(R.id.txtDeletTitle) ;

       editText.setText(R.string.edit_pay);
        deleteText.setText(R.string.remove_pay);

        fab.setText(getText(R.string.bank_card));

        ImageLoader imageLoader = new ImageLoader() ;
        prepareScreen() ;
        imageLoader.load(this , "seller_pay_" + sellerPayId, imageView, lastEditDate);

        // Both items get the sheet passed in so their handlers can dismiss it after acting.
        view.findViewById(R.id.lyt_edit).setOnClickListener((v) -> onEditClicked(bottomSheetDialog, v));
        view.findViewById(R.id.lyt_delet).setOnClickListener((v) -> onDeleteOptionClicked(bottomSheetDialog, v));

        bottomSheetDialog.r(2);
        bottomSheetDialog.v(view);
        bottomSheetDialog.x(-2);
        bottomSheetDialog.s(true);
        bottomSheetDialog.z(new DecelerateInterpolator());
        bottomSheetDialog.D(new DecelerateInterpolator());
        bottomSheetDialog.y(200);
        bottomSheetDialog.C(200);
        bottomSheetDialog.show();

        AppUtils.applyFont((ViewGroup) view);
    }

     /**
      * desc is the label, value the record's text, and type the column name that decides how the
      * value is shown.
      */
     void addRow(String desc, String value, String type) {

        // Columns whose name contains none of TEXT, PHONE or PRICE are skipped, as are those
        // listed in HiddenFields.
        if (!type.contains("TEXT") && !type.contains("PHONE") && !type.contains("PRICE")) return;
        if (HiddenFields.getAll().contains(type)) return;

        View view = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtValue = view.findViewById(R.id.edt);
        TextView callIcon = view.findViewById(R.id.txtIcon);
        // A label of "0" in the template row is replaced by CustomerUtils.defaultFieldName.
        if (desc.equals("0")) txtDesc.setText(CustomerUtils.defaultFieldName);
        else txtDesc.setText(desc);
        // An empty value shows "-" for TEXT or PHONE columns and "0" for PRICE columns, and the
        // method stops there.
        if (value != null && value.length() == 0) {
            if (type.contains("TEXT") || type.contains("PHONE")) txtValue.setText("-");
            else txtValue.setText("0");
            container.addView(view);
            return;
        }
        if (type.contains("PRICE")) {
            // Only values that are all digits are formatted as a price. Example: "1500" becomes
            // the formatted 1500 plus the currency, while "12.5" leaves the value text unset.
            if (value != null && TextUtils.isDigitsOnly(value)) {
                long i = Long.parseLong(value);
                txtValue.setText(App.getPriceFormat().format(i) + " " + App.getCurrency());
            }
        } else if (type.contains("PHONE")) {
            // Phone values also show a phone icon, and AppUtils.setupCall is set up on that icon
            // with the number.
            txtValue.setText(value);
            callIcon.setText(getText(R.string.ic_phone));
            callIcon.setVisibility(View.VISIBLE);

            prepareScreen() ;
            AppUtils.setupCall(this, callIcon, value);
        } else {
            txtValue.setText(value);
        }
        container.addView(view);
    }

/**←  SHOW ALERT →**/

     void showDeleteDialog() {
        LayoutInflater layoutInflater = this.getLayoutInflater();
        // Builds a title-less, transparent dialog from the popup layout, which closes when touched
        // outside.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        final View popUpView = layoutInflater.inflate(R.layout.popup, null);
        dialog.setContentView(popUpView);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is not finishing; its views are looked up
        // after that.
        if (!isFinishing()) dialog.show();

        AppUtils.applyFont((ViewGroup) popUpView);

        TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        TextView txtDesc = dialog.findViewById(R.id.txtDesc);
        TextView txtNo = dialog.findViewById(R.id.txtNo);
        TextView txtYes = dialog.findViewById(R.id.txtYes);

        txtTitle.setText(getString(R.string.delet_seller_pay_title));
        txtDesc.setText(getString(R.string.delet_seller_pay_desc));
        txtYes.setText(getString(R.string.yes));
        txtNo.setText(getString(R.string.no));

        // Yes deletes the pay; No only closes the dialog.
        txtYes.setOnClickListener((v) -> onDeleteConfirmed(dialog, v));
        txtNo.setOnClickListener((v) -> dialog.dismiss());
    }

    /**←  EVENTS →**/

    private void onSellerClicked(View view) {
        prepareScreen() ;
        SellerUtils.openSeller(this, sellerId);
    }

    private void onChequeClicked(String chequeId, View v) {
        // The cheque id string is passed through AppUtils.parseId before it goes into the intent
        // extra.
        startActivity(new Intent(this , ActivityViewCheque.class).putExtra("cheque_id", AppUtils.parseId(chequeId)));
    }

    private void onWithdrawalClicked(long withdrawalId, View view) {
        FundUtils.open(this , withdrawalId);
    }

    private void onBuyClicked(View v) {
         prepareScreen() ;
         // Opens the purchase this pay belongs to; the row exists only when sellerBuyId is
         // positive.
         startActivity(new Intent(this , ActivityViewSellerBuy.class).putExtra("seller_buy_id" , sellerBuyId));
    }

    private void onEditClicked(d.f.a.e.a bottomSheetDialog , View v) {
        prepareScreen() ;

         // Same launch as the fab: clear PayUtils edit data, then open the editor in edit mode
         // with seller and pay ids and the seller name.
         if (AppUtils.checkPermissions(this,AppUtils.PERMISSIONS)) {

             PayUtils.clearEditData() ;

             prepareScreen() ;

             Intent intent = new Intent(this , ActivityAddOrEditSellerPay.class);
             intent.putExtra("seller_id", sellerId);
             intent.putExtra("seller_pay_id", sellerPayId);
             intent.putExtra("seller_name", sellerName);
             intent.putExtra("editMode", true);
             startActivity(intent);
         }

         // The sheet is dismissed even when the permission check fails and no editor opens.
         bottomSheetDialog.dismiss();
     }

    private void onDeleteOptionClicked(d.f.a.e.a bottomSheetDialog , View v) {
        // The confirmation dialog is opened before the sheet is dismissed; deletion happens only
        // from its yes button.
        showDeleteDialog();
        bottomSheetDialog.dismiss() ;
    }

    private void onDeleteConfirmed(Dialog dialog, View v) {
        // Ids are passed as strings; after removal the toast shows and the screen closes, since
        // the record it shows is gone.
        PayUtils.removePay(sellerId + "", sellerPayId + "", true);
        AppUtils.showToast(R.string.pay_removed);
        dialog.dismiss();
        finish();
    }

}
