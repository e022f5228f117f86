/*
 * Store-selection callback for a back-product row: it records the chosen id in struct.store_id and
 * then calls ListMaker.bindNormalPriceHint.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView

class BackProductStoreSelectAction(
    private val struct: ListStruct, private val isMultiStore: Boolean,
    private val txtStore: FormFieldView, private val activity: ActivityRoot,
    private val txtName: FormFieldView
) :
    (Long) -> Unit {
    override fun invoke(p1: Long) {
        // This is set before the hint call, so bindNormalPriceHint receives the struct with the
        // new store id.
        struct.store_id = p1
        ListMaker.bindNormalPriceHint(isMultiStore, txtStore, struct, activity, txtName)
    }
}
