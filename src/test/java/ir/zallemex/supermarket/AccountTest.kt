/*
 * Before each test the backend replacement is started, and after it the app's static caches are
 * dropped. The test signs up a new user through AppRobot, opens the account screen by tapping the
 * dashboard's user image, and waits for the user name to appear there.
 */
package ir.zallemex.supermarket

import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tools.activity.login.ActivityViewAccount

/** The account screen reads the account back from the server replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class AccountTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    private fun openAccount(userName: String): ActivityViewAccount {
        val dashboard = AppRobot.signUpToDashboard(userName)
        dashboard.onClick(dashboard.findViewById(R.id.imgUser))
        val account = AppRobot.next(ActivityViewAccount::class.java)
        AppRobot.waitUntil { AppRobot.findByText(account.window.decorView, userName) != null }
        return account
    }

    @Test
    fun accountScreenShowsTheAccountReadFromTheServer() {
        val account = openAccount("account_user1")
        // The sign-up typed "Shop of " plus the user name into the name field, so this text
        // appears only if the server returned it.
        AppRobot.waitUntil { AppRobot.findByText(account.window.decorView, "Shop of account_user1") != null }
        org.junit.Assert.assertNull("the bottom bar shows no \"null\"", AppRobot.findByText(account.window.decorView, "null"))
    }
}
