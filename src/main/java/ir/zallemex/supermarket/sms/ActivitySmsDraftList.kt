/*
 * Shows the SMS drafts stored in the extraDate table as a list. Each row has its title, a body
 * preview with the two preset tags from ActivitySmsDraftMaker coloured red, and actions to copy,
 * preview or edit the draft. onResume refills the shared items list from the database and then
 * notifies the adapter, so the adapter only reads what the last resume loaded. Tapping a row opens
 * ActivitySmsDraftMaker with the draft id, and the bottom card opens it without one to create a
 * draft. Returning from either screen triggers another reload.
 */
package ir.zallemex.supermarket.sms

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.util.regex.Pattern
import tools.AppUtils
import tools.DB.DbHelper
import tools.Extensions
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView

class ActivitySmsDraftList : ActivityRoot() {

    lateinit var mAdapter: SmsDraftAdapter
    lateinit var recyclerView: MyRecyclerView
    /**
     * Holds the rows loaded by onResume; the adapter reads it by position, so it may only change
     * together with a notifyDataSetChanged call.
     */
    val items = ArrayList<SmsDraftItem>()

    /**
     * One extraDate row: id comes from the data_id column and body from the value column.
     */
    class SmsDraftItem {
        var id: Long = 0
        var title: String = ""
        var body: String = ""
    }

    inner class SmsDraftAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(self).inflate(R.layout.item_sms_draft, parent, false)
            return SmsDraftViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as SmsDraftViewHolder
            val item = items[position]

            vh.modeText.text = item.title

            val body = item.body
            val spannable = SpannableStringBuilder(body)
            // Highlight the placeholder tags inside the draft text
            val pattern2 = Pattern.compile(ActivitySmsDraftMaker.getSecondTag().trim(), Pattern.CASE_INSENSITIVE)
            // The two tags are searched in separate passes over the same builder, so their order
            // does not change the result. Both tags are trimmed before compiling, so the body has
            // to hold the tag text without any surrounding spaces to be coloured.
            var matcher = pattern2.matcher(body)
            while (matcher.find()) {
                spannable.setSpan(ForegroundColorSpan(Color.rgb(255, 0, 0)), matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            val pattern1 = Pattern.compile(ActivitySmsDraftMaker.getFirstTag().trim(), Pattern.CASE_INSENSITIVE)
            matcher = pattern1.matcher(body)
            while (matcher.find()) {
                spannable.setSpan(ForegroundColorSpan(Color.rgb(255, 0, 0)), matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
            vh.bodyText.text = spannable

            // Listeners are set again on every bind, so a recycled holder always acts on the item
            // bound to it now rather than on an earlier one.
            vh.actionText.setOnClickListener { v -> copyDraft(this@ActivitySmsDraftList, item, v) }
            vh.previewText.setOnClickListener { v -> previewDraft(this@ActivitySmsDraftList, item, v) }
            vh.container.setOnClickListener { v -> openDraft(this@ActivitySmsDraftList, item, v) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Puts the raw body on the clipboard, with its tags still in placeholder form, and
         * confirms with a toast.
         */
        private fun copyDraft(activity: ActivitySmsDraftList, item: SmsDraftItem, v: View) {
            AppUtils.copyToClipboard(activity.self, item.body)
            AppUtils.showToastRes(activity, R.string.label_draft_copied)
        }

        private fun previewDraft(activity: ActivitySmsDraftList, item: SmsDraftItem, v: View) {
            ActivitySmsDraftView.start(activity.self, item.id)
        }

        /**
         * The sms_draft_id extra is what switches ActivitySmsDraftMaker into edit mode, so this
         * key must match the one that activity reads.
         */
        private fun openDraft(activity: ActivitySmsDraftList, item: SmsDraftItem, v: View) {
            val intent = Intent(activity.self, ActivitySmsDraftMaker::class.java)
            intent.putExtra("sms_draft_id", item.id)
            activity.startActivity(intent)
        }

        /**
         * Looks up the row views once per inflated layout; the shared item layout also has a
         * banner and a status line, which this list hides.
         */
        inner class SmsDraftViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val container: android.widget.LinearLayout
            val bodyText: TextView
            val modeText: TextView
            val actionText: TextView
            val previewText: TextView

            init {
                v.findViewById<View>(R.id.txtBanner).visibility = View.GONE
                v.findViewById<View>(R.id.txtStatus).visibility = View.GONE
                container = v.findViewById(R.id.lytAll)
                bodyText = v.findViewById(R.id.txtBody)
                modeText = v.findViewById(R.id.txtInfo)
                actionText = v.findViewById(R.id.txtAction)
                previewText = v.findViewById(R.id.txtPreview)

                // Lets the body preview wrap over up to five lines instead of one.
                bodyText.isSingleLine = false
                bodyText.maxLines = 5
                modeText.tag = "m"
                actionText.setText(R.string.label_view_draft)
                AppUtils.setLayoutDirection(container)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xml_recycler)
        val title = getString(R.string.btn_list_of_draft)
        setTitle(title)
        setTitleResId(R.string.label_list_of_draft)

        recyclerView = findViewById(R.id.xmlRecycler)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The empty-list message is HTML, with a line break before the smaller instruction, so it
        // is passed through Html.fromHtml before being set on the recycler's txtView.
        val message = getString(R.string.msg_empty_sms_draft) + "<br>" + AppUtils.wrapSmall(getString(R.string.med_new_draft_instruction))
        recyclerView.txtView.text = Html.fromHtml(message)

        mAdapter = SmsDraftAdapter()
        recyclerView.adapter = mAdapter

        val activity = this
        // No draft id is passed here, so the maker starts with draftId 0 and creates a new row.
        bottomView.cardView.setOnClickListener { v -> openDraftMaker(activity, v) }
    }

    private fun openDraftMaker(activity: ActivitySmsDraftList, v: View) {
        val intent = Intent(activity.self, ActivitySmsDraftMaker::class.java)
        activity.startActivity(intent)
    }

    /**
     * Reloading on every resume, not only in onCreate, makes drafts saved or edited in
     * ActivitySmsDraftMaker appear once that activity finishes. Clearing first keeps rows already
     * in the list from being duplicated.
     */
    override fun onResume() {
        super.onResume()
        items.clear()
        val db = SupermarketApp.getDatabase()
        // Only rows whose extra_info equals DbHelper.sessionKey() are listed. This is the same
        // value saveDraft writes when it inserts a new draft.
        val cursor = db.rawQuery("SELECT * FROM extraDate where extra_info = '" + DbHelper.sessionKey() + "';", null)
        while (cursor.moveToNext()) {
            val item = SmsDraftItem()
            item.id = Extensions.getLongColumn(cursor, "data_id")
            item.title = Extensions.getStringColumn(cursor, "title")
            item.body = Extensions.getStringColumn(cursor, "value")
            items.add(item)
        }
        cursor.close()
        mAdapter.notifyDataSetChanged()
    }
}
