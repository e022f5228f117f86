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
            val sheetDialog = v0.a_2(activity)
            @SuppressLint("InflateParams") val root: View = activity.layoutInflater.inflate(
                R.layout.sheet_tools,
                null
            )
            val imgTools = root.findViewById<CircleImageView>(R.id.img_tools)
            val active_title = root.findViewById<TextView>(R.id.txt_title_tool)
            active_title.text = activity.getString(R.string.header_tools)
            imgTools.setImageResource(R.drawable.header_tools)
            val lytAll = root.findViewById<LinearLayout>(R.id.lyt_all)
            // The !! throws if sheet_tools has no lyt_all. The later call reuses the same non-null
            // value.
            AppUtils.addRowView(activity,
                lytAll!!,
                activity.getString(R.string.tools_price_to_words),
                activity.getString(R.string.tools_price_to_words_desc),
                onClickAction = {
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
                onClickAction = {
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

        toolbar().setupNavigation()

        val edtPrice = MyEditText(
            this,
            lytAll,
            inputType = MyEditText.defaultInputType(),
            hint = "\u0631\u0642\u0645 \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f"
        )
        edtPrice.addButton(R.string.copy_price) {
            // Concatenation turns the parsed number into text, for example 1500.0 becomes
            // "1500.0".
            AppUtils.copyToClipboard(this, "" + edtPrice.double)
        }
        // Uses txtResult and btnCopy, which are only assigned further down. This works because the
        // watcher fires when the user types, after onCreate has finished.
        edtPrice.addTextWatcher {

            // Empty input hides the result and copy button, but the text is still recomputed
            // below.
            if (edtPrice.string.isEmpty()) {
                txtResult.visibility = View.GONE
                btnCopy.visibility = View.GONE
            } else {
                txtResult.visibility = View.VISIBLE
                btnCopy.visibility = View.VISIBLE
            }

            txtResult.text = I.a_2().n(edtPrice.double)
        }
        // Empty text view that acts as a spacer between the input and the result.
        ViewFactory.createTextView(
            this,
            lytAll,
            ""
        )
        txtResult =
            ViewFactory.createTextView(this, lytAll, "", textSizeDimension = AppUtils.getDimension(R.dimen.dp_16))
        btnCopy = MyBtn(
            this,
            lytAll,
            title = getString(R.string.copy)
        ) {
            AppUtils.copyToClipboard(this, txtResult.text.toString())
        }
        // Hidden until something has been typed.
        btnCopy.visibility = View.GONE
    }
}
