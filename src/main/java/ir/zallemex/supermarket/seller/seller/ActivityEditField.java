/*
 * Lets the user edit the values of the seller row with id 0, for columns that have no predefined
 * field info and are not hidden. onCreate reads that row, inflates one row view per remaining
 * column and records each column name with its EditText in fields. The delete button drops a row
 * from this screen only, while the recycle-bin action also adds the column to HiddenFields so
 * later loads skip it. Back and save both go through a confirmation dialog whose yes path calls
 * saveChanges, which writes every remaining value in one UPDATE. The static ChangeTracker.changed
 * flag decides whether back asks first, and it is cleared once on the first window focus.
 */
package ir.zallemex.supermarket.seller.seller;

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

import tools.BaseActivity;
import tools.ChangeTracker;
import tools.AppUtils;
import tools.DatabaseProvider.HiddenFields;

public class ActivityEditField extends BaseActivity {

    /**
     * Parent view that onCreate fills with one row view per editable column; both removal paths
     * take the row view out of it.
     */
    LinearLayout fieldContainer;
    /**
     * Rows still on screen; saveChanges writes exactly these columns, so a column absent from this
     * list keeps its stored value.
     */
    ArrayList<FieldRow> fields = new ArrayList<>();
    /**
     * Rows dropped with the delete button, filled by onRemoveFieldClick and emptied in onCreate.
     */
    ArrayList<FieldRow> removedFields = new ArrayList<>();
    /**
     * Stays true until the window first gains focus, so onWindowFocusChanged resets the change
     * flag only that one time.
     */
    boolean initialFocus = true;

