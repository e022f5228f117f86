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
     * Defers the adapter's bindItemInfo call for this item and holder until invoked.
     */
    private fun bind() {
        ActivityListProduct.Adapter.bindItemInfo(
            product,
            item,
            viewHolder
        )
    }
}
