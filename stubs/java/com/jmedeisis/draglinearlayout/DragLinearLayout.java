// Stand-in for DragLinearLayout (com.jmedeisis.draglinearlayout, not served by any registry): a vertical
// LinearLayout whose children can be marked draggable by a handle view. Dragging a handle moves its row
// with the finger; when the row passes the middle of a draggable neighbour the two swap places
// (swapViews) and the OnViewSwapListener hears of it.
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class DragLinearLayout extends LinearLayout {

    /** Told after two children traded places: firstView moved from firstPosition to secondPosition. */
    public interface OnViewSwapListener {
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    /** Draggable child → its handle (the child itself when no handle was given). */
    private final Map<View, View> handles = new HashMap<>();
    private OnViewSwapListener swapListener;
    private final int touchSlop;

    private View dragView;
    private float downY;
    private int dragStartTop;
    private boolean dragging;
    private int wantedTop;
    private boolean swapPendingLayout;

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnViewSwapListener(OnViewSwapListener listener) {
        this.swapListener = listener;
    }

    /** Adds child at the end and makes it draggable by dragHandle. */
    public void addDragView(View child, View dragHandle) {
        addView(child);
        setViewDraggable(child, dragHandle);
    }

    /** Makes an existing child draggable by dragHandle (a view inside child, or child itself). */
    public void setViewDraggable(View child, View dragHandle) {
        if (child == null || indexOfChild(child) < 0) {
            throw new IllegalArgumentException("The view is not a child of this layout");
        }
        handles.put(child, dragHandle != null ? dragHandle : child);
    }

    public void removeDragView(View child) {
        handles.remove(child);
        removeView(child);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        handles.remove(child);
        if (child == dragView) endDrag();
    }

    /** Trades the children at the two positions and tells the listener. */
    public void swapViews(int firstPosition, int secondPosition) {
        if (firstPosition == secondPosition) return;
        View first = getChildAt(firstPosition);
        View second = getChildAt(secondPosition);
        if (first == null || second == null) throw new IndexOutOfBoundsException();
        int lo = Math.min(firstPosition, secondPosition);
        int hi = Math.max(firstPosition, secondPosition);
        View low = getChildAt(lo);
        View high = getChildAt(hi);
        // Detach/attach keeps the children (and their draggable marks) while they move.
        detachViewFromParent(hi);
        detachViewFromParent(lo);
        attachViewToParent(high, lo, high.getLayoutParams());
        attachViewToParent(low, hi, low.getLayoutParams());
        requestLayout();
        invalidate();
        if (swapListener != null) swapListener.onSwap(first, firstPosition, second, secondPosition);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragView = findDraggableUnder(ev.getX(), ev.getY());
                if (dragView != null) {
                    downY = ev.getY();
                    dragStartTop = dragView.getTop();
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (dragView != null && !dragging && Math.abs(ev.getY() - downY) > touchSlop) {
                    startDrag();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return false;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragView == null) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) startDrag();
                if (dragging) moveDrag(ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private View findDraggableUnder(float x, float y) {
        Rect rect = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            View handle = handles.get(child);
            if (handle == null || child.getVisibility() != VISIBLE) continue;
            // The handle's rectangle in this layout's coordinates.
            handle.getDrawingRect(rect);
            offsetDescendantRectToMyCoords(handle, rect);
            if (rect.contains((int) x, (int) y)) return child;
        }
        return null;
    }

    private void startDrag() {
        dragging = true;
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        // Raised so it is drawn over the rows it passes; the child order stays as it is.
        dragView.setTranslationZ(8f);
    }

    private void moveDrag(float y) {
        wantedTop = dragStartTop + Math.round(y - downY);
        dragView.setTranslationY(wantedTop - dragView.getTop());
        if (swapPendingLayout) return; // positions are stale until the swap has been laid out
        int index = indexOfChild(dragView);
        int center = wantedTop + dragView.getHeight() / 2;
        View above = index > 0 ? getChildAt(index - 1) : null;
        View below = index < getChildCount() - 1 ? getChildAt(index + 1) : null;
        if (above != null && handles.containsKey(above) && center < above.getTop() + above.getHeight() / 2) {
            swapPendingLayout = true;
            swapViews(index, index - 1);
        } else if (below != null && handles.containsKey(below)
                && center > below.getTop() + below.getHeight() / 2) {
            swapPendingLayout = true;
            swapViews(index, index + 1);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        swapPendingLayout = false;
        if (dragging && dragView != null) {
            // After a swap the row has a new place: keep it under the finger.
            dragView.setTranslationY(wantedTop - dragView.getTop());
        }
    }

    private void endDrag() {
        if (dragView != null) {
            dragView.setTranslationY(0f);
            dragView.setTranslationZ(0f);
        }
        dragView = null;
        dragging = false;
        swapPendingLayout = false;
    }
}
