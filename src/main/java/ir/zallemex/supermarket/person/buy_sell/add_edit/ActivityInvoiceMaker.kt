package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostTable
import ir.zallemex.supermarket.product.product.service.ServiceRepository
import ir.zallemex.supermarket.product.product.sku.SkuQueries

import tools.AppUtils
import tools.PopUps
import tools.PriceFormatter
import tools.ProductSearchAdapter
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory

/** Builds invoice rows from the items of the current list maker. */
class ActivityInvoiceMaker : ActivityRoot() {

    companion object {
        /**
         * Shared by every instance of this screen through the companion object. The adapter
         * dereferences it with !! when it counts, binds or searches, so it must be non-null before
         * the list is shown. Otherwise those calls throw a NullPointerException.
         */
        private var listMaker: ListMaker? = null

        fun currentListMaker(): ListMaker? = listMaker

        /**
         * The activity is passed in explicitly because companion code has no instance of its own.
         * The popup shows the app name as its title, the delete prompt, and the delete and cancel
         * labels. The trailing lambda is the callback PopUps runs, and it calls onConfirmed.
         */
        private fun showConfirmDialog(self: ActivityInvoiceMaker, btn: View) {
            PopUps.showDefaultPopUp(
                self,
                self.getString(R.string.appNameFa),
                self.getString(R.string.deleteSure),
                self.getString(R.string.delete),
                self.getString(R.string.cancel)
            ) {
                onConfirmed()
            }
        }

        private fun onConfirmed() {

        }
    }

    /**
     * Assigned in onCreate. Any access before setContentView has run throws
     * UninitializedPropertyAccessException because the field is lateinit.
     */
    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: PersonAdapter
    lateinit var toolbar: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must contain the toolbar and rvDetail ids, because findViewById below expects
        // both views to exist.
        setContentView(R.layout.row_with_payments_direct_load)

        toolbar = findViewById(R.id.toolbar)
        setHeaderTitle(getString(R.string.invoice_maker))
        // The page title is the year held on SupermarketApp, converted to text.
        pageTitle = SupermarketApp.year.toString()

