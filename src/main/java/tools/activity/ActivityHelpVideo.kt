/*
 * Loads a list of help videos from the server with a POST request and shows them in a collapsible
 * section, followed by buttons for the questions-and-answers and contact pages. onCreate binds
 * lytAll and starts the first load, and pull-to-refresh repeats it. loadEducationVideos clears the
 * list, shows the spinner and sends EducationVideosRequest. Its response goes to showVideos and
 * its failure to onLoadError, and both stop the spinner. Tapping a video goes through onVideoClick
 * and showLinkPopups, which offer one row per recognised platform, and each row opens its link
 * through openUrl.
 */
package tools.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import network.JsonPostRequest
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONObject
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.custom_views.CollapsibleLayout
import tools.custom_views.MyBtn

/**
 * Displays the education videos loaded from the server.
 */
class ActivityHelpVideo : ActivityRoot() {

  lateinit var lytAll: LinearLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.a_category)
    // lytAll must be bound before loadEducationVideos runs below, because that method and
    // showVideos read this lateinit field.
    lytAll = findViewById(R.id.lytAll)
    setPageTitle(getString(R.string.helpVideos))
    bottomView.hide()
    swipeRefresh.setOnRefreshListener { onRefresh() }

    loadEducationVideos()
  }

  private fun onRefresh() {
    loadEducationVideos()
  }

  /**
   * Loads the list of education videos from the server into [lytAll].
   */
  fun loadEducationVideos() {

    // When there is no connection, the method returns before clearing, so the views already shown
    // stay on screen.
    if (!AppUtils.isNetworkConnected()) {
      AppUtils.showMessage(this, getString(R.string.noInternetConnection))
      return
    }
    // Clearing here keeps a refresh from stacking a second copy of the section and the two buttons
    // that showVideos appends.
    lytAll.removeAllViews()
    swipeRefresh.isRefreshing = true

    val educationVideosRequest =
      EducationVideosRequest(
        Response.Listener { response -> showVideos(response as String) },
        Response.ErrorListener { error -> onLoadError(error) }
      )
    // Sets a 15000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry gets the
    // same 15 s timeout.
    educationVideosRequest.setRetryPolicy(
      DefaultRetryPolicy(
        15000,
        1,
        1.0f
      )
    )
    SupermarketApp.addRequest(educationVideosRequest, "")
  }

  /**
   * Called when all videos are ready to show.
   */
  private fun showVideos(response: String) {
    swipeRefresh.isRefreshing = false

    // Parse response to JsonArray
    val jsonArray = AppUtils.parseJsonArray(response)
    // Every parsed entry becomes a row inside this section. The section is attached only after the
    // loop, and only when there was at least one entry.
    val moreInformation = CollapsibleLayout(
      self,
      title = getString(R.string.moreInformation)
    )

    for (i in 0 until jsonArray.length()) {
      val jsonObject = jsonArray[i] as JSONObject
      val link = Extensions.getJsonString(jsonObject, "link")
      val description = Extensions.getJsonString(jsonObject, "description")

      @SuppressLint("InflateParams") val item: View = layoutInflater.inflate(R.layout.vh_help_video, null)
      val txtDescription = item.findViewById<TextView>(R.id.txtDescription)
      txtDescription.text = description
      txtDescription.setTextIsSelectable(false)
      item.setOnClickListener { v: View? ->
        onVideoClick(link, v)
      }
      moreInformation.lytBody.addView(item)
    }

    // The two buttons are appended to lytAll in this order, after the cleared list.
    MyBtn(self, lytAll,
      text =
      getString(R.string.questionsAndAnswers),
      icon = R.string.iconQuestion
    ) {
      startActivity(
        Intent(
          self,
          ActivityFAQ::class.java
        )
      )
    }
    MyBtn(self, lytAll,
      text =
      getString(R.string.contactUs),
      icon = R.string.iconContact
    ) {
      startActivity(Intent(self, ActivityContactUs::class.java))
    }

    // Index 0 puts the video section above the two buttons added just before. With an empty array,
    // only the buttons are shown.
    if (jsonArray.length() > 0) lytAll.addView(moreInformation, 0)
    AppUtils.styleViews(lytAll)
  }

  private fun onVideoClick(link: String?, v: View?) {
    // A link shorter than two characters, such as "" or "#", counts as having no video.
    if (link!!.length < 2) {
      AppUtils.showToastRes(this, R.string.filesWereNotFound)
      return
    }
    showLinkPopups(link)
  }

  /**
   * Called when loading the videos failed.
   */
  private fun onLoadError(error: VolleyError) {
    // Stops the spinner and tells the user the videos could not be loaded.
    swipeRefresh.isRefreshing = false
    AppUtils.showVolleyError(this, error)
  }

  /**
   * POST request that asks the server for the education videos.
   */
  class EducationVideosRequest internal constructor(
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
  ) : JsonPostRequest(
    Request.Method.POST,
    "https://www.store-api.example/app/supermarket/actions.php",
    listener,
    errorListener
  ) {
    override fun getParams(): MutableMap<String, String> {
      val params = AppUtils.buildRequestParams()
      params["action"] = "getEducationVideos"
      return params
    }
  }

  /**
   * Shows dialog which allows user to select on the options.
   */
  fun showLinkPopups(link: String) {
    var instagram = ""
    var youtube = ""
    var aparat = ""
    if (link.contains("#")) {
      val links = link.split("#").toTypedArray()
      for (s in links) {
        if (s.contains("instagram")) instagram = s
        if (s.contains("youtube")) youtube = s
        if (s.contains("aparat")) aparat = s
      }
    } else {
      if (link.contains("instagram")) instagram = link
      if (link.contains("youtube")) youtube = link
      if (link.contains("aparat")) aparat = link
    }
    @SuppressLint("InflateParams") val view: View = layoutInflater.inflate(R.layout.p_selectoption, null)
    PopUps.createDialog(this, view).apply {
      if (!isFinishing) show()
    }
    val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
    txtTitle.text = getText(R.string.visitVideo)
    val lytButtons = view.findViewById<LinearLayout>(R.id.lytAll)
    if (instagram.isNotEmpty())
      AppUtils.addRowView(self, lytButtons, getString(R.string.seeOnInstagram), getString(R.string.instagram)) { openUrl(instagram) }
    if (youtube.isNotEmpty())
      AppUtils.addRowView(self, lytButtons, getString(R.string.seeOnYoutube), getString(R.string.youtube)) { openUrl(youtube) }
    if (aparat.isNotEmpty())
      AppUtils.addRowView(self, lytButtons, getString(R.string.seeOnAparat), getString(R.string.visitVideo)) { openUrl(aparat) }
    AppUtils.styleViews(view as ViewGroup)
  }

  /**
   * Open link on internet browser
   */
  fun openUrl(link: String) {
    var fixedLink = link
    if (!link.startsWith("http://") && !link.startsWith("https://"))
      fixedLink = "https://$link"
    try {
      val intent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse(fixedLink)
      )
      startActivity(intent)
    } catch (e: Exception) {
      AppUtils.showToastRes(this, R.string.noBrowser)
    }

  }
}
