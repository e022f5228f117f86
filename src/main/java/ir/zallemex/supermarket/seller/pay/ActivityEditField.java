/*
 * Lets the user edit the values stored in the seller_pay row with id 0, one input per column that
 * is neither a default column from PayUtils.getColumns() nor listed in HiddenFields. onCreate
 * reads that row once and builds a row view per remaining column, recording each in fieldRows.
 * Delete drops a row from the screen and from fieldRows so saveChanges skips its column, while the
 * recycle bin, after confirmation, hides the column through HiddenFields at once. saveChanges
 * writes every remaining row back in one UPDATE. The static ChangeTracker.changed flag decides
 * whether leaving asks to save, and it is cleared on the first window focus.
 */
package ir.zallemex.supermarket.seller.pay;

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

    LinearLayout      fieldContainer;
    /**
     * Only rows still in fieldRows are validated and written by saveChanges; rows dropped with the
     * delete button move to removedRows, so their columns keep their stored values.
     */
    ArrayList<FieldRow> fieldRows    = new ArrayList<>();
    ArrayList<FieldRow> removedRows  = new ArrayList<>();
    /**
     * Limits the reset of ChangeTracker.changed in onWindowFocusChanged to the first focus gain.
     */
    boolean firstFocus = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // title is assigned before super.onCreate so it is already set when BaseActivity's
        // onCreate runs.
        title = getString(R.string.pay_to_seller_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);

        fieldContainer = findViewById(R.id.lytAll);
        findViewById(R.id.txtSave).setOnClickListener(this::onSaveClick);

        fieldRows.clear();
        removedRows.clear();

        // Default columns list – شامل همه ستون‌های پیش‌فرض
        ArrayList<String> defaultModel = new ArrayList<>();
        for (PayUtils.Column c : PayUtils.getColumns()) {
            defaultModel.add(c.name);
        }

        // Only the row with id 0 is read; if it does not exist the loop never runs and no field
        // rows are built, so saving just finishes.
        Cursor c = G.getDatabase().rawQuery("SELECT * FROM seller_pay WHERE id = 0;", null);
        String[] columns = c.getColumnNames();
        while (c.moveToNext()) {
            for (String col : columns) {
                // فیلدهای پیش‌فرض و مخفی را رد می‌کنیم
                if (defaultModel.contains(col)) continue;
                if (HiddenFields.getHiddenFields().contains(col)) continue;

                String val = AppUtils.getString(c, col);
                View v = getLayoutInflater().inflate(R.layout.field_single, null);
                EditText edtValue = v.findViewById(R.id.edt);
                TextView txtDesc  = v.findViewById(R.id.txtDesc);
                TextView txtDelet = v.findViewById(R.id.txtDelet);

                new ChangeTracker().attachTo(this, v);

                // val + "" always yields a String, giving the text "null" if val is null; the same
                // value is used as the text and both hints.
                edtValue.setText(val + "");
                edtValue.setHint(val + "");
                txtDesc.setHint(val + "");

                FieldRow row        = new FieldRow();
                row.columnName      = col;
                row.input           = edtValue;

                fieldRows.add(row);
                // The lambda captures this row and its view, so a delete removes exactly the pair
                // that was built here.
                txtDelet.setOnClickListener(vv -> hideFieldRow(row, v, vv));

                TextView txtBtn2 = v.findViewById(R.id.txtBtn2);
                txtBtn2.setVisibility(View.VISIBLE);
                txtBtn2.setText(getText(R.string.recycle_bin));
                txtBtn2.setOnClickListener(vv -> onRecycleClick(v, col, vv));
                fieldContainer.addView(v);
            }
        }
        c.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.txtBack).setOnClickListener(this::onBackClick);
    }

    /**
     * Sets ChangeTracker.changed so leaving asks to save; the column in the table is untouched,
     * only left out of the next UPDATE.
     */
    private void hideFieldRow(FieldRow row, View v, View view) {
        ChangeTracker.changed = true;
        removedRows.add(row);
        fieldRows.remove(row);
        fieldContainer.removeView(v);
    }

    private void onRecycleClick(View v, String columnName, View view) {
        showRemoveDialog(v, columnName);
    }

    /**
     * Validation runs first: any value that is empty after trim shakes that input, shows a toast
     * and returns with nothing written. With no rows left it finishes without SQL, since the
     * string built below would otherwise be an UPDATE with nothing after SET.
     */
    void saveChanges() {
        for (FieldRow fr : fieldRows) {
            if (fr.input.getText().toString().trim().length() < 1) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                fr.input.startAnimation(shake);
                AppUtils.showErrorToast(R.string.field_name_cant_be_empty);
                return;
            }
        }

        if (fieldRows.isEmpty()) {
            finish();
            return;
        }

        try {
            String sql = "UPDATE seller_pay SET ";
            for (FieldRow fr : fieldRows) {
                // Single quotes are doubled for SQL literals, e.g. rows a="x" and b="it's" build
                // UPDATE seller_pay SET a='x',b='it''s',
                sql += fr.columnName + "='" + fr.input.getText().toString().trim().replace("'", "''") + "',";
            }
            // Drops the trailing comma from the last assignment before adding the WHERE clause for
            // row 0.
            sql  = sql.substring(0, sql.length() - 1) + " WHERE id = 0;";
            G.getDatabase().execSQL(sql);
            finish();
        } catch (Exception e) {
            AppUtils.showErrorToast(R.string.input_value_error_check_again);
        }
    }

    private void onSaveClick(View view) {
        showSaveDialog();
    }

    private void onBackClick(View view) {
        if (ChangeTracker.changed) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    /**
     * The column is hidden in HiddenFields immediately, without waiting for save, and every
     * fieldRows entry for it is removed so a later save does not write it. The loop walks
     * backwards so removing by index does not skip the next element.
     */
    private void confirmRemove(Dialog dialog, View v, String columnName, View view) {
        dialog.dismiss();
        fieldContainer.removeView(v);

        HiddenFields.hide("seller_pay", columnName);
        for (int i = fieldRows.size() - 1; i >= 0; i--) {
            if (fieldRows.get(i).columnName.equals(columnName))
                fieldRows.remove(i);
        }
    }

    void showRemoveDialog(View v, String columnName) {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog     = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        final View dialogView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is only shown while the activity is not finishing; its buttons are wired
        // either way.
        if (!isFinishing()) dialog.show();
        AppUtils.applyFonts((ViewGroup) dialogView);

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc  = dialogView.findViewById(R.id.txtDesc);
        TextView txtNo    = dialogView.findViewById(R.id.txtNo);
        TextView txtYes   = dialogView.findViewById(R.id.txtYes);

        txtYes.setText(R.string.remove_it);
        txtNo.setText(getString(R.string.no));

        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);

        txtNo.setOnClickListener(view -> cancelRemoveDialog(dialog, view));
        txtYes.setOnClickListener(view -> confirmRemove(dialog, v, columnName, view));
    }

    private void cancelRemoveDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Dismisses before saving because saveChanges may finish the activity; on a validation error
     * the activity stays open with the dialog closed.
     */
    private void confirmSaveAndClose(Dialog dialog, View view) {
        dialog.dismiss();
        saveChanges();
    }

    /**
     * Choosing No in the save dialog discards edits and closes the screen.
     */
    private void exitAfterSaveDialog(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    void showSaveDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog     = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        final View dialogView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) dialog.show();
        AppUtils.applyFonts((ViewGroup) dialogView);

        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc  = dialogView.findViewById(R.id.txtDesc);
        TextView txtNo    = dialogView.findViewById(R.id.txtNo);
        TextView txtYes   = dialogView.findViewById(R.id.txtYes);

        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));

        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);

        txtNo.setOnClickListener(view -> exitAfterSaveDialog(dialog, view));
        txtYes.setOnClickListener(view -> confirmSaveAndClose(dialog, view));
    }

    /**
     * Same rule as the back button: pending changes open the save dialog instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (ChangeTracker.changed) {
            showSaveDialog();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The first focus comes after onCreate has built and filled all rows, so clearing the flag
     * here means only later user actions count as changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            ChangeTracker.changed = false;
            firstFocus = false;
        }
    }

    /**
     * Links an input to the seller_pay column its value is written to.
     */
    static class FieldRow {
        EditText input;
        String   columnName;
    }
}
