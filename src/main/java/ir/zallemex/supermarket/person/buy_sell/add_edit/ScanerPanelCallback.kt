/*
 * Wraps a ListMaker as a one-argument String callback, so whatever holds the callback feeds each
 * code straight into that list maker.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import kotlin.jvm.internal.Lambda

internal class ScanerPanelCallback(private val maker: ListMaker) :
    Lambda<Unit>(1), (String) -> Unit {
        /**
         * Same as ScanerActivityCallback, except onBarcodeScanned receives true.
         */
        override fun invoke(code: String) { maker.onBarcodeScanned(code, true) } }
