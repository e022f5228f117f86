/*
 * Edits the display labels of custom customer_buy columns, which are stored as values in the row
 * with id 0. onCreate reads that row and adds one editable line for each column that is neither a
 * BuyCartHelper field nor hidden. Delete drops a line from the form only. Recycle asks for
 * confirmation and then hides the column through HiddenFields at once. Saving writes the remaining
 * lines as one UPDATE on row 0. The static ChangeTracker.changed flag decides whether leaving
 * prompts to save, and it is reset on first window focus.
 */
package ir.zallemex.supermarket.customer.buy;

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

import ir.zallemex.supermarket.App;
import ir.zallemex.supermarket.R;

import java.util.ArrayList;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DatabaseProvider.HiddenFields;

public class ActivityEditField extends BaseActivity {
    /**
     * Ties a column name to the edit box holding its label.
     */
    static class FieldRow {
        String columnName;
        EditText valueEdit;
    }
    LinearLayout container;
    /**
     * Lines still on screen; saveChanges writes exactly these columns.
     */
    ArrayList<FieldRow> fieldRows = new ArrayList();
    ArrayList<FieldRow> removedRows = new ArrayList<>();
    /**
     * True until the window first gains focus.
     */
    boolean firstFocus = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.buy_fueld_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);

        container = (LinearLayout) findViewById(R.id.lytAll);
        findViewById(R.id.txtSave).setOnClickListener((v) -> onSaveClicked(v));

        fieldRows.clear();
        removedRows.clear();
        ArrayList<String> allFields = new ArrayList<>();
        // Column names of the fixed buy fields, excluded from the editable list below.
        for (BuyCartHelper.FieldDefinition fd: BuyCartHelper.getFields()) {
            allFields.add(fd.columnName);
        }
        // the row with id 0 holds the labels of the custom fields
        String query = "SELECT * FROM customer_buy WHERE id = 0;";
        Cursor cursor = App.getDatabase().rawQuery(query, null);
        // Column names come from the cursor, so the editable set follows the table's actual
        // schema.
        String[] cols = cursor.getColumnNames();
        // Runs once for the id 0 row; if that row is missing, the form stays empty.
        while (cursor.moveToNext()) {
            for (String col: cols) {
                if (!allFields.contains(col) && !HiddenFields.getHiddenColumns().contains(col)) {
                    String value = AppUtils.getString(cursor, col);
                    View root = getLayoutInflater().inflate(R.layout.field_single, null);
                    EditText edt = root.findViewById(R.id.edt);
                    TextView txtDesc = root.findViewById(R.id.txtDesc);
                    TextView txtDel = root.findViewById(R.id.txtDelet);
                    ChangeTracker changeTracker = new ChangeTracker();
                    changeTracker.watch(this, root);
                    // The current label fills the text and both hints, so the old label still
                    // shows as a hint after the field is cleared.
                    edt.setText("" + value);
                    edt.setHint("" + value);
                    txtDesc.setHint("" + value);
                    FieldRow fieldRow = new FieldRow();
                    fieldRow.columnName = col;
                    fieldRow.valueEdit = edt;
                    fieldRows.add(fieldRow);

                    // Drops the row from the screen and from fieldRows; nothing is written until a
                    // save.
                    txtDel.setOnClickListener((v) -> onRemoveClicked(fieldRow, root, v));

                    TextView txtBtn2 = root.findViewById(R.id.txtBtn2);
                    txtBtn2.setVisibility(View.VISIBLE);
                    txtBtn2.setText(getText(R.string.recycle_bin));
                    // Unlike delete, this asks for confirmation and then hides the column itself.
                    txtBtn2.setOnClickListener((v) -> onRecycleClicked(root, col, v));
                    container.addView(root);
                }
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.txtBack).setOnClickListener(v -> onBackClicked(v));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            if(firstFocus)
            {
                // Resetting once after the first focus makes the form count as unchanged with its
                // initial values filled in; the flag is static and shared.
                ChangeTracker.changed = false;
                firstFocus = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Unsaved edits turn the back key into a save prompt.
        if (ChangeTracker.changed)
            showSaveDialog();
        else
            super.onBackPressed();
    }

    private void onBackClicked(View v)
    {
        if (ChangeTracker.changed)
            showSaveDialog();
        else
            finish();
    }

    private void onSaveClicked(View v)
    {
        showSaveDialog();
    }

    private void onRemoveClicked(FieldRow f, View root, View v)
    {
        // Marks the form dirty so leaving prompts to save; the column's stored label is untouched
        // because it is simply left out of the UPDATE.
        ChangeTracker.changed = true;
        removedRows.add(f);
        fieldRows.remove(f);
        container.removeView(root);
    }

    private void onRecycleClicked(View root, String col, View v)
    {
        showRemoveFieldDialog(root, col);
    }

    private void onRemoveCancelled(Dialog dialog, View v)
    {
        dialog.dismiss();
    }

    private void confirmRemoveField(Dialog dialog, String col, View root, View v)
    {
        dialog.dismiss();
        // Takes effect immediately, whether or not the form is saved later; the label value stays
        // in row 0.
        HiddenFields.hideColumn("customer_buy", col);
        // Iterates backwards so removing by index does not skip the next element.
        for (int i = fieldRows.size() - 1; i >= 0; i--) {
            if (fieldRows.get(i).columnName.equals(col))
                fieldRows.remove(i);
        }
        container.removeView(root);
    }

    private void onSaveConfirmed(Dialog dialog, View v)
    {
        dialog.dismiss();
        saveChanges();
    }

    private void onDiscardConfirmed(Dialog dialog, View v)
    {
        dialog.dismiss();
        finish();
    }

    void saveChanges() {
        for (FieldRow fr: fieldRows) {
            // Any label that is blank after trimming stops the whole save with a shake and a
            // toast, so nothing is written.
            if (fr.valueEdit.getText().toString().trim().length() < 1) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                fr.valueEdit.startAnimation(shake);
                AppUtils.showToast(R.string.field_name_cant_be_empty);
                return;
            }
        }
        // With no lines left there is nothing to update, so the screen just closes.
        if (fieldRows.isEmpty()) {
            finish();
            return;
        }
        try {
            String query = "UPDATE customer_buy SET ";
            for (FieldRow fr: fieldRows) {
                // Single quotes are doubled for the SQL literal, so it's becomes 'it''s'; column
                // names come from the table itself.
                query += fr.columnName + "='" + fr.valueEdit.getText().toString().trim().replace("'", "''") + "',";
            }
            // Drops the trailing comma; with columns a and b this gives "UPDATE customer_buy SET
            // a='x',b='y' WHERE id = 0;".
            query = query.substring(0, query.length() - 1) + " WHERE id = 0;";
            App.getDatabase().execSQL(query);

            finish();
        }
        catch(Exception e) {
            // On a failed update the screen stays open so the user can correct the input.
            AppUtils.showToast(R.string.input_value_error_check_again);
        }
    }

    void showRemoveFieldDialog(View root, String col) {
        LayoutInflater inflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View layout = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);

        // Not shown while the activity is finishing; the buttons below are still wired up.
        if (!this.isFinishing()) {
            dialog.show();
        }

        AppUtils.applyStyle((ViewGroup) layout);
        TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) layout.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) layout.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) layout.findViewById(R.id.txtYes);

        txtYes.setText(R.string.remove_it);
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);

        // No only closes the dialog; Yes hides the column and drops its line.
        txtNo.setOnClickListener((v) -> onRemoveCancelled(dialog, v));
        txtYes.setOnClickListener((v) -> confirmRemoveField(dialog, col, root, v));
    }

    void showSaveDialog() {
        LayoutInflater inflater = getLayoutInflater();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View layout = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(true);

        if (!this.isFinishing()) {
            dialog.show();
        }

        AppUtils.applyStyle((ViewGroup) layout);
        TextView txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) layout.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) layout.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) layout.findViewById(R.id.txtYes);

        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);

        // No discards all edits and closes the screen; tapping outside only dismisses the dialog.
        txtNo.setOnClickListener((v) -> onDiscardConfirmed(dialog, v));
        txtYes.setOnClickListener((v) -> onSaveConfirmed(dialog, v));
    }
}
