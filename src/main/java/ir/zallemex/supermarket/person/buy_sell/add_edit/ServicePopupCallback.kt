package ir.zallemex.supermarket.person.buy_sell.add_edit

/**
 * Passes the received Long as the last argument to showServicePopup.
 */
class ServicePopupCallback(private val maker: ListMaker) : (Long) -> Unit {
    override fun invoke(l: Long) {
        maker.showServicePopup(maker.activity, null, null, l)
    }
}
