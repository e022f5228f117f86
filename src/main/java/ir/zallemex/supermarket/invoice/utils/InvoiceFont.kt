/*
 * Keeps a fixed list of ten invoice font choices, each pairing a font resource with a display name
 * and its loaded Typeface. It saves two choices, the main invoice font and the mini invoice font,
 * in SettingTable as positions in that list. The order set in getFontOptions therefore gives each
 * saved number its meaning, and reordering the list changes which font every saved setting points
 * to.
 */
package ir.zallemex.supermarket.invoice.utils

import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import ir.zallemex.supermarket.R
import ir.zallemex.supermarket.SupermarketApp

import tools.SettingTable

object InvoiceFont {
    /**
     * All ten options are built, and their typefaces loaded, the first time InvoiceFont is used.
     */
    private val nazaninFont = FontOption(R.font.ir_sans_bold, "نازنین")
    private val zarFont = FontOption(R.font.ir_nazanin_bold, "زر")
    private val mitraFont = FontOption(R.font.ir_sans_light, "میترا")
    private val yekanFont = FontOption(R.font.ir_iran_sans, "یکان")
    private val yekanBoldFont = FontOption(R.font.ir_iran_sans_bold, "یکان ضخیم")
    private val diplomatFont = FontOption(R.font.ir_iran_normal, "دیپلمات")
    private val iranSansFont = FontOption(R.font.ir_iran_sans_light, "ایران سانس")
    private val iranSansBoldFont = FontOption(R.font.ir_iran_sans_medium, "ایران سانس ضخیم")
    private val titrFont = FontOption(R.font.ir_tira, "تیتر")
    private val aviniFont = FontOption(R.font.ir_vini, "آوینی")

    /**
     * Each call returns a new list, but it holds the same ten FontOption instances.
     */
    fun getFontOptions(): ArrayList<FontOption> {
        val arrayList = ArrayList<FontOption>()
        arrayList.add(iranSansFont)
        arrayList.add(iranSansBoldFont)
        arrayList.add(titrFont)
        arrayList.add(nazaninFont)
        arrayList.add(yekanFont)
        arrayList.add(yekanBoldFont)
        arrayList.add(diplomatFont)
        arrayList.add(mitraFont)
        arrayList.add(zarFont)
        arrayList.add(aviniFont)
        return arrayList
    }

    fun getLastSelectedFont(): FontOption {
        // When nothing is saved, the default is index 4, the position of yekanFont. A saved index
        // must lie in 0..9, or the list lookup throws.
        val index = SettingTable.instance.getIntOrDefault("last_selected_font", getFontOptions().indexOf(yekanFont))
        return getFontOptions()[index]
    }

    fun getMiniInvoiceLastFont(): FontOption {
        // Same scheme as getLastSelectedFont, with its own key and a default of index 5
        // (yekanBoldFont).
        return getFontOptions()[SettingTable.instance.getIntOrDefault("mini_invoice_last_font", getFontOptions().indexOf(yekanBoldFont))]
    }

    fun setLastSelectedFont(i: Int) {
        SettingTable.instance.putString("last_selected_font", "$i")
    }

    fun setMiniInvoiceLastFont(i: Int) {
        SettingTable.instance.putString("mini_invoice_last_font", "$i")
    }

    class FontOption(private val fontResId: Int, private val faName: String) {
        /**
         * The `!!` makes construction throw if getFont returns null.
         */
        val typeface: Typeface = ResourcesCompat.getFont(SupermarketApp.context, fontResId)!!

        fun getName(): String {
            return faName
        }
    }
}
