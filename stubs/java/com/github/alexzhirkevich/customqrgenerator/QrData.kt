// Stand-in for custom-qr-generator (com.github.alexzhirkevich.customqrgenerator, not served by any
// registry): what a QR code carries. encode() gives the text put into the code.
package com.github.alexzhirkevich.customqrgenerator

interface QrData {
    fun encode(): String

    /** A web address, encoded as it is. */
    data class Url(val url: String) : QrData {
        override fun encode(): String = url
    }

    /** Any text, encoded as it is. */
    data class Text(val value: String) : QrData {
        override fun encode(): String = value
    }
}
