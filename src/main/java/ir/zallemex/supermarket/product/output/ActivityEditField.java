/*
 * Lets the user edit the texts stored for the extra columns of the output table, which live in the
 * row with id 0, and drop or permanently hide those columns. onCreate reads that row and builds
 * one editor per column that is neither a built-in label nor hidden, recording each column and its
 * EditText as a FieldEntry. Entries leave the list as the user drops or hides fields, and
 * saveChanges writes the remaining ones back in a single UPDATE. The static ChangeTracker.changed
 * flag, set by tracked edits and by removals, decides whether leaving the screen first asks to
 * save.
 */
package ir.zallemex.supermarket.product.output;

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

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;

import java.util.ArrayList;

import tools.AppUtils;
import tools.BaseActivity;
import tools.ChangeTracker;
import tools.DatabaseProvider.HiddenFields;

public class ActivityEditField extends BaseActivity {

    /**
     * Entries still on screen; only these columns are written by saveChanges.
     */
    ArrayList<FieldEntry> fieldEntries = new ArrayList<>();
    /**
     * Entries dropped with the delete button; filled by moveFieldToRecycleBin and cleared in
     * onCreate.
     */
    ArrayList<FieldEntry> recycledEntries = new ArrayList<>();
    /**
     * True until the window first gains focus; see onWindowFocusChanged.
     */
    boolean firstFocus = true;
    LinearLayout fieldContainer;

    private void saveChangesAndExit(Dialog dialog, View v) {
        dialog.dismiss();
        saveChanges();
    }

