/*
 * Turns a saved SMS draft into one personalized message per selected customer, sends them, and
 * lists each message's progress. onCreate reads the customer ids and draft id from the intent and
 * loads the draft text. It then builds the items in a background task and only afterwards attaches
 * the adapter. Tapping the bottom card asks for confirmation, marks every item as sending, and
 * sends the messages one by one on a plain thread. Each message gets its own SmsSendReceiver,
 * whose SmsSendCallback rewrites that item's status code. The items list and the integer status
 * codes are shared by the adapter, the send thread and the callbacks, and the receivers list is
 * guarded by synchronizing on it.
 */
package ir.zallemex.supermarket.sms

import android.animation.AnimatorSet
import android.app.Dialog
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import ir.zallemex.supermarket.person.person.Person

import tools.AnimationHelper
import tools.AppUtils
import tools.BackgroundTask
import tools.Extensions
import tools.PopUps
import tools.PriceFormatter
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView

class ActivitySendSms : ActivityRoot() {
    /**
     * Reads straight from the activity's items list, so every change to that list must be followed
     * by a notify call to keep the rows in step.
     */
    public inner class SmsAdapter : RecyclerView.Adapter<SmsAdapter.SmsViewHolder>() {
        public override fun getItemCount(): Int {
            return this@ActivitySendSms.items.size
        }

        public override fun onBindViewHolder(viewHolder: SmsAdapter.SmsViewHolder, i: Int) {
            bindItem(viewHolder, i)
        }

        public override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SmsAdapter.SmsViewHolder {
            val from = LayoutInflater.from(this@ActivitySendSms.self)
            return SmsViewHolder(from.inflate(R.layout.sms_item, viewGroup, false))
        }

        /**
         * Fills one row: the name with the phone appended, the message body, and a status label
         * and action label chosen by the item's status code. A code outside the listed ones sets
         * neither label, so a recycled row keeps the text it showed before.
         */
        fun bindItem(viewHolder: SmsAdapter.SmsViewHolder, i: Int) {
            val smsItem = this@ActivitySendSms.items.get(i)
            // The combined string is parsed with Html.fromHtml, so any markup in it is rendered
            // instead of shown as text.
            viewHolder.nameView.setText(Html.fromHtml(smsItem.name + AppUtils.wrapSmall(" (" + smsItem.phone + ")")))
            viewHolder.contentView.setText(smsItem.content)
            if (smsItem.status == this@ActivitySendSms.statusNone) {
                viewHolder.statusView.setText(this@ActivitySendSms.getString(R.string.no_valid_phone))
                viewHolder.actionView.setText(this@ActivitySendSms.getString(R.string.remove))
            } else if (smsItem.status == this@ActivitySendSms.statusPending) {
                viewHolder.statusView.setText(this@ActivitySendSms.getString(R.string.status_not_sent_yet))
                viewHolder.actionView.setText(this@ActivitySendSms.getString(R.string.cancel))
            } else if (smsItem.status == this@ActivitySendSms.statusSending) {
                viewHolder.statusView.setText(this@ActivitySendSms.getString(R.string.status_sending))
                viewHolder.actionView.setText(this@ActivitySendSms.getString(R.string.delete))
            } else if (smsItem.status == this@ActivitySendSms.statusSent) {
                viewHolder.statusView.setText(this@ActivitySendSms.getString(R.string.status_sent_from_app))
                viewHolder.actionView.setText(this@ActivitySendSms.getString(R.string.delete))
            } else if (smsItem.status == this@ActivitySendSms.statusDelivered) {
                viewHolder.statusView.setText(this@ActivitySendSms.getString(R.string.status_delivered))
                viewHolder.actionView.setText(this@ActivitySendSms.getString(R.string.remove))
            } else if (smsItem.status == this@ActivitySendSms.statusFailed) {
                viewHolder.statusView.setText(this@ActivitySendSms.getString(R.string.status_failed_to_send))
                viewHolder.actionView.setText(this@ActivitySendSms.getString(R.string.send))
            } else if (smsItem.status == this@ActivitySendSms.statusCanceled) {
                viewHolder.statusView.setText(this@ActivitySendSms.getString(R.string.status_canceled))
                val cancelHtml = AppUtils.wrapSmall(this@ActivitySendSms.getString(R.string.send) + this@ActivitySendSms.getString(R.string.send))
                viewHolder.actionView.setText(Html.fromHtml(cancelHtml))
            } else if (smsItem.status == this@ActivitySendSms.statusWaiting) {
                viewHolder.statusView.setText(this@ActivitySendSms.getString(R.string.status_waiting_for_reports))
                viewHolder.actionView.setText(this@ActivitySendSms.getString(R.string.remove))
            }
            viewHolder.statusView.setOnClickListener { view ->
                removeItem(smsItem, i, view)
            }
            viewHolder.actionView.setOnClickListener { view ->
                cancelItem(smsItem, i, view)
            }
        }

        /**
         * Removes a not-yet-sent item, but only while no send is running and the item is still
         * pending; any other status, or an item already gone, changes nothing.
         */
        private fun removeItem(smsItem: SmsItem, i: Int, view: View) {
            if (this@ActivitySendSms.sending) {
                return
            }
            if (smsItem.status != this@ActivitySendSms.statusPending) {
                return
            }
            // The item is found again rather than trusting the bound position, because earlier
            // removals shift positions. SmsItem does not override equals, so indexOf matches this
            // exact object.
            val index = this@ActivitySendSms.items.indexOf(smsItem)
            if (index < 0) {
                return
            }
            this@ActivitySendSms.items.removeAt(index)
            this@ActivitySendSms.adapter.notifyItemRemoved(index)
        }

        /**
         * Same guards and effect as removeItem: only a pending item is removed, and only before
         * sending starts.
         */
        private fun cancelItem(smsItem: SmsItem, i: Int, view: View) {
            if (this@ActivitySendSms.sending) {
                return
            }
            if (smsItem.status != this@ActivitySendSms.statusPending) {
                return
            }
            val index = this@ActivitySendSms.items.indexOf(smsItem)
            if (index < 0) {
                return
            }
            this@ActivitySendSms.items.removeAt(index)
            this@ActivitySendSms.adapter.notifyItemRemoved(index)
        }

        /**
         * Looks up the row's views once per inflated row and applies the card style, so binding
         * only sets text and listeners.
         */
        inner class SmsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val contentView: TextView
            val nameView: TextView
            private val cardView: CardView
            val actionView: TextView
            val statusView: TextView

            init {
                cardView = this.itemView.findViewById(R.id.cardView)
                nameView = this.itemView.findViewById(R.id.nameView)
                contentView = this.itemView.findViewById(R.id.contentView)
                actionView = this.itemView.findViewById(R.id.actionView)
                statusView = this.itemView.findViewById(R.id.statusView)
                AppUtils.applyCardStyle(cardView)
            }
        }
    }

    /**
     * One outgoing message. id holds the customer id it was built for, content is the draft after
     * tag substitution, and status is one of the codes declared below, starting at 0 (pending).
     */
    class SmsItem(
        var id: Long = 0,
        var name: String = "",
        var phone: String = "",
        var content: String = "",
        var status: Int = 0
    )

    /**
     * The intent's Long id narrowed to Int, used as the data_id in the draft lookup.
     */
    private var draftId: Int = 0
    lateinit var fabLabel: TextView
    /**
     * Shared by the adapter, the send thread and SmsSendCallback; status changes are made in place
     * on its entries.
     */
    val items = ArrayList<SmsItem>()
    private var messageText: String = ""
    lateinit var recyclerView: MyRecyclerView
    /**
     * Customer ids from the intent. A null value closes the screen, and buildItems makes one item
     * per id, duplicates included.
     */
    private var selectedCustomers: LongArray? = null
    /**
     * Set true when sending starts; while true, the send button and both row handlers ignore taps.
     */
    var sending: Boolean = false
        private set
    lateinit var adapter: SmsAdapter

    /**
     * Holds one receiver per message sent. Access is synchronized on the list itself because the
     * send thread adds to it while onPause and onDestroy unregister and clear it.
     */
    var receivers: ArrayList<SmsSendReceiver> = ArrayList()

    /**
     * Codes kept in SmsItem.status. -1 marks an item whose phone is shorter than two characters.
     */
    val statusNone: Int = -1
    val statusPending: Int = 0
    val statusSending: Int = 1
    val statusSent: Int = 2
    val statusDelivered: Int = 3
    val statusFailed: Int = 4
    val statusCanceled: Int = 5
    val statusWaiting: Int = 6
    /**
     * The recycler view replaces the refresher's children, but the adapter is attached only after
     * buildItems has run in the background, so the list is not shown while items are being filled.
     */
    protected override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        this.setContentView(R.layout.activity_recycleview_bottomview)
        setTitle(getString(R.string.sending_sms))
        setTitleResId(R.string.message)
        fabLabel = findViewById(R.id.fabLabel)
        val swipeRefresher = this.findViewById<SwipeRefreshLayout>(R.id.swife_refresher)
        swipeRefresher.removeAllViews()
        this.recyclerView = MyRecyclerView(this.self)
        swipeRefresher.addView(this.recyclerView)
        this.findViewById<View>(R.id.cardView_float).visibility = View.GONE
        this.selectedCustomers = intent.getLongArrayExtra("selected_customers")
        // Without customer ids there is nothing to build, so the screen closes before any query
        // runs.
        if (this.selectedCustomers == null) {
            finish()
            return
        }
        this.draftId = intent.getLongExtra("sms_draft_id", 0L).toInt()
        // Takes the value column of the first extraDate row matching the draft id. If no row
        // matches, messageText stays empty, no tag is found, and every item gets an empty body.
        val cursor = SupermarketApp.database.rawQuery("SELECT * FROM extraDate where data_id = '" + this.draftId + "';", null as Array<String?>?)
        if (cursor.moveToFirst()) {
            this.messageText = Extensions.getStringColumn(cursor, "value")
        }
        cursor.close()
        this.recyclerView.setHasFixedSize(true)
        this.recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = SmsAdapter()
        bottomView.cardView.setOnClickListener { view -> this.onSendClick(view) }
        // Creating items
        val showWaitDialog = AppUtils.showWaitDialog(this.self)
        // BackgroundTask gets rebuildItems as its work and refreshAndClose as the step that
        // attaches the adapter and closes the wait dialog.
        BackgroundTask(
            { rebuildItems() }, self
        ).execute { refreshAndClose(showWaitDialog) }
        this.receivers = ArrayList()
    }

    private fun rebuildItems() {
        this.buildItems()
    }

    private fun refreshAndClose(waitDialog: Dialog) {
        this.recyclerView.setAdapter(adapter)
        adapter.notifyDataSetChanged()
        AppUtils.dismissSafely(waitDialog)
    }

    /**
     * Rebuilds items from scratch, one per customer id. Tag presence is checked once on the draft
     * because it is the same for every customer. Example: with the draft "Hi " followed by the
     * second tag and a customer named Ann, the item reads "Hi Ann".
     */
    fun buildItems() {
        if (this.selectedCustomers == null) {
            return
        }
        this.items.clear()
        var availableMessage: String = this.messageText
        val nameTag: String = ActivitySmsDraftMaker.getSecondTag().trim()
        val hasNameTag: Boolean = availableMessage.contains(nameTag)
        val balanceTag: String = ActivitySmsDraftMaker.getFirstTag().trim()
        val hasBalance: Boolean = this.messageText.contains(balanceTag)
        for (person in this.selectedCustomers!!) {
            // Reset for each customer; otherwise the second customer would get the first
            // customer's already-substituted text.
            availableMessage = this.messageText
            val name: String = Person.getName(person)
            if (hasNameTag) {
                // replace swaps every occurrence, so a tag may appear several times in the draft;
                // the tag is trimmed before matching.
                availableMessage = availableMessage.replace(ActivitySmsDraftMaker.getSecondTag().trim(), name)
            }
            if (hasBalance) {
                val balanceString: String = PriceFormatter.formatNumber(Person.getBalance(person))
                // The substituted balance is the formatted balance, then a space, then the currency.
                val balanceStringWithCurrency: String = "$balanceString ${SupermarketApp.currency}"
                availableMessage = availableMessage.replace(
                    ActivitySmsDraftMaker.getFirstTag().trim(),
                    balanceStringWithCurrency
                )
            }
            // Only spaces are stripped, so "12 34" is sent as "1234" while other separators stay.
            val phone: String = Person.getPhone(person).replace(" ", "")
            this.items.add(SmsItem(person, name, phone, availableMessage))
        }
    }

    /**
     * Ignored while sending. With no items it shows a message; otherwise the confirmation popup's
     * callback starts sending.
     */
    private fun onSendClick(view: View?) {
        if (this.sending) {
            return
        }
        if (this.items.size == 0) {
            AppUtils.showMessage(this, this.getString(R.string.no_items_to_send))
        } else {
            PopUps.showDefaultPopUp(
                this.self, this.getString(R.string.sms_sending),
                this.getString(R.string.dialog_question_send),
                this.getString(R.string.words_yes)
            ) { this.startSendingConfirmed() }
        }
    }

    private fun startSendingConfirmed() {
        this.startSending()
    }
    /**
     * Checks again for items and SMS permission, and returns with no state change if either is
     * missing. It then starts the bounce on the label and sets sending. Every item is marked as
     * sending, and the actual sends go to a new thread so the per-message delays don't block the
     * UI thread.
     */
    fun startSending()
    {
        if (this.items.size == 0)
        {
            AppUtils.showMessage(this, this.getString(R.string.no_items_to_send))
            return
        }
        if (!AppUtils.checkSmsPermission(this.self))
        {
            return
        }
        val anim = AnimationHelper.playBounce(this.self, this.fabLabel)
        this.sending = true
        for (smsItem in this.items )
        {
            smsItem.status = this.statusSending
            this.adapter.notifyDataSetChanged()
        }
        Thread { sendInBackground(anim) }.start()
    }

    /**
     * Runs off the UI thread. An item whose phone is shorter than two characters gets statusNone
     * and is skipped. Every other item waits 400 ms, gets its own registered receiver, and is
     * sent. Example: three valid items take at least 1.2 s before the done popup appears.
     */
    private fun sendInBackground(anim: AnimatorSet)
    {
        for (smsItem in this.items)
        {
            if (smsItem.phone.length < 2)
            {
                smsItem.status = statusNone
                continue
            }
            Thread.sleep(400L)
            val receiver = SmsSendReceiver()
            // Locked because onPause or onDestroy may be walking and clearing the list on the main
            // thread at the same time.
            synchronized(this.receivers) {
                this.receivers.add(receiver)
            }
            // The item's callback is attached before sendSms, so the receiver already has it when
            // the send begins.
            receiver.setResultListener(SmsSendCallback(smsItem, this))
            receiver.sendSms(this.self, smsItem.phone, smsItem.content)
        }
        // Runs once every send has been started, not finished; results arrive later through the
        // callbacks.
        this.runOnUiThread { showSendDone(anim) }
    }

    /**
     * Listeners are removed before end(), so ending the bounce does not fire them; then the label
     * text is reset.
     */
    private fun showSendDone(anim: AnimatorSet) {
        val message = this.getString(R.string.sms_send_started)
        val title = this.getString(R.string.title_send_was_started)
        PopUps.showDefaultPopUp(this.self, title, message)
        anim.removeAllListeners()
        anim.end()
        this.fabLabel.clearAnimation()
        this.fabLabel.text = this.getString(R.string.send)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceivers()
    }

    override fun onDestroy() {
        unregisterReceivers()
        super.onDestroy()
    }

    /**
     * Clears the list after unregistering, so a later call, such as onDestroy after onPause, does
     * not unregister the same receivers twice.
     */
    private fun unregisterReceivers() {
        synchronized(this.receivers) {
            for (receiver in this.receivers) {
                receiver.unregister(this.self)
            }
            this.receivers.clear()
        }
    }
}
