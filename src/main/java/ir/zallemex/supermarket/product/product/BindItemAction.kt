package ir.zallemex.supermarket.product.product

class BindItemAction(
    val product: ActivityListProduct,
    val item: ActivityListProduct.ProductItem,
    val viewHolder: ActivityListProduct.Adapter.ProductViewHolder
) : () -> Unit {
    override fun invoke() {
        bind()
    }

    /**
     * Defers the adapter's bindPriceText call for this item and holder until invoked.
     */
    private fun bind() {
        product.adapter.bindPriceText(
            product,
            item,
            viewHolder
        )
    }
}
