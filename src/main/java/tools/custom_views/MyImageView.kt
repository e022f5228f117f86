/*
 * Builds a framed image tile from constructor arguments: a RoundedImageView inside a rounded,
 * bordered background, a label under it, and an optional caption. All setup happens in init, and
 * the XML constructor passes only the context and attributes. When a parent group is given, the
 * tile adds itself to that group, which gives it layout params. The square size, wrap width and
 * margins are applied to those params only after that.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.activity.ActivityRoot

/**
 * The label comes from titleRes if it is non-zero, otherwise from resId, and a non-empty title
 * replaces either. The click handler is callback when given, otherwise onClick.
 */
class MyImageView(
    mContext: Activity,
    parentGroup: ViewGroup? = null,
    set: AttributeSet? = null,
    resId: Int = R.string.nothing,
    imgDescString: String = "",
    radius: Float = AppUtils.getDimensionPx(R.dimen.radius),
    customWidth: Float = AppUtils.getDimensionPx(R.dimen.image_circle_width),
    bottomMargin: Float = AppUtils.getDimensionPx(R.dimen.dimen_20dp),
    // The names callers give the label (titleRes for resId, or its text as title) and the click.
    titleRes: Int = 0,
    title: String = "",
    onClick: (() -> Unit)? = null,
    callback: (() -> Unit)? = null
) :
    ButtonBarView(mContext, set) {
    private var parent: ViewGroup? = null
    private var descResId = 0
    private lateinit var activity3: Activity
    private var imgDesc: String? = ""
    private var cornerRadius = 0f
    private var customSize = 0f
    private lateinit var bgLayout: RelativeLayout
    private lateinit var label: TextView
    private lateinit var captionView: TextView
    /**
     * The JVM getter is renamed so it does not clash with the explicit getImg() function declared
     * below.
     */
    @get:JvmName("img")
    lateinit var img: RoundedImageView

    val imageView: RoundedImageView
        /**
         * Renamed for the same reason, since getImageView() is also declared as a function.
         */
        @JvmName("imageViewValue") get() = img
    private lateinit var imgDescView: TextView

    init {
        activity3 = mContext
        parent = parentGroup
        descResId = if (titleRes != 0) titleRes else resId
        imgDesc = imgDescString
        cornerRadius = radius
        customSize = customWidth
        borderColor = ContextCompat.getColor(mContext, R.color.text_color_gray)
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: ViewGroup = inflater.inflate(R.layout.my_image, null) as ViewGroup
        this.setBackgroundColor(ContextCompat.getColor(mContext, R.color.bg_focus_image_view))
        bgLayout = view.findViewById<View>(R.id.bg_layout) as RelativeLayout
        label = view.findViewById<View>(R.id.txt_label) as TextView
        captionView = view.findViewById<View>(R.id.txt_caption) as TextView
        img = view.findViewById<View>(R.id.img) as RoundedImageView
        imgDescView =
            view.findViewById<View>(R.id.txt_desc_image) as TextView
        // A positive customWidth makes the image a square of that many pixels, truncated to Int.
        if (customSize > 0) {
            val size = customSize.toInt()
            img!!.layoutParams.height = size
            img!!.layoutParams.width = size
        }
        // An empty caption removes its TextView from the layout entirely, not just hiding it.
        if (imgDescString.length > 0) {
            imgDescView!!.text = imgDescString
            imgDescView!!.visibility = VISIBLE
            imgDescView!!.setTextColor(borderColor)
        } else {
            view.removeView(imgDescView)
        }
        // setCornerRadios rebuilds this same background when the radius changes.
        bgLayout!!.background = roundedShape(
            ContextCompat.getColor(mContext, R.color.bg_focus_image_view),
            borderColor,
            3,
            radius
        )
        val click = callback ?: onClick
        if (click != null) {
            // The listener is set on the inflated child view, not on this view.
            view.setOnClickListener { click.invoke() }
        }
        this.addView(view)
        // layoutParams exist only after the tile is added to a parent, so setCustomWidth runs only
        // in this branch.
        if (parent != null) {
            parent!!.addView(this)
            if (customSize > 0) setCustomWidth(customSize)
        }
        img!!.setCornerRadius(AppUtils.getDimensionPx(R.dimen.radius))
        // Without a parent, layoutParams stay null here and the width and margin steps are
        // skipped.
        if (layoutParams != null) layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        // The same margin is applied above and below, when the parent's params support margins.
        if (layoutParams is ViewGroup.MarginLayoutParams && bottomMargin > 0) {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = bottomMargin.toInt()
            val params2 = layoutParams as ViewGroup.MarginLayoutParams
            params2.topMargin = bottomMargin.toInt()
        }
        // With titleRes 0, a positive resId and title "Milk", the label first gets the resId
        // string and then "Milk".
        if (descResId > 0) label!!.text = activity.getString(descResId)
        if (title.isNotEmpty()) label.text = title
    }

    /**
     * The context must be an ActivityRoot, and a null or other context fails on the cast.
     */
    constructor(context: Context?, set: AttributeSet?) : this(
        context as ActivityRoot,
        null,
        set
    )


    fun getImageView(): RoundedImageView {
        return img
    }

    fun getImg(): RoundedImageView {
        return img
    }

    /**
     * TextView.setTextSize(float) reads the size as scaled pixels.
     */
    fun setLabel(resId: Int, size: Float = AppUtils.getDimensionDp(R.dimen.text_size_large)) {
        descResId = resId
        label!!.setText(resId)
        label!!.setTextSize(size)
    }

    /**
     * Applies the radius to both the image corners and the frame background, so the two stay in
     * step.
     */
    fun setCornerRadios(radius: Float) {
        cornerRadius = radius
        img!!.setCornerRadius(radius)
        bgLayout!!.background = roundedShape(
            ContextCompat.getColor(activity3, R.color.bg_focus_image_view),
            borderColor,
            3,
            radius
        )
    }

    /**
     * Sizes this tile, not the inner image, and needs layoutParams to be non-null, so the tile
     * must already be attached to a parent.
     */
    fun setCustomWidth(size: Float) {
        val sizeInt = size.toInt()
        layoutParams.height = sizeInt
        layoutParams.width = sizeInt
    }

    /**
     * Only replaces the field reference. The view hierarchy keeps the inflated image.
     */
    fun setImageView(img: RoundedImageView) {
        this.img = img
    }

}
