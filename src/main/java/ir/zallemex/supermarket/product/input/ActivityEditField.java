/*
 * Lists each column of the input table's row with id 0 as an editable label row, except columns
 * named by InputLabels and columns in HiddenFields, and fills each row with the stored value.
 * ChangeTracker records edits, so leaving with changes opens a save dialog instead of closing.
 * Saving checks that every remaining label is non-empty, then writes all of them back in one
 * UPDATE on row 0. The delete button only drops a row from the form, while the recycle-bin button
 * asks first and then registers the column with HiddenFields.
 */
package ir.zallemex.supermarket.product.input;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.database.Cursor;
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

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;

import java.util.ArrayList;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DatabaseProvider.HiddenFields;

// ActivityEditField: activity for editing the labels of the custom input fields
public class ActivityEditField extends BaseActivity {
    /**
     * Container that receives one inflated field_single view per editable column.
     */
    LinearLayout layoutAll;
    /**
     * Rows whose labels save() validates and writes; rows leave this list when deleted or
     * recycled.
     */
    ArrayList<FieldRow> fields = new ArrayList<>();
    /**
     * Rows dropped with the delete button are recorded here.
     */
    ArrayList<FieldRow> removedFields = new ArrayList<>();
    /**
     * Lets onWindowFocusChanged reset the change flag only on the first focus gain.
     */
    boolean firstFocus = true;

    /**
     * Pairs an input-table column name with the EditText holding its label.
     */
    static class FieldRow {
        String column;
        EditText editText;
    }

    /**
     * The No button of the save dialog: pending edits are discarded and the activity closes.
     */
    private void closeDialogAndFinish(Dialog Dialog2, View v) {
        Dialog2.dismiss();
        finish();
    }

    private void onSaveClicked(View v) {
        showSaveDialog();
    }

    private void onSaveConfirmed(Dialog Dialog2, View v) {
        Dialog2.dismiss();
        save();
    }

    /**
     * The row's view leaves the layout, the row is recorded in removedFields and dropped from
     * fields, so save() no longer checks or writes its label.
     */
    private void onRemoveClicked(FieldRow row, View v, View vold) {
        // Marks the form as changed, so going back prompts to save even though no text was edited.
        ChangeTracker.changed = true;
        removedFields.add(row);
        fields.remove(row);
        layoutAll.removeView(v);
    }

    private void onBackClicked(View v) {
        // The toolbar back button follows the same rule as the system back key.
        if (ChangeTracker.changed) showSaveDialog();
        else finish();
    }

    private void onRecycleClicked(View v, String str, View vold) {
        showRemoveDialog(v, str);
    }

    /**
     * The first loop stops at the first blank label, shakes it and shows a toast; nothing is
     * written and the activity stays open. If the labels are valid, one UPDATE writes every
     * remaining column, for example colA='Size',colB='O''Neil' on row 0.
     */
    void save() {
        for (FieldRow i : fields) {
            if (i.editText.getText().toString().trim().length() < 1) {
                Animation animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
                i.editText.startAnimation(animShake);
                AppUtils.showToast(R.string.field_name_cant_be_empty);
                return;
            }
        }

        // With no rows left the statement would have no assignments and would be invalid SQL, so
        // the activity just closes.
        if (fields.isEmpty()) {
            finish();
            return;
        }

        try {
            String str = "UPDATE " + "input SET ";
            for (FieldRow i : fields) {
                // Doubling single quotes keeps a label such as O'Neil inside the SQL string
                // literal. The column name comes from the cursor's column list and is inserted as
                // it is.
                str = str + i.column + "='" + i.editText.getText().toString().trim().replace("'", "''") + "',";
            }
            // This drops the comma after the last assignment.
            str = str.substring(0, str.length() - 1);
            str = str + " WHERE id = 0;";
            App.getDatabase().execSQL(str);
            finish();
        } catch (Exception e) {
            // If the statement fails, a toast is shown and the activity stays open so the user can
            // retry.
            AppUtils.showToast(R.string.input_value_error_check_again);
        }
    }

