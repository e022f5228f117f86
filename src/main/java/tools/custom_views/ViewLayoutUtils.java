/*
 * Forces a measure and layout of a view tree outside the normal traversal.
 * measureAndLayoutWithSpecs measures the parent, then relayoutRecursive walks the tree. It resizes
 * visible views whose width or height wraps content, or every view when fixed dimensions are
 * ignored, to their measured size, keeping their left and top. Finally it requests a normal layout
 * pass.
 */
package tools.custom_views;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewLayoutUtils {
    // Applies the measured size to views that wrap their content (or to all views when ignoring fixed dimensions)
    private static void relayoutRecursive(View root, boolean ignoreFixedDimesion) {
        // A GONE view is skipped together with all its descendants.
        if (root.getVisibility() == View.GONE) {
            return;
        }
        // Each visited view must have layout params, or this throws.
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        boolean relayout = lp.width == ViewGroup.LayoutParams.WRAP_CONTENT || ignoreFixedDimesion;
        boolean landscape = lp.height == ViewGroup.LayoutParams.WRAP_CONTENT || ignoreFixedDimesion;

        if(relayout || landscape) {
            int right = root.getRight();
            int bottom = root.getBottom();
            boolean resized = false;
            // A measured size of 0 leaves that edge unchanged; left 10 with measured width 50
            // moves right to 60.
            if(relayout && root.getMeasuredWidth() > 0) {
                right = root.getLeft() + root.getMeasuredWidth();
                resized = true;
            }
            if (landscape && root.getMeasuredHeight() > 0) {
                bottom = root.getTop() + root.getMeasuredHeight();
                resized = true;
            }
            if (resized) {
                root.layout(root.getLeft(), root.getTop(), right, bottom);
            }
        }

        if(root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;
            for(int i = 0; i < group.getChildCount(); ++i) {
                relayoutRecursive(group.getChildAt(i), ignoreFixedDimesion);
            }
        }
    }

    /**
     * @param parent the parent view group
     */
    public static final void measureAndLayout(ViewGroup parent) {
        // A spec of 0 means UNSPECIFIED with size 0, used unless the parent has a known non-wrap
        // size.
        measureAndLayoutWithSpecs(parent, false, 0,0);
    }

    public static void measureAndLayoutWithSpecs(ViewGroup parent, boolean ignoreFixedDimensions, int view_width, int view_height) {
        if (parent == null) {
            return;
        }
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        if(lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && parent.getWidth() > 0) {

            // A parent with a fixed or match-parent width and a known width is measured exactly at
            // its current width instead of the passed spec.
            view_width = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        }
        if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT && parent.getHeight() > 0) {
            view_height = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY);
        }
        parent.measure(view_width, view_height);
        ViewLayoutUtils.relayoutRecursive(parent, ignoreFixedDimensions);
        // Schedules a normal pass, which may later replace the manual positions set above.
        parent.requestLayout();
    }
}
