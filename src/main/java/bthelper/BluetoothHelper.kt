/*
 * Wraps the default Bluetooth adapter for finding and pairing devices, and turns adapter and
 * device broadcasts into BluetoothListener calls. startScanning and pair only start work on the
 * adapter; their results arrive later through the receiver, and only while it is registered.
 * Without an adapter, isEnabled is false, getPairedDevices is empty and startScanning reports an
 * error.
 */
package bthelper

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import btlistener.BluetoothListener

/**
 * Discovery and pairing for the printer scan screen. The receiver is registered between onStart
 * and onStop; its events go to the listener set with setListener.
 */
@SuppressLint("MissingPermission")
class BluetoothHelper(private val activity: Activity) {

    /**
     * Null on a device without Bluetooth; each method that uses it checks for this.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var listener: BluetoothListener? = null
    /**
     * Guards against a second register or an unregister without a register, since unregistering an
     * unregistered receiver throws IllegalArgumentException.
     */
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            when (intent.action) {
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> listener?.onDiscoveryStarted()
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> listener?.onDiscoveryFinished()
                BluetoothDevice.ACTION_FOUND -> if (device != null) listener?.onDeviceFound(device)
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    if (device == null) return
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                    val previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
                    // BONDED reports a pairing. NONE after BONDED reports an unpairing, and NONE
                    // after BONDING reports a failed pairing. BONDING alone, or a missing extra
                    // that defaults to ERROR, reports nothing.
                    if (state == BluetoothDevice.BOND_BONDED) {
                        listener?.onDevicePaired(device)
                    } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDED) {
                        listener?.onDeviceUnpaired(device)
                    } else if (state == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
                        listener?.onError("pairing failed")
                    }
                }
            }
        }
    }

    fun setListener(listener: BluetoothListener) {
        this.listener = listener
    }

    fun onStart() {
        if (registered) return
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        activity.registerReceiver(receiver, filter)
        registered = true
    }

    fun onStop() {
        if (!registered) return
        activity.unregisterReceiver(receiver)
        registered = false
    }

    fun isEnabled(): Boolean = adapter?.isEnabled == true

    fun enable() {
        if (adapter == null || adapter.isEnabled) return
        // Only asks the user through the system dialog; the adapter may still be off when this
        // returns.
        activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
    }

    fun startScanning() {
        if (adapter == null) {
            listener?.onError("no bluetooth adapter")
            return
        }
        // A scan already running is cancelled first, so discovery starts over.
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        adapter.startDiscovery()
    }

    fun stopScanning() {
        if (adapter != null && adapter.isDiscovering) adapter.cancelDiscovery()
    }

    fun getPairedDevices(): List<BluetoothDevice> = adapter?.bondedDevices?.toList() ?: emptyList()

    fun pair(device: BluetoothDevice) {
        // False means the request was not started. Success, or a later failure, arrives through
        // ACTION_BOND_STATE_CHANGED.
        if (!device.createBond()) listener?.onError("pairing failed")
    }
}
