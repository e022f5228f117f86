/*
 * Wraps an inflated custom_text_view layout that holds an input field, a description label and two
 * icon views, and exposes setters that store each color or flag in a field and push it onto the
 * matching child. The XML constructor reads styled attributes and the code-only constructor fills
 * in defaults. Both then call initViews, which applies those fields to the children, so every
 * setter relies on initViews having run first. Clicking the widget copies the field's text to the
 * clipboard and shows a toast, and getText and getDouble read the current content back.
 */
package tools.custom_views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.StyleableAttrs;

import tools.AppUtils;
import tools.ClickCallback;

public class MyCustomTextView extends LinearLayout {


    TextView editView;
    TextView descView;
    TextView btn1View;
    TextView btn2View;

    /**
     * Description label text; when only a hint is given, initViews copies the hint into it.
     */
    String defaultText;
    String hint;
    String text;

    int descColor;
    int btn1Color;
    int btn2Color;
    int hintColor;
    int bgColor;
    int textColor;

    boolean singleLine;
    Context context;
    Drawable border;


    /**
     * Indices 16, 11 and 9 give the text, hint and default description, each null when unset;
     * index 14 gives single-line mode, defaulting to true. Colors fall back to app color
     * resources.
     */
    void readAttributes(AttributeSet attrs, int defStyleAttr) {

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.MyCustomTextView,
                defStyleAttr, 0);


        text = a.getString(16);
        hint = a.getString(11);
        defaultText = a.getString(9);
        singleLine = a.getBoolean(14, true);

