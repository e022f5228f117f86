/*
 * Lets the user edit up to five slider entries, each an image link plus a click link, and keeps
 * them in sync with a backend. onCreate builds five pairs of MyEditText fields, then calls
 * loadSliders, which posts a get_slider request; onSlidersLoaded fills the pairs in the order of
 * the returned JSON array. saveSliders keeps only fully filled pairs, turns them into JSON with
 * Gson and posts them as update_slider, and onSliderUpdated reports the outcome. Both paths share
 * the swipe-refresh indicator and a loading dialog that each of their callbacks dismisses.
 */
package tools.activity.onlineshop

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.Gson
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import network.JsonPostRequest
import org.json.JSONArray
import org.json.JSONException
import tools.AppUtils
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

class ActivityOnlineSliders : ActivityRoot() {

    /**
     * The ten fields form five image-link/click-link pairs, and pair n matches index n-1 of the
     * slider JSON array when loading and when saving.
     */
    lateinit var edtImgLink1: MyEditText
    lateinit var edtLink1: MyEditText
    lateinit var edtImgLink2: MyEditText
    lateinit var edtLink2: MyEditText
    lateinit var edtImgLink3: MyEditText
    lateinit var edtLink3: MyEditText
    lateinit var edtImgLink4: MyEditText
    lateinit var edtLink4: MyEditText
    lateinit var edtImgLink5: MyEditText
    lateinit var edtLink5: MyEditText

    lateinit var lytAll: LinearLayout

    /**
     * Posts action get_slider with the session credentials; onSlidersLoaded parses the body as a
     * JSON array string.
     */
    private class GetSlidersRequest internal constructor(
            listener: Response.Listener<String>,
            errorListener: Response.ErrorListener
    ) : JsonPostRequest(
            Request.Method.POST,
            "https://backend.example/app/supermarket/online_shop/action.php",
            listener,
            errorListener
    ) {

        override fun getParams(): MutableMap<String, String> {

            val params = AppUtils.buildRequestParams()

            params["action"] = "get_slider"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password

            return params
        }
    }

    /**
     * sliderJson is the Gson array built by saveSliders, sent as the "slider" form field next to
     * action update_slider.
     */
    private class UpdateSlidersRequest internal constructor(
            private val sliderJson: String,
            listener: Response.Listener<String>,
            errorListener: Response.ErrorListener
    ) : JsonPostRequest(
            Request.Method.POST,
            "https://backend.example/app/supermarket/online_shop/action.php",
            listener,
            errorListener
    ) {

        override fun getParams(): MutableMap<String, String> {

            val params = AppUtils.buildRequestParams()

            params["action"] = "update_slider"
            params["username"] = SessionManager.userName
            params["password"] = SessionManager.password
            params["slider"] = sliderJson

            return params
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setToolbarTitle("لینک تصاویر اسلایدر")

        setContentView(R.layout.template_layout)

        lytAll = findViewById(R.id.layoutAll)

        // Pulling to refresh runs loadSliders again, which overwrites the fields with the server's
        // values.
        swipeRefresh.setOnRefreshListener { loadSliders() }

        bottomView.show()

        // slider hint
        ViewFactory.createTextView(
                this, lytAll,
                "در این قسمت میتوانید تصاویر مربوط به اسلایدر را اضافه کنید. تصاویر باید در اندازه ۴۰۰ در ۱۲۰۰ باشد.\nلینک اول مربوط به لینک تصویر میباشید و لینک دوم مربوط به زمانی هست که کاربر روی تصویر کلیک میکند.")

        // img link1
        edtImgLink1 = MyEditText(
                this, lytAll, hint = "لینک تصویر ۱"
        )

        edtLink1 = MyEditText(
                this, lytAll, hint = "لینک ۱"
        )

        // A centered "*" line separates one pair from the next.
        ViewFactory.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)

        // img link2
        edtImgLink2 = MyEditText(
                this, lytAll, hint = "لینک تصویر ۲"
        )

        edtLink2 = MyEditText(
                this, lytAll, hint = "لینک ۲"
        )

        ViewFactory.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)

        // img link3
        edtImgLink3 = MyEditText(
                this, lytAll, hint = "لینک تصویر ۳"
        )

        edtLink3 = MyEditText(
                this, lytAll, hint = "لینک ۳"
        )

