/*
 * Shows five intro pages in a ViewPager, built in code by IntroAdapter from two resource arrays
 * read at the same position. The page listener and the Next button both work from the current
 * position: Next moves one page on, and on the last page its label and its action switch to login.
 * Skip and the last Next both go through openLogin, which ends this screen.
 */
package tools.activity.intro

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import ir.zallemex.supermarket.R
import tools.activity.ActivityMustLogin

/**
 * First-run intro, opened once by ActivitySplash (pref mustViewIntro): one page per part of the app,
 * then the login screen. Skip goes to the login screen at once.
 */
class AppIntroViewPager : AppCompatActivity() {
    /**
     * Both arrays are read at the same position, so they must stay the same length; pageTexts.size
     * alone sets the page count and the last index.
     */
    private val pageTexts = intArrayOf(R.string.slogan, R.string.manage_persons, R.string.manage_inventory, R.string.manage_financial, R.string.reports)
    private val pageImages = intArrayOf(R.drawable.logo, R.drawable.supermarket, R.drawable.supermarket, R.drawable.supermarket, R.drawable.supermarket)
    lateinit var viewPager: ViewPager
    lateinit var txtNext: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        viewPager = findViewById(R.id.viewPager)
        txtNext = findViewById(R.id.txtNext)
        viewPager.adapter = IntroAdapter()
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateNextText(position)
            }
        })
        // The page listener reports only later selections, so the label of the first page is set
        // here.
        updateNextText(0)
        txtNext.setOnClickListener {
            // With five pages, Next steps from index 0 up to 4; tapped on index 4 it opens login
            // instead.
            if (viewPager.currentItem < pageTexts.size - 1) viewPager.currentItem = viewPager.currentItem + 1
            else openLogin()
        }
        findViewById<View>(R.id.txtSkip).setOnClickListener { openLogin() }
    }

    private fun updateNextText(position: Int) {
        txtNext.setText(if (position < pageTexts.size - 1) R.string.intro_next else R.string.login)
    }

    /**
     * finish takes the intro off the back stack, so Back from the login screen does not return
     * here.
     */
    private fun openLogin() {
        startActivity(Intent(this, ActivityMustLogin::class.java))
        finish()
    }

    inner class IntroAdapter : PagerAdapter() {
        override fun getCount(): Int = pageTexts.size

        /**
         * instantiateItem returns the page view itself as the key, so an identity check finds the
         * page.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = LinearLayout(this@AppIntroViewPager)
            page.orientation = LinearLayout.VERTICAL
            page.gravity = Gravity.CENTER
            val image = ImageView(this@AppIntroViewPager)
            image.setImageResource(pageImages[position])
            page.addView(image)
            val text = TextView(this@AppIntroViewPager)
            text.gravity = Gravity.CENTER
            text.setText(pageTexts[position])
            // getDimension already gives pixels, so the size is set in px and is not scaled a
            // second time.
            text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_large))
            page.addView(text)
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }
}
