/*
 * Checks that QrGenerator turns a link into a bitmap that ZXing decodes back to the same text, and
 * that whitespace-only input gives null instead of an image.
 */
package com.alsarix.client.util

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsarix.client.FreshStore
import com.alsarix.client.vless
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class QrGeneratorTest {
    @get:Rule val store = FreshStore()

    @Test
    fun encodesALinkReadableBackAndNothingForBlankText() {
        val qr = QrGenerator.encode(vless("Q"), 300)!!
        // getPixels fills a row-major ARGB array whose stride equals the width, which is the
        // layout RGBLuminanceSource expects for the same width and height.
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px))))
        assertEquals(vless("Q"), read.text)
        // No size is passed here, so encode must have a default for that parameter.
        assertNull(QrGenerator.encode(" \n"))
    }
}
