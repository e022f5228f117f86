package ir.zallemex.supermarket

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tools.activity.onlineshop.ActivityOnlineShop

/** The online-shop settings (issue 15). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class MarketTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    private fun dialogShows(text: String): Boolean {
        val dialog = ShadowDialog.getLatestDialog() ?: return false
        return dialog.isShowing && AppRobot.findByText(dialog.window!!.decorView, text) != null
    }

    @Test
    fun onlineShopSettingsRoundTripThroughTheServerAndAShortShopIdIsRefused() {
        AppRobot.signUpToDashboard("market_user2")
        // Nothing in the program starts the online-shop settings (see the report), so they are opened directly.
        val shop = Robolectric.buildActivity(ActivityOnlineShop::class.java).setup().get()
        AppRobot.waitUntil { shop.lytAll.visibility == View.VISIBLE }

        shop.edtName.setText("Corner market")
        shop.edtID.setText("abc")
        shop.submitSettings()
        AppRobot.waitUntil { dialogShows("شناسه فروشگاه حداقل باید ۵ کاراکتر باشد.") }

        shop.edtID.setText("market_shop2")
        shop.submitSettings()
        AppRobot.waitUntil { dialogShows("اطلاعات با موفقیت ثبت شد.") }

        val again = Robolectric.buildActivity(ActivityOnlineShop::class.java).setup().get()
        AppRobot.waitUntil { again.edtID.string == "market_shop2" }
        assertEquals("Corner market", again.edtName.string)
    }
}
