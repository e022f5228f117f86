/*
 * Shows the services stored in the local database as a searchable list, with access and premium
 * limits applied. The lists are filled when the activity resumes: loadServices reads the rows into
 * allItems and copies them into filteredItems, which the adapter displays. Each edit in the search
 * bar calls search, which scores allItems against the query words and rebuilds filteredItems in
 * score order. The search text, the query field and the two lists are shared state, and
 * loadServices, clearSearch and search each rewrite filteredItems before notifying the adapter.
 * Opening a service and adding a new one both check premium status first.
 */
package ir.zallemex.supermarket.product.product.service

import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import ir.zallemex.supermarket.product.product.service.ActivityListService.ServiceItem
import java.util.Locale
import tools.AppUtils
import tools.Extensions
import tools.ImageLoader
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar

class ActivityListService : ActivityRoot() {
    /**
     * Rows the adapter shows; during a search it holds only the matching subset of allItems,
     * highest score first.
     */
    val filteredItems = ArrayList<ServiceItem>()
    lateinit var searchBar: SearchBar
    lateinit var adapter : ServiceAdapter
    lateinit var recyclerView : MyRecyclerView
    /**
     * Every loaded row, rebuilt from the database on each loadServices call; search reads from it
     * but never changes its contents.
     */
    val allItems = ArrayList<ServiceItem>()
    /**
     * Written by search and clearSearch, and read by onBindViewHolder to decide whether names are
     * highlighted.
     */
    var query = ""
        private set
    /**
     * This starts at the same level that loadServices treats as having no view permission, so the
     * list stays empty until onCreate reads the real level.
     */
    private var filterMode = MarketerPermissions.viewLevel
    /**
     * Holds the session user name, which is compared with each row's owner column when only
     * partial access is granted.
     */
    private var filterValue = ""
    fun search() {
        query = searchBar.getText().trim()
        // An empty or all-space query goes through onResume, which reloads from the database
        // rather than reusing allItems.
        if (query.isEmpty()) {
            onResume()
            return
        }
        // The adapter is notified of the emptied list before matching starts, so it never binds
        // positions that are about to be removed.
        filteredItems.clear()
        adapter.notifyDataSetChanged()
        allItems.forEach { item ->
            item.score = 0
            // Repeated spaces give empty words, which are dropped; otherwise every name would
            // match the empty string.
            query.split(" ").filter { it.isNotEmpty() }.forEach { queryItem ->
                // Skip words that match neither directly, normalized, with alef variants unified nor case-insensitively
                if (item.name!!.contains(queryItem).not() &&
                    AppUtils.normalizeDigits(item.name)
                        .contains(AppUtils.normalizeDigits(queryItem)).not() &&
                    item.name!!.replace(("آ"), "ا").contains(
                        queryItem.replace(
                            ("آ"), ("ا")
                        )
                    )
                        .not()
                    && item.name!!.replace(("آ"), "ا").contains(queryItem.replace("آ", "ا"))
                        .not() && item.name!!.lowercase(Locale.getDefault())
                        .contains(queryItem.lowercase(Locale.getDefault()))
                        .not()
                ) {
                    return@forEach
                }
                // Example: with name "Rice Bag" and query "rice bag", each word matches when both
                // are lowercased, so the item scores 10 + 10 = 20. A word that matched only after
                // digit or alef normalization is scored by calculateScore instead.
                if (item.name!!.lowercase(Locale.getDefault())
                        .contains(queryItem.lowercase(Locale.getDefault()))
                ) {
                    item.score += 10
                } else {
                    // This scores against the single word, so each matching word adds its own
                    // amount.
                    item.score += calculateScore(item.name, queryItem)
                }
                // ServiceItem does not override equals, so this compares identity and keeps an
                // item from being added once per matching word.
                if (filteredItems.contains(item).not()) {
                    filteredItems.add(item)
                }
            }
        }
        // Sorts by descending score. The sort is stable, so items with equal scores keep the
        // database order.
        filteredItems.sortWith(Comparator<ServiceItem> { o1, o2 -> o2.score - o1.score })
        adapter.notifyDataSetChanged()
    }
    private var textWatcher: TextWatcher? = null
    /**
     * Registers a watcher that runs search after every change to the search text, including
     * changes made in code.
     */
    fun addSearchWatcher() {
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                search()
            }
        }
        searchBar.getEditText().addTextChangedListener(textWatcher)
    }
    fun clearSearch(){
        // The watcher is detached while the text is cleared, so the clear does not trigger search
        // and, through it, a database reload via onResume.
        searchBar.getEditText()
            .removeTextChangedListener(textWatcher)

        searchBar.getEditText().setText("")
        searchBar.getEditText().addTextChangedListener(textWatcher)
        query = ""
        filteredItems.clear()
        // Restores the full list directly from allItems, without querying the database again.
        filteredItems.addAll(allItems)
        adapter.notifyDataSetChanged()
    }
    override fun onBackPressed() {
        // Clearing the text fires the watcher, so the first back press resets the search and
        // reloads the list; the activity only closes when the field is already empty.
        if (searchBar.getEditText().getText().length > 0) {
            searchBar.getEditText().setText("")
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_list)
        searchBar = findViewById(R.id.search_bar)
        setTitleResId(R.string.menu_services)
        // The level read here decides in loadServices whether no rows, only the user's own rows,
        // or all rows are listed.
        filterMode = MarketerPermissions.getPermissionLevel(MarketerPermissions.viewService)
        filterValue = SessionManager.getUserName()
        recyclerView = findViewById(R.id.list)
        findViewById<View>(R.id.add_btn).visibility = View.VISIBLE
        findViewById<View>(R.id.add_btn).setOnClickListener {
            // Only users without local or server premium are limited; they get the upgrade popup
            // once five or more service ids exist.
            if (PremiumManager.isPremiumLocal().not() && PremiumManager.isPremiumServer().not()  &&
                ServiceRepository.instance.getAllServiceIds().size >= 5
            ) {
                PopUps.showProPopUp(this)
            } else {
            val i = Intent(self, ActivityAddOrEditService::class.java)
            startActivity(i)
        }}
        // The adapter, recyclerView and searchBar must be assigned here, before onResume calls
        // loadData, because loadServices and search use them.
        adapter = ServiceAdapter()
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.adapter = adapter
        recyclerView.showEmptyState(R.drawable.ic_people, 0)
        swipeRefresh.setOnRefreshListener {
            // The search is cleared first, so the refreshed rows are not shown through a filter
            // left over from an old query.
            clearSearch()
            SupermarketApp.getSync().start(this) {
                // Rows are reloaded only when the callback reports true; the spinner stops in both
                // cases.
                if (it) {loadServices()}
                swipeRefresh.setRefreshing(false)
            }
        }

        addSearchWatcher()
    }

    override fun onResume() {
        super.onResume()
       loadData()
    }

    /**
     * One list row, built from a database row in loadServices; score is only meaningful during the
     * current search.
     */
    class ServiceItem {
        var id: Long = 0
        var imageVersion: Long = 0
        var price: Double = 0.0
        var name: String = ""
        var unit: String = ""
        var score = 0
        var fixPrice: Double = 0.0
    }

    // Adds 2 for every occurrence of a query word that does not start at the beginning of the name
    fun calculateScore(productName: String?, subString: String): Int {
        var score = 0
        subString.split(" ").forEach { queryItem ->
            for (i in 1..<productName!!.length) {
                // Counts overlapping matches at every index from 1 on. Example: name "aaaa" and
                // word "aa" match at indexes 1 and 2, giving 4. An empty name gives an empty range
                // and returns 0.
                if (productName.length >= i + queryItem.length) {
                    if (productName.substring(i, i + queryItem.length) == queryItem) {
                        score += 2
                    }
                }
            }
        }
        return score
    }

    fun loadData() {
        // The spinner is switched on here and switched off by loadServices on both of its exit
        // paths.
        swipeRefresh.isRefreshing = true
        searchBar.setHint(getString(R.string.search_services))

        loadServices()
    }
    fun loadServices() {

        allItems.clear()
        // With no view permission both lists are emptied and the permission message is shown,
        // without reading the database.
        if (filterMode == MarketerPermissions.viewLevel) {
            recyclerView.showEmptyState(
                R.drawable.ic_user,
                R.string.msg_no_permission_view_marketer_list
            )
            allItems.clear()
            filteredItems.clear()
            adapter.notifyDataSetChanged()
            swipeRefresh.isRefreshing = false
            return
        }
        // Rows flagged as removed are skipped, and the sort column comes from ServiceRepository,
        // in descending order.
        val dataCursor: Cursor = SupermarketApp.getDatabase()
            .rawQuery("SELECT * FROM service where remove = 0 ORDER BY " + ServiceRepository.instance.getSortColumn() + " desc;", null)
        while (dataCursor.moveToNext()) {
            // With partial access only the current user's own services are listed
            if (filterMode == MarketerPermissions.getPartialLevel() && Extensions.getStringColumn(
                    dataCursor,
                    ServiceRepository.instance.getOwnerColumn()
                ) != filterValue
            ) {
                continue
            }

            val item = ServiceItem()
            item.id = AppUtils.getLongColumn(dataCursor, "service_id")
            // Rows with a service_id of 0 are left out of the list.
            if (item.id != 0L) {
                item.name = Extensions.getStringColumn(dataCursor, "name")
                item.unit = Extensions.getStringColumn(dataCursor, "unit")
                item.fixPrice = Extensions.getDoubleColumn(dataCursor, "fix_price")
                item.price = Extensions.getDoubleColumn(dataCursor, "price")
                item.imageVersion = AppUtils.getLongColumn(dataCursor, ServiceRepository.instance.getImageVersionColumn())
                allItems.add(item)
            }
        }
        dataCursor.close()
        // Publishes the loaded rows on the UI thread. This discards any search filter, although
        // the query field is left as it was.
        runOnUiThread {
            filteredItems.clear()
            filteredItems.addAll(allItems)
            adapter.notifyDataSetChanged()
            swipeRefresh.isRefreshing = false
            recyclerView.showEmptyState(R.drawable.ic_people, 0)
            // The empty state is first reset and then replaced with the no-services message only
            // when nothing was loaded.
            if (allItems.size==0)             {
                recyclerView.showEmptyState(R.drawable.ic_member, R.string.msg_no_services)
            }

        }
    }

    inner class ServiceAdapter : RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder>() {

        inner class ServiceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameView: TextView = view.findViewById(R.id.name)
            val priceView: TextView = view.findViewById(R.id.price)

            val container : LinearLayout = view.findViewById(R.id.container)
            val detailButton : TextView = view.findViewById(R.id.detail_btn)
            val imageView : MyImageView = view.findViewById(R.id.image)

            val unitView : TextView = view.findViewById(R.id.unit)
            val image : LinearLayout = view.findViewById(R.id.image_container)
            /**
             * Each holder has its own loader, used for whatever item is bound to it at the time.
             */
            val imageLoader = ImageLoader()
            val countView = view.findViewById<TextView >(R.id.count)

            init {
                // This layout is shared with product rows, so the raw, barcode and discount views
                // are hidden and the count label is set to the service title.
                val raw = view.findViewById<View>(R.id.raw)
                countView.text = getString(R.string.title_service)
                val barcodeView = view.findViewById<View>(R.id.barcode)
               val discountView = view.findViewById<View>(R.id.discount)

                 raw.visibility = View.GONE
                  barcodeView.visibility = View.GONE


                   discountView.visibility = View.GONE

                imageView.setLabel(R.string.no_photo)
                imageView.setCornerRadios(AppUtils.getDimensionPx(R.dimen.radius_small))
                AppUtils.applyClickEffect(container)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ServiceViewHolder {
            val view = layoutInflater.inflate(R.layout.recycler_item, viewGroup, false)
            return ServiceViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ServiceViewHolder, position: Int) {
            val item = filteredItems[position]
            if (query.isEmpty()) {
                viewHolder.nameView.text = Html.fromHtml(AppUtils.wrapBold(item.name))
            } else {
                var nameStr = item.name
                // Highlighting uses the whole query, not its separate words, and replace is
                // case-sensitive. A match found only when the case is ignored therefore leaves the
                // name unmarked.
                if (item.name!!.lowercase(Locale.getDefault())
                        .contains(query.lowercase(Locale.getDefault()))
                ) {
                    nameStr = item.name!!.replace(
                        query,
                        AppUtils.wrapRed(query)
                    )
                } else {
                    if (item.name!!.contains(query)) {
                        nameStr = item.name!!.replace(
                            query,
                            AppUtils.wrapRed(query)
                        )
                    }
                }
                viewHolder.nameView.text = Html.fromHtml(AppUtils.wrapBold(nameStr))
            }

            // The image key is built from the service id, and imageVersion is passed along with it
            // to the loader.
            viewHolder.imageLoader.displayImage(
                self,
                "service_" + item.id,
                viewHolder.imageView.getImg(),
                item.imageVersion
            )

            viewHolder.priceView.text = Html.fromHtml(
                getString(R.string.purchase_price) + " : " + PriceFormatter.formatPlain(
                    item.price
                ) + " " + SupermarketApp.getCurrency()
            )
            viewHolder.container.setOnClickListener {
                // position is the index in filteredItems at bind time, so the free limit of ten
                // depends on the current sort order and search.
                if (PremiumManager.isPremiumLocal() || PremiumManager.isPremiumServer()) {
                    startActivity(
                        Intent(self, ActivityViewService::class.java)
                            .putExtra("service_id",item.id)
                    )
                } else {
                    // Without premium only the first ten items can be opened
                    if (position < 10) {
                        startActivity(
                            Intent(self, ActivityViewService::class.java)
                                .putExtra("service_id",item.id)
                        )
                    } else {
                        PopUps.showProPopUp(self)
                    }
                }
            }
        // The detail sheet opens for every row, with no premium check.
        viewHolder.detailButton.setOnClickListener {
            ActivityViewService.showBottomSheet(self, item, item.id, item.imageVersion)
        }
        }

        override fun getItemCount(): Int {
            // The count follows filteredItems, so each change to that list must be followed by an
            // adapter notification, as every writer here does.
            return filteredItems.size
        }
    }
}
