/*
 * A segmented selector: the view inflates a row of text items and moves one highlight view under
 * whichever item is tapped or picked from code. addItem appends each item to both the item list
 * and the row, so a list index matches a child index. Taps and the selection methods all go
 * through moveIndicator, which reshapes and slides the highlight and records the selected index.
 * The pre-draw variants wait for the next draw, when widths and positions are measured, before
 * moving the highlight and, in most of them, running the item's runnable.
 */
package tools.custom_views.my_selector;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.zallemex.supermarket.R;

import java.util.ArrayList;

/**
 * Call the public methods only after a constructor has run initViews, since the row, list and
 * background are created there.
 */
public class MyCustomSelector extends RelativeLayout {
    Context context;
    RelativeLayout backgroundLayout;
    LinearLayout itemsLayout;
    /**
     * Kept in the same order as the children of itemsLayout, so one index serves both.
     */
    ArrayList<SelectorItem> items;
    public OnItemSelectedListener onItemSelectedListener;
    /**
     * Child index of the highlighted item; it stays 0 until a selection is made.
     */
    int selectedItem;
    /**
     * When false, a tap still moves the highlight and calls the listener but skips the item's
     * runnable.
     */
    boolean enaible;

    public interface OnItemSelectedListener {
        public void onItemSelected(int position);
    }

