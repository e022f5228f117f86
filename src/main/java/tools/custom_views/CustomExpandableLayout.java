/*
 * A vertical LinearLayout with a tappable header that shows or hides every child after the first.
 * The constructor reads styled attributes into fields, then initView inflates the header, applies
 * those colours, sizes and texts, and wires the header click to toggleExpanded. collapse and
 * expand set the visibility of children from index 1 on and keep the expanded flag in step, while
 * toggleExpanded also spins the arrow icon. readAttributes must run before initView, since
 * initView reads the fields it fills.
 */
package tools.custom_views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.StyleableAttrs;

public class CustomExpandableLayout extends LinearLayout {

    Context context;

    String title;
    String iconText = "";
    int headBackgroundColor;
    int textColor;
    boolean collapseInitially;
    float headHeight;
    float rotateIconSize;

    /**
     * True while children after the first are shown; seeded from collapseInitially in initView and
     * kept current by collapse and expand.
     */
    boolean expanded;

    public CustomExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        readAttributes(attrs);
        initView();
    }

    private void toggleExpanded(TextView rotateIcon, View view) {

        int fromDeg, toDeg;
        // Collapsing turns the icon from 180 back to 0 degrees and expanding turns it from 0 to
        // 180; setFillAfter keeps the final angle, so the next toggle starts where this one ended.
        if (expanded) {
            collapse();
            fromDeg = 180;
            toDeg = 0;
            expanded = false;
        } else {
            expand();
            fromDeg = 0;
            toDeg = 180;
            expanded = true;
        }

        RotateAnimation animation = new RotateAnimation(fromDeg, toDeg, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setFillAfter(true);
        rotateIcon.startAnimation(animation);
    }


    void readAttributes(AttributeSet attrs) {
        // Attributes are read by fixed index into StyleableAttrs.expandableLayout, and each getter
        // falls back to the given resource default when the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.expandableLayout);
        title = a.getString(7);
        // getString gives null when the attribute is absent, which initView checks before showing
        // the icon.
        iconText = a.getString(5);

        headBackgroundColor = a.getColor(1, ContextCompat.getColor(context, R.color.bgGray));
        textColor = a.getColor(3, ContextCompat.getColor(context, R.color.colorAttention));
        a.getColor(6, ContextCompat.getColor(context, R.color.bgLight));
        collapseInitially = a.getBoolean(4, true);
        headHeight = a.getDimension(2, getResources().getDimension(R.dimen._40sdp));
        rotateIconSize = a.getDimension(0, getResources().getDimension(R.dimen._14sdp));

        a.recycle();
    }

    public void collapse() {
        // Starts at 1 so the first child stays visible: initView inflates into this layout inside
        // the constructor, before any children declared in XML are added.
        for (int i = 1; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.setVisibility(GONE);
        }
        expanded = false;
    }

    void initView() {
        setOrientation(VERTICAL);
        setLayoutTransition(new LayoutTransition());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.my_custom_expandable_layout, this, true);

        LinearLayout head = viewGroup.findViewById(R.id.lytHead);
        TextView txtTitle = viewGroup.findViewById(R.id.txtTitle);
        TextView txtRotateIcon = viewGroup.findViewById(R.id.txtRottateIcon);
        TextView txtIcon = viewGroup.findViewById(R.id.txtIcon);

        txtTitle.setTextColor(textColor);
        txtRotateIcon.setTextColor(textColor);
        txtIcon.setTextColor(textColor);
        head.setBackgroundColor(headBackgroundColor);
        expanded = !collapseInitially;

        txtTitle.setText(title);

        if (iconText != null && iconText.length() > 0) {
            txtIcon.setText(iconText);
            txtIcon.setVisibility(VISIBLE);
        } else {
            txtIcon.setVisibility(GONE);
        }


        // getDimension gives pixels but setTextSize expects sp, so dividing by scaledDensity
        // cancels the scaling; for example 28px at scaledDensity 2 gives 14sp, which draws back at
        // 28px.
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        txtRotateIcon.setTextSize(rotateIconSize / scaledDensity);

        ViewGroup.LayoutParams headParams = head.getLayoutParams();
        // The cast truncates, so 80.7px becomes 80px.
        headParams.height = (int) headHeight;
        head.setLayoutParams(headParams);


        head.setOnClickListener(view -> toggleExpanded(txtRotateIcon, view));

        if (collapseInitially) {
            // Children declared in XML are not attached yet while the constructor runs, so
            // collapsing waits for the first pre-draw pass; the listener removes itself so it runs
            // only once.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (getViewTreeObserver().isAlive())
                        getViewTreeObserver().removeOnPreDrawListener(this);
                    collapse();
                    return true;
                }
            });
        }
    }


    void expand() {
        // Mirrors collapse, again leaving the first child untouched.
        for (int i = 1; i < getChildCount(); i++) {
            View view = getChildAt(i);
            view.setVisibility(VISIBLE);
        }
        expanded = true;

        //auto scroll to show last view
        getChildAt(getChildCount() - 1).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (getViewTreeObserver().isAlive())
                    getViewTreeObserver().removeOnPreDrawListener(this);

                // Focusing the last child makes a scrolling ancestor bring it into view once it
                // has been laid out; with no children beyond the first, the first child itself
                // gets focus.
                getChildAt(getChildCount() - 1).requestFocus();
                return true;
            }
        });
    }
}
