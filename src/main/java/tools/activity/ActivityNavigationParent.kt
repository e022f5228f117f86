/*
 * Base activity for the app's main section screens. It sets up a shared navigation drawer and
 * inflates a section-specific body into a ViewStub, choosing the layout from the subclass type. It
 * also routes drawer, account and bottom-section clicks. onCreate builds and wires the views.
 * onResume refreshes the logged-in user's header and premium label, or sends the user to
 * ActivityMustLogin. onBackPressed runs a staged exit through the like prompt, a one-time backup
 * prompt and a double-press check. Subclasses are told apart by is-checks, which pick the body
 * layout, the highlighted section and the action label.
 */
package tools.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.product.ActivityListProduct
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import java.io.File
import tools.AnimationHelper
import tools.AppUtils
import tools.Extensions
import tools.PopUps
import tools.VersionChanges
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.activity.login.ActivityViewAccount
import tools.activity.login.SessionManager
import tools.custom_views.DotTextView
import tools.custom_views.MyBtn
import tools.custom_views.MyImageView

/**
 * Implements View.OnClickListener itself, so views registered with setOnClickListener(this) in
 * onCreate are dispatched by id in onClick; ids not listed there do nothing.
 */
abstract class ActivityNavigationParent : ActivityRoot(), View.OnClickListener {
    lateinit var drawerLayout: DrawerLayout
    /**
     * Set by the second drawer listener in onCreate: true only while the drawer is settling and
     * the START drawer is not open, false in every other state.
     */
    var drawerDragging: Boolean = false

    /**
     * Filled from the default display's metrics, in pixels, near the end of onCreate; they stay 0
     * until then. They are open so subclasses can override them.
     */
    open var screenWidth: Int = 0
    open var screenHeight: Int = 0
    /**
     * Placeholder in activity_navigation_parent whose layout is chosen by subclass type before it
     * is inflated in onCreate.
     */
    lateinit var stub: ViewStub

    /**
     * Wall-clock times used only to log how long the screen took from the start of onCreate to a
     * window focus change.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var focusReceived = false

    lateinit var txtBack: DotTextView
    lateinit var txtShopName: TextView
    lateinit var txtExand: TextView
    lateinit var imgUser: MyImageView

    lateinit var lytPishkhan: LinearLayout
    lateinit var lytPersons: LinearLayout
    lateinit var lytInventory: LinearLayout
    lateinit var lytFinancial: LinearLayout
    lateinit var lytReport: LinearLayout
    lateinit var txtFab: TextView
    /**
     * Lateinit, but assigned only when the subclass is neither ActivityReportRoot nor
     * ActivityCounter; reading it in those two subclasses throws
     * UninitializedPropertyAccessException.
     */
    lateinit var txtScynDesc: TextSwitcher
    /**
     * Assigned under the same condition as txtScynDesc, so it stays null for ActivityReportRoot
     * and ActivityCounter; only this class can set it.
     */
    var lytShowOtherAccounts: LinearLayout? = null
        private set

    /**
     * Time of the last back press that did not exit; 0 means none yet, which the exit check treats
     * as no earlier press.
     */
    private var lastBackTime: Long = 0
    /**
     * Kept per activity instance, so the backup prompt shows once per screen instance before exit
     * can proceed.
     */
    private var exitHintShown = false

    open override fun onBackPressed() {
        // An open right-hand drawer absorbs the back press, and nothing else in this method runs.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT)
            return
        }

        //قبل خروج لایک و اشتراک گذاری اپ
        if (!SupermarketApp.preferences.getBoolean("getUserLike" + SupermarketApp.getUserId(), false)) {
            PopUps.showLikeAppPopUp(this)
            return
        }

        //قبل خروج پشتیبان گیری
        if (!exitHintShown) {
            // Only the first press that gets this far shows the backup prompt. With local premium
            // that press ends here; otherwise it falls through to the double-press check, so the
            // prompt and the toast show together.
            PopUps.showBackupPopUp(this)
            exitHintShown = true
            if (PremiumManager.isPremiumLocal) return
        }

