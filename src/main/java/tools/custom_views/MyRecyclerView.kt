/*
 * Wraps a RecyclerView together with a "not found" panel, both inflated from recyclerview_layout.
 * setAdapter moves a data observer from the previous adapter to the new one. Every change
 * notification then runs checkEmpty, which hides the panel at once when there are items. When the
 * list is empty, it waits 500 ms and fades the panel in if the list is still empty. showEmptyState
 * sets the panel's image and message.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.zallemex.supermarket.R

import tools.activity.ActivityRoot

class MyRecyclerView : LinearLayout {
    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrSet: AttributeSet?) : super(context, attrSet) {
        initView()
    }

    lateinit var recycleView: RecyclerView
    lateinit var notFound: LinearLayout
    lateinit var txtView: TextView
    lateinit var img: ImageView

    /**
     * Called by both constructors; gives the list a vertical LinearLayoutManager by default, which
     * setLayoutManager can replace.
     */
    fun initView() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v1 = inflater.inflate(R.layout.recyclerview_layout, null)
        recycleView = v1.findViewById(R.id.rv_all_items)
        txtView = v1.findViewById(R.id.text)
        img = v1.findViewById(R.id.img_not_found)
        notFound = v1.findViewById(R.id.ll_not_found)
        recycleView.setHasFixedSize(true)
        recycleView.setLayoutManager(LinearLayoutManager(context))
        addView(v1)
    }

    /**
     * Does nothing unless the context is an Activity. A string id of 0 or less clears the text,
     * while an image id of 0 or less leaves the current image.
     */
    fun showEmptyState(imageResource: Int, stringResource: Int) {
        if (this.context is Activity) {
            (this.context as Activity).runOnUiThread {
                if (stringResource > 0) txtView.text = context.getString(stringResource)
                else txtView.text = ""
                if (imageResource > 0) img.setImageResource(imageResource)
            }
        }
    }

    /**
     * The setter goes through setAdapter so the observer is re-registered. The JvmName keeps the
     * setter's JVM signature apart from the setAdapter function.
     */
    var adapter: RecyclerView.Adapter<*>?
        get() = recycleView.adapter
        @JvmName("assignAdapter") set(value) = setAdapter(value)

    var layoutManager: RecyclerView.LayoutManager?
        get() = recycleView.layoutManager
        @JvmName("assignLayoutManager") set(value) = setLayoutManager(value)

    fun showEmptyView(imageResource: Int, stringResource: Int) = showEmptyState(imageResource, stringResource)

    /**
     * Holds the adapter the observer is currently registered on, so a replaced adapter can be
     * unregistered and stops changing the panel.
     */
    private var observedAdapter: RecyclerView.Adapter<*>? = null

    fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // Unregisters before registering, so the observer is never attached to the old and new
        // adapters at once.
        observedAdapter?.unregisterAdapterDataObserver(adapterObserver)
        observedAdapter = null
        adapter?.let {
            adapter.registerAdapterDataObserver(adapterObserver)
            observedAdapter = adapter
        }
        adapterObserver.onChanged()
        this.recycleView.setAdapter(adapter)
    }

    fun setHasFixedSize(b: Boolean) {
        this.recycleView.setHasFixedSize(b)
    }

    fun setLayoutManager(linearLayoutManager: RecyclerView.LayoutManager?) {
        this.recycleView.setLayoutManager(linearLayoutManager)
    }

    private val adapterObserver: RecyclerView.AdapterDataObserver =
        object : RecyclerView.AdapterDataObserver() {
            // Reads recycleView.adapter rather than observedAdapter. Does nothing while there is
            // no adapter.
            fun checkEmpty() {
                if ((this@MyRecyclerView.context == null)) return
                recycleView.adapter?.let {
                    if (it.itemCount > 0) {
                        notFound.visibility = View.GONE
                    } else Handler(Looper.getMainLooper()).postDelayed({
                        val anim =
                            AnimationUtils.loadAnimation(
                                this@MyRecyclerView.context,
                                R.anim.fade_in
                            )
                        // Rechecks the count after the delay: items added in the meantime hide the
                        // panel instead.
                        if (it.itemCount == 0) {
                            // Only a hidden panel is animated in, so repeated empty notifications
                            // don't replay the fade.
                            if (notFound.visibility == View.GONE) {
                                if (context == null) return@postDelayed
                                (context as? ActivityRoot)?.let {
                                    if (it.isBottomShown) return@postDelayed
                                    notFound.startAnimation(anim)
                                    notFound.visibility = View.VISIBLE
                                }
                            }

                        } else notFound.visibility = View.GONE
                    }, 500)
                }
            }

            // Every kind of notification below, whether full or ranged, leads to the same
            // checkEmpty call.
            override fun onChanged() {
                checkEmpty()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                super.onItemRangeChanged(positionStart, itemCount)
                checkEmpty()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                checkEmpty()
            }

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount)
                checkEmpty()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                super.onItemRangeRemoved(positionStart, itemCount)
                checkEmpty()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                super.onItemRangeChanged(positionStart, itemCount, payload)
                checkEmpty()
            }
        }

}
