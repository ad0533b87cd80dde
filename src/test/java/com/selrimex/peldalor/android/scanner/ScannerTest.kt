/*
 * Tests the QR scanner screen and its round trip with the page. showQr renders a QR code into a
 * temporary PNG and names it in the camera.frame property, which is cleared after each case.
 * launchScanner starts ScannerActivity with any given intent. One case runs the whole path: from
 * the page's JavaScript interface to the scanner's result and back into the WebView. The other
 * covers leaving by the back button and refusing the camera permission.
 */
package com.selrimex.peldalor.android.scanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.selrimex.peldalor.android.AndroidHost
import com.selrimex.peldalor.android.JsInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    @After
    fun clearFrame() {
        System.clearProperty("camera.frame")
    }

    /** The camera sees a QR code holding [text]. */
    private fun showQr(text: String) {
        // ZXing returns a BitMatrix read as matrix[x, y]. Each set module becomes a black pixel
        // and the rest white, on a 200 by 200 bitmap.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val file = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        // PNG is lossless, so the modules keep their exact colours. The quality of 100 is ignored
        // for PNG.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty("camera.frame", file.path)
    }

    private fun launchScanner(intent: Intent = Intent()): ScannerActivity =
        Robolectric.buildActivity(ScannerActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), ScannerActivity::class.java)).setup().get()

    @Test
    fun scannedValueGoesToThePage() {
        val main = AndroidHost.launchLoaded().get()
        val webView = main.mainScreen.webView
        (shadowOf(webView).getJavascriptInterface("NativeInterface") as JsInterface).startScanQR("Сканер", "Наведите камеру")
        val started = shadowOf(main).nextStartedActivityForResult
        // The scanner is expected to be started for a result under request code 200.
        assertEquals(200, started.requestCode)

        val value = "it's 42"
        showQr(value)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // A copy of the started intent carries the title extra into the scanner, where the title
        // view shows it.
        val scanner = launchScanner(Intent(started.intent))
        assertEquals("Сканер", scanner.findViewById<TextView>(com.selrimex.peldalor.android.R.id.title_text).text)
        // The loop idles the main looper in 20 ms steps until the scanner finishes. It gives up
        // after five seconds, so a missed scan fails the assertions below instead of hanging.
        val deadline = System.currentTimeMillis() + 5000
        while (!scanner.isFinishing && System.currentTimeMillis() < deadline) {
            AndroidHost.idle()
            Thread.sleep(20)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        val result = shadowOf(scanner).resultIntent
        assertEquals(value, result.getStringExtra("qrValue"))
        assertEquals(7, result.getIntExtra("qrType", -1))

        // The result is fed back to main under the intent it started, as the system would deliver
        // it.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result)
        // The apostrophe in the scanned value is escaped inside the single-quoted argument.
        assertEquals("window.nativeHandlers.setQRScanningResult('it\\'s 42');", shadowOf(webView).lastEvaluatedJavascript)
        // A cancelled result with no data tells the page to turn scanning off.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals("window.nativeHandlers.turnOffScanning();", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun backOrRefusedCameraCancels() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val backed = launchScanner()
        backed.findViewById<android.view.View>(com.selrimex.peldalor.android.R.id.back_button).performClick()
        assertTrue(backed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).resultCode)

        // With the camera denied, the scanner asks for it under request code 1. The test delivers
        // the denial by calling onRequestPermissionsResult itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val refused = launchScanner()
        val request = shadowOf(refused).lastRequestedPermission
        assertEquals(1, request.requestCode)
        refused.onRequestPermissionsResult(1, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Камера", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // Pressing the dialog's positive button is expected to finish the scanner as cancelled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets work queued by the click run before isFinishing is read.
        AndroidHost.idle()
        assertTrue(refused.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)
    }
}