    @Override
    public void onBackPressed() {
        // Unsaved changes send the user to the save dialog rather than closing the screen.
        if (ChangeTracker.changed) showSaveDialog();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.input_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        layoutAll = findViewById(R.id.lytAll);

        findViewById(R.id.txtSave).setOnClickListener(v -> onSaveClicked(v));
        fields.clear();
        removedFields.clear();
        ArrayList<String> names = new ArrayList<>();
        for (InputLabels.Column i : InputLabels.getColumns()) {
            names.add(i.name);
        }
        // Only row 0 is read; its values in the custom columns serve as those columns' labels.
        Cursor cursor = App.getDatabase().rawQuery("SELECT * FROM input WHERE id = 0;", null);
        String[] names2 = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (final String filed : names2) {
                // Columns that InputLabels lists, and columns that HiddenFields already holds, get
                // no row.
                if (names.contains(filed)) continue;
                if (HiddenFields.getAll().contains(filed)) continue;
                final String des = AppUtils.getString(cursor, filed);
                final View single = getLayoutInflater().inflate(R.layout.field_single, null);
                EditText edt = single.findViewById(R.id.edt);
                TextView des2 = single.findViewById(R.id.txtDesc);
                TextView remove = single.findViewById(R.id.txtDelet);
                // Filling the text below may already be reported as a change; onWindowFocusChanged
                // clears that flag on first focus.
                new ChangeTracker().watch(this, single);
                edt.setText("" + des);
                edt.setHint("" + des);
                des2.setHint("" + des);
                FieldRow row = new FieldRow();
                row.column = filed;
                row.editText = edt;
                fields.add(row);
                // Delete removes the row at once, with no confirmation dialog.
                remove.setOnClickListener(view -> onRemoveClicked(row, single, view));
                TextView txtBtn2 = (TextView) single.findViewById(R.id.txtBtn2);
                txtBtn2.setVisibility(View.VISIBLE);
                txtBtn2.setText(getText(R.string.recycle_bin));
                // The recycle-bin button passes the column name so the confirmation can hide that
                // column.
                txtBtn2.setOnClickListener(v -> onRecycleClicked(single, filed, v));
                layoutAll.addView(single);
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The back listener is attached on every resume.
        findViewById(R.id.txtBack).setOnClickListener(v -> onBackClicked(v));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Ignore the changes reported while the fields were being filled in
        if (hasFocus && firstFocus) {
            ChangeTracker.changed = false;
            firstFocus = false;
        }
    }

    /**
     * Yes saves, and the activity stays open if validation fails; No closes the activity without
     * saving; tapping outside only dismisses the dialog.
     */
    void showSaveDialog() {
        LayoutInflater mInflater = getLayoutInflater();
        final Dialog Dialog2 = new Dialog(this);
        Dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Dialog2.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        @SuppressLint("InflateParams") View view = mInflater.inflate(R.layout.popup, null);
        Dialog2.setContentView(view);
        Dialog2.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is not finishing; its views are filled in
        // either way.
        if (!isFinishing()) Dialog2.show();
        AppUtils.applyFont((ViewGroup) view);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtNo = view.findViewById(R.id.txtNo);
        TextView txtYes = view.findViewById(R.id.txtYes);

        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(getString(R.string.save_changes));
        txtDesc.setText(getString(R.string.do_you_want_to_save_changes));

        view.findViewById(R.id.txtNo).setOnClickListener(v -> closeDialogAndFinish(Dialog2, v));
        view.findViewById(R.id.txtYes).setOnClickListener(v -> onSaveConfirmed(Dialog2, v));
    }

    /**
     * Shows the remove field dialog.
     *
     * @param v the view
     * @param s the field name
     */
    void showRemoveDialog(View v, String s) {
        LayoutInflater mInflater = getLayoutInflater();
        final Dialog Dialog2 = new Dialog(this);
        Dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Dialog2.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        @SuppressLint("InflateParams") View view = mInflater.inflate(R.layout.popup, null);
        Dialog2.setContentView(view);
        Dialog2.setCanceledOnTouchOutside(true);
        if (!isFinishing()) Dialog2.show();
        AppUtils.applyFont((ViewGroup) view);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        TextView txtDesc = view.findViewById(R.id.txtDesc);
        TextView txtNo = view.findViewById(R.id.txtNo);
        TextView txtYes = view.findViewById(R.id.txtYes);

        txtYes.setText(getString(R.string.remove_it));
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(getString(R.string.remove_field));
        txtDesc.setText(getString(R.string.do_you_want_remove_field));

        // No only closes the dialog and leaves the field in place.
        view.findViewById(R.id.txtNo).setOnClickListener(clicked -> Dialog2.dismiss());
        // Yes hides the field; see onRemoveConfirmed.
        view.findViewById(R.id.txtYes).setOnClickListener(clicked -> onRemoveConfirmed(Dialog2, v, s, clicked));
    }

    private void onRemoveConfirmed(Dialog Dialog2, View v, String str, View vold) {
        Dialog2.dismiss();
        // Removes the view, then every row for that column, scanning backwards so that removing by
        // index skips no entry.
        layoutAll.removeView(v);
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i).column.equals(str))
                fields.remove(i);
        }
        // Registers the column with HiddenFields, which onCreate checks, immediately and without
        // the save step; ChangeTracker is not touched here.
        HiddenFields.add("input", str);
    }
}
