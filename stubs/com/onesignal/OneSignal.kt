// Stand-in for the OneSignal push SDK, whose real one needs Google Play services and the OneSignal
// server. Only the members the app calls; it subscribes nowhere and delivers no notification.
package com.onesignal

import android.content.Context

object OneSignal {
    enum class LOG_LEVEL { NONE, WARN }

    enum class OSInFocusDisplayOption { Notification }

    /**
     * Both levels are ignored here; the real SDK sets its logcat and on-screen log levels.
     */
    @JvmStatic
    fun setLogLevel(logCatLevel: LOG_LEVEL, visualLevel: LOG_LEVEL) {}

    @JvmStatic
    fun startInit(context: Context) = Builder()

    class Builder internal constructor() {
        fun inFocusDisplaying(option: OSInFocusDisplayOption) = this
        fun unsubscribeWhenNotificationsAreDisabled(set: Boolean) = this
        fun init() {}
    }
}
