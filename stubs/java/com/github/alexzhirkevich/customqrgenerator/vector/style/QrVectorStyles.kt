// Stand-in for custom-qr-generator (com.github.alexzhirkevich.customqrgenerator, not served by any
// registry): the style values the QR options take. Colours are solid colours; shapes give a corner
// radius as a fraction of the drawn element (0 = square, 0.5 = round); the logo padding is a fraction of
// the logo size left free around the logo picture.
package com.github.alexzhirkevich.customqrgenerator.vector.style

sealed interface QrVectorColor {
    /** Not set: the drawing falls back to the next colour in line (e.g. ball → dark). */
    object Unspecified : QrVectorColor

    data class Solid(val color: Int) : QrVectorColor
}

sealed interface QrVectorPixelShape {
    val radius: Float

    object Default : QrVectorPixelShape {
        override val radius: Float get() = 0f
    }

    /** Each dark module is a square with corners rounded by radius × module size (0.5 = dot). */
    data class RoundCorners(override val radius: Float) : QrVectorPixelShape
}

sealed interface QrVectorBallShape {
    val radius: Float

    object Default : QrVectorBallShape {
        override val radius: Float get() = 0f
    }

    /** The 3×3 centre of each finder pattern, corners rounded by radius × its size. */
    data class RoundCorners(override val radius: Float) : QrVectorBallShape
}

sealed interface QrVectorFrameShape {
    val corner: Float

    object Default : QrVectorFrameShape {
        override val corner: Float get() = 0f
    }

    /** The 7×7 ring of each finder pattern, corners rounded by corner × its size. */
    data class RoundCorners(override val corner: Float) : QrVectorFrameShape
}

sealed interface QrVectorLogoShape {
    /** The logo area is a square. */
    object Default : QrVectorLogoShape

    /** The logo area is a circle. */
    object Circle : QrVectorLogoShape
}

sealed interface QrVectorLogoPadding {
    val value: Float

    /** The logo picture fills its area. */
    object Empty : QrVectorLogoPadding {
        override val value: Float get() = 0f
    }

    /** The logo picture is inset by value × logo size, the modules of the whole area are left out. */
    data class Natural(override val value: Float) : QrVectorLogoPadding
}
