/*
 * Shows one list that holds either the stores or one store's stock, switched by storeId, where 0
 * means stores. allRows holds everything loaded, rows holds the part that matches the search, and
 * the adapter reads rows. A tap on a store returns it, opens its report or loads its stock,
 * depending on the extras. Taps on stock rows do nothing, and back from the stock reloads the
 * stores.
 */
package ir.zallemex.supermarket.product.product

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import tools.ImageLoader
import tools.activity.ActivityRoot

/**
 * Picks a store from the product list's store menu. With "action" = "report" and
 * "isBackupReport" = true a tap opens that store's report; with "isBackupReport" = false it lists
 * the stock held in that store (product or SKU, and its count). "isSelection" = true instead ends
 * the screen with the store in the "store_id" result extra.
 */
class ActivitySelectStore : ActivityRoot() {

    /**
     * For a store, desc is the address and imageId its update time; for stock, desc is the
     * remaining count and imageId is 0.
     */
    private class Row(val id: Long, val name: String, val desc: String, val imageId: Long)

    /**
     * Everything loaded for the current mode; rows below is the filtered part the adapter shows.
     */
    private val allRows = ArrayList<Row>()
    private val rows = ArrayList<Row>()
    private lateinit var mAdapter: RowAdapter
    /**
     * 0 while the stores are listed, otherwise the store whose stock is shown.
     */
    private var storeId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select)
        setTitle(R.string.stores)
        // Controls of the shared select layout that this screen does not use.
        for (id in arrayOf(R.id.select_all, R.id.txtFilter, R.id.txtSort, R.id.txtOk))
            findViewById<View>(id).visibility = View.GONE
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = RowAdapter()
        recyclerView.adapter = mAdapter
        val search = findViewById<EditText>(R.id.edtSearch)
        search.setHint(R.string.search)
        search.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                filter(s.toString())
            }
        })
        loadStores()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun filter(text: String) {
        rows.clear()
        // The name match ignores case, and an empty text keeps every row.
        for (row in allRows) if (row.name.contains(text, true) || row.desc.contains(text)) rows.add(row)
        mAdapter.notifyDataSetChanged()
    }

    private fun loadStores() {
        allRows.clear()
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM store WHERE remove = 0", null)
        while (cursor.moveToNext()) {
            allRows.add(
                Row(
                    cursor.getLong(cursor.getColumnIndexOrThrow("store_id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("name")) ?: "",
                    cursor.getString(cursor.getColumnIndexOrThrow("address")) ?: "",
                    cursor.getLong(cursor.getColumnIndexOrThrow("update_time_milli"))
                )
            )
        }
        cursor.close()
        filter("")
    }

    /** The items with stock rows in one store, with input less output. */
    private fun loadStock(storeId: Long) {
        // Set first, so the adapter stops loading images and taps are ignored while the stock
        // shows.
        this.storeId = storeId
        allRows.clear()
        // One row per product and SKU pair, where rest is total input minus total output: inputs
        // 10 and 5 with output 4 give 11.
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT product_id, sku_id, SUM(input) - SUM(output) AS rest FROM inventory " +
                    "WHERE store_id = ? GROUP BY product_id, sku_id", arrayOf("" + storeId)
        )
        while (cursor.moveToNext()) {
            val productId = cursor.getLong(0)
            val skuId = cursor.getLong(1)
            // A positive sku_id names the SKU, otherwise the product.
            val name = if (skuId > 0) nameOf("sku", skuId) else nameOf("product", productId)
            // The row id is the SKU id when there is one, else the product id.
            allRows.add(Row(if (skuId > 0) skuId else productId, name, "" + cursor.getDouble(2), 0L))
        }
        cursor.close()
        filter("")
    }

    private fun nameOf(table: String, id: Long): String {
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT name FROM $table WHERE ${table}_id = ?", arrayOf("" + id)
        )
        var name = ""
        // An unknown id gives an empty name.
        if (cursor.moveToFirst()) name = cursor.getString(0) ?: ""
        cursor.close()
        return name
    }

    override fun onBackPressed() {
        // Back from a store's stock returns to the store list.
        if (storeId > 0) {
            storeId = 0
            loadStores()
            return
        }
        super.onBackPressed()
    }

    private fun onStoreClick(row: Row) {
        // Stock rows are not clickable.
        if (storeId > 0) return
        when {
            // Checked first, so selection wins when both flags are set.
            intent.getBooleanExtra("isSelection", false) -> {
                setResult(RESULT_OK, Intent().putExtra("store_id", row.id))
                finish()
            }
            intent.getBooleanExtra("isBackupReport", false) ->
                startActivity(Intent(this, ActivityReport::class.java).putExtra("store_id", row.id))
            else -> loadStock(row.id)
        }
    }

    private inner class RowAdapter : RecyclerView.Adapter<RowAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(this@ActivitySelectStore).inflate(R.layout.list_select_single, parent, false))

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val row = rows[position]
            holder.title.text = row.name
            holder.desc.text = row.desc
            // The first letter of the name is the placeholder label; an empty name gives none.
            holder.imageLabel.text = if (row.name.isNotEmpty()) row.name.substring(0, 1) else ""
            // Cleared because holders are reused and may still show another row's image.
            holder.image.setImageBitmap(null)
            // Only store rows load an image, keyed store_<id>.
            if (storeId == 0L) ImageLoader().displayImage(this@ActivitySelectStore, "store_" + row.id, holder.image, row.imageId)
            holder.root.setOnClickListener { onStoreClick(row) }
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val root: LinearLayout = view.findViewById(R.id.lytRoot)
            val title: TextView = view.findViewById(R.id.txt)
            val desc: TextView = view.findViewById(R.id.txtDesc)
            val image: CircleImageView = view.findViewById(R.id.img)
            val imageLabel: TextView = view.findViewById(R.id.txtImg)
        }
    }
}
