/*
 * Builds the in-app changelog. getVersionHistory assembles a fixed list of release entries, newest
 * first, and versionChanges inflates a dialog, shows it, and then appends each entry to the
 * dialog's content layout. Each entry's change lines are joined into one markup string through
 * AppUtils helpers before they are rendered. The shared general-improvements line is read from
 * string resources each time the history is built, so it follows the current locale, while the
 * feature lines are fixed literals. Striping and padding run last, after every entry has been
 * added, so they act on the full set of child views.
 */
package tools

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import tools.custom_views.CaptionBar
import tools.custom_views.ViewFactory

/**
 * A singleton with no state of its own. Each call to getVersionHistory builds fresh lists, so a
 * caller may change the returned list without affecting later calls.
 */
object VersionChanges {

    /**
     * One release in the changelog. Only version_name and changes can be read from outside.
     * versionCode is private and versionChanges never reads it; the display order comes from list
     * position alone.
     */
    class VersionEntry(
        private val versionCode: Int,
        val version_name: String,
        val changes: ArrayList<String>
    )

    /**
     * Returns the entries with versionCode falling strictly from 271 down to 224, so index 0 is
     * the latest release. versionChanges renders them in this exact order, so a new release must
     * go at the top of the list to be shown first. The resource string is fetched through the
     * application context, so no activity is needed here.
     */
    fun getVersionHistory(): ArrayList<VersionEntry> {
        // Get translated string
        val str_general_improvements = SupermarketApp.getContext().getString(R.string.gen_app_optim)

        return arrayListOf(
            // --- 1.5.1 ---
            VersionEntry(
                versionCode = 271,
                version_name = "1.5.1",
                changes = arrayListOf(
                    str_general_improvements
                )
            ),

            // --- 1.4.9 ---
            VersionEntry(
                versionCode = 270,
                version_name = "1.4.9",
                changes = arrayListOf(
                    "توضیحات کالا در افزونه کاتالوگ کالا",
                    "امکان درج درباره و قوانین در آنلاین شاپ",
                    str_general_improvements
                )
            ),

            // --- 1.4.8 ---
            VersionEntry(
                versionCode = 269,
                version_name = "1.4.8",
                changes = arrayListOf(
                    "افزونه کاتالوگ کالا",
                    str_general_improvements
                )
            ),

            // --- 1.4.7 ---
            VersionEntry(
                versionCode = 268,
                version_name = "1.4.7",
                changes = arrayListOf(
                    "امکان ثبت دوره مالی",
                    str_general_improvements
                )
            ),

            // --- 1.4.5 ---
            VersionEntry(
                versionCode = 265,
                version_name = "1.4.5",
                changes = arrayListOf(
                    "امکان استفاده فایل پشتیبان اندروید در ویندوز",
                    str_general_improvements
                )
            ),

            // --- 1.4.4 ---
            VersionEntry(
                versionCode = 264,
                version_name = "1.4.4",
                changes = arrayListOf(
                    "امکان ثبت کد تخفیف در آنلاین شاپ",
                    "بارکد برای لینک فاکتور",
                    str_general_improvements
                )
            ),

            // --- 1.4.3 ---
            VersionEntry(
                versionCode = 263,
                version_name = "1.4.3",
                changes = arrayListOf(
                    "امکان ثبت مختصات برای مشتری",
                    "امکان ثبت نظر در آنلاین شاپ",
                    "بروزرسانی آنلاین شاپ",
                    str_general_improvements
                )
            ),

            // --- 1.4.1 ---
            VersionEntry(
                versionCode = 262,
                version_name = "1.4.1",
                changes = arrayListOf(
                    "بازطراحی لیست معاملات و گزارشات ورودی و خروجی کالا",
                    "خلاصه معاملات هر روز در نمودار هفتگی",
                    "افزایش کیفیت تصاویر کالاها و ...",
                    "بهبود سرعت محاسبه سود",
                    "بازطراحی صفحه نمایش کالا",
                    "مجموع چک ها به تفکیک در لیست چک\u200cها",
                    str_general_improvements
                )
            ),

            // --- 1.4.0 ---
            VersionEntry(
                versionCode = 261,
                version_name = "1.4.0",
                changes = arrayListOf(
                    "امکان درج کالای پیشرفته در آنلاین شاپ",
                    str_general_improvements
                )
            ),

            // --- 1.3.7 ---
            VersionEntry(
                versionCode = 258,
                version_name = "1.3.7",
                changes = arrayListOf(
                    "سفارش گیری از مشتری با کاتالوگ دیجیتالی",
                    "تصویر پروفایل پیش فرض برای اشخاص",
                    str_general_improvements
                )
            ),

            // --- 1.3.6 ---
            VersionEntry(
                versionCode = 256,
                version_name = "1.3.6",
                changes = arrayListOf(
                    "مجموع واریزی و برداشت به صندوق یا حساب بانکی در صفحه گزارش\u200c",
                    "فیلد ثبت چک در بخش اشخاص",
                    "نمایش تصویر اسناد در لیست امور مالی",
                    "فیلد دریافتی یا پرداختی در صفحه ثبت خرید یا فروش",
                    str_general_improvements
                )
            ),

            // --- 1.3.5 ---
            VersionEntry(
                versionCode = 255,
                version_name = "1.3.5",
                changes = arrayListOf(
                    "تخفیف درصدی برای کل فاکتور",
                    str_general_improvements
                )
            ),

            // --- 1.3.1 ---
            VersionEntry(
                versionCode = 251,
                version_name = "1.3.1",
                changes = arrayListOf(
                    "ارسال مانده حساب اشخاص بصورت گروهی در سامانه پیامکی",
                    str_general_improvements
                )
            ),

            // --- 1.3.0 ---
            VersionEntry(
                versionCode = 250,
                version_name = "1.3.0",
                changes = arrayListOf(
                    "بازبینی فایل PDF در گزارش\u200cها",
                    "پشتیبان\u200c گیری خودکار و روزانه در حافظه دستگاه (برای فعالسازی این بخش به تنظیمات برنامه مراجعه کنید.)",
                    str_general_improvements
                )
            ),

            // --- 1.2.8 ---
            VersionEntry(
                versionCode = 248,
                version_name = "1.2.8",
                changes = arrayListOf(
                    "آنلاین شاپ",
                    "اضافه شدن وزن و ابعاد برای کالا",
                    "خلاصه معاملات روز",
                    str_general_improvements
                )
            ),

            // --- 1.2.6 ---
            VersionEntry(
                versionCode = 246,
                version_name = "1.2.6",
                changes = arrayListOf(
                    "تغییر گروهی قیمت کالاها",
                    "تبدیل رقم به حروف",
                    str_general_improvements
                )
            ),

            // --- 1.2.5 ---
            VersionEntry(
                versionCode = 245,
                version_name = "1.2.5",
                changes = arrayListOf(
                    "لینک فاکتور (فقط در اشتراک طلایی)",
                    "لیست کالا براساس تاریخ انقضا",
                    str_general_improvements
                )
            ),

            // --- 1.2.3 ---
            VersionEntry(
                versionCode = 243,
                version_name = "1.2.3",
                changes = arrayListOf(
                    "اضافه شدن افزونه سامانه پیامکی",
                    "امکان تایید شماره موبایل و ورود با شماره موبایل",
                    str_general_improvements
                )
            ),

            // --- 1.2.2 ---
            VersionEntry(
                versionCode = 242,
                version_name = "1.2.2",
                changes = arrayListOf(
                    "پشتیبان گیری آنلاین از تنظیمات برنامه در اشتراک طلایی",
                    "امکان درج شرح فاکتور (این مورد با توضیحات فاکتور متفاوت هست.)",
                    str_general_improvements
                )
            ),

            // --- 1.1.5 ---
            VersionEntry(
                versionCode = 235,
                version_name = "1.1.5",
                changes = arrayListOf(
                    "افزودن صفحه پیشخوان و دسترسی سریع",
                    "بهبود بخش ثبت خرید یا فروش",
                    "تگ گذاری برای کالاها",
                    "امکان انتخاب فونت برای اپلیکیشن",
                    "پیش\u200cفاکتور برای مشتری رهگذری",
                    "پشتیبان گیری از همه حساب\u200cهای کاربری در یک فایل",
                    str_general_improvements
                )
            ),

            // --- 1.1.1 ---
            VersionEntry(
                versionCode = 231,
                version_name = "1.1.1",
                changes = arrayListOf(
                    "فیلد جستجوی سریع کالا در بخش خرید و فروش",
                    str_general_improvements
                )
            ),

            // --- 1.1.0 ---
            VersionEntry(
                versionCode = 230,
                version_name = "1.1.0",
                changes = arrayListOf(
                    "انتقال بین حساب بانکی و صندوق",
                    str_general_improvements
                )
            ),

            // --- 1.0.5 ---
            VersionEntry(
                versionCode = 228,
                version_name = "1.0.5",
                changes = arrayListOf(
                    "بازطراحی صفحه اطلاعات شخص",
                    str_general_improvements
                )
            ),

            // --- 1.0.3 ---
            VersionEntry(
                versionCode = 226,
                version_name = "1.0.3",
                changes = arrayListOf(
                    "افزودن بخش نمودار هفتگی",
                    "اشتراک اطلاعات کالا بصورت تصویری",
                    "بهبود انتخاب کالا در صفحه خرید یا فروش",
                    str_general_improvements
                )
            ),

            // --- 1.0.1 ---
            VersionEntry(
                versionCode = 224,
                version_name = "1.0.1",
                changes = arrayListOf(
                    "بازطراحی کلی اپلیکیشن"
                )
            )
        )
    }

