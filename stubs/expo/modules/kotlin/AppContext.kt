/*
 * Stand-in for the Expo runtime (expo-modules-core): what the host gives each module, the
 * application's context and the activity in front, if any.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
