/*
 * An empty notification listener, passed to getActiveSessions to read media sessions.
 */
package com.welmelio.launcher

import android.service.notification.NotificationListenerService

class MediaListener : NotificationListenerService()
