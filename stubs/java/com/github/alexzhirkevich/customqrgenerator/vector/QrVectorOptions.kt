// Stand-in for custom-qr-generator (com.github.alexzhirkevich.customqrgenerator, not served by any
// registry): the look of a QR code and the createQrVectorOptions { } builder the callers use:
//   createQrVectorOptions {
//       padding = 0.125f                                   // fraction of the side left free around
//       background { drawable = …; color = QrVectorColor.Solid(…) }
//       logo { drawable = …; size = 0.25f; padding = QrVectorLogoPadding.Natural(.2f); shape = QrVectorLogoShape.Circle }
//       colors { dark = QrVectorColor.Solid(…); light = …; ball = …; frame = … }
//       shapes { darkPixel = QrVectorPixelShape.RoundCorners(.5f); ball = QrVectorBallShape.RoundCorners(.25f);
//                frame = QrVectorFrameShape.RoundCorners(.25f) }
//   }
package com.github.alexzhirkevich.customqrgenerator.vector

import android.graphics.drawable.Drawable
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorBallShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorColor
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorFrameShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoPadding
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorLogoShape
import com.github.alexzhirkevich.customqrgenerator.vector.style.QrVectorPixelShape

@DslMarker
annotation class QrVectorDsl

class QrVectorOptions(
    val padding: Float = 0f,
    val background: QrVectorBackground = QrVectorBackground(),
    val logo: QrVectorLogo = QrVectorLogo(),
    val colors: QrVectorColors = QrVectorColors(),
    val shapes: QrVectorShapes = QrVectorShapes(),
) {
    @QrVectorDsl
    class Builder {
        var padding: Float = 0f
        private val background = BackgroundScope()
        private val logo = LogoScope()
        private val colors = ColorsScope()
        private val shapes = ShapesScope()

        fun background(block: BackgroundScope.() -> Unit) = background.block()
        fun logo(block: LogoScope.() -> Unit) = logo.block()
        fun colors(block: ColorsScope.() -> Unit) = colors.block()
        fun shapes(block: ShapesScope.() -> Unit) = shapes.block()

        fun build() = QrVectorOptions(
            padding,
            QrVectorBackground(background.drawable, background.color),
            QrVectorLogo(logo.drawable, logo.size, logo.padding, logo.shape),
            QrVectorColors(colors.dark, colors.light, colors.ball, colors.frame),
            QrVectorShapes(shapes.darkPixel, shapes.ball, shapes.frame),
        )
    }

    @QrVectorDsl
    class BackgroundScope {
        var drawable: Drawable? = null
        var color: QrVectorColor = QrVectorColor.Unspecified
    }

    @QrVectorDsl
    class LogoScope {
        var drawable: Drawable? = null
        /** Side of the logo area as a fraction of the code's side. */
        var size: Float = 0.25f
        var padding: QrVectorLogoPadding = QrVectorLogoPadding.Empty
        var shape: QrVectorLogoShape = QrVectorLogoShape.Default
    }

    @QrVectorDsl
    class ColorsScope {
        var dark: QrVectorColor = QrVectorColor.Solid(0xFF000000.toInt())
        var light: QrVectorColor = QrVectorColor.Unspecified
        var ball: QrVectorColor = QrVectorColor.Unspecified
        var frame: QrVectorColor = QrVectorColor.Unspecified
    }

    @QrVectorDsl
    class ShapesScope {
        var darkPixel: QrVectorPixelShape = QrVectorPixelShape.Default
        var ball: QrVectorBallShape = QrVectorBallShape.Default
        var frame: QrVectorFrameShape = QrVectorFrameShape.Default
    }
}

data class QrVectorBackground(
    val drawable: Drawable? = null,
    val color: QrVectorColor = QrVectorColor.Unspecified,
)

data class QrVectorLogo(
    val drawable: Drawable? = null,
    val size: Float = 0.25f,
    val padding: QrVectorLogoPadding = QrVectorLogoPadding.Empty,
    val shape: QrVectorLogoShape = QrVectorLogoShape.Default,
)

data class QrVectorColors(
    val dark: QrVectorColor = QrVectorColor.Solid(0xFF000000.toInt()),
    val light: QrVectorColor = QrVectorColor.Unspecified,
    val ball: QrVectorColor = QrVectorColor.Unspecified,
    val frame: QrVectorColor = QrVectorColor.Unspecified,
)

data class QrVectorShapes(
    val darkPixel: QrVectorPixelShape = QrVectorPixelShape.Default,
    val ball: QrVectorBallShape = QrVectorBallShape.Default,
    val frame: QrVectorFrameShape = QrVectorFrameShape.Default,
)

/** Builds QR options with the DSL above. */
fun createQrVectorOptions(block: QrVectorOptions.Builder.() -> Unit): QrVectorOptions =
    QrVectorOptions.Builder().apply(block).build()
