/*
 * Keeps the app in the foreground during a live session by running a service with an ongoing
 * notification built from the title, text and channel name passed as intent extras. onStartCommand
 * first creates a silent, low-importance channel and builds the notification. It then starts the
 * service in the foreground, adding the microphone type only when the caller asks for it and
 * RECORD_AUDIO is granted. If that call throws, it retries without the microphone type. If neither
 * attempt succeeds, or any step throws, the service stops itself. Removing the task and destroying
 * the service both remove the notification through stopForegroundCompat.
 */
package com.lanriro.livekeepalive

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * 直播期间保持进程存活的前台服务，通知栏展示标题与正文。
 */
class LiveKeepAliveService : Service() {
  companion object {
    const val EXTRA_TITLE = "title"
    const val EXTRA_TEXT = "text"
    const val EXTRA_CHANNEL = "channel"
    const val EXTRA_MIC = "mic"
    private const val CHANNEL_ID = "wp_live_session"
    /**
     * Every startForeground call uses this one id, so a repeated start replaces the existing
     * notification instead of adding another.
     */
    private const val NOTIFICATION_ID = 41207
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Missing extras or a null intent fall back to these defaults: the title and channel name
    // become "Live room", the text becomes empty and the microphone is off.
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Live room"
    val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
    val channel = intent?.getStringExtra(EXTRA_CHANNEL) ?: "Live room"
    val micRequested = intent?.getBooleanExtra(EXTRA_MIC, false) ?: false

    try {
      ensureChannel(channel)
      val notification = buildNotification(title, text)
      // 先尝试带麦克风类型启动，失败则退回不带麦克风类型
      val started = tryStartForeground(notification, micRequested && hasMicPermission()) ||
        tryStartForeground(notification, false)
      if (!started) {
        stopSelf()
        return START_NOT_STICKY
      }
    } catch (e: Exception) {
      Log.w("WpLiveKeepAlive", "service start failed: ${e.message}")
      stopSelf()
      return START_NOT_STICKY
    }

    // Every path returns START_NOT_STICKY, so after the process is killed the system does not
    // recreate the service; only a new start request brings it back.
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // Errors here are swallowed so that stopSelf and the super call still run.
    try {
      stopForegroundCompat()
    } catch (e: Exception) {}
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    try {
      stopForegroundCompat()
    } catch (e: Exception) {}
    super.onDestroy()
  }

  /**
   * Returns true only when startForeground did not throw. On API 30 and later, withMicType ORs
   * MICROPHONE into MEDIA_PLAYBACK. API 29 always passes media playback alone, and older versions
   * pass no type at all.
   */
  private fun tryStartForeground(n: Notification, withMicType: Boolean): Boolean {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val mediaPlayback = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        val micBits = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        val type = if (withMicType) (mediaPlayback or micBits) else mediaPlayback
        startForeground(NOTIFICATION_ID, n, type)
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION_ID,
          n,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
      } else {
        startForeground(NOTIFICATION_ID, n)
      }
      true
    } catch (e: Exception) {
      Log.w("WpLiveKeepAlive", "startForeground(mic=$withMicType) failed: ${e.message}")
      false
    }
  }

  @SuppressLint("StopForegroundDeprecation")
  private fun stopForegroundCompat() {
    // STOP_FOREGROUND_REMOVE drops the notification together with the foreground state.
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  private fun hasMicPermission(): Boolean =
    checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

  private fun ensureChannel(name: String) {
    // Notification channels exist only from O, and the builder uses CHANNEL_ID only on those
    // versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val ch = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
    ch.setShowBadge(false)
    ch.setSound(null, null)
    // Creating a channel with an existing CHANNEL_ID is allowed and can update its displayed name
    // to the new value.
    nm.createNotificationChannel(ch)
  }

  private fun smallIcon(): Int {
    // getIdentifier returns 0 when the package has no drawable named notification_icon; in that
    // case the app's own icon is used.
    val resId = resources.getIdentifier("notification_icon", "drawable", packageName)
    if (resId != 0) return resId
    return applicationInfo.icon
  }

  private fun buildNotification(title: String, text: String): Notification {
    var pi: PendingIntent? = null
    // Tapping the notification brings up the launcher activity, and the flags reuse an existing
    // task. If the package has no launch intent, no content intent is set.
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    if (launch != null) {
      launch.flags =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
      pi =
        PendingIntent.getActivity(
          this,
          0,
          launch,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    val builder: Notification.Builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Notification.Builder(this, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(this)
      }

    builder
        .setSmallIcon(smallIcon())
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_SERVICE)

    if (pi != null) {
      builder.setContentIntent(pi)
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // From S onward, this shows the notification immediately rather than letting the system
      // defer it.
      @Suppress("DEPRECATION")
      builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }

    return builder.build()
  }
}
