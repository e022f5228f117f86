/*
 * Defines the columns of the sku table and wraps them in a singleton built on DbTableHelper. It
 * offers per-id column getters, duplicate name and code checks written as raw SQL, and price
 * updates and soft deletion through DB. It decodes each sku's JSON attribute list into
 * AttributeTable.IdPair values, which are resolved through AttributeTable and SkuValueTable. It
 * also builds views: a preview of up to five skus for a product with a link to the full list, and
 * colored badge views.
 */
package ir.zallemex.supermarket.product.product.sku

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.GsonBuilder
import ir.zallemex.supermarket.SupermarketApp as AppContext
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.AttributeTable
import ir.zallemex.supermarket.product.product.attributes.SkuValueTable
import inventory.InventoryRepository
import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.DbTableHelper
import tools.DB.KeyValue
import tools.custom_views.ViewFactory
import com.google.gson.reflect.TypeToken

object SkuQueries: DbTableHelper() {
    /**
     * Returns the object itself, so callers can use either SkuQueries or SkuQueries.instance.
     */
    val instance get() = this
    const val table_name = "sku"
    const val sku_id = "sku_id"
    const val product_id = "product_id"
    const val name = "name"
    const val sku_code = "sku_code"
    const val attributes = "attributes"
    const val buy_price = "buy_price"
    const val sell_price = "sell_price"
    const val sell_price2 = "sell_price2"
    const val weight = "weight"
    const val height = "height"
    const val width = "width"
    const val length = "length"
    const val is_online = "is_online"
    const val online_off = "online_off"
    const val invoice_info = "invoice_info"
    const val barcode = "bar_code"
    const val min_inventory = "min_inventory"
    const val min_expire = "min_expire"
    const val send_to_server = "send_to_server"
    const val update_time = "update_time_milli"
    const val insert_time = "insert_time_milli"
    const val update_by_user = "update_by_user"
    const val insert_by_user = "insert_by_user"
    /** The sku's must-update flag. */
    val deviceIdColumn get() = mustUpdateFlag


    /**
     * Schema in column order: numeric ids are integers, and prices, dimensions and flags are
     * stored as text. send_to_server, remove and the must-update flag default to zero.
     */
    fun getColumns(): List<ColumnDef> {
        return listOf(
            ColumnDef(id, primaryKeyType),
            ColumnDef(sku_id, integerType),
            ColumnDef(product_id, integerType),
            ColumnDef(name, textType),
            ColumnDef(sku_code, textType),
            ColumnDef(attributes, textType),
            ColumnDef(buy_price, textType),
            ColumnDef(sell_price, textType),
            ColumnDef(sell_price2, textType),
            ColumnDef(weight, textType),
            ColumnDef(height, textType),
            ColumnDef(width, textType),
            ColumnDef(length, textType),
            ColumnDef(is_online, textType),
            ColumnDef(online_off, textType),
            ColumnDef(info, textType),
            ColumnDef(invoice_info, textType),
            ColumnDef(barcode, textType),
            ColumnDef(min_expire, textType),
            ColumnDef(min_inventory, textType),
            ColumnDef(send_to_server, integerDefaultZeroType),
            ColumnDef(update_time, textType),
            ColumnDef(insert_time, textType),
            ColumnDef(update_by_user, textType),
            ColumnDef(insert_by_user, textType),
            ColumnDef(remove, integerDefaultZeroType),
            ColumnDef(deviceIdColumn, integerDefaultZeroType)
        )
    }

    fun getMinExpire(id: Long) = getLongById(table_name, min_expire, id)

    fun getBuyPrice(id: Long) = getDoubleById(table_name, buy_price, id)
    fun getSellPrice(id: Long) = getDoubleById(table_name, sell_price, id)
    fun getSellPrice2(id: Long) = getDoubleById(table_name, sell_price2, id)
    fun getName(id: Long) = getStringById(table_name, name, id)

