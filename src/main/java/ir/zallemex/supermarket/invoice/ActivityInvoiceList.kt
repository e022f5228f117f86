package ir.zallemex.supermarket.invoice

import android.content.Intent
import android.database.Cursor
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
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.invoice.utils.PreInvoiceDao
import ir.zallemex.supermarket.person.person.Person

import tools.AppUtils
import tools.Extensions
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView

/**
 * Lists one person's pre-invoices, newest first, and lets each row be opened or edited.
 */
class ActivityInvoiceList : ActivityRoot() {

    private var recyclerView: MyRecyclerView? = null

    val invoices = ArrayList<Invoice>()
    var adapter: InvoiceAdapter? = null
        private set

    var personId = 0L
        private set


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_recycle)

        // A missing extra leaves personId at 0.
        personId = intent.getLongExtra("person_id", 0L)
        setPageTitle(getString(R.string.purchase_invoice)+" "+Person.getName(personId))


        recyclerView = findViewById(R.id.recycler)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(this)

        val invoiceAdapter = InvoiceAdapter()
        adapter = invoiceAdapter
        recyclerView?.adapter = invoiceAdapter

    }

    /**
     * Reloads on every resume, so changes made in the pre-invoice maker show up on return.
     */
    override fun onResume() {
        super.onResume()
        loadInvoices()
    }

    /**
     * Rebuilds the list from scratch with rows of this person not flagged as removed, highest id
     * first.
     */
    fun loadInvoices() {
        invoices.clear()

        val cursor: Cursor = SupermarketApp.database.rawQuery(
            "SELECT * FROM pre_invoice WHERE person_id = $personId and remove = 0 ORDER BY ${PreInvoiceDao.idColumn} DESC",
            null
        )

        while (cursor.moveToNext()) {
            val invoice = Invoice()
            invoice.preInvoiceId = Extensions.getLongColumn(cursor, "pre_invoice_id")
            invoice.sum = Extensions.getDoubleColumn(cursor, "sum")
            invoice.date = Extensions.getStringColumn(cursor, PreInvoiceDao.dateTimeColumn)

            invoices.add(invoice)
        }

        cursor.close()
        // Needs onCreate to have set the adapter first, and redraws the whole list.
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Holds only the columns the row shows plus the id needed to reopen it.
     */
    class Invoice {
        var preInvoiceId = 0L
        private var label: String = ""
        var sum = 0.0
        var date: String = ""
    }

    inner class InvoiceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@ActivityInvoiceList)
                .inflate(R.layout.list_row_invoice_small_sized, parent, false)
            return InvoiceViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as InvoiceViewHolder
            val invoice = invoices[position]

            // The formatted price and currency are parsed as HTML, so markup in them is rendered.
            viewHolder.amountView.text = Html
                .fromHtml(PriceFormatter.formatPlain(invoice.sum) + " " + SupermarketApp.currency)
            viewHolder.dateView.text = invoice.date

            // The maker gets both the pre-invoice id and the person so it opens that existing
            // record.
            viewHolder.rowLayout.setOnClickListener {
                val intent = Intent(
                    this@ActivityInvoiceList,
                    ActivityPreInvoiceMaker::class.java
                )
                intent.putExtra("pre_invoice_id", invoice.preInvoiceId)
                intent.putExtra("person_id", personId)
                startActivity(intent)
            }
            // A long press does the same as the edit button and consumes the event.
            viewHolder.rowLayout.setOnLongClickListener {
                viewHolder.deleteButton.callOnClick()
                true
            }

            viewHolder.deleteButton.setOnClickListener {
                ActivityPreInvoiceMaker.showBottomSheet(
                    self,
                    invoices.indexOf(invoice),
                    personId,
                    invoice.preInvoiceId
                )


            }
        }

        override fun getItemCount(): Int {
            return invoices.size
        }

        inner class InvoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val rowLayout: LinearLayout = itemView.findViewById(R.id.rowLayout)
            val amountView: TextView = itemView.findViewById(R.id.txtAmount)
            val dateView: TextView = itemView.findViewById(R.id.txtInvoiceDate)
            val deleteButton: TextView = itemView.findViewById(R.id.delete)

            init {
                // The button is always shown, and the row label is set to the edit text.
                deleteButton.visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.txtLabel)
                    .text = this@ActivityInvoiceList.getString(R.string.factor_edit)
                AppUtils.applyRowStyle(rowLayout)
            }
        }
    }
}