    private void onBackClick(View v) {
        if (ChangeTracker.changed) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    private void onSaveClick(View v) {
        showSaveDialog();
    }

    /**
     * Drops the field from this edit session only: its entry leaves fieldEntries, so the next
     * UPDATE leaves that column's stored value untouched, and the flag is set so leaving prompts
     * to save.
     */
    private void moveFieldToRecycleBin(FieldEntry fe, View view, View v) {
        ChangeTracker.changed = true;
        recycledEntries.add(fe);
        fieldEntries.remove(fe);
        fieldContainer.removeView(view);
    }

    private void confirmRemoveField(View view, String field, View v) {
        showRemoveDialog(view, field);
    }

    private void cancelAndExit(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * Unlike moveFieldToRecycleBin, this records the column in HiddenFields under the output
     * table, so later onCreate runs skip it as well.
     */
    private void removeField(Dialog dialog, String field, View view, View v) {
        dialog.dismiss();
        HiddenFields.add("output", field);
        // Walks backwards so removing an index does not shift entries still to be checked; every
        // entry with that name is removed.
        for (int i = fieldEntries.size() - 1; i >= 0; i--) {
            if (fieldEntries.get(i).fieldName.equals(field)) {
                fieldEntries.remove(i);
            }
        }
        fieldContainer.removeView(view);
    }

    private void discardChanges(Dialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    void saveChanges() {

        for (FieldEntry fe : fieldEntries) {
            // Any entry that is blank after trimming shakes its editor, shows a toast and aborts
            // before anything is written, leaving the activity open.
            if (fe.editText.getText().toString().trim().length() < 1) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                fe.editText.startAnimation(shake);
                AppUtils.showToast(R.string.field_name_cant_be_empty);
                return;
            }
        }


        // With nothing left the builder below would have no SET items, so the screen just closes.
        if (fieldEntries.isEmpty()) {
            finish();
            return;
        }

        try {
            String sql = "UPDATE output SET ";
            for (FieldEntry fe : fieldEntries) {
                // Single quotes are doubled for SQL string literals; for entries color = red and
                // size = it's the loop yields UPDATE output SET color='red',size='it''s', and the
                // next line swaps the trailing comma for the WHERE clause.
                sql += fe.fieldName + "='" + fe.editText.getText().toString().trim().replace("'", "''") + "',";
            }
            sql = sql.substring(0, sql.length() - 1) + " WHERE id = 0;";
            G.getDatabase().execSQL(sql);
            finish();
        } catch (Exception e) {
            // Any database error keeps the activity open with a toast so the user can correct the
            // values.
            AppUtils.showToast(R.string.input_value_error_check_again);
        }
    }

    /**
     * Yes hides the field for good, while No only closes the dialog.
     */
    void showRemoveDialog(View view, String field) {

        LayoutInflater inflater = getLayoutInflater();
        final Dialog alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = inflater.inflate(R.layout.popup, null);
        alertDialog.setContentView(dialogView);
        alertDialog.setCanceledOnTouchOutside(true);
        // Showing is skipped for a finishing activity; the views below are still wired either way.
        if (!isFinishing())
            alertDialog.show();

        AppUtils.setFont((ViewGroup) dialogView);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        TextView dialogDesc = (TextView) dialogView.findViewById(R.id.txtDesc);
        TextView dialogNo = (TextView) dialogView.findViewById(R.id.txtNo);
        TextView dialogYes = (TextView) dialogView.findViewById(R.id.txtYes);

        dialogYes.setText(R.string.remove_it);
        dialogNo.setText(getString(R.string.no));
        dialogTitle.setText(R.string.remove_field);
        dialogDesc.setText(R.string.do_you_want_remove_field);
        dialogNo.setOnClickListener(v -> alertDialog.dismiss());
        dialogYes.setOnClickListener(v -> removeField(alertDialog, field, view, v));
    }

    void showSaveDialog() {
        LayoutInflater inflater = getLayoutInflater();

        final Dialog alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View dialogView = inflater.inflate(R.layout.popup, null);
        alertDialog.setContentView(dialogView);
        alertDialog.setCanceledOnTouchOutside(true);
        if (!isFinishing())
            alertDialog.show();

        AppUtils.setFont((ViewGroup) dialogView);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.txtTitle);
        TextView dialogDesc = (TextView) dialogView.findViewById(R.id.txtDesc);
        TextView dialogNo = (TextView) dialogView.findViewById(R.id.txtNo);
        TextView dialogYes = (TextView) dialogView.findViewById(R.id.txtYes);

        dialogYes.setText(getString(R.string.save_it));
        dialogNo.setText(getString(R.string.no));
        dialogTitle.setText(R.string.save_changes);
        dialogDesc.setText(R.string.do_you_want_to_save_changes);

        // No closes without writing; Yes dismisses first, so if saveChanges rejects a blank field
        // the user is back on the edit screen.
        dialogNo.setOnClickListener(v -> discardChanges(alertDialog, v));
        dialogYes.setOnClickListener(v -> saveChangesAndExit(alertDialog, v));
    }

    @Override
    public void onBackPressed() {
        // Same rule as the on-screen back button: unsaved changes prompt instead of leaving.
        if (ChangeTracker.changed) {
            showSaveDialog();
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate so the base class already has it during its own setup.
        title = getString(R.string.output_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        fieldContainer = (LinearLayout) findViewById(R.id.lytAll);
        View btnSave = findViewById(R.id.txtSave);
        btnSave.setOnClickListener(this::onSaveClick);
        fieldEntries.clear();
        recycledEntries.clear();

        ArrayList<String> labels = new ArrayList<>();

        for (OutputLabels.Label label : OutputLabels.getLabels()) {
            labels.add(label.name);
        }

        // Only the row with id 0 is read; if it is missing no editors are added and saving just
        // finishes.
        Cursor cursor = G.getDatabase().rawQuery("SELECT * FROM output WHERE id = 0;", null);
        String[] columns = cursor.getColumnNames();

        while (cursor.moveToNext()) {
            for (String column : columns) {
                // Columns whose names match a built-in label or a hidden field get no editor.
                if (!labels.contains(column) &&
                        !HiddenFields.getFields().contains(column)) {
                    String val = AppUtils.getCursorString(cursor, column);

                    View view = getLayoutInflater().inflate(R.layout.field_single, null);
                    EditText et = (EditText) view.findViewById(R.id.edt);
                    TextView txtDesc = (TextView) view.findViewById(R.id.txtDesc);
                    TextView txtDelet = (TextView) view.findViewById(R.id.txtDelet);
                    // The tracker is attached before the text is filled in; the flag is cleared on
                    // first focus regardless.
                    new ChangeTracker().track(this, view);
                    et.setText(val + "");
                    et.setHint(val + "");
                    txtDesc.setHint(val + "");

                    FieldEntry fe = new FieldEntry();
                    fe.fieldName = column;
                    fe.editText = et;
                    fieldEntries.add(fe);

                    // Both listeners capture this row's view and entry, so each row removes only
                    // itself.
                    txtDelet.setOnClickListener(v -> moveFieldToRecycleBin(fe, view, v));

                    TextView txtBtn2 = (TextView) view.findViewById(R.id.txtBtn2);
                    txtBtn2.setVisibility(View.VISIBLE);
                    txtBtn2.setText(getText(R.string.recycle_bin));
                    txtBtn2.setOnClickListener(v -> confirmRemoveField(view, column, v));

                    fieldContainer.addView(view);
                }
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Wired in onResume, so it is set again each time the activity returns to the foreground.
        View backBtn = findViewById(R.id.txtBack);
        backBtn.setOnClickListener(this::onBackClick);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && firstFocus) {
            // Runs only on the first focus gain, so whatever the flag held while the screen was
            // built is discarded, while later focus changes keep real edits.
            ChangeTracker.changed = false;
            firstFocus = false;
        }
    }

    /**
     * Pairs a column name with the editor holding its new text; saveChanges reads the two
     * together.
     */
    static class FieldEntry {
        String fieldName;
        EditText editText;
    }

}
