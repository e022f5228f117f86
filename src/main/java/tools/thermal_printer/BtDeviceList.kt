/*
 * Lists the Bluetooth devices already bonded with the phone and returns the chosen device's
 * address to the calling screen. onCreate sets up the list and pull-to-refresh, then
 * checkPermissions asks for the first missing Bluetooth permission; only when none is missing does
 * it call loadBondedDevices directly, and a successful enable-Bluetooth result also leads there.
 * loadBondedDevices rebuilds the shared devices list that DeviceAdapter reads by position. Tapping
 * a row finishes the screen with the device address under the "bt_id" extra.
 */
package tools.thermal_printer

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ir.zallemex.supermarket.R
import prefs.PrinterPrefs
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView

class BtDeviceList:ActivityRoot() {

    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter:DeviceAdapter
    lateinit var mBluetoothAdapter: BluetoothAdapter
    /**
     * Written only by loadBondedDevices and read by position by DeviceAdapter, so any change must
     * be followed by notifyDataSetChanged.
     */
    var devices:ArrayList<DeviceItem> = ArrayList()
    lateinit var refreshLayout:SwipeRefreshLayout

    /**
     * One row's data; bindDevice dereferences device with !!, so every item added must carry a
     * non-null device, which loadBondedDevices does.
     */
    class DeviceItem{
        var name:String? = null
        var address: String? = null
        var device:BluetoothDevice? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bt_device_list)
        refreshLayout = findViewById(R.id.swipeRefreshLayout)

        setPageTitle(getString(R.string.scanning))
        recyclerView = findViewById(R.id.printerList)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = DeviceAdapter()
        recyclerView.adapter= mAdapter

        // Until devices have been loaded, a pull rechecks permissions; loadBondedDevices later
        // swaps this listener for a direct reload.
        refreshLayout.setOnRefreshListener {
            checkPermissions()
        }

        checkPermissions()

        val v = window.decorView as ViewGroup
        AppUtils.applyStyle(v)

    }
    @SuppressLint("MissingPermission")
    private val requestCode = 1000
    /**
     * Requests at most one missing permission per call, in the order BLUETOOTH, BLUETOOTH_ADMIN,
     * then on Android 12 (S) and later BLUETOOTH_CONNECT and BLUETOOTH_SCAN, all under request
     * code 2.
     */
    fun checkPermissions(){
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Asks the system to turn Bluetooth on; the answer returns to onActivityResult with
            // request code 1000.
            val turnOn = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(turnOn, requestCode)
        }

        if(ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED){
            // permission isn't granted
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH), 2)
        }else if(ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_ADMIN), 2)
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED){
            // permission isn't granted
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 2)
        }else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&ContextCompat.checkSelfPermission(this,Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_SCAN), 2)
        }else{
            loadBondedDevices()
        }
    }

    /**
     * Only a RESULT_OK answer to the 1000 request reloads the list; any other code or a refusal
     * leaves it as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != this.requestCode) {
            return
        }
        if (resultCode != RESULT_OK) {
            return
        }
        loadBondedDevices()
    }

    @SuppressLint("MissingPermission")
    fun loadBondedDevices(){
        // The stored printer is cleared on every load, so the user has to pick a device again
        // before one is saved.
        PrinterPrefs.clearPairedPrinter()
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // From here on, a pull reloads the bonded list instead of rechecking permissions.
        refreshLayout.setOnRefreshListener {
            loadBondedDevices()
        }

        // Cleared first so repeated refreshes do not add the same devices twice.
        devices.clear()

        refreshLayout.isRefreshing=true
        // Only devices already bonded are returned; nothing is discovered here, so unpaired nearby
        // devices never appear.
        val pairedDevices= mBluetoothAdapter.bondedDevices
        for(p in pairedDevices){
            val item = DeviceItem()
            item.name = p.name
            item.address = p.address
            item.device = p
            devices.add(item)
        }
        // stop discovering
        mBluetoothAdapter.cancelDiscovery()
        mAdapter.notifyDataSetChanged()
        refreshLayout.isRefreshing=false
    }


    /**
     * Inner class so it reads the activity's devices list and mBluetoothAdapter.
     */
    inner class DeviceAdapter: RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>(){


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val inflater = LayoutInflater.from(self)
            val view = inflater.inflate(R.layout.printer_item,parent,false)
            return DeviceViewHolder(view)
        }

        override fun getItemCount(): Int {
            return devices.size
        }

        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            bindDevice(holder,position)
        }

        /**
         * Views are looked up once per inflated row and reused on every bind of that holder.
         */
        inner class DeviceViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val container:LinearLayout = itemView.findViewById(R.id.container)
            val nameText:TextView = itemView.findViewById(R.id.printerName)
            val statusText:TextView = itemView.findViewById(R.id.printerStatusText)
            val printerLabel:TextView = itemView.findViewById(R.id.printerLabel)
            init {
                AppUtils.applyStyle(container)
            }
        }




        @SuppressLint("MissingPermission")
        fun bindDevice(viewHolder: DeviceViewHolder,position: Int){
            val item = devices[position]
            viewHolder.nameText.text = item.name
            val bt = item.device!!

            // The label is cleared in the else branch so a recycled row does not keep the previous
            // device's label.
            if(AppUtils.isAudioDevice(bt)){
                viewHolder.printerLabel.text = getString(R.string.header)
            }else{
                viewHolder.printerLabel.text = ""
            }

            // A device from bondedDevices normally reports BOND_BONDED and shows the paired text;
            // BOND_NONE shows the pairing text.
            if(bt.bondState==BluetoothDevice.BOND_BONDED){
                viewHolder.statusText.text = getString(R.string.paired)
            }else if(bt.bondState==BluetoothDevice.BOND_BONDED){
                viewHolder.statusText.text = getString(R.string.connected)
            }else if(bt.bondState==BluetoothDevice.BOND_NONE){
                viewHolder.statusText.text = getString(R.string.pairing)
            }


            // mBluetoothAdapter is set here because rows exist only after loadBondedDevices has
            // run; the result carries the address under "bt_id" with RESULT_OK.
            viewHolder.container.setOnClickListener {
                mBluetoothAdapter.cancelDiscovery()
                val i = Intent()
                i.putExtra("bt_id",item.address)
                setResult(RESULT_OK,i)
                finish()
            }


        }

    }



}
