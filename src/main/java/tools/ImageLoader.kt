/*
 * Shows a named image in an ImageView from a local .jpg in the app image directory. For premium
 * accounts with a network connection, it first downloads a newer copy. displayImage stores the
 * placeholder resource and letter-tile text in two fields. It then sends a current local file to
 * loadIntoView and anything else to loadFromServer. loadFromServer replaces the local file, stamps
 * it with the version number l and hands it back to loadIntoView; it remembers a 404 per image in
 * preferences. Every later step reads the placeholder fields, so displayImage must set them before
 * any load runs.
 */
package tools

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal
import ir.zallemex.supermarket.order.catalog.ActivityCatalog
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.service.ActivityViewService
import ir.zallemex.supermarket.product.product.sku.ActivityViewSKU
import ir.zallemex.supermarket.product.store.ActivityViewStore
import java.io.File
import java.util.concurrent.ExecutionException
import network.RequestQueueFactory
import tools.activity.ActivityShowImage
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import tools.custom_views.LetterIconGenerator

 class ImageLoader {



    /**
     * Drawable resource shown when no image can be loaded, where 0 means none. Only displayImage
     * sets it; loadIntoView, the failure listener and showFromCacheOrPlaceholder read it later.
     */
    var placeholderRes: Int = 0
        private set
    /**
     * Letter-tile text. When it is non-empty, its tile is set after the resource placeholder and
     * so replaces it on screen.
     */
    var placeholderText: String = ""
        private set

    /**
     * Joins the directory text, the name and ".jpg" with no separator added, the same path
     * openImageOnClick builds.
     */
    fun getImageFile(imageName: String): File {
        return File(SupermarketApp.imageDirectory + imageName + ".jpg")
    }

    /**
     * A non-null file is loaded as is. Otherwise the file from getImageFile is used only if it
     * exists; if not, the placeholders are shown and the method returns before any click handler
     * is attached.
     */
    fun loadIntoView(activity: Activity, img: ImageView, imageName: String, l: Long, file: File? = null) {
        // isFinishing is checked again before each later step that touches the view or starts
        // Glide, since the activity may have begun finishing in between.
        if (activity.isFinishing) return

        val currentFile = file ?: run {
            val f = getImageFile(imageName)
            if (activity.isFinishing) return
            if (!f.exists()) {
                if (placeholderRes != 0) img.setImageResource(placeholderRes)
                if (placeholderText.isNotEmpty()) {
                    val letterTile = LetterIconGenerator(activity)
                    val bitmap = letterTile.createLetterBitmap(placeholderText, placeholderText, 200, 200)
                    img.setImageBitmap(bitmap)
                }
                return
            }
            f
        }

        if (activity.isFinishing) return

        // Nothing is written to the disk cache, and the signature ties the memory cache entry to
        // l. A new l therefore makes Glide decode the file again instead of reusing a drawable
        // cached for the same path.
        val requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).signature(ObjectKey("$l"))

        try {
            Glide.with(activity)
                .applyDefaultRequestOptions(requestOptions)
                .load(currentFile)
                .transition(GenericTransitionOptions.with(R.anim.zoom_up))
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // The old image is cleared before the placeholder is applied. Returning
                        // true keeps Glide from applying its own error drawable on the target.
                        img.setImageBitmap(null)
                        if (placeholderRes != 0) img.setImageResource(placeholderRes)
                        if (placeholderText.isNotEmpty()) {
                            val letterTile = LetterIconGenerator(activity)
                            val bitmap = letterTile.createLetterBitmap(placeholderText, placeholderText, 200, 200)
                            img.setImageBitmap(bitmap)
                        }
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide place the drawable into the view itself.
                        img.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.zoom_up))
                        return false
                    }
                })
                .into(img)
        } catch (e: Exception) {
            // Failures while starting the request are ignored
        }

        // Reached whether the request started or threw, but not when no file was found.
        enableImageClick(activity, img, imageName, l)
    }

    fun loadFromServer(activity: Activity, img: ImageView, imageName: String, l: Long) {
        // A stored 404 marker equal to l means this version was already missing on the server, so
        // no request is made. With marker 5, l = 5 goes straight to the local file or placeholder,
        // while l = 6 is requested again. An l of 0 or less never uses the marker.
        if (l > 0 && SupermarketApp.getPreferences().getLong("404error_$imageName", 0) == l) {
            showFromCacheOrPlaceholder(imageName, l, activity, img)
            return
        }

        // The first block writes this and the second reads it, so the second must run after the
        // first finishes. It stays null on any failure.
        var fileFromServer: File? = null
        BackgroundTask2(activity, {
            try {
                // Integer.MIN_VALUE for both sizes is Glide's original-size value, so the file is
                // fetched unscaled. The l query makes each version a distinct URL.
                fileFromServer = Glide.with(activity)
                    .applyDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                    .download(RequestQueueFactory.rewriteUrl("http://www.shop-images.example/app/supermarket/img/${SessionManager.getAccountFolder()}/$imageName.jpg?$l"))
                    .submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
                    .get()
            } catch (e: ExecutionException) {
                // Only a 404 answer is recorded as a marker for this l, so the same version is not
                // requested again; a timeout or network error tries again on the next load.
                if ((e.cause as? GlideException)?.rootCauses?.any { it is HttpException && it.statusCode == 404 } == true)
                    SupermarketApp.getPreferences().edit().putLong("404error_$imageName", l).apply()
            } catch (e: Exception) {
                // خطای عمومی
            }
        }, {
            // Sets the copy's modification time to l, so displayImage's check l <= lastModified +
            // 6000 treats it as current next time. For example, a file stamped 50000 accepts a
            // later l = 50000, since 50000 <= 56000.
            fileFromServer?.let {
                AppUtils.copyFile(it, File(getImageFile(imageName).absolutePath))
                getImageFile(imageName).setLastModified(l)
                loadIntoView(activity, img, imageName, l)
            } ?: showFromCacheOrPlaceholder(imageName, l, activity, img)
        })
    }

    /**
     * Fallback when no download result exists: an existing local file is shown even if older;
     * otherwise the view is cleared and the placeholders are set.
     */
    private fun showFromCacheOrPlaceholder(
        imageName: String,
        l: Long,
        activity: Activity,
        img: ImageView
    ) {
        val imageFile: File = getImageFile(imageName)

        if (imageFile.exists()) {
            //seems like its already in local storage but the time might have changed
            imageFile.setLastModified(l)
            // Passing the file skips loadIntoView's own existence check, which was just done here.
            loadIntoView(activity, img, imageName, l, imageFile)
        } else {
            img.setImageBitmap(null)
            if (placeholderRes != 0) img.setImageResource(placeholderRes)
            if (placeholderText.length > 0) {
                var letterTileProvider = LetterIconGenerator(activity)
                img.setImageBitmap(
                    letterTileProvider.createLetterBitmap(
                        placeholderText,
                        placeholderText,
                        200,
                        200
                    )
                )
            }
        }
    }

    /**
     * Enables the image click to open the whole-screen-only image viewer.
     */
    fun enableImageClick(
        activity: Activity,
        img: ImageView,
        imageName: String,
        l: Long
    ) {
        // Only these screens get a click handler; for any other activity the view's listener is
        // left as it was.
        if (activity is ActivityViewPerson
            || activity is ActivityViewBuySell
            || activity is ActivityViewPayResive
            || activity is ActivityViewProduct
            || activity is ActivityViewInOut
            || activity is ActivityViewCheque
            || activity is ActivityViewCost
            || activity is ActivityViewDeposit
            || activity is ActivityViewWithdrawal
            || activity is ActivityViewFund
            || activity is ActivityViewBankAccount
            || activity is ActivityViewSKU
            || activity is ActivityViewService
            || activity is ActivityViewStore
            || activity is ActivityCatalog
        ) {
            img.setOnClickListener { view ->
                openImageOnClick(activity, imageName, l, view)
            }
        }
    }

    private fun openImageOnClick(
        activity: Activity,
        imageName: String,
        l: Long,
        view: View
    ) {
        // Builds the same path as getImageFile and passes the name and l on to the viewer.
        ActivityShowImage.start(
            activity,
            SupermarketApp.imageDirectory + imageName + ".jpg",
            imageName,
            l
        )
    }

    /** displayImage with no placeholder and no letter tile. */
    fun displayImageWithDefaults(activity: Activity, imageName: String, img: ImageView, l: Long = 0) =
        displayImage(activity, imageName, img, l)

    /**
     * Same call as displayImageWithDefaults, so it also resets both placeholder fields.
     */
    fun loadImage(activity: Activity, imageName: String, img: ImageView, l: Long = 0) =
        displayImage(activity, imageName, img, l)

    /**
     * Bootstrap method to display image in one of the possible sources.
     */
    fun displayImage(activity: Activity, imageName: String, img: ImageView, l: Long, placeholderRes: Int = 0, personName: String = "") {
        // Stored before any branch because every load path reads these fields, possibly after a
        // background download. A later displayImage call on the same loader overwrites them.
        this.placeholderRes = placeholderRes
        this.placeholderText = personName

        // Make the image view empty so old images are not shown anymore.
        img.setImageBitmap(null)

        //in premium people and in online mode
        if (PremiumManager.isPremiumServer() && AppUtils.isNetworkConnected()) {
            //First check if we already have that image saved in our local image data base
            val localFile = getImageFile(imageName)
            // A local file counts as current when l is at most 6000 above its modification time. A
            // file stamped 50000 accepts l up to 56000, while l = 60000 triggers a download.
            if (localFile.exists()) {
                //File exists!
                if (l <= localFile.lastModified() + 6000) { //local file is up to date
                    loadIntoView(activity, img, imageName, l, localFile)
                } else {
                    //local file is NOT up to date
                    loadFromServer(activity, img, imageName, l)
                }
            } else {
                //file doesn't exist
                loadFromServer(activity, img, imageName, l)
            }
        } else {
            // Otherwise only the locally stored image is shown
            loadIntoView(activity, img, imageName, l)
        }
    }
}
