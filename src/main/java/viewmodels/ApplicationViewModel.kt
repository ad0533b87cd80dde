package viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel

/**
 * [ViewModel] which has a reference to Android Application.
 */
open class ApplicationViewModel(
    application: Application
) : AndroidViewModel(application)
