package ir.zallemex.supermarket.person.buy_sell.add_edit

import kotlin.jvm.internal.Lambda

internal class ScanerActivityCallback(private val maker: ListMaker) :
    Lambda<Unit>(1), (String) -> Unit {
        /**
         * Each scanned code goes to onBarcodeScanned with false.
         */
        override fun invoke(code: String) { maker.onBarcodeScanned(code, false) } }
