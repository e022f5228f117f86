package tools.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that draws its text along a path, so it can run vertically or horizontally and be
 * centred in its bounds.
 */
public class VerticalTextView extends AppCompatTextView {
    // textBounds will hold the bounding box for our text
    Rect textBounds = new Rect ();
    /**
     * 0 runs top to bottom, 1 bottom to top, 2 left to right, 3 right to left along the top edge.
     */
    private int direction = 0;
    public VerticalTextView (Context context, AttributeSet attrs) {
        super (context, attrs);
        requestLayout();
        invalidate();
    }

    // using the minimal bounding box needed to draw the test is the way
    // to go...Either when the view wants to work out how big it is
    // in onMeasure or where exactly to draw the text in onDraw

    // The width that this custom view will occupy
    private int measureWidth(int pWidthMeasureSpec) {
        // EXACTLY keeps the given size; otherwise the text width plus horizontal padding is the
        // starting point.
        int vResult = 0;
        int vWidthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int vWidthSize = MeasureSpec.getSize(pWidthMeasureSpec);


        if(vWidthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            vResult = vWidthSize;
        } else {
            //Start by getting the width of the text
            vResult = textBounds.width()+getPaddingLeft()+getPaddingRight();
            if(vWidthMode == MeasureSpec.AT_MOST) {
                vResult = Math.min(vResult, vWidthSize);
            }
        }

        return vResult;
    }

    // The height that this custom view will occupy
    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int ret = size;
        if (mode != MeasureSpec.EXACTLY) {
            ret = textBounds.height();
            ret += getPaddingTop()+getPaddingBottom();
            if (mode == MeasureSpec.AT_MOST) {
                ret = Math.min(ret, size);
            }
        }
        return ret;
    }


    public void setTextAndRedraw(String text)
    {
        setText(text);
        invalidate();
    }

    // Render this custom view
    @Override
    protected void onDraw (Canvas canvas) {
        canvas.save();
        Path path = new Path();
        if (direction == 0)
        {
            // The path is centred: x is offset by half the text height and the path spans the text
            // width. Example: view 40x200, text 150x20 gives p1 (10, 25) and p2 (10, 175).
            Point p1 = new Point((getWidth() - textBounds.height())>>1, (getHeight() - textBounds.width())>>1);
            Point p2 = new Point((getWidth() - textBounds.height())>>1, (getHeight() + textBounds.width())>>1);
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
        }else if (direction == 1)
        {
            Point p1 = new Point((getWidth() + textBounds.height())>>1, (getHeight() + textBounds.width())>>1);
            Point p2 = new Point((getWidth() + textBounds.height())>>1, (getHeight() - textBounds.width())>>1);
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
        }else if (direction == 2)
        {
            Point p1 = new Point((getWidth() - textBounds.width())>>1, (getHeight() + textBounds.height())>>1);
            Point p2 = new Point((getWidth() + textBounds.width())>>1, (getHeight() + textBounds.height())>>1);
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
        }else if (direction == 3) {
            Point p1 = new Point((getWidth() + textBounds.width()) >> 1, (getHeight() - textBounds.height()) >> 1);

            Point p2 = new Point((getWidth() - textBounds.width()) >> 1, (getHeight() - textBounds.height()) >> 1);
            path.moveTo(p1.x, p1.y);
            path.lineTo(p2.x, p2.y);
        }
        // The current text colour is copied to the paint because the text is drawn here, not by
        // TextView's own drawing.
        getPaint().setColor(getCurrentTextColor());
        canvas.drawTextOnPath(getText().toString(), path, 0, 0, getPaint());
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Get the text bounds using the text paint from the view
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), textBounds);

        //Measure the text
        if(direction == 2 || direction == 3)
        {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        }else if(direction == 0 || direction == 1) {
            // For vertical text the roles swap: width comes from the text height and height from
            // the text width, since the text is turned 90 degrees.
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    public void setDirection(int direction)
    {
        this.direction = direction;
        // A direction change can swap measured width and height, so a layout pass is requested,
        // not only a redraw.
        requestLayout();
        invalidate();
    }
}
