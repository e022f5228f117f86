/*
 * Lets the user edit the values stored in the product row with id 0, for every column that is in
 * neither ProductUtils.getProductList() nor HiddenFields. onCreate builds one editable row per
 * such column and records it in fields. The per-row delete and recycle-bin buttons drop entries
 * from fields and from the layout. The save button always opens a confirm dialog, and back does so
 * only when ChangeTracker.changed is set. Confirming calls saveChanges, which writes every
 * remaining field in one UPDATE. The static ChangeTracker.changed flag is shared state: it is
 * cleared on first window focus and set by the delete button.
 */
package ir.zallemex.supermarket.product.product;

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

/**
 * اکتیویتی ویرایش فیلدهای اختصاصی کالا.
 * فیلدهای سفارشی (ستون‌هایی از جدول product که جزو فیلدهای پیش‌فرض یا پنهان نیستند)
 * برای ویرایش نمایش داده می‌شوند. کاربر می‌تواند مقدار هر فیلد را
 * ویرایش کند، فیلد را به سطل بازیافت منتقل کند یا تغییرات را ذخیره کند.
 */
public class ActivityEditField extends BaseActivity {
    /**
     * Parent layout holding one field_single row per custom column, in the order the cursor lists
     * the columns.
     */
    LinearLayout fieldContainer;
    /**
     * Every custom column shown on open, in display order. saveChanges validates and writes each
     * one still listed. The delete button and the recycle bin take its entry out of this list.
     */
    ArrayList<FieldEntry> fields = new ArrayList<>();
    /**
     * Collects entries removed with the delete button; the recycle-bin path does not add to it.
     */
    ArrayList<FieldEntry> removedFields = new ArrayList<>();
    /**
     * True until the window first gains focus; onWindowFocusChanged uses it to reset
     * ChangeTracker.changed once per activity instance.
     */
    boolean firstFocus = true;

    /**
     * Pairs a product column name with the EditText holding its edited value; saveChanges reads
     * both when it builds the UPDATE.
     */
    static class FieldEntry {
        String columnName;
        EditText editText;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        title = getString(R.string.product_field_edit);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actibity_edit_field);
        fieldContainer = findViewById(R.id.lytAll);

        View btnSave = findViewById(R.id.txtSave);
        btnSave.setOnClickListener(v -> onSaveClicked(v));

        fields.clear();
        removedFields.clear();

        // Names of the built-in product fields; columns with these names are excluded from editing
        // below.
        ArrayList<String> productFieldNames = new ArrayList<>();
        for (ProductUtils.ProductItem item : ProductUtils.getProductList()) {
            productFieldNames.add(item.name);
        }

        // بارگذاری اطلاعات کالا
        Cursor c = App.getDatabase().rawQuery("SELECT * FROM product WHERE id = 0;", null);
        // Column names come from the cursor, so the editable set follows the table as it currently
        // is, not a fixed list.
        String[] columnNames = c.getColumnNames();

