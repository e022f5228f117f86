package prefs

import ir.zallemex.supermarket.SupermarketApp

/**
 * The Bluetooth printer picked on the scan screen (ActivityScanPrinter): its name and address are
 * kept in the app preferences until the list of bonded devices is reloaded or the device is
 * unpaired.
 */
object PrinterPrefs {

    private const val KEY_NAME = "paired_printer_name"
    private const val KEY_ADDRESS = "paired_printer_address"

    class PairedPrinter(val name: String?, val address: String)

    /**
     * Null until a printer has been saved.
     */
    fun getPairedPrinter(): PairedPrinter? {
        val preferences = SupermarketApp.getPreferences()
        val address = preferences.getString(KEY_ADDRESS, null)
        if (address.isNullOrEmpty()) return null
        return PairedPrinter(preferences.getString(KEY_NAME, null), address)
    }

    fun savePairedPrinter(name: String?, address: String) {
        SupermarketApp.getPreferences().edit()
            .putString(KEY_NAME, name)
            .putString(KEY_ADDRESS, address)
            .apply()
    }

    fun clearPairedPrinter() {
        SupermarketApp.getPreferences().edit()
            .remove(KEY_NAME)
            .remove(KEY_ADDRESS)
            .apply()
    }
}
