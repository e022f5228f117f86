/*
 * Wraps an EditText in a LinearLayout together with a description label, a clear button and a
 * second button, all inflated from custom_edit_text. Each constructor first fills the
 * configuration fields (from initDefaults, or from XML attributes in readAttributes) and then
 * calls initView, which pushes those fields into the child views, picks gravity and input type,
 * attaches a ChangeTracker and adds the inflated tree. The fields must therefore be set before
 * initView runs. After construction the public setters act on the child views directly, and
 * setTheme restyles them all at once. The numeric getters parse the text through AppUtils and fall
 * back to zero.
 */
package tools.custom_views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.StyleableAttrs;

import java.lang.reflect.Field;

import tools.AppUtils;
import tools.ChangeTracker;
import tools.InputTypes;

public class MyCustomEditText extends LinearLayout {

    Context context;
    // data
    String descText,hint;
    int inputType;
    /**
     * Theme codes compared with theme: only defaultTheme is tested by value, so setTheme gives any
     * other value the dark styling.
     */
    public static int darkTheme = 1;
    public static int defaultTheme = 0;
    int theme;
    boolean singleLine;
    /**
     * Passed to a LengthFilter in initView, so input beyond this many characters is rejected; 100
     * unless set otherwise.
     */
    int maxLength;
    Drawable border;
    /**
     * Code mapped in initView: 0 centres, 1 right-aligns, 2 left-aligns, each vertically centred;
     * other values keep the layout's own gravity.
     */
    int gravity;
    /**
     * Created in initView, so setSplitMode works only after construction has finished.
     */
    ChangeTracker splitHelper;
    // theme
    int descColor,clearBtnColor,bgColor,hintColor,textColor;
    // child views
    EditText editText;
    TextView descView, clearBtn,btn2;

    //listener
    public OnClearListener clearListener;


    /**
     * Without attributes, initDefaults supplies every value; theme stays 0, so setTheme is not
     * applied.
     */
    public MyCustomEditText(Context context) {
        super(context);
        this.context = context;
        initDefaults();
        initView();
    }

    /**
     * The listener runs before the text is emptied, so onClear can still read the old value
     * through getText.
     */
    private void onClearClick(View view) {
        if (clearListener != null)
            clearListener.onClear();
        editText.setText("");
    }



    void initView() {
        LayoutInflater mInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the XML root's layout params; the tree becomes this
        // layout's child only at the end of initView.
        View rootView = mInflater.inflate(R.layout.custom_edit_text, null);
        editText = rootView.findViewById(R.id.edt);
        descView = rootView.findViewById(R.id.txtDesc);
        clearBtn = rootView.findViewById(R.id.txtClear);
        btn2 = rootView.findViewById(R.id.txtBtn2);
        descView.setText(descText);
        splitHelper = new ChangeTracker();


        // attach attrs to child views
        clearBtn.setTextColor(clearBtnColor);
        btn2.setTextColor(clearBtnColor);
        descView.setTextColor(descColor);
        setBackgroundColor(bgColor);
        descView.setBackgroundColor(bgColor);
        editText.setHintTextColor(hintColor);
        editText.setTextColor(textColor);
        clearBtn.setTextColor(clearBtnColor);
        // Default background; a border drawable, when present, replaces it further down.
        editText.setBackgroundResource(R.drawable.search_box_rectengle);

        // Example: a gravity code of 2 gives LEFT | CENTER_VERTICAL, so text starts at the left
        // edge and sits mid-height.
        switch (gravity) {
            case 0:
                editText.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                break;
            case 1:
                editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }
        // Without a hint the description doubles as hint, e.g. hint "" and descText "Price" shows
        // "Price" inside the field.
        if (hint != null && hint.length() > 0)
            editText.setHint(hint);
        else editText.setHint(descText);

        // Each branch casts the context to Activity, so the view must be built with an Activity
        // context or a ClassCastException is thrown. Only code 1 turns split mode on.
        switch (inputType) {
            case 3:
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                splitHelper.setSplitMode(false);
                splitHelper.attach((Activity) context, rootView);
                break;
            case 0:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                splitHelper.setSplitMode(false);
                splitHelper.attach((Activity) context, rootView);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                splitHelper.setSplitMode(false);
                splitHelper.attach((Activity) context, rootView);
                break;
            case 1:
                editText.setInputType(InputTypes.numeric);
                splitHelper.setSplitMode(true);
                splitHelper.attach((Activity) context, rootView);
                break;
            // Unknown codes behave exactly like code 0.
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                splitHelper.setSplitMode(false);
                splitHelper.attach((Activity) context, rootView);
        }

        if (border != null)
            editText.setBackground(border);

        editText.setSingleLine(singleLine);
        clearBtn.setOnClickListener(this::onClearClick);
        // Replaces any filters already on the EditText; setMaxLength replaces them again later.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});




        // attach child views
        addView(rootView);

    }

