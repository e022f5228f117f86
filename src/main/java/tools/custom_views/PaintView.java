package tools.custom_views;

import android.widget.ImageView;

/**
 * Abstract image view with a PAINT or PHOTO mode; it declares no drawing of its own.
 */
public abstract class PaintView extends ImageView {

    protected PaintView() {
        super(null);
    }

    public enum Mode {
        PAINT,
        PHOTO
    }
}
