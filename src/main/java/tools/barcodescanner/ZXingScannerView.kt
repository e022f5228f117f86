/*
 * Decodes barcodes from camera preview frames with a ZXing MultiFormatReader and hands each hit's
 * text to resultWork, along with a beep. onPreviewFrame crops each frame to the framing rectangle,
 * rotating it first when the orientation value is 1. It then tries a normal decode and, if that
 * finds nothing, an inverted one. On a hit it posts postResult to the main thread; on a miss it
 * registers itself for one more frame. The flags consecutiveType, scanByKey and firstScan are set
 * through setConsecutiveType, setConsecutiveType1 and start, and they choose whether scanning
 * continues, waits for start(), or stops after one result.
 */
package tools.barcodescanner

import com.google.zxing.common.HybridBinarizer
import me.dm7.barcodescanner.core.BarcodeScannerView
import me.dm7.barcodescanner.core.DisplayUtils

import android.content.Context
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result

import ir.zallemex.supermarket.R

import java.util.EnumMap

open class ZXingScannerView(context: Context?, attrs: AttributeSet?) : BarcodeScannerView(context, attrs) {
    /**
     * Rebuilt by initReader whenever the format list changes; the frame callback reaches it only
     * through the !! accessor.
     */
    private var reader: MultiFormatReader? = null
    var resultWork: ((String) -> Unit)? = null

    private var formats: List<BarcodeFormat>? = null
    /**
     * Time of the last accepted hit in consecutive mode; starting at 0 means the first hit is
     * always accepted.
     */
    private var lastScanTime: Long = 0
    private val scanDelayMillis: Long = 1000L

    /**
     * postResult checks this before scanByKey, so if both are true the throttled branch wins;
     * setConsecutiveType1 always sets the two flags to opposite values.
     */
    private var consecutiveType: Boolean = false
    /**
     * In key mode, while this is true the next frame is discarded and the flag drops to false;
     * start() clears it so that the following frame is decoded.
     */
    var firstScan: Boolean = true
    var scanByKey: Boolean = false

    init {
        initReader()
    }

    /**
     * Creates a fresh reader limited to getFormats() through the POSSIBLE_FORMATS hint; it runs
     * from init and again from setFormats, so a format change applies to the next decoded frame.
     */
    private fun initReader() {
        getFormats().let { list ->
            val hints: MutableMap<DecodeHintType?, Any?> =
                EnumMap(DecodeHintType::class.java)
            hints[DecodeHintType.POSSIBLE_FORMATS] = list
            reader = MultiFormatReader()
            reader!!.setHints(hints)
        }
    }

    /**
     * Handles one decoded result in one of three modes: consecutive (throttled), key-triggered, or
     * single scan followed by stopCameraPreview().
     */
    private fun postResult(scanner: ZXingScannerView, rawResult: Result?) {
        if (scanner.consecutiveType) {
            val currentTime = System.currentTimeMillis()
            // A hit within scanDelayMillis of the last accepted one is dropped without beep or
            // callback: after an accepted hit at 10,000 ms, a hit at 10,400 ms is ignored and one
            // at 11,100 ms is accepted. The preview resumes either way.
            if (currentTime - scanner.lastScanTime > scanDelayMillis) {
                scanner.lastScanTime = currentTime
                val mediaPlayer = MediaPlayer.create(scanner.context, R.raw.success_beep)
                // Each beep gets its own player, released when its playback completes.
                mediaPlayer.setOnCompletionListener { it.release() }
                mediaPlayer.start()
                scanner.resultWork?.invoke(rawResult.toString())
            }
            scanner.resumeCameraPreview()
        } else if (scanner.scanByKey) {
            scanner.resultWork?.invoke(rawResult.toString())
            val mediaPlayer = MediaPlayer.create(scanner.context, R.raw.success_beep)
            mediaPlayer.setOnCompletionListener { it.release() }
            mediaPlayer.start()
        } else {
            scanner.resultWork?.invoke(rawResult.toString())
            val mediaPlayer = MediaPlayer.create(scanner.context, R.raw.success_beep)
            mediaPlayer.setOnCompletionListener { it.release() }
            mediaPlayer.start()
            // In the mode that is neither consecutive nor key-driven, the first hit ends scanning
            // by stopping the preview.
            scanner.stopCameraPreview()
        }
    }

    /**
     * Returns the shared default list of 17 formats when none were set, so setFormats(null)
     * restores all of them.
     */
    fun getFormats(): Collection<BarcodeFormat> {
        return if (formats == null) {
            SUPPORTED_FORMATS
        } else {
            formats!!
        }
    }

