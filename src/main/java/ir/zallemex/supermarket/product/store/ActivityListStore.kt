/*
 * Lists the stores whose remove flag is 0 in a RecyclerView, reloading them from the store table
 * on every onResume and on pull-to-refresh. loadStores rebuilds a notice at the top of lytAll
 * showing the store limit, then reads rows into allStores. When the permission level is partial,
 * it keeps only the current user's stores. It then copies the result into stores and refreshes
 * StoreAdapter. Each row's container opens ActivityViewStore, and its detail button opens that
 * class's bottom sheet. The add button checks the active-store limit first, then either offers a
 * subscription or opens ActivityAddOrEditStore.
 */
package ir.zallemex.supermarket.product.store

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.marketer.MarketerPermissions
import tools.AppUtils
import tools.Extensions.Companion.getLongColumn
import tools.Extensions.Companion.getStringColumn
import tools.ImageLoader
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.activity.login.SessionManager
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory

class ActivityListStore : ActivityRoot() {
    /**
     * allStores holds every row kept by the last load. stores is what the adapter shows, currently
     * a full copy of allStores.
     */
    private val allStores = ArrayList<StoreItem>()
    val stores = ArrayList<StoreItem>()
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: StoreAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_store)

        // The screen closes when the viewStore level equals viewLevel. The return keeps the
        // recycler setup from running on a finishing activity.
        if (MarketerPermissions.getPermissionLevel(MarketerPermissions.viewStore) == MarketerPermissions.viewLevel) {
            AppUtils.showToastRes(this, R.string.you_dont_have_permission)
            finish()
            return
        }

        recyclerView = findViewById(R.id.recyclerView)

        setPageTitle(getString(R.string.stores))

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = StoreAdapter()
        recyclerView.adapter = mAdapter

        swipeRefresh.setOnRefreshListener { onRefresh() }
        findViewById<View>(R.id.btnAdd).setOnClickListener { onAddClick() }
    }

    /**
     * Reloading in onResume picks up stores added or edited in ActivityAddOrEditStore once the
     * user returns here.
     */
    override fun onResume() {
        super.onResume()
        loadStores()
    }

    private fun onRefresh() {
        loadStores()
        // loadStores runs synchronously, so the refresh spinner can be stopped as soon as it
        // returns.
        swipeRefresh.isRefreshing = false
    }

    private fun onAddClick() {
        // This is the same <= test the add screen uses. With maxStore 2 and 2 active stores, the
        // popup appears instead of the form, and its action opens the activation screen.
        if (PremiumManager.maxStore <= StoreTable.countActive()) {
            PopUps.showDefaultPopUp(
                self,
                getString(R.string.max_store),
                getString(R.string.max_store_desc),
                getString(R.string.buy_subscription),
                ""
            ) { openActivation() }
        } else
            startActivity(Intent(self, ActivityAddOrEditStore::class.java))
    }

    private fun openActivation() {
        startActivity(Intent(self, ActivityActivationNew::class.java).putExtra("onlyMaduals", true))
    }

    private fun onActivationClick(v: View) {
        startActivity(Intent(self, ActivityActivationNew::class.java).putExtra("onlyMaduals", true))
    }

    private fun loadStores() {
        val lytAll = findViewById<LinearLayout>(R.id.lytAll)
        // A TextView at index 0 is removed because that is where the previous load inserted its
        // notice, so repeated loads keep a single notice.
        if (lytAll.getChildAt(0) is TextView) lytAll.removeViewAt(0)
        val desc =
            ViewFactory.createTextView(
                self, text = getString(R.string.max_store_notice)
                    .replace("\u066a", AppUtils.bold("" + PremiumManager.maxStore)),
                gravity = Gravity.CENTER
            )
        desc.setPadding(30, 30, 30, 30)
        lytAll.addView(desc, 0)
        desc.setOnClickListener { onActivationClick(desc) }

        // At partialLevel, only rows whose insert-by-user column equals the session user name are
        // kept.
        val forSelect =
            MarketerPermissions.getPermissionLevel(MarketerPermissions.viewStore) == MarketerPermissions.partialLevel
        val userName = SessionManager.userName
        val defaultStoreId = StoreTable.defaultStoreId
        // Both lists are cleared before the query, so a reload replaces the previous items rather
        // than adding to them.
        allStores.clear()
        stores.clear()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM store WHERE remove = 0",
            null
        )
        while (cursor.moveToNext()) {
            if (forSelect)
                if (userName != cursor.getStringColumn(StoreTable.insertByUserColumn)) continue
            val item = StoreItem()
            item.id = cursor.getLongColumn("store_id")
            item.name = cursor.getStringColumn("name")
            item.imageId = cursor.getLongColumn(StoreTable.updateTimeColumn)
            // Only items whose id equals StoreTable.defaultStoreId are flagged active.
            item.isActive = defaultStoreId == item.id
            allStores.add(item)
        }
        cursor.close()

        stores.addAll(allStores)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Reads from the outer stores list. Any change to that list must be followed by
     * notifyDataSetChanged, as loadStores does.
     */
    inner class StoreAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
            val view = LayoutInflater.from(this@ActivityListStore).inflate(
                R.layout.recycle_restore_item,
                parent, false
            )
            return StoreViewHolder(view)
        }

        override fun getItemCount(): Int {
            return stores.size
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates StoreViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as StoreViewHolder, position)
        }

        fun bindItem(viewHolder: StoreViewHolder, position: Int) {
            val item = stores[position]

            ImageLoader().displayImage(self, "store_" + item.id, viewHolder.image, item.imageId)
            viewHolder.nameView.text = Html.fromHtml(AppUtils.bold(item.name))
            // statusView gets the same text for every item. The active state appears only as a
            // small red suffix added to the name.
            viewHolder.statusView.setText(R.string.active_product)
            if (item.isActive)
                viewHolder.nameView.text = Html.fromHtml(
                    AppUtils.bold(item.name)
                            + AppUtils.small(AppUtils.red("" + " (${getString(R.string.active)}) "))
                )
            // Listeners are set again on every bind, so a recycled view acts on the item now at
            // its position.
            viewHolder.detailView.setOnClickListener { view: View -> onItemClick(item, view) }
            viewHolder.container.setOnClickListener { view: View -> openStoreView(item, view) }
        }

        private fun onItemClick(item: StoreItem, v: View) {
            ActivityViewStore.bottomSheet(self, item, item.id, item.imageId)
        }

        /**
         * Looks up the row views once per holder. It hides the next and send buttons of the shared
         * row layout and styles the container.
         */
        inner class StoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout
            val nameView: TextView
            val image: RoundedImageView
            val statusView: TextView
            val detailView: TextView

            init {
                container = view.findViewById(R.id.lytBase)
                nameView = view.findViewById(R.id.txtName)
                image = view.findViewById(R.id.imgPerson)
                statusView = view.findViewById(R.id.txtStatus)
                detailView = view.findViewById(R.id.btnDetail)
                view.findViewById<View>(R.id.btnNext).visibility = View.GONE
                view.findViewById<View>(R.id.btnSend).visibility = View.GONE
                AppUtils.styleContainer(container)
            }
        }

        private fun openStoreView(item: StoreItem, view: View) {
            val intent = Intent(self, ActivityViewStore::class.java)
            intent.putExtra("store_id", item.id)
            startActivity(intent)
        }
    }

    /**
     * Plain holder for one store row. imageId carries the row's update-time value for ImageLoader,
     * and isActive marks the default store.
     */
    class StoreItem() {
        var id: Long = 0
        var name = ""
        var imageId: Long = 0
        var isActive: Boolean = false
    }
}
