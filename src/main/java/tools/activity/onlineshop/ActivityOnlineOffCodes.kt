/*
 * Shows five pairs of off-code and percent fields, fills them from the server on open and on
 * pull-to-refresh, and sends the filled pairs back when the save button is pressed. onCreate
 * builds the rows and then calls loadOffCodes, whose request lands in onLoadResponse and writes
 * the i-th server entry into the i-th row. saveOffCodes reads the rows back, serializes them with
 * Gson and posts them through OffCodesUpdateRequest, and the reply reaches onUpdateResponse. Both
 * paths share the swipeRefresh spinner and a progress dialog, and every response or error handler
 * turns the spinner off and dismisses that dialog.
 */
package tools.activity.onlineshop

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.gson.Gson
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import org.json.JSONArray
import org.json.JSONException
import tools.AppUtils
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

class ActivityOnlineOffCodes : ActivityRoot() {

    /**
     * The five code fields and the five percent fields below form pairs by number. They are
     * lateinit, so they must be assigned in onCreate before loadOffCodes runs, because
     * onLoadResponse writes into them and saveOffCodes reads them.
     */
    lateinit var edtCode1: MyEditText
    lateinit var edtCode2: MyEditText
    lateinit var edtCode3: MyEditText
    lateinit var edtCode4: MyEditText
    lateinit var edtCode5: MyEditText
    lateinit var edtPercent1: MyEditText
    lateinit var edtPercent2: MyEditText
    lateinit var edtPercent3: MyEditText
    lateinit var edtPercent4: MyEditText
    lateinit var edtPercent5: MyEditText
    /**
     * Container found in the inflated layout; onCreate adds every generated view to it in order.
     */
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle("لیست کد تخفیف")
        // The layout has to be set before findViewById can find allLayout.
        setContentView(R.layout.activity_online_off_codes)
        lytAll = findViewById(R.id.allLayout)
        // Pull-to-refresh reloads from the server and overwrites only the rows that the reply
        // covers.
        swipeRefresh.setOnRefreshListener { loadOffCodes() }
        bottomView.animateShow()

