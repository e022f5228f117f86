/*
 * A TextView that, right after its inflation constructor runs, replaces its typeface with the
 * app-wide default typeface held by the application instance.
 */
package tools.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ir.zallemex.supermarket.SupermarketApp;

public class CustomTextViewTypeFace extends TextView {
    Context context;
    public CustomTextViewTypeFace(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.context=context;
        applyTypeface();
    }

    void applyTypeface()
    {
        setTypeface(SupermarketApp.instance.getDefaultTypeface());
    }
}
