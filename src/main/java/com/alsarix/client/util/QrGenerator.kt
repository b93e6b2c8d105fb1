/*
 * Encodes text with ZXing's QRCodeWriter into a bit matrix and copies it pixel by pixel into an
 * ARGB_8888 bitmap, returning null instead of throwing.
 */
package com.alsarix.client.util

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** Renders text as a black-on-white QR code bitmap. */
object QrGenerator {

    /** Null for blank text or when encoding fails (e.g. text too long for a QR code). */
    fun encode(text: String, size: Int = 512): Bitmap? {
        if (text.isBlank()) return null
        return runCatching {
            // A margin of one module leaves a narrow quiet zone, and the UTF-8 character set lets
            // non-ASCII text be encoded.
            val hints = mapOf<EncodeHintType, Any>(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            val w = matrix.width
            val h = matrix.height
            // The index is row-major: with w = 512, i = 513 reads x = 1, y = 1. The bitmap takes
            // the matrix size, which can exceed size for dense codes.
            val pixels = IntArray(w * h) { i -> if (matrix.get(i % w, i / w)) Color.BLACK else Color.WHITE }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, w, 0, 0, w, h) }
        }.getOrNull()
    }
}
