/*
 * An autocomplete adapter for products. Its filter searches a private copy of every product by
 * name, barcode or code and publishes the hits into the adapter's list. getView draws each hit
 * with a status label that is visible only for items with stock, and tapping that label hands its
 * product to onItemClick.
 */
package tools

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView
import ir.zallemex.supermarket.R
import java.util.Locale

class ProductSearchAdapter(
   private var mContext: Context,
   private var items: ArrayList<ProductServiceCost>,
   private var onItemClick: ((ProductServiceCost) -> Unit)?
) : ArrayAdapter<ProductServiceCost>(mContext, 0, 0, items) {
   /**
    * Filled from items in init. ArrayAdapter keeps items as its own backing list, which clear and
    * add in publishResults rewrite, so this copy is what keeps every product searchable.
    */
   private var allItems: ArrayList<ProductServiceCost> = ArrayList()

   private var filteredItems: ArrayList<ProductServiceCost> = ArrayList()

   fun getFilteredItems(): ArrayList<ProductServiceCost> {
      return this.filteredItems
   }

   fun getAllItems(): ArrayList<ProductServiceCost> {
      return this.allItems
   }

   override fun getFilter(): Filter {
      return object : Filter() {
         /**
          * The name is the text an AutoCompleteTextView puts in its field when a suggestion is
          * chosen.
          */
         override fun convertResultToString(resultValue: Any): CharSequence {
            return (resultValue as ProductServiceCost).name
         }

         /**
          * Runs on the filter's worker thread. A null query returns empty results, which
          * publishResults turns into an empty list.
          */
         override fun performFiltering(charSequence: CharSequence?): Filter.FilterResults {
            if (charSequence != null) {
               val found = ArrayList<ProductServiceCost>()

               // Matches the name case-insensitively, barcode and code as typed; stops after 21 hits.
               for (item in getAllItems()) {
                  if (item.name.lowercase(Locale.getDefault()).contains(charSequence.toString().lowercase(Locale.getDefault())) || item.barcode.contains(charSequence.toString()) || item.code.contains(charSequence.toString())) {
                     found.add(item)

                     if (found.size > 20) {
                        break
                     }
                  }
               }

               // Also kept for getFilteredItems, and it is assigned here on the worker thread.
               filteredItems = found
               val results = Filter.FilterResults()
               results.values = found
               results.count = found.size
               return results
            } else {
               return Filter.FilterResults()
            }
         }

         override fun publishResults(charSequence: CharSequence?, filterResults: Filter.FilterResults?) {
            // Clears the list first, so empty or null results leave no suggestions.
            clear()
            if (filterResults != null && filterResults.count > 0) {
               val list = filterResults.values as ArrayList<ProductServiceCost>

               try {
                  for (item in list) {
                     add(item)
                     notifyDataSetChanged()
                  }
               } catch (ignored: java.lang.Exception) {
               }
            }
         }
      }
   }

   /**
    * Reads items, the adapter's current list, so each position matches what the last publish
    * added.
    */
   override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      var view: View? = convertView
      if (view == null) {
         view = (mContext.getSystemService("layout_inflater") as LayoutInflater).inflate(R.layout.product_row, null)
      }

      val item: ProductServiceCost = items[position]
      val tvName: TextView = view!!.findViewById(R.id.tvName) as TextView
      val status: TextView = view.findViewById(R.id.status) as TextView
      // The label is shown when either current stock or pending stock is positive.
      if (item.stock > 0L || item.pendingStock > 0L) {
         status.visibility = View.VISIBLE
      } else {
         status.visibility = View.GONE
      }

      tvName.text = item.name
      status.setOnClickListener {
         val callback = onItemClick
         if (callback != null) {
            callback.invoke(item)
         }
      }
      return view
   }

   init {
      this.allItems.addAll(items)
   }
}
