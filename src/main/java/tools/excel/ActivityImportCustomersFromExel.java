/*
 * Lets the user pick a legacy .xls workbook, reads every row of its first sheet into CustomerRow
 * objects and lists them for review, where rows can be removed before saving. Reading and saving
 * are each handed to a BackgroundTask along with a follow-up step: readExcelFile fills readRows
 * and readFailed, which onReadFinished then copies into customers, and insertCustomers walks
 * customers and empties it for onImportFinished to show. The floating button's listener and icon
 * are swapped between "pick a file" and "save" as the screen moves through these stages. Saving
 * takes two taps: the first only shows a warning dialog, and the second writes a customer row per
 * entry plus a customer_buy row for each positive debt. A bottom sheet offers a sample workbook,
 * whose address is fetched over HTTP and opened with an ACTION_VIEW intent.
 */
package tools.excel;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import ir.zallemex.supermarket.ActivitySetting;
import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.customer.customer.CustomerUtils;
import ir.zallemex.supermarket.login.UserSession;
import ir.zallemex.supermarket.marketer.MarketerPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import tools.AppUtils;
import tools.BackgroundTask;
import tools.BaseActivity;
import tools.DatabaseProvider;
import tools.DialogUtils;
import tools.FileUtils;
import tools.KeyValue;
import tools.WrapContentLinearLayoutManager;
import tools.custom_views.MyRecyclerView;

public class ActivityImportCustomersFromExel extends BaseActivity {

    MyRecyclerView recyclerView;
    CustomerAdapter adapter;
    /**
     * Shared by the adapter, which displays it, and insertCustomers, which saves and then clears
     * it; it is created in onCreate and is null before that.
     */
    ArrayList<CustomerRow> customers;
    TextView totalText;
    Dialog progressDialog;
    /**
     * alertShown makes only the first save tap show a warning and is never reset here, so the
     * warning appears once per activity instance; importing blocks a second import while one is
     * running.
     */
    boolean alertShown, importing;
    String separator = " : ";
    // ستون های فایل اکسل
    int nameColumn = 0, phoneColumn = 1, addressColumn = 2, debtColumn = 3, postalColumn = 4;
    int infoColumn = 6;
    /**
     * Written by readExcelFile and replaced with a new list on each read; onReadFinished copies it
     * into customers only when readFailed is false.
     */
    ArrayList<CustomerRow> readRows = new ArrayList<>();
    boolean readFailed;

    //////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// Read File //////////////////////////////////////


    private void onPickFileClick(View v) {
        openFilePicker();
    }

    public void openFilePicker() {
        hideKeyboard();
        // Without the storage permission the picker is simply not opened.
        if (!AppUtils.hasPermission(this, AppUtils.STORAGE_PERMISSION))
            return;

        Intent originalIntent = new Intent(Intent.ACTION_GET_CONTENT);
        originalIntent.addCategory(Intent.CATEGORY_OPENABLE);
        originalIntent.setType("*/*");

        Intent samsungFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        samsungFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Intent chooserIntent;
        // When some app resolves the PICK_DATA action, the chooser is built around it and the
        // generic GET_CONTENT intent is added as an extra initial choice; otherwise only
        // GET_CONTENT is offered.
        if (getPackageManager().resolveActivity(samsungFilesIntent, 0) != null) {
            chooserIntent = Intent.createChooser(samsungFilesIntent, getString(R.string.select_data_file));
            Intent[] intentArray = {originalIntent};
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        } else {
            chooserIntent = Intent.createChooser(originalIntent, getString(R.string.select_data_file));
        }

        try {
            // The chosen file comes back through onActivityResult under FILE_PICK_REQUEST.
            startActivityForResult(chooserIntent, ActivitySetting.FILE_PICK_REQUEST);
        } catch (ActivityNotFoundException ex) {
            AppUtils.showToast(R.string.no_application_found_to_select_file);
        }
    }

