/*
 * Provides a search field whose row of buttons gives way to a single clear button while text is
 * present. setupViews, run from init, inflates search_box into this view, creates the clear button
 * through createBtn and registers a TextWatcher. The watcher switches between the two states only
 * when the text goes from empty to non-empty or back. setEnable shows or hides an overlay that
 * takes clicks, and the remaining members read or set the field's text and hint.
 */
package tools.custom_views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R
import tools.activity.ActivityRoot

class SearchBar (context: Context, set: AttributeSet?) : ButtonBarView(context, set) {
    init {
        // The context must be an ActivityRoot. Property initializers below run after this block,
        // so clearWork is set to null after setupViews; the clear button reads it only when
        // tapped.
        activity = context as ActivityRoot
        setupViews()
    }

    private lateinit var edtSearch: EditText
    var clearWork: (() -> Unit)? = null
    private  lateinit var  txtSearchBoxClear : View

    fun setupViews() {
        val inflater =
            (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        // Passing this as root attaches the layout to this view, so view here is this.
        val view = inflater.inflate(R.layout.search_box, this)
        borderColor = (ContextCompat.getColor(context, R.color.gray2))
        lytBtn = view.findViewById(R.id.lytBtn)
        edtSearch = view.findViewById(R.id.edtSearch)
        // Clearing calls clearWork first, then empties the field, which triggers the watcher to
        // bring the other buttons back.
        txtSearchBoxClear = createBtn(R.string.close) {
            clearWork?.let { it() }
            edtSearch.setText("")
        }
        txtSearchBoxClear.setVisibility(View.GONE)

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

           // Acts only on transitions: when text appears while the clear button is hidden, the
           // other buttons are hidden and it is shown; when the text is emptied while it is shown,
           // this is reversed. Further typing changes nothing.
           override fun afterTextChanged(s: Editable) {
               lytBtn.visibility = View.VISIBLE
                val et = edtSearch.text.toString()
                val visibility = txtSearchBoxClear.visibility
                if (et.length == 0 && visibility == View.VISIBLE) {
                    val fadeIn =
                        AnimationUtils.loadAnimation(context, R.anim.in_animation)
                    val fadeOut =
                        AnimationUtils.loadAnimation(context, R.anim.out_animation)
                    for (i in 1..lytBtn.childCount) {
                        val child = lytBtn.getChildAt(i)
                        // Disabled buttons are left as they are when the others come back.
                        if (child != null && child.isEnabled() == false) {
                        } else {
                            child?.setVisibility(View.VISIBLE)
                            child?.startAnimation(fadeIn)
                        }
                    }
                    txtSearchBoxClear.setVisibility(View.GONE)
                    txtSearchBoxClear.startAnimation(fadeOut)
                } else if (et.length > 0 && visibility == View.GONE) {
                    val fadeIn =
                        AnimationUtils.loadAnimation(context, R.anim.in_animation)
                    val fadeOut =
                        AnimationUtils.loadAnimation(context, R.anim.out_animation)
                    for (i in 1..lytBtn.childCount) {
                        val child = lytBtn.getChildAt(i)
                        child?.setVisibility(View.GONE)
                        child?.startAnimation(fadeOut)
                    }
                    txtSearchBoxClear.setVisibility(View.VISIBLE)
                    txtSearchBoxClear.startAnimation(fadeIn)
                }
            }
        })
    }

    fun setEnable(enable: Boolean) {
        val clickDisabler = findViewById<View>(R.id.lytDisableWork)
        // consumes clicks while the overlay is shown
        clickDisabler.setOnClickListener { }
        // With enable false the overlay covers the field and the cursor is hidden.
        if (enable) {
            clickDisabler.setVisibility(View.GONE)
            edtSearch.isCursorVisible = true
        } else {
            clickDisabler.setVisibility(View.VISIBLE)
            edtSearch.isCursorVisible = false
        }
    }

    fun setHint(string: String?) {
        edtSearch.setHint(string)
    }

    fun setOnClear(clearWork: () -> Unit) {
        this.clearWork = clearWork
    }

    fun setText(string: String) {
        edtSearch.setText(string)
    }

    fun getEditText(): EditText{
        return edtSearch
    }
    fun getText(): String{
        return edtSearch.text.toString()
    }

    /**
     * JvmName keeps these getters from clashing on the JVM with getEditText and getText above.
     */
    val editText: EditText
        @JvmName("editTextView") get() = edtSearch

    val text: String
        @JvmName("textValue") get() = edtSearch.text.toString()
}