    /**
     * Shows the changelog dialog for the given activity. The dialog is shown before its content is
     * filled, and the entries added later still belong to the same inflated view tree that the
     * dialog was given.
     */
    fun versionChanges(activity: Activity) {
        // Show dialog
        val dialogView = activity.layoutInflater.inflate(R.layout.version_changes_dialog, null)
        // The view is passed in before it is populated, so every later lookup and addition goes
        // through dialogView rather than through the dialog object.
        val dialog = PopUps.createDialog(activity, dialogView)
        // Only show() is skipped while the activity is finishing. The rest of the method still
        // builds the content even when nothing will be displayed.
        if (!activity.isFinishing) dialog.show()

        // Title
        val activityTitle = dialogView.findViewById<TextView>(R.id.activityTitle)
        // The dialog's top title comes from the change_history resource, which is a different
        // string from the heading set on memTitle below.
        activityTitle.text = activity.getString(R.string.change_history)

        // For each entry, this layout receives a rich-text block followed by a CaptionBar built
        // with it as the parent. The zebra striping applied at the end therefore covers both kinds
        // of views.
        val changesLayout = dialogView.findViewById<LinearLayout>(R.id.contentFrame)

        // The layout's memTitle view is reused as a second heading inside the dialog body.
        val titleTv = dialogView.findViewById<TextView>(R.id.memTitle)
        // It is filled from the version_changes resource, which sits under the change_history
        // title set above.
        titleTv.text = activity.getString(R.string.version_changes)

        // The layout's btnRate view is looked up under the name btnContinue only so that it can be
        // hidden.
        val btnContinue = dialogView.findViewById<TextView>(R.id.btnRate)
        // GONE removes the button from the layout entirely, so it takes no space, and this dialog
        // offers no action button of its own.
        btnContinue.visibility = View.GONE

        // Fill version changes
        for (version in getVersionHistory()) {
            // One text block is built per entry. For example, for 1.4.9 the header is the
            // localized "version" label, a colon and "1.4.9", passed through wrapGold before any
            // change lines are added.
            var text = AppUtils.wrapGold("${activity.getString(R.string.version)}: ${version.version_name}")
            // The changes are appended in list order. The general-improvements line, when present,
            // is always last.
            for (change in version.changes) {
                // Each change adds a "<br>- " prefix around the wrapSmall output. So 1.4.9, with
                // three changes, yields the header followed by three dash-led lines, and the
                // string is built as markup rather than plain text.
                text += "<br>- ${AppUtils.wrapSmall(change)}"
            }
            // The trailing empty lambda is passed as the callback and does nothing here. The
            // default_font resource supplies the font argument.
            AppUtils.addRichText(activity, changesLayout, text, activity.getString(R.string.default_font)) {}
            // Custom caption bar
            CaptionBar(activity, changesLayout, color = Extensions.getColorRes(activity, R.color.gold_golden))
        }

        // Apply zebra-stripes
        ViewFactory.applyZebraStripes(activity, changesLayout, true)

        // Adjust padding
        AppUtils.adjustPadding(dialogView as ViewGroup)
    }
}
