package tools

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/** The soft keyboard for one field. */
object KeyboardUtils {
    fun showKeyboard(editText: EditText) {
        editText.requestFocus()
        val manager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(view: View) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Closes the keyboard when the field loses focus to a tap elsewhere. */
    fun hideOnOutsideTap(editText: EditText) {
        editText.setOnFocusChangeListener { view, hasFocus -> if (!hasFocus) hideKeyboard(view) }
    }
}
