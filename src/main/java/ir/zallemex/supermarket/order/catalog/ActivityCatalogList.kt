/*
 * Shows admin users a searchable list of the catalogs stored in the local database and lets them
 * add a catalog, open one, or preview it. onCreate sets up the list, the search field, the add
 * button and pull-to-refresh, then calls loadCatalogs. loadCatalogs fills allItems from the
 * catalog table and copies them into filteredItems, and filterCatalogs narrows filteredItems to
 * the rows matching the search text. The inner adapter reads only filteredItems. The list is
 * rebuilt on every resume and after each sync that pull-to-refresh starts, so changes made on the
 * add or edit screen appear on return.
 */
package ir.zallemex.supermarket.order.catalog

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.Product

import java.util.Locale

import tools.Extensions
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory

class ActivityCatalogList : ActivityRoot() {

    /**
     * Read once in onCreate and not re-read on resume; when false, every row's status line is left
     * empty.
     */
    var buyEnabled: Boolean = false
        private set
    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: CatalogAdapter
    lateinit var searchField: EditText

    /**
     * Holds the rows currently shown; adapter positions index into this list, so it must be
     * changed only together with a notifyDataSetChanged call.
     */
    val filteredItems = ArrayList<CatalogItem>()
    /**
     * Holds every row from the last loadCatalogs; filterCatalogs rebuilds filteredItems from this
     * list without querying the database again.
     */
    val allItems = ArrayList<CatalogItem>()

