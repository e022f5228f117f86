package ir.zallemex.supermarket.person.buy_sell.add_edit

/**
 * Exposes ListMaker.rebuildRows as a no-argument function value.
 */
class RefreshCallback(private val maker: ListMaker) : () -> Unit {
    override fun invoke() {
        maker.rebuildRows()
    }
}
