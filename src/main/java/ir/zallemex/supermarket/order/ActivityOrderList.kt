/*
 * Lists the stored orders the current marketer may see, lets the user narrow them with a search
 * box, and opens an order or its bottom sheet on tap. loadOrders reads the orderr table into
 * allOrders and copies it into filteredOrders, filterOrders rebuilds filteredOrders from allOrders
 * on every text change, and the adapter reads only filteredOrders. Both lists belong to the
 * activity, so each change to them has to be followed by a notify call on mAdapter. Loading runs
 * on create, on every resume and after a pull-to-refresh sync finishes.
 */
package ir.zallemex.supermarket.order

import android.content.Intent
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
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import tools.AppUtils
import tools.Extensions
import tools.activity.ActivityRoot
import tools.activity.login.SessionManager
import tools.custom_views.MyRecyclerView

class ActivityOrderList : ActivityRoot() {
    lateinit var edtSearch: EditText
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: OrderAdapter

    /**
     * Rows currently shown: a subset of allOrders, kept in the same highest-id-first order.
     */
    val filteredOrders = ArrayList<OrderItem>()
    /**
     * Every order that passed the permission check in the last load, and the source each search
     * filters from.
     */
    val allOrders = ArrayList<OrderItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_list)

        recyclerView = findViewById(R.id.rc)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = OrderAdapter()
        recyclerView.adapter = mAdapter

        edtSearch = findViewById(R.id.edt_search)
        edtSearch.hint = getString(R.string.search_in_orders)
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                filterOrders()
            }
        })

        findViewById<View>(R.id.tvAdd).visibility = View.VISIBLE
        findViewById<View>(R.id.tvAdd).setOnClickListener {
            startActivity(Intent(this, ActivityStartCatalog::class.java))
        }

        loadOrders()

        // Reloads only when the sync calls back, so the list is read from the database after the
        // sync has run.
        swipeRefresh.setOnRefreshListener {
            SupermarketApp.getSync().startSync(this) { loadOrders() }
        }
    }

    /**
     * Reloading on every resume picks up changes made while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        loadOrders()
    }

    /**
     * Rebuilds allOrders from the database and resets filteredOrders to all of it, so typed search
     * text is not reapplied until the text changes again. With no view permission it returns
     * early: both lists stay as they were and only the refresh spinner is stopped.
     */
    fun loadOrders() {
        val viewPerm = MarketerPermissions.getPermissionLevel(MarketerPermissions.viewOrder)
        if (viewPerm == MarketerPermissions.noneLevel) {
            swipeRefresh.isRefreshing = false
            return
        }
        val currentUser = SessionManager.getUserName()
        allOrders.clear()
        // Rows whose remove column is non-zero are left out, and rows come back highest id first.
        val query = "SELECT * FROM orderr WHERE  " + OrderTable.removeColumn + " = 0 order by id desc"
        val cursor = SupermarketApp.getDatabase().rawQuery(query, null)
        while (cursor.moveToNext()) {
            // With partial permission, only orders whose user column matches the logged-in user are listed
            if (viewPerm == MarketerPermissions.partialLevel) {
                if (Extensions.getStringColumn(cursor, Product.getUserNameColumn()) != currentUser) continue
            }
            val item = OrderItem()
            item.orderId = Extensions.getLongColumn(cursor, "orderr_id")
            item.title = Extensions.getStringColumn(cursor, "title")
            item.personId = Extensions.getLongColumn(cursor, "person_id")
            val ot = OrderTable
            item.date = Extensions.getStringColumn(cursor, ot.dateTimeColumn)
            // amount holds the insert-time column, which bindItem turns into a relative time
            // through formatTimeAgo.
            item.amount = Extensions.getLongColumn(cursor, ot.insertTimeColumn)
            // Orders with a person id of 0 or less keep an empty nickname, and bindItem then
            // leaves the parenthesised name out.
            if (item.personId > 0) {
                item.nickname = Person.getName(item.personId)
            }
            allOrders.add(item)
        }
        cursor.close()
        // The empty state is requested whenever no row got through, including when partial
        // permission skipped every row because each belonged to another user.
        if (allOrders.size == 0)
            recyclerView.showEmptyState(R.drawable.ic_category, R.string.no_order)

        filteredOrders.clear()
        filteredOrders.addAll(allOrders)
        mAdapter.notifyDataSetChanged()
        swipeRefresh.isRefreshing = false
    }

    /**
     * Keeps orders where the query is a substring of one of their fields. The order id is checked
     * against the digit-normalized raw text, while title, date and nickname are compared in lower
     * case. For example, typing 12 keeps order 3120 and any order whose title contains 12.
     */
    fun filterOrders() {
        try {
            val search = edtSearch.text.toString()
            val searchLower = search.lowercase()

            if (search.isEmpty()) {
                filteredOrders.clear()
                filteredOrders.addAll(allOrders)
                mAdapter.notifyDataSetChanged()
                return
            }

            filteredOrders.clear()
            mAdapter.notifyDataSetChanged()
            for (order in allOrders) {
                val matches = order.orderId.toString().contains(AppUtils.normalizeDigits(search)) ||
                        order.title.lowercase().contains(searchLower) ||
                        order.date.lowercase().contains(searchLower) ||
                        order.nickname.lowercase().contains(searchLower)

                if (matches) {
                    filteredOrders.add(order)
                }
            }
            mAdapter.notifyDataSetChanged()
        } catch (_: Exception) {
        }
    }

    /**
     * OrderViewHolder is the only holder this adapter creates, so onBindViewHolder can cast
     * without checking.
     */
    inner class OrderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = view.findViewById(R.id.container)
            val detailsView: TextView = view.findViewById(R.id.tvDetails)
            private val titleView: TextView = view.findViewById(R.id.tvTitle)
            private val countView: TextView = view.findViewById(R.id.tvCount)
            val priceView: TextView = view.findViewById(R.id.tvPrice)
            private val imageView: RoundedImageView = view.findViewById(R.id.image)

            /**
             * Adapts the shared product row layout for orders by showing the price view and hiding
             * the dot.
             */
            init {
                priceView.visibility = View.VISIBLE
                detailsView.tag = "m"
                view.findViewById<View>(R.id.lvCircleDot).visibility = View.GONE
                AppUtils.applyContainerStyle(container)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@ActivityOrderList).inflate(R.layout.item_product, parent, false)
            return OrderViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            bindItem(viewHolder as OrderViewHolder, position)
        }

        override fun getItemCount(): Int {
            return filteredOrders.size
        }

        /**
         * Builds an HTML string so the br tag puts the title and optional nickname on one line and
         * the date and relative time on the next.
         */
        private fun bindItem(viewHolder: OrderViewHolder, position: Int) {
            val order = filteredOrders[position]
            val timeAgo = " (${AppUtils.formatTimeAgo(order.amount)})"
            val s = order.title +
                (if (order.nickname.isNotEmpty()) Extensions.removeSpaces(" (${order.nickname})") else "") +
                    "<br>${order.date}" + Extensions.removeSpaces(timeAgo)
            viewHolder.detailsView.text = Html.fromHtml(s)

            viewHolder.container.setOnClickListener {
                OrderTable.openOrder(this@ActivityOrderList, order.orderId)
            }
            // The index is looked up at click time instead of being captured from position,
            // because filteredOrders may have been rebuilt after binding. indexOf finds this same
            // instance because OrderItem keeps the default identity equality.
            viewHolder.priceView.setOnClickListener {
                val index = filteredOrders.indexOf(order)
                ActivityViewOrder.showBottomSheet(this@ActivityOrderList, order.orderId, index)
            }
        }
    }

    /**
     * Mutable holder filled by loadOrders. Its string fields default to empty, so search and
     * binding never receive null.
     */
    class OrderItem {
        var orderId: Long = 0
        var personId: Long = 0
        var amount: Long = 0
        var nickname: String = ""
        var title: String = ""
        var date: String = ""
    }
}
