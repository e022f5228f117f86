/*
 * Sends taps and long presses to one listener; setEraseListener installs both click handlers, and
 * a null listener leaves them set but doing nothing.
 */
package tools.calculator.calcdialog

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The calculator's erase key: a tap and a long press are reported separately. */
class CalcEraseButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    interface EraseListener {
        fun onTap()
        fun onLongPress()
    }

    private var eraseListener: EraseListener? = null

    fun setEraseListener(listener: EraseListener?) {
        eraseListener = listener
        setOnClickListener { eraseListener?.onTap() }
        setOnLongClickListener {
            eraseListener?.onLongPress()
            // True consumes the long press, so no tap follows it.
            eraseListener != null
        }
    }
}
