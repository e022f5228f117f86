/*
 * Reads and writes invoice print preferences in SettingTable, storing each value as a string under
 * a fixed or size-suffixed key.
 */
package ir.zallemex.supermarket.invoice.utils;

import ir.zallemex.supermarket.SupermarketApp;

import tools.SettingTable;

public final class InvoiceSettings {
    public static final InvoiceSettings instance = new InvoiceSettings();

    private InvoiceSettings() {

    }

    public static int getPaperSize() {
        return SettingTable.INSTANCE.getIntOrDefault("PaperSize", 1);
    }

    /**
     * Each size has its own key, so size 2 reads invoiceTextSize2. The fallback divides a pixel
     * dimension by screen density, so 24 px at density 2.0 gives 12.
     */
    public static float getInvoiceTextSize(int size) {
        SettingTable settingTable = SettingTable.INSTANCE;
        String key = "invoiceTextSize" + size;
        SupermarketApp.Companion companion = SupermarketApp.Companion;
        // default text size taken from a dimension resource, converted to dp
        float defaultValue = companion.getContext().getResources().getDimension(2131165738) / companion.getContext().getResources().getDisplayMetrics().density;
        return settingTable.getFloatOrDefault(key, defaultValue);
    }

    /**
     * Stored as text, so 2 becomes "2", which getPaperSize parses back as an int defaulting to 1.
     */
    public static void setPaperSize(int pageSize) {
        SettingTable.INSTANCE.putString("PaperSize", pageSize + "");
    }

    public static void setInvoiceTextSize(int size, float textFontSizeSp) {
        SettingTable.INSTANCE.putString("invoiceTextSize" + size, textFontSizeSp + "");
    }
}
