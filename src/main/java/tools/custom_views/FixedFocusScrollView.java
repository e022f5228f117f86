/*
 * A ScrollView that reports no focusable views and treats focus requests passed down to its
 * descendants as handled without focusing any of them, so outside focus searches never move focus
 * to a child.
 */
package tools.custom_views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class FixedFocusScrollView extends ScrollView {
    public FixedFocusScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ArrayList<View> getFocusables(int direction) {
        return new ArrayList<>();
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return true;
    }
}
