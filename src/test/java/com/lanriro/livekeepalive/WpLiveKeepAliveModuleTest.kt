/*
 * Tests the WpLiveKeepAlive module under Robolectric by calling it as the app's JavaScript does,
 * then playing Android's part: start only queues an intent, and runStartedService pops the next
 * queued intent and builds LiveKeepAliveService from it. The tests read the foreground
 * notification, its channel and the service's foreground type bits, and check that stop followed
 * by destroy, and a removed task, each take the notification away. Robolectric gives each test a
 * fresh application, so queued intents, granted permissions and channels don't carry over.
 */
package com.lanriro.livekeepalive

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pro.garrania.wallet.loadModules

@RunWith(RobolectricTestRunner::class)
class WpLiveKeepAliveModuleTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * getValue throws if expo-module.config.json lists no module whose definition is named
   * WpLiveKeepAlive; the module gets the application but no activity.
   */
  private val module = loadModules(AppContext(app, null)).getValue("WpLiveKeepAlive")

  /** Android's part: creates the service that start asked for and runs its start command. */
  private fun runStartedService(intent: Intent? = shadowOf(app).nextStartedService) =
    Robolectric.buildService(LiveKeepAliveService::class.java, intent).create().startCommand(0, 1)

  /**
   * Looks the channel up by the notification's channel id and returns the name it was created
   * with; the !! fails the test if there is no NotificationManager.
   */
  private fun channelName(n: Notification) =
    app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId).name

  @Test
  fun startShowsTheNotificationWithMicOnlyWhenGranted() {
    assertEquals(true, module.call("start", "Live", "On air", "Sessions", true))
    // RECORD_AUDIO is not granted yet, so although the last start argument asks for the
    // microphone, only the media playback type is set.
    val denied = runStartedService().get()
    assertEquals(FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, denied.foregroundServiceType)

    // Each start queues its own intent and runStartedService pops them in order, so the service
    // below is built from the second call.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    module.call("start", "Live", "On air", "Sessions", true)
    val service = runStartedService().get()
    val n = shadowOf(service).lastForegroundNotification
    assertEquals("Live", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("On air", n.extras.getString(Notification.EXTRA_TEXT))
    // The channel id is fixed; the third start argument only sets the channel's name.
    assertEquals("wp_live_session", n.channelId)
    assertEquals("Sessions", channelName(n))
    assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
    // With the permission granted and the microphone asked for, both type bits are ORed together.
    assertEquals(
      FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or FOREGROUND_SERVICE_TYPE_MICROPHONE,
      service.foregroundServiceType,
    )
  }

  @Test
  fun stopStopsTheServiceAndDestroyRemovesTheNotification() {
    module.call("start", "Live", "On air", "Sessions", false)
    val controller = runStartedService()
    module.call("stop")
    // stop only asks Android to stop the service; destroy then plays Android's onDestroy, after
    // which the notification must be gone.
    assertEquals(LiveKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    controller.destroy()
    assertRemoved(controller)
  }

  @Test
  fun startRules() {
    // A null intent, as Android passes when it restarts a sticky service, falls back to the
    // defaults: title Live room, empty text and a channel also named Live room.
    val n = shadowOf(runStartedService(null).get()).lastForegroundNotification
    assertEquals("Live room", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("Live room", channelName(n))
    // With no notification_icon drawable, the app's icon is the small icon.
    assertEquals(app.applicationInfo.icon, n.smallIcon.resId)
    // Guards the check above, which would also pass if the app had no icon at all.
    assertTrue(app.applicationInfo.icon != 0)

    // With a null application context, start reports failure with false.
    val noContext = loadModules(AppContext(null, null)).getValue("WpLiveKeepAlive")
    assertEquals(false, noContext.call("start", "Live", "On air", "Sessions", false))

    // Simulates startForeground being refused: the service must return START_NOT_STICKY, so
    // Android does not restart it, and stop itself.
    val failing = Robolectric.buildService(LiveKeepAliveService::class.java, Intent()).create()
    shadowOf(failing.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
    assertEquals(Service.START_NOT_STICKY, failing.get().onStartCommand(Intent(), 0, 1))
    assertTrue(shadowOf(failing.get()).isStoppedBySelf)
  }

  @Test
  fun removingTheTaskStopsTheServiceAndDropsTheNotification() {
    // An intent with no extras is enough to start; onTaskRemoved then plays the user swiping the
    // app away from recents.
    val controller = runStartedService(Intent())
    controller.get().onTaskRemoved(null)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    assertRemoved(controller)
  }

  /**
   * Covers three ways the notification could linger: stopForeground without removal, a foreground
   * notification still recorded, or one still posted to the NotificationManager.
   */
  private fun assertRemoved(controller: ServiceController<LiveKeepAliveService>) {
    val shadow = shadowOf(controller.get())
    assertTrue(shadow.notificationShouldRemoved)
    assertNull(shadow.lastForegroundNotification)
    assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
  }
}
