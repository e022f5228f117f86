/*
 * Lists the per-child flex layout attributes; FlexLine.extendBounds casts a view's layout params
 * to it to read margins, and Parcelable lets instances be parcelled.
 */
package tools.custom_views.flexbox;

import android.os.Parcelable;

/**
 * Layout attributes of a flex item.
 */
interface FlexItem extends Parcelable {
    float getFlexGrow();

    float getFlexShrink();

    int getMinWidth();

    int getMinHeight();

    int getMaxWidth();

    int getMaxHeight();

    int getMarginLeft();

    int getMarginTop();

    int getMarginBottom();

    int getMarginRight();

    int getAlignSelf();

    boolean isWrapBefore();

    int getWidth();

    int getHeight();

    int getOrder();
}
