/*
 * Turns a typed amount into Persian words, and offers a bottom sheet from which this tool and a
 * related one are launched. The screen adds an input field, a result text and a copy button to one
 * vertical layout; each edit rewrites the result through PersianNumberWords and shows or hides the
 * result and button. PersianNumberWords reads the whole part in three-digit groups with scale
 * names, and reads a rounded fraction as a count of decimal places.
 */
package tools.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.R
import tools.AppUtils
import tools.custom_views.MyBtn
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory
import tools.custom_views.addButton

class ActivityPriceToWord : ActivityRoot() {

    lateinit var txtResult: TextView
    lateinit var btnCopy: MyBtn
    lateinit var lytAll: LinearLayout

    companion object {


        @SuppressLint("CommitPrefEdits", "InflateParams")
        fun show(activity: Activity) {
            val sheetDialog = v0.SheetDialog(activity)
            @SuppressLint("InflateParams") val root: View = activity.layoutInflater.inflate(
                R.layout.sheet_tools,
                null
            )
            val imgTools = root.findViewById<CircleImageView>(R.id.img_tools)
            val active_title = root.findViewById<TextView>(R.id.txt_title_tool)
            active_title.text = activity.getString(R.string.header_tools)
            imgTools.setImageResource(R.drawable.header_tools)
            val lytAll = root.findViewById<LinearLayout>(R.id.lyt_all)
            AppUtils.addRowView(activity,
                lytAll!!,
                activity.getString(R.string.tools_price_to_words),
                activity.getString(R.string.tools_price_to_words_desc),
                onClick = {
                    activity.startActivity(
                        Intent(
                            activity,
                            ActivityPriceToWord::class.java
                        )
                    )
                })
            AppUtils.addRowView(
                activity,
                lytAll,
                activity.getString(R.string.tools_entekhab_sarmayegozari),
                activity.getString(R.string.tools_entekhab_sarmayegozari_desc),
                onClick = {
                    activity.startActivity(Intent(activity, ActivityPriceChange::class.java))
                })
            AppUtils.showBottomSheet(activity, sheetDialog, root)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_price_to_word)

        lytAll = findViewById(R.id.lyt_all)

        setToolbarTitle(getString(R.string.tools_price_to_words))

        val edtPrice = MyEditText(
            this,
            lytAll,
            inputType = MyEditText.defaultInputType,
            hintDescText = "\u0631\u0642\u0645 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f"
        )
        // Copies the parsed Double rather than the typed text, so 1250 is copied as 1250.0.
        edtPrice.addButton(R.string.copy_price) {
            AppUtils.copyToClipboard(this, "" + edtPrice.double)
        }
        // The lambda uses txtResult and btnCopy, which are assigned further down, so it must not
        // run before onCreate has built them.
        edtPrice.setWorkWatcher {

            if (edtPrice.string.isEmpty()) {
                txtResult.visibility = View.GONE
                btnCopy.visibility = View.GONE
            } else {
                txtResult.visibility = View.VISIBLE
                btnCopy.visibility = View.VISIBLE
            }

            txtResult.text = PersianNumberWords.toWords(edtPrice.double)
        }
        ViewFactory.createTextView(
            this,
            lytAll,
            ""
        )
        txtResult =
            ViewFactory.createTextView(this, lytAll, "", textSize = AppUtils.getDimension(R.dimen.dp_16))
        btnCopy = MyBtn(
            this,
            lytAll,
            title = getString(R.string.copy)
        ) {
            AppUtils.copyToClipboard(this, txtResult.text.toString())
        }
        btnCopy.visibility = View.GONE
    }
}

/**
 * Writes a number in Persian words, e.g. 1250 as "یک هزار و دویست و پنجاه". The whole part is read
 * in groups of three digits (هزار، میلیون، میلیارد…); a fraction is read after "ممیز" as a count of
 * tenths, hundredths… (at most six places).
 */
object PersianNumberWords {
    private val ones = arrayOf("", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه")
    private val teens = arrayOf("ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده")
    private val tens = arrayOf("", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود")
    private val hundreds = arrayOf("", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد")
    private val scales = arrayOf("", "هزار", "میلیون", "میلیارد", "تریلیون", "کوادریلیون")
    private val fractionNames = arrayOf("", "دهم", "صدم", "هزارم", "ده هزارم", "صد هزارم", "میلیونیم")
    private const val AND = " و "

    fun toWords(number: Double): String {
        if (number.isNaN() || number.isInfinite()) return ""
        // Going through the Double's text keeps its short decimal form, so 0.1 stays 0.1 instead
        // of the exact binary expansion. The sign is dropped here and added back at the end.
        var value = java.math.BigDecimal(number.toString()).abs()
        // Rounds half up to at most six places, then strips trailing zeros, which can leave a
        // negative scale: 100.0 becomes 1E+2 with scale -2, and 0.1234567 becomes 0.123457.
        value = value.setScale(minOf(maxOf(value.scale(), 0), fractionNames.size - 1), java.math.RoundingMode.HALF_UP).stripTrailingZeros()
        val whole = value.toBigInteger()
        var text = if (whole.signum() == 0) "صفر" else wholeToWords(whole)
        // Only a positive scale means a non-zero fraction remains, and after stripping its last
        // digit is never zero. For example, 12.345 has scale 3 and fraction 345, and takes the
        // third fraction name.
        if (value.scale() > 0) {
            val fraction = value.subtract(java.math.BigDecimal(whole)).movePointRight(value.scale()).toBigInteger()
            text += " ممیز " + wholeToWords(fraction) + " " + fractionNames[value.scale()]
        }
        // The sign is judged on the rounded value, so -0.0000001, which rounds to zero, reads as
        // zero with no minus word.
        return if (number < 0 && value.signum() != 0) "منفی $text" else text
    }

    private fun wholeToWords(number: java.math.BigInteger): String {
        // Groups are stored least significant first, so 1250 gives [250, 1]. Zero gives no groups
        // and an empty result, which is why toWords handles a zero whole part itself.
        val groups = ArrayList<Int>()
        var rest = number
        val thousand = java.math.BigInteger.valueOf(1000)
        while (rest.signum() > 0) {
            groups.add(rest.mod(thousand).toInt())
            rest = rest.divide(thousand)
        }
        // Beyond the named scales the number is too long to read.
        if (groups.size > scales.size) return number.toString()
        val parts = ArrayList<String>()
        // Walks from the highest group down and skips zero groups, so 1000005 ([5, 0, 1]) reads as
        // one million and five. Every group except the lowest gets its scale name.
        for (i in groups.indices.reversed()) {
            if (groups[i] == 0) continue
            parts.add(if (i == 0) threeDigits(groups[i]) else threeDigits(groups[i]) + " " + scales[i])
        }
        return parts.joinToString(AND)
    }

    /**
     * Expects 0 to 999. For example, 305 gives the hundreds word and five, while 20 gives only the
     * tens word because a zero unit is omitted. Pieces are joined with the same connector used
     * between groups.
     */
    private fun threeDigits(number: Int): String {
        val parts = ArrayList<String>()
        if (number >= 100) parts.add(hundreds[number / 100])
        val lastTwo = number % 100
        when {
            lastTwo >= 20 -> {
                parts.add(tens[lastTwo / 10])
                if (lastTwo % 10 != 0) parts.add(ones[lastTwo % 10])
            }
            lastTwo >= 10 -> parts.add(teens[lastTwo - 10])
            lastTwo > 0 -> parts.add(ones[lastTwo])
        }
        return parts.joinToString(AND)
    }
}
