/*
 * Shows one image full screen and, for images stored as files, lets the user share it. start packs
 * the address, name and time into the launching intent, and onCreate reads them back and picks a
 * source. An address containing android.resource is loaded through Glide with sharing hidden;
 * otherwise the file named after imgName is decoded from the image directory. Sharing works only
 * on that file, through a FileProvider content URI, and is also hidden for any name containing
 * profile.
 */
package tools.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.io.File
import tools.AppUtils
import tools.ImageLoader

class ActivityShowImage : ActivityRoot() {

    private var address = ""
    private var timestamp: Long = 0
    private var imgName = ""
    lateinit var txtTitle: TextView
    private var imageFile: File? = null

    companion object {
        /**
         * address may be an android.resource uri, otherwise the image is loaded from the saved file named imgName
         */
        fun start(activity: Activity, address: String = "", imgName: String = "",timeMilli: Long = 0) {
            val intent = Intent(activity, ActivityShowImage::class.java)
            intent.putExtra("address", address)
            intent.putExtra("imgName", imgName)
            intent.putExtra("timeMilli", timeMilli)
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_show_image)


        txtTitle = findViewById(R.id.txt_title)
        imageView = findViewById(R.id.img)

        // If reading the extras throws, the screen reports the error and closes before any view is
        // filled.
        try {
            intent.also { intent ->
                address = "" + intent.getStringExtra("address")
                imgName = "" + intent.getStringExtra("imgName")
                timestamp = intent.getLongExtra("timeMilli", 0)
            }
        } catch (e: Exception) {
            AppUtils.showToastRes(this, R.string.can_not_load_error)
            finish()
            return
        }

        if (imgName.contains("profile"))
            findViewById<View>(R.id.img_share).visibility = View.GONE

        if (address.contains("android.resource")) {
            Glide.with(SupermarketApp.context).load(address).into(imageView)
            findViewById<View>(R.id.img_share).visibility = View.GONE
        } else {
            // imageFile is set only on this path, so the share handler below does nothing for
            // resource images.
            imageFile = ImageLoader().getImageFile(imgName)
            // For example, imgName "a1" becomes the image directory + "a1.jpg".
            address =
                SupermarketApp.imageDirectory + imgName + ".jpg"
            val myBitmap = BitmapFactory.decodeFile(address)
            imageView.setImageBitmap(myBitmap)
        }
        // Uses the transition helper, which plays the reverse shared-element animation when one
        // was used.
        findViewById<View>(R.id.img_back2).setOnClickListener { ActivityCompat.finishAfterTransition(this) }
        findViewById<View>(R.id.img_share).setOnClickListener {
            // Nothing happens when there is no file or it is gone from disk.
            if (imageFile != null)
                if (imageFile!!.exists()) {
                    try {
                        val share = Intent()
                        share.action = Intent.ACTION_SEND
                        share.type = "image/jpg"
                        // Every app that can receive a send intent is granted read and write
                        // access before the chooser opens, since the chosen receiver is not known
                        // in advance.
                        val resInfoList = this@ActivityShowImage.packageManager
                            .queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY)
                        for (resolveInfo in resInfoList) {
                            val packageName =
                                resolveInfo.activityInfo.packageName
                            grantUriPermission(
                                packageName,
                                Uri.parse(address),
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
                            )
                        }
                        // The attached stream is a content URI from the FileProvider whose
                        // authority is the app package plus .provider, so that provider must be
                        // declared under that name.
                        share.putExtra(
                            Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                this@ActivityShowImage,
                                applicationContext.packageName + ".provider",
                                imageFile!!
                            )
                        )
                        startActivity(Intent.createChooser(share, getString(R.string.share)))
                    } catch (e: Exception) {
                        AppUtils.showToastRes(
                            this@ActivityShowImage,
                            R.string.error_while_copy_to_clipboard
                        )
                    }
                }
        }


        val view = window.decorView
        AppUtils.applyWindowInsets(view as ViewGroup)

    }
}
