/*
 * Dismisses the progress dialog and adds the built report sections to the report layout, according
 * to the part selector. It reads views from shared refs, which must be filled beforehand as
 * ReportSectionSelector does. Item 0 adds all four sections in the order person, product,
 * financial, benefit, and items 4, 3, 2 and 1 each add only one of them.
 */
package ir.zallemex.supermarket.report.report_all

import android.app.Dialog
import android.view.ViewGroup
import kotlin.jvm.internal.Ref
import tools.AppUtils

class ReportSectionApplier(
    private val dialog: Ref.ObjectRef<Dialog>,
    private val root: ActivityReportRoot,
    private val personView: Ref.ObjectRef<ViewGroup>,
    private val productView: Ref.ObjectRef<ViewGroup>,
    private val financialView: Ref.ObjectRef<ViewGroup>,
    private val benefitView: Ref.ObjectRef<ViewGroup>
) : () -> Unit {
    override fun invoke() {
        // Runs first, so the dialog is closed even when no section is added.
        AppUtils.dismissSafely(dialog.element)
        if (root.part_selector.currentSelectedItem == 4 || root.part_selector.currentSelectedItem == 0) {
            // A section that was never built stays null and is skipped rather than added.
            if (personView.element != null) {
                root.lytAll.addView(personView.element)
                AppUtils.applyFonts(personView.element)
            }
        }
        if (root.part_selector.currentSelectedItem == 3 || root.part_selector.currentSelectedItem == 0) {
            if (productView.element != null) {
                // Fonts are set before adding here, but after adding for the person section; both
                // give the same result.
                AppUtils.applyFonts(productView.element)
                root.lytAll.addView(productView.element)
            }
        }
        if (root.part_selector.currentSelectedItem == 2 || root.part_selector.currentSelectedItem == 0) {
            if (financialView.element != null) {
                AppUtils.applyFonts(financialView.element)
                root.lytAll.addView(financialView.element)
            }
        }
        if (root.part_selector.currentSelectedItem == 1 || root.part_selector.currentSelectedItem == 0) {
            if (benefitView.element != null) {
                AppUtils.applyFonts(benefitView.element)
                root.lytAll.addView(benefitView.element)
            }
        }
        // Applies fonts again over the whole window so that views outside the added sections are
        // covered too.
        AppUtils.applyFonts(root.window.decorView as ViewGroup)
    }
}