        ViewFactory.createTextView(this, lytAll, "در این قسمت میتوانید کد تخفیف ایجاد کنید.")
        // Each row is built the same way: a code field, a percent field, then createEditRow with
        // the percent passed before the code, followed by a centred separator text after every row
        // except the fifth.
        edtCode1 = MyEditText(this, hint = "کد تخفیف ۱")
        edtPercent1 = MyEditText(this,
                hint = "درصد تخفیف ۱",
                textMode = MyEditText.textMode)
        ViewFactory.createEditRow(this, lytAll, edtPercent1, edtCode1)
        ViewFactory.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)
        edtCode2 = MyEditText(this, hint = "کد تخفیف ۲")
        edtPercent2 = MyEditText(this,
                hint = "درصد تخفیف ۲",
                textMode = MyEditText.textMode)
        ViewFactory.createEditRow(this, lytAll, edtPercent2, edtCode2)
        ViewFactory.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)
        edtCode3 = MyEditText(this, hint = "کد تخفیف ۳")
        edtPercent3 = MyEditText(this,
                hint = "درصد تخفیف ۳",
                textMode = MyEditText.textMode)
        ViewFactory.createEditRow(this, lytAll, edtPercent3, edtCode3)
        ViewFactory.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)
        edtCode4 = MyEditText(this, hint = "کد تخفیف ۴")
        edtPercent4 = MyEditText(this,
                hint = "درصد تخفیف ۴",
                textMode = MyEditText.textMode)
        ViewFactory.createEditRow(this, lytAll, edtPercent4, edtCode4)
        ViewFactory.createTextView(this, lytAll, "*", gravity = Gravity.CENTER)
        edtCode5 = MyEditText(this, hint = "کد تخفیف ۵")
        edtPercent5 = MyEditText(this,
                hint = "درصد تخفیف ۵",
                textMode = MyEditText.textMode)
        ViewFactory.createEditRow(this, lytAll, edtPercent5, edtCode5)

        // Pressing save runs saveOffCodes, which shows only a toast when offline.
        MyBtn(self, lytAll,
                mString = "ذخیره",
                txtIconId = R.string.s_check,
                click = { saveOffCodes() })

        // The initial load runs last, after all ten fields exist.
        loadOffCodes()
    }

    /**
     * Checks connectivity first, then rejects the whole save if any percent field is above 100,
     * and only then builds the list and sends it. For example, 150 in the fourth percent field
     * blocks saving all five rows, even when the fourth code is empty.
     */
    fun saveOffCodes() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToastRes(this, R.string.internet_error)
            swipeRefresh.isRefreshing = false
        } else if (edtPercent1.double > 100 ||
                edtPercent2.double > 100 ||
                edtPercent3.double > 100 ||
                edtPercent4.double > 100 ||
                edtPercent5.double > 100) {
            val title = getString(R.string.error)
            val msg = getString(R.string.off_price_lot)
            PopUps.showDefaultPopUp(this, title, msg)
        } else {
            // A row goes into the list only when both its code and its percent strings are
            // non-empty; a half-filled row is dropped without a message. For example, rows 1 and 3
            // complete and row 2 with only a code give a two-element list in the order 1, 3.
            val codes: MutableList<OffCode> = mutableListOf()
            if (edtCode1.string.isNotEmpty() && edtPercent1.string.isNotEmpty())
                codes.add(OffCode(edtCode1.string, edtPercent1.string))
            if (edtCode2.string.isNotEmpty() && edtPercent2.string.isNotEmpty())
                codes.add(OffCode(edtCode2.string, edtPercent2.string))
            if (edtCode3.string.isNotEmpty() && edtPercent3.string.isNotEmpty())
                codes.add(OffCode(edtCode3.string, edtPercent3.string))
            if (edtCode4.string.isNotEmpty() && edtPercent4.string.isNotEmpty())
                codes.add(OffCode(edtCode4.string, edtPercent4.string))
            if (edtCode5.string.isNotEmpty() && edtPercent5.string.isNotEmpty())
                codes.add(OffCode(edtCode5.string, edtPercent5.string))

            // The percent is kept as the typed text, not the number checked above. Gson turns the
            // list into a JSON array string, which is an empty array when no row is complete.
            val codesJson: String = Gson().toJson(codes)

            // The spinner and the dialog stay up until onUpdateResponse or onUpdateError turns
            // them off.
            swipeRefresh.isRefreshing = true
            val dialog = AppUtils.showProgressDialog(self)
            val responseListener = Response.Listener<String> { response -> onUpdateResponse(this, dialog, response) }
            val errorListener = Response.ErrorListener { error -> onUpdateError(this, dialog, error) }
            val request = OffCodesUpdateRequest(codesJson, responseListener, errorListener)
            // A 25 000 ms initial timeout with at most one retry, so the server can receive the
            // same update twice if the first reply is slow.
            request.setRetryPolicy(DefaultRetryPolicy(25000, 1, 1.0f))
            SupermarketApp.addToRequestQueue(request, "")
        }
    }

    /**
     * Follows the same offline check and request setup as saving, but sends no code data and
     * routes the reply to onLoadResponse.
     */
    fun loadOffCodes() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToastRes(this, R.string.internet_error)
            swipeRefresh.isRefreshing = false
        } else {
            swipeRefresh.isRefreshing = true
            val dialog = AppUtils.showProgressDialog(self)
            val responseListener = Response.Listener<String> { response -> onLoadResponse(this, dialog, response) }
            val errorListener = Response.ErrorListener { error -> onLoadError(this, dialog, error) }
            val request = OffCodesLoadRequest(responseListener, errorListener)
            request.setRetryPolicy(DefaultRetryPolicy(25000, 1, 1.0f))
            SupermarketApp.addToRequestQueue(request, "")
        }
    }

    /**
     * The handlers take the activity explicitly; the listeners built in saveOffCodes and
     * loadOffCodes pass the instance that created them.
     */
    companion object {
        /**
         * The reply is compared as plain text. The literal "error" gives an error pop-up and "ok"
         * gives the success pop-up. Any other text only stops the spinner and dismisses the
         * dialog, with nothing shown.
         */
        private fun onUpdateResponse(context: ActivityOnlineOffCodes, dialog: Dialog, response: String) {
            if (response == "error") {
                context.swipeRefresh.isRefreshing = false
                AppUtils.dismissSafely(dialog)
                val title = context.getString(R.string.error)
                val msg = context.getString(R.string.default_volley_error)
                PopUps.showDefaultPopUp(context, title, msg)
            } else {
                context.swipeRefresh.isRefreshing = false
                AppUtils.dismissSafely(dialog)
                if (response == "ok") {
                    val title = "ذخیره"
                    val msg = context.getString(R.string.off_code_succ)
                    PopUps.showDefaultPopUp(context, title, msg)
                }
            }
        }

        /**
         * Transport failures, including a timeout after the retry, end here; the message comes
         * from AppUtils.showVolleyError.
         */
        private fun onUpdateError(context: ActivityOnlineOffCodes, dialog: Dialog, error: VolleyError) {
            AppUtils.showVolleyError(context, error)
            AppUtils.dismissSafely(dialog)
            context.swipeRefresh.isRefreshing = false
        }

        /**
         * Handles three reply shapes: the literal "error", an empty string meaning there is
         * nothing to show, and a JSON array of objects with "code" and "percent" keys.
         */
        private fun onLoadResponse(context: ActivityOnlineOffCodes, dialog: Dialog, response: String) {
            if (response == "error") {
                context.swipeRefresh.isRefreshing = false
                AppUtils.dismissSafely(dialog)
                val title = context.getString(R.string.error)
                val msg = context.getString(R.string.default_volley_error)
                PopUps.showDefaultPopUp(context, title, msg)
            } else {
                context.swipeRefresh.isRefreshing = false
                AppUtils.dismissSafely(dialog)
                // An empty reply leaves every field as it was.
                if (response == "") {
                    context.swipeRefresh.isRefreshing = false
                } else {
                    try {
                        // If the text is not a JSON array, or an element is not an object,
                        // JSONException jumps to the catch, and rows already filled in this loop
                        // keep their new values.
                        val arr = JSONArray(response)
                        // only the first five codes have fields on the form
                        for (i in 0 until arr.length()) {
                            val responseJSON = arr.getJSONObject(i)
                            val code = AppUtils.getStringFromJson(responseJSON, "code")
                            val percent = AppUtils.getStringFromJson(responseJSON, "percent")
                            // Index i maps to row i+1. For example, the third element (i = 2)
                            // fills edtCode3 and edtPercent3, and rows with no matching element
                            // keep their previous text.
                            if (i == 0) {
                                context.edtCode1.setText(code)
                                context.edtPercent1.setText(percent)
                            }
                            if (i == 1) {
                                context.edtCode2.setText(code)
                                context.edtPercent2.setText(percent)
                            }
                            if (i == 2) {
                                context.edtCode3.setText(code)
                                context.edtPercent3.setText(percent)
                            }
                            if (i == 3) {
                                context.edtCode4.setText(code)
                                context.edtPercent4.setText(percent)
                            }
                            if (i == 4) {
                                context.edtCode5.setText(code)
                                context.edtPercent5.setText(percent)
                            }
                        }
                        context.swipeRefresh.isRefreshing = false
                    } catch (e: JSONException) {
                        // A malformed reply gets a toast, not the pop-up used for the literal
                        // "error" reply.
                        context.swipeRefresh.isRefreshing = false
                        AppUtils.showToastRes(context, R.string.default_volley_error)
                        AppUtils.dismissSafely(dialog)
                    }

                }
            }
        }

        /**
         * Does the same cleanup as onUpdateError, for the load request.
         */
        private fun onLoadError(context: ActivityOnlineOffCodes, dialog: Dialog, error: VolleyError) {
            AppUtils.showVolleyError(context, error)
            AppUtils.dismissSafely(dialog)
            context.swipeRefresh.isRefreshing = false
        }

    }

}
