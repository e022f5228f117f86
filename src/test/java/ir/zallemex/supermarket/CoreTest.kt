/*
 * Drives the product editor and the dashboard through Robolectric to check three things: picking
 * and cropping a product image, the help and version dialogs, and an outlined button's colours
 * after an error. Each test signs up its own user name between AppRobot.server() and
 * AppRobot.reset(), so no state carries over from one test to the next. Robolectric only records
 * activities started for a result. The image tests therefore build each requested activity from
 * the captured intent and pass its result back by hand, in the order the real screens would.
 * Dialog text is read by walking the latest dialog's view tree.
 */
package ir.zallemex.supermarket

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.yalantis.ucrop.UCropActivity
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import ir.zallemex.supermarket.product.product.ActivityListProduct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tools.GalleryUtil
import tools.custom_views.MyBtn
import java.io.File
import java.time.Duration

/** Jobs of the shared layer: a record's image, a screen's help text, the version history. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class CoreTest {
    @Before
    fun server() {
        AppRobot.server()
    }

    @After
    fun reset() = AppRobot.reset()

    /**
     * Signs the user up, opens inventory, then presses the product list's add button. Each step
     * takes the next started activity, so the clicks must stay in this order.
     */
    private fun newProduct(user: String): ActivityAddOrEditProductNormal {
        val dashboard = AppRobot.signUpToDashboard(user)
        dashboard.lytInventory.performClick()
        val list = AppRobot.next(ActivityListProduct::class.java)
        list.findViewById<View>(R.id.add_product_button_list_products).performClick()
        return AppRobot.next(ActivityAddOrEditProductNormal::class.java)
    }

    /**
     * Collects every TextView's text depth first, one per line. Buttons and edit texts extend
     * TextView, so their text is included too. A group holding "Help" and "Body" yields
     * "Help\nBody\n", which is why callers test with contains.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString() + "\n"
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    /**
     * Fails the test unless the most recent dialog is still showing, then returns all of its text.
     */
    private fun shown(): String {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        return texts(dialog.window!!.decorView)
    }

    @Test
    fun aPictureFromTheGalleryIsCroppedAndSavedAsTheProductImage() {
        val editor = newProduct("tcore_img1")
        // The media permission is granted before the click that reaches the gallery.
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The picked photo is a 40x30 JPEG written to the cache. Because it is wider than tall,
        // the saved image can only come out square if the crop ran.
        val source = File(editor.cacheDir, "pick.jpg")
        source.outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }

        // Tapping the image opens the source dialog, and its gallery entry starts GalleryUtil for
        // a result.
        editor.myCircleImageView.getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.import_image_gallery).performClick()
        val galleryRequest = shadowOf(editor).nextStartedActivityForResult
        // GalleryUtil is created from the editor's request. The chooser it starts is then answered
        // with the file's URI.
        val gallery = Robolectric.buildActivity(GalleryUtil::class.java, galleryRequest.intent).setup().get()
        val chooser = shadowOf(gallery).nextStartedActivityForResult
        shadowOf(gallery).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        // GalleryUtil's own result is handed to the editor, which then requests the crop.
        shadowOf(editor).receiveResult(galleryRequest.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        val cropRequest = shadowOf(editor).nextStartedActivityForResult
        // The crop activity is built from the editor's request, and its result code and intent are
        // returned unchanged.
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropRequest.intent).setup().get()
        shadowOf(editor).receiveResult(cropRequest.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        editor.edtName.setText("Soap")
        editor.edt_buy_price.setText("1000")
        editor.edt_sell_price.setText("1500")
        // Saving runs through onExitConfirmed, and the file is looked for only after the editor
        // finishes.
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        val saved = File(SupermarketApp.imageDirectory, "product_${editor.productId}.jpg")
        val bitmap = BitmapFactory.decodeFile(saved.path)!!
        // The saved image is named by the product id. Equal width and height prove the cropped
        // bitmap, not the 40x30 original, was written.
        assertEquals(bitmap.width, bitmap.height)
    }

    @Test
    fun aCancelledGalleryStartsNoCropAndSavesNoImage() {
        val editor = newProduct("tcore_img2")
        shadowOf(AppRobot.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        editor.myCircleImageView.getChildAt(0).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.import_image_gallery).performClick()
        val galleryRequest = shadowOf(editor).nextStartedActivityForResult
        val gallery = Robolectric.buildActivity(GalleryUtil::class.java, galleryRequest.intent).setup().get()
        val chooser = shadowOf(gallery).nextStartedActivityForResult
        // A cancelled chooser with no data must leave GalleryUtil itself cancelled.
        shadowOf(gallery).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).resultCode)
        shadowOf(editor).receiveResult(galleryRequest.intent, shadowOf(gallery).resultCode, shadowOf(gallery).resultIntent)
        // Once the cancel is passed on, the editor holds no cropped bitmap. No image file may then
        // exist for the saved product.
        assertEquals(null, editor.croppedBitmap)

        editor.edtName.setText("Salt")
        editor.edt_buy_price.setText("1000")
        editor.edt_sell_price.setText("1500")
        editor.onExitConfirmed()
        AppRobot.waitUntil { editor.isFinishing }
        assertTrue(!File(SupermarketApp.imageDirectory, "product_${editor.productId}.jpg").exists())
    }

    @Test
    fun theHelpButtonShowsTheScreensHelpText() {
        val editor = newProduct("tcore_help1")
        editor.findViewById<View>(R.id.txt_help).performClick()
        val text = shown()
        // The dialog must carry both the generic help title and this screen's own help text.
        assertTrue(text, text.contains(editor.getString(R.string.help)))
        assertTrue(text, text.contains(editor.getString(R.string.ActivityAddOrEditProductNormal_help)))
    }

    @Test
    fun theVersionRowShowsTheChangeHistory() {
        val dashboard = AppRobot.signUpToDashboard("tcore_ver1")
        dashboard.findViewById<View>(R.id.txtVersion).performClick()
        val text = shown()
        // The version row's dialog must list the change history title, the 1.5.1 entry and the
        // general optimisation line.
        assertTrue(text, text.contains(dashboard.getString(R.string.change_history)))
        assertTrue(text, text.contains("1.5.1"))
        assertTrue(text, text.contains(dashboard.getString(R.string.gen_app_optim)))
    }

    @Test
    fun tappingAwayAnOutlinedButtonsErrorKeepsItsTextVisible() {
        val dashboard = AppRobot.signUpToDashboard("tcore_btn1")
        // The button is built in code on the dashboard's context, outside any layout.
        val button = MyBtn(dashboard, type = MyBtn.typeOutlined, text = "Save")
        button.setError("x")
        // Each one-second idle lets posted work and animations finish: first after the error
        // appears, then after the tap that clears it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        button.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val background = button.card.cardBackgroundColor.defaultColor
        // After the error is tapped away, the card must be back on the white button colour. The
        // title must differ from that colour, or the text would not be visible.
        assertNotEquals(button.textViewTitle.currentTextColor, background)
        assertEquals(ContextCompat.getColor(dashboard, R.color.buttonWhiteBg), background)
    }
}