    void loadExcelFile(File file, Uri uri) {
        // The path of a content URI need not exist on disk, so the file is rebuilt from the URI
        // instead; a failure there is ignored and reported by the second exists check.
        if (!file.exists()) {
            try {
                file = FileUtils.getFileFromUri(this, uri);
            } catch (Exception e) {
            }
        }
        if (!file.exists()) {
            AppUtils.showToast(R.string.file_not_found);
            return;
        }
        // The extension comes from the file name, and only exactly "xls" passes, so "list.xlsx" or
        // "LIST.XLS" is rejected, matching HSSFWorkbook, which reads only the binary .xls format.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        if (!extension.equals("xls")) {
            AppUtils.showToast(R.string.extention_not_match);
            return;
        }
        progressDialog = AppUtils.showLoadingDialog(this);
        // Old rows are cleared before the read, and onReadFinished refills the list. The adapter
        // is notified again only in onReadFinished.
        customers.clear();
        adapter.notifyDataSetChanged();
        // The lambda needs an effectively final reference, and file may have been reassigned
        // above.
        File finalFile = file;
        Runnable readFile = () -> readFileInBackground(finalFile);
        hideKeyboard();
        // readFile is given to the task and onReadFinished is passed to execute as the follow-up
        // step.
        new BackgroundTask(readFile, this).execute(() -> onReadFinished());
    }

    private void readFileInBackground(File file) {
        readExcelFile(file);
    }

    void readExcelFile(File file) {
        // A fresh list and a cleared flag keep rows or an error from an earlier read from leaking
        // into this one.
        readRows = new ArrayList<>();
        readFailed = false;
        try (FileInputStream is = new FileInputStream(file)) {

            Workbook workbook = new HSSFWorkbook(is);

            // Only the first sheet is read; further sheets are ignored.
            Sheet sheet = workbook.getSheetAt(0);
            Row row;
            CustomerRow customerRow;
            int i = 0;
            // Every row from the first one onward becomes a customer; i only feeds the log line.
            for (Iterator rowIterator = sheet.iterator(); rowIterator.hasNext(); i++) {
                row = (Row) rowIterator.next();
                customerRow = new CustomerRow();

                // name
                customerRow.name = readStringCell(row, nameColumn);

                // phone
                customerRow.phone = readStringCell(row, phoneColumn);

                // address
                customerRow.address = readStringCell(row, addressColumn);

                // last debt
                customerRow.lastDebt = readNumericCell(row, debtColumn);

                customerRow.postalCode = readStringCell(row, postalColumn);

                // additional info
                customerRow.info = readStringCell(row, infoColumn);

                // Rows are kept even when all cells are missing, because the helpers return "" or
                // 0 rather than failing.
                readRows.add(customerRow);
                Log.i("vdfdfbdf", "i = " + i);
            }

            is.close();
        } catch (Exception e) {
            readFailed = true;
            Log.i("vdfdfbdf", "e = " + e.getMessage());
        }
    }

    private void onReadFinished() {
        if (readFailed) {
            AppUtils.dismissDialog(progressDialog);
            AppUtils.showToast(R.string.error_import_file);
            return;
        }
        // customers was cleared in loadExcelFile, so after this it holds exactly the rows just
        // read.
        customers.addAll(readRows);
        adapter.notifyDataSetChanged();
        // From now on the floating button starts the save flow instead of opening the picker.
        findViewById(R.id.fab).setOnClickListener(v -> onSaveClick(v));
        ((TextView) findViewById(R.id.txtFab)).setText(R.string.ic_save);
        AppUtils.dismissDialog(progressDialog);

        // With 12 rows read the label reads "<numbers> : 12 <unit>".
        totalText.setText(getString(R.string.numbers) + " : " + customers.size() + " " + getString(R.string.unit));
    }

    private void onSaveClick(View v) {
        confirmAndImport();
    }

    void confirmAndImport() {

        // The first call only shows the warning and returns; the user must tap save again to start
        // the import.
        if (!alertShown) {
            alertShown = true;
            hideKeyboard();
            DialogUtils.showMessageDialog(this, getString(R.string.attention), getString(R.string.import_customer_alert));
            return;
        }

        if (importing)
            return;

        importing = true;
        progressDialog = AppUtils.showProgressDialog(this, false, getString(R.string.please_wait));

        // insertCustomers works on the live customers list, which is also what the adapter
        // displays.
        Runnable insert = () -> saveCustomersInBackground();

        new BackgroundTask(insert, this).execute(() -> onImportFinished());
    }

    private void saveCustomersInBackground() {
        insertCustomers();
    }

    private void onImportFinished() {

        // By now insertCustomers has cleared customers, so the refresh below empties the list and
        // the total shows 0.
        AppUtils.dismissDialog(progressDialog);

        // The floating button goes back to opening the picker for another file.
        findViewById(R.id.fab).setOnClickListener(v -> onImportClick(v));

        ((TextView) findViewById(R.id.txtFab)).setText(R.string.ic_import);

        adapter.notifyDataSetChanged();

        hideKeyboard();

        DialogUtils.showMessageDialog(this, getString(R.string.prosess_succsess), getString(R.string.import_customer_end));

        totalText.setText(getString(R.string.numbers) + " : " + customers.size() + " " + getString(R.string.person));
        importing = false;
    }

    private void onImportClick(View v) {
        openFilePicker();
    }

    private void onDownloadSampleClick(View v) {
        downloadSampleFile();
    }

    /**
     * Writes one customer row per entry in customers, with ids taken one at a time from getNextId,
     * and adds an opening-debt purchase for positive debts.
     */
    void insertCustomers() {

        CustomerRow customer;
        String sql;
        long now;
        String userId = UserSession.getUserId();

        for (int i = 0; i < customers.size(); i++) {
            customer = customers.get(i);
            // Each customer gets its own timestamp, used for both in5ert_date and last_edit_date.
            now = System.currentTimeMillis();

            // cell values are bound as arguments so quotes in the sheet can't break the statement
            String customerId = "" + DatabaseProvider.writer.getNextId("customer");
            sql = "INSERT INTO customer (customer_id , name , phone,address,buy,code_post,info,remove,is_send_to_server,in5ert_date,last_edit_date,insert_by_user,modify_by_user) VALUES (" +
                    customerId +
                    ",?,?,?,?,?,?,'0','0',?,?,?,?)";

            // Debt is stored as the string form of a double, so a cell of 1500 is saved in buy as
            // "1500.0".
            G.getDatabase().execSQL(sql, new Object[]{customer.name, customer.phone, customer.address, "" + customer.lastDebt,
                    customer.postalCode, customer.info, "" + now, "" + now, "" + userId, "" + userId});

            // Only a positive debt records a customer_buy row, dated now and tied to the same
            // customer_id; a debt of 0, which is also what a missing cell gives, records nothing.
            if (customer.lastDebt > 0) {
                ArrayList<KeyValue> pairs2 = new ArrayList<>();
                pairs2.add(new KeyValue("customer_id", customerId));
                pairs2.add(new KeyValue("name", "" + customer.name));
                pairs2.add(new KeyValue("buy", "" + customer.lastDebt));
                pairs2.add(new KeyValue("customer_buy_date", "" + AppUtils.getCurrentDate()));
                pairs2.add(new KeyValue("customer_buy_time", "" + AppUtils.getCurrentTime()));
                pairs2.add(new KeyValue("is_send_to_server", "0"));
                pairs2.add(new KeyValue("info", getString(R.string.customer_last_debt)));
                pairs2.add(new KeyValue("insert_by_user", userId));
                pairs2.add(new KeyValue("modify_by_user", userId));
                DatabaseProvider.writer.insert("customer_buy", pairs2, true);
            }
        }
        // Clearing here is what leaves the screen empty once onImportFinished refreshes the
        // adapter.
        customers.clear();
    }


    /**
     * Posts action=getContactUs with key=customerExcelFile and treats the whole response body as
     * the sample file's address.
     */
    void downloadSampleFile() {
        Dialog progressDialog = AppUtils.showLoadingDialog(this);
        Request<String> request = new StringRequest(Request.Method.POST, "http://www.example-market.example/app/supermarket/actions.php",
                result -> openUrl(progressDialog, result),
                error -> {
                    AppUtils.logError(error);
                    AppUtils.dismissDialog(progressDialog);
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("charset", "utf-8");
                params.put("action", "getContactUs");
                params.put("key", "customerExcelFile");
                return params;
            }
        };
        // Allows 35 seconds per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(35000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        G.getRequestManager().addRequest(request, "");
    }

    /**
     * The response text is opened with ACTION_VIEW; when no app can handle it, a generic error
     * toast is shown instead.
     */
    private void openUrl(Dialog progressDialog, String result) {

        AppUtils.dismissDialog(progressDialog);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result)));
        } catch (Exception e) {
            AppUtils.dismissDialog(progressDialog);
            AppUtils.showToast(R.string.error);
        }
    }

    /**
     * Reuses the bottom_sheet_add_customer layout, hides its lyt_edit section and turns the
     * lyt_add_field row into a "download sample file" entry.
     */
    void showBottomSheet() {
        d.f.a.e.a bottomSheetDialog = new d.f.a.e.a(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_add_customer, null);

        ((TextView) view.findViewById(R.id.txtFab)).setText(getText(R.string.ic_excel));

        TextView title1 = view.findViewById(R.id.title1);
        TextView icon1 = view.findViewById(R.id.icon1);
        title1.setText(getString(R.string.expire_date_type));
        icon1.setText(getString(R.string.ic_expire_date));

        view.findViewById(R.id.lyt_edit).setVisibility(View.GONE);

        TextView txt1 = view.findViewById(R.id.txt1);
        TextView txtIcon1 = view.findViewById(R.id.txtIcon1);
        txt1.setText(getString(R.string.download_sample_file));
        txtIcon1.setText(getString(R.string.download));

        view.findViewById(R.id.lyt_add_field).setOnClickListener(v -> onDownloadSampleClick(v));

        bottomSheetDialog.r(2);

        bottomSheetDialog.v(view);
        bottomSheetDialog.x(ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomSheetDialog.s(true);
        bottomSheetDialog.z(new DecelerateInterpolator());
        bottomSheetDialog.D(new DecelerateInterpolator());
        bottomSheetDialog.y(200);
        bottomSheetDialog.C(200);
        bottomSheetDialog.show();

        // Fonts are applied after all texts are set so every view in the sheet gets them.
        AppUtils.applyFont((ViewGroup) view);
    }

    // if cell does not exist this will return 0
    double readNumericCell(Row row, int columnIndex) {

        try {
            org.apache.poi.ss.usermodel.Cell cell = row.getCell(columnIndex);
            if (cell.getCellType() == org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC)
                return cell.getNumericCellValue();
            else if (cell.getCellType() == org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING)
                return AppUtils.parseNumber(cell.getStringCellValue());
            return 0.0;
        } catch (Exception e) {
            return 0.0;
        }
    }

    // if cell does not exist this will return ""
    String readStringCell(Row row, int columnIndex) {

        try {
            org.apache.poi.ss.usermodel.Cell cell = row.getCell(columnIndex);
            if (cell.getCellType() == org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC)
                return new BigDecimal(cell.getNumericCellValue()).toBigInteger() + "";
            else if (cell.getCellType() == org.apache.poi.ss.usermodel.Cell.CELL_TYPE_STRING)
                return cell.getStringCellValue();

            return "";
        } catch (Exception e) {
            return "";
        }
    }

//////////////////////////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////// activity flow ////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled picks fall through with no effect.
        if (requestCode == ActivitySetting.FILE_PICK_REQUEST && resultCode == RESULT_OK) {
            if (data == null) {
                AppUtils.showToast(R.string.error);
                return;
            }
            Uri uri = data.getData();
            if (uri != null)
                loadExcelFile(new File(uri.getPath()), uri);
            else
                AppUtils.showToast(R.string.error_import_file);
        }
    }

    private void onBottomSheetClick(View v) {
        showBottomSheet();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view);

        // marketer permissions
        if (UserSession.isMarketer()) {
            int level = MarketerPermissions.getLevel(MarketerPermissions.IMPORT_CUSTOMERS);
            if (level != MarketerPermissions.GRANTED) {
                AppUtils.showToast(R.string.no_permission);
                finish();
                return;
            }
        }

        totalText = findViewById(R.id.txtTitleBottom);

        screenTitle = getString(R.string.enter_customer_list);

        SwipeRefreshLayout swipe = findViewById(R.id.swipe);
        // The swipe layout's own children are replaced by a single list, and refreshing is
        // disabled so a pull gesture does nothing.
        swipe.removeAllViews();
        swipe.addView(recyclerView = new MyRecyclerView(this));
        swipe.setEnabled(false);

        customers = new ArrayList<>();

        // The screen starts in "pick a file" mode; onReadFinished later switches this button to
        // saving.
        findViewById(R.id.fab).setOnClickListener(v -> onPickFileClick(v));
        ((TextView) findViewById(R.id.txtFab)).setText(R.string.ic_import);

        findViewById(R.id.txtRight).setOnClickListener(v -> onBottomSheetClick(v));

        recyclerView.setHasFixedSize(true);

        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        adapter = new CustomerAdapter();
        recyclerView.setAdapter(adapter);

    }

    /**
     * Reads the activity's customers list directly, so any change to that list must be followed by
     * a notify call.
     */
    public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.ViewHolder> {

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The row object, not only the position, is captured so the remove click deletes the
            // right entry.
            final CustomerRow row = customers.get(position);

            String description = "";

            description += AppUtils.boldLabel(getString(R.string.customer_name)) + separator + row.name + "<br>";
            description += AppUtils.boldLabel(getString(R.string.phone_number)) + separator + row.phone + "<br>";
            description += AppUtils.boldLabel(getString(R.string.address)) + separator + row.address + "<br>";
            // Debt and postal code share one line, separated by a vertical bar.
            description += AppUtils.boldLabel(getString(R.string.customer_last_debt)) + separator + G.getNumberFormat().format(row.lastDebt) + "   |   " +
                    AppUtils.boldLabel(getString(R.string.postal_code)) + separator + row.postalCode + "<br>";

            description += AppUtils.boldLabel(getString(R.string.more_info)) + separator + row.info + "<br>";

            holder.description.setText(Html.fromHtml(description));

            holder.removeButton.setOnClickListener(v -> {
                removeRow(row, position, v);
            });

        }

        @Override
        public int getItemCount() {
            return customers.size();
        }


        @Override
        public CustomerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ActivityImportCustomersFromExel.this).inflate(R.layout.import_excel_single, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * The row is removed by identity (CustomerRow keeps Object's equals), but the position was
         * captured at bind time and goes stale once earlier rows are removed; the full refresh 460
         * ms later rebinds every row so later clicks carry current positions.
         */
        private void removeRow(CustomerRow row, int position, View v) {
            customers.remove(row);
            adapter.notifyItemRemoved(position);
            Handler handler = new Handler();
            handler.postDelayed(() -> refreshList(), 460);
            // Once the last row is gone the floating button goes back to opening the picker, so an
            // empty list cannot be saved.
            if (customers.size() == 0) {
                ActivityImportCustomersFromExel.this.findViewById(R.id.fab).setOnClickListener(view -> onAddClick(view));
                ((TextView) ActivityImportCustomersFromExel.this.findViewById(R.id.txtFab)).setText(R.string.ic_import);
            }

            // Same count label as after reading, for example "<numbers> : 3 <unit>" after removing
            // one of four rows.
            totalText.setText(getString(R.string.numbers) + " : " + customers.size() + " " + getString(R.string.unit));
        }

        private void refreshList() {
            adapter.notifyDataSetChanged();
        }

        private void onAddClick(View view) {
            openFilePicker();
        }


        /**
         * Holds one inflated import_excel_single item; its remove label and font are set once here
         * rather than on every bind.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout removeButton;
            LinearLayout root;
            TextView description;

            ViewHolder(View v) {
                super(v);
                root = v.findViewById(R.id.lytRoot);
                removeButton = v.findViewById(R.id.lyt_remove);
                description = v.findViewById(R.id.txt);
                TextView removeTitle = v.findViewById(R.id.title);
                removeTitle.setText(getText(R.string.remove_customer));
                AppUtils.applyFont(root);
            }
        }

    }

    /**
     * String fields start as "" so the adapter and the insert never see null; lastDebt's initial
     * value is always overwritten in readExcelFile, where a missing or non-numeric cell gives 0.
     */
    private static class CustomerRow {
        String name = "";
        String phone = "";
        String address = "";
        double lastDebt = 3;
        String postalCode = "";
        String info = "";
    }

}
