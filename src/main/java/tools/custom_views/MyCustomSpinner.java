/*
 * Shows a read-only value with a label and an arrow and opens a dialog listing choices when
 * tapped. Choices are Item pairs of caller id and text, from an XML string array or from addItem,
 * appendItem and setArray. Picking a row sets the shown text and selectedId, notifies itemListener
 * and dismisses the dialog. The opened flag ties the arrow animation to the dialog: it rotates
 * down on opening and back on dismissal. setDisabled blocks opening, and setTheme restyles the
 * views after construction.
 */
package tools.custom_views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ir.zallemex.supermarket.G;
import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.StyleableAttrs;

import java.util.ArrayList;

import tools.ActivityContext;
import tools.AppUtils;

public class MyCustomSpinner extends LinearLayout {
    public static int darkTheme = 1;
    /**
     * Instance code for the light theme, compared with setTheme's argument together with the
     * static darkTheme; other values change nothing.
     */
    public int lightTheme = 0;
    Context context;

    // child views
    TextView valueView, descView, arrowView;
    /**
     * Id of the shown item; 0 until an item is shown or picked, which is also the id of the first
     * item loaded from a string array.
     */
    int selectedId = 0;
    /**
     * Set only by setDisabled; nothing in this class sets it back to false.
     */
    boolean disabled = false;

    // data
    String hintText, descText;
    ArrayList<Item> items;

    public interface OnItemSelectedListener {
        void onItemSelected(int itemId);
    }

    public OnItemSelectedListener itemListener;

    // popup
    Dialog dialog;
    String popupDesc, popupTitle;
    /**
     * Tells animateArrow which way to turn; true from showPopup until the dialog is dismissed.
     */
    boolean opened;

    // root view
    View rootView;

    // theme
    int descColor, bgColor, hintTextColor, textColor;

    /**
     * Ids are chosen by the caller and need not match list positions.
     */
    static class Item {
        String text;
        int itemId;

        Item(int id, String text) {
            this.itemId = id;
            this.text = text;
        }
    }

    /**
     * Without attributes the list starts empty and is created in initView.
     */
    public MyCustomSpinner(Context context) {
        super(context);
        this.context = context;
        initDefaults();
        initView();
    }

    /**
     * Order matters: animateArrow reads opened as false and rotates 0 to 180, then showPopup sets
     * opened to true.
     */
    private void onAnchorClick(View view) {
        if (disabled)return;
        animateArrow();
        showPopup();
    }

    /**
     * Dismissing the dialog also fires onDismiss, which turns the arrow back.
     */
    private void onItemClick(Item item, View view) {
        valueView.setText(item.text);
        selectedId = item.itemId;
        if (itemListener != null)
            itemListener.onItemSelected(selectedId);
        dialog.dismiss();
    }

    /**
     * The arrow is animated while opened is still true, giving the 180 to 0 rotation, before the
     * flag is cleared.
     */
    private void onDismiss(DialogInterface dialogInterface) {
        animateArrow();
        opened = false;
    }

    /**
     * Each add resets the display: if item 7 was picked and another item is added, the first
     * item's text and id are shown again.
     */
    private void showFirstItem() {
        if(items ==null || items.isEmpty())
            return;
        valueView.setText(items.get(0).text);
        selectedId = items.get(0).itemId;
    }

    /**
     * setFillAfter keeps the arrow at its final angle; the overshoot interpolator makes it swing
     * slightly past the end.
     */
    private void animateArrow() {
        RotateAnimation anim;
        if (!opened)
            anim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        else
            anim = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(400);
        anim.setInterpolator(new OvershootInterpolator());
        anim.setFillAfter(true);
        arrowView.startAnimation(anim);
    }

    /**
     * Returns the new list size, not the item's position or id.
     */
    public int addItem(int itemId, String text) {
        items.add(new Item(itemId, text));
        showFirstItem();
        return items.size();
    }

    /**
     * The id is the size before adding plus one: an empty list gives 1 then 2, while after a
     * three-item string array (ids 0–2) the next append gets 4.
     */
    public int appendItem(String text) {
        items.add(new Item(items.size() + 1, text));
        showFirstItem();
        return items.size();
    }

    void initView() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        valueView = (rootView = mInflater.inflate(R.layout.custom_spinner, null)).findViewById(R.id.edt);
        descView = rootView.findViewById(R.id.txtDesc);
        arrowView = rootView.findViewById(R.id.txtArrow);

