/*
 * Creates a new SMS draft, or edits an existing one when a sms_draft_id extra is passed. onCreate
 * builds the title and content fields plus a panel of tag chips, and tapping a chip inserts its
 * tag at the cursor. A TextWatcher on the content recolours the tags, removes a tag left
 * half-deleted by a backspace, and shows the text length and the SMS part count. saveDraft checks
 * both fields, then either updates the row by its id or inserts a new row stamped with
 * DbHelper.sessionKey(). It finishes afterwards, so the list reloads on resume.
 */
package ir.zallemex.supermarket.sms

import android.graphics.Color
import android.os.Bundle
import android.telephony.SmsManager
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.util.regex.Pattern
import tools.AppUtils
import tools.DB.DbHelper
import tools.Extensions
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

class ActivitySmsDraftMaker : ActivityRoot() {

    /**
     * The two preset placeholder tags; ActivitySmsDraftList reads them through the getters to
     * colour the same tags in its previews.
     */
    companion object SmsDraftMakerCompanion {
        private var firstPresetTag = "بدهی_مشتری"
        private var secondPresetTag = "اسم_مشتری"
        fun getFirstTag(): String = firstPresetTag
        fun getSecondTag(): String = secondPresetTag
    }

    lateinit var lytAll: android.widget.LinearLayout
    lateinit var edtTitle: MyEditText
    lateinit var edtCountent: MyEditText
    /**
     * Filled in onCreate from the two preset tags. The text watcher and addTagPanel both iterate
     * over it, so it must be filled before either runs.
     */
    lateinit var tagArray: ArrayList<String>
    /**
     * Zero means a new draft; any other value is the data_id of the row being edited.
     */
    private var draftId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        lytAll = findViewById(R.id.allLayout)
        disableSwipeRefresh()
        findViewById<View>(R.id.txtRegisterExtraInfo).visibility = View.GONE

        tagArray = ArrayList()
        tagArray.add(firstPresetTag)
        tagArray.add(secondPresetTag)

        // A missing extra gives 0, which leaves isFingerprintPending false, so the screen creates
        // a draft rather than editing one. That flag then picks the title, the guide text, whether
        // the row is loaded and which save path runs.
        draftId = intent.getLongExtra("sms_draft_id", 0L).toInt()
        isFingerprintPending = draftId != 0

        val title = getString(if (isFingerprintPending) R.string.label_edit_draft else R.string.btn_new_draft)
        setTitle(title)
        setTitleResId(if (isFingerprintPending) R.string.msg_edit_sms_draft_guide else R.string.msg_enter_sms_draft_guide)

        edtTitle = MyEditText(self)
        edtTitle.hintDesc = getString(R.string.label_title_draft)
        lytAll.addView(edtTitle)

        edtCountent = MyEditText(self, maxLength = 1000)
        edtCountent.hintDesc = getString(R.string.label_content_draft)
        lytAll.addView(edtCountent)

        // Holds the "length/limit ( parts )" line under the content field, which the watcher fills
        // in.
        val statusText = android.widget.TextView(self)
        statusText.setTextColor(getColorCompat(R.color.colorAccent))
        statusText.textSize = AppUtils.getDimensionDp(R.dimen.text_size_large)
        lytAll.addView(statusText)

        edtCountent.editText.setOnTouchListener { v, event -> handleTouchIntercept(v, event) }

        // Added only after tagArray is filled, because the panel builds one chip for each entry.
        addTagPanel()

        edtCountent.editText.isSingleLine = false
        edtCountent.editText.maxLines = 5
        edtCountent.editText.isVerticalScrollBarEnabled = true

        val smsManager = SmsManager.getDefault()
        // prevLength is captured in beforeTextChanged and compared with currentLength afterwards
        // to tell a deletion from an insertion.
        var prevLength = 0
        var currentLength = 0
        val activity = this
        edtCountent.editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The watcher detaches itself before the setText call below and reattaches
                // afterwards. Otherwise setText would fire afterTextChanged again and recurse.
                edtCountent.editText.removeTextChangedListener(this)
                var text = s.toString()
                currentLength = text.length
                var cursorPos = edtCountent.editText.selectionEnd

