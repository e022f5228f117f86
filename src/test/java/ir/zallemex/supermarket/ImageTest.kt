/*
 * Robolectric tests that drive the app's screens, from sign-up onward, through its image handling:
 * a product picture is opened full screen and shared, the invoice logo and stamp are picked and
 * read back after the screen reopens, and a lost product picture is fetched again once the server
 * answers. Three helpers support the tests. picture writes a small solid-colour JPEG,
 * pickFromGallery feeds the gallery and crop results back into the calling screen, and
 * imageWorkDone checks that no background image task is still running. AppRobot.server() runs
 * before each test and AppRobot.reset() after it, and each test signs up under its own user name.
 */
package ir.zallemex.supermarket

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import com.yalantis.ucrop.UCropActivity
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import ir.zallemex.supermarket.product.product.ActivityListProduct
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import network.RequestQueueFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tools.AppUtils
import tools.GalleryUtil
import tools.SettingTable
import tools.activity.ActivityShowImage
import tools.activity.buy.PremiumManager
import java.io.File
import java.net.ServerSocket

/** The full-screen image viewer and the invoice logo and stamp, from the program's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class ImageTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    /**
     * Makes a 40×30 bitmap of one colour and writes it as a JPEG at quality 90, creating missing
     * parent folders first. The width of 40 is what the viewer test checks later.
     */
    private fun picture(file: File, color: Int): File {
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    /** The import dialog's gallery row, the gallery answering with the file, then the crop screen answering the caller. */
    private fun pickFromGallery(caller: Activity, file: File) {
        // The caller's click must already have shown the import dialog, because this reads the
        // most recently shown dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.import_image_gallery).performClick()
        val galleryRequest = shadowOf(caller).nextStartedActivityForResult
        // GalleryUtil is built from the caller's intent so that its result can be passed on. It
        // then asks a chooser for a picture, and the test answers that chooser with the file's
        // URI.
        val gallery = Robolectric.buildActivity(GalleryUtil::class.java, galleryRequest.intent).setup()
        val chooser = shadowOf(gallery.get()).nextStartedActivityForResult
        shadowOf(gallery.get()).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Feeds GalleryUtil's own result code and intent back to the caller, as the system would
        // when that activity finishes. The caller then starts the crop request read on the next
        // line.
        shadowOf(caller).receiveResult(galleryRequest.intent, shadowOf(gallery.get()).resultCode, shadowOf(gallery.get()).resultIntent)
        val cropRequest = shadowOf(caller).nextStartedActivityForResult
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropRequest.intent).setup().get()
        // The crop screen must have set RESULT_OK during setup. Otherwise the caller would get no
        // cropped image, and the test stops here.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        shadowOf(caller).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
    }

    @Test
    fun aProductPictureOpensFullScreenAndIsShared() {
        val dashboard = AppRobot.signUpToDashboard("timg_view1")
        dashboard.lytInventory.performClick()
        val list = AppRobot.next(ActivityListProduct::class.java)
        list.findViewById<View>(R.id.add_product_button_list_products).performClick()
        val editor = AppRobot.next(ActivityAddOrEditProductNormal::class.java)
        editor.edtName.setText("Tea")
        editor.edt_buy_price.setText("1000")
        editor.edt_sell_price.setText("1500")
        editor.edt_input.setText(2.0)
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        // Writes the picture under the name that goes with the saved product's id, so the card and
        // viewer find an image without the picker.
        picture(File(SupermarketApp.imageDirectory, "product_${editor.productId}.jpg"), Color.RED)
        AppRobot.resume(list)
        AppRobot.waitUntil { AppRobot.findByText(list.recyclerView, "Tea") != null }
        list.recyclerView.findViewById<View>(R.id.product_row_activity_list_products_item_linearlayout).performClick()
        val card = AppRobot.next(ActivityViewProduct::class.java)

        card.imageView.performClick()
        val viewer = AppRobot.next(ActivityShowImage::class.java)
        // The width of 40 proves that the viewer shows the file written above.
        assertEquals(40, (viewer.imageView.drawable as BitmapDrawable).bitmap.width)
        viewer.findViewById<View>(R.id.img_share).performClick()
        val chooser = shadowOf(viewer).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer APIs, so the warning is suppressed
        // here and on the next extra.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared stream is a content URI from the app's own provider authority, not a file
        // path.
        assertEquals("ir.zallemex.supermarket.provider", stream.authority)
        // Opening the URI through the content resolver must return bytes, which shows that the
        // provider serves the image file.
        assertTrue(viewer.contentResolver.openInputStream(stream)!!.use { it.readBytes().isNotEmpty() })
    }

    @Test
    fun theInvoiceLogoAndStampArePickedStoredAndShownAgain() {
        val dashboard = AppRobot.signUpToDashboard("timg_logo1")
        // The image-read permission is granted before any picker is opened.
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        dashboard.findViewById<View>(R.id.actionSetting).performClick()
        val settingsScreen = AppRobot.next(ActivitySetting::class.java)
        settingsScreen.findViewById<View>(R.id.btnInvoiceSetting).performClick()
        val settings = AppRobot.next(ActivityInvoiceSettings::class.java)

        // Clicking the first child of the logo view has to show the import dialog that
        // pickFromGallery reads.
        settings.imgLogo.getChildAt(0).performClick()
        pickFromGallery(settings, picture(File(settings.cacheDir, "logo.jpg"), Color.BLUE))
        settings.imgStamp.getChildAt(0).performClick()
        pickFromGallery(settings, picture(File(settings.cacheDir, "stamp.jpg"), Color.GREEN))
        // The logo is stored as a Base64 string under the "logo" setting. The !! makes the test
        // fail if nothing decodable was stored.
        val logo = AppUtils.decodeBase64Bitmap(SettingTable.instance.getLargeString("logo", ""))!!
        val stamp = AppUtils.decodeBase64Bitmap(SettingTable.instance.getLargeString("stamp", ""))!!
        assertEquals(View.VISIBLE, settings.txtDeleteLogo.visibility)
        assertEquals(View.VISIBLE, settings.txtDeleteStamp.visibility)
        // The logo shown in settings must be as wide as the bitmap that was stored.
        assertEquals(logo.width, settings.imgLogo.imageView.drawable.intrinsicWidth)

        // Shown again when the screen opens next time.
        settings.finish()
        settingsScreen.findViewById<View>(R.id.btnInvoiceSetting).performClick()
        val again = AppRobot.next(ActivityInvoiceSettings::class.java)
        assertNotNull(again.imgLogo.imageView.drawable)
        assertNotNull(again.imgStamp.imageView.drawable)
        assertEquals(View.VISIBLE, again.txtDeleteStamp.visibility)
        assertEquals(stamp.width, again.imgStamp.imageView.drawable.intrinsicWidth)
    }

    /** A picture missed while the server was unreachable is downloaded once the server answers again. */
    @Test
    fun aPictureMissedWhileTheServerWasUnreachableIsDownloadedLater() {
        val dashboard = AppRobot.signUpToDashboard("timg_retry1")
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        dashboard.lytInventory.performClick()
        val list = AppRobot.next(ActivityListProduct::class.java)
        // The list reads the plan from the server (free there); a paid server plan is written after it,
        // before the product with its picture is saved and goes up.
        val plan = "timg_retry1premium_status"
        // Waits until the plan that the list fetched from the server has been stored, so the paid
        // plan written below is not overwritten.
        AppRobot.waitUntil { PremiumManager.getPreferences().getString(plan, "")!!.contains("userName") }
        list.findViewById<View>(R.id.add_product_button_list_products).performClick()
        val editor = AppRobot.next(ActivityAddOrEditProductNormal::class.java)
        // commit() writes the paid plan at once, before the picture is picked and the product is
        // saved.
        PremiumManager.getPreferences().edit().putString(plan, "{\"day_end_server\":30}").commit()
        editor.myCircleImageView.getChildAt(0).performClick()
        pickFromGallery(editor, picture(File(editor.cacheDir, "tea.jpg"), Color.RED))
        editor.edtName.setText("Tea")
        editor.edt_buy_price.setText("1000")
        editor.edt_sell_price.setText("1500")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        val id = "${editor.productId}"
        // Waits until the product row is marked as sent and the sync has stopped, so the upload is
        // complete before the local copy is removed.
        AppRobot.waitUntil { AppRobot.queryLong("SELECT send_to_server FROM product WHERE product_id = ?", id) == 1L && !SupermarketApp.sync.isRunning() }

        // This device has lost its copy and the server can't be reached when the card opens.
        val saved = File(SupermarketApp.imageDirectory, "product_$id.jpg")
        // delete() returns false if the file did not exist, so this also proves the picture was
        // saved locally.
        assertTrue(saved.delete())
        // ServerSocket(0) binds a free port and closes it right away, so the server URL points at
        // a port where nothing listens and connections are refused.
        System.setProperty(RequestQueueFactory.SERVER_PROPERTY, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        AppRobot.resume(list)
        // Waits until the row is shown and no image task is still running, so the download attempt
        // has already failed against the dead port.
        AppRobot.waitUntil { AppRobot.findByText(list.recyclerView, "Tea") != null && imageWorkDone() }
        list.recyclerView.findViewById<View>(R.id.product_row_activity_list_products_item_linearlayout).performClick()
        val card = AppRobot.next(ActivityViewProduct::class.java)
        // The card's own attempt to fetch the picture must also finish while the server is
        // unreachable.
        AppRobot.waitUntil { imageWorkDone() }

        // Points requests back at the running test server. Resuming the card then has to retry the
        // missing picture.
        System.setProperty(RequestQueueFactory.SERVER_PROPERTY, AppRobot.server().baseUrl())
        AppRobot.resume(card)
        // The file exists again and the card shows a drawable, which proves the later download
        // succeeded.
        AppRobot.waitUntil { saved.exists() && card.imageView.drawable != null }
    }

    /**
     * Scans the stack trace of every live thread and returns true only when no frame belongs to a
     * class whose name starts with "tools.BackgroundTask2". That prefix also covers its nested
     * classes.
     */
    private fun imageWorkDone() = Thread.getAllStackTraces().keys.none { thread ->
        thread.stackTrace.any { it.className.startsWith("tools.BackgroundTask2") }
    }
}
