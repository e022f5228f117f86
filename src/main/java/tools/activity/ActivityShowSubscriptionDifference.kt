/*
 * Opens the subscription comparison table and stripes its rows.
 */
package tools.activity

import android.os.Bundle
import android.widget.TableLayout
import ir.zallemex.supermarket.R

class ActivityShowSubscriptionDifference : ActivityRoot() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_show_subscription_differenc)

        setToolbarTitle(getString(R.string.explain_subscription_types))

        val table = findViewById<TableLayout>(R.id.table)
        val count = table.childCount
        // Row 0 keeps its layout background. From row 1 on, odd rows get the gray fill and even
        // rows have any background cleared, giving alternating stripes.
        for (i in 1 until count) {

            if (i % 2 != 0) {
                table.getChildAt(i)
                    .setBackgroundResource(R.drawable.fill_light_gray)
            } else
                table.getChildAt(i).setBackgroundResource(0)
        }
    }
}
