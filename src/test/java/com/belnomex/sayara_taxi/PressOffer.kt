package com.belnomex.sayara_taxi

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Presses Accept or Reject on a trip offer, as the README shows: -Dapi_base -Dtoken -Daction -Dtrip. */
@RunWith(RobolectricTestRunner::class)
class PressOffer {
  @Test fun press() {
    // A missing -Dtoken is written as an empty token.
    write("FlutterSharedPreferences", "flutter.api_base" to System.getProperty("api_base"),
      "flutter.token" to System.getProperty("token", ""))
    // A missing or non-numeric -Dtrip fails here.
    println("Toast: " + (press(System.getProperty("action"), System.getProperty("trip").toInt()) ?: "none came"))
    // Reports only the first activity started.
    shadowOf(app).nextStartedActivity?.let { println("app opened with open_offer_trip_id=" + it.getIntExtra("open_offer_trip_id", 0)) }
  }
}
