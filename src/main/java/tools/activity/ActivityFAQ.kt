/*
 * Shows a searchable list of questions and answers, loaded from the server, whose answers can be
 * expanded. onCreate sets up the views and the search box, then calls fetchFaqs. fetchFaqs clears
 * both lists, posts a FaqRequest and parses the JSON array reply into FaqItem objects in arrayAll,
 * then copies them into arrayToShow. FaqAdapter reads only arrayToShow, so the search watcher
 * filters by rebuilding that list from arrayAll. Each item's expanded state is kept on its
 * FaqItem, so it lasts through rebinding and filtering.
 */
package tools.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.luseen.autolinklibrary.AutoLinkMode
import com.luseen.autolinklibrary.AutoLinkTextView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import java.util.ArrayList

import org.json.JSONArray

import tools.AppUtils
import tools.custom_views.MyRecyclerView

class ActivityFAQ : ActivityRoot() {

    /**
     * Binds arrayToShow by position; click handlers are attached again on every bind, so they
     * always capture the item currently in that holder.
     */
    inner class FaqAdapter : RecyclerView.Adapter<FaqAdapter.FaqViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqViewHolder {
            return FaqViewHolder(LayoutInflater.from(self).inflate(R.layout.item_faq, parent, false))
        }

        override fun getItemCount(): Int {
            return arrayToShow.size
        }

        override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {
            val faqItem = arrayToShow[position]
            holder.questionView.text = faqItem.question
            holder.answerView.setText(faqItem.answer)

            // Holders are recycled, so visibility is restored from the item's stored state on each
            // bind. The link row appears only for expanded items whose tags contain '#'.
            if(faqItem.isExpanded){
                holder.answerView.visibility = View.VISIBLE
                if(faqItem.tags.contains("#"))
                    holder.linkView.visibility = View.VISIBLE
                else
                    holder.linkView.visibility = View.GONE
            }

            else {
                holder.answerView.visibility = View.GONE
                holder.linkView.visibility = View.GONE
            }

            holder.toggleView.setOnClickListener {
                val rotateAnimation : Animation
                // Expanded or collapsed is decided from the answer's current visibility, not from
                // isExpanded. Both paths write isExpanded so that later binds agree.
                if (holder.answerView.visibility == View.VISIBLE) {
                    faqItem.isExpanded = false
                    holder.answerView.visibility = View.GONE
                    holder.linkView.visibility = View.GONE
                    // Rotates the arrow back from 180 to 0 degrees around its own centre.
                    // fillAfter keeps the end angle once the 200 ms animation finishes.
                    rotateAnimation = RotateAnimation(
                        180f,
                        0f, Animation.RELATIVE_TO_SELF,
                        0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f
                    )
                    rotateAnimation.fillAfter = true
                } else {
                    faqItem.isExpanded = true
                    holder.answerView.visibility = View.VISIBLE
                    if(faqItem.tags.contains("#"))
                        holder.linkView.visibility = View.VISIBLE
                    rotateAnimation =
                        RotateAnimation(
                            0f,
                            180f, Animation.RELATIVE_TO_SELF,
                            0.5f, Animation.RELATIVE_TO_SELF,
                            0.5f
                        )
                    rotateAnimation.fillAfter = true
                }
                rotateAnimation.fillAfter = true
                rotateAnimation.duration = 200
                holder.arrowView.startAnimation(rotateAnimation)
                // Rebinds this row so the item's new state is applied through onBindViewHolder.
                mAdapter.notifyItemChanged(position)
            }

            // Tags containing '#' carry the class name of an activity to open after the '#'
            holder.linkView.setOnClickListener {
                val link = faqItem.tags
                if(link.contains("#")) {
                    try {
                        // For tags "a#com.x.Foo", index 1 is "com.x.Foo". Tags ending in '#' give
                        // "", so Class.forName throws and the catch shows the error toast.
                        val activityName = link.split(("#"))[1]
                        val activityClass = Class.forName(activityName)
                        val intent = Intent(self, activityClass)
                        startActivity(intent)
                    } catch (e: Exception) {
                        AppUtils.showToastRes(this@ActivityFAQ, R.string.errorComeBackLater)
                    }
                }
            }

            // Answer text is scanned for URLs, which are drawn blue and turn orange while pressed.
            holder.answerView.addAutoLinkMode(AutoLinkMode.MODE_URL)
            holder.answerView.setUrlModeColor(ContextCompat.getColor(self, R.color.blue))
            holder.answerView.setSelectedStateColor(ContextCompat.getColor(self, R.color.orange))

            holder.answerView.setAutoLinkOnClickListener { autoLinkMode, matchedText ->
                var Address = "" + matchedText
                if (matchedText != "" && Address.length >= 1) {
                    if (!Address.contains("http://") && !Address.contains("https://"))
                        Address = "http://" + Address
                    AppUtils.openViewIntent(self, Address)
                }
            }

            holder.answerView.setAutoLinkText(faqItem.answer)

            AppUtils.applyCardStyle(holder.cardView)
        }

        inner class FaqViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val cardView = v.findViewById<CardView>(R.id.cardView)
            val questionView = v.findViewById<TextView>(R.id.question)
            val answerView =v.findViewById<AutoLinkTextView>(R.id.answer)
            val arrowView =v.findViewById<TextView>(R.id.arrow)
            val toggleView =v.findViewById<View>(R.id.toggleContainer)
            val linkView =v.findViewById<View>(R.id.linkContainer)

