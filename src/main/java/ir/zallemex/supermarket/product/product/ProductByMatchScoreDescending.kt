package ir.zallemex.supermarket.product.product

class ProductByMatchScoreDescending : (ActivityListProduct.ProductItem, ActivityListProduct.ProductItem) -> Int {
    /**
     * Equal scores return zero, leaving those items' relative order to the sort.
     */
    override fun invoke(o1: ActivityListProduct.ProductItem, o2: ActivityListProduct.ProductItem): Int {
        // مرتب سازی از بالا به پایین (امتیاز بیشتر = قرارگیری در ابتدای لیست)
        return o2.matchScore - o1.matchScore
    }
}
