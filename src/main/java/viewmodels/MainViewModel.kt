/*
 * Screen view model that forwards UI events to a Router and a Store and keeps launch arguments.
 * Construction dispatches InitAction and onCleared dispatches ClearAction, so the store sees both
 * ends of the model's lifetime. Arguments must be set by readArgs or restoreArgs before args or
 * saveArgs is used, otherwise args throws. The nested Factory builds instances from its stored
 * dependencies.
 */
package viewmodels

import android.app.Application
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import actions.ClearAction
import actions.InitAction
import actions.ReadyAction

import cards.LaunchArgs

import formatting.ArgsSerializer

import metrics.Metrica
import metrics.MetricaEvent

import navigation.Navigator
import navigation.Router

import result.CloseResult

import state.Store

@Suppress("unused")
public class MainViewModel(
    application: Application,
    private val store: Store,
    private val router: Router,
    private val postponeRunner: (Long, Runnable) -> Unit,
    private val metrica: Metrica
) : ApplicationViewModel(application) {
    /**
     * Args are deposited from Intent when launched or from saved state when recreated
     */
    private var storedArgs: LaunchArgs? = null

    init {
        store.dispatch(InitAction)
    }

    val args: LaunchArgs
        get() {
            return storedArgs
                ?: throw IllegalArgumentException("Required value was null.")
        }

    /**
     * Closes with Cancelled before reporting the close click metric.
     */
    fun onCloseClicked() {
        router.close(CloseResult.Cancelled)
        metrica.reportEvent(MetricaEvent.Click.CLOSE)
    }

    fun goBack() {
        router.back()
    }

    fun onReady() {
        store.dispatch(ReadyAction)
    }

    /**
     * Falls back to goBack only when the router reports it did not handle the press.
     */
    fun onBackPressed() {
        if (!router.onBackPressed()) {
            goBack()
        }
    }

    fun onResume() {
        router.onResume()
    }

    fun attachNavigator(navigator: Navigator) {
        router.attachNavigator(navigator)
    }

    fun readArgs(intent: Intent) {
        // The !! makes a null parse throw NullPointerException rather than leave args unset.
        storedArgs = ArgsSerializer.fromIntent(intent)!!
    }

    /**
     * Used when recreated from saved state; a missing value throws just as in readArgs.
     */
    fun restoreArgs(bundle: Bundle) {
        storedArgs = ArgsSerializer.fromBundle(bundle)!!
    }

    fun saveArgs(bundle: Bundle) {
        ArgsSerializer.toBundle(bundle, args)
    }

    override fun onCleared() {
        store.dispatch(ClearAction)
    }

    /**
     * Creates MainViewModel.
     */
    public class Factory(
        private val application: Application,
        private val store: Store,
        private val router: Router,
        private val postponeRunner: (Long, Runnable) -> Unit,
        private val metrica: Metrica
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds a MainViewModel only when asked for exactly that class, passing its stored
            // dependencies through.
            return (if (modelClass == MainViewModel::class.java) this else null)?.run {
                MainViewModel(
                    application = application,
                    store = store,
                    router = router,
                    postponeRunner = postponeRunner,
                    metrica = metrica
                )
            } as T
        }
    }
}