    fun createLuminanceSource(data: ByteArray?, width: Int, height: Int): PlanarYUVLuminanceSource? {
        // Returns null when getFramingRectInPreview() yields no rectangle or the constructor throws, for example when
        // the crop does not fit inside width x height.
        val rect = getFramingRectInPreview(width, height) ?: return null
        return try {
            PlanarYUVLuminanceSource(
                data,
                width,
                height,
                rect.left,
                rect.top,
                rect.width(),
                rect.height(),
                false
            )
        } catch (e: java.lang.Exception) {
            null
        }
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // The first frame after key mode is armed is skipped and not re-registered, so decoding
        // waits for start().
        if (scanByKey && firstScan) {
            firstScan = false
            return
        }
        try {
            // If reading the camera parameters or any later step throws a RuntimeException, the
            // outer catch drops the frame without asking for another.
            val parameters = camera.parameters
            val size = parameters.previewSize
            var width = size.width
            var height = size.height
            var tmpData = data

            // Rotate the preview data to match the display orientation
            val display = DisplayUtils.getScreenOrientation(context)
            if (display == 1) {
                val rotationCount = rotationCount
                // Odd rotation counts swap the frame dimensions, so a 1280x720 preview is read as
                // 720x1280 after getRotatedData() reorders the data.
                if (rotationCount == 1 || rotationCount == 3) {
                    width = size.height
                    height = size.width
                }
                // Rotation is done from the original data and camera, while width and height
                // already hold the post-rotation size used for cropping.
                tmpData = getRotatedData(data, camera)
            }

            // Read barcode from modified data
            var result: Result? = null
            val source: PlanarYUVLuminanceSource? = createLuminanceSource(tmpData, width, height)
            if (source != null) {
                val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
                try {
                    // decodeWithState uses the hints set in initReader; the finally block resets
                    // the reader after each attempt, hit or miss, so no decode state carries into
                    // the next one.
                    result = reader!!.decodeWithState(binaryBitmap)
                } catch (re: ReaderException) {
                    // Continue
                } catch (npe: NullPointerException) {
                } catch (e: ArrayIndexOutOfBoundsException) {
                } finally {
                    reader!!.reset()
                }
                if (result == null) {
                    // Runs a second attempt on source.invert() only when the first decode found
                    // nothing.
                    val invertedSource: LuminanceSource = source.invert()
                    val invertedBinaryBitmap = BinaryBitmap(HybridBinarizer(invertedSource))
                    try {
                        result = reader!!.decodeWithState(invertedBinaryBitmap)
                    } catch (e: NotFoundException) {
                        // Continue
                    } finally {
                        reader!!.reset()
                    }
                }
            }
            // Copied into a val so the posted lambda captures a non-null result.
            val finalResult = result
            if (finalResult != null) {
                // Posting to the main looper makes resultWork, the beep and the preview calls in
                // postResult run on the main thread, whatever thread delivered the frame.
                val handler = Handler(Looper.getMainLooper())
                handler.post { postResult(this, finalResult) }
            } else {
                // Only a miss asks for another frame; after a hit, further frames depend on what
                // postResult does.
                camera.setOneShotPreviewCallback(this)
            }
        } catch (e: RuntimeException) {
            // Continue
        }
    }

    fun setConsecutiveType(consecutiveType: Boolean) {
        this.consecutiveType = consecutiveType
    }

    /**
     * Passing true enables key mode with consecutive mode off and re-arms firstScan; passing false
     * enables consecutive mode with key mode off.
     */
    fun setConsecutiveType1(consecutiveType: Boolean) {
        firstScan = true
        scanByKey = consecutiveType
        this.consecutiveType = !consecutiveType
    }

    companion object {
        /**
         * Default list used while formats is null; it is filled once in the companion init.
         */
        private val SUPPORTED_FORMATS: MutableList<BarcodeFormat> = ArrayList()

        init {
            SUPPORTED_FORMATS.add(BarcodeFormat.AZTEC)
            SUPPORTED_FORMATS.add(BarcodeFormat.CODABAR)
            SUPPORTED_FORMATS.add(BarcodeFormat.CODE_39)
            SUPPORTED_FORMATS.add(BarcodeFormat.CODE_93)
            SUPPORTED_FORMATS.add(BarcodeFormat.CODE_128)
            SUPPORTED_FORMATS.add(BarcodeFormat.DATA_MATRIX)
            SUPPORTED_FORMATS.add(BarcodeFormat.EAN_8)
            SUPPORTED_FORMATS.add(BarcodeFormat.EAN_13)
            SUPPORTED_FORMATS.add(BarcodeFormat.ITF)
            SUPPORTED_FORMATS.add(BarcodeFormat.MAXICODE)
            SUPPORTED_FORMATS.add(BarcodeFormat.PDF_417)
            SUPPORTED_FORMATS.add(BarcodeFormat.QR_CODE)
            SUPPORTED_FORMATS.add(BarcodeFormat.RSS_14)
            SUPPORTED_FORMATS.add(BarcodeFormat.RSS_EXPANDED)
            SUPPORTED_FORMATS.add(BarcodeFormat.UPC_A)
            SUPPORTED_FORMATS.add(BarcodeFormat.UPC_E)
            SUPPORTED_FORMATS.add(BarcodeFormat.UPC_EAN_EXTENSION)
        }
    }

    /**
     * Replaces the format list and rebuilds the reader; null falls back to SUPPORTED_FORMATS.
     */
    fun setFormats(formats1: List<BarcodeFormat>?) {
        formats = formats1
        initReader()
    }

    fun setResultWork1(work: (String) -> Unit) {
        resultWork = work
    }

    /**
     * Scans now: the next preview frame is decoded (in key mode the volume key calls this; a hit
     * stops the frames until the next call).
     */
    fun start() {
        firstScan = false
        resumeCameraPreview()
    }

    /** Stops scanning and releases the camera. */
    fun stop() {
        stopCamera()
    }
}
