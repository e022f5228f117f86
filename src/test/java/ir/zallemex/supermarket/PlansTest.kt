package ir.zallemex.supermarket

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import ir.zallemex.supermarket.AppRobot.dialogRoot
import ir.zallemex.supermarket.AppRobot.idle
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tools.DB.DB
import tools.DB.KeyValue
import tools.activity.ActivityShowSubscriptionDifference
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.ActivityBackFromActivationPay
import tools.activity.buy.PremiumManager
import tools.activity.login.ActivitySalesCooperation
import tools.activity.login.ActivityViewAccount
import tools.activity.login.SessionManager
import tools.custom_views.MyEditText

/** Plans and purchase: the activation screen, Bazaar purchase, activation by code, payment result, referral program. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class PlansTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    /** A visible text view whose text contains the given text. */
    private fun showing(root: View, text: String): Boolean {
        if (root.visibility != View.VISIBLE) return false
        if (root is TextView && root.text.toString().contains(text)) return true
        return root is ViewGroup && (0 until root.childCount).any { showing(root.getChildAt(it), text) }
    }

    private fun openAccount(userName: String): ActivityViewAccount {
        val dashboard = AppRobot.signUpToDashboard(userName)
        dashboard.onClick(dashboard.findViewById(R.id.imgUser))
        val account = AppRobot.next(ActivityViewAccount::class.java)
        AppRobot.waitUntil { AppRobot.findByText(account.window.decorView, userName) != null }
        return account
    }

    private fun openPlans(userName: String): ActivityActivationNew {
        val account = openAccount(userName)
        account.findViewById<View>(R.id.imgSheet).performClick()
        idle()
        AppRobot.click(dialogRoot(), account.getString(R.string.validity))
        val plans = AppRobot.next(ActivityActivationNew::class.java)
        AppRobot.waitUntil { plans.lytPlans.childCount > 0 }
        return plans
    }

    private fun codeField(): MyEditText {
        val ll = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.ll)
        return (0 until ll.childCount).map { ll.getChildAt(it) }.filterIsInstance<MyEditText>().first()
    }

    @Test
    fun theAccountScreenOpensThePlansWithTheirPrices() {
        val plans = openPlans("tplan_user1")
        val gold = plans.getString(R.string.one_year_gold_subscribe)
        assertNotNull(AppRobot.findByText(plans.lytPlans, gold))
        val price = "290,000 " + plans.getString(R.string.current_currency) + " (" + plans.getString(R.string.yearly) + ")"
        assertNotNull(AppRobot.findByText(plans.lytPlans, price))
    }

    @Test
    fun aBazaarPurchaseEndsUnpaid() {
        val plans = openPlans("tplan_user2")
        AppRobot.click(plans.lytPlans, plans.getString(R.string.unlimite_silver_subscribe))
        AppRobot.waitUntil { showing(dialogRoot(), plans.getString(R.string.pay_not_exist)) }
        assertTrue(PremiumManager.isPremium().not())
    }

    @Test
    fun anActivationCodeAndAReferrerCodeAreRefused() {
        val plans = openPlans("tplan_user3")
        plans.findViewById<View>(R.id.activeByCode).performClick()
        idle()
        codeField().editText.setText("12345")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes_button).performClick()
        assertEquals(plans.getString(R.string.activation_code_not_correct), ShadowToast.getTextOfLatestToast())
        codeField().editText.setText("AB12CD34EF56GH7")
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes_button).performClick()
        AppRobot.waitUntil { showing(dialogRoot(), plans.getString(R.string.activation_code_not_exist)) }

        plans.findViewById<View>(R.id.txtMoaref).performClick()
        idle()
        codeField().editText.setText("QX7K2M")
        AppRobot.waitUntil { ShadowToast.getTextOfLatestToast() == plans.getString(R.string.invent_code_not_exist) }
        assertEquals(View.VISIBLE, plans.findViewById<View>(R.id.txtMoaref).visibility)
    }

    @Test
    fun thePaymentLinkShowsPaymentNotFound() {
        AppRobot.signUpToDashboard("tplan_user4")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("supermarket://payment?authority=A00000000000000123456"))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(AppRobot.app().packageName)
        val target = AppRobot.app().packageManager.queryIntentActivities(link, 0).single().activityInfo.name
        assertEquals(ActivityBackFromActivationPay::class.java.name, target)
        val result = Robolectric.buildActivity(ActivityBackFromActivationPay::class.java, link).setup().get()
        AppRobot.waitUntil { showing(result.lytAll, result.getString(R.string.pay_not_exist)) }
    }

    @Test
    fun thePlanComparisonTableOpensFromThePlans() {
        val plans = openPlans("tplan_user5")
        plans.findViewById<View>(R.id.viewSubscribesDifrents).performClick()
        val table = AppRobot.next(ActivityShowSubscriptionDifference::class.java).findViewById<TableLayout>(R.id.table)
        assertTrue(table.childCount > 2)
    }

    @Test
    fun theReferralProgramRefusesAWrongCardAndAWithdrawBelowTheMinimum() {
        val account = openAccount("tplan_user6")
        // A paid plan, written as the stored account answer PremiumManager reads.
        PremiumManager.getPrefs().edit().putString(SessionManager.getUserName() + "premium_status", "{\"day_end_server\":30}").commit()
        account.findViewById<View>(R.id.imgSheet).performClick()
        idle()
        AppRobot.click(dialogRoot(), account.getString(R.string.salesCooperation))
        val referral = AppRobot.next(ActivitySalesCooperation::class.java)
        val invite = referral.findViewById<TextView>(R.id.inventCode)
        AppRobot.waitUntil { invite.text.isNotEmpty() }

        referral.findViewById<View>(R.id.detailsButton).performClick()
        idle()
        AppRobot.click(dialogRoot(), referral.getString(R.string.employees_list_bottom_sheet_placeholder))
        val cardDialog = ShadowDialog.getLatestDialog()
        cardDialog.findViewById<MyEditText>(R.id.cardDesc).editText.setText("6037 9911")
        cardDialog.findViewById<MyEditText>(R.id.bankNameDesc).editText.setText("Ali Rezaei")
        cardDialog.findViewById<View>(R.id.btnSubmitProfile).performClick()
        idle()
        assertTrue(showing(dialogRoot(), "لطفا شماره کارت را وارد کنید"))

        referral.findViewById<View>(R.id.btn_action).performClick()
        idle()
        assertTrue(showing(dialogRoot(), "حداقل مبلغ برداشتی"))
    }

    @Test
    fun aFreePlanLimitLeadsToThePlans() {
        val dashboard = AppRobot.signUpToDashboard("tplan_user7")
        dashboard.lytPersons.performClick()
        val list = AppRobot.next(ActivityListPerson::class.java)
        for (i in 1..5) DB.insert("person", arrayListOf(KeyValue("name", "Customer $i")), true)
        list.findViewById<View>(R.id.addButton).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_yes_button).performClick()
        val plans = AppRobot.next(ActivityActivationNew::class.java)
        AppRobot.waitUntil { plans.lytPlans.childCount > 0 }
    }
}
