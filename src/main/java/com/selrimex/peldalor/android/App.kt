/*
 * Sets up process-wide services at launch and keeps values that screens share through the
 * companion. onCreate runs in a fixed order: light theme, the published instance, the local menu
 * database filled from a bundled file, logging, AppMetrica, the messaging SDK, and last the two
 * notification channels. Companion fields hold payment objects and ids as static state for the
 * life of the process. sendInfoToAppMetrika can be called later to report the location cookie and
 * whether notifications are fully allowed.
 */
package com.selrimex.peldalor.android

import acquiring.Acquiring
import acquiring.PaymentProcess
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentValues
import android.database.DatabaseUtils
import android.os.Build
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cloud.mindbox.mindbox_firebase.b_2
import cloud.mindbox.mobile_sdk.MindboxConfiguration
import com.activeandroid.ActiveAndroid
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.selrimex.peldalor.android.helpers.getCookieItem
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.profile.Attribute
import com.yandex.metrica.profile.UserProfile
import messaging.MessagingSdk
import org.json.JSONObject
import payment.PaymentOptions
import ru.peldalor.models.BasketJsonModel
import ru.peldalor.models.CategoryItemModel
import ru.peldalor.models.CategoryOptionModel
import ru.peldalor.models.ChannelModel
import ru.peldalor.models.ConstructorCategoryModel
import ru.peldalor.models.ConstructorItemModel
import ru.peldalor.models.DeliveryModel
import ru.peldalor.models.DistrictModel
import ru.peldalor.models.FilterItemModel
import ru.peldalor.models.FilterModel
import ru.peldalor.models.ItemModel
import ru.peldalor.models.MenuModel
import ru.peldalor.models.OptionModel
import ru.peldalor.models.PaymentsModel
import ru.peldalor.utils.TCLruCache

open class App : Application() {
    /**
     * Companion members are static, so a value set by one screen is seen by every other until the
     * process dies; lateinit fields throw if read before something assigns them.
     */
    companion object {
        lateinit var instance: App
            private set
        lateinit var acquiring: Acquiring
        lateinit var paymentOptions: PaymentOptions
        var payId: Long = 0
        lateinit var launcher: Acquiring
        var paymentId: Long = 0
        var payLauncher: PaymentProcess? = null
        var onSuccessAction: String = ""

        /** The payment process started last; the screen that started it releases it when it goes. */
        fun releasable(): PaymentProcess? = payLauncher
    }

    override fun onCreate() {
        super.onCreate()
        // Set before any activity exists, so every screen starts in light mode whatever the system
        // setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        // Assigned before the other setup steps, so anything they trigger can already reach
        // App.instance.
        instance = this
        // Runs on the main thread before any activity starts, so the menu file is parsed and
        // inserted before the first screen appears.
        initMenuTables()
        initLogger()
        initYandexMetrika()
        initMindBox()

        // If the service lookup returns null, no channels are made; recreating a channel id that
        // already exists keeps the user's own changes to it.
        ContextCompat.getSystemService(
            this,
            NotificationManager::class.java
        )?.let {
            initDefaultNotificationChannel(it)
            initServiceNotificationChannel(it)
        }

        ni.a_2.c.i(true)
    }

