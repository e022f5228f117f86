package tools.custom_views.flexbox;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of flex items; the bounds start at extreme values so the first extendBounds call
 * replaces them.
 */
public class FlexLine {

    int firstIndex;

    int lineIndex;

    int itemCount;

    int sumMainSize;

    int maxMainSize;

    float totalFlexGrow;

    float totalFlexShrink;

    int lineSpacing;

    /**
     * Holds the padding subtracted from the cross size.
     */
    int crossPadding;

    /**
     * Holds the cross size of this line.
     */
    int crossSize;

    /**
     * Holds the main size of this line.
     */
    int mainSize;

    /**
     * Holds the minimum value of left of children, including margins.
     */
    int minLeft = Integer.MAX_VALUE;

    /**
     * Holds the minimum value of top of children, including margins.
     */
    int minTop = Integer.MAX_VALUE;

    /**
     * Holds the maximum value of right of children, including margins.
     */
    int maxRight = Integer.MIN_VALUE;

    /**
     * Holds the maximum value of bottom of children, including margins.
     */
    int maxBottom = Integer.MIN_VALUE;

    List items = new ArrayList<>();

    FlexLine() {
    }

    /**
     * @return the main size of the flex line
     */
    public int getMainSize() {
        return mainSize;
    }

    /**
     * @return the cross size of this flex line.
     */
    public int getCrossSize() {
        return crossSize;
    }

    /**
     * Get the cross size with excluding the padding.
     *
     * @return the cross size with excluding the padding.
     */
    public int getCrossSizeMinusPadding() {
        // Example: crossSize 120 with crossPadding 16 gives 104.
        return crossSize - crossPadding;
    }

    /**
     * Extend this dimensions to accommodate the dimensions of the passed view.
     *
     * @param view the {@link android.view.View} whose bounds, margins and offsets this line
     *             should cover
     */
    void extendBounds(View view, int horizontalPadding, int verticalPadding,
                      int horizontalMargin, int verticalMargin) {
        // The view's layout params must implement FlexItem, or this cast throws
        // ClassCastException.
        FlexItem flexItem = (FlexItem) view.getLayoutParams();
        // Left and top subtract the padding arguments, right and bottom add the margin arguments;
        // each bound can only widen.
        minLeft = Math.min(minLeft,
                view.getLeft() - flexItem.getMarginLeft() - horizontalPadding);
        minTop = Math.min(minTop,
                view.getTop() - flexItem.getMarginTop() - verticalPadding);
        maxRight = Math.max(maxRight,
                view.getRight() + flexItem.getMarginRight() + horizontalMargin);
        maxBottom = Math.max(maxBottom,
                view.getBottom() + flexItem.getMarginBottom() + verticalMargin);
    }
}
