/*
 * Holds the CameraX provider lookup in a view model, so an activity recreated after a
 * configuration change reuses the same LiveData. The first read of processCameraProvider creates
 * the LiveData and starts ProcessCameraProvider.getInstance. Its listener runs on the main
 * executor and stores the provider as the LiveData value. If the lookup fails, the error is only
 * logged, the LiveData never gets a value and observers never fire.
 */
package com.selrimex.peldalor.android.scanner

import android.app.Application
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.ExecutionException
import logging.Logger

/**
 * A view model providing the [ProcessCameraProvider] as [LiveData] once it is available.
 */
class CameraXViewModel(application: Application) : AndroidViewModel(application) {
    private var cameraProviderLiveData: MutableLiveData<ProcessCameraProvider>? = null

    val processCameraProvider: LiveData<ProcessCameraProvider>
        get() {
            // Only the first read starts the lookup, and later reads return the same LiveData.
            if (cameraProviderLiveData == null) {
                cameraProviderLiveData = MutableLiveData<ProcessCameraProvider>()
                val cameraProviderFuture = ProcessCameraProvider.getInstance(getApplication<Application>())
                cameraProviderFuture.addListener({
                    try {
                        // Setting value directly is allowed because this listener runs on the main
                        // thread.
                        cameraProviderLiveData!!.value = cameraProviderFuture.get()
                    } catch (e: ExecutionException) {
                        Logger.error("Unhandled exception", e)
                    } catch (e: InterruptedException) {
                        Logger.error("Unhandled exception", e)
                    }
                }, ContextCompat.getMainExecutor(getApplication<Application>()))
            }
            return cameraProviderLiveData!!
        }
}