                // On deletion, a partly erased tag is removed completely
                if (currentLength < prevLength) {
                    for (tag in tagArray) {
                        // For each tag, stripped is the tag without its last character. The first
                        // occurrence of stripped that does not begin a full tag is treated as the
                        // damaged one. For example, with tag ABC and text "x AB y", idx is 2 and
                        // ABC does not start there, so AB is cut out, leaving "x  y" with the
                        // cursor moved to the end. At most one damaged occurrence per tag is
                        // removed per change.
                        val stripped = tag.substring(0, tag.length - 1)
                        var idx = text.indexOf(stripped)
                        while (idx >= 0 && text.startsWith(tag, idx)) idx = text.indexOf(stripped, idx + 1)
                        if (idx >= 0) {
                            text = text.substring(0, idx) + text.substring(idx + stripped.length)
                            cursorPos = text.length
                        }
                    }
                }

                // Without telephony there is no SMS service to divide the text, so no count is shown.
                if (text.isNotEmpty() && packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY)) {
                    val divided = smsManager.divideMessage(text)
                    // Only the first part decides the limit, and a division with no parts counts
                    // as ASCII.
                    val isAsciiOnly = if (divided.size >= 1) AsciiCharsets.canEncodeAscii(divided[0]) else true
                    // Message parts hold 160 plain characters, or 70 when unicode is needed
                    var maxLength = 160
                    if (!isAsciiOnly) maxLength = 70
                    // For example, a 100-character text that needs unicode shows "100/70" followed
                    // by the number of parts divideMessage returned.
                    statusText.text = "   ${text.length}/$maxLength ( ${divided.size} )"
                } else {
                    statusText.text = ""
                }

                // Spans are rebuilt from plain text on every change, so a tag that no longer
                // matches loses its colour. EXCLUSIVE_EXCLUSIVE keeps characters typed right next
                // to a tag from taking on the red.
                val spannable = SpannableStringBuilder(text)
                for (tag in tagArray) {
                    val pattern = Pattern.compile(tag, Pattern.CASE_INSENSITIVE)
                    val matcher = pattern.matcher(text)
                    while (matcher.find()) {
                        spannable.setSpan(ForegroundColorSpan(Color.rgb(255, 0, 0)), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                // setText replaces the content and resets the selection, which is why cursorPos
                // was saved earlier and is restored below.
                edtCountent.editText.setText(spannable)
                edtCountent.editText.addTextChangedListener(this)

                // setSelection throws when the position lies outside the text. That failure is
                // ignored, and the cursor stays wherever setText put it.
                try {
                    edtCountent.editText.setSelection(cursorPos)
                } catch (e: Exception) {}
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Records the content length before the edit, which afterTextChanged compares
                // against.
                prevLength = edtCountent.editText.text.toString().length
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<View>(R.id.btnRegister).setOnClickListener { v -> onSaveClick(activity, v) }

        // In edit mode both fields are filled from the row with this data_id; if no row matches,
        // they stay empty.
        if (isFingerprintPending) {
            val db = SupermarketApp.getDatabase()
            val cursor = db.rawQuery("SELECT * FROM extraDate where data_id = '$draftId';", null)
            if (cursor.moveToFirst()) {
                edtTitle.setText(Extensions.getStringColumn(cursor, "title"))
                edtCountent.setText(Extensions.getStringColumn(cursor, "value"))
            }
            cursor.close()
        }
    }

    // Lets the content field scroll inside the scrolling page
    private fun handleTouchIntercept(v: View, event: MotionEvent): Boolean {
        v.parent.requestDisallowInterceptTouchEvent(true)
        // ACTION_MASK drops the pointer index bits so that multi-touch events compare correctly.
        // Returning false leaves the event to the EditText itself, so cursor placement still
        // works. The parent regains interception on ACTION_UP.
        val action = event.action and MotionEvent.ACTION_MASK
        if (action == MotionEvent.ACTION_UP) {
            v.parent.requestDisallowInterceptTouchEvent(false)
        }
        return false
    }

    private fun onSaveClick(activity: ActivitySmsDraftMaker, v: View) {
        activity.saveDraft()
    }

    /**
     * Adds a rounded box to lytAll holding a centred row of tag chips, with a helper label under
     * it; there is one chip per entry of tagArray.
     */
    fun addTagPanel() {
        val container = LinearLayout(self)
        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.CENTER
        container.weightSum = 1.0f
        container.background = ViewFactory.createRoundedDrawable(
            ContextCompat.getColor(this, R.color.light_gray), ContextCompat.getColor(this, R.color.darkgrey),
            2, AppUtils.getDimensionPx(R.dimen.text_size_padding)
        )
        container.setPadding(20, 20, 20, 20)
        lytAll.addView(container)

        val containerParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Margins and padding here are raw pixel values and are not scaled by screen density.
        containerParams.setMargins(40, 20, 40, 20)
        container.layoutParams = containerParams

        val row = LinearLayout(self)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER
        container.addView(row)

        val tv = ViewFactory.createTextView(self, null, getString(R.string.label_sms_draft_aid), R.color.colorAccent, resources.getDimension(R.dimen.text_size_small))
        container.addView(tv)

        for (tag in tagArray) {
            addTagChip(this, row, tag)
        }
    }

    /**
     * Each chip is inflated from item_member_service, shows the tag as its title, and inserts that
     * tag into the content when clicked.
     */
    private fun addTagChip(activity: ActivitySmsDraftMaker, row: LinearLayout, tag: String) {
        val chipView = activity.layoutInflater.inflate(R.layout.item_member_service, null)
        val labelText = chipView.findViewById<android.widget.TextView>(R.id.txtTitle)
        labelText.textSize = AppUtils.getDimensionDp(R.dimen.text_size)
        labelText.text = tag

        val descText = chipView.findViewById<android.widget.TextView>(R.id.txtDesc)
        descText.text = activity.getString(R.string.label_list_of_draft)
        descText.textSize = AppUtils.getDimensionDp(R.dimen.text_size_small)

        row.addView(chipView)

        chipView.setOnClickListener { v -> insertTagAtCursor(activity, tag, v) }
    }

    private fun insertTagAtCursor(activity: ActivitySmsDraftMaker, tagName: String, v: View) {
        // Selection indexes are -1 when the field has no selection, so they are clamped to 0, and
        // min and max handle a selection made right to left. The tag is wrapped in spaces, so a
        // 5-character tag becomes a 7-character string. The range 0 to tagName.length+2 copies all
        // of it and replaces any selected text.
        val start = Math.max(activity.edtCountent.editText.selectionStart, 0)
        val end = Math.max(activity.edtCountent.editText.selectionEnd, 0)
        val editableText = activity.edtCountent.editText.text
        editableText.replace(Math.min(start, end), Math.max(start, end), " $tagName ", 0, tagName.length + 2)
    }

    fun saveDraft() {
        // The title is checked before the content, so each click marks only the first empty field
        // with the invalid hint.
        val title = edtTitle.string
        if (title.length < 1) {
            edtTitle.setHintDescRes(R.string.label_value_not_valid)
            return
        }
        val content = edtCountent.string
        if (content.length < 1) {
            edtCountent.setHintDescRes(R.string.label_value_not_valid)
            return
        }
        if (isFingerprintPending) {
            // The parameters bind in SET order, content for value and then title; the row is
            // chosen by draftId.
            val sql = "UPDATE extraDate SET " +
                    " value = ? , title = ? " +
                    "WHERE data_id = $draftId"
            SupermarketApp.getDatabase().execSQL(sql, arrayOf<Any>(content, title))
            AppUtils.showToastRes(this, R.string.msg_updated_successfully)
            finish()
            return
        }

        // A new row gets extra_info set to DbHelper.sessionKey(), which ActivitySmsDraftList
        // filters on, so the draft appears there on return. The parameter array follows the column
        // order, title then value.
        val sql = "INSERT INTO extraDate ( title ,value,extra_info ) VALUES " +
                " ( " +
                " ?," + "?," + "'" + DbHelper.sessionKey() + "' )"
        SupermarketApp.getDatabase().execSQL(sql, arrayOf<Any>(title, content))
        AppUtils.showToastRes(this, R.string.msg_registered_successfully)
        finish()
    }
}
