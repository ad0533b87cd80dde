/*
 * Shows a rear camera preview and scans frames, then returns the first result to the caller as the
 * extras "qrType" and "qrValue" with RESULT_OK. It returns RESULT_CANCELED on back or after a
 * refused permission. onCreate fills the header from extras, then setupCamera observes the view
 * model's provider. When the provider arrives, the preview and analysis use cases are bound, or
 * the camera permission is requested first and binding runs in onRequestPermissionsResult. Frames
 * reach processImageProxy on one background thread, and each frame is closed once its scan
 * finishes.
 */
package com.selrimex.peldalor.android.scanner

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.selrimex.peldalor.android.R
import com.selrimex.peldalor.android.databinding.ActivityScannerBinding
import java.util.concurrent.Executors
import logging.Logger
import wb.a_2
import wb.b_2
import wb.c_2

class ScannerActivity : AppCompatActivity() {

    /**
     * Read only in setupCamera, so a change after that has no effect on the bound camera.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK
    /**
     * Stays null until the LiveData delivers, and both bind methods return silently until then.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var previewUseCase: Preview? = null
    private var analysisUseCase: ImageAnalysis? = null
    private var cameraSelector: CameraSelector? = null
    /**
     * Set in setupCamera and read with !! in bindPreviewUseCase, so setupCamera must run first.
     */
    private var previewView: PreviewView? = null
    // One thread for the screen, shared by each bind, so frames are analysed one at a time off
    // the main thread.
    private val cameraExecutor = Executors.newSingleThreadExecutor()

    /**
     * Assigned in onCreate before anything reads it.
     */
    private lateinit var binding: ActivityScannerBinding

    private fun bindAnalyseUseCase() {
        // Barcode scanner limited to format 256
        val options = b_2.a_2()
            .b(256).a()
        val barcodeScanner = c_2.a(options)
        if (cameraProvider == null) {
            return
        }
        // Unbinding the old use case first means a second bind call does not leave two analyzers
        // attached.
        if (analysisUseCase != null) {
            cameraProvider!!.unbind(analysisUseCase!!)
        }
        // With the builder's defaults, CameraX keeps only the latest frame while the analyzer is
        // busy.
        analysisUseCase = ImageAnalysis.Builder().build()
        analysisUseCase?.setAnalyzer(cameraExecutor) { imageProxy ->
            processImageProxy(barcodeScanner, imageProxy)
        }
        // A failed bind is logged and the screen stays open without analysis.
        try {
            cameraProvider!!.bindToLifecycle(this, cameraSelector!!, analysisUseCase)
        } catch (illegalStateException: IllegalStateException) {
            Logger.error(illegalStateException.message ?: "IllegalStateException")
        } catch (illegalArgumentException: IllegalArgumentException) {
            Logger.error(illegalArgumentException.message ?: "IllegalArgumentException")
        }
    }

    /**
     * Preview is bound before analysis, each in its own bindToLifecycle call with the same
     * selector and lifecycle.
     */
    private fun bindCameraUseCases() {
        bindPreviewUseCase()
        bindAnalyseUseCase()
    }

    private fun bindPreviewUseCase() {
        if (cameraProvider == null) {
            return
        }
        // Same unbind-then-rebuild step as for analysis, so repeated calls replace the preview
        // instead of adding another.
        if (previewUseCase != null) {
            cameraProvider!!.unbind(previewUseCase!!)
        }
        previewUseCase = Preview.Builder().build()
        // The PreviewView's surface provider receives the camera frames for display.
        previewUseCase?.setSurfaceProvider(previewView!!.surfaceProvider)
        try {
            cameraProvider!!.bindToLifecycle(this, cameraSelector!!, previewUseCase)
        } catch (illegalStateException: IllegalStateException) {
            Logger.error(illegalStateException.message ?: "IllegalStateException")
        } catch (illegalArgumentException: IllegalArgumentException) {
            Logger.error(illegalArgumentException.message ?: "IllegalArgumentException")
        }
    }

    private fun isCameraPermissionGranted(): Boolean {
        val cameraPermissionResult = ContextCompat.checkSelfPermission(baseContext,
            Manifest.permission.CAMERA)
        return cameraPermissionResult == PackageManager.PERMISSION_GRANTED
    }

    /**
     * imageProxy.image is an opt-in API, and this annotation silences the lint error for it.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun processImageProxy(barcodeScanner: a_2, imageProxy: ImageProxy) {
        val inputImage = bc.a_2.a(imageProxy.image!!,
            imageProxy.imageInfo.rotationDegrees)
        // Closing the frame in the complete listener, after success or failure, is what lets
        // CameraX deliver the next frame.
        barcodeScanner.l0(inputImage)
            .addOnSuccessListener { barcodes ->
                for (barcode in barcodes) {
                    val qrType = barcode.c()
                    val qrValue = barcode.b()

                    val intent = Intent()
                    intent.putExtra("qrType", qrType)
                    intent.putExtra("qrValue", qrValue)

                    barcode.b()?.let { Logger.info(it) }
                    Logger.info(barcode.c().toString())
                    // The caller receives this intent as the activity result once finish runs.
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
            .addOnFailureListener { e ->
                Logger.error(e.message ?: e.toString())
            }
            .addOnCompleteListener { imageProxy.close() }
    }

    private fun setupCamera() {
        previewView = findViewById(R.id.preview_view)
        cameraSelector = CameraSelector
            .Builder().requireLensFacing(lensFacing)
            .build()
        // AndroidViewModelFactory is needed because the view model takes an Application.
        val cameraProviderLiveData =
            ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))[CameraXViewModel::class.java]
                .processCameraProvider
        // The observer is tied to this activity's lifecycle, so it only delivers while the
        // activity is started and is removed on destroy.
        cameraProviderLiveData.observe(this) { provider: ProcessCameraProvider ->
            cameraProvider = provider
            if (isCameraPermissionGranted()) {
                bindCameraUseCases()
            } else {
                // The answer comes back in onRequestPermissionsResult with
                // PERMISSION_CAMERA_REQUEST.
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.CAMERA),
                    PERMISSION_CAMERA_REQUEST
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        binding = ActivityScannerBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        val extras = intent.extras
        // When extras exist but a key is missing, getString gives null and that text view shows
        // nothing.
        if (extras != null) {
            binding.titleText.text = extras.getString("title")
            binding.descText.text = extras.getString("desc")
        }

        binding.backButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        // Called after setContentView, so findViewById can find preview_view.
        setupCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the analyzer thread, and the lifecycle-bound use cases are unbound by CameraX on
        // destroy.
        cameraExecutor.shutdown()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_CAMERA_REQUEST) {
            // Permission is re-read through checkSelfPermission instead of grantResults, and
            // cameraProvider is already set because the request is only made from the observer.
            if (isCameraPermissionGranted()) {
                bindCameraUseCases()
            } else {
                Logger.error("no camera permission")
                val builder = AlertDialog.Builder(this, R.style.AppTheme_RequestDialog)

                // The dialog cannot be dismissed, so its button is the only way out and it returns
                // RESULT_CANCELED.
                builder.setTitle("Камера")
                    .setMessage("Необходимо предоставить разрешение на доступ к камере")
                    .setCancelable(false)
                    .setPositiveButton("ЗАКРЫТЬ") { _, _ ->
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }

                builder.show()
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out the camera request.
         */
        private const val PERMISSION_CAMERA_REQUEST = 1
    }
}