        // Only the row with id 0 is selected; if it is absent the body never runs, no rows are
        // shown, and saving just finishes the activity.
        while (c.moveToNext()) {
            for (String column : columnNames) {
                // فقط فیلدهای سفارشی (غیر از فیلدهای پیش‌فرض و پنهان)
                if (!productFieldNames.contains(column) &&
                        !HiddenFields.getHiddenFields().contains(column)) {

                    String value = AppUtils.getCursorString(c, column);
                    View itemView = getLayoutInflater().inflate(R.layout.field_single, null);
                    EditText editText = itemView.findViewById(R.id.edt);
                    TextView txtDesc = itemView.findViewById(R.id.txtDesc);
                    TextView txtDelete = itemView.findViewById(R.id.txtDelet);
                    ChangeTracker tracker = new ChangeTracker();
                    tracker.attach(this, itemView);
                    // If getCursorString returns null, the concatenation shows the text "null";
                    // the same value is also used as the hint of the field and of its description.
                    editText.setText("" + value);
                    editText.setHint("" + value);
                    txtDesc.setHint("" + value);

                    FieldEntry entry = new FieldEntry();
                    entry.columnName = column;
                    entry.editText = editText;
                    fields.add(entry);

                    // Takes the row out of the layout and its entry out of fields, so save no
                    // longer checks or writes it.
                    txtDelete.setOnClickListener(v -> removeField(entry, itemView, v));

                    // The second button opens the remove dialog, which also passes the column to
                    // HiddenFields instead of only dropping the row.
                    TextView txtBtn2 = itemView.findViewById(R.id.txtBtn2);
                    txtBtn2.setVisibility(View.VISIBLE);
                    txtBtn2.setText(getText(R.string.recycle_bin));
                    txtBtn2.setOnClickListener(v -> onRemoveClicked(itemView, column, v));

                    fieldContainer.addView(itemView);
                }
            }
        }
        c.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        View btnBack = findViewById(R.id.txtBack);
        btnBack.setOnClickListener(this::onBackClicked);
    }

    /**
     * ذخیره مقادیر ویرایش شده فیلدهای سفارشی در دیتابیس
     */
    void saveChanges() {
        for (FieldEntry f : fields) {
            // A value of only spaces counts as empty. The first empty field stops the save before
            // any write.
            if (f.editText.getText().toString().trim().length() < 1) {
                Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
                f.editText.startAnimation(shake);
                AppUtils.showToast(R.string.field_name_cant_be_empty);
                return;
            }
        }
        // Checked after validation and before building SQL: with no entries, the trim below would
        // cut the space after SET and give an UPDATE with no assignments.
        if (fields.isEmpty()) {
            finish();
            return;
        }
        try {
            StringBuilder sql = new StringBuilder("UPDATE product SET ");

            // Builds col='value' pairs joined by commas, doubling any single quote inside a value;
            // e.g. color=red and note=it's give UPDATE product SET color='red',note='it''s' WHERE
            // id = 0;
            for (FieldEntry f : fields) {
                sql.append(f.columnName).append("='")
                        .append(f.editText.getText().toString().trim().replace("'", "''"))
                        .append("',");
            }
            // Drops the trailing comma left by the loop before the WHERE clause is appended.
            String query = sql.substring(0, sql.length() - 1) + " WHERE id = 0;";
            App.getDatabase().execSQL(query);
            finish();
        } catch (Exception e) {
            // The activity stays open after a failed write, so the user can correct the values and
            // retry.
            AppUtils.showToast(R.string.input_value_error_check_again);
        }
    }

    /** نمایش دیالوگ حذف/انتقال به سطل بازیافت */
    void showRemoveDialog(View parentView, String columnName) {
        LayoutInflater inflater = this.getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(true);
        // The dialog is shown only while the activity is not finishing; its views are filled and
        // wired afterwards either way.
        if (!isFinishing()) dialog.show();

        AppUtils.applyFont((ViewGroup) popupView);
        TextView txtTitle = popupView.findViewById(R.id.txtTitle);
        TextView txtDesc = popupView.findViewById(R.id.txtDesc);
        TextView txtNo = popupView.findViewById(R.id.txtNo);
        TextView txtYes = popupView.findViewById(R.id.txtYes);
        txtYes.setText(R.string.remove_it);
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.remove_field);
        txtDesc.setText(R.string.do_you_want_remove_field);

        // No only closes the dialog.
        txtNo.setOnClickListener(v -> dialog.dismiss());
        // Yes hides the column and removes its row (see confirmRemoveField).
        txtYes.setOnClickListener(v -> confirmRemoveField(dialog, columnName, parentView, v));
    }

    /** نمایش دیالوگ ذخیره تغییرات */
    void showSaveDialog() {
        LayoutInflater inflater = this.getLayoutInflater();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        View popupView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(true);
        if (!isFinishing()) dialog.show();

        AppUtils.applyFont((ViewGroup) popupView);
        TextView txtTitle = popupView.findViewById(R.id.txtTitle);
        TextView txtDesc = popupView.findViewById(R.id.txtDesc);
        TextView txtNo = popupView.findViewById(R.id.txtNo);
        TextView txtYes = popupView.findViewById(R.id.txtYes);
        txtYes.setText(getString(R.string.save_it));
        txtNo.setText(getString(R.string.no));
        txtTitle.setText(R.string.save_changes);
        txtDesc.setText(R.string.do_you_want_to_save_changes);

        // No leaves without saving. Yes dismisses first and then saves, so an empty-field
        // rejection returns the user to the edit screen with the shake shown.
        txtNo.setOnClickListener(v -> discardAndExit(dialog, v));
        txtYes.setOnClickListener(v -> onSaveConfirmed(dialog, v));
    }

    private void removeField(FieldEntry entry, View itemView, View view) {
        // Marks the screen as changed so that leaving with back now asks whether to save.
        ChangeTracker.changed = true;
        removedFields.add(entry);
        fields.remove(entry);
        fieldContainer.removeView(itemView);
    }

    private void onRemoveClicked(View itemView, String columnName, View view) {
        showRemoveDialog(itemView, columnName);
    }

    private void dismissAndFinish(Dialog dialog, View view) {
        dialog.dismiss();
        finish();
    }

    private void confirmRemoveField(Dialog dialog, String columnName, View parentView, View view) {
        dialog.dismiss();
        // The row is removed from view and from fields here. ChangeTracker is not touched, so this
        // alone does not trigger the save prompt.
        HiddenFields.hide("product", columnName);
        // Walks backwards so removing by index does not skip the entry that shifts into the freed
        // slot; every entry with this column name is dropped.
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i).columnName.equals(columnName))
                fields.remove(i);
        }
        fieldContainer.removeView(parentView);
    }

    private void discardAndExit(Dialog dialog, View view) {
        // Edited values are not written; only what confirmRemoveField already did stays in effect.
        dialog.dismiss();
        finish();
    }

    private void onSaveClicked(View v) {
        showSaveDialog();
    }

    private void onBackClicked(View v) {
        // Same rule as system back: ask to save only when something was changed, otherwise leave
        // at once.
        if (ChangeTracker.changed) {
            showSaveDialog();
        } else {
            finish();
        }
    }

    private void onSaveConfirmed(Dialog dialog, View v) {
        dialog.dismiss();
        saveChanges();
    }

    @Override
    public void onBackPressed() {
        if (ChangeTracker.changed) {
            showSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on the first focus only, clearing the shared static flag so that anything setting
        // it while onCreate built and filled the rows does not make back ask to save.
        if (hasFocus && firstFocus) {
            ChangeTracker.changed = false;
            firstFocus = false;
        }
    }
}
