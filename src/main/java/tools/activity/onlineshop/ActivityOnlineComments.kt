/*
 * Shows every comment the server returns for the online shop in a refreshable list, and lets the
 * user approve, reject or delete each one. loadComments posts a GetCommentsRequest.
 * onCommentsLoaded parses the JSON array into CommentItem objects in arrayAll and copies them into
 * arrayToShow, which is the only list CommentsAdapter binds. Each row's buttons open a
 * confirmation popup and then call updateCommentStatus, which posts an UpdateCommentStatusRequest.
 * On an "ok" reply, onStatusUpdated changes the status in memory and rebinds the list instead of
 * reloading it. Both network paths turn on the swipe indicator and a progress dialog, and only
 * their response or error handlers turn them off.
 */
package tools.activity.onlineshop

import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.Product

import org.json.JSONArray
import org.json.JSONException

import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyBtn
import tools.custom_views.MyRecyclerView

class ActivityOnlineComments : ActivityRoot() {
    /**
     * Returns the activity itself, so inner classes such as the adapter can pass the outer
     * context, as onCreateViewHolder does for the inflater.
     */
    private val ctx: ActivityOnlineComments get() = this

    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: CommentsAdapter

    /**
     * Holds every comment parsed by the last load. arrayToShow receives the same instances, and
     * the adapter reads only arrayToShow.
     */
    lateinit var arrayAll: ArrayList<CommentItem>
    lateinit var arrayToShow: ArrayList<CommentItem>

    /**
     * One entry of the server's comment list. Status 0 is pending, and 1, 2 and 3 are the codes
     * the adapter's approve, reject and delete actions send.
     */
    inner class CommentItem {
        var id: Int = 0
        var productId: Long = 0
        var name: String = ""
        var title: String = ""
        var comment: String = ""
        var addDate: String = ""
        var status: Int = 0
    }

    inner class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.CommentViewHolder>() {

        /**
         * Reuses the product_row_item_admin layout, so the constructor hides that layout's count
         * and cart sections and adds the three action buttons in code.
         */
        inner class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val infoView: TextView
            val commentView: TextView
            val dateView: TextView
            val buttonsLayout: LinearLayout
            val approveButton: View
            val rejectButton: View
            val deleteButton: View

            init {
                // Comment rows have no quantity or cart, so these parts of the shared row layout
                // are removed from layout.
                view.findViewById<View>(R.id.layout_count).visibility = View.GONE
                view.findViewById<View>(R.id.layout_cart).visibility = View.GONE

                infoView = view.findViewById(R.id.txt_product_name)
                commentView = view.findViewById(R.id.txt_price)
                dateView = view.findViewById(R.id.txt_date)
                // The view found by txt_price becomes commentView and ends up showing the title,
                // while dateView shows the comment body.
                buttonsLayout = view.findViewById(R.id.layout_btns_comment)

                // Multi-line text
                infoView.setSingleLine(false)
                infoView.maxLines = 3

                // Vertical container for the action buttons
                val scrollView = LinearLayout(this@ActivityOnlineComments).apply {
                    orientation = LinearLayout.VERTICAL
                }
                // Index 0 places the button column before any child the row layout already puts in
                // this container.
                buttonsLayout.addView(scrollView, 0)

                // Approve button
                approveButton = MyBtn(this@ActivityOnlineComments, scrollView, MyBtn.typeBordered, "تایید")

                // Reject button
                rejectButton = MyBtn(this@ActivityOnlineComments, scrollView, MyBtn.typeBordered, "رد")

                // Delete button
                deleteButton = MyBtn(this@ActivityOnlineComments, scrollView, MyBtn.typeBordered, "حذف")
            }
        }

        /**
         * Sets all text and listeners on every bind because holders are recycled, and each
         * listener captures the item at this position. The info view gets three lines: the
         * commenter's name, the product name looked up by productId, and the formatted date in
         * parentheses followed by the status label. For example, status 2 ends the third line with
         * the rejected label.
         */
        override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
            val item = arrayToShow[position]

            val productFinalName = item.name
            val productName = Product.getName(item.productId)

            // Info text: name + product name + date + status
            holder.infoView.text = Html.fromHtml(
                "$productFinalName<br>" +
                        productName + "<br>" +
                        Extensions.removeSpaces("(${AppUtils.formatDate(item.addDate)})") + " " +
                        Extensions.removeSpaces(getStatusText(item.status))
            )

            // Title text
            val cleanComment = Extensions.cleanText(item.title)
            // The title is cleaned first and then rendered as HTML.
            holder.commentView.text = Html.fromHtml(cleanComment)

