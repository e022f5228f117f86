package ir.zallemex.supermarket.sms

import java.nio.charset.Charset
import java.nio.charset.CharsetEncoder

/**
 * ASCII text-encoding helpers.
 */
abstract class AsciiCharsets {
    companion object {
        /**
         * A single encoder is shared, and a CharsetEncoder must not be used by several threads at
         * once.
         */
        private val asciiEncoder = Charset.forName("US-ASCII").newEncoder()

        fun getAsciiEncoder(): CharsetEncoder = asciiEncoder

        /** True when the whole string can be encoded as US-ASCII. */
        fun canEncodeAscii(string: String): Boolean = getAsciiEncoder().canEncode(string)
    }
}