        // Set up views
        bottomView.txtCenter.text = getString(R.string.accept)
        // Only the centre accept text stays visible on the bottom bar, and a tap anywhere on its
        // card opens the confirmation dialog.
        bottomView.txtRight.visibility = View.GONE
        bottomView.cardView.setOnClickListener { showConfirmDialog(self = this, it) }
        disableSwipeRefresh()
        recyclerView = findViewById(R.id.rvDetail)
        // Fixed size means the RecyclerView skips relayout of its own bounds when the adapter's
        // content changes.
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter = PersonAdapter()
        recyclerView.setAdapter(adapter)
        // The hint view is built with a null parent, and padding is then applied to the returned
        // view.
        ViewFactory.createHintView(this, null,
            "قبل از اعمال تغییرات، راهنمای این بخش را مطالعه کنید.")
            .setPadding(20, 10, 20, 10)

    }

    /**
     * Rows come from the structs of the current list maker. Both the count and each bound row read
     * that list fresh, so the adapter keeps no copy of it.
     */
    inner class PersonAdapter : RecyclerView.Adapter<PersonAdapter.PersonViewHolder>() {



        /**
         * sku_id wins whenever it is positive. Otherwise the product view opens with product_id,
         * whatever its value. For example, sku_id 5 with product_id 12 opens SKU 5.
         */
        private fun openItem(item: ListStruct, self: ActivityInvoiceMaker ,it : View) {
            if (item.sku_id > 0L) {
                SkuQueries.openSku(self.getSelf(), item.sku_id)
            }else{
                Product.openViewProduct(self.getSelf(), item.product_id)
            }
        }

        inner class PersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            val container: ViewGroup = view.findViewById(R.id.rootContainer)
            val productEdit: MyEditText = view.findViewById(R.id.product)
            val countEdit: MyEditText = view.findViewById(R.id.count)
            val priceEdit: MyEditText = view.findViewById(R.id.priceEdit)
            val rowLabel: TextView = view.findViewById(R.id.rowLabel)

            /**
             * This runs once per inflated holder, not on each bind. Listeners and the search
             * adapter are therefore attached once and reused as rows are recycled.
             */
            init {
                countEdit.setHideCalculator(true)
                countEdit.setInputType1(MyEditText.decimalMode)
                priceEdit.setInputType1(MyEditText.decimalMode)
                countEdit.calBtn!!.visibility = View.GONE
                productEdit.editText.imeOptions = EditorInfo.IME_ACTION_NEXT
                countEdit.editText.imeOptions = EditorInfo.IME_ACTION_NEXT
                priceEdit.editText.imeOptions = EditorInfo.IME_ACTION_DONE
                productEdit.updateMargins(0, 8)
                priceEdit.updateMargins(8, 0)
                countEdit.updateMargins(-3, -3)
                productEdit.hintDesc = AppUtils.wrapSmall(getString(R.string.select_product))
                priceEdit.hintDesc = getString(R.string.price)
                countEdit.hintDesc = getString(R.string.count)
                productEdit.editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                    }

                    override fun afterTextChanged(s: Editable) {

                    }
                })
                // The suggestion callback returns early for a SKU, which skips the field reset at
                // the end. The product, service and invoice cost checks are independent ifs, so an
                // item with several positive ids opens several popups. After those checks, the
                // list maker's name field is made editable, cleared and focused, and this row's
                // count and price are emptied.
                val searchAdapter = ProductSearchAdapter(
                    this@ActivityInvoiceMaker,
                    Product.allItems,
                    {

                        if(it.skuId > 0) {
                            currentListMaker()!!.loadProductInPopup(
                                this@ActivityInvoiceMaker,
                                null,
                                null,
                                "sku${it.skuId}"
                            )
                            return@ProductSearchAdapter
                        }

                        if (it.productId > 0) {
                            currentListMaker()!!.loadProductInPopup(
                                this@ActivityInvoiceMaker,
                                null,
                                null,
                                "product${it.productId}"
                            )
                        }

                        if(it.serviceId > 0){
                            currentListMaker()!!.loadServiceInPopup(this@ActivityInvoiceMaker, null, null, it.serviceId )
                        }
                        if(it.invoiceCostId > 0){
                            currentListMaker()!!.loadInvoiceCostInPopup(this@ActivityInvoiceMaker, null, null, it.invoiceCostId )
                        }
                        currentListMaker()!!.edtName.setEditable1(true)
                        currentListMaker()!!.edtName.setText("")
                        currentListMaker()!!.edtName.requestFocus()
                        countEdit.setText("")
                        priceEdit.setText("")



                    }
                )


                productEdit.autoEditText.setAdapter(searchAdapter)
                productEdit.autoEditText.onItemClickListener =
                    object :
                        AdapterView.OnItemClickListener {
                        override fun onItemClick(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            // A null item at the clicked position is ignored. The checks run in
                            // order (SKU, product, service, invoice cost), and each later match
                            // overwrites price. For example, skuId 3 with productId 7 ends with
                            // the product price. When no id is positive, price stays 0.0. isBuy
                            // chooses between the buy price and the sell price for SKUs and
                            // products.
                            val item = searchAdapter.getItem(position) ?: return
                            var price = 0.0
                            if(item.skuId > 0){
                                if(currentListMaker()!!.isBuy){
                                    price = SkuQueries.getBuyPrice(item.skuId)
                                }else{
                                    price = SkuQueries.getSellPrice(item.skuId)
                                }


                            }

                            if(item.productId > 0){
                                if(currentListMaker()!!.isBuy){
                                    price = Product.getBuyPrice(item.productId)
                                }else{
                                    price = Product.getSellPrice(item.productId)
                                }

                            }
                            if(item.serviceId > 0){
                                price = ServiceRepository.getServicePrice(item.serviceId)

                            }
                            if(item.invoiceCostId > 0){
                                price = InvoiceCostTable.priceOf(item.invoiceCostId)

                            }
                            // The chosen price is stored on the list maker as well as shown in
                            // this row.
                            currentListMaker()!!.lastPrice = price
                            // The product field is locked and its button row revealed once an item
                            // is picked.
                            productEdit.setEditable1(false)
                            productEdit.lytBtn.visibility = View.VISIBLE
                            priceEdit.setText(PriceFormatter.formatNumber(price))
                            countEdit.requestFocus()
                            // Focus moves to count first, and it is filled with "1". Selecting
                            // range 0 to 1 highlights that single character, so the next keystroke
                            // replaces it.
                            countEdit.setText("1")
                            countEdit.editText.setSelection(0, 1)





                        }
                    }



                // Styling is applied to the whole row container once, after all child fields are
                // configured.
                AppUtils.applyStyle(container)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonViewHolder {
            // attachToRoot is false because the RecyclerView attaches the row itself, while parent
            // still supplies layout params.
            val view = LayoutInflater.from(this@ActivityInvoiceMaker)
                .inflate(R.layout.row_invoice_maker, parent, false)
            return PersonViewHolder(view)
        }

        /**
         * The size is read at call time, so changes to structs show only after the adapter is
         * notified.
         */
        override fun getItemCount(): Int {
            val list = currentListMaker()!!.structs
            return list.size
        }

        override fun onBindViewHolder(holder: PersonViewHolder, position: Int) {
            bindItem(holder, position)
        }

        /**
         * The label is 1-based, so position 0 shows row 1. The click listener is replaced on every
         * bind, so it always captures the item now at this position rather than one from an
         * earlier recycle.
         */
        fun bindItem(holder: PersonViewHolder, position: Int) {

            val item = currentListMaker()!!.structs[position]
            holder.productEdit.setText(item.name)

            holder.rowLabel.setText("ردیف:" + (position + 1).toString())
            holder.container.setOnClickListener { openItem(item, it = it, self = this@ActivityInvoiceMaker) }

        }
    }

}
