/*
 * Shows the text stored in each user-added column of the seller_buy row whose id is 0, and lets
 * the user rename, drop or hide those columns. onCreate builds one FieldRow per column that is
 * neither a BuyUtils field nor hidden, and adds its view to lytAllField. The list rows is shared
 * by the delete handlers, confirmRemove and saveFields. Any row removed from it is left out of the
 * UPDATE. The static ChangeTracker.changed flag decides whether leaving the screen opens the save
 * dialog. The flag is cleared once, on first window focus.
 */
package ir.zallemex.supermarket.seller.buy;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;

import java.util.ArrayList;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DatabaseProvider.HiddenFields;

public class ActivityEditField extends BaseActivity {

    LinearLayout lytAllField;

    /**
     * Pairs a column name with the EditText holding its new text; fieldId is written unquoted into
     * the UPDATE as the column name.
     */
    static class FieldRow {
        String fieldId;
        EditText edt;
    }

    /**
     * True until the window first gains focus, so the change flag is reset only once per activity
     * instance.
     */
    boolean firstLoad = true;

    /**
     * Rows that saveFields writes; deleting or hiding a field removes its entry here.
     */
    ArrayList<FieldRow> rows = new ArrayList<>();
    ArrayList<FieldRow> removedRows = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.buy_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);

        lytAllField = findViewById(R.id.lytAll);
        findViewById(R.id.txtSave).setOnClickListener(this::onSaveClicked);

        // Clears both lists so a re-run of onCreate on the same instance does not keep stale rows.
        rows.clear();
        removedRows.clear();

        ArrayList<String> avoidIds = new ArrayList<>();

        /**
         * الیستی از ام اف ها رو برای چک میگیریم که سیو نشه , به این خاطر
         * که اگه ای دی ای که در زیر به عنوان اضافی فرض شده جزو اونها بود پاک نشه
         */
        for (BuyUtils.FieldDefinition avoidId : BuyUtils.getFields()) {
            avoidIds.add(avoidId.column);
        }

        // Reads only the id = 0 row; its column names give every candidate field and its values
        // give the shown text.
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM seller_buy WHERE id = 0;", null);

        String[] fields = cursor.getColumnNames();

        while (cursor.moveToNext()) {
            // Each column that passes the filter gets its own inflated view, in the order the
            // cursor reports the columns.
            for (String id : fields) {
                // فقط فیلدهایی که توسط کاربر اضافه شده رو نمایش بده
                if (!avoidIds.contains(id) && !HiddenFields.getAll().contains(id)) {

                    String value = AppUtils.cursorString(cursor, id);
                    View v = getLayoutInflater().inflate(R.layout.field_single, null);
                    EditText edt = v.findViewById(R.id.edt);
                    TextView txtHint = v.findViewById(R.id.txtDesc);
                    TextView txtDelete = v.findViewById(R.id.txtDelet);

                    ChangeTracker tracker = new ChangeTracker();

                    tracker.track(this, v);

                    // Text and hint get the same stored value, so clearing the box still shows the
                    // old text as a hint.
                    edt.setText(value + "");
                    edt.setHint(value + "");
                    txtHint.setHint(value + "");

                    FieldRow row = new FieldRow();
                    row.fieldId = id;
                    row.edt = edt;

                    rows.add(row);

                    // Deleting removes the view and drops the row from rows. Setting the flag makes
                    // leaving the screen ask about saving.
                    txtDelete.setOnClickListener(view -> {
                        ChangeTracker.changed = true;
                        removedRows.add(row);
                        rows.remove(row);
                        lytAllField.removeView(v);
                    });

                    TextView txtBtn2 = v.findViewById(R.id.txtBtn2);
                    txtBtn2.setVisibility(View.VISIBLE);
                    txtBtn2.setText(getText(R.string.recycle_bin));

                    // Opens the confirm dialog that hides the column through HiddenFields instead
                    // of only dropping the row from this screen.
                    txtBtn2.setOnClickListener(view -> onRecycleClicked(v, id, view));

                    lytAllField.addView(v);
                }
            }

        }

        // Closed after the loop, once all values have been read into the views.
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds the toolbar back view on each resume so that it also runs the unsaved-change
        // check.
        findViewById(R.id.txtBack).setOnClickListener(view -> onBackClicked(view));
    }

    private void onBackClicked(View view) {
        // With no pending changes the screen closes at once; otherwise the user must pick save or
        // discard.
        if (ChangeTracker.changed) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    private void onRecycleClicked(View itemView, String id, View view) {
        showRemoveDialog(itemView, id);
    }

    private void onSaveClicked(View view) {
        showSaveDialog();
    }

    /**
     * The system back key follows the same rule as the toolbar back view.
     */
    @Override
    public void onBackPressed() {
        if (ChangeTracker.changed) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * ذخیره تغییرات
     */
    private void dismissAndSave(Dialog dialog, View view) {
        // The dialog is closed first because saveFields may return early on a blank field, leaving
        // the user on this screen to correct it.
        dialog.dismiss();
        saveFields();
    }

    /**
     * خروج بدون پاک شدن فیلد
     */
    private void dismissAndFinish(Dialog dialog, View view) {
        // Closes without writing anything, so all edits and deletions made on this screen are
        // discarded.
        dialog.dismiss();
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstLoad) {

            ChangeTracker.changed = false;

            firstLoad = false;

        }
    }

    void saveFields() {

        // Validation runs over every row before any SQL is built; the first blank one shakes,
        // shows a toast and stops the save.
        for (FieldRow row : rows) {
            if (row.edt.getText().toString().trim().length() < 1) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                row.edt.startAnimation(shake);
                AppUtils.showToast(R.string.field_name_cant_be_empty);
                return;
            }
        }

        // With every field deleted or hidden there is nothing to update, so the screen just
        // closes.
        if (rows.isEmpty()) {
            finish();
            return;
        }

        try {
            String updateQuery = "UPDATE seller_buy SET ";

            for (FieldRow row : rows) {
                String field = row.fieldId;
                String value = row.edt.getText().toString().trim();

                // Single quotes are doubled for SQL, e.g. O'Neil is written as 'O''Neil'.
                updateQuery += field + "='" + value.replace("'", "''") + "',";
            }

            // This drops the trailing comma, e.g. a='x',b='y', becomes a='x',b='y' WHERE id = 0.
            updateQuery = updateQuery.substring(0, updateQuery.length() - 1) + " WHERE id = 0;";

            G.getDatabase().execSQL(updateQuery);

            finish();
        } catch (Exception e) {
            AppUtils.showToast(R.string.input_value_error_check_again);
        }
    }

    /**
     * The item view and column id are passed in so confirmRemove can drop exactly that field's
     * view and rows.
     */
    void showRemoveDialog(final View itemView, String id) {
        final Dialog dialog;

        LayoutInflater inflater = getLayoutInflater();

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        final View root = inflater.inflate(R.layout.popup, null);

        dialog.setContentView(root);

        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is not finishing; the font is applied to the
        // popup afterwards.
        if (!isFinishing())
            dialog.show();
        AppUtils.applyFont((ViewGroup) root);

        final TextView txtTitle = root.findViewById(R.id.txtTitle);
        final TextView txtDesc = root.findViewById(R.id.txtDesc);
        final TextView txtNo = root.findViewById(R.id.txtNo);
        final TextView txtYes = root.findViewById(R.id.txtYes);

        txtYes.setText(R.string.remove_it);
        txtNo.setText(getString(R.string.no));

        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);

        txtNo.setOnClickListener(view -> dialog.dismiss());
        txtYes.setOnClickListener(view -> confirmRemove(dialog, id, itemView, view));
    }

    private void confirmRemove(Dialog dialog, String id, View itemView, View view) {
        dialog.dismiss();

        // Hides the column for seller_buy; the loop runs from the end so removing by index does
        // not skip the next entry.
        HiddenFields.hide("seller_buy", id);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).fieldId.equals(id))
                rows.remove(i);
        }

        lytAllField.removeView(itemView);
    }

    /**
     * Uses the same popup layout as the remove dialog; No leaves without saving and Yes runs
     * saveFields.
     */
    void showSaveDialog() {
        final Dialog dialog;

        LayoutInflater inflater = getLayoutInflater();

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        final View root = inflater.inflate(R.layout.popup, null);

        dialog.setContentView(root);

        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();
        AppUtils.applyFont((ViewGroup) root);

        final TextView txtTitle = root.findViewById(R.id.txtTitle);
        final TextView txtDesc = root.findViewById(R.id.txtDesc);
        final TextView txtNo = root.findViewById(R.id.txtNo);
        final TextView txtYes = root.findViewById(R.id.txtYes);

        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));

        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);

        txtNo.setOnClickListener(view -> dismissAndFinish(dialog, view));

        txtYes.setOnClickListener(view -> dismissAndSave(dialog, view));

    }
}
