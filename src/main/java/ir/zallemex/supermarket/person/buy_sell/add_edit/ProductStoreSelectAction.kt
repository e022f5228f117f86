/*
 * Store-selection callback for a product row: it records the chosen store id in struct.store_id
 * and then calls ListMaker.bindPriceHint, where the back-product version calls
 * bindNormalPriceHint.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import tools.activity.ActivityRoot
import tools.custom_views.FormFieldView

class ProductStoreSelectAction(
    private val struct: ListStruct, private val isMultiStore: Boolean,
    private val txtStore: FormFieldView, private val activity: ActivityRoot, private val txtName: FormFieldView
) :
    (Long) -> Unit {
    override fun invoke(p1: Long) {
        struct.store_id = p1
        ListMaker.bindPriceHint(isMultiStore, txtStore, struct, activity, txtName)
    }
}
