/*
 * Shows the fiscal-period rows from the year table and lets the user switch the selected period or
 * open the screen that creates a new one. load() rebuilds the whole page from the database each
 * time it runs. It builds a section for the row matching SupermarketApp.year, a section of
 * tappable rows for every other non-removed period, and then the action buttons. onResume and
 * swipe-to-refresh both call load(), so the page reflects the table whenever it comes back into
 * view.
 */
package tools.DB.year

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.AppUtils
import tools.Extensions
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.DB.DbTableHelper
import tools.activity.ActivityRoot
import tools.custom_views.CollapsibleLayout
import tools.custom_views.MyBtn
import tools.custom_views.TitleDescRow
import tools.custom_views.ViewFactory

class ActivityYear : ActivityRoot() {
    /**
     * Assigned in onCreate before any load() call, which onResume guarantees by running after
     * onCreate; load() empties and refills it.
     */
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_all_linear)
        lytAll = findViewById(R.id.lytAll)
        setPageTitle("دوره مالی")
        swipeRefresh.setOnRefreshListener {
            load()
            // The refreshing indicator is cleared as soon as load() returns, because load() builds
            // everything synchronously.
            swipeRefresh.setRefreshing(false)
        }
    }

    fun load() {
        // Needed because load() runs on every resume and refresh; without it each call would
        // append a duplicate set of sections.
        lytAll.removeAllViews()
        // These defaults stay in place when no non-removed row matches the selected year, so the
        // section then shows empty texts and the id 0.
        var currentId: Long = 0
        var currentName = ""
        var currentDateTime = ""
        var currentInfo = ""
        // Only the first matching row is read, even if several rows share the selected year_id.
        SupermarketApp.database.rawQuery("SELECT * FROM year WHERE remove = 0 and year_id = ${SupermarketApp.year}", null).apply {
            if (moveToFirst()) {
                currentId = Extensions.getLongColumn(this, "year_id")
                currentName = Extensions.getStringColumn(this, "name")
                currentInfo = Extensions.getStringColumn(this, YearTable.info)
                currentDateTime = Extensions.getStringColumn(this, YearTable.dateTime)
            }
        }.close()
        CollapsibleLayout(
            self,
            lytAll,
            title = "دوره مالی فعلی",
        ).apply {
            TitleDescRow(this@ActivityYear, lytBody, "عنوان", currentName)
            TitleDescRow(this@ActivityYear, lytBody, "زمان ایجاد", currentDateTime)
            TitleDescRow(this@ActivityYear, lytBody, "اطلاعات بیشتر", currentInfo)
            TitleDescRow(this@ActivityYear, lytBody, "شناسه", currentId.toString())
            ViewFactory.addSeparator(this@ActivityYear, lytBody)
        }
        CollapsibleLayout(
            self,
            lytAll,
            title = "سایر سوابق فعلی",
        ).apply {
            // Read once so that every row in this pass is compared against the same selection.
            val selectedYear = SupermarketApp.year
            SupermarketApp.database.rawQuery("SELECT * FROM year WHERE remove = 0", null).apply {
                // The cursor starts before the first row, so moveToNext visits every row,
                // including the first.
                while (moveToNext()) {
                    if (Extensions.getIntColumn(this, "year_id") != selectedYear) {
                        val id = Extensions.getIntColumn(this, "year_id")
                        val yearText = Extensions.getStringColumn(this, "name")

                        TitleDescRow(this@ActivityYear, lytBody, "عنوان", Extensions.getStringColumn(this, "name")) {
                            PopUps.showDefaultPopUp(
                                activity = this@ActivityYear,
                                title = "تغییر به دوره مالی $yearText",
                                desc = "از این قسمت میتوانید به دوره مالی قبلی وارد شده و معاملات ثبت شده را مشاهده کنید. دقت داشته باشید اگر تغییراتی در معاملات دوره قبلی صورت دهید در دوره مالی فعلی هیچ تاثیری نخواهد داشت.",
                                yesText = "تغییر به دوره مالی",
                                onYes = {
                                    val wait = AppUtils.createLoadingDialog(this@ActivityYear, false)
                                    MyAsynTaskNew2({
                                        // The selection is saved before DbTableHelper.reload()
                                        // runs; the page itself is not rebuilt here, so the list
                                        // changes only on the next refresh or resume.
                                        SupermarketApp.saveSelectedYear(id)
                                        DbTableHelper.reload()
                                    }, {
                                        // The loading dialog is dismissed only in this completion
                                        // step, after both calls have finished.
                                        AppUtils.dismissSafely(wait)
                                        PopUps.showDefaultPopUp(
                                            activity = this@ActivityYear,
                                            title = "تغییر به دوره مالی",
                                            desc = "عملیات با موفقیت به پایان رسید."
                                        )
                                    }).start()
                                }
                            )
                        }
                    }
                }
            }.close()
            // Covers an empty table and the case where the only row is the selected one; e.g. with
            // rows 0 and 3 and 3 selected, row 0 is listed, while with only 3 the placeholder
            // appears.
            if (lytBody.childCount == 0) lytBody.addView(
                ViewFactory.createTextView(
                    this@ActivityYear,
                    null,
                    text = "موردی یافت نشد.",
                    gravity = Gravity.CENTER,
                )
            )
        }
        MyBtn(
            this,
            lytAll,
            title = "بستن دوره مالی فعلی و ایجاد دوره جدید",
        ) {
            // A new year may only be created while the newest year is selected
            if(YearTable.getCurrentYearId() == SupermarketApp.year){
                // Example: if the newest row by id has year_id 5 while period 0 is selected, the
                // error popup shows instead of opening the add screen.
                startActivity(Intent(this, ActivityAddYear::class.java))
            }else{
                PopUps.showDefaultPopUp(
                    activity = this,
                    title = "خطا",
                    desc = "ابتدا دوره مالی فعلی را به آخرین دوره تغییر دهید، سپس اقدام کنید."
                )
            }
        }
        ViewFactory.createTextView(
            this,
            lytAll,
            text = "\n\nقبل از هر اقدامی، ابتدا بخش راهنما را مطالعه کنید.",
            gravity = Gravity.CENTER,
        )
        MyBtn(
            this,
            lytAll,
            title = "راهنما",
        ) {
            AppUtils.openViewIntent(this, "https://app.example/akademi/fiscal_year")
        }
        // Applied after every rebuild so the freshly created views also get the app font.
        AppUtils.applyFont(window.decorView as ViewGroup)
    }

    override fun onResume() {
        super.onResume()
        // This is also the first load after onCreate, and it refreshes the page after returning
        // from the add screen.
        load()
    }
}
