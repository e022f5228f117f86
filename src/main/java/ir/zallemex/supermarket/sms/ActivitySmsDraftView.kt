/*
 * Shows one saved SMS draft, read from the extraDate table by the id passed in the sms_draft_id
 * extra, and lets the user send, edit or delete it. onCreate builds the title and content fields
 * and wires the two buttons. onResume reloads the row each time the screen comes back, so changes
 * made in ActivitySmsDraftMaker appear, and it closes the screen when the row is gone. Both send
 * paths use the companion openCustomerPicker, which hands the picked person ids and the draft id
 * to ActivitySendSms.
 */
package ir.zallemex.supermarket.sms

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.util.regex.Matcher
import java.util.regex.Pattern
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView
import tools.my_selector.other.ActivitySelectList
import v0.SheetDialog

/** Full preview of one saved draft with send, edit and delete actions. */
class ActivitySmsDraftView : ActivityRoot() {
    lateinit var txtTitle: FormFieldView
    lateinit var txtContent: FormFieldView
    lateinit var lytAll: LinearLayout

    /**
     * Stays 0L when the extra is missing, in which case onResume closes the screen unless a row
     * with data_id 0 exists.
     */
    private var draftId: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sms_draft_view)

        lytAll = findViewById(R.id.lytAll)
        disableSwipeRefresh()
        setTitleResId(R.string.sms_panel_title)
        updateTitle(getString(R.string.sms_draft_view))

        draftId = intent.getLongExtra("sms_draft_id", 0L)

        txtTitle = FormFieldView(getSelf())
        txtContent = FormFieldView(getSelf())
        txtTitle.setDescText1(getString(R.string.title))
        txtContent.setDescText1(getString(R.string.t_description))
        txtContent.setSingleLine1(false)
        // Lets long message bodies show across many lines instead of one.
        txtContent.input.maxLines = 100
        lytAll.addView(txtTitle)
        lytAll.addView(txtContent)

        findViewById<View>(R.id.btnSend).setOnClickListener { onSendButtonClick(it) }
        findViewById<View>(R.id.btnMenu).setOnClickListener { onMenuButtonClick(it) }
    }

    /**
     * Runs on first show and on every return from the editor, so the fields always match the
     * stored row.
     */
    override fun onResume() {
        super.onResume()
        val db = SupermarketApp.database
        val cursor = db.rawQuery(
            "SELECT * FROM extraDate where data_id = '$draftId';", null
        )
        if (cursor.moveToFirst()) {
            txtTitle.setTextContent(Extensions.getStringColumn(cursor, "title"))

            val content = Extensions.getStringColumn(cursor, "value")
            val spannableString = SpannableStringBuilder(content)
            run {
                // The tag text is trimmed and compiled as a case-insensitive regular expression,
                // and each match gets its own red span; two occurrences of the tag give two spans.
                val p: Pattern = Pattern.compile(ActivitySmsDraftMaker.getSecondTag().trim(), Pattern.CASE_INSENSITIVE)
                val matcher: Matcher = p.matcher(content)
                while (matcher.find()) {
                    val obs: CharacterStyle = ForegroundColorSpan(Color.rgb(255, 0, 0))
                    // SPAN_INCLUSIVE_INCLUSIVE also colours text later typed at either edge of a
                    // tag.
                    spannableString.setSpan(obs, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
            run {
                // Applies the same red marking for the other tag on the same builder, so both
                // kinds of tag end up highlighted together.
                val p: Pattern = Pattern.compile(ActivitySmsDraftMaker.getFirstTag().trim(), Pattern.CASE_INSENSITIVE)
                val matcher: Matcher = p.matcher(content)
                while (matcher.find()) {
                    val obs: CharacterStyle = ForegroundColorSpan(Color.rgb(255, 0, 0))
                    spannableString.setSpan(obs, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }
            txtContent.setTextSpanned(spannableString)
        }
        // No row means the draft was deleted or the id is unknown, so the user is told and the
        // screen closes.
        if (cursor.count == 0) {
            cursor.close()
            AppUtils.showToastRes(this, R.string.notFound)
            finish()
        }
        cursor.close()
    }

    private fun onSendButtonClick(view: View) {
        // Uses the same picker flow as the Send row in the options sheet.
        openCustomerPicker(getSelf(), draftId)
    }

    private fun onMenuButtonClick(view: View) {
        showOptionsMenu()
    }

    /** Bottom sheet with send, edit and delete actions for this draft. */
    @SuppressLint("InflateParams")
    fun showOptionsMenu() {
        // A new sheet and view are built on every menu tap, so rows are never added twice.
        val sheet = SheetDialog(this)
        val viewTemp = layoutInflater.inflate(R.layout.mklib_intro_images_sheet, null)
        val lblTitle = viewTemp.findViewById<TextView>(R.id.title_txt)
        val lytAll = viewTemp.findViewById<LinearLayout>(R.id.lytAll)
        lblTitle.text = getText(R.string.sms_panel_title)

        // Each row passes the sheet's layout to its handler, which ignores it.
        AppUtils.addRowView(
            getSelf(), lytAll,
            getString(R.string.send), getString(R.string.sms_panel_title)
        ) { sendToContacts(lytAll) }
        AppUtils.addRowView(
            getSelf(), lytAll,
            getString(R.string.edit), getString(R.string.sms_draft)
        ) { openDraftEditor(lytAll) }
        AppUtils.addRowView(
            getSelf(), lytAll,
            getString(R.string.delete), getString(R.string.my_text_delete)
        ) { confirmDeleteDraft(lytAll) }

        AppUtils.showBottomSheet(getSelf(), sheet, viewTemp)
    }

    private fun sendToContacts(@Suppress("UNUSED_PARAMETER") view: View) {
        openCustomerPicker(getSelf(), draftId)
    }

    private fun openDraftEditor(@Suppress("UNUSED_PARAMETER") view: View) {
        // The editor gets the same draft id; on return, onResume shows the edited text.
        val activityVal = Intent(getSelf(), ActivitySmsDraftMaker::class.java)
        activityVal.putExtra("sms_draft_id", draftId)
        startActivity(activityVal)
    }

    private fun confirmDeleteDraft(@Suppress("UNUSED_PARAMETER") view: View) {
        PopUps.showDefaultPopUp(
            getSelf(),
            getString(R.string.warning), getString(R.string.confirmMsg),
            getString(R.string.yes)
        ) { deleteDraft() }
    }

    private fun deleteDraft() {
        // Removes every extraDate row with this data_id, then closes the preview.
        SupermarketApp.database.execSQL("DELETE FROM extraDate WHERE data_id = $draftId")
        AppUtils.showMessage(this, getString(R.string.deleted))
        finish()
    }

    companion object {
        /** Opens the preview of one draft. */
        fun start(activity: Activity, draftId: Long) {
            activity.startActivity(Intent(activity, ActivitySmsDraftView::class.java).putExtra("sms_draft_id", draftId))
        }

        /** Opens the customer picker, then the SMS sender for the picked customers. */
        fun openCustomerPicker(activity: Activity, draftId: Long) {
            // The callback receives the ids chosen in the person list; an empty choice shows a
            // toast and opens nothing.
            ActivitySelectList.openSelectList(activity, "person") { ids: ArrayList<Long> ->
                if (ids.isEmpty()) {
                    AppUtils.showToastRes(activity, R.string.please_select_a_customer)
                } else {
                    // Copied into a LongArray so the ids can travel as a primitive long-array
                    // extra.
                    val arr = LongArray(ids.size) { i -> ids[i] }
                    val activityVal = Intent(activity, ActivitySendSms::class.java)
                    activityVal.putExtra("selected_customers", arr)
                    activityVal.putExtra("sms_draft_id", draftId)
                    activity.startActivity(activityVal)
                }
            }
        }
    }
}