        descView.setTextColor(descColor);
        // Null only in the one-argument path, since readAttributes always creates the list.
        if (items == null)
            items = new ArrayList<>();

        descView.setBackgroundColor(bgColor);
        valueView.setHintTextColor(hintTextColor);
        valueView.setTextColor(textColor);
        // A hint with no description also becomes the label; without a hint the description serves
        // as the hint.
        if (hintText != null) {
            if (descText == null)
                descText = hintText;
            valueView.setHint(hintText);
        } else {
            valueView.setHint(descText);
        }
        descView.setText(descText);
        valueView.setSingleLine(true);
        descView.setVisibility(VISIBLE);

        // attach views
        rootView.setOnClickListener(this::onAnchorClick);
        rootView.setBackgroundColor(bgColor);
        addView(rootView);
    }

    /**
     * Returns the live list, so changes to it show up in the next popup.
     */
    public ArrayList<Item> getArray() {
        return items;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public String getText() {
        if (valueView != null)
            return valueView.getText().toString();
        return "";
    }

    public TextView getTextView() {
        return valueView;
    }

    /**
     * Ids for string-array items equal their index. The first item is not shown here; the value
     * view keeps its hint until something is selected.
     */
    void readAttributes(AttributeSet attrs, int defStyleSet) {
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.CustomSpinner,
                defStyleSet, 0);

        hintText = ta.getString(9);
        descText = ta.getString(7);
        ta.getColor(3, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        descColor = ta.getColor(6, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        ta.getColor(1, ContextCompat.getColor(context, R.color.colorAttention));
        bgColor = ta.getColor(2, ContextCompat.getColor(context, R.color.bgLight));
        hintTextColor = ta.getColor(8, ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha));
        textColor = ta.getColor(12, ContextCompat.getColor(context, R.color.textDark));
        int arr_res = ta.getResourceId(0, 0);
        ta.getResourceId(13, 0);
        items = new ArrayList<>();
        if (arr_res > 0) {
            String[] arr = context.getResources().getStringArray(arr_res);
            for (int i = 0; i < arr.length; i++) {
                items.add(new Item(i, arr[i]));
            }
        }
        ta.recycle();
    }

    /**
     * Unlike the one-argument path, initDefaults is skipped; the colors come from the attribute
     * fallbacks.
     */
    public MyCustomSpinner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs, 0);
        initView();
    }

    void initDefaults() {
        ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        descColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        ContextCompat.getColor(context, R.color.colorAttention);
        hintTextColor = ContextCompat.getColor(context, R.color.colorPrimaryHalfAlpha);
        textColor = ContextCompat.getColor(context, R.color.textDark);
        bgColor = ContextCompat.getColor(context, R.color.bgLight);
    }

    /**
     * Grays the arrow and makes onAnchorClick return early; setItemToShow and the setters still
     * work.
     */
    @SuppressLint("ResourceType")
    public void setDisabled() {
        arrowView.setTextColor(Color.GRAY);
        disabled = true;
    }

    /**
     * A new Dialog is built on each call on the activity held by ActivityContext.current, and
     * every item row is inflated afresh.
     */
    public void showPopup() {
        Activity parent = ActivityContext.current;
        LayoutInflater inflater = parent.getLayoutInflater();
        dialog = new Dialog(parent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View popView = inflater.inflate(R.layout.popup, null);
        dialog.setContentView(popView);
        dialog.setCanceledOnTouchOutside(true);
        // If the activity is finishing the dialog is not shown, but the remaining setup still
        // runs.
        if (!parent.isFinishing())
            dialog.show();
        popView.findViewById(R.id.lytSellect).setVisibility(GONE);
        opened = true;
        LinearLayout lytAll = popView.findViewById(R.id.lytAll);
        TextView title = popView.findViewById(R.id.txtTitle);
        TextView desc = popView.findViewById(R.id.txtDesc);
        // An empty or null title hides the title view; the description below follows the same
        // rule.
        if (popupTitle == null || popupTitle.length() < 1) {
            title.setVisibility(GONE);
        } else {
            title.setText(popupTitle);
            title.setVisibility(VISIBLE);
        }
        if (popupDesc == null || popupDesc.length() < 1) {
            desc.setVisibility(GONE);
        } else {
            desc.setText(popupDesc);
            desc.setVisibility(VISIBLE);
        }
        // Each row carries its item id as tag and, on click, selects that item and closes the
        // dialog.
        for (Item item : items) {
            View itemView = G.getInflater().inflate(R.layout.spinner_single, null);
            TextView itemText = itemView.findViewById(R.id.txt);
            TextView txtIcon = itemView.findViewById(R.id.txtIcon);
            txtIcon.setVisibility(GONE);
            itemText.setText(item.text);
            itemView.setTag(item.itemId);
            lytAll.addView(itemView, lytAll.getChildCount());
            itemView.setOnClickListener(view -> onItemClick(item, view));
        }
        dialog.setOnDismissListener(this::onDismiss);
        AppUtils.applyStyle((ViewGroup) popView);
    }

    /**
     * Replaces the list reference and shows its first item; with null or empty input the display
     * is left as it was.
     */
    public void setArray(ArrayList<Item> list) {
        items = list;
        showFirstItem();
    }

    public void setBg_color(int color) {
        this.bgColor = color;
        rootView.setBackgroundColor(color);
        descView.setBackgroundColor(color);
    }

    public void setBoarder_color(int i) {
    }

    public void setDescText(String desc) {
        if (desc == null)
            desc = "";
        this.descText = desc;
        descView.setText(desc);
    }

    public void setDesc_color(int desc_color) {
        this.descColor = desc_color;
        descView.setTextColor(desc_color);
    }

    /**
     * The same text becomes label, hint and both stored fields.
     */
    public void setHintAndDescText(String text) {
        descText = hintText = text;
        descView.setText(text);
        valueView.setHint(descText);
    }

    /**
     * Sets the value's text color and the textColor field; the hint color is untouched.
     */
    public void setHintColor(int hintColor) {
        this.textColor = hintColor;
        valueView.setTextColor(hintColor);
    }

    /**
     * Null becomes the empty string; the field is stored even if valueView does not exist yet.
     */
    public void setHintText(String hint_text) {
        if (hint_text == null)
            hint_text = "";
        this.hintText = hint_text;
        if (valueView == null)
            return;
        valueView.setHint(this.hintText);
    }

    /**
     * Shows the first item with a matching id without notifying the listener; with no match
     * nothing changes.
     */
    public void setItemToShow(int itemId) {
        for (Item item : items) {
            if (item.itemId == itemId) {
                valueView.setText(item.text);
                selectedId = item.itemId;
                break;
            }
        }
    }

    /**
     * Same lookup as setItemToShow, but also notifies itemListener, as a user pick would.
     */
    public void setItemToShowByAction(int itemId) {
        for (Item item : items) {
            if (item.itemId == itemId) {
                valueView.setText(item.text);
                selectedId = item.itemId;
                if (itemListener != null)
                    itemListener.onItemSelected(itemId);
                break;
            }
        }
    }

    public void setOnItemClick(OnItemSelectedListener listener) {
        this.itemListener = listener;
    }

    public void setPopupDesc(String popupDesc) {
        this.popupDesc = popupDesc;
    }

    public void setPopupTitle(String popupTitle) {
        this.popupTitle = popupTitle;
    }

    public void setSplitMode(boolean yes) {
    }

    /**
     * Re-applies colors and the default background to the value view; an unknown code leaves every
     * view as it was.
     */
    public void setTheme(int theme) {
        if (theme == lightTheme) {

            rootView.setBackgroundColor(getResources().getColor(R.color.bgLight));

            // description
            descView.setBackgroundColor(getResources().getColor(R.color.bgLight));

            //spinner bg border
            valueView.setTextColor(getResources().getColor(R.color.textDark));
            valueView.setHintTextColor(getResources().getColor(R.color.colorPrimaryHalfAlpha));
            valueView.setBackground(getResources().getDrawable(R.drawable.search_box_rectengle));
            descView.setTextColor(getResources().getColor(R.color.textDark));
        } else if (theme == darkTheme) {
            rootView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

            // description
            descView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

            //spinner bg border
            valueView.setBackground(getResources().getDrawable(R.drawable.search_box_rectengle));
            valueView.setTextColor(getResources().getColor(R.color.bgLight));
            valueView.setHintTextColor(getResources().getColor(R.color.bgLight));
            descView.setTextColor(getResources().getColor(R.color.bgLight));
        }
    }

    public void setBorder(Drawable d) {
    }
}
