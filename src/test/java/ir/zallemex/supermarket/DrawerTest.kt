/*
 * Checks the dashboard drawer's theme entry and its two share entries. Each test runs as a freshly
 * signed-up user between AppRobot.server() and AppRobot.reset().
 */
package ir.zallemex.supermarket

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The drawer's theme switch and its share entries. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class DrawerTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    /**
     * Clicks the view, then drains the main looper so whatever the click posted has run before the
     * next step.
     */
    private fun tap(activity: android.app.Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theThemeSwitchGoesLightThenDark() {
        // AppCompatDelegate's default night mode is process-wide. It is saved here and restored in
        // finally so this test's changes do not leak into later tests.
        val nightMode = AppCompatDelegate.getDefaultNightMode()
        try {
            val counter = AppRobot.signUpToDashboard("tdrawer_theme")
            tap(counter, R.id.txtBack)
            val txtChangeTheme = counter.findViewById<TextView>(R.id.txtChangeTheme)
            // Before any tap, the entry shows the system-theme description.
            assertEquals(counter.getString(R.string.system_theme_desc), txtChangeTheme.text.toString())
            tap(counter, R.id.txtChangeTheme)
            // The preference is read with a default of 2. The first tap must store 0 with
            // MODE_NIGHT_NO, and the second must store 1 with MODE_NIGHT_YES.
            assertEquals(0, SupermarketApp.preferences.getInt("app_theme", 2))
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
            // The label changes after the preference does, so it is polled rather than asserted at
            // once.
            AppRobot.waitUntil { txtChangeTheme.text.toString() == counter.getString(R.string.light_theme) }
            tap(counter, R.id.txtChangeTheme)
            assertEquals(1, SupermarketApp.preferences.getInt("app_theme", 2))
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            AppRobot.waitUntil { txtChangeTheme.text.toString() == counter.getString(R.string.dark_theme) }
        } finally {
            AppCompatDelegate.setDefaultNightMode(nightMode)
        }
    }

    @Test
    fun theShareEntrySharesTheAppText() {
        val counter = AppRobot.signUpToDashboard("tdrawer_share")
        tap(counter, R.id.txtBack)
        tap(counter, R.id.actionShare)
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, counter.getString(R.string.share_app_button))
        // The share must start a chooser that wraps an intent whose EXTRA_TEXT is the app's share
        // text.
        val chooser = shadowOf(AppRobot.app()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(counter.getString(R.string.share_app_text), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun theListShareEntryOpensTheSalesList() {
        val counter = AppRobot.signUpToDashboard("tdrawer_lists")
        tap(counter, R.id.txtBack)
        tap(counter, R.id.actionListShare)
        AppRobot.click(ShadowDialog.getLatestDialog().window!!.decorView, counter.getString(R.string.list_of_sales))
        val lists = AppRobot.next(ActivityLists::class.java)
        // The sales entry must open ActivityLists with table_name set to its sell type.
        assertEquals(ActivityLists.getSellType(), lists.intent.getStringExtra("table_name"))
    }
}
