/*
 * Mutable holder for one invoice row, shared by the popup save callbacks and ListMaker; they write
 * the edited values into it and, for new rows, append it to ListMaker.structs.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import ir.zallemex.supermarket.product.store.StoreTable

class ListStruct {
    var back_attach_id      = 0L

    var inout_id            = 0L

    var  ///// for service
        service_id          = 0L

    var invoice_cost_id     = 0L
    var off_percent         = 0.0
    var count               = 0.0

    var tax                 = 0.0

    var ///// for service fix price
        service_fix_price   = 0.0

    var product_id          = 0L

    /**
     * This is evaluated separately for each new instance, so each row starts with the store id
     * that the default lookup returns when the row is created.
     */
    var store_id            = StoreTable.getDefaultStoreId()

    var sku_id              = 0L
    var name                = ""
    var unit                = ""
    var sub_unit            = ""
    var fee                 = 0.0
    var off                 = 0.0

    var expire_date         = ""

    var invoice_info        = ""
    var isSub               = false
    var is_remove           = false
    var invoice_row_id      = 0
    var is_edited           = false
    var haveSubProduct      = false
    var selectedPriceColumName = ""
    var expire_date_type    = 0
}