    /**
     * Values for the one-argument constructor; descColor and hintColor end up the same color.
     */
    void initDefaults() {
        inputType = 0;
        maxLength = 100;
        // Gravity.CENTER_HORIZONTAL equals 1, so the gravity switch in initView takes case 1 and
        // right-aligns the text.
        gravity = Gravity.CENTER_HORIZONTAL;
        descColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        clearBtnColor = ContextCompat.getColor(context, R.color.textDark);
        bgColor = ContextCompat.getColor(context, R.color.bgLight);
        descColor = hintColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        textColor = ContextCompat.getColor(context, R.color.textVeryDark);
    }

    /**
     * Each getter's second argument is the fallback when the attribute is absent; after recycle
     * the TypedArray must not be read again.
     */
    void readAttributes(AttributeSet attrs, int defStyleSet) {
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.CustomEditText,
                defStyleSet, 0);
        hint = ta.getString(10);
        descText = ta.getString(7);
        inputType = ta.getInt(11, 0);
        maxLength = ta.getInt(12, 100);
        theme = ta.getInt(0, defaultTheme);
        // Falls back to 1, the right-aligned case of the gravity switch.
        gravity = ta.getInt(8, 1);
        ta.getColor(2, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        descColor = ta.getColor(6, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        clearBtnColor = ta.getColor(4, ContextCompat.getColor(context, R.color.textDark));
        bgColor = ta.getColor(1, ContextCompat.getColor(context, R.color.bgLight));
        hintColor = ta.getColor(9, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        textColor = ta.getColor(15, ContextCompat.getColor(context, R.color.textVeryDark));
        singleLine = ta.getBoolean(14, false);
        border = ta.getDrawable(5);
        ta.recycle();
    }

    /**
     * Attributes replace initDefaults here. A non-default theme is applied after initView, so its
     * colors override the ones just read from the attributes.
     */
    public MyCustomEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs, 0);
        initView();
        if (theme != defaultTheme)
            setTheme(theme);
    }


    public TextView getBtn2() {
        return btn2;
    }

    public TextView getClearBtn() {
        return clearBtn;
    }

    /**
     * Any exception from the parse, e.g. for empty or non-numeric text, yields 0, so a typed zero
     * and unparseable text look the same; the other numeric getters follow the same rule.
     */
    public double getDouble() {
        try {
            return AppUtils.parseDouble(editText);
        } catch (Exception e) {
            return 0;
        }
    }

    public EditText getEditText() {
        return editText;
    }

