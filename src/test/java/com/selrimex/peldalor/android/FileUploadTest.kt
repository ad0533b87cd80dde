/*
 * Plays the page's file input on a launched, loaded MainActivity and checks each way the chooser
 * answers the WebView's callback: a camera photo, a gallery pick, a cancel, a close, or being
 * replaced by a new chooser. choose collects every callback value in a list, so a test can count
 * answers and see the nulls. The camera path runs through the CAMERA permission, and a refusal
 * leads to a settings dialog or a rationale dialog, read back through ShadowDialog.
 */
package com.selrimex.peldalor.android

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    /**
     * JUnit makes a new instance for each test, so each test launches its own activity with the
     * page already loaded.
     */
    private val main = AndroidHost.launchLoaded().get()
    private val screen = main.mainScreen

    /** The page's `<input type=file>`: what the WebView hands the chrome client; answers land in the list. */
    private fun choose(answers: MutableList<Array<Uri>?> = mutableListOf()): MutableList<Array<Uri>?> {
        val webView = screen.webView
        // Answers land in the list passed in, so chained calls accumulate in order.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { answers += it }, null)
        return answers
    }

    /** The device's camera app, the host's part. */
    private fun installCamera() {
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        // Registers an activity for ACTION_IMAGE_CAPTURE in the default category, so the screen's
        // capture intent resolves to it.
        shadowOf(main.packageManager).apply {
            addActivityIfNotPresent(camera)
            addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    private fun dialogText(): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Reads the message view of the latest dialog, which must be an AlertDialog.
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
    }

    @Test
    fun cameraPhotoGoesToThePage() {
        installCamera()
        val answers = choose()
        assertEquals(View.VISIBLE, screen.wrapChooser.visibility)
        screen.btnCamera.performClick()
        val request = shadowOf(main).lastRequestedPermission
        // Code 100 serves both the CAMERA permission request and the capture start.
        assertEquals(100, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        AndroidHost.allowRequestedPermissions(main)

        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val photo = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The output URI uses the app's FileProvider authority. It is what the page gets, even
        // though the camera returns no data.
        assertEquals(main.getString(R.string.file_provider_name), photo.authority)
        assertEquals(View.GONE, screen.wrapChooser.visibility)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), answers.single())

        // A later pick that returns no URI uploads nothing, not the earlier photo.
        choose(answers)
        screen.btnGallery.performClick()
        // OK with an Intent that carries no data makes a second answer, and that answer is null.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals(2, answers.size)
        assertNull(answers[1])
    }

    @Test
    fun refusedCameraShowsTheSettingsOrTheRationale() {
        installCamera()
        choose()
        screen.btnCamera.performClick()
        // When the permission is refused and no rationale is due, the dialog offers settings, and
        // its positive button opens this package's app details.
        main.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        AndroidHost.idle()
        assertEquals(main.getString(R.string.permission_request_rationale_fileupload_settings), dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidHost.idle()
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${main.packageName}", settings.dataString)

        val asked = shadowOf(main).lastRequestedPermission
        // Once a rationale may be shown, the camera button asks for nothing new: the same request
        // object stays last and the rationale dialog appears. Its positive button then asks again
        // with code 100.
        shadowOf(main.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        screen.btnCamera.performClick()
        AndroidHost.idle()
        assertSame(asked, shadowOf(main).lastRequestedPermission)
        assertEquals(main.getString(R.string.permission_request_rationale_fileupload), dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AndroidHost.idle()
        assertNotSame(asked, shadowOf(main).lastRequestedPermission)
        assertEquals(100, shadowOf(main).lastRequestedPermission.requestCode)
    }

    @Test
    fun galleryPickCancelCloseAndANewChooserAnswerThePage() {
        val picked = Uri.parse("content://com.example.files/doc/7")
        val answers = choose()
        screen.btnGallery.performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(101, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The gallery asks GET_CONTENT for any type, limited to openable items.
        assertEquals("*/*", started.intent.type)
        assertEquals(setOf(Intent.CATEGORY_OPENABLE), started.intent.categories)
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), answers.single())

        choose(answers)
        screen.btnGallery.performClick()
        // A canceled pick still answers the page, which makes two answers.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(2, answers.size)
        choose(answers)
        screen.closeChooserButton.performClick()
        assertEquals(View.GONE, screen.wrapChooser.visibility)
        assertEquals(3, answers.size)
        // Opening a chooser while one is waiting answers the old callback with null. After the
        // pick, the cancel, the close and this replaced chooser, answers hold picked, null, null,
        // null.
        choose(answers)
        choose()
        assertEquals(listOf(null, null, null), answers.drop(1))
    }
}