        int borderColor = a.getColor(1, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));

        descColor = a.getColor(8, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));

        btn1Color = a.getColor(3, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));

        btn2Color = a.getColor(5, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));

        bgColor = a.getColor(0, ContextCompat.getColor(context, R.color.bgLight));

        hintColor = a.getColor(10, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));

        textColor = a.getColor(17, ContextCompat.getColor(context, R.color.textDark));

        boolean isIcon = a.getBoolean(15, false);

        a.recycle();
    }

    /**
     * Any exception from AppUtils.parseDouble is swallowed, so 0 is returned both for a real zero
     * and for text that cannot be parsed.
     */
    public double getDouble() {

        double value = 0;
        try {
            value = AppUtils.parseDouble(editView);
        } catch (Exception e) {
        }

        return value;
    }


    public MyCustomTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs, 0);
        initViews();
    }

    /**
     * Without attributes, text, hint, defaultText and border stay null, so initViews leaves the
     * field empty and the label without text.
     */
    public MyCustomTextView(Context context) {
        super(context);
        this.context = context;
        setDefaults();
        initViews();
    }

    void setDefaults() {

        ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        descColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        btn1Color = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        btn2Color = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        hintColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        textColor = ContextCompat.getColor(context, R.color.textDark);
        bgColor = ContextCompat.getColor(context, R.color.bgLight);
        singleLine = true;
    }

    /**
     * A null Spanned is ignored, unlike the String overload, which treats null as empty. The
     * description is shown when the text is non-empty, and empty text leaves its visibility as it
     * was.
     */
    public void setText(Spanned text) {
        if (text == null) return;
        this.text = text.toString();
        if (editView != null) {
            editView.setText(text);
            if (text.toString().length() > 0) {
                descView.setVisibility(View.VISIBLE);
            }
        } else {
            descView.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Resolves the string resource, uses it for both label and hint, and hides the label until a
     * non-empty setText shows it again. A failed lookup is logged and changes nothing.
     */
    public void setHintAndDescText(int id) {
        try {
            String text = context.getString(id);
            descView.setText(text);
            editView.setHint(text);
            descView.setVisibility(GONE);
        } catch (Exception e) {
            Log.i("fsdfsdfsed", "e =" + e.getMessage());
        }
    }

    /**
     * Null becomes an empty string, so this.text is never null after this call; setText(null)
     * clears the field and leaves the description's visibility unchanged.
     */
    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        this.text = text;
        if (editView != null) {
            editView.setText(text);
            if (text.length() > 0) {
                descView.setVisibility(View.VISIBLE);
            }
        } else {
            descView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Here the label is hidden before the hint is set, so a failing setHint still leaves it
     * hidden.
     */
    public void setHintAndDescText(String s) {
        try {
            descView.setText(s);
            descView.setVisibility(GONE);
            editView.setHint(s);
        } catch (Exception e) {
            Log.i("fsdfsdfsd", "e =" + e.getMessage());
        }
    }

    public void setBoarder_color(int color) {
    }

    public void setBg_color(int color) {
        this.bgColor = color;
        setBackgroundColor(color);
        descView.setBackgroundColor(color);
    }

    public void setBorder(Drawable back) {
        this.border = back;
        editView.setBackground(back);
    }

    public void setClear_btn1_color(int color) {
        this.btn1Color = color;
        btn1View.setTextColor(color);
    }

    public void setClear_btn2_color(int color) {
        this.btn2Color = color;
        btn2View.setTextColor(color);

    }

    public void setDesc_color(int color) {
        this.descColor = color;
        descView.setTextColor(color);
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        editView.setSingleLine(singleLine);
    }


    void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("null")
        View view = inflater.inflate(R.layout.custom_text_view, null);
        editView = view.findViewById(R.id.edt);
        descView = view.findViewById(R.id.txtDesc);
        btn1View = view.findViewById(R.id.txtIcon);
        btn2View = view.findViewById(R.id.txtIcon2);
        btn1View.setTextColor(btn1Color);
        btn2View.setTextColor(btn2Color);
        descView.setTextColor(descColor);
        setBackgroundColor(bgColor);
        descView.setBackgroundColor(bgColor);
        editView.setHintTextColor(hintColor);
        editView.setTextColor(textColor);
        // A hint with no default text makes the hint double as the label: hint "Name" alone gives
        // both hint and label "Name". Without a hint, the default text becomes the hint.
        if (hint != null) {
            if (defaultText == null) defaultText = hint;
            editView.setHint(hint);
        } else {
            editView.setHint(defaultText);
        }

        descView.setText(defaultText);
        if (text != null)
            editView.setText(text);
        if (border != null)
            editView.setBackground(border);
        editView.setSingleLine(singleLine);
        // The label starts visible; the hint-and-description setters hide it later.
        descView.setVisibility(View.VISIBLE);

        // Clicking the view copies its text to the clipboard
        setOnClickListener(new ClickCallback() {
            @Override
            public void onPrimaryClick(View view) {
                // Reads the field at click time, so it copies the current content rather than the
                // text set at creation.
                AppUtils.copyToClipboard(context, editView.getText().toString());
                AppUtils.showToast(R.string.copied);
            }

            @Override
            public void onSecondaryClick(View view) {

            }
        });
        addView(view);
    }

    public void setDescText(int id) {
        try {
            String text = context.getString(id);
            descView.setText(text);
        } catch (Exception e) {
            Log.i("fsdfsdfsed", "e =" + e.getMessage());
        }
    }

    public void setDescText(String text) {
        try {
            descView.setText(text);
        } catch (Exception e) {
            Log.i("fsdfsdfsed", "e =" + e.getMessage());
        }
    }

    public void setSplitMode(boolean mode) {

    }

    /**
     * Replaces btn1's text with the ic_circular_progress string and rotates it a full turn every
     * 500 ms around its own centre, repeating without end. The view is also disabled, and hideIcon
     * does not enable it again.
     */
    public void showLoading() {

        btn1View.setText(context.getString(R.string.ic_circular_progress));
        btn1View.setVisibility(VISIBLE);

        final RotateAnimation anim = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        btn1View.setEnabled(false);
        btn1View.startAnimation(anim);

    }

    public TextView getBtn2() {
        return btn2View;
    }

    /**
     * startAnimation replaces the running rotation with a fade-out, and the view is set to GONE
     * right after.
     */
    public void hideIcon(Activity activity) {

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        btn1View.startAnimation(animation);
        btn1View.setVisibility(GONE);
    }

    public String getText() {
        if (editView != null)
            return editView.getText().toString();
        else return "";
    }

    public TextView getTextView() {
        return editView;
    }

    /**
     * Looks up the field again by id instead of using editView; any exception, such as a
     * ClassCastException if that view is not an EditText, is swallowed.
     */
    public void setHintText(String s) {

        try {
            EditText edt= findViewById(R.id.edt);
            edt.setHint(s);
        }catch (Exception e){}
    }
}
