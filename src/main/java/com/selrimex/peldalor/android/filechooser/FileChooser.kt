/*
 * Builds intents for picking a file or taking a camera photo, and hands the chosen Uri back to a
 * pending ValueCallback. setCallbackUri stores the callback. The caller launches an intent from
 * createContentIntent or createImageCaptureIntent, then passes the activity result to
 * handleFileChooserResult. That method turns the result into at most one Uri, delivers it, and
 * clears the callback. The camera path creates a temporary file first and keeps its FileProvider
 * Uri in cameraPhotoUri, because the camera result carries no data.
 */
package com.selrimex.peldalor.android.filechooser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import androidx.core.content.FileProvider
import com.selrimex.peldalor.android.R
import com.selrimex.peldalor.android.helpers.Const
import logging.AppLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Only one request is pending at a time: a new callback answers the old one with null before
 * replacing it.
 */
class FileChooser(private val context: Context) {
    // The URI where the camera photo will be.
    private var cameraPhotoUri: Uri? = null

    // The callback for file loading.
    private var fileUploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * The temporary capture file, which is also the file that saveBitmapToFile overwrites.
     */
    private var photoFile: File? = null

    // Public Methods

    fun createContentIntent(): Intent {
        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.setType(Const.PHOTOUPLOAD_FILE_TYPES)

        return contentSelectionIntent
    }

    fun createImageCaptureIntent(): Intent? {
        // Reset first, so a file from an earlier call never makes the method return an intent when
        // no camera app resolves.
        photoFile = null
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // A null result means no installed app handles image capture, so the method returns null.
        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            // Create the File where the photo should go
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                AppLog.setTag("CAPTURE_PHOTO")
                AppLog.error(ex, ex.message ?: "Photo file creation failed")
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // This authority must match a FileProvider the app declares, or getUriForFile
                // throws IllegalArgumentException.
                val fileProvider = context.getString(R.string.file_provider_name)
                cameraPhotoUri = FileProvider.getUriForFile(
                    context,
                    fileProvider,
                    photoFile!!
                )
                // With EXTRA_OUTPUT the camera writes the image to this Uri, so the result intent
                // usually has no data.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
            }
        }

        return if (photoFile == null) null else takePictureIntent
    }

    fun handleFileChooserResult(intent: Intent?, resultCode: Int) {
        AppLog.setTag("FILE_CHOOSER")
        AppLog.debug("onFileChooserResult")
        // With no pending callback the result is dropped.
        if (fileUploadMessage == null) {
            return
        }
        val result = handleResult(intent, resultCode)
        // Cleared before delivery, so a later gallery pick cannot fall back to this old camera
        // Uri.
        cameraPhotoUri = null
        // A cancelled or empty result delivers null; otherwise the callback gets an array of one
        // Uri.
        fileUploadMessage!!.onReceiveValue(if (result != null) arrayOf(result) else null)
        fileUploadMessage = null
    }

    fun handleClose() {
        if (fileUploadMessage != null) {
            fileUploadMessage!!.onReceiveValue(null)
            fileUploadMessage = null
        }
    }

    fun setCallbackUri(_fileUploadMessage: ValueCallback<Array<Uri>>?) {
        // Answers the previous callback with null so it does not stay waiting forever.
        if (fileUploadMessage != null) {
            fileUploadMessage!!.onReceiveValue(null)
        }
        fileUploadMessage = _fileUploadMessage

        AppLog.setTag("FILE_CHOOSER")
        AppLog.debug("setCallbackUri")
    }

    // Private Methods

    private fun handleResult(intent: Intent?, resultCode: Int): Uri? {
        val isCompress: Boolean = false

        var result: Uri? = null

        if (resultCode == Activity.RESULT_OK) {
            // No data in the result means the camera path, so the Uri saved when the capture
            // intent was built is used.
            if (intent == null || intent.data == null) {
                if (cameraPhotoUri != null) {
                    result = handleImageUri(cameraPhotoUri!!, isCompress)
                }
            } else {
                result = intent.dataString?.let { Uri.parse(it) }
            }
        }

        AppLog.setTag("FILE_CHOOSER")
        AppLog.debug("handleResult result = $result")

        return result
    }

    /**
     * Returns the input Uri unchanged unless compression is requested.
     */
    private fun handleImageUri(uri: Uri, isRequireCompress: Boolean): Uri {
        return if (isRequireCompress) {
            compressImage(uri)
        } else {
            uri
        }
    }

    private fun compressImage(sourceUri: Uri): Uri {
        // Reduce the size of the image
        val options = BitmapFactory.Options()
        // With this flag set, decoding reads only outWidth and outHeight and produces no pixels.
        options.inJustDecodeBounds = true
        var bitmap = openBitmap(sourceUri, options)

        var dwidth = options.outWidth.toDouble() / Const.PHOTOUPLOAD_CAMERA_PICTURE_WIDTH
        var dheight = options.outHeight.toDouble() / Const.PHOTOUPLOAD_CAMERA_PICTURE_HEIGHT

        dwidth = Math.max(1.0, dwidth)
        dheight = Math.max(1.0, dheight)

        // For example, an image twice the target width and 1.5 times the target height gives a
        // ratio of 2.0, so inSampleSize is 2.
        val ratio = Math.max(dwidth, dheight)

        var needResize = false
        // Any excess over the target counts; a ratio of 1.2 rounds up to 2 and triggers a resize.
        if (Math.ceil(ratio).toInt() > 1) {
            needResize = true
        }

        options.inJustDecodeBounds = false
        options.inSampleSize = Math.ceil(ratio).toInt()

        var resultUri: Uri? = null
        if (needResize) {
            bitmap = openBitmap(sourceUri, options)
            if (bitmap != null) {
                resultUri = saveBitmapToFile(bitmap)
            }
        }

        // If no resize happens or saving fails, the original Uri is returned.
        if (resultUri == null) {
            resultUri = sourceUri
        }

        return resultUri
    }

    private fun saveBitmapToFile(bitmap: Bitmap): Uri? {
        // The stream is opened outside the try, so a failure to open it propagates instead of
        // returning null.
        val stream: FileOutputStream = FileOutputStream(photoFile!!)
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            stream.flush()
        } catch (e: Exception) {
            AppLog.error("Failed to save resize image: " + e.localizedMessage)
            return null
        } finally {
            stream.close()
        }

        // Returns a file-scheme Uri, unlike the FileProvider content Uri used for capture.
        return Uri.fromFile(photoFile!!)
    }

    private fun openBitmap(sourceUri: Uri, options: BitmapFactory.Options): Bitmap? {
        val input: InputStream? = context.contentResolver.openInputStream(sourceUri)
        val bitmap = BitmapFactory.decodeStream(input, null, options)
        // The stream is closed only if the resolver returned one.
        input?.close()

        return bitmap
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds random characters between prefix and suffix, and if storageDir is
        // null it uses the default temporary directory.
        return File.createTempFile(
            imageFileName,
            ".jpeg",
            storageDir
        )
    }
}
