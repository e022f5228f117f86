/*
 * One-argument Boolean callback holding a ProductShareBase; it throws NullPointerException when
 * given true and does nothing when given false.
 */
package ir.zallemex.supermarket.product.product

import kotlin.jvm.internal.Lambda

internal class OnCreateToggle(private val outer: ProductShareBase) : Lambda<Unit>(1), Function1<Boolean, Unit> {
    override fun invoke(isChecked: Boolean) {
        if (isChecked) {
            throw NullPointerException()
        }
    }
}
