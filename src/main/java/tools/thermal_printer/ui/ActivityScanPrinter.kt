/*
 * Scans for nearby Bluetooth devices, lets the user pick a bonded one or pair a new one, and saves
 * the choice as the paired printer. BluetoothHelper follows the activity lifecycle: onStart
 * enables Bluetooth and starts scanning after 500 ms, onPause stops scanning and onStop hands over
 * to the helper's onStop. The helper's BluetoothListener callbacks change the shared devices list,
 * which PrinterAdapter renders by position. A completed pairing, or a tap on a bonded device,
 * stores name and address in PrinterPrefs and finishes with RESULT_OK.
 */
package tools.thermal_printer.ui

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp
import prefs.PrinterPrefs
import btlistener.BluetoothListener
import bthelper.BluetoothHelper
import tools.AppUtils
import tools.activity.ActivityRoot

class ActivityScanPrinter : ActivityRoot() {

    /**
     * The only data source for both the adapter and the click handler; the ArrayAdapter's own item
     * storage is never filled.
     */
    private val devices = ArrayList<BluetoothDevice>()
    private lateinit var bluetooth: BluetoothHelper
    private lateinit var adapter: PrinterAdapter

    lateinit var txtTitle: TextView
    lateinit var printers: ListView
    lateinit var refreshLayout: SwipeRefreshLayout


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bt_device_list)

        adapter = PrinterAdapter(this)
        // Adapter and helper must exist before initialize, since bindViews attaches the adapter
        // and setupBluetoothCallbacks registers on the helper.
        bluetooth = BluetoothHelper(this)

        setPageTitle(getString(R.string.scanning))

        initialize()

    }


    inner class PrinterAdapter(context: Context): ArrayAdapter<BluetoothDevice>(context,android.R.layout.simple_list_item_1) {

        override fun getCount(): Int {
            return devices.size
        }

        @SuppressLint("MissingPermission")
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            // A new row is inflated on every call and the recycled view is ignored, so no field
            // needs resetting between positions.
            val root = LayoutInflater.from(context).inflate(R.layout.printer_item,parent,false)
            val printerName = root.findViewById<TextView>(R.id.printerName)
            // Falls back to the address when the name is null or empty, so an unnamed device still
            // shows its address.
            printerName.text = if(devices[position].name.isNullOrEmpty())devices[position].address else devices[position].name

            // Status is hidden for unbonded devices; bonded and bonding devices get their two
            // fixed texts, anything else an empty string.
            root.findViewById<TextView>(R.id.printerStatusText).visibility = if(devices[position].bondState==BluetoothDevice.BOND_NONE) View.INVISIBLE else View.VISIBLE
            root.findViewById<TextView>(R.id.printerStatusText).text = when(devices[position].bondState){
                BluetoothDevice.BOND_BONDED->"متصل شده"
                BluetoothDevice.BOND_BONDING->"درحال اتصال..."
                else->""
            }

            root.findViewById<TextView>(R.id.printerLabel).typeface = SupermarketApp.titleFont
            root.findViewById<TextView>(R.id.printerStatusText).typeface = SupermarketApp.regularFont

            printerName.text = if(devices[position].name.isNullOrEmpty())devices[position].address else devices[position].name

            val bt = devices[position]
            if(AppUtils.isAudioDevice(bt)){
                root.findViewById<TextView>(R.id.printerLabel).text = getString(R.string.header_alt)
            }

            return root
        }




    }


    override fun onStart() {
        super.onStart()
        bluetooth.onStart()
        if(!bluetooth.isEnabled())bluetooth.enable()
        // The no-argument Handler posts to the current thread's looper, so scanning starts on the
        // main thread 500 ms after onStart.
        Handler().postDelayed({
            bluetooth.startScanning()
        },500)
    }

    override fun onPause() {
        super.onPause()
        bluetooth.stopScanning()
    }

    override fun onResume() {
        super.onResume()

    }


    override fun onStop() {
        super.onStop()
        bluetooth.onStop()
    }


    companion object


    private fun initialize(){
        bindViews()
        setupListeners()
        setupBluetoothCallbacks()
    }


    private fun setupBluetoothCallbacks(){

        bluetooth.setListener(object : BluetoothListener{
            override fun onDeviceUnpaired(device: BluetoothDevice) {
                var defaultBT = PrinterPrefs.getPairedPrinter()

                // Forgetting the stored printer stops the app from using a device that is no
                // longer bonded; the list is then updated and scanning restarts.
                if(defaultBT!=null&&defaultBT.address==device.address){
                    PrinterPrefs.clearPairedPrinter()
                }
                devices.remove(device)
                adapter.notifyDataSetChanged()
                bluetooth.startScanning()

            }

            @SuppressLint("MissingPermission")
            override fun onDevicePaired(device: BluetoothDevice) {
                // Pairing finished, so the device is saved and the screen closes with RESULT_OK.
                val dev = device.name
                val address = device.address
                PrinterPrefs.savePairedPrinter(dev,address)
                adapter.notifyDataSetChanged()
                setResult(RESULT_OK)
                finish()
            }

            override fun onDiscoveryFinished() {
                txtTitle.text = getString(R.string.scanning)
                refreshLayout.isRefreshing=false
            }

            // Each scan starts from the currently paired devices, so bonded printers stay listed
            // even when they are not advertising; onDeviceFound appends the rest.
            override fun onDiscoveryStarted() {
                refreshLayout.isRefreshing=true
                txtTitle.text = getString(R.string.discovering)
                devices.clear()
                devices.addAll(bluetooth.getPairedDevices())
                adapter.notifyDataSetChanged()
            }

            override fun onError(message: String) {
                Toast.makeText(this@ActivityScanPrinter,"Error while pairing",Toast.LENGTH_SHORT).show()
                adapter.notifyDataSetChanged()
            }

            @SuppressLint("MissingPermission")
            override fun onDeviceFound(device: BluetoothDevice) {
                // The contains check keeps a device reported several times during one scan from
                // appearing more than once.
                if(!devices.contains(device)) devices.add(device)
                adapter.notifyDataSetChanged()
                devices.contains(device)
            }

        })

    }

    @SuppressLint("MissingPermission")
    private fun setupListeners(){
        refreshLayout.setOnRefreshListener {
            bluetooth.startScanning()
            AppUtils.checkLocationPermission(this@ActivityScanPrinter)
        }
        // A bonded device is saved and returned at once; an unbonded one starts pairing, whose
        // outcome arrives through onDevicePaired or onError; a device still bonding only triggers
        // a redraw.
        printers.setOnItemClickListener { adapterView, view, i, l ->
            val printer_dev = devices[i]
            if(printer_dev.bondState == BluetoothDevice.BOND_BONDED){
                PrinterPrefs.savePairedPrinter(printer_dev.name,printer_dev.address)
                setResult(RESULT_OK)
                finish()
            }else if(printer_dev.bondState==BluetoothDevice.BOND_NONE){
                bluetooth.pair(devices[i])
            }
            adapter.notifyDataSetChanged()
        }
    }

    private fun bindViews(){
        txtTitle = findViewById(R.id.title)
        refreshLayout = findViewById(R.id.swipeRefreshLayout)
        printers = findViewById(R.id.list)
        printers.adapter = adapter
    }

}
