package tools.activity

import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.R
import tools.DisplayUtils
import tools.JsonUtils
import tools.activity.login.Login
import tools.custom_views.MyRecyclerView

class ActivityMessageBox : ActivityRoot() {
    private val serverUrl       =   "http://www.market-host.example/app/supermarket/actions.php"
    val                 arrayAll        =   ArrayList<Message>()
    private var         adapter         :   MessageAdapter?     =   null
    lateinit var        recyclerView    :   MyRecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view)
        setToolbarTitle(getString(R.string.messages))

        if (!DisplayUtils.isNetworkAvailable()) {
            DisplayUtils.showToast(R.string.noInternet)
            return
        }
        recyclerView    =   findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        adapter =   MessageAdapter()
        recyclerView.setAdapter(adapter)
        swipeRefresh.isEnabled   =   true
        swipeRefresh.setOnRefreshListener    {refreshOnSwipe()}
        loadMessages()
    }

    private fun refreshOnSwipe() {
        swipeRefresh.isRefreshing = false
        loadMessages()
    }

    fun loadMessages() {
        if (!DisplayUtils.isNetworkAvailable()) {
            DisplayUtils.showToastText(getString(R.string.noInternet))
            return
        }
        swipeRefresh.isRefreshing = true
        arrayAll.clear()
        adapter!!.notifyDataSetChanged()
        val stringRequest = ReadMessagesRequest(serverUrl, Response.Listener {response ->
            onMessagesLoaded(response)
        }, Response.ErrorListener { err ->
            onMessagesError(err)
        })
        stringRequest.retryPolicy    =   DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1F)
        SupermarketApp.addRequest(stringRequest,  "")
    }

    // Loading the list marks every message as read for the current user
    private fun onMessagesLoaded(response: String?) {
        val jData  =   DisplayUtils.toJsonArray(response)
        for (i in 0 until jData.length()) {
            val       jo     =   jData.getJSONObject(i)
            val       md     =   Message()
            md.id        =   JsonUtils.getLong(jo, "id")
            md.title     =   JsonUtils.getString(jo, "title")
            md.message   =   JsonUtils.getString(jo, "message")
            md.dateTime  =   JsonUtils.getString(jo, "date_time")
            arrayAll.add(md)
            SupermarketApp.getPreferences().edit().putBoolean(Login.userName + "is_message_read" + md.id, true).apply()
            SupermarketApp.getPreferences().edit().putInt(Login.userName + "have_new_message", 0).apply()
        }
        swipeRefresh.isRefreshing = false
        swipeRefresh.isRefreshing     =   false
        adapter!!.notifyDataSetChanged()
    }

    private fun onMessagesError(err: VolleyError?) {
        swipeRefresh.isRefreshing = false
        DisplayUtils.handleVolleyError(err)
    }

    inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {
        inner class MessageViewHolder (view: View) : RecyclerView.ViewHolder(view){
            val     root         : LinearLayout
            val     title        : TextView
            val     message      : TextView
            val     dateTime     : TextView
            private val     menu         : TextView

            init{
                root         =  view.findViewById(R.id.lytRoot)
                title        =  view.findViewById(R.id.txt1)
                message      =  view.findViewById(R.id.txt2)
                dateTime     =  view.findViewById(R.id.txt3)
                menu         =  view.findViewById(R.id.txtMenu)
                dateTime.gravity     =   Gravity.LEFT
                menu.visibility      =   View.GONE
                view.findViewById<View>(R.id.imgView).visibility  =   View.GONE
                DisplayUtils.styleListRow(root)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): MessageViewHolder {
            val view    =   LayoutInflater.from(this@ActivityMessageBox).inflate(R.layout.normal_list_single, viewGroup, false)
            return  MessageViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: MessageViewHolder, i: Int) {
            val       md     =   arrayAll[i]
            viewHolder.title.text        =   Html.fromHtml(DisplayUtils.toTitleHtml(md.title))
            viewHolder.message.text      =   md.message
            viewHolder.dateTime.text     =   Html.fromHtml(DisplayUtils.toDateHtml(DisplayUtils.formatDateTime(md.dateTime, withTime = true)))
            viewHolder.root.setOnLongClickListener { copyMessage(md, it) }
        }

        // A long press copies the message text to the clipboard
        private fun  copyMessage(md: Message, view: View): Boolean {
            DisplayUtils.copyToClipboard(this@ActivityMessageBox, md.message)
            DisplayUtils.showToast(R.string.copied)
            return false
        }

        override fun getItemCount(): Int {
            return arrayAll.size
        }
    }

    class Message {
        var id          =   0L
        var title       =   ""
        var message     =   ""
        var dateTime    =   ""
    }

    companion object MessageChecker {

        // Stores how many messages of the current user are not marked as read yet
        fun checkNewMessages() {
            if (!DisplayUtils.isNetworkAvailable()) {
                return
            }

            val     userNameCopy    =   Login.userName
            val stringRequest = CheckMessagesRequest("http://www.market-host.example/app/supermarket/actions.php", Response.Listener { response ->
                updateUnreadCount(userNameCopy, response)
            }, Response.ErrorListener { err ->
                onCheckError(err)
            })
            stringRequest.retryPolicy    =   DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1F)
            SupermarketApp.addRequest(stringRequest,  "")
        }

        private fun onCheckError(err: VolleyError?) {

        }

        private fun updateUnreadCount(userName: String, response: String?) {
            val jData  =   DisplayUtils.toJsonArray(response)
            var newMessages =   0
            for (i in 0 until jData.length()) {
                val       jo     =   jData.getJSONObject(i)
                val       id     =   JsonUtils.getLong(jo, "id")
                if (!SupermarketApp.getPreferences().getBoolean(userName + "is_message_read" + id, false)) {
                    newMessages++
                }
            }
            SupermarketApp.getPreferences().edit().putInt(userName + "have_new_message", newMessages).apply()
        }
    }
}