        // Exits only when a second press comes within 1000 ms of the recorded one. If 5000 was
        // recorded, a press at 5800 passes 6000 > 5800 and exits, while a press at 6200 just
        // records 6200 and shows the toast again. finishAffinity also finishes the activities
        // below this one in the task that share its affinity.
        if (lastBackTime > 0 && lastBackTime + 1000 > System.currentTimeMillis()) {
            super.onBackPressed()
            finishAffinity()
        } else {
            lastBackTime = System.currentTimeMillis()
            AppUtils.showToastRes(this, R.string.press_back_again)
        }
    }

    open override fun onClick(v: View) {
        when (v.id) {
            // Account header: logged-in users open ActivityViewAccount only while a network is
            // connected; users who are not logged in get the login/sign-up dialog.
            R.id.imgUser, R.id.lytUser -> if (SessionManager.isLoggedIn) {
                if (!AppUtils.isNetworkConnected()) {
                    AppUtils.showMessage(this, getString(R.string.action_cant_perform_offline))
                    return
                }
                startActivity(Intent(this, ActivityViewAccount::class.java))
            } else {
                PopUps.showLogInOrSignInDialog(this)
            }

            // The settings label toggles the right-hand drawer.
            R.id.txtBack -> if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.closeDrawer(Gravity.RIGHT)
            } else {
                drawerLayout.openDrawer(Gravity.RIGHT)
            }

            R.id.actionSetting -> startActivity(Intent(this, ActivitySetting::class.java))
            R.id.actionPremium -> {
                // Guest sessions get a login-required popup instead of the activation screen.
                if (SessionManager.isQuest) {
                    PopUps.showLoginRequiredPopUp(this)
                    return
                }
                startActivity(Intent(self, ActivityActivationNew::class.java))
            }

            R.id.actionBuy -> PopUps.openContactUs(this)

            R.id.actionShare -> PopUps.shareAppPopUp(this)

            R.id.actionMessageCenter -> PopUps.messageCenter(this)

            R.id.actionVideoHelp -> startActivity(Intent(this, ActivityHelpVideo::class.java))

            R.id.actionListShare -> PopUps.list_popup(this)

            R.id.txtChangeTheme -> {
                val txtChangeTheme = findViewById<TextView>(R.id.txtChangeTheme)
                // cycles the saved theme: light (0) -> dark (1), anything else -> light
                if (SupermarketApp.preferences.getInt("app_theme", 2) == 0) {
                    // The new night mode is applied through AppCompatDelegate at once and the
                    // value is saved, so the next onCreate shows the matching label. Starting from
                    // the unsaved default 2, the first tap lands on light (0).
                    SupermarketApp.preferences.edit().putInt("app_theme", 1).apply()
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    AnimationHelper.changeTextWithAnimation(txtChangeTheme, getString(R.string.dark_theme))
                } else {
                    SupermarketApp.preferences.edit().putInt("app_theme", 0).apply()
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    AnimationHelper.changeTextWithAnimation(txtChangeTheme, getString(R.string.light_theme))
                }
            }

            R.id.txtVersion -> VersionChanges.versionChanges(this)
            R.id.txtRegisterItem -> AppUtils.fetchAndShowResult(this)
        }
    }

    @SuppressLint("SetTextI18n")
    open override fun onCreate(savedInstanceState: Bundle?) {
        // The opening transition is disabled and startTime is taken before super.onCreate, so the
        // logged load time covers the whole setup.
        overridePendingTransition(0, 0)
        startTime = System.currentTimeMillis()
        super.onCreate(savedInstanceState)
        autoLoad = false
        setContentView(R.layout.activity_navigation_parent)
        stub = findViewById(R.id.parent_stub)
        drawerLayout = findViewById(R.id.drawer_layout)

        // Picks the body layout by subclass type: activity_report_layout for ActivityReportRoot,
        // activity_counter for ActivityCounter, activity_products for every other subclass.
        // layoutResource must be set before inflate, and a ViewStub can be inflated only once.
        if (this is ActivityReportRoot) stub.layoutResource = R.layout.activity_report_layout
        else stub.layoutResource = if (this is ActivityCounter) R.layout.activity_counter
        else R.layout.activity_products
        stub.inflate()

        // These lookups come after stub.inflate because views from the inflated body exist in the
        // hierarchy only from then on.
        lytPishkhan = findViewById(R.id.lytPishkhan)
        lytPersons = findViewById(R.id.lytPersons)
        lytInventory = findViewById(R.id.lytInventory)
        lytFinancial = findViewById(R.id.lytFinancial)
        lytReport = findViewById(R.id.lytReport)
        txtFab = findViewById(R.id.txtAddText)
        txtBack = findViewById(R.id.txtBack)
        txtBack.setText(getString(R.string.settings))
        txtShopName = findViewById(R.id.txtShopName)
        txtExand = findViewById(R.id.txtExand)

        val txtChangeTheme = findViewById<TextView>(R.id.txtChangeTheme)
        // 2 is the default when nothing is saved and shows the system-theme label; any other value
        // leaves the label as laid out.
        val appTheme = SupermarketApp.preferences.getInt("app_theme", 2)
        when (appTheme) {
            0 -> txtChangeTheme.setText(getString(R.string.light_theme))
            1 -> txtChangeTheme.setText(getString(R.string.dark_theme))
            2 -> txtChangeTheme.setText(getString(R.string.system_theme_desc))
        }

        // Only the products-style body is searched for the other-accounts row and the sync
        // description.
        val hasProductList = this !is ActivityReportRoot && this !is ActivityCounter
        if (hasProductList) {
            lytShowOtherAccounts = findViewById(R.id.lytShowOtherAccounts)
            txtScynDesc = findViewById(R.id.txtSyncDesc)
            txtScynDesc.setInAnimation(this, R.anim.fade_in)
        }

        txtBack.setOnClickListener(this)
        findViewById<View>(R.id.lytUser).setOnClickListener(this)
        findViewById<View>(R.id.imgUser).setOnClickListener(this)
        findViewById<View>(R.id.actionSetting).setOnClickListener(this)
        findViewById<View>(R.id.actionPremium).setOnClickListener(this)
        findViewById<View>(R.id.actionBuy).setOnClickListener(this)
        findViewById<View>(R.id.actionExit).setOnClickListener(this)
        findViewById<View>(R.id.actionShare).setOnClickListener(this)
        findViewById<View>(R.id.actionVideoHelp).setOnClickListener(this)
        findViewById<View>(R.id.actionListShare).setOnClickListener(this)
        findViewById<View>(R.id.txtChangeTheme).setOnClickListener(this)
        findViewById<View>(R.id.actionMessageCenter).setOnClickListener(this)
        findViewById<View>(R.id.txtRegisterItem).setOnClickListener(this)

        imgUser = findViewById(R.id.imgUser)
        imgUser.setLabel(R.string.store, AppUtils.getDimensionDp(R.dimen.user_image_size))

        // A non-empty saved-account list with no logged-in session triggers SessionManager.logout
        // for this activity.
        if (SessionManager.accounts.size > 0 && !SessionManager.isLoggedIn) {
            SessionManager.logout(this)
        }

        // Whether lytAccounts is GONE or VISIBLE decides whether a click on txtExand builds the
        // list or clears it.
        val lytOtherAccounts = findViewById<LinearLayout>(R.id.lytAccounts)
        txtExand.setOnClickListener { v ->
            if (lytOtherAccounts.visibility == View.GONE) {
                AnimationHelper.rotate(txtExand, 0f, 180f)
                lytOtherAccounts.removeAllViews()
                val currentUser = SessionManager.userName
                for (savedAccount in SessionManager.accounts) {
                    if (savedAccount.userName == currentUser) continue
                    val accountView: View = layoutInflater.inflate(R.layout.my_list_view_user, null)
                    val imgAccount = accountView.findViewById<MyImageView>(R.id.imgAccount)
                    val txtUserName = accountView.findViewById<TextView>(R.id.txtUserName)
                    // A row shows the username alone when the shop name is null; otherwise it
                    // shows the formatted shop name and the username on two lines, joined by an
                    // HTML line break.
                    if (savedAccount.shopName == null) txtUserName.setText(Html.fromHtml(savedAccount.userName))
                    else txtUserName.setText(Html.fromHtml(Extensions.formatShopName(savedAccount.shopName).toString() + "<br>" + savedAccount.userName))
                    imgAccount.setLabel(R.string.store, AppUtils.getDimensionDp(R.dimen.user_image_size_small))
                    SessionManager.loadProfileImage(this, imgAccount.img, false, savedAccount.userName)
                    accountView.setOnClickListener { v1 ->
                        if (SupermarketApp.sync.isRunning()) {
                            PopUps.showDefaultPopUp(self, getString(R.string.user_sync), getString(R.string.cant_change_account_while_sync))
                            return@setOnClickListener
                        }
                        // The saved credentials, token and marketer flag replace the session.
                        // Cached premium status, selected year, database and currency are then
                        // reset so recreate rebuilds the screen for the new account. Marketer
                        // accounts also have their marketer permissions reset.
                        SessionManager.setUserName("" + savedAccount.userName)
                        SessionManager.setPassword("" + savedAccount.pass)
                        SessionManager.setShopCode("" + savedAccount.shopCode)
                        SessionManager.setToken("" + savedAccount.token)
                        SessionManager.setLogAsMarketer(savedAccount.isMarketer)
                        PremiumManager.clearPremiumStatus()
                        SupermarketApp.clearSelectedYear()
                        if (savedAccount.isMarketer) MarketerPermissions.resetPermissions()
                        SupermarketApp.setDatabase(null)
                        SupermarketApp.setCurrency(null)
                        recreate()
                        // The new user's directory under usersDirectory is created if missing,
                        // then the list is hidden and the account screen opens.
                        val file = File(SupermarketApp.usersDirectory + SessionManager.userName)
                        if (!file.exists()) SupermarketApp.createUserDirectory(SessionManager.userName)
                        lytOtherAccounts.visibility = View.GONE
                        startActivity(Intent(self, ActivityViewAccount::class.java))
                    }
                    lytOtherAccounts.addView(accountView)
                }
                // The add-account button is added after all rows, so it always sits last; tapping
                // it hides the list and opens the login/sign-up dialog.
                MyBtn(this, lytOtherAccounts, MyBtn.defaultType(), getString(R.string.add_new_account), click = {
                    lytOtherAccounts.visibility = View.GONE
                    PopUps.showLogInOrSignInDialog(this)
                }, custom_bg_color = this.getColorCompat(R.color.fab_background))
                AppUtils.setupViewGroup(lytOtherAccounts)
                lytOtherAccounts.visibility = View.VISIBLE
            } else {
                // Collapsing turns the arrow back and empties the list, so the next expand
                // rebuilds it.
                AnimationHelper.rotate(txtExand, 180f, 0f)
                lytOtherAccounts.removeAllViews()
                lytOtherAccounts.visibility = View.GONE
            }
        }

        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        screenWidth = metrics.widthPixels
        screenHeight = metrics.heightPixels
        // NavDrawerListener hides the accounts list whenever the drawer closes, so the next expand
        // click finds it GONE and rebuilds it.
        drawerLayout.addDrawerListener(NavDrawerListener())
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                drawerDragging = newState == DrawerLayout.STATE_SETTLING && !drawerLayout.isDrawerOpen(GravityCompat.START)
            }
        })

        // Bottom section buttons; each open helper does nothing when this activity already is that
        // section, so tapping the current section starts nothing.
        lytPishkhan.setOnClickListener { openCounter(this, it) }
        lytPersons.setOnClickListener { openPersons(this, it) }
        lytInventory.setOnClickListener { openProducts(this, it) }
        lytFinancial.setOnClickListener { openFinancial(this, it) }
        lytReport.setOnClickListener { openReports(this, it) }

        findViewById<View>(R.id.lytUser).setOnClickListener(this)
        findViewById<View>(R.id.txtVersion).setOnClickListener(this)
        findViewById<TextView>(R.id.txtVersion).setText(getString(R.string.version) + " : " + SupermarketApp.appVersionName + " ")

        // The titlebar is optional per body layout, hence the null check before setting its
        // elevation.
        if (findViewById<View?>(R.id.titlebar) != null) {
            ViewCompat.setElevation(findViewById(R.id.titlebar), 6f)
        }

        val lytSyncCount = findViewById<View>(R.id.lytSyncCount)
        val syncAn = AnimationUtils.loadAnimation(self, R.anim.new_message_anim)
        // lytSyncCount is expected in every body layout; the !! throws if it is missing.
        lytSyncCount!!.startAnimation(syncAn)

        // Runs last because it tints views and sets txtFab text, and those views are assigned by
        // the lookups above.
        highlightCurrentSection()
    }

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the header and premium label show the current session each time
        // the screen returns.
        val txtPremiumStatus = findViewById<TextView>(R.id.txtPremiumStatus)
        if (SessionManager.isLoggedIn) {
            txtShopName.text = (Html.fromHtml(SessionManager.shopName + "<br>" + SessionManager.userName))
            txtExand.visibility = View.VISIBLE
            // A placeholder drawable is shown first, then the profile image is loaded on a new
            // thread through refreshUserImage.
            imgUser.img.setImageResource(R.drawable.ic_pic_background)
            Thread(Runnable { refreshUserImage(this) }).start()

            // Marketer sessions take precedence over the premium checks. Server premium and
            // local-only premium show the same text, told apart by the positiveButton or
            // undoButton color. With no premium the label is hidden.
            if (SessionManager.isLogAsMarketer) {
                txtPremiumStatus.setText(getText(R.string.status_as_marketer))
                txtPremiumStatus.setTextColor(getColorCompat(R.color.primary))
                txtPremiumStatus.visibility = View.VISIBLE
            } else {
                if (PremiumManager.isPremiumServer) {
                    txtPremiumStatus.setText(getText(R.string.permenant_premium_version))
                    txtPremiumStatus.setTextColor(getColorCompat(R.color.positiveButton))
                    txtPremiumStatus.visibility = View.VISIBLE
                } else if (PremiumManager.isPremiumLocal) {
                    txtPremiumStatus.setText(getText(R.string.permenant_premium_version))
                    txtPremiumStatus.setTextColor(getColorCompat(R.color.undoButton))
                    txtPremiumStatus.visibility = View.VISIBLE
                } else {
                    txtPremiumStatus.visibility = View.GONE
                }
            }
        } else {
            // Without a login, ActivityMustLogin opens and this screen closes, along with the
            // activities below it in the task that share its affinity.
            startActivity(Intent(self, ActivityMustLogin::class.java))
            finishAffinity()
            finish()
        }

        val decorView = window.decorView
        AppUtils.setupViewGroup(decorView as ViewGroup)
    }

    open override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Logs the time since onCreate began on every focus change, gained or lost; startTime is
        // not reset, so later entries grow with time on screen.
        endTime = System.currentTimeMillis()
        Log.i("weffwefwefwef", "load time = " + (endTime - startTime)) // Log load time
        focusReceived = true
    }

    /**
     * Only onDrawerClosed acts; the other callbacks are empty. It reaches lytAccounts through the
     * drawer view, so that id must sit inside the drawer.
     */
    class NavDrawerListener : DrawerLayout.DrawerListener {
        override fun onDrawerStateChanged(newState: Int) {}
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        override fun onDrawerClosed(drawerView: View) {
            drawerView.findViewById<View>(R.id.lytAccounts).visibility = View.GONE
        }

        override fun onDrawerOpened(drawerView: View) {}
    }

    /**
     * Called at the end of onCreate. It animates the optional txtTitle, tints the labels of the
     * current section's button, and sets txtFab to the section's manage label for persons,
     * products and financial. Counter and report screens leave txtFab unchanged.
     */
    fun highlightCurrentSection() {
        if (findViewById<View?>(R.id.txtTitle) != null) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.fly_anim)
            findViewById<View>(R.id.txtTitle).startAnimation(animation)
        }
        if (this is ActivityCounter) tintChildTexts(this, lytPishkhan)
        else if (this is ActivityListPerson) {
            txtFab.setText(getText(R.string.manage_persons))
            tintChildTexts(this, lytPersons)
        } else if (this is ActivityListProduct) {
            txtFab.setText(getText(R.string.manage_inventory))
            tintChildTexts(this, lytInventory)
        } else if (this is ActivityFinancial) {
            tintChildTexts(this, lytFinancial)
            txtFab.setText(getText(R.string.manage_financial))
        } else if (this is ActivityReportRoot) {
            tintChildTexts(this, lytReport)
        }
    }

    companion object {
        /**
         * Like each open helper, it starts the target section only when the caller is not already
         * that section, with overridePendingTransition(0, 0) so the switch is not animated.
         */
        private fun openPersons(themedContext: ActivityNavigationParent, v: View) {
            if (themedContext !is ActivityListPerson) {
                themedContext.overridePendingTransition(0, 0)
                themedContext.startActivity(Intent(themedContext, ActivityListPerson::class.java))
            }
        }

        /**
         * Runs on the thread started in onResume and loads the current user's profile image into
         * the header image view.
         */
        private fun refreshUserImage(themedContext: ActivityNavigationParent) {
            SessionManager.loadProfileImage(themedContext, themedContext.imgUser.img, false)
        }

        private fun openFinancial(themedContext: ActivityNavigationParent, v: View) {
            if (themedContext !is ActivityFinancial) {
                themedContext.startActivity(Intent(themedContext, ActivityFinancial::class.java))
                themedContext.overridePendingTransition(0, 0)
            }
        }

        private fun openReports(themedContext: ActivityNavigationParent, v: View) {
            if (themedContext !is ActivityReportRoot) {
                themedContext.startActivity(Intent(themedContext, ActivityReportRoot::class.java))
                themedContext.overridePendingTransition(0, 0)
            }
        }

        private fun openCounter(themedContext: ActivityNavigationParent, v: View) {
            if (themedContext !is ActivityCounter) {
                themedContext.overridePendingTransition(0, 0)
                themedContext.startActivity(Intent(themedContext, ActivityCounter::class.java))
            }
        }

        private fun openProducts(themedContext: ActivityNavigationParent, v: View) {
            if (themedContext !is ActivityListProduct) {
                themedContext.startActivity(Intent(themedContext, ActivityListProduct::class.java))
                themedContext.overridePendingTransition(0, 0)
            }
        }

        /**
         * Colors only the direct TextView children of parent with positiveButton; nested TextViews
         * and other views are left as they are, and an empty layout is a no-op.
         */
        private fun tintChildTexts(themedContext: ActivityNavigationParent, parent: LinearLayout) {
            val color = themedContext.resources.getColor(R.color.positiveButton)
            var i = 0
            val n = parent.childCount
            while (i < n) {
                val view = parent.getChildAt(i)
                if (view is TextView) {
                    view.setTextColor(color)
                }
                i++
            }
        }
    }
}
