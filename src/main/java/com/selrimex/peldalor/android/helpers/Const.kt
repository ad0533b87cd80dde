/*
 * Holds the constants shared across the app. These are SharedPreferences file names and keys,
 * request codes for activity results and permissions, keys read from push notification data, an
 * intent action with its extras, JavaScript snippets for the web page, and animation timings. The
 * JS strings containing '%s' are format templates that take exactly one argument.
 */
package com.selrimex.peldalor.android.helpers

import android.Manifest

object Const {

    const val FCM_PREFS_NAME = "FCM_SERVICE_PREFS"
    const val FCM_PREFS_KEY_TOKEN = "FCM_TOKEN"
    const val FCM_PREFS_KEY_NEW_TOKEN = "FCM_NEW_TOKEN"
    const val LOCATION_PREFS_NAME = "LOCATION_PREFS"
    const val REVIEW_PREFS_NAME = "REVIEW_PREFS"
    /**
     * Prefs.getLocation and Prefs.setLocation read and write this key inside the
     * LOCATION_PREFS_NAME file.
     */
    const val LOCATION_KEY = "com.selrimex.android.helpers.location_key"
    const val REVIEW_PREFS_KEY_ACTION_COUNT = "REVIEW_ACTION_COUNT"
    const val REVIEW_PREFS_KEY_CLIENT_HAS_ORDER = "REVIEW_CLIENT_HAS_ORDER"
    const val REVIEW_PREFS_KEY_CLIENT_HAS_REVIEW = "REVIEW_CLIENT_HAS_REVIEW"

    /**
     * 60_000 milliseconds is 60 seconds.
     */
    const val TIMEOUT_DOWNLOAD_MILLISECONDS = 60_000L

    /**
     * The request codes in this object (100, 101, 200, 124, 1 and 6) are all different, so a
     * result callback can tell its origin from the code alone; keep any new code different too.
     */
    const val REQUEST_PHOTO_CAMERA = 100
    const val REQUEST_FILE_MANAGER = 101
    const val REQUEST_SCAN_QR = 200
    const val PHOTOUPLOAD_CAMERA_EXT = "jpeg"
    const val PHOTOUPLOAD_FILE_TYPES = "*/*"
    /**
     * Both the width and the height are 4500 pixels.
     */
    const val PHOTOUPLOAD_CAMERA_PICTURE_WIDTH = 4500
    const val PHOTOUPLOAD_CAMERA_PICTURE_HEIGHT = 4500
    /**
     * Kotlin allows const only for primitives and String, so the permission arrays are plain vals.
     */
    val PERMISSIONS_PHOTOUPLOAD = arrayOf(Manifest.permission.CAMERA)

    const val REQUEST_LOCATION = 124
    /**
     * Utils.hasPermissions returns true only when both location permissions are granted.
     */
    val PERMISSIONS_LOCATION = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    const val NOTIFICATION_DATA_SERVICE_EVENT = "service_event"
    const val NOTIFICATION_DATA_PUSH_CAMPAIGN_ID = "push_campaign_id"
    const val NOTIFICATION_DATA_TITLE_KEY = "title"
    const val NOTIFICATION_DATA_TEXT_KEY = "text"
    const val NOTIFICATION_DATA_IMAGE_KEY = "image"
    const val NOTIFICATION_DATA_SOUND_KEY = "sound"
    const val NOTIFICATION_DATA_CHANNEL_ID_KEY = "android_channel_id"
    const val NOTIFICATION_DATA_CHANNEL_NAME_KEY = "android_channel_name"
    const val NOTIFICATION_DATA_CHANNEL_DESCRIPTION_KEY = "android_channel_description"
    const val NOTIFICATION_DEFAULT_TOPIC = "default"

    /**
     * Keys for a second push payload layout: it shares "title" with the keys above, but the body
     * text sits under "message" instead of "text".
     */
    const val MINDBOX_NOTIFICATION_DATA_UNIQUE_KEY = "uniqueKey"
    const val MINDBOX_NOTIFICATION_DATA_TITLE_KEY = "title"
    const val MINDBOX_NOTIFICATION_DATA_TEXT_KEY = "message"
    const val MINDBOX_NOTIFICATION_DATA_URL_KEY = "clickUrl"
    const val MINDBOX_NOTIFICATION_DATA_IMAGE_KEY = "imageUrl"

    const val INTENT_NOTIFICATION_DATA_KEY = "push_data"
    const val INTENT_SERVICE_EVENT_ACTION = "com.selrimex.peldalor.android.action.SERVICE_EVENT"
    const val INTENT_SERVICE_EVENT_DATA_KEY = "service_event_data"

    const val JS_CAN_GO_BACK = "window.nativeHandlers.canGoBack();"
    const val JS_GO_BACK = "window.nativeHandlers.goBack();"
    const val JS_UPDATE_PAGE_DATA = "window.nativeHandlers.updatePageData();"
    /**
     * The substituted value lands inside a single-quoted JavaScript literal, so it must not
     * contain an unescaped single quote or backslash.
     */
    const val JS_SEND_SCAN_QR_RESULT = "window.nativeHandlers.setQRScanningResult('%s');"
    const val JS_CANCELED_SCAN_QR = "window.nativeHandlers.turnOffScanning();"
    const val JS_OPEN_PUSH_URL = "window.nativeHandlers.mobilePushHandler('%s');"
    const val JS_HANDLE_SERVICE_EVENT = "window.nativeHandlers.handleServiceEvent('%s');"

    /**
     * All three are milliseconds and serve as the defaults of View.fadeIn and View.fadeOut; a
     * delay of 0 starts the fade-out at once.
     */
    const val DEFAULT_DELAY = 0L
    const val FADE_IN_DELAY = 800L
    const val FADE_OUT_DELAY = 400L

    const val PAYMENT_REQUEST_CODE = 1

    const val YANDEX_PAY_REQUEST_CODE = 6
    const val YANDEX_PAY_FRAGMENT_KEY = "yandex_fragment_key"

}
