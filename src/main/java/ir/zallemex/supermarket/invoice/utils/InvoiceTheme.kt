/*
 * Keeps the invoice theme choice and per-theme custom colors in SettingTable. Each value is
 * written as a string under a key, and color keys end in the theme id. getThemeOptions builds
 * three fixed options with ids 0 to 2. For the red and soft themes it starts from color resources
 * and replaces each color with the saved one when that saved value is non-zero. Callers pick a
 * theme by id, save it with setLastTheme, and may save color overrides with setThemeColor1/2 for
 * the same id.
 */
package ir.zallemex.supermarket.invoice.utils

import androidx.core.content.ContextCompat

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import tools.SettingTable

object InvoiceTheme {
    fun getLastTheme(): Int {
        return SettingTable.instance.getInt("invoice_last_theme")
    }

    fun getThemeColor1(i: Int): Int {
        // The theme id becomes part of the key, so id 1 reads "invoice_theme_color_1_1".
        return SettingTable.instance.getInt("invoice_theme_color_1_$i")
    }

    fun getThemeColor2(i: Int): Int {
        return SettingTable.instance.getInt("invoice_theme_color_2_$i")
    }

    fun setLastTheme(i: Int) {
        SettingTable.instance.putString("invoice_last_theme", "$i")
    }

    fun setThemeColor1(i: Int, i2: Int) {
        SettingTable.instance.putString("invoice_theme_color_1_$i", "$i2")
    }

    fun setThemeColor2(i: Int, i2: Int) {
        SettingTable.instance.putString("invoice_theme_color_2_$i", "$i2")
    }

    /**
     * List position equals id (0 green, 1 red, 2 soft). The green option sets no colors, so its
     * color1 and color2 stay 0.
     */
    fun getThemeOptions(): ArrayList<ThemeOption> {
        val arrayList = ArrayList<ThemeOption>()
        val themeOption = ThemeOption()
        themeOption.id = 0
        themeOption.icon = R.drawable.img_green_theme_invoice
        themeOption.name = SupermarketApp.context.getString(R.string.green_theme)
        arrayList.add(themeOption)

        val themeOption2 = ThemeOption()
        themeOption2.id = 1
        themeOption2.icon = R.drawable.img_red_theme_invoice
        themeOption2.name = ""
        themeOption2.color1 = ContextCompat.getColor(SupermarketApp.context, R.color.red_theme_color)
        themeOption2.color2 = ContextCompat.getColor(SupermarketApp.context, R.color.red_theme_header_color)
        // A saved value of 0 counts as "not set" and keeps the resource color. A color whose int
        // value is 0 can never be stored as an override.
        if (getThemeColor1(1) != 0) {
            themeOption2.color1 = getThemeColor1(1)
        }
        if (getThemeColor2(1) != 0) {
            themeOption2.color2 = getThemeColor2(1)
        }
        themeOption2.name = SupermarketApp.context.getString(R.string.red_theme)
        arrayList.add(themeOption2)

        val themeOption3 = ThemeOption()
        themeOption3.id = 2
        themeOption3.icon = R.drawable.img_soft_theme_invoice
        themeOption3.name = ""
        themeOption3.color1 = ContextCompat.getColor(SupermarketApp.context, R.color.soft_theme_color)
        themeOption3.color2 = ContextCompat.getColor(SupermarketApp.context, R.color.soft_theme_header_color)
        if (getThemeColor1(2) != 0) {
            themeOption3.color1 = getThemeColor1(2)
        }
        if (getThemeColor2(2) != 0) {
            themeOption3.color2 = getThemeColor2(2)
        }
        themeOption3.name = SupermarketApp.context.getString(R.string.soft_theme)
        arrayList.add(themeOption3)

        return arrayList
    }

    class ThemeOption {
        var color1: Int = 0
        var color2: Int = 0
        var icon: Int = 0
        var id: Int = 0
        var name: String = ""

        // Java-style accessors, as the settings screen reads them
        @JvmName("idValue") fun getId() = id
        @JvmName("color1Value") fun getColor1() = color1
        @JvmName("color2Value") fun getColor2() = color2
        @JvmName("nameValue") fun getName() = name
        @JvmName("iconValue") fun getIcon() = icon
    }
}
