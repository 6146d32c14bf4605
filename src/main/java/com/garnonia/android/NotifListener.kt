package com.garnonia.android

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/**
 * Notification access on the phone. Forwards posted and removed notifications to
 * Core, and lets NowPlaying attach its media session listener once bound. Neither
 * works without the access, so every call is defensive.
 */
class NotifListener : NotificationListenerService() {

  /**
   * Published before the retry so code reading running sees this instance as soon as sessions
   * become readable.
   */
  override fun onListenerConnected() {
    running = this
    // Media sessions only become readable once this listener is bound, so give
    // NowPlaying another chance to attach its session listener now.
    runCatching { Core.get(this).nowPlaying.retry() }
  }

  /**
   * Only clears the slot if it still points at this instance, so a late disconnect from an older
   * instance cannot wipe a newer one.
   */
  override fun onListenerDisconnected() { if (running === this) running = null }

  override fun onNotificationPosted(sbn: StatusBarNotification) {
    // Core may not be initialized yet; a throw here must not kill the listener.
    runCatching { Core.get(this).notifs.posted(sbn) }
  }

  override fun onNotificationRemoved(sbn: StatusBarNotification) {
    // Same contained lookup as onNotificationPosted.
    runCatching { Core.get(this).notifs.removed(sbn) }
  }

  companion object {
    /**
     * Volatile because the service callbacks and readers may run on different threads; writes stay
     * inside this class.
     */
    @Volatile var running: NotifListener? = null
      private set
  }
}
