/*
 * Recomputes the totals for the report's person through Person.updateTotals and stores its Boolean
 * result in the shared flag, replacing any earlier value.
 */
package ir.zallemex.supermarket.report.report_product_person

import ir.zallemex.supermarket.person.person.Person
import kotlin.jvm.internal.Ref

class ReadReportUpdateAction(
    private val haveChanges: Ref.BooleanRef,
    private val report: ActivityReport
) : () -> Unit {

    override fun invoke() {
        val personId = report.personId
        this.haveChanges.element = Person.updateTotals(personId, true)
    }
}
