/*
 * Shows one selected catalog item as a page inside ActivityCatalog's ViewPager, chosen by the id
 * argument. The id indexes the activity's selectedItems list. Every count change, from typing, the
 * plus button or the minus button, writes into that shared list. Each change then calls
 * updateTotals, which recomputes the cart summary across every item and shows or hides the
 * activity's save and filter views. Because of this, the host activity must be an ActivityCatalog,
 * and it must already hold the item at the given index before the page is created.
 */
package ir.zallemex.supermarket.order.catalog

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import inventory.InventoryRepository
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.buy_sell.add_edit.ListStruct
import ir.zallemex.supermarket.product.category.ProductCategory
import tools.AppUtils
import tools.DB.Records
import tools.Extensions
import tools.ImageLoader
import tools.PriceFormatter
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ProductFragment : Fragment() {

    lateinit var txtNumber: TextView

    companion object Factory {
        /**
         * The page index is stored in the arguments Bundle, and onCreateView reads it back from
         * there.
         */
        fun newInstance(id: Int): ProductFragment {
            val fragment = ProductFragment()
            val args = Bundle()
            args.putInt("id", id)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The summary covers all items, not only this page. Example: items (count 2, fee 1000) and
     * (count 0, fee 500) give sum 2000, buy_price 2 and count_class 1.
     */
    private fun updateTotals(fragment: ProductFragment, id: Int) {
        val activity = fragment.activity!! as ActivityCatalog
        val totalItems = activity.selectedItems.size
        // This line shows the item total alongside the 1-based page position.
        fragment.txtNumber.text = "$totalItems از ${id + 1}"

        var sum = 0.0
        var buy_price = 0.0
        var count_class = 0.0
        for (l in activity.selectedItems) {
            sum += (l.count * l.fee)
            // Despite its name, buy_price adds up quantities, not prices.
            buy_price += l.count
            if (l.count > 0) count_class++
        }
        var txt = ""
        // When the total quantity is zero, txt stays empty, which clears the summary text and
        // hides the save and filter views.
        if (buy_price > 0) {
            txt = "کالاها: " + PriceFormatter.formatNumber(count_class)
            txt += "\n" + "تعداد کل: " + PriceFormatter.formatNumber(buy_price)

            txt += "\n" + PriceFormatter.formatNumber(sum) + " ${SupermarketApp.currency}"
            activity.saveButton.visibility = View.VISIBLE
            activity.showOnlySelectedView.visibility = View.VISIBLE
        } else {
            activity.saveButton.visibility = View.GONE
            activity.showOnlySelectedView.visibility = View.GONE
        }
        activity.sumView.setText(txt)
    }

    private fun goToFirstPage(fragment: ProductFragment, view: View) {
        val activity = fragment.activity!! as ActivityCatalog
        activity.viewPager.setCurrentItem(0, true)
    }

    private fun goToLastPage(fragment: ProductFragment, view: View) {
        val activity = fragment.activity!! as ActivityCatalog
        // The item count is used as the target page index.
        val p = activity.selectedItems.size
        activity.viewPager.setCurrentItem(p, true)
    }

    private fun incrementCount(eCount: MyEditText, fragment: ProductFragment, id: Int, view: View) {
        // The new count starts from the number currently in the field, not from the stored model
        // value.
        var count = (eCount).double
        count += 1
        val txtCount = PriceFormatter.formatNumber(count)
        eCount.setText(txtCount)
        var activity = fragment.activity!! as ActivityCatalog
        activity.selectedItems[id].count = count
        updateTotals(fragment, id)
    }

    private fun decrementCount(eCount: MyEditText, fragment: ProductFragment, id: Int, view: View) {
        var count = (eCount).double
        count -= 1
        // Counts are clamped at zero, so pressing minus on 0 leaves it at 0.
        if (count < 0) count = 0.0
        var activity = fragment.activity!! as ActivityCatalog
        activity.selectedItems[id].count = count
        val txtCount = PriceFormatter.formatNumber(count)
        eCount.setText(txtCount)
        updateTotals(fragment, id)
    }

    /**
     * Reuses the cart row layout for one label line. Its count TextView holds the icon text
     * instead of a number. The tags set below are fixed labels on the two views.
     */
    fun addInfoRow(wraper: LinearLayout, title: String, icon:String){
        val activity = activity!!
        val view = activity.layoutInflater.inflate(R.layout.activity_cart_row_item, null)

        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        val txtCount = view.findViewById<TextView>(R.id.txtCount)
        val lin = view.findViewById<LinearLayout>(R.id.lneSplit)
        lin.setBackgroundColor(Extensions.getColor(activity, R.color.line_color))
        lin.minimumHeight = 0
        txtCount.setTextColor(Extensions.getColor(activity, R.color.gray_back_color))

        txtTitle.textSize = AppUtils.getDimensionDp(R.dimen.normal_font_size)
        txtCount.textSize = AppUtils.getDimensionDp(R.dimen.normal_font_size)
        txtCount.setPadding(0, 0, 0, 0)
        txtTitle.tag = "l"
        txtCount.tag = "icon"
        // The title is parsed as HTML, so markup inside the category path or the invoice info will
        // be rendered.
        txtTitle.text = Html.fromHtml(title)
        txtCount.text = icon

        wraper.addView(view)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.activity_catalog_viewpager_item, container, false)

        val imgProduct = root.findViewById<MyImageView>(R.id.imgProduct)
        val txtTitle = root.findViewById<TextView>(R.id.txtTitle)
        // Width and height both use the same dimension, which makes the image a square.
        imgProduct.imageView.layoutParams.height = AppUtils.getDimensionPx(R.dimen.activity_viewpager_image_height).toInt()
        imgProduct.imageView.layoutParams.width = AppUtils.getDimensionPx(R.dimen.activity_viewpager_image_height).toInt()
        txtNumber = root.findViewById(R.id.txtNumber)
        root.findViewById<View>(R.id.btnStart).setOnClickListener { goToFirstPage(this, it) }
        root.findViewById<View>(R.id.btnEnd).setOnClickListener { goToLastPage(this, it) }

        val activity = activity!!
        val buyPriceMode = (activity as ActivityCatalog).buyPriceMode
        val inventoryMode = activity.inventoryMode
        val id = arguments!!.getInt("id")
        // The product is loaded fresh on each view creation, using the product_id of the selected
        // item at this page's index.
        val product = Records.loader.loadProduct(activity.selectedItems[id].product_id)
        if (product.unit.isNullOrEmpty()) product.unit = getString(R.string.piece)

        val imgLoader = ImageLoader()
        imgLoader.displayImage(activity, "product_${product.id}", imgProduct.img, product.ownerId)
        txtTitle.text = product.name

        val wraper = root.findViewById<LinearLayout>(R.id.wraper)
        var txt = activity.getString(R.string.category) + ":  " + ProductCategory.getCategoryPath(product.id)
        var icon = activity.getString(R.string.icon_category)
        addInfoRow(wraper, txt, icon)

        // Optional rows appear only in their matching mode. Invoice info is shown only when it is
        // non-empty.
        if (buyPriceMode) {
            txt = activity.getString(R.string.buy_price) + ":  " + PriceFormatter.formatNumber(product.buyPrice) + " ${SupermarketApp.currency}"
            icon = activity.getString(R.string.icon_credit)
            addInfoRow(wraper, txt, icon)
        }

        if (inventoryMode) {
            txt = activity.getString(R.string.inventory_of_store) + ":  " + PriceFormatter.formatNumber(InventoryRepository.getProductInventory(product.id).quantity) + " ${product.unit}"
            icon = activity.getString(R.string.icon_inventory)
            addInfoRow(wraper, txt, icon)
        }

        if (product.invoiceInfo.length > 0){
            txt = activity.getString(R.string.other) + ":  " + product.invoiceInfo
            icon = activity.getString(R.string.icon_info)
            addInfoRow(wraper, txt, icon)
        }

        val txtFee = root.findViewById<TextView>(R.id.txtFee)
        txtFee.text = PriceFormatter.formatNumber(product.sellPrice) + " ${SupermarketApp.currency}"

        val eCount = root.findViewById<MyEditText>(R.id.eCount)
        eCount.setHintDesc(product.unit)
        var editText = eCount.editText
        editText.setTextColor(ContextCompat.getColor(activity, R.color.black_text_color))
        eCount.setInputType1(MyEditText.typeNumber())
        eCount.setBgColor(ContextCompat.getColor(activity, R.color.white_back_color))
        // The initial text is set before the watcher is registered, so this handler does not see
        // that first setText.
        val count = PriceFormatter.formatNumber(activity.selectedItems[id].count)
        eCount.setText(count)
        eCount.setWorkWatcher {
            var activity = this@ProductFragment.activity!! as ActivityCatalog
            // Typed input replaces the stored count with the field's numeric value, then the
            // summary is refreshed.
            activity.selectedItems[id].count = eCount.double
            updateTotals(this, id)
        }
        root.findViewById<View>(R.id.btnIncrement).setOnClickListener { incrementCount(eCount, this, id, it) }
        root.findViewById<View>(R.id.btnDecrement).setOnClickListener { decrementCount(eCount, this, id, it) }

        AppUtils.applyViewStyle(root as ViewGroup)

        // This runs once at creation so the summary and button visibility match the current
        // selections as soon as the page appears.
        updateTotals(this, id)

        return root
    }
}
