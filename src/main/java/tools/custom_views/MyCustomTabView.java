/*
 * Builds a row of clickable text tabs with a small dot that slides to sit under the chosen tab.
 * The constructor reads the normal and selected text colors from XML and inflates the custom_tab
 * layout. addTab creates each tab and stores it both in the tabs list and in the container. A
 * click runs onTabClicked, which plays zoom animations and hands the dot slide and color fade to
 * switchSelection before recording the selection and notifying the listener. setSelecte applies a
 * selection from code instead, and only finds tabs that were already added.
 */
package tools.custom_views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import ir.zallemex.supermarket.R;
import ir.zallemex.supermarket.StyleableAttrs;

import java.util.ArrayList;

import tools.AppUtils;

public class MyCustomTabView extends LinearLayout {



    LinearLayout tabContainer;
    CardView dot;
    /**
     * Tabs in the order addTab was called, which is the reverse of their child order in
     * tabContainer because each new view is inserted at index 0.
     */
    ArrayList<TabEntry> tabs;
    Context context;
    TextView selectedView;
    int selectedColor;
    int textColor;
    TabSelectListener listener;
    /**
     * Holds the id given to addTab, not an index; it starts at 0, so before any selection it reads
     * the same as a tab whose id is 0.
     */
    int selectedId = 0;


    public MyCustomTabView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs, 0);
        initViews();
    }

    public int getSelectedId() {
        return selectedId;
    }

    /**
     * The context is cast to Activity, so the view must be built from an Activity context or the
     * cast throws; returning this lets calls be chained.
     */
    public MyCustomTabView addTab(int id, String text) {

        TextView view = AppUtils.createTextView((Activity) context, text);
        view.setTextColor(textColor);
        tabs.add(new TabEntry(id, text, view));

        view.setOnClickListener(view1 -> onTabClicked(view, id, view1));
        view.setGravity(Gravity.CENTER);

        LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LayoutParams.MATCH_PARENT,
                1.0f);
        view.setLayoutParams(params);
        // Index 0 puts the newest tab first: adding A then B shows B before A.
        tabContainer.addView(view, 0);
        resetTabs();
        return this;
    }

    private void onTabClicked(TextView view, int id, View view1) {

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.zoom_out_fast);
        Animation animationZoomOut = AnimationUtils.loadAnimation(context, R.anim.zoom_out);
        Animation animationZoomIn = AnimationUtils.loadAnimation(context, R.anim.zoom_in);
        animationZoomIn.setInterpolator(new AccelerateInterpolator());
        animationZoomOut.setInterpolator(new AccelerateInterpolator());

        // Animations run only when the clicked tab is not already selected. Every tab first gets
        // the fast zoom-out, and a later startAnimation on the same view replaces it, so the
        // clicked tab ends up zooming in and the previous one zooming out.
        if (!(selectedView!=null&&view==selectedView)){
            for (TabEntry entry : tabs) {
                entry.view.startAnimation(animation);
                if (entry.view == view) entry.view.startAnimation(animationZoomIn);
                if (entry.view == selectedView) selectedView.startAnimation(animationZoomOut);
            }
        }
        if (view != selectedView) switchSelection(view, selectedView);
        selectedView = view;
        selectedId = id;
        // The listener fires on every click, including a click on the tab that is already
        // selected.
        if (listener != null) listener.onSelected(view, id);

    }


    void switchSelection(TextView newView, TextView oldView) {

        if (newView == null) return;
        // The target is the tab's horizontal centre within its parent: a tab at x 200 with width
        // 101 gives 200 + 50 = 250, because the width division is integer.
        dot.animate().translationX(newView.getX() + newView.getWidth() / 2)
                .setInterpolator(new AccelerateInterpolator()).setDuration(400).start();

        // Boxed Integers are passed because ofObject with ArgbEvaluator works on Object values;
        // the new tab fades from normal to selected color and the old one fades back.
        Integer from = textColor;
        Integer to = selectedColor;
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        colorAnimation.addUpdateListener(animator ->
                newView.setTextColor((Integer) animator.getAnimatedValue()));
        colorAnimation.start();


        if (oldView!=null) {
            Integer from2 = selectedColor;
            Integer to2 = textColor;
            ValueAnimator colorAnimation2 = ValueAnimator.ofObject(new ArgbEvaluator(), from2, to2);
            colorAnimation2.addUpdateListener(animator ->
                    oldView.setTextColor((Integer) animator.getAnimatedValue()));
            colorAnimation2.start();
        }
    }


    void initViews() {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("null")
        View view = inflater.inflate(R.layout.custom_tab, null);
        tabContainer = view.findViewById(R.id.lytAll);
        dot = view.findViewById(R.id.dot);
        tabs = new ArrayList<>();
        resetTabs();
        addView(view);
    }

    void resetTabs() {

        Animation animation = AnimationUtils.loadAnimation(context, R.anim.zoom_out_fast);
        for (TabEntry entry : tabs) {
            entry.view.startAnimation(animation);
        }
    }

    void readAttributes(AttributeSet attrs, int defStyleAttr) {
        // Indices 3 and 6 of the styleable array give the normal and selected text colors, each
        // falling back to an app color resource when unset.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.MyCustomTabView,
                defStyleAttr, 0);

        int bgcolor = a.getColor(0, ContextCompat.getColor(context, R.color.bgLight));

        textColor = a.getColor(3, ContextCompat.getColor(context, R.color.textDark));

        selectedColor = a.getColor(6, ContextCompat.getColor(context, R.color.colorAttention));

        a.recycle();
    }


    public MyCustomTabView setListener(TabSelectListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Selects by id from code without calling the listener. Every tab is reset to the normal
     * color, and any tab whose id matches gets the selected color and a 1 ms zoom-in. If no id
     * matches, selectedView and selectedId keep their earlier values.
     */
    public void setSelecte(int id) {
        resetTabs();
        Animation animationZoomIn = AnimationUtils.loadAnimation(context,R.anim.zoom_in);
        animationZoomIn.setDuration(1);

        for (TabEntry entry : tabs) {
            entry.view.setTextColor(textColor);
            if (id==entry.position) {
                selectedView = entry.view;
                selectedId = entry.position;
                // The dot is placed in a pre-draw callback because the tab's x and width are known
                // only after layout. The callback removes itself so it runs once, and the 1 ms
                // duration makes the move nearly instant.
                dot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        if ((dot.getViewTreeObserver().isAlive())) {
                            dot.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                        dot.animate().translationX(entry.view.getX()+entry.view.getWidth()/2)
                                .setInterpolator(new AccelerateInterpolator()).setDuration(1).start();
                        return true;
                    }
                });
                entry.view.setTextColor(selectedColor);
                entry.view.startAnimation(animationZoomIn);
            }


        }
    }

    public interface TabSelectListener {
        void onSelected(View view, int id);
    }

    /**
     * Pairs the id given to addTab with its TextView; the text argument is not stored.
     */
    static class TabEntry {
        int position;
        TextView view;

        TabEntry(int position, String text, TextView view) {
            this.position = position;
            this.view = view;
        }
    }
}
