package tools.calculator.calcdialog

import ir.zallemex.supermarket.R

/** The digit buttons of dialog_calc: buttonIds[d] is the button for digit d. */
class CalcButtons {
    val ids = Ids()

    class Ids {
        val buttonIds = intArrayOf(
            R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9
        )
    }
}