            // Comment text
            holder.dateView.text = Html.fromHtml(item.comment)

            // Click listeners
            holder.infoView.setOnClickListener {
                openProduct(item, it)
            }

            holder.approveButton.setOnClickListener {
                confirmApprove(item, it)
            }

            holder.rejectButton.setOnClickListener {
                confirmReject(item, it)
            }

            holder.deleteButton.setOnClickListener {
                confirmDelete(item, it)
            }

            // Styling runs after every bind, so recycled rows get the same look.
            AppUtils.styleViewGroup(holder.buttonsLayout)
        }

        private fun openProduct(item: CommentItem, view: View) {
            Product.openViewProduct(this@ActivityOnlineComments, item.productId)
        }

        /**
         * The status change is sent only from the popup's confirm callback, so cancelling sends
         * nothing; reject and delete follow the same pattern.
         */
        private fun confirmApprove(item: CommentItem, view: View) {
            PopUps.showDefaultPopUp(
                this@ActivityOnlineComments,
                getString(R.string.titleInfo),
                getString(R.string.are_you_sure),
                getString(R.string.Ok),
                getString(R.string.cancel)
            ) {
                approveComment(item)
            }
        }

        private fun approveComment(item: CommentItem) {
            // Status 1 is the code getStatusText labels as approved.
            updateCommentStatus(item.id, 1)
        }

        private fun confirmReject(item: CommentItem, view: View) {
            PopUps.showDefaultPopUp(
                this@ActivityOnlineComments,
                getString(R.string.titleInfo),
                getString(R.string.are_you_sure),
                getString(R.string.Ok),
                getString(R.string.cancel)
            ) {
                rejectComment(item)
            }
        }

        private fun rejectComment(item: CommentItem) {
            // Status 2 is the code getStatusText labels as rejected.
            updateCommentStatus(item.id, 2)
        }

        private fun confirmDelete(item: CommentItem, view: View) {
            PopUps.showDefaultPopUp(
                this@ActivityOnlineComments,
                getString(R.string.titleInfo),
                getString(R.string.are_you_sure),
                getString(R.string.Ok),
                getString(R.string.cancel)
            ) {
                deleteComment(item)
            }
        }

        /**
         * Delete sends status 3 rather than removing the row locally. After an "ok" reply the row
         * stays listed, and getStatusText gives it the deleted label.
         */
        private fun deleteComment(item: CommentItem) {
            updateCommentStatus(item.id, 3)
        }

        override fun getItemCount(): Int {
            return arrayToShow.size
        }

        /**
         * The view type argument is ignored: every row uses the same layout, inflated without
         * attaching so RecyclerView can add it itself.
         */
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): CommentViewHolder {
            val itemView = LayoutInflater.from(ctx)
                .inflate(R.layout.product_row_item_admin, viewGroup, false)
            return CommentViewHolder(itemView)
        }
    }

    private fun onRefresh() {
        loadComments()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setPageTitle("لیست نظرات")

        setContentView(R.layout.refresh_recyclerview)

        swipeRefresh.setOnRefreshListener { onRefresh() }

        // The lists and the adapter must exist before loadComments runs, because it clears
        // arrayToShow and notifies mAdapter, and both are lateinit.
        arrayAll = ArrayList()
        arrayToShow = ArrayList()

        recyclerView = findViewById(R.id.recyclerview)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)

        mAdapter = CommentsAdapter()
        recyclerView.adapter = mAdapter

        loadComments()
    }

    fun loadComments() {
        // Without a connection it shows a toast, stops the swipe indicator and returns, leaving
        // the current list as it is.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToastRes(this, R.string.error_network)
            swipeRefresh.isRefreshing = false
            return
        }

        swipeRefresh.isRefreshing = true
        // The shown list is emptied and the adapter notified before arrayAll is cleared and the
        // request is sent. The list stays blank while loading and stays empty if the load fails.
        arrayToShow.clear()
        mAdapter.notifyDataSetChanged()
        arrayAll.clear()

        val bDialog = AppUtils.showProgressDialog(ctx)

        val responseListener = Response.Listener<String> { response ->
            onCommentsLoaded(bDialog, response)
        }

        val errorListener = Response.ErrorListener { error ->
            onCommentsLoadError(bDialog, error)
        }

        val r = GetCommentsRequest(responseListener, errorListener)
        // Uses a 25000 ms initial timeout, with Volley's default retry count and backoff
        // multiplier.
        r.setRetryPolicy(
            DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )

        SupermarketApp.addToRequestQueue(r, "")
    }

    /**
     * The server signals failure with the literal body "error". Any other body, including null,
     * goes to the JSON parser.
     */
    private fun onCommentsLoaded(pd: Dialog, response: String?) {
        if (response == "error") {
            swipeRefresh.isRefreshing = false
            AppUtils.dismissSafely(pd)
            PopUps.showDefaultPopUp(
                this,
                getString(R.string.titleInfo),
                getString(R.string.sth_went_wrong)
            )
            return
        }

        swipeRefresh.isRefreshing = false
        AppUtils.dismissSafely(pd)

        try {
            val jsonArray = JSONArray(response)

            // When the array has zero elements the range is empty, so both lists stay empty and
            // the list shows no rows.
            for (i in 0..jsonArray.length() - 1) {
                val commentObj = jsonArray.getJSONObject(i)
                val comment = CommentItem()

                comment.id = AppUtils.getIntFromJson(commentObj, "id")
                comment.productId = AppUtils.getLongFromJson(commentObj, "product_id")
                comment.name = AppUtils.getStringFromJson(commentObj, "name")
                comment.title = AppUtils.getStringFromJson(commentObj, "title")
                comment.comment = AppUtils.getStringFromJson(commentObj, "comment")
                comment.addDate = AppUtils.getStringFromJson(commentObj, "add_date")
                comment.status = AppUtils.getIntFromJson(commentObj, "status")

                arrayAll.add(comment)
            }

            swipeRefresh.isRefreshing = false
            // Copies references, so a status changed through either list changes the same object.
            arrayToShow.addAll(arrayAll)
            mAdapter.notifyDataSetChanged()

        } catch (e: JSONException) {
            swipeRefresh.isRefreshing = false
            // A malformed body closes the dialog and shows a toast instead of filling the list.
            AppUtils.showToastRes(this, R.string.sth_went_wrong)
            AppUtils.dismissSafely(pd)
        }
    }

    /**
     * Volley calls this after its retries run out, or on a non-success response, and it clears
     * both busy indicators.
     */
    private fun onCommentsLoadError(pd: Dialog, error: VolleyError?) {
        AppUtils.showVolleyError(this, error)
        AppUtils.dismissSafely(pd)
        swipeRefresh.isRefreshing = false
    }

    /**
     * Maps status codes to labels. Code 3 and any code other than 0, 1 or 2 fall through to the
     * deleted label.
     */
    fun getStatusText(status: Int): String {
        return when (status) {
            0 -> "در انتظار تایید"
            1 -> Extensions.removeSeparators("تایید شده")
            2 -> Extensions.toLatinDigits("تایید نشده")
            else -> "حذف شده"
        }
    }

    /**
     * Follows the same connection check and busy-indicator steps as loadComments but leaves the
     * list untouched until the reply arrives.
     */
    fun updateCommentStatus(commentId: Int, status: Int) {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToastRes(this, R.string.error_network)
            swipeRefresh.isRefreshing = false
            return
        }

        swipeRefresh.isRefreshing = true
        val bDialog = AppUtils.showProgressDialog(ctx)

        val responseListener = Response.Listener<String> { response ->
            onStatusUpdated(bDialog, status, commentId, response)
        }

        val errorListener = Response.ErrorListener { error ->
            onStatusUpdateError(bDialog, error)
        }

        val r = UpdateCommentStatusRequest(commentId, status, responseListener, errorListener)
        r.setRetryPolicy(
            DefaultRetryPolicy(
                25000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )

        SupermarketApp.addToRequestQueue(r, "")
    }

    private fun onStatusUpdated(pd: Dialog, status: Int, commentId: Int, response: String?) {
        // Uses the same "error" sentinel as onCommentsLoaded, so a failed update keeps the old
        // status on screen.
        if (response == "error") {
            swipeRefresh.isRefreshing = false
            AppUtils.dismissSafely(pd)
            PopUps.showDefaultPopUp(
                this,
                getString(R.string.titleInfo),
                getString(R.string.sth_went_wrong)
            )
            return
        }

        swipeRefresh.isRefreshing = false
        AppUtils.dismissSafely(pd)

        // Only an exact "ok" changes local state; any other reply just closes the dialog.
        // notifyDataSetChanged rebinds every row so the new status label appears.
        if (response == "ok") {
            arrayAll.find { it.id == commentId }?.status = status
            arrayToShow.find { it.id == commentId }?.status = status
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun onStatusUpdateError(pd: Dialog, error: VolleyError?) {
        AppUtils.showVolleyError(this, error)
        AppUtils.dismissSafely(pd)
        swipeRefresh.isRefreshing = false
    }
}
