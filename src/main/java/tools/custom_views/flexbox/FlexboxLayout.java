/*
 * Measures children into lines, then places them in a second pass. onMeasure walks the visible
 * children in index order, fills FlexLine objects into flexLines and sizes the layout from them;
 * onLayout reads those same lines to place each child, so each layout relies on the measure pass
 * before it. distribute shares each line's free main space for justifyContent and the free cross
 * space between lines for alignContent. Margins, alignSelf and wrapBefore come from the nested
 * LayoutParams.
 */
package tools.custom_views.flexbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out in lines along the main axis and starts a new line when the next child
 * does not fit (flex-wrap). The values follow the CSS flexbox numbering: direction 0 row,
 * 1 row-reverse, 2 column, 3 column-reverse; wrap 0 nowrap, 1 wrap; justify-content and
 * align-content 0 start, 1 end, 2 center, 3 space-between, 4 space-around; align-items 0 start,
 * 1 end, 2 center. Rows wrap unless told otherwise, so a row of chips flows onto further lines.
 */
public class FlexboxLayout extends ViewGroup {

    /**
     * The setters accept any int. An unknown direction lays out as a non-reversed column, an
     * unknown wrap value wraps, and an unknown alignment places items at the start.
     */
    public static final int FLEX_DIRECTION_ROW = 0;
    public static final int FLEX_DIRECTION_ROW_REVERSE = 1;
    public static final int FLEX_DIRECTION_COLUMN = 2;
    public static final int FLEX_DIRECTION_COLUMN_REVERSE = 3;
    public static final int FLEX_WRAP_NOWRAP = 0;
    public static final int FLEX_WRAP_WRAP = 1;
    public static final int ALIGN_START = 0;
    public static final int ALIGN_END = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_SPACE_BETWEEN = 3;
    public static final int ALIGN_SPACE_AROUND = 4;

    /**
     * The defaults give a left-to-right row that wraps, with items packed at the start on both
     * axes.
     */
    private int flexDirection = FLEX_DIRECTION_ROW;
    private int flexWrap = FLEX_WRAP_WRAP;
    private int justifyContent = ALIGN_START;
    private int alignItems = ALIGN_START;
    private int alignContent = ALIGN_START;

    /**
     * Each onMeasure rebuilds this list and onLayout reads it; it holds only visible children.
     */
    private final List<FlexLine> flexLines = new ArrayList<>();

    public FlexboxLayout(Context context) {
        super(context);
    }

    public FlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlexboxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getFlexDirection() {
        return flexDirection;
    }

    /**
     * Each setter calls requestLayout, so the next measure pass rebuilds the lines with the new
     * value.
     */
    public void setFlexDirection(int flexDirection) {
        this.flexDirection = flexDirection;
        requestLayout();
    }

    public int getFlexWrap() {
        return flexWrap;
    }

    public void setFlexWrap(int flexWrap) {
        this.flexWrap = flexWrap;
        requestLayout();
    }

    public int getJustifyContent() {
        return justifyContent;
    }