    private fun startAddCatalog(v: View?) {
        val intent = Intent(this@ActivityCatalogList, ActivityAddOrEditCatalog::class.java)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog_list)
        if (!MarketerPermissions.isAdmin()) {
            showErrorAndFinish()
        }
        // Cached here so onBindViewHolder can check it for each row without asking PremiumManager
        // again.
        buyEnabled = PremiumManager.isCatalog()
        recyclerView = findViewById(R.id.fragment_recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = CatalogAdapter()
        recyclerView.setAdapter(adapter)
        searchField = findViewById(R.id.search_text)
        searchField.setHint(getString(R.string.catalogs_list))
        // Only afterTextChanged does any work, so each edit to the search text reruns the whole
        // filter over allItems.
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                filterCatalogs()
            }
        })
        ViewFactory.createHintTextView(
            this,
            "کاتالوگ، لیستی از کالاها میباشد که میتوانید در بخش سفارش\u200cگیری استفاده کنید.\nدر این قسمت میتوایند چندین کاتالالوگ کالایی ثبت کنید "
        )
        findViewById<View>(R.id.btn_plus).setVisibility(View.VISIBLE)
        findViewById<View>(R.id.btn_plus).setOnClickListener { v -> startAddCatalog(v) }
        loadCatalogs()

        // The sync calls back into loadCatalogs, which clears the refresh spinner once the list
        // has been rebuilt.
        swipeRefresh.setOnRefreshListener {
            refreshCatalogsFromServer()
        }
    }

    private fun refreshCatalogsFromServer() {
        SupermarketApp.getSync().start(this) {
            loadCatalogs()
        }
    }

    /**
     * onCreate has already loaded once, so the first start queries the table twice; later resumes
     * pick up catalogs added or edited elsewhere.
     */
    override fun onResume() {
        super.onResume()
        loadCatalogs()
    }

    /**
     * At view level the method returns before clearing anything, so the lists keep what they held.
     * At partial level only rows whose insert-by-user column equals the session user name are
     * kept. At any other level every row that is not marked removed is kept, newest id first.
     */
    fun loadCatalogs() {
        val level = MarketerPermissions.getPermissionLevel(MarketerPermissions.getCatalogPermission())
        if (level == MarketerPermissions.getViewLevel()) {
            return
        }
        val userName = SessionManager.userName
        allItems.clear()
        val cursor: Cursor = SupermarketApp.getDatabase()
            .rawQuery(
                "SELECT * FROM catalog WHERE  " + CatalogTable.getRemoveColumn() + " = 0 order by id desc",
                null
            )
        while (cursor.moveToNext()) {
            // Compares the catalog row's insert-by-user column, named through Product's column
            // helper, against the logged-in user name.
            if (level == MarketerPermissions.getPartialLevel() && Extensions.getStringColumn(
                    cursor,
                    Product.getInsertByUserColumn()
                ) != userName
            ) {
                continue
            }
            val data = CatalogItem()
            // The item id comes from catalog_id, while the query orders by the table's id column,
            // and the two can differ.
            data.setId(Extensions.getLongColumn(cursor, "catalog_id"))
            data.setOnline(Extensions.getIntColumn(cursor, "is_online"))
            data.setTitle(Extensions.getStringColumn(cursor, "title"))
            // The code field holds the date-time column's text, so searching by code matches
            // against that text.
            data.setCode(
                Extensions.getStringColumn(
                    cursor,
                    CatalogTable.getDateTimeColumn()
                )
            )
            data.setTimestamp(Extensions.getLongColumn(cursor, CatalogTable.getInsertTimeColumn()))
            // Content holds '#'-separated entries; only non-empty ones are counted
            val contentData: List<String> = Extensions.getStringColumn(
                cursor,
                "content"
            ).split("#")
                .filter { it.length > 0 }
            // Example: content "12#34##56#" splits into "12", "34", "", "56", "" and the filter
            // keeps 3 entries, giving the label "3 " followed by the items string.
            data.setItemCountLabel(contentData.size.toString() + " " + this.getString(R.string.items))
            allItems.add(data)
        }
        cursor.close()
        // The empty state is set only when no rows were loaded; it is never cleared here.
        if (allItems.size == 0) {
            recyclerView.showEmptyState(R.drawable.ic_catalog, R.string.empty_catalog)
        }
        // The current search text is not reapplied, so after a reload or refresh the full list
        // shows even if the search field still has text.
        filteredItems.clear()
        filteredItems.addAll(allItems)
        adapter.notifyDataSetChanged()

        swipeRefresh.setRefreshing(false)
    }

    /**
     * An empty query restores the full list. Otherwise an item is kept if its id's digits contain
     * the query after AppUtils.normalizeDigits, or if its title or code contains the query,
     * lowercased in the default locale. For example, the query "12" keeps id 1203. Any exception
     * is swallowed and the list stays as last notified.
     */
    fun filterCatalogs() {
        try {
            val query = searchField.getText().toString()
            if (query.length == 0) {
                filteredItems.clear()
                filteredItems.addAll(allItems)
                adapter.notifyDataSetChanged()
                return
            }
            filteredItems.clear()
            // Notifies with the list empty so the adapter never reads stale positions while
            // matching items are added back.
            adapter.notifyDataSetChanged()
            for (item in allItems) {
                if (item.getId().toString()
                        .contains(AppUtils.normalizeDigits(query))
                    || item.getTitle().lowercase(Locale.getDefault()).contains(
                        query.lowercase(
                            Locale.getDefault()
                        )
                    )
                    || item.getCode().lowercase(Locale.getDefault()).contains(
                        query.lowercase(
                            Locale.getDefault()
                        )
                    )
                ) {
                    filteredItems.add(item)
                }
            }
            adapter.notifyDataSetChanged()
        } catch (e: Exception) {
        }
    }

    /**
     * Declared inner so it can read the activity's filteredItems and buyEnabled directly.
     */
    inner class CatalogAdapter : RecyclerView.Adapter<CatalogAdapter.CatalogViewHolder>() {
        private fun openCatalogItem(activity: ActivityCatalogList, item: CatalogItem, view: View?) {
            CatalogTable.openCatalog(activity, item.getId())
        }

        /**
         * The index passed is the first position of this exact object in filteredItems, since
         * CatalogItem keeps default identity equality. It is -1 if a later filter has removed the
         * item.
         */
        private fun openCatalogViewer(
            activity: ActivityCatalogList,
            item: CatalogItem,
            view: View?
        ) {
            ActivityViewCatalog.showBottomSheet(
                activity,
                item.getId(),
                activity.filteredItems.indexOf(item)
            )
        }

        /**
         * Status text has three cases: an active online label when buying is enabled and online is
         * 1, an inactive online label when online is 0, and empty in every other case, including
         * online values other than 0 and 1.
         */
        override fun onBindViewHolder(viewHolder: CatalogViewHolder, position: Int) {
            val item = filteredItems[position]
            if (buyEnabled && item.getOnline() == 1) {
                viewHolder.statusText.setText(
                    Html.fromHtml(
                        Extensions.stripSeparators(
                            "کاتالوگ آنلاین فعال"
                        )
                    )
                )
            } else if (buyEnabled && item.getOnline() == 0) {
                viewHolder.statusText.setText(
                    Html.fromHtml(
                        "کاتالوگ آنلاین غیرفعال"
                    )
                )
            } else {
                viewHolder.statusText.setText(
                    Html.fromHtml(
                        ""
                    )
                )
            }
            // The title goes through Html.fromHtml, so any markup in a title is rendered rather
            // than shown as text. The count label is appended in parentheses after
            // Extensions.removeSpaces.
            viewHolder.infoText.setText(
                Html.fromHtml(
                    item.getTitle() + Extensions.removeSpaces(
                        "  (" + item.getItemCountLabel() + ")"
                    )
                )
            )
            // Listeners are set again on every bind because holders are recycled; each one
            // captures the item bound at that moment.
            viewHolder.container.setOnClickListener { view ->
                openCatalogItem(
                    this@ActivityCatalogList,
                    item,
                    view
                )
            }
            viewHolder.actionText.setOnClickListener { view ->
                openCatalogViewer(
                    this@ActivityCatalogList,
                    item,
                    view
                )
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CatalogViewHolder {
            val view =
                LayoutInflater.from(this@ActivityCatalogList)
                    .inflate(R.layout.display_list_item, viewGroup, false)
            return CatalogViewHolder(view)
        }

        override fun getItemCount(): Int {
            return filteredItems.size
        }

        /**
         * The statusText field uses the layout's action_text view and actionText uses detail_text;
         * both are forced visible and the code_text view is hidden. labelText and imageView are
         * looked up but never set in onBindViewHolder.
         */
        inner class CatalogViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout
            val statusText: TextView
            val infoText: TextView
            val labelText: TextView
            val actionText: TextView
            val imageView: RoundedImageView

            init {
                container = view.findViewById(R.id.main_layout)
                infoText = view.findViewById(R.id.info_text)
                statusText = view.findViewById(R.id.action_text)
                labelText = view.findViewById(R.id.label_text)
                actionText = view.findViewById(R.id.detail_text)
                actionText.setVisibility(View.VISIBLE)
                statusText.setVisibility(View.VISIBLE)
                imageView = view.findViewById(R.id.image)
                infoText.setTag("m")
                view.findViewById<View>(R.id.code_text).setVisibility(View.GONE)
                AppUtils.applyRowStyle(container)
            }
        }
    }

    /**
     * Holds the display values of one catalog row, with 0 or empty-string defaults. Timestamp is
     * stored but has no getter here.
     */
    class CatalogItem {
        private var id: Long = 0
        private var title: String = ""
        private var itemCountLabel: String = ""
        private var code: String = ""
        fun setId(id: Long) {
            this.id = id
        }

        fun getId(): Long {
            return id
        }

        fun setTitle(title: String) {
            this.title = title
        }

        fun getTitle(): String {
            return title
        }

        fun setItemCountLabel(itemCountLabel: String) {
            this.itemCountLabel = itemCountLabel
        }

        fun getItemCountLabel(): String {
            return itemCountLabel
        }

        fun setCode(code: String) {
            this.code = code
        }

        fun getCode(): String {
            return code
        }

        fun setTimestamp(timestamp: Long) {
            this.timestamp = timestamp
        }

        private var online = 0
        fun setOnline(online: Int) {
            this.online = online
        }

        fun getOnline(): Int {
            return online
        }

        private var timestamp: Long = 0
    }
}
