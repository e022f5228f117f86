package ir.zallemex.supermarket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.view.View
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tools.activity.ActivityCounter
import tools.activity.ActivityMustLogin
import tools.activity.intro.AppIntroViewPager
import tools.activity.login.ActivityLogIn
import tools.activity.login.ActivitySignUp
import tools.activity.login.SessionManager

/** The program's start: launcher, intro, login screen, sign up, log in, dashboard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class StartTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    @Test
    fun firstStartShowsTheIntroOnceThenTheLoginScreen() {
        AppRobot.launch()
        AppRobot.next(AppIntroViewPager::class.java)
        AppRobot.launch()
        AppRobot.next(ActivityMustLogin::class.java)
    }

    @Test
    fun signUpLandsOnTheDashboardAndAWrongPasswordIsRefused() {
        AppRobot.launch()
        AppRobot.next(AppIntroViewPager::class.java)
        AppRobot.launch()
        val mustLogin = AppRobot.next(ActivityMustLogin::class.java)

        AppRobot.click(mustLogin, mustLogin.getString(R.string.register))
        val signUp = AppRobot.next(ActivitySignUp::class.java)
        signUp.edtName.setText("Corner shop")
        signUp.edtUserName.setText("shop_owner1")
        signUp.edtPass1.setText("secret1")
        signUp.edtPass2.setText("secret2")
        signUp.submitSignUp()
        assertTrue("different passwords are refused", !signUp.isFinishing)
        signUp.edtPass2.setText("secret1")
        signUp.submitSignUp()
        AppRobot.waitUntil { signUp.isFinishing }
        assertEquals("shop_owner1", SessionManager.userName)

        AppRobot.resume(mustLogin)
        AppRobot.next(ActivityCounter::class.java)

        SessionManager.logout(mustLogin)
        AppRobot.click(mustLogin, mustLogin.getString(R.string.login))
        val logIn = AppRobot.next(ActivityLogIn::class.java)
        logIn.edtUserName.setText("shop_owner1")
        logIn.edtPassword.setText("wrong_pass")
        AppRobot.click(logIn.findViewById<View>(R.id.activity_content), logIn.getString(R.string.logIn))
        AppRobot.waitUntil { ShadowToast.getTextOfLatestToast() == logIn.getString(R.string.youEnteredUserNameOrPasswordIncorrect) }
    }
}