    /**
     * The format set here (no thread info, two method lines, tag MOBILE_APP) never shows, since
     * the adapter refuses every priority.
     */
    private fun initLogger() {
        val config = PrettyFormatStrategy.newBuilder()
            .showThreadInfo(false)
            .methodCount(2)
            .tag("MOBILE_APP")
            .build()

        Logger.addLogAdapter(object : AndroidLogAdapter(config) {
            // Log output is switched off
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return false
            }
        })
    }

    /**
     * The API key comes from a string resource, location tracking and native crash reports are
     * off, and activity auto tracking is tied to this Application.
     */
    private fun initYandexMetrika() {
        val builder = YandexMetricaConfig
            .newConfigBuilder(getAppMetricaKey())
            .withLocationTracking(false)
            .withNativeCrashReporting(false)

        YandexMetrica.activate(applicationContext, builder.build())
        YandexMetrica.enableActivityAutoTracking(this)
    }

    private fun initMindBox() {
        val mindboxConfig = MindboxConfiguration.Builder(
            applicationContext,
            "api.mindbox.ru",
            "YOUR_MINDBOX_ENDPOINT_ID",
        ).m(true)
            .n(true)
            .a()

        MessagingSdk.init(applicationContext, mindboxConfig, listOf(b_2.a_5))

        MessagingSdk.subscribeDeviceUuid { uuid ->
            Logger.i(uuid)
        }
    }

    private fun getAppMetricaKey(): String {
        return getString(R.string.yandex_metrica_key)
    }

    /**
     * A channel fails the check when its importance is NONE or, from API 28 on, its group is
     * blocked; when no group is returned, the channel counts as not blocked.
     */
    private fun isFullyEnabled(
        channel: NotificationChannel,
        notificationManagerCompat: NotificationManagerCompat
    ): Boolean {
        if (channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val channelGroup = notificationManagerCompat.getNotificationChannelGroup(channel.group)

            return channelGroup?.isBlocked?.not() ?: true
        }

        return true
    }

    /**
     * True only when app notifications are on and every channel passes isFullyEnabled; one failing
     * channel makes it false, and with no channels the app-wide switch alone decides.
     */
    private fun isNotificationsFullyEnabled(notificationManagerCompat: NotificationManagerCompat): Boolean {
        if (notificationManagerCompat.areNotificationsEnabled().not()) return false

        notificationManagerCompat.notificationChannels.forEach { channel ->
            if (isFullyEnabled(channel, notificationManagerCompat).not()) return false
        }

        return true
    }

    /**
     * Sends one update with two attributes; a missing location goes out as an empty string rather
     * than being left out.
     */
    private fun reportUserProfile(location: String?, notificationEnabled: Boolean) {
        val userProfileUpdate = UserProfile.newBuilder()
            .apply(
                Attribute.customString("location")
                    .withValue(location.orEmpty())
            )
            .apply(
                Attribute.notificationsEnabled().withValue(notificationEnabled)
            )
            .build()

        YandexMetrica.reportUserProfile(userProfileUpdate)
    }

    /**
     * The location comes from the WebView cookie store for the shop domain, so it reflects
     * whatever the web page last stored there.
     */
    fun sendInfoToAppMetrika() {
        val cookieManager = CookieManager.getInstance()
        val locationName =
            cookieManager.getCookieItem("https://m.shop.example/", "current-location")

        val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)

        reportUserProfile(locationName, isNotificationsFullyEnabled(notificationManagerCompat))
    }

    private fun initDefaultNotificationChannel(notificationManager: NotificationManager) {
        val channel = NotificationChannel(
            getString(R.string.notification_default_channel_id),
            getString(R.string.notification_default_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            enableLights(true)
            enableVibration(true)
        }

        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Low importance with no sound, lights or vibration, so posts here never interrupt the user.
     */
    private fun initServiceNotificationChannel(notificationManager: NotificationManager) {
        val channel = NotificationChannel(
            getString(R.string.notification_service_channel_id),
            getString(R.string.notification_service_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setSound(null, null)
            enableLights(false)
            enableVibration(false)
        }

        notificationManager.createNotificationChannel(channel)
    }

    /** The old native shop's basket (`ru.peldalor`), as the shop API last answered it. */
    var basket: BasketJsonModel? = null

    /** The old shop's constructor layers, up to 30 bitmaps. */
    val lruCache = TCLruCache(30)

    /**
     * The old shop's menu tables: each one that is empty takes its rows from the menu data file
     * (`res/raw/menu.json`, "tables"), which the shop API's replacement prices from too.
     */
    private fun initMenuTables() {
        ActiveAndroid.initialize(
            this, CategoryItemModel::class.java, CategoryOptionModel::class.java, ChannelModel::class.java,
            ConstructorCategoryModel::class.java, ConstructorItemModel::class.java, DeliveryModel::class.java,
            DistrictModel::class.java, FilterItemModel::class.java, FilterModel::class.java, ItemModel::class.java,
            MenuModel::class.java, OptionModel::class.java, PaymentsModel::class.java,
        )
        // Uses the database that ActiveAndroid has just opened, so initialize must come first.
        val db = ActiveAndroid.getDatabase()
        // The whole raw file is read into memory; "tables" maps each table name to an array of row
        // objects.
        val tables = JSONObject(resources.openRawResource(R.raw.menu).reader().readText()).getJSONObject("tables")
        for (table in tables.keys()) {
            // A table that already has any row is skipped, so the bundled rows fill only empty
            // tables and are never duplicated on later starts.
            if (DatabaseUtils.queryNumEntries(db, table) > 0) continue
            val rows = tables.getJSONArray(table)
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                // Each value is stored as its text form, e.g. {"id":3,"price":1.5} becomes id="3",
                // price="1.5", and SQLite column affinity then converts it. A key with no matching
                // column makes insert return -1, and that row is skipped.
                db.insert(table, null, ContentValues().apply { row.keys().forEach { put(it, row.get(it).toString()) } })
            }
        }
    }
}