    public MyCustomSelector(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public MyCustomSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * The listener fires once, with the tapped item's position. The indicator
     * moves even when no listener is set.
     */
    private void onItemClicked(String t, SelectorItem item) {
        for (SelectorItem selectorItem : items) {
            if (selectorItem == item)
                if (onItemSelectedListener != null)
                    onItemSelectedListener.onItemSelected(items.indexOf(selectorItem));
        }

        // The highlight moves before the runnable, so selectedItem already holds the tapped index
        // when the runnable runs.
        moveIndicator(item.getView(), true);
        if (item.getRunnable() != null && enaible)
            item.getRunnable().run();
    }

    public SelectorItem addItem(final String t) {
        final SelectorItem item = new SelectorItem(context, t);

        // The click closes over this exact item, so onItemClicked can find it by identity in the
        // list.
        item.setOnClick(() -> onItemClicked(t, item));
        itemsLayout.addView(item.getView());
        if (items != null) items.add(item);
        return item;
    }

    /**
     * Runs in two phases: the highlight's width animates to the target's width over 100 ms, then
     * it slides to the target's x over 300 ms, or 200 ms when isAnimated is false.
     */
    void moveIndicator(final View view, boolean isAnimated) {
        int duration = 300;
        if (!isAnimated)
            duration = 200;

        final TextView circle = (TextView) findViewById(R.id.txtCircle);
        // The highlight is shown even when there is no target view, so a call for an empty row
        // still reveals it.
        circle.setVisibility(View.VISIBLE);

        if (view == null)
            return;

        // Measured widths are 0 before layout, which is why the pre-draw methods defer this call.
        final ValueAnimator va = ValueAnimator.ofInt(circle.getMeasuredWidth(), view.getMeasuredWidth());
        va.setInterpolator(new AccelerateInterpolator());

        View finalView = view;
        int finalDuration = duration;
        va.addUpdateListener(animator -> {
            int animatedValue = (int) animator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = circle.getLayoutParams();
            layoutParams.width = animatedValue;
            circle.setLayoutParams(layoutParams);
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The slide starts only after the width change ends, and it reads the target's x
                // at that moment.
                circle.animate()
                        .translationX(finalView.getX())
                        .setInterpolator(new AccelerateInterpolator())
                        .setDuration(finalDuration)
                        .start();
            }
        });

        va.setDuration(100);
        va.start();


        // selectedItem changes only if the view is a direct child of the row; any other view
        // leaves it as it was.
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            if (view == itemsLayout.getChildAt(i))
                selectedItem = i;
        }
    }

    void initViews() {
        items = new ArrayList<>();
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent and then added to this view as its only direct
        // child.
        View view = mInflater.inflate(R.layout.my_custom_selector, null);
        backgroundLayout = view.findViewById(R.id.lytBg);

        itemsLayout = (LinearLayout) view.findViewById(R.id.lytAll);
        addView(view);
        enaible = true;
    }

    public int getCurrentSelectedItem() {
        return selectedItem;
    }

    public int getItemCount() {
        if (items == null) return 0;

        return items.size();
    }

    /**
     * Moves the highlight to the last item once, on the next draw, without calling the listener or
     * any runnable.
     */
    public void selectLastOnPreDraw() {
        final TextView circle = (TextView) findViewById(R.id.txtCircle);
        circle.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself on its first call, so the selection happens
                        // once and not on every frame.
                        if (circle.getViewTreeObserver().isAlive())
                            circle.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (items == null) return true;

                        // With no items this is getChildAt(-1), which returns null, so
                        // moveIndicator only shows the highlight.
                        View view = itemsLayout.getChildAt(itemsLayout.getChildCount() - 1);
                        moveIndicator(view, true);
                        // Overwrites selectedItem with the last index, so an empty row leaves it
                        // at -1.
                        selectedItem = itemsLayout.getChildCount() - 1;
                        return true;
                    }
                });
    }

    /**
     * Disabling replaces every item's click with an empty action. Enabling again restores the
     * background and the click actions.
     */
    public void setEnaible(boolean enaible) {
        this.enaible = enaible;

        if (enaible) {
            backgroundLayout.setBackgroundResource(R.drawable.my_selector_bg_all);
            for (SelectorItem item : items)
                item.setOnClick(() -> onItemClicked(item.title, item));
        } else if (backgroundLayout != null) {
            backgroundLayout.setBackgroundResource(R.drawable.my_selector_bg_all_disable);
            for (SelectorItem item : items)
                item.setOnClick(() -> {
                });
        }

    }

    public void setOnItemSelected(OnItemSelectedListener onItemSelected) {
        this.onItemSelectedListener = onItemSelected;
    }

    /**
     * Applies at once and expects the row to be laid out already. An index equal to the child
     * count, or a negative one, gives a null child, so the highlight does not move.
     */
    public void setSelection(int position) {
        if (position <= itemsLayout.getChildCount()) {
            View view = itemsLayout.getChildAt(position);

            if (view != null) {
                this.selectedItem = position;
                moveIndicator(view, true);
            }
        }

        // The runnable runs only for a valid list index, whether or not the enabled flag is set.
        if (items == null || items.size() <= position || position < 0) return;

        Runnable runnable = items.get(position).getRunnable();
        if (runnable != null) runnable.run();

    }

    /**
     * Same as setSelection but deferred to the next draw, for use before the row is measured.
     */
    public void setSelectionByListner(final int position) {
        final TextView circle = (TextView) findViewById(R.id.txtCircle);
        circle.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        if (circle.getViewTreeObserver().isAlive())
                            circle.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (position <= itemsLayout.getChildCount()) {
                            View view = itemsLayout.getChildAt(position);

                            if (view != null) {
                                selectedItem = position;
                                moveIndicator(view, true);
                            }
                        }
                        if (items == null || items.size() <= position || position < 0) return true;

                        Runnable runnable = items.get(position).getRunnable();
                        if (runnable != null) runnable.run();

                        return true;
                    }
                });
    }

    /**
     * Moves the highlight on the next draw and updates selectedItem, but runs no runnable.
     */
    public void setSelectionByListnerNoRunnable(final int position) {
        final TextView circle = (TextView) findViewById(R.id.txtCircle);
        circle.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        if (circle.getViewTreeObserver().isAlive())
                            circle.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (position <= itemsLayout.getChildCount()) {
                            View view = itemsLayout.getChildAt(position);

                            if (view != null) {
                                selectedItem = position;
                                moveIndicator(view, true);
                            }
                        }
                        return true;
                    }
                });

    }

    /**
     * Runs the last item's runnable after moving the highlight, unless the list is empty.
     */
    public void setSelectionLast(final boolean animated) {
        final TextView circle = (TextView) findViewById(R.id.txtCircle);
        circle.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        if (circle.getViewTreeObserver().isAlive())
                            circle.getViewTreeObserver().removeOnPreDrawListener(this);

                        if (items == null) return true;

                        selectedItem = itemsLayout.getChildCount() - 1;

                        View view = itemsLayout.getChildAt(itemsLayout.getChildCount() - 1);

                        moveIndicator(view, animated);

                        if (items.size() == 0) return true;
                        if (items.get(items.size() - 1).getRunnable() != null) {
                            items.get(items.size() - 1).getRunnable().run();
                        }
                        return true;
                    }
                });
    }


}