            init {
                // Link labels are fixed, so they are set once per holder instead of on each bind.
                linkView.findViewById<TextView>(R.id.linkTitle).text = getString(R.string.pleaseOpenMentionedPage)
                linkView.findViewById<TextView>(R.id.linkButton).text = getString(R.string.open)
                linkView.findViewById<TextView>(R.id.linkButton).tag = "icon"
                AppUtils.applyCardStyle(cardView)
            }
        }
    }



    lateinit var edtSearch : EditText
    lateinit var recyclerView: MyRecyclerView
    /**
     * arrayAll holds every fetched item. arrayToShow holds the subset shown, made of the same
     * objects, so expanding an item in a filtered view also marks it expanded in the full list.
     */
    lateinit var arrayAll: ArrayList<FaqItem>
    lateinit var arrayToShow: ArrayList<FaqItem>
    lateinit var mAdapter: FaqAdapter

    /**
     * index is the item's position in the server's JSON array.
     */
    inner class FaqItem {
        var index = 0
        var question = ""
        var answer = ""
        var tags  = ""
        var isExpanded = false
    }

    /**
     * Without a network connection, the function only re-enables the refresh gesture and stops its
     * spinner, leaving the current lists unchanged.
     */
    fun fetchFaqs() {
        if(!AppUtils.isNetworkConnected()) {
            AppUtils.showToastRes(this, R.string.noInternetConnection)
            swipeRefresh.isEnabled = true;
            swipeRefresh.isRefreshing = false
            return
        }
        swipeRefresh.isRefreshing = true
        // Both lists are emptied and the adapter is told before the request goes out, so no stale
        // rows stay on screen while it loads.
        arrayToShow.clear()
        arrayAll.clear()
        mAdapter.notifyDataSetChanged()
        val progress = AppUtils.showProgressDialog(self)
        val request =
            FaqRequest(Response.Listener { response: String? ->
                swipeRefresh.isEnabled = false
                AppUtils.dismissSafely(progress)
                try {
                    val arrayItems = JSONArray(response)
                    // An empty array gives the range 0..-1, so no items are added and the list
                    // stays empty.
                    for (i in 0..arrayItems.length() - 1) {
                        val item = FaqItem()
                        val itemJsonObject = arrayItems.getJSONObject(i)
                        item.index = i
                        item.question = AppUtils.getStringFromJson(itemJsonObject, "question")
                        item.answer = AppUtils.getStringFromJson(itemJsonObject, "answer")
                        item.tags = AppUtils.getStringFromJson(itemJsonObject, "tags")
                        arrayAll.add(item)
                    }
                    swipeRefresh.isRefreshing = false
                    // The full list is shown whatever text is already in the search box. Filtering
                    // runs again only when that text changes.
                    arrayToShow.addAll(arrayAll)
                    mAdapter.notifyDataSetChanged()
                } catch (e: org.json.JSONException) {
                    // Items parsed before the failing element stay in arrayAll but are not copied
                    // into arrayToShow.
                    swipeRefresh.isRefreshing = false
                    swipeRefresh.isEnabled = true;
                    AppUtils.showToastRes(this, R.string.errorOccurred)
                    AppUtils.dismissSafely(progress)
                }
            }, Response.ErrorListener { error ->
                AppUtils.showVolleyError(this, error)
                AppUtils.dismissSafely(progress)
                swipeRefresh.isRefreshing = false
            })
        // Volley waits 35 s for the first attempt and allows one retry. With a backoff multiplier
        // of 1.0, the retry's timeout grows to 70 s.
        request.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
        SupermarketApp.addToRequestQueue(request, "")
     }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        edtSearch = findViewById(R.id.edtSearch)
        swipeRefresh.setOnRefreshListener { ->
            fetchFaqs()
        }
        // Both lists must exist before the adapter, the search watcher or fetchFaqs read them.
        arrayAll = ArrayList<FaqItem>()
        arrayToShow = ArrayList<FaqItem>()

        edtSearch.hint = getString(R.string.searchInQuestionAnswer)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        mAdapter = FaqAdapter()
        recyclerView.setAdapter(mAdapter)
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                val txt = edtSearch.text.toString()
                // Empty search text restores every fetched item.
                if (txt.length == 0) {
                    arrayToShow.clear()
                    arrayToShow.addAll(arrayAll)
                    mAdapter.notifyDataSetChanged()
                    return
                }
                arrayToShow.clear()
                mAdapter.notifyItemRangeChanged(0, arrayToShow.size - 1)
                for (item in arrayAll)
                    // Case-sensitive substring match on question, answer or tags. Matches keep the
                    // order of arrayAll.
                    if (item.question.contains(txt)
                        || item.answer.contains(txt)
                        || item.tags.contains(txt)
                    ) {
                        // Keeps each item in arrayToShow at most once.
                        if(!arrayToShow.contains(item)) arrayToShow.add(item)
                    }
                mAdapter.notifyDataSetChanged()
            }
        })
        // Loads the list right away. Later loads come from the swipe gesture.
        fetchFaqs()
    }
}