    /**
     * The dialog is dismissed before saving because saveChanges may finish the activity.
     */
    private void onSaveConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        saveChanges();
    }

    /**
     * Back arrow in the layout; follows the same rule as onBackPressed.
     */
    private void onBackClick(View view) {
        if (ChangeTracker.changed)
            showSaveDialog();
        else finish();
    }

    private void onSaveClick(View view) {
        showSaveDialog();
    }

    /**
     * Taking the row out of fields keeps its column out of the UPDATE, and the flag makes leaving
     * ask to save. The column is not hidden, so it shows up again the next time this screen opens.
     */
    private void onRemoveFieldClick(FieldRow row, View container, View view) {
        ChangeTracker.changed = true;
        removedFields.add(row);
        fields.remove(row);
        fieldContainer.removeView(container);
    }

    private void onRecycleClick(View container, String fieldName, View view) {
        showRemoveDialog(container, fieldName);
    }

    /**
     * Recording the column in HiddenFields under "seller" makes onCreate skip it on later loads.
     * The loop walks backwards so removing by index does not skip the element after a removed one,
     * and it removes every row with that column name. The change flag is left as it was.
     */
    private void onRemoveConfirmed(Dialog dialog, View container, String fieldName, View view) {
        dialog.dismiss();
        fieldContainer.removeView(container);
        HiddenFields.add("seller", fieldName);
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i).columnName.equals(fieldName))
                fields.remove(i);
        }
    }

    private void onDiscardClick(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    /**
     * Validation runs first: a value that is blank after trimming shakes its editor, shows a toast
     * and returns without writing, leaving the screen open for correction.
     */
    void saveChanges() {
        // check fields are not empty
        for (FieldRow row : fields) {
            if (row.editor.getText().toString().trim().length() < 1) {
                Animation animationShake = AnimationUtils.loadAnimation(this, R.anim.shake);
                row.editor.startAnimation(animationShake);
                AppUtils.showToast(R.string.field_name_cant_be_empty);
                return;
            }
        }

        // With no rows left there is nothing to write, so the screen simply closes.
        if (fields.isEmpty()) {
            finish();
            return;
        }

        try {
            // Builds one statement for all rows; for columns city = "O'Hare" and phone = "123" it
            // becomes UPDATE seller SET city='O''Hare',phone='123' WHERE id = 0; where doubling
            // the single quote keeps the value inside its SQL literal.
            String sql = "UPDATE seller SET ";

            for (FieldRow row : fields) {
                sql += row.columnName + "='" + row.editor.getText().toString().trim().replace("'", "''") + "',";
            }

            // Cuts the trailing comma; the empty check above guarantees at least one assignment,
            // so a comma is always there.
            sql = sql.substring(0, sql.length() - 1) + " WHERE id = 0;";
            App.getDatabase().execSQL(sql);

            finish();
        } catch (Exception e) {
            // A failing statement keeps the activity open so the user can change the values and
            // try again.
            AppUtils.showToast(R.string.input_value_error_check_again);
        }
    }

    /**
     * Builds the shared popup with a transparent background and custom animation, shows it only
     * while the activity is not finishing, then fills its texts. No just closes it; yes hands the
     * row view and column name to onRemoveConfirmed.
     */
    void showRemoveDialog(View container, String fieldName) {
        final LayoutInflater inflater = this.getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        final View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) dialog.show();

        AppUtils.applyFont((ViewGroup) view);

        TextView titleText = (TextView) view.findViewById(R.id.txtTitle);
        TextView descText = (TextView) view.findViewById(R.id.txtDesc);
        TextView noText = (TextView) view.findViewById(R.id.txtNo);
        TextView yesText = (TextView) view.findViewById(R.id.txtYes);

        yesText.setText(R.string.remove_it);
        noText.setText(getString(R.string.no));
        titleText.setText(R.string.remove_field);
        descText.setText(R.string.do_you_want_remove_field);

        noText.setOnClickListener(v -> dialog.dismiss());
        yesText.setOnClickListener(v -> onRemoveConfirmed(dialog, container, fieldName, v));
    }

    /**
     * Same popup as the remove dialog. No closes the screen without writing, while yes runs
     * saveChanges, which can keep the screen open when validation fails.
     */
    void showSaveDialog() {
        final LayoutInflater inflater = this.getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        final View view = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) dialog.show();

        AppUtils.applyFont((ViewGroup) view);


        TextView titleText = (TextView) view.findViewById(R.id.txtTitle);
        TextView descText = (TextView) view.findViewById(R.id.txtDesc);
        TextView noText = (TextView) view.findViewById(R.id.txtNo);
        TextView yesText = (TextView) view.findViewById(R.id.txtYes);

        yesText.setText(getString(R.string.save_it));
        noText.setText(getString(R.string.no));
        titleText.setText(R.string.save_changes);
        descText.setText(R.string.do_you_want_to_save_changes);

        noText.setOnClickListener(v -> onDiscardClick(dialog, v));
        yesText.setOnClickListener(v -> onSaveConfirmed(dialog, v));
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving only when a tracked edit happened.
        if (ChangeTracker.changed)
            showSaveDialog();
        else super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.customer_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);

        fieldContainer = findViewById(R.id.lytAll);

        findViewById(R.id.txtSave).setOnClickListener(this::onSaveClick);

        // Emptied so that only the rows built below are tracked.
        fields.clear();
        removedFields.clear();

        // load exist fields
        ArrayList<String> existWithInfoFields = new ArrayList<>();
        // Columns named by SellerUtils.getFieldInfos are collected so the loop below leaves them
        // off this screen.
        for (SellerUtils.FieldInfo fieldInfo : SellerUtils.getFieldInfos())
            existWithInfoFields.add(fieldInfo.name);

        // Only the row with id 0 is read; if it does not exist the loop adds nothing and saving
        // just closes the screen.
        Cursor cursor = App.getDatabase().rawQuery("SELECT * FROM seller WHERE id = 0;", null);
        String columns[] = cursor.getColumnNames();
        while (cursor.moveToNext()) {
            for (String column : columns) {

                if (existWithInfoFields.contains(column)) continue; // skip fields that have predefined info
                ArrayList<String> hiddens = HiddenFields.getNames();
                if (hiddens.contains(column)) continue;

                String fieldName = column;
                String fieldValue = AppUtils.getCursorValue(cursor, column);

                // generate field view and descriptor
                View fieldView = getLayoutInflater().inflate(R.layout.field_single, null);
                EditText edt = (EditText) fieldView.findViewById(R.id.edt);
                TextView desc = (TextView) fieldView.findViewById(R.id.txtDesc);
                TextView deleteTxt = (TextView) fieldView.findViewById(R.id.txtDelet);

                // Each row view gets its own tracker bound to this activity, while
                // ChangeTracker.changed is the single shared flag read by the back handling.
                ChangeTracker tracker = new ChangeTracker();
                tracker.attach(this, fieldView);
                // Concatenating with an empty string turns a null value into the text "null".
                edt.setText(fieldValue + "");
                edt.setHint(fieldValue + "");
                desc.setHint(fieldValue + "");

                // save field row
                FieldRow fieldRow = new FieldRow();
                fieldRow.columnName = fieldName;
                fieldRow.editor = edt;
                fields.add(fieldRow);

                // Delete removes the row from this screen only; the column is still loaded next
                // time.
                deleteTxt.setOnClickListener(v -> onRemoveFieldClick(fieldRow, fieldView, v));

                TextView btn2 = (TextView) fieldView.findViewById(R.id.txtBtn2);
                btn2.setVisibility(View.VISIBLE);
                btn2.setText(getText(R.string.recycle_bin));
                // The recycle-bin button hides the column for good after confirmation.
                btn2.setOnClickListener(v -> onRecycleClick(fieldView, fieldName, v));

                // add to container
                fieldContainer.addView(fieldView);
            }
        }
        cursor.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The back listener is set again on every resume.
        findViewById(R.id.txtBack).setOnClickListener(this::onBackClick);
    }

    /**
     * Pairs a column name with its editor; columnName goes into the SQL as it stands.
     */
    static class FieldRow {
        String columnName;
        EditText editor;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus gain comes after onCreate has filled the editors, so any flag raised
        // during setup is cleared; later focus changes leave it alone.
        if (hasFocus && initialFocus) {
            ChangeTracker.changed = false;
            initialFocus = false;
        }
    }
}