    public float getFloat() {
        try {
            return AppUtils.parseFloat(editText);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getInt() {
        try {
            return AppUtils.parseInt(editText);
        } catch (Exception e) {
            return 0;
        }
    }

    public long getLong() {
        try {
            return AppUtils.parseLong(editText);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * editText is null only before initView has run; the empty string covers that case.
     */
    public String getText() {
        if (editText != null)
            return editText.getText().toString();
        return "";
    }

    /**
     * Applies the color to the layout and the description label at once, so both stay the same.
     */
    public void setBg_color(int bg_color) {
        this.bgColor = bg_color;
        this.setBackgroundColor(bg_color);
        descView.setBackgroundColor(bg_color);
    }


    public void setClear_btn_color(int clear_btn_color) {
        this.clearBtnColor = clear_btn_color;
    }


    /**
     * Finds the label by id rather than through descView and swallows any exception; the descText
     * field is left unchanged.
     */
    public void setDescText(String descText) {
        try {
            TextView desc = findViewById(R.id.txtDesc);
            desc.setText(descText);
        } catch (Exception ignored) {
        }
    }

    public void setDesc_color(int desc_color) {
        this.descColor = desc_color;
    }


    /**
     * Each call first sets input type TYPE_NULL, removes focusability and hides the clear button.
     * Only when enabled is true are focus and the editor's enabled state restored; the input type
     * and the clear button keep the values set here.
     */
    @Override
    public void setEnabled(boolean enabled) {
        editText.setInputType(InputType.TYPE_NULL);
        editText.setFocusable(false);
        clearBtn.setVisibility(GONE);

        if (enabled) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setEnabled(true);
        }
    }


    /**
     * One string becomes the label, the hint and both stored fields.
     */
    public void setHintAndDescText(String hint) {
        descView.setText(hint);
        editText.setHint(hint);
        descText = hint;
        this.hint = hint;
    }


    /**
     * Changes only the EditText hint; the hint field keeps its old value.
     */
    public void setHintText(String hint_text) {
        try {
            EditText h = findViewById(R.id.edt);
            h.setHint(hint_text);
        } catch (Exception ignored) {
        }
    }


    /**
     * Takes raw InputType flags, not the 0–3 codes used in initView, and leaves the tracker's
     * split mode as it is.
     */
    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    /**
     * Only the filter changes; the maxLength field keeps its earlier value.
     */
    public void setMaxLength(int maxLength) {

        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    public void setSplitMode(boolean yes) {
        splitHelper.setSplitMode(yes);
    }


    /**
     * Null becomes the empty string, so the field is cleared rather than left unchanged.
     */
    public void setText(String text) {
        if (editText != null) {
            if (text == null)
                text = "";
            editText.setText(text);
        }
    }


    /**
     * Default theme gives light backgrounds with dark text; any other code gives the dark
     * background with light text. Both branches reset the EditText to the default background
     * resource, replacing any border drawable.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public void setTheme(int theme) {
        if (theme == defaultTheme) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.bgLight));
            descView.setBackgroundColor(ContextCompat.getColor(context, R.color.bgLight));
            editText.setBackgroundResource(R.drawable.search_box_rectengle);
            editText.setTextColor(ContextCompat.getColor(context, R.color.bgVeryDark));
            editText.setHintTextColor(ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
            descView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
            clearBtn.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
            try {
                // Sets the TextView field named mCursorDrawableRes by reflection; if the running
                // platform lacks it or denies access, the exception is only logged and the cursor
                // keeps its look.
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(editText, R.drawable.dark_cursor);
            }
            catch (Exception e){
                Log.i("safsafdsfds", "e = " + e.getMessage());
            }
        } else {
            setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            editText.setBackgroundResource(R.drawable.search_box_rectengle);
            editText.setTextColor(ContextCompat.getColor(context, R.color.textLight));
            editText.setHintTextColor(ContextCompat.getColor(context, R.color.lytBgLight));
            descView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
            descView.setTextColor(ContextCompat.getColor(context, R.color.lytBgLight));
            clearBtn.setTextColor(ContextCompat.getColor(context, R.color.lytBgLight));
            try {
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                f.set(editText, R.drawable.white_cursor);
            }
            catch (Exception e){
                Log.i("safsafdsfds", "e = " + e.getMessage());
            }
        }
    }

    /**
     * Keeps the spans of the styled text; null leaves the current text in place, unlike the String
     * overload.
     */
    public void setText(Spanned text) {
        if (editText != null && text != null)
            editText.setText(text);
    }



    /**
     * Called by the clear button, before the field is emptied.
     */
    public interface OnClearListener {
        void onClear();
    }

    public void setClearListner(OnClearListener listener) {
        clearListener = listener;
    }

    public void setBoarder_color(int i) {
    }

    public void setCursor(Drawable i) {
    }

    /**
     * Stores the drawable; null leaves the current background unchanged.
     */
    public void setBorder(Drawable d) {
        this.border = d;
        if (d != null)
            editText.setBackground(d);
    }
}