    /**
     * Checks only non-removed rows of the same product, and the name is escaped by doubling single
     * quotes. When editing (sku_id_ > 0), the name counts as taken only if the first matching row
     * belongs to another sku. For example, editing sku 7 whose own row is the only match returns
     * false. When adding (sku_id_ == 0), any match counts. A negative sku_id_ always yields false.
     */
    fun isSkuNameTaken(sku_name: String, product_id_: Long, sku_id_: Long): Boolean {
        var bool = false
        val cursor = AppContext.database.rawQuery(
            "SELECT sku_id FROM sku WHERE name = '${sku_name.replace("'", "''")}' AND product_id = '${product_id_}' AND remove = 0 LIMIT 1 ",
            null
        )
        if (cursor.moveToFirst())
            if (sku_id_ > 0 && sku_id_ != Extensions.getLongColumn(cursor, sku_id))
                bool = true
        if (sku_id_ == 0L && cursor.count > 0)
            bool = true
        cursor.close()
        return bool
    }

    /**
     * Unlike the name check, this spans all products and scans every matching row, not just the
     * first. A null code is interpolated into the query as the text null.
     */
    fun isSkuCodeTaken(sku_code_: String?, sku_id_: Long): Boolean {
        var bool = false
        val cursor = AppContext.database.rawQuery(
            "SELECT sku_id FROM sku WHERE sku_code = '${sku_code_?.replace("'", "''")}' AND remove = 0 ",
            null
        )
        // When editing, one row with a different sku_id is enough to flag the code as taken, even
        // if the sku's own row also matches.
        while (cursor.moveToNext()) {
            if (sku_id_ > 0 && sku_id_ != Extensions.getLongColumn(cursor, sku_id)) {
                bool = true
            }
        }
        if (sku_id_ == 0L && cursor.count > 0)
            bool = true
        cursor.close()
        return bool
    }

    fun getSkuCode(id: Long) = getStringById(table_name, sku_code, id)

    /**
     * Decodes the attribute JSON into id pairs, with a null Gson result treated as an empty list.
     * If several pairs have first == 1, the last one wins. Returns an empty string when there is
     * no such pair.
     */
    fun getColorValue(atribiutes: String): String {
        var c = ""
        val list: MutableList<AttributeTable.IdPair> = GsonBuilder().create().fromJson(
            atribiutes,
            TypeToken.getParameterized(MutableList::class.java, AttributeTable.IdPair::class.java).type
        ) ?: mutableListOf()
        list.forEach {
            if (it.first == 1L) {
                c = SkuValueTable.colorCodeById(it.second)
            }
        }
        return c
    }

    /**
     * Builds one line such as "Size: M  |  Color: Red", with each value passed through
     * AppUtils.wrapBold. Both "[]" and the empty string produce an empty result without parsing.
     */
    fun formatAttributes(atribiutes: String): String {
        var txt = ""
        if (atribiutes != "[]") {
            if (atribiutes.isNotEmpty()) {
                val list: MutableList<AttributeTable.IdPair> = GsonBuilder().create().fromJson(
                    atribiutes,
                    TypeToken.getParameterized(MutableList::class.java, AttributeTable.IdPair::class.java).type
                )
                list.forEach{pair ->
                    val attr_name = AttributeTable.getAttributeName(pair.first)
                    val val_name = SkuValueTable.getValueName(pair.second)
                    txt += "$attr_name: ${AppUtils.wrapBold(val_name)}  |  "
                }
                if (txt.isNotEmpty())
                    // Strips the trailing five-character separator "  |  " left by the last pair.
                    txt = txt.substring(0, txt.length -5)
            }
        }
        return txt
    }

    /**
     * Soft-deletes the row matched on sku_id rather than the primary key, passing device_id
     * straight to DB.markDeletedOne.
     */
    fun removeSku(id: Long, device_id: Boolean) {
        DB.markDeletedOne(
            table_name, KeyValue(sku_id, "$id"),
            device_id)
    }

    fun getProductId(id: Long) = getLongById(table_name, product_id, id)

    /**
     * The caller chooses the price column, for example buy_price or sell_price2. The value is
     * written as the Double's string form, so 1000.0 is stored as "1000.0". The row is matched on
     * sku_id.
     */
    fun updatePrice(sku_id_: Long, price_colume_name: String, price: Double) {
        val keyValues = mutableListOf<KeyValue>()
        keyValues.add(KeyValue(price_colume_name, "$price"))
        DB.updateOneWhere(
            table_name,
            keyValues, KeyValue(sku_id, "$sku_id_"), true
        )
    }

