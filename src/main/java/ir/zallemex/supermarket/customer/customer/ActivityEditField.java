/*
 * Lets the user edit the values stored in the customer table's row with id 0, showing one editable
 * row for each column that is neither a known customer field nor hidden. onCreate reads that row
 * and builds both the views and the fields list. The delete and recycle-bin buttons take entries
 * out of that list, and the recycle bin also records the column through HiddenFields. Saving
 * checks every remaining entry and writes them all back in one UPDATE. The static
 * ChangeTracker.changed flag, cleared on first window focus, decides whether leaving the screen
 * asks to save first.
 */
package ir.zallemex.supermarket.customer.customer;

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
    LinearLayout lytAll;
    /**
     * Entries still shown on screen; saveFields writes exactly these columns and no others.
     */
    ArrayList<FieldEntry> fields = new ArrayList<>();
    /**
     * Collects entries taken out with the delete button.
     */
    ArrayList<FieldEntry> removedFields = new ArrayList<>();
    /**
     * Guards the one-time reset of the shared change flag in onWindowFocusChanged.
     */
    boolean isFirstTimeOnResume = true;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.customer_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        lytAll = findViewById(R.id.lytAll);
        findViewById(R.id.txtSave).setOnClickListener(this::onSaveClicked);

        fields.clear();
        removedFields.clear();

        // Columns that have their own definitions in CustomerUtils are kept out of this editor.
        ArrayList<String> knownCustomerFields = new ArrayList<>();
        for (CustomerUtils.CustomerFieldDefinition def : CustomerUtils.getFieldDefinitions()) {
            knownCustomerFields.add(def.name);
        }

        String sq = "SELECT * FROM customer WHERE id = 0;";

        // Only the id 0 row is read, so if it does not exist the loop never runs and the screen
        // stays empty. Column names come from the cursor, so every column of the table is
        // considered.
        Cursor cursor = G.getDb().rawQuery(sq, null);
        String[] cNames = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String s : cNames) {
                // A column gets a row only when it is neither a known field nor listed by
                // HiddenFields.
                if (!knownCustomerFields.contains(s) && !HiddenFields.get().contains(s)) {
                    String v = AppUtils.getString(cursor, s);
                    View view = getLayoutInflater().inflate(R.layout.field_single, null);
                    EditText edt = view.findViewById(R.id.edt);
                    TextView txtDesc = view.findViewById(R.id.txtDesc);
                    TextView txtDel = view.findViewById(R.id.txtDelet);
                    // The tracker is attached before the initial text is set; any change that
                    // setText reports is cleared later in onWindowFocusChanged.
                    ChangeTracker changeTracker = new ChangeTracker();
                    changeTracker.attach(this, view);
                    // Concatenating with "" turns a null value into the text "null" instead of
                    // passing null.
                    edt.setText("" + v);
                    edt.setHint("" + v);
                    txtDesc.setHint("" + v);
                    FieldEntry e = new FieldEntry();
                    e.columnName = s;
                    e.editText = edt;
                    fields.add(e);
                    // Removes the row at once with no confirmation, unlike the recycle-bin button
                    // below.
                    txtDel.setOnClickListener(view1 -> onFieldRemoveClicked(e, view, view1));

                    TextView txtBin = view.findViewById(R.id.txtBtn2);
                    txtBin.setVisibility(View.VISIBLE);
                    txtBin.setText(getText(R.string.recycle_bin));
                    txtBin.setOnClickListener(view1 -> onRecycleClicked(view, s, view1));

                    lytAll.addView(view);
                }
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.txtBack).setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        // Unsaved edits go through the save dialog; otherwise the screen closes directly.
        if (ChangeTracker.changed)
            showSaveDialog();
        else
            finish();
    }

    private void onSaveClicked(View view) {
        showSaveDialog();

    }

    /**
     * e is the entry, v its row view and view the clicked button; the flag is set so that leaving
     * asks to save.
     */
    private void onFieldRemoveClicked(FieldEntry e, View v, View view) {
        ChangeTracker.changed = true;
        removedFields.add(e);
        fields.remove(e);
        lytAll.removeView(v);
    }

    private void onRecycleClicked(View v, String fieldName, View view) {
        showRemoveDialog(v, fieldName);
    }

    private void onRemoveCancelled(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The column is recorded as hidden for the customer table, which the onCreate filter consults
     * through HiddenFields.get().
     */
    private void onRemoveConfirmed(Dialog dialog, String fieldName, View v, View view) {
        dialog.dismiss();
        HiddenFields.add("customer", fieldName);
        // Walks backwards so that removing index i does not shift entries that are still to be
        // checked.
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i).columnName.equals(fieldName))
                fields.remove(i);
        }
        lytAll.removeView(v);
    }

    /**
     * Discard path: closes without writing anything.
     */
    private void onDiscardConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void onSaveConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        saveFields();
    }

    void saveFields() {
        // Every entry must be non-blank after trim; the first blank one shakes, shows a toast and
        // stops the whole save.
        for (FieldEntry e : fields) {

            if (e.editText.getText().toString().trim().length() < 1) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
                e.editText.startAnimation(anim);
                AppUtils.showToast(R.string.field_name_cant_be_empty);
                return;
            }

        }
        // With no entries the SET list would be empty, so the screen closes without touching the
        // database.
        if (fields.isEmpty()) {
            finish();
            return;
        }


        try {
            // Builds one statement, doubling single quotes in values; columns a="Bob's" and b="x"
            // give "UPDATE customer SET a='Bob''s',b='x'," before the final comma is cut.
            String sq = "UPDATE customer SET ";
            for (FieldEntry e : fields) {
                sq += e.columnName + "='" + e.editText.getText().toString().trim().replace("'", "''") + "',";
            }

            // Drops the trailing comma and targets the same id 0 row that onCreate read.
            sq = sq.substring(0, sq.length() - 1) + " WHERE id = 0;";

            G.getDb().execSQL(sq);

            finish();
        } catch (Exception e) {
            // On any failure the screen stays open so the user can correct the values.
            AppUtils.showToast(R.string.input_value_error_check_again);
        }

    }


    /**
     * view is the row to drop if confirmed; show() is skipped while finishing, but the buttons are
     * still wired.
     */
    void showRemoveDialog(View view, String fieldName) {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);

        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();

        AppUtils.applyFont((ViewGroup) dialogView);

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) dialogView.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) dialogView.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) dialogView.findViewById(R.id.txtYes);
        txtYes.setText(R.string.remove_it);
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);
        txtNo.setOnClickListener(view1 -> onRemoveCancelled(dialog, view1));

        txtYes.setOnClickListener(view1 -> onRemoveConfirmed(dialog, fieldName, view, view1));
    }

    /**
     * Yes saves and No closes without saving; each choice dismisses the dialog first.
     */
    void showSaveDialog() {
        LayoutInflater inflater = getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(dialogView);

        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            dialog.show();

        AppUtils.applyFont((ViewGroup) dialogView);

        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        TextView txtDesc = (TextView) dialogView.findViewById(R.id.txtDesc);
        TextView txtNo = (TextView) dialogView.findViewById(R.id.txtNo);
        TextView txtYes = (TextView) dialogView.findViewById(R.id.txtYes);
        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);
        txtNo.setOnClickListener(view1 -> onDiscardConfirmed(dialog, view1));

        txtYes.setOnClickListener(view1 -> onSaveConfirmed(dialog, view1));
    }

    @Override
    public void onBackPressed() {
        // Same rule as the on-screen back button.
        if (ChangeTracker.changed) {
            showSaveDialog();
        } else
            super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Resets the shared flag only on the first focus, so changes recorded while the screen was
        // built do not count as user edits.
        if (hasFocus) {
            if (isFirstTimeOnResume) {
                ChangeTracker.changed = false;
                isFirstTimeOnResume = false;
            }
        }
    }

    /**
     * Links a column name to the EditText holding its new value.
     */
    static class FieldEntry {
        EditText editText;
        String columnName;
    }
}
