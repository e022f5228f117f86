/*
 * Shows a searchable list of invoice cost rows read from the local invoice_cost table, leaving out
 * rows marked removed. loadInvoices fills allInvoices, the master copy, and copies it into
 * displayedInvoices, which the adapter renders by position. On each text change, filterInvoices
 * rebuilds displayedInvoices from allInvoices and sorts it by score. searchQuery is shared with
 * bindItem, which uses it to highlight titles. onCreate must assign the adapter before onResume
 * calls loadInvoices, which notifies that adapter.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import java.util.Collections
import java.util.Locale
import tools.AppUtils
import tools.Extensions
import tools.ImageLoader
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar
import tools.custom_views.ViewFactory

class ActivityListInvoiceCost : ActivityRoot() {
    lateinit var searchBar: SearchBar
    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: InvoiceCostAdapter
    private var searchWatcher: TextWatcher? = null
    /**
     * The adapter reads this list by index, so every change to it is followed by
     * notifyDataSetChanged.
     */
    val displayedInvoices = ArrayList<InvoiceCost>()
    val allInvoices = ArrayList<InvoiceCost>()
    /**
     * This is the trimmed search text from the last filter pass, and bindItem reads it to decide
     * on highlighting. clearSearch resets it to empty.
     */
    var searchQuery = ""
        private set
    private var userToken = ""

    /**
     * The watcher is kept in a field so clearSearch can detach and reattach the same instance.
     */
    fun installSearchListener() {
        searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                filterInvoices()
            }
        }
        searchBar.editText.addTextChangedListener(searchWatcher)
    }

    fun clearSearch() {
        // The watcher is detached first so setText("") does not run filterInvoices, which on an
        // empty query would reload everything from the database through onResume.
        searchBar.editText.removeTextChangedListener(searchWatcher)
        searchBar.editText.setText("")
        searchBar.editText.addTextChangedListener(searchWatcher)
        searchQuery = ""
        displayedInvoices.clear()
        displayedInvoices.addAll(allInvoices)
        adapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // The first back press clears the text, and through the watcher that reloads the full
        // list. Only a back press with empty text leaves the screen.
        if (searchBar.editText.text.isNotEmpty()) {
            searchBar.editText.setText("")
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page_list_search)
        searchBar = findViewById(R.id.search_bar)
        setTitleResId(R.string.title_invoice_fee_list)
        searchBar.setHint(getString(R.string.hint_search_invoice_fee))
        userToken = SessionManager.getUserName()

        recyclerView = findViewById(R.id.recycler_view)
        findViewById<View>(R.id.btn_add).visibility = View.VISIBLE
        findViewById<View>(R.id.btn_add).setOnClickListener {
            val intent = Intent(self, ActivityAddOrEditInvoiceCost::class.java)
            startActivity(intent)
        }

        // The string is placed in a centered text view inserted at index 0 of root_layout, so it
        // sits above the other children.
        val infoHtml =
            getString(R.string.text_info_invoice_cost_popup_title)
        val infoView = ViewFactory.createTextView(
            self,
            text = infoHtml,
            gravity = Gravity.CENTER
        )
        findViewById<LinearLayout>(R.id.root_layout).addView(infoView, 0)
        
        adapter = InvoiceCostAdapter()
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.showEmptyState(R.drawable.img_no_data, 0)
        
        // The search is cleared first so the reload shows every row. The sync callback gets a
        // success flag: the list reloads only when it is true, but the spinner stops either way.
        swipeRefresh.setOnRefreshListener {
            clearSearch()
            SupermarketApp.sync.start(this) {
                if (it) loadInvoices()
                swipeRefresh.isRefreshing = false
            }
        }
        installSearchListener()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up rows added or changed on the add and view screens.
        loadInvoices()
    }

    // Adds two points for every occurrence of a query word in source, skipping its first character.
    fun scoreMatches(source: String?, subString: String): Int {
        var score = 0
        val splitted = subString.split(" ".toRegex()).toTypedArray()
        for (p in splitted) {
            // Indexing starts at 1, so a match at position 0 is never counted. Example: source
            // "abcab" with word "ab" scores 2, from index 3 only. An empty word matches at every
            // index from 1 on. A null source throws here.
            for (i in 1 until source!!.length) {
                // This bound keeps substring inside the source.
                if (source.length >= p.length + i) {
                    val sub = source.substring(i, i + p.length)
                    if (sub == p) score += 2
                }
            }
        }
        return score
    }

    /**
     * Rows come newest id first, because the query sorts by the id column descending. The list
     * update is run through runOnUiThread, since this also runs from the sync callback.
     */
    fun loadInvoices() {
        allInvoices.clear()
        val cursor: Cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM invoice_cost where remove = 0 ORDER BY ${InvoiceCostTable.instance.idColumn} desc;", null
        )

        while (cursor.moveToNext()) {
            val invoiceCost = InvoiceCost()
            invoiceCost.invoiceCostId = AppUtils.getLongColumn(cursor, "invoice_cost_id")
            // A row whose id reads as 0 is dropped, so it never reaches the list.
            if (invoiceCost.invoiceCostId == 0L) continue

            invoiceCost.name = Extensions.getStringColumn(cursor, "name")
            invoiceCost.unit = Extensions.getStringColumn(cursor, "unit")
            invoiceCost.price = Extensions.getDoubleColumn(cursor, "price")
            invoiceCost.timestamp = AppUtils.getLongColumn(cursor, InvoiceCostTable.instance.updateTimeColumn)
            allInvoices.add(invoiceCost)
        }
        // The cursor is closed once every row has been read.
        cursor.close()
        runOnUiThread {
            displayedInvoices.clear()
            displayedInvoices.addAll(allInvoices)
            adapter.notifyDataSetChanged()
            swipeRefresh.isRefreshing = false
        }
    }

    fun filterInvoices() {
        searchQuery = searchBar.text.trim()
        // An empty query calls the whole onResume, including super.onResume, to restore the full
        // list from the database.
        if (searchQuery.isEmpty()) {
            onResume()
            return
        }
        displayedInvoices.clear()
        adapter.notifyDataSetChanged()
        for (invoice in allInvoices) {
            invoice.score = 0
            // Scores add up per matching word. Example: with query "rice bag" and name "Rice bag
            // 10kg", both words match ignoring case, for a total of 20. A doubled space yields an
            // empty word, which every name contains, so each invoice is then listed.
            val split = searchQuery.split(" ")
            for (word in split) {
                // A word matches as typed, with normalized digits, with alef madda as plain alef, or ignoring case.
                if (
                    invoice.name.contains(word) ||
                    AppUtils.normalizeDigits(invoice.name).contains(AppUtils.normalizeDigits(word)) ||
                    invoice.name.replace("آ", "ا").contains(word.replace("آ", "ا"))||
                    invoice.name.replace("آ", "ا").contains(word.replace("آ", "ا"))||
                    invoice.name.lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault()))
                ) {
                    // A case-insensitive match earns a flat 10 points. A match found only through
                    // digit normalization or the alef replacement instead earns scoreMatches over
                    // the whole query, not just this word.
                    if (invoice.name.lowercase(Locale.getDefault())
                            .contains(word.lowercase(Locale.getDefault()))
                    ) {
                        invoice.score += 10
                    } else {
                        invoice.score += scoreMatches(invoice.name, searchQuery)
                    }
                    // InvoiceCost defines no equals, so this check compares identity. An invoice
                    // that matches several words is still listed once.
                    if (!displayedInvoices.contains(invoice)) {
                        displayedInvoices.add(invoice)
                    }
                }
            }
        }
        // The sort puts the highest score first. Collections.sort is stable, so equal scores keep
        // the newest-first database order.
        Collections.sort(
            displayedInvoices
        ) { o1: InvoiceCost, o2: InvoiceCost ->
            o2.score - o1.score
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * This is a plain row holder. filterInvoices resets score and adds to it on every pass, so
     * score has no meaning outside a search.
     */
    class InvoiceCost {
        var invoiceCostId: Long = 0L
        var name: String = ""
        var unit: String = ""
        var price: Double = 0.0
        var timestamp: Long = 0L
        var score: Int = 0
    }

    /**
     * The adapter is an inner class so it can read displayedInvoices and searchQuery straight from
     * the activity.
     */
    inner class InvoiceCostAdapter :
        RecyclerView.Adapter<InvoiceCostAdapter.InvoiceCostViewHolder>() {

        inner class InvoiceCostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = view.findViewById(R.id.tv_title)
            private val subtitleView: TextView = view.findViewById(R.id.tv_subtitle)
            val priceView: TextView = view.findViewById(R.id.price)
            val editView: TextView = view.findViewById(R.id.btn_edit)
            val detailsLayout: LinearLayout = view.findViewById(R.id.details_layout)
            private val editLayout: LinearLayout = view.findViewById(R.id.edit_layout)
            val imageView: MyImageView = view.findViewById(R.id.btn_image)
            private val unitView: TextView = view.findViewById(R.id.barcode)

            /**
             * The shared item layout is adapted for these rows: the count and checkbox views are
             * hidden, and the barcode field shows the unit label instead.
             */
            init {
                unitView.text = getString(R.string.tg_unit)
                view.findViewById<View>(R.id.count_layout).visibility = View.GONE
                view.findViewById<View>(R.id.rl_count).visibility = View.GONE
                view.findViewById<View>(R.id.check_box_view).visibility = View.GONE
                imageView.setLabel(
                    R.string.tg_choose_picture
                )
                imageView.setCornerRadios(AppUtils.getDimensionPx(R.dimen.corner_radius_large))
                AppUtils.applyRowStyle(detailsLayout)
            }
        }

        fun bindItem(holder: InvoiceCostViewHolder, pos: Int) {
            val invoice = displayedInvoices[pos]
            if (searchQuery.isEmpty()) {
                holder.titleView.text = Html.fromHtml(
                    AppUtils.wrapBold(
                        invoice.name
                    )
                )
            } else {
                // Only the first occurrence of the whole query is highlighted, and only with its
                // case as typed. Example: with name "Rice" and query "rice", the case-insensitive
                // check passes but replaceFirst finds nothing, so the title is left plain.
                var title = invoice.name
                val lname = invoice.name.lowercase(Locale.getDefault())
                val lsearchQuery = searchQuery.lowercase(Locale.getDefault())
                if (lname.contains(lsearchQuery)) {
                    title = title.replaceFirst(searchQuery, AppUtils.wrapRed(searchQuery))
                } else if (invoice.name.contains(searchQuery)) {
                    title = title.replaceFirst(searchQuery, AppUtils.wrapRed(searchQuery))
                }
                holder.titleView.text = Html.fromHtml(
                    AppUtils.wrapBold(title)
                )
            }
            
            val imageLoader = ImageLoader()
            // The cached image is keyed by id, so id 42 uses "invoice_cost_42". The row timestamp
            // is passed along with it.
            val cacheFileName = "invoice_cost_${invoice.invoiceCostId}"
            imageLoader.displayImageWithDefaults(
                self,
                cacheFileName,
                holder.imageView.img,
                invoice.timestamp
            )

            // The price label, the plainly formatted price and the app currency are joined into
            // one line.
            holder.priceView.text = Html.fromHtml(
                getString(R.string.pb_price) +
                        " : " + PriceFormatter.formatPlain(invoice.price) + " " + SupermarketApp.currency
            )

            // Tapping the details area opens the view screen with the id under "invoice_cost_id".
            // The edit button opens a bottom sheet instead.
            holder.detailsLayout.setOnClickListener {
                val intent = Intent(self, ActivityViewInvoiceCost::class.java)
                intent.putExtra("invoice_cost_id", invoice.invoiceCostId)
                startActivity(intent)
            }

            holder.editView.setOnClickListener {
                ActivityViewInvoiceCost.bottomSheet(self, invoice, invoice.invoiceCostId, invoice.timestamp)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvoiceCostViewHolder {
            val view = layoutInflater.inflate(R.layout.pb_item_remote_product, parent, false)
            return InvoiceCostViewHolder(view)
        }

        /**
         * The count follows displayedInvoices, so a filtered list shrinks the view.
         */
        override fun getItemCount() = displayedInvoices.size

        override fun onBindViewHolder(holder: InvoiceCostViewHolder, pos: Int) {
            bindItem(holder, pos)
        }
    }
}
