/*
 * Shows a page for a possibly corrupt database with two buttons. The first deletes the local
 * database directory, resets sync, asks the user to restart the app and closes this screen. The
 * second opens the contact-us popup.
 */
package tools.activity

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.io.File
import tools.AppUtils
import tools.PopUps
import tools.custom_views.MyBtn
import tools.custom_views.ViewFactory

/**
 * Tells the user that the database may be corrupt and lets them delete it
 * or contact support.
 */
class ActivityIncorrectDB : ActivityRoot() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.a_category)
    setPageTitle(getString(R.string.dbMayBeCorrupt))
    val lytAll = findViewById<LinearLayout>(R.id.lytAll)
    lytAll.gravity = Gravity.CENTER
    // Pull-to-refresh is disabled because this page has nothing to reload.
    swipeRefresh.isEnabled = false
    bottomView.hide()

    ViewFactory.createTextView(self, lytAll, getString(R.string.useRedownloadToSolveThisProblem), gravity = Gravity.CENTER)
      .setTextSize(AppUtils.getDimensionDp(R.dimen.textSizeNormal))
    MyBtn(self, lytAll, text = getString(R.string.reDownload)) {
      // The database files are deleted before the sync reset, so the next sync starts with no
      // local data.
      SupermarketApp.deleteRecursively(File(SupermarketApp.dbDirectory))
      SupermarketApp.sync.reset()
      AppUtils.showToastOnUiThread(this, getString(R.string.restartApp), Toast.LENGTH_LONG)
      finish()
    }
    MyBtn(self, lytAll, text = getString(R.string.contactUs)) {
      PopUps.openContactUs(this)
    }
  }

}
