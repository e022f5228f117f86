package ir.zallemex.supermarket.person.buy_sell.add_edit

/**
 * Passes the received Long as the last argument to loadServiceInPopup.
 */
class ServicePopupCallback(private val maker: ListMaker) : (Long) -> Unit {
    override fun invoke(l: Long) {
        maker.loadServiceInPopup(maker.activity, null, null, l)
    }
}