    public void setJustifyContent(int justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    public int getAlignItems() {
        return alignItems;
    }

    public void setAlignItems(int alignItems) {
        this.alignItems = alignItems;
        requestLayout();
    }

    public int getAlignContent() {
        return alignContent;
    }

    public void setAlignContent(int alignContent) {
        this.alignContent = alignContent;
        requestLayout();
    }

    /** The lines of the last measure pass. */
    public List<FlexLine> getFlexLines() {
        // This is the field itself, not a copy, so its contents change at the next measure pass.
        return flexLines;
    }

    /**
     * Row and row-reverse use width as the main axis; every other direction value is treated as a
     * column.
     */
    private boolean isRow() {
        return flexDirection == FLEX_DIRECTION_ROW || flexDirection == FLEX_DIRECTION_ROW_REVERSE;
    }

    /**
     * Main and cross sizes include the child's margins, so the line sums and the wrap test count
     * the space the margins take.
     */
    private int mainSize(View child, LayoutParams lp) {
        return isRow() ? child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin
                : child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    private int crossSize(View child, LayoutParams lp) {
        return isRow() ? child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin
                : child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int mainMode = isRow() ? widthMode : heightMode;
        // The limit leaves out padding: a width of 320 with 10 padding on each side leaves 300 for
        // a row.
        int mainLimit = (isRow() ? widthSize - horizontalPadding : heightSize - verticalPadding);
        // An UNSPECIFIED main axis has no limit, so no child wraps because of size.
        boolean bounded = mainMode != MeasureSpec.UNSPECIFIED;

        // The lines are rebuilt from scratch, because visibility, child sizes or the spec may have
        // changed since the last pass.
        flexLines.clear();
        FlexLine line = new FlexLine();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A GONE child joins no line, so onLayout never places it.
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Each child is measured against the layout's whole spec with nothing marked as used,
            // not against what is left on the current line.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            int childMain = mainSize(child, lp);
            // A child that does not fit in the rest of the line starts the next one, unless the
            // line is still empty or wrapping is off.
            boolean wrap = flexWrap != FLEX_WRAP_NOWRAP && bounded && line.itemCount > 0
                    && line.mainSize + childMain > mainLimit;
            // Example: limit 300, a line already 250 wide and a child of 80 with margins make 330
            // > 300, so the child opens a new line. A child wider than 300 still goes onto an
            // empty line. wrapBefore breaks the line even under nowrap, but never before the first
            // item.
            if (wrap || lp.isWrapBefore() && line.itemCount > 0) {
                flexLines.add(line);
                line = new FlexLine();
            }
            // firstIndex is the child's index in the parent, which also counts GONE children
            // skipped before it.
            if (line.itemCount == 0) line.firstIndex = i;
            line.items.add(child);
            line.itemCount++;
            line.mainSize += childMain;
            // A line is as thick as its thickest item on the cross axis, margins included.
            line.crossSize = Math.max(line.crossSize, crossSize(child, lp));
        }
        // The open line is added only when it holds items, so a layout with no visible children
        // has no lines.
        if (line.itemCount > 0) flexLines.add(line);

        int usedMain = 0;
        int usedCross = 0;
        for (int i = 0; i < flexLines.size(); i++) {
            FlexLine l = flexLines.get(i);
            l.lineIndex = i;
            usedMain = Math.max(usedMain, l.mainSize);
            usedCross += l.crossSize;
        }
        int width = isRow() ? usedMain + horizontalPadding : usedCross + horizontalPadding;
        int height = isRow() ? usedCross + verticalPadding : usedMain + verticalPadding;
        // The suggested minimum is applied first as a floor; resolveSize then caps the result at
        // an AT_MOST size and takes the spec size under EXACTLY.
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    /** Offset of the first item and gap between items for a free space and an alignment. */
    private static float[] distribute(int mode, int free, int count) {
        float start = 0f;
        float gap = 0f;
        // Only positive free space is shared; on overflow, items start at 0 with no gap. Examples
        // with 90 free: END starts at 90, CENTER at 45, SPACE_BETWEEN over 4 items gives a gap of
        // 30, and SPACE_AROUND over 3 items gives a gap of 30 and a start of 15.
        if (free > 0) {
            switch (mode) {
                case ALIGN_END:
                    start = free;
                    break;
                case ALIGN_CENTER:
                    start = free / 2f;
                    break;
                case ALIGN_SPACE_BETWEEN:
                    // A single item under space-between gets no gap and stays at the start.
                    gap = count > 1 ? free / (float) (count - 1) : 0f;
                    break;
                case ALIGN_SPACE_AROUND:
                    gap = free / (float) count;
                    start = gap / 2f;
                    break;
                default:
                    break;
            }
        }
        return new float[]{start, gap};
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The inner sizes come from the bounds given to this pass, so the free space reflects the
        // final size and not the measured content size.
        int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
        int mainAvailable = isRow() ? innerWidth : innerHeight;
        int crossAvailable = isRow() ? innerHeight : innerWidth;
        // A reverse direction mirrors each item along the main axis; the order of the lines on the
        // cross axis stays the same.
        boolean reverse = flexDirection == FLEX_DIRECTION_ROW_REVERSE
                || flexDirection == FLEX_DIRECTION_COLUMN_REVERSE;

        int totalCross = 0;
        for (FlexLine line : flexLines) totalCross += line.crossSize;
        // alignContent spreads the cross space left over after all lines; cross is the running
        // offset of the current line.
        float[] content = distribute(alignContent, crossAvailable - totalCross, flexLines.size());
        float cross = content[0];
        for (FlexLine line : flexLines) {
            // justifyContent spreads each line's own free main space, so each line can start at a
            // different offset.
            float[] main = distribute(justifyContent, mainAvailable - line.mainSize, line.itemCount);
            float pos = main[0];
            for (Object item : line.items) {
                View child = (View) item;
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int childCross = crossSize(child, lp);
                int crossOffset = 0;
                // An alignSelf of 0 or more overrides alignItems for this child; any value other
                // than end or center places the child at the line's cross start.
                int align = lp.alignSelf >= 0 ? lp.alignSelf : alignItems;
                if (align == ALIGN_END) crossOffset = line.crossSize - childCross;
                else if (align == ALIGN_CENTER) crossOffset = (line.crossSize - childCross) / 2;
                int left;
                int top;
                if (isRow()) {
                    int start = Math.round(pos) + lp.leftMargin;
                    // In reverse the offset is measured from the far edge: an inner width of 300,
                    // pos 0, a left margin of 10 and a width of 50 put the child at the left
                    // padding plus 240.
                    left = getPaddingLeft() + (reverse ? innerWidth - start - w : start);
                    top = getPaddingTop() + Math.round(cross) + crossOffset + lp.topMargin;
                } else {
                    int start = Math.round(pos) + lp.topMargin;
                    top = getPaddingTop() + (reverse ? innerHeight - start - h : start);
                    left = getPaddingLeft() + Math.round(cross) + crossOffset + lp.leftMargin;
                }
                child.layout(left, top, left + w, top + h);
                line.extendBounds(child, 0, 0, 0, 0);
                // pos moves on by the child's size with margins plus the justify gap, which
                // matches the sums made in onMeasure.
                pos += mainSize(child, lp) + main[1];
            }
            // The next line starts after this line's thickness plus the alignContent gap.
            cross += line.crossSize + content[1];
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other params makes ViewGroup convert them through
        // generateLayoutParams when a child is added; the casts in onMeasure and onLayout rely on
        // this.
        return p instanceof LayoutParams;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Margins carry over from MarginLayoutParams; from plain params only width and height
        // carry over. The flex values take their defaults either way.
        if (p instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    /** Margins plus the flex item values FlexLine reads. */
    public static class LayoutParams extends MarginLayoutParams implements FlexItem {
        /**
         * No constructor sets the flex values, so every instance starts with grow 0, shrink 1,
         * order 1, no forced wrap and unbounded maximum sizes.
         */
        public float flexGrow = 0f;
        public float flexShrink = 1f;
        /** -1 follows the layout's alignItems. */
        public int alignSelf = -1;
        public int order = 1;
        public boolean wrapBefore = false;
        public int minWidth = 0;
        public int minHeight = 0;
        public int maxWidth = Integer.MAX_VALUE;
        public int maxHeight = Integer.MAX_VALUE;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        @Override
        public float getFlexGrow() {
            return flexGrow;
        }

        @Override
        public float getFlexShrink() {
            return flexShrink;
        }

        @Override
        public int getMinWidth() {
            return minWidth;
        }

        @Override
        public int getMinHeight() {
            return minHeight;
        }

        @Override
        public int getMaxWidth() {
            return maxWidth;
        }

        @Override
        public int getMaxHeight() {
            return maxHeight;
        }

        @Override
        public int getMarginLeft() {
            return leftMargin;
        }

        @Override
        public int getMarginTop() {
            return topMargin;
        }

        @Override
        public int getMarginBottom() {
            return bottomMargin;
        }

        @Override
        public int getMarginRight() {
            return rightMargin;
        }

        @Override
        public int getAlignSelf() {
            return alignSelf;
        }

        @Override
        public boolean isWrapBefore() {
            return wrapBefore;
        }

        /**
         * These return the requested size from the params, which may be MATCH_PARENT or
         * WRAP_CONTENT, not a measured size.
         */
        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getOrder() {
            return order;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The fields are written in a fixed order: flex values, the wrap flag as a byte, minimum
         * and maximum sizes, margins, then width and height. Reading them back needs the same
         * order.
         */
        @Override
        public void writeToParcel(android.os.Parcel dest, int flags) {
            dest.writeFloat(flexGrow);
            dest.writeFloat(flexShrink);
            dest.writeInt(alignSelf);
            dest.writeInt(order);
            dest.writeByte((byte) (wrapBefore ? 1 : 0));
            dest.writeInt(minWidth);
            dest.writeInt(minHeight);
            dest.writeInt(maxWidth);
            dest.writeInt(maxHeight);
            dest.writeInt(leftMargin);
            dest.writeInt(topMargin);
            dest.writeInt(rightMargin);
            dest.writeInt(bottomMargin);
            dest.writeInt(width);
            dest.writeInt(height);
        }
    }
}