        ViewFactory.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)

        //img link4
        edtImgLink4 = MyEditText(
                this, lytAll, hint = "لینک تصویر ۴"
        )

        edtLink4 = MyEditText(
                this, lytAll, hint = "لینک ۴"
        )

        ViewFactory.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)

        //img link5
        edtImgLink5 = MyEditText(
                this, lytAll, hint = "لینک تصویر ۵"
        )

        edtLink5 = MyEditText(
                this, lytAll, hint = "لینک ۵"
        )

        // save btn
        MyBtn(
                self,
                lytAll,
                text = "ذخیره",
                icon = R.string.icon_save) { saveSliders() }

        // load slider
        loadSliders()
    }

    fun saveSliders() {

        // Without a network the method returns before any dialog is created, so only the refresh
        // indicator needs clearing.
        if (!AppUtils.isNetworkConnected()) {

            AppUtils.showToastRes(this, R.string.no_internet_connection)

            swipeRefresh.isRefreshing = false

            return
        }

        val slide1 = Slider(edtImgLink1.getString(), edtLink1.getString())
        val slide2 = Slider(edtImgLink2.getString(), edtLink2.getString())
        val slide3 = Slider(edtImgLink3.getString(), edtLink3.getString())
        val slide4 = Slider(edtImgLink4.getString(), edtLink4.getString())
        val slide5 = Slider(edtImgLink5.getString(), edtLink5.getString())

        // A pair is dropped if either field is empty, so gaps close up: if only pairs 2 and 4 are
        // filled, the JSON holds two items, and a later load puts them into pairs 1 and 2.
        val sliderList = ArrayList<Slider>()

        if (slide1.img.isNotEmpty() && slide1.link.isNotEmpty())
            sliderList.add(slide1)

        if (slide2.img.isNotEmpty() && slide2.link.isNotEmpty())
            sliderList.add(slide2)

        if (slide3.img.isNotEmpty() && slide3.link.isNotEmpty())
            sliderList.add(slide3)

        if (slide4.img.isNotEmpty() && slide4.link.isNotEmpty())
            sliderList.add(slide4)

        if (slide5.img.isNotEmpty() && slide5.link.isNotEmpty())
            sliderList.add(slide5)

        // Gson names the keys after the Slider fields, "img" and "link", the same keys
        // onSlidersLoaded reads; an empty list becomes "[]".
        val slideJson = Gson().toJson(sliderList)

        swipeRefresh.isRefreshing = true

        // The dialog is handed to both callbacks so that whichever of them runs can dismiss it.
        val dlg = AppUtils.createLoadingDialog(self)

        val request = UpdateSlidersRequest(

                slideJson,

                Response.Listener<String> { response -> onSliderUpdated(dlg, response) },

                Response.ErrorListener { error -> onSliderUpdateError(dlg, error) }
        )

        // Volley waits 25000 ms, then allows one retry whose timeout grows by timeout × 1.0, so
        // the retry waits 50000 ms.
        request.setRetryPolicy(DefaultRetryPolicy(
                25000,
                1,
                1.0f
        ))

        SupermarketApp.addToRequestQueue(request, "")
    }

    fun loadSliders() {

        if (!AppUtils.isNetworkConnected()) {

            AppUtils.showToastRes(this, R.string.no_internet_connection)

            swipeRefresh.isRefreshing = false

            return
        }

        swipeRefresh.isRefreshing = true

        val dlg = AppUtils.createLoadingDialog(self)

        val request = GetSlidersRequest(

                Response.Listener<String> { response -> onSlidersLoaded(dlg, response) },

                Response.ErrorListener { error -> onSlidersLoadError(dlg, error) }
        )

        request.setRetryPolicy(DefaultRetryPolicy(
                25000,
                1,
                1.0f))

        SupermarketApp.addToRequestQueue(request, "")
    }

    /**
     * Network or HTTP failures end here: the Volley error is shown, and the dialog and indicator
     * are cleared.
     */
    private fun onSlidersLoadError(dlg: Dialog, error: VolleyError) {

        AppUtils.showVolleyError(this, error)

        AppUtils.dismissSafely(dlg)

        swipeRefresh.isRefreshing = false
    }

    private fun onSlidersLoaded(dlg: Dialog, response: String?) {

        // A literal "error" body marks a failure reported by the server, shown as a popup rather
        // than a toast.
        if (response == "error") {

            val title = getString(R.string.error)

            val message = getString(R.string.error_connecting_to_server)

            PopUps.showDefaultPopUp(this, title, message)

            swipeRefresh.isRefreshing = false

            AppUtils.dismissSafely(dlg)

            return
        }

        swipeRefresh.isRefreshing = false

        AppUtils.dismissSafely(dlg)

        // An empty body means no sliders are stored, and all fields keep whatever text they
        // already had.
        if (response == "") {

            swipeRefresh.isRefreshing = false

            return
        }

        try {

            val sliderArray = JSONArray(response)
            // Entries past index 4 are read but match no branch, so at most five pairs are filled;
            // pairs with no matching entry keep their current text.
            for (i in 0..sliderArray.length() - 1) {

                val jsonObject = sliderArray.getJSONObject(i)

                val img = AppUtils.getStringFromJson(jsonObject, "img")
                val link = AppUtils.getStringFromJson(jsonObject, "link")

                if (i == 0) {

                    edtImgLink1.setText(img)
                    edtLink1.setText(link)
                }
                if (i == 1) {

                    edtImgLink2.setText(img)
                    edtLink2.setText(link)
                }
                if (i == 2) {

                    edtImgLink3.setText(img)
                    edtLink3.setText(link)
                }

                if (i == 3) {

                    edtImgLink4.setText(img)
                    edtLink4.setText(link)
                }
                if (i == 4) {

                    edtImgLink5.setText(img)
                    edtLink5.setText(link)
                }
            }

            swipeRefresh.isRefreshing = false

        } catch (e: JSONException) {

            // A body that is not a JSON array, or an entry that is not an object, ends up here and
            // shows a toast; pairs filled before the bad entry keep their new values.
            swipeRefresh.isRefreshing = false

            AppUtils.showToastRes(this, R.string.error_connecting_to_server)

            AppUtils.dismissSafely(dlg)
        }
    }

    private fun onSliderUpdateError(dlg: Dialog, error: VolleyError) {

        AppUtils.showVolleyError(this, error)

        AppUtils.dismissSafely(dlg)

        swipeRefresh.isRefreshing = false
    }

    /**
     * Only the bodies "error" and "ok" show a popup; any other body just clears the indicator and
     * the dialog without a message.
     */
    private fun onSliderUpdated(dlg: Dialog, response: String?) {

        if (response == "error") {

            val title = getString(R.string.error)

            val message = getString(R.string.error_connecting_to_server)

            PopUps.showDefaultPopUp(this, title, message)

            swipeRefresh.isRefreshing = false

            AppUtils.dismissSafely(dlg)

            return
        }

        swipeRefresh.isRefreshing = false

        AppUtils.dismissSafely(dlg)

        if (response == "ok") {

            val title = "ذخیره"

            val message = getString(R.string.details_updated)

            PopUps.showDefaultPopUp(this, title, message)
        }
    }
}
