/*
 * Keeps every received name in pendingItems, then opens the popup for the first one, using the
 * back-product loader when isBack is set.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import java.util.ArrayList

class NamesCallback(private val maker: ListMaker) : (ArrayList<String>) -> Unit {
    override fun invoke(it: ArrayList<String>) {
        maker.pendingItems.clear()
        maker.pendingItems.addAll(it)
        if (maker.isBack) {
            maker.loadProductInPopup_only_back_product(maker.activity, null, null, it[0])
        } else {
            maker.loadProductInPopup(maker.activity, null, null, it[0])
        }
    }
}
