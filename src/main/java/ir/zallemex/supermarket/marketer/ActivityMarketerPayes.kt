/*
 * Lists the payments in the local pay_recive table whose receiver is the marketer passed in the
 * marketer_id intent extra. onCreate reads the id and name extras, sets the toolbar title and
 * wires the adapter. onResume calls read every time, which rebuilds the shared items list from the
 * database, sorts it by parsed date and refreshes the adapter. Tapping a row opens that payment by
 * its pay_recive_id.
 */
package ir.zallemex.supermarket.marketer

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import tools.AppUtils
import tools.Extensions
import tools.ImageLoader
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView

class ActivityMarketerPayes : ActivityRoot() {
    /**
     * Zero when the marketer_id extra is missing, in which case the query matches receiver_id = 0.
     */
    private var marketerId = 0L
    private var marketerName = ""
    lateinit var recyclerView:MyRecyclerView
    private lateinit var adapter: PayesAdapter
    val items = ArrayList<PayItem>()

    class PayItem {
        var id = 0L
        var title = ""
        var time = 0L
        var amount = 0.0
        var imageId = 0L
    }

    inner class PayesAdapter : RecyclerView.Adapter<PayesAdapter.PayesViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PayesViewHolder {
            val view = LayoutInflater.from(self).inflate(R.layout.view_list, viewGroup, false)
            return PayesViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: PayesViewHolder, position: Int) = bindPayment(viewHolder, position)

        override fun getItemCount(): Int = items.size

        private fun bindPayment(holder: PayesViewHolder, position: Int) {
            val item = items[position]
            // The amount is formatted plain and followed by the app currency; the date text stored
            // in title is shown small beneath it.
            holder.amountView.text = Html.fromHtml(getString(R.string.amount) + ": " + PriceFormatter.formatPlain(item.amount) + " " + SupermarketApp.currency)
            holder.titleView.text = Html.fromHtml(AppUtils.wrapSmall(item.title))
            // The image key is built from the payment id, and the update-time value read into
            // imageId is passed along with it.
            ImageLoader().displayImageWithDefaults(self, "pay_recive_${item.id}", holder.imageView.img, item.imageId)
            holder.container.setOnClickListener {
                startActivity(Intent(self, ActivityViewPayResive::class.java).putExtra("pay_recive_id", item.id))
            }
        }

        inner class PayesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val container: LinearLayout = itemView.findViewById(R.id.lyt_body)
            val dateView: TextView = itemView.findViewById(R.id.text1)
            val amountView: TextView = itemView.findViewById(R.id.text2)
            val titleView: TextView = itemView.findViewById(R.id.text3)
            val imageView: MyImageView = itemView.findViewById(R.id.image2)

            /**
             * The date row is hidden because the date text already appears in titleView.
             */
            init {
                dateView.visibility = View.GONE
                imageView.setLabel(R.string.pay)
                imageView.setCornerRadios(AppUtils.getDimensionPx(R.dimen._2sdp))
                AppUtils.applyLayoutDirection(container)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.list_new)
        recyclerView =  findViewById(R.id.recycler_view)

        marketerId = intent.getLongExtra("marketer_id", 0L)
        // toString turns a missing name extra into the text "null" in the toolbar title.
        marketerName = intent.getStringExtra("name").toString()
        setToolbarTitle(getString(R.string.marketerPayments) + " \"" + marketerName + "\"")
        if (!MarketerPermissions.isAdmin()) {
            showErrorAndFinish()
        }
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = PayesAdapter()
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        // Reloading on every resume shows changes made in the detail screen when the user returns.
        super.onResume()
        read()
    }

    fun read() {
        // Clearing first keeps repeated resumes from duplicating rows.
        items.clear()
        val cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM pay_recive WHERE remove = 0 AND receiver_id = $marketerId ",
            null
        )
        while (cursor.moveToNext()) {
            val item = PayItem()
            item.id = Extensions.getLongColumn(cursor, "pay_recive_id")
            // Rows without a payment id are skipped.
            if (item.id == 0L) {
                continue
            }
            item.amount = Extensions.getDoubleColumn(cursor, "amount")
            item.title = Extensions.getStringColumn(cursor, PayReciveTable.instance.dateTimeColumn)
            item.imageId = Extensions.getLongColumn(cursor, PayReciveTable.instance.updateTimeColumn)
            // The same date text is parsed into time only for the sort below.
            item.time = AppUtils.parseDateToLong(item.title)
            items.add(item)
        }
        // The cursor is closed before sorting; the comparator's parameter names are swapped, so
        // for times 100 and 200 the payment at 200 comes first.
        cursor.close()
        // newest payments first
        items.sortWith { o2, o1 -> o1.time.compareTo(o2.time) }
        // The adapter is notified once, after the list is complete and sorted.
        adapter.notifyDataSetChanged()
    }
}
