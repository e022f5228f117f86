/*
 * Turns a list of received codes into rows: a single code opens the popup loader with it, while
 * several codes each add a product row directly.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import java.util.ArrayList

import tools.Extensions

class CodesCallback(private val maker: ListMaker) : (ArrayList<String>) -> Unit {
    override fun invoke(it: ArrayList<String>) {
        if (it.size == 1) {
            // Codes that parse to 0 are dropped, in both the single-code and the multi-code
            // branch.
            if (Extensions.parseLongNormalized(it[0]) == 0L) return
            maker.loadProductInPopup_only_back_product(maker.activity, null, null, "", Extensions.parseLongNormalized(it[0]))
        } else {
            for (item in it)
                if (Extensions.parseLongNormalized(item) != 0L)
                    maker.addProductRow("", Extensions.parseLongNormalized(item))
        }
    }
}
