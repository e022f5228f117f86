/*
 * Zero-argument callback holding a ProductShareBase; invoking it throws NullPointerException.
 */
package ir.zallemex.supermarket.product.product

import kotlin.jvm.internal.Lambda

internal class LoadAction(private val outer: ProductShareBase) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        throw NullPointerException()
    }
}
