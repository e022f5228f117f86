// Stand-in for SpinKit's SpinKitView (com.github.ybq.android.spinkit, not served by any registry): a
// framework ProgressBar whose indeterminate drawable is an animated Sprite (ThreeBounce by default).
// setColor() colours the sprite; in XML the colour may be given as an attribute named SpinKit_Color.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.ThreeBounce;

public class SpinKitView extends ProgressBar {

    private int color = Color.WHITE;

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (!"SpinKit_Color".equals(attrs.getAttributeName(i))) continue;
                int res = attrs.getAttributeResourceValue(i, 0);
                color = res != 0 ? getContext().getColor(res) : attrs.getAttributeIntValue(i, color);
            }
        }
        setIndeterminate(true);
        setIndeterminateDrawable(new ThreeBounce());
    }

    /** Colour of the animated shapes. */
    public void setColor(int color) {
        this.color = color;
        Drawable d = getIndeterminateDrawable();
        if (d instanceof Sprite) {
            ((Sprite) d).setColor(color);
            d.invalidateSelf();
        }
    }

    public int getColor() {
        return color;
    }

    @Override
    public void setIndeterminateDrawable(Drawable d) {
        if (d instanceof Sprite) ((Sprite) d).setColor(color);
        super.setIndeterminateDrawable(d);
    }
}