    fun getPriceByColumn(columeName: String, id: Long)
    = getDoubleById(table_name, columeName, id)

    /**
     * The target activity reads the sku under the extra key "sku_id".
     */
    fun openSku(activity: Activity, sku_id_: Long) {
        val intent = Intent(activity, ActivityViewSKU::class.java)
        intent.putExtra("sku_id", sku_id_)
        activity.startActivity(intent)
    }

    /**
     * Fills wrapLyt with at most five sku rows for the product, followed by a "view all" link. The
     * layout is cleared first, so repeated calls replace rather than append.
     */
    fun showSkuList(activity: Activity, wrapLyt: LinearLayout, product_id_: Long) {
        wrapLyt.removeAllViews()
        val unit_name = Product.getUnitOrDefault(product_id_, "")
        val cursor = AppContext.database.rawQuery(
            "SELECT * FROM sku where product_id = '$product_id_' and remove = 0",
            null
        )
        // Holds the total number of live skus, which can exceed the five rows drawn. It is
        // captured before iteration so the link can report the full count.
        val count = cursor.count

        var i = 0
        while (cursor.moveToNext()) {
            // Stops after five rows. For example, with 8 skus, rows 0 to 4 are drawn and the link
            // still says 8.
            if (i == 5)
                break
            val id = Extensions.getLongColumn(cursor, sku_id)
            val name_ = Extensions.getStringColumn(cursor, name)
            val sku_attr_json = Extensions.getStringColumn(cursor, attributes)
            val sku_code_ = Extensions.getStringColumn(cursor, sku_code)
            var buy_price_ = Extensions.getDoubleColumn(cursor, buy_price)
            val sell_price_ = Extensions.getDoubleColumn(cursor, sell_price)
            val info_ = Extensions.getStringColumn(cursor, info)
            val barcode_ = Extensions.getStringColumn(cursor, barcode)
            // Inventory is fetched per sku, so each drawn row costs one extra repository call.
            val inventory = InventoryRepository.getSkuInventory(id)

            val row = activity.layoutInflater.inflate(
                R.layout.item_sku,
                null)

            val inEByPLayout = row.findViewById<LinearLayout>(R.id.layout)

            val colorLyt = row.findViewById<TextView>(R.id.purpleColor)

            row.findViewById<TextView>(R.id.type).visibility = View.GONE
            val colorValue = getColorValue(sku_attr_json)
            // Tints the color strip only when a color attribute exists. A code that
            // Color.parseColor rejects is ignored and leaves the strip's default background.
            if (colorValue.isNotEmpty()) {
                try {
                    colorLyt.setBackgroundColor(Color.parseColor("#$colorValue"))
                } catch (e: Exception) {}
            }
            row.setOnClickListener {
                activity.startActivity(Intent(activity, ActivityViewSKU::class.java).putExtra("sku_id", id))
            }

            val atties = formatAttributes(sku_attr_json)

            // Each detail line is added only when its text is non-empty, so rows for sparse skus
            // stay short.
            if (name_.isNotEmpty())
                ViewFactory.createTextView(activity,inEByPLayout, activity.getString(R.string.name)+": "+AppUtils.wrapBold(name_),
                    color = R.color.text_secondary)
            if (atties.isNotEmpty())
                    ViewFactory.createTextView(activity,inEByPLayout, atties,
                        color = R.color.text_secondary)
            if (sku_code_.isNotEmpty())
                ViewFactory.createTextView(activity, inEByPLayout, activity.getString(R.string.sku_code_)+": ${AppUtils.wrapBold(sku_code_)}",
                    color = R.color.text_secondary)

            if (barcode_.isNotEmpty())
                ViewFactory.createTextView(activity, inEByPLayout, activity.getString(R.string.barcode)+": ${AppUtils.wrapBold(barcode_)}",
                    color = R.color.text_secondary)

            if (MarketerPermissions.canAccess(MarketerPermissions.access_buy_price, product_id_))
                buy_price_ = 0.0
            // The buy and sell parts are joined with "   |   ". When both prices are zero or less,
            // the line is omitted entirely.
            val priceBuy = if (buy_price_ > 0.0)
                "${activity.getString(R.string.buy_price)}: ${PriceFormatter.formatPlain(buy_price_)} ${AppContext.currency}" else ""
            val priceSell = if (sell_price_ > 0.0)
                "$priceBuy   |   ${activity.getString(R.string.sell_price)}: ${PriceFormatter.formatPlain(sell_price_)} ${AppContext.currency}" else priceBuy
            if (priceSell.isNotEmpty())
                ViewFactory.createTextView(activity, inEByPLayout, priceSell)

            if (info_.isNotEmpty())
                ViewFactory.createTextView(activity, inEByPLayout,
                    info_)

            if (!MarketerPermissions.canAccess(MarketerPermissions.access_p_, id))
                ViewFactory.createTextView(activity, inEByPLayout,
                    "${activity.getString(R.string.inventory)}: ${PriceFormatter.formatPlain(inventory)} $unit_name")

            // Stripes are applied to the text lines inside this row's inner layout, not across
            // rows.
            ViewFactory.applyZebraStripes(activity, inEByPLayout, false)
            wrapLyt.addView(row)

            i++
        }
        cursor.close()
        // The link appears whenever at least one sku exists, even if all are already shown. The
        // "٪" placeholder in the string resource is replaced with the total count.
        if (count > 0) {
            var t = activity.getString(R.string.view_all_x_skus)
            t = t.replace("٪", "$count", false)
            ViewFactory.createTextView(activity, wrapLyt, t, gravity = Gravity.CENTER) {
                activity.startActivity(Intent(activity, ActivitySKUList::class.java).putExtra("product_id", product_id_))
            }
        }
        // Called once after all rows and the link are added, rather than per row.
        AppUtils.refreshLayout(wrapLyt)
    }

