/*
 * Shared test helpers: app is the Robolectric application, write fills a SharedPreferences store,
 * and press sends an offer broadcast and polls until the resulting Toast appears.
 */
package com.belnomex.sayara_taxi

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

val app get() = RuntimeEnvironment.getApplication()

fun write(store: String, vararg values: Pair<String, String>) {
  // commit writes at once, so the next broadcast already sees the values.
  app.getSharedPreferences(store, Context.MODE_PRIVATE).edit().apply { values.forEach { putString(it.first, it.second) } }.commit()
}

/** Does the host's part of a button press; idles the main looper until a Toast shows or [waitMs] passes. */
fun press(action: String, tripId: Int?, waitMs: Long = 20_000): String? {
  // For example, "accept" gives the action com.belnomex.sayara_taxi.OFFER_ACCEPT, limited to this
  // app's package.
  val intent = Intent("com.belnomex.sayara_taxi.OFFER_" + action.uppercase()).setPackage(app.packageName)
  if (tripId != null) intent.putExtra("trip_id", tripId)
  // Counting first means a Toast from an earlier press is not mistaken for this one's.
  val shown = ShadowToast.shownToastCount()
  app.sendBroadcast(intent)
  val deadline = System.currentTimeMillis() + waitMs
  do {
    // Idling runs queued main-thread work; sleeping between rounds keeps the loop from spinning
    // until the deadline.
    shadowOf(Looper.getMainLooper()).idle()
    if (ShadowToast.shownToastCount() > shown) return ShadowToast.getTextOfLatestToast()
    Thread.sleep(10)
  } while (System.currentTimeMillis() < deadline)
  return null
}
