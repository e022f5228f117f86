package btlistener

import android.bluetooth.BluetoothDevice

/**
 * Events of bthelper.BluetoothHelper: discovery start and end, each device found, and the result
 * of a pairing request.
 */
interface BluetoothListener {
    fun onDiscoveryStarted()
    fun onDiscoveryFinished()
    fun onDeviceFound(device: BluetoothDevice)
    fun onDevicePaired(device: BluetoothDevice)
    fun onDeviceUnpaired(device: BluetoothDevice)
    fun onError(message: String)
}
