/*
 * Shows a contact screen with a centred intro text and three buttons: the FAQ screen, the
 * help-video screen and a contact popup. contactUsPopup can be called from any Activity. It
 * inflates a dialog, hides two of its sections and shows it, then fills its list with one row per
 * contact channel. Each row's tap goes to an AppUtils fetch helper, and finally the whole view
 * tree is styled.
 */
package tools.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.PopUps
import tools.custom_views.MyBtn
import tools.custom_views.ViewFactory

class ActivityContactUs : ActivityRoot() {
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        val title = getString(R.string.contact_us)
        setTitle(title)
        lytAll = findViewById<LinearLayout>(R.id.lytAll)
        // The bottom bar is hidden and swipe-to-refresh is turned off for this static page.
        bottomView.hide()
        disableSwipeRefresh()

        var txt = ViewFactory.createTextView(
            self, lytAll, getString(R.string.communication_has_been_created_between_us_and_you), gravity = Gravity.CENTER
        )
        // setPadding takes raw pixels, so the spacing differs across screen densities.
        txt.setPadding(20, 50, 20, 50)
        txt.setTag("m")
        // The buttons are built in this order with lytAll as their parent.
        MyBtn(self, lytAll, text = getString(R.string.frequently_asked_questions), icon = R.string.im_circle_frequently_ask) {
            val intent = Intent(self, ActivityFAQ::class.java)
            startActivity(intent)
        }
        MyBtn(self, lytAll, text = getString(R.string.video_help), icon = R.string.im_circle_video_help) {
            val intent = Intent(self, ActivityHelpVideo::class.java)
            startActivity(intent)
        }
        MyBtn(self, lytAll, text = getString(R.string.contact_us), icon = R.string.im_circle_contact_us) {
            contactUsPopup(self)
        }
    }

    companion object {
        /**
         * Takes a plain Activity, so any screen can open the popup without being an ActivityRoot.
         */
        fun contactUsPopup(activity: Activity) {
            val inflater = activity.getLayoutInflater()
            val view = inflater.inflate(R.layout.popup_contact_us, null)
            val dialog = PopUps.createDialog(activity, view)

            val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
            // The title reuses the icon string of the contact button.
            txtTitle.setText(activity.getText(R.string.im_circle_contact_us))

            //لیست
            val lytList = view.findViewById<LinearLayout>(R.id.lytAll)

            // These two sections of the popup layout are not used for contact details.
            view.findViewById<View>(R.id.lytWeServe).setVisibility(View.GONE)
            view.findViewById<View>(R.id.lytBirthplace).setVisibility(View.GONE)

            //نمایش
            if (!activity.isFinishing()) dialog.show()

            //لیست
            AppUtils.addListItem(activity, lytList, activity.getString(R.string.telegram), activity.getString(R.string.id)) { AppUtils.fetchTelegramContact(activity) }
            // The "iran" key selects which country's info AppUtils fetches.
            AppUtils.addListItem(activity, lytList, activity.getString(R.string.phone_number_iran), activity.getString(R.string.id)) { AppUtils.fetchCountryInfo(activity, "iran") }
            AppUtils.addListItem(activity, lytList, activity.getString(R.string.phone_number_whatsapp), activity.getString(R.string.phone_number)) { AppUtils.fetchWhatsappInfo(activity) }
            AppUtils.addListItem(activity, lytList, activity.getString(R.string.phone_number_calling), activity.getString(R.string.call)) { AppUtils.fetchWithDialog(activity) }
            AppUtils.addListItem(activity, lytList, activity.getString(R.string.things_email), activity.getString(R.string.email)) { AppUtils.fetchAndShowEmailResult(activity) }

            //برای افغانستان یک ردیف ایمیل اضافه
            if (AppUtils.getCountryCode(activity) == "af") {
                // The extra row repeats the label and handler of the email row above.
                AppUtils.addListItem(activity, lytList, activity.getString(R.string.things_email), activity.getString(R.string.email)) { AppUtils.fetchAndShowEmailResult(activity) }
            }

            // Styling runs after every row is added, so the rows are included even though the
            // dialog is already showing.
            AppUtils.styleViewGroup(view as ViewGroup)
        }
    }
}
