/*
 * Lets the user edit the values stored in the customer_pay table's row with id 0, showing one row
 * for each column that is neither defined by CustomerPayRepo nor hidden. onCreate builds the views
 * and the fields list. The delete and recycle-bin buttons only drop views and record the entry,
 * leaving it in fields, so saveFields skips it through isRemoved. Saving checks the remaining
 * entries and writes them in one UPDATE, or runs no statement if none are left. The static
 * ChangeTracker.changed flag, reset on first focus, decides whether leaving asks to save.
 */
package ir.zallemex.supermarket.customer.pay;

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
     * Holds every column built in onCreate; entries are never taken out of this list.
     */
    ArrayList<FieldEntry> fields = new ArrayList<>();
    /**
     * Entries deleted with the button, consulted by isRemoved.
     */
    ArrayList<FieldEntry> removedFields = new ArrayList<>();
    /**
     * Guards the one-time reset of the shared change flag.
     */
    boolean isFirstTimeOnResume = true;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.pay_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        lytAll = findViewById(R.id.lytAll);
        findViewById(R.id.txtSave).setOnClickListener(this::onSaveClicked);

        fields.clear();
        removedFields.clear();

        // Columns with definitions from CustomerPayRepo are left out of this editor.
        ArrayList<String> knownCustomerFields = new ArrayList<>();
        for (CustomerPayRepo.PayFieldDefinition def : CustomerPayRepo.getFieldDefinitions()) {
            knownCustomerFields.add(def.name);
        }

        String sq = "SELECT * FROM customer_pay WHERE id = 0;";

        // Only the id 0 row is read; column names come from the cursor, so any table column
        // appears here unless it is known or hidden.
        Cursor cursor = G.getDb().rawQuery(sq, null);
        String[] cNames = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String s : cNames) {
                if (!knownCustomerFields.contains(s) && !HiddenFields.get().contains(s)) {
                    String v = AppUtils.getString(cursor, s);
                    View view = getLayoutInflater().inflate(R.layout.field_single, null);
                    EditText edt = view.findViewById(R.id.edt);
                    TextView txtDesc = view.findViewById(R.id.txtDesc);
                    TextView txtDel = view.findViewById(R.id.txtDelet);
                    // The tracker is attached before the initial text is set; any change that
                    // setText reports is cleared in onWindowFocusChanged.
                    ChangeTracker changeTracker = new ChangeTracker();
                    changeTracker.attach(this, view);
                    // Concatenating with "" turns a null value into the text "null".
                    edt.setText("" + v);
                    edt.setHint("" + v);
                    txtDesc.setHint("" + v);
                    FieldEntry e = new FieldEntry();
                    e.columnName = s;
                    e.editText = edt;
                    fields.add(e);
                    // Removes the row at once with no confirmation.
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
     * Only hides the row and records the entry; it stays in fields and saveFields skips it.
     */
    private void onFieldRemoveClicked(FieldEntry e, View v, View view) {
        ChangeTracker.changed = true;
        removedFields.add(e);
        lytAll.removeView(v);
    }

    private void onRecycleClicked(View v, String fieldName, View view) {
        showRemoveDialog(v, fieldName);
    }

    private void onRemoveCancelled(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Records the column as hidden for customer_pay; the entry stays in fields and isRemoved
     * excludes it by name.
     */
    private void onRemoveConfirmed(Dialog dialog, View v, String fieldName, View view) {
        dialog.dismiss();
        lytAll.removeView(v);
        HiddenFields.add("customer_pay", fieldName);
    }

    private void onDiscardConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void onSaveConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        saveFields();
    }

    /**
     * True for entries deleted with the button or whose column name HiddenFields.get() lists.
     */
    private boolean isRemoved(FieldEntry e) {
        return removedFields.contains(e) || HiddenFields.get().contains(e.columnName);
    }

    void saveFields() {
        // Only entries still shown are checked; the first blank one stops the save with a shake
        // and a toast.
        for (FieldEntry e : fields) {
            if (isRemoved(e))
                continue;

            if (e.editText.getText().toString().trim().length() < 1) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.shake);
                e.editText.startAnimation(anim);
                AppUtils.showToast(R.string.field_name_cant_be_empty);
                return;
            }

        }


        try {
            // Appends col='value', pairs with single quotes doubled, so note="it's" becomes
            // note='it''s',.
            String sq = "UPDATE customer_pay SET ";
            for (FieldEntry e : fields) {
                if (isRemoved(e))
                    continue;
                sq += e.columnName + "='" + e.editText.getText().toString().trim().replace("'", "''") + "',";
            }

            // If every entry was skipped, nothing was appended and the text ends in a space, so no
            // statement runs but the screen still closes.
            if (sq.endsWith(",")) {
                // Drops the trailing comma and targets the id 0 row that onCreate read.
                sq = sq.substring(0, sq.length() - 1) + " WHERE id = 0;";

                G.getDb().execSQL(sq);
            }

            finish();
        } catch (Exception e) {
            // On any failure the screen stays open so the values can be corrected.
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

        txtYes.setOnClickListener(view1 -> onRemoveConfirmed(dialog, view, fieldName, view1));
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
        // Resets the shared flag only on the first focus, so changes recorded while building the
        // screen do not count as edits.
        if (hasFocus) {
            if (isFirstTimeOnResume) {
                ChangeTracker.changed = false;
                isFirstTimeOnResume = false;
            }
        }
    }

    static class FieldEntry {
        EditText editText;
        String columnName;
    }
}
