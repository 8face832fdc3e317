/*
 * Exposes the live keep-alive service to JavaScript as an Expo module named WpLiveKeepAlive. start
 * copies its four arguments into intent extras keyed by the service's constants and asks the
 * system to start the service. stop asks the system to stop it, which removes the notification
 * through the service's onDestroy.
 */
package com.lanriro.livekeepalive

import android.content.Intent
import android.os.Build
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class WpLiveKeepAliveModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("WpLiveKeepAlive")

      Function("start") { title: String, text: String, channelName: String, withMic: Boolean ->
        val ctx = appContext.reactContext?.applicationContext ?: return@Function false
        try {
          val intent = Intent(ctx, LiveKeepAliveService::class.java).apply {
            putExtra(LiveKeepAliveService.EXTRA_TITLE, title)
            putExtra(LiveKeepAliveService.EXTRA_TEXT, text)
            putExtra(LiveKeepAliveService.EXTRA_CHANNEL, channelName)
            putExtra(LiveKeepAliveService.EXTRA_MIC, withMic)
          }
          // From O, startForegroundService requires the service to call startForeground promptly,
          // which onStartCommand does. A true result only means the request was accepted, not that
          // the service reached the foreground.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent)
          } else {
            ctx.startService(intent)
          }
          true
        } catch (e: Exception) {
          Log.w("WpLiveKeepAlive", "start failed: ${e.message}")
          false
        }
      }

      Function("stop") {
        val ctx = appContext.reactContext?.applicationContext ?: return@Function Unit
        try {
          // No extras are needed here; the class alone identifies the service to stop.
          val intent = Intent(ctx, LiveKeepAliveService::class.java)
          ctx.stopService(intent)
        } catch (e: Exception) {
          // ignore
        }
        Unit
      }
    }
}
