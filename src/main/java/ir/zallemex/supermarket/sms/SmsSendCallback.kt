/*
 * Maps each result event from SmsSendReceiver onto the status code of one SmsItem held by
 * ActivitySendSms, then redraws the whole list through the activity's adapter. Each instance is
 * tied to one item, so events for different messages stay separate. A delivery failure is stored
 * as the canceled code, not the failed one.
 */
package ir.zallemex.supermarket.sms

internal class SmsSendCallback(
    private val item: ActivitySendSms.SmsItem,
    private val sms: ActivitySendSms
) : SmsSendReceiver.SmsResultListener {

    override fun onDelivered() {
        this.item.status = this.sms.statusDelivered
        this.sms.adapter.notifyDataSetChanged()
    }

    override fun onUiReady() {
        this.item.status = this.sms.statusWaiting
        this.sms.adapter.notifyDataSetChanged()
    }

    override fun onSendSuccess() {
        this.item.status = this.sms.statusSent
        this.sms.adapter.notifyDataSetChanged()
    }

    override fun onSendFailure() {
        this.item.status = this.sms.statusFailed
        this.sms.adapter.notifyDataSetChanged()
    }

    override fun onDeliveryFailure() {
        this.item.status = this.sms.statusCanceled
        this.sms.adapter.notifyDataSetChanged()
    }
}