    /**
     * True when the remove column reads 0 for the row found by getIntById.
     */
    fun isNotRemoved(id: Long) = getIntById(table_name, remove, id) == 0
    /** True for a live sku row. */
    fun isSkuPresent(id: Long) = DB.exists(table_name, arrayListOf(KeyValue(sku_id, "$id"), KeyValue(remove, "0")))
    /**
     * Alias of isSkuPresent.
     */
    fun skuExists(id: Long) = isSkuPresent(id)
    /**
     * A badge with the given color and no text.
     */
    fun makeColorView(activity: Activity, color: String) = createBadge(activity, color)

    /**
     * Looks up the product id from the sku so the editor receives both extras.
     */
    fun openEdit(activity: Activity, sku_id_: Long) {
        activity.startActivity(Intent(activity, ActivityAddOrEditSKU::class.java)
            .putExtra("sku_id", sku_id_).putExtra("product_id", getProductId(sku_id_)))
    }

    /**
     * The color string goes to Color.parseColor, which throws IllegalArgumentException for text it
     * cannot parse, so callers must pass a valid color such as "#FF0000".
     */
    fun createBadge(
        activity: Activity,
        color: String,
        text: String = ""
    ): View {
        val radium = AppUtils.getDimensionPx(R.dimen.badge_corner_radius)
        val badge = TextView(activity).apply {
            // Pads the text with a space on each side, so even an empty badge has some content
            // width.
            this.text = " $text "

            // Create rounded drawable
            val shape = GradientDrawable().apply {
                this.shape = GradientDrawable.RECTANGLE
                // Eight values give the x and y radius for each of the four corners, all set to
                // the same dimension.
                cornerRadii = floatArrayOf(
                    radium, radium,
                    radium, radium,
                    radium, radium,
                    radium, radium
                )
                setColor(Color.parseColor(color))
                setStroke(
                    2,
                    Extensions.getColor(activity, R.color.separator)
                )
            }

            background = shape

            gravity = android.view.Gravity.CENTER
            // Deferred until after layout, when the height is known, so a short badge is at least
            // as wide as it is tall.
            post {
                minWidth = height
            }

            // The text color is chosen from the lightness of the separator color, which is also
            // the stroke color: black on light, white otherwise.
            if (AppUtils.isLightColor(Extensions.getColor(activity, R.color.separator)))
                setTextColor(Extensions.getColor(activity, R.color.black))
            else
                setTextColor(Extensions.getColor(activity, R.color.white))
        }
        return badge
    }

}
