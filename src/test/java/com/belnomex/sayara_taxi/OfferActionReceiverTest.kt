/*
 * Robolectric tests that fire offer broadcasts through press while a MockWebServer plays the
 * backend and is shut down after each test. Each test queues replies with answer, stores
 * credentials with driver or write, then checks the Toast text, the recorded request, the trip id
 * of any started activity and which service was stopped.
 */
package com.belnomex.sayara_taxi

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfferActionReceiverTest {
  private val server = MockWebServer()
  private val acceptFailed = "تعذّر قبول الطلب — افتح التطبيق"

  @After fun stop() = server.shutdown()

  /**
   * MockWebServer serves queued replies in order, one per request.
   */
  private fun answer(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

  private fun driver(token: String = "secret") =
    write("FlutterSharedPreferences", "flutter.token" to token, "flutter.api_base" to server.url("/").toString())

  /**
   * Waits up to a second for the next recorded request; the !! fails the test when none came.
   */
  private fun request() = server.takeRequest(1, TimeUnit.SECONDS)!!

  /**
   * Null when no activity was started since the last check; 0 when the extra is absent.
   */
  private fun openedTrip() = shadowOf(app).nextStartedActivity?.getIntExtra("open_offer_trip_id", 0)

  private fun stoppedService() = shadowOf(app).nextStoppedService?.component?.className

  @Test fun acceptPostsStopsAlarmAndOpensAppOnTrip() {
    answer(200, """{"ok":true}""")
    driver()
    assertEquals("تم قبول الرحلة ✅", press("accept", 5))
    val request = request()
    assertEquals("POST /sayarataxi/api/driver/trips/5/accept", "${request.method} ${request.path}")
    assertEquals("Bearer secret", request.getHeader("Authorization"))
    assertEquals(5, openedTrip())
    assertEquals(OfferAlarmService::class.java.name, stoppedService())
  }

  @Test fun rejectWithEmptyBodySucceedsAndOpensNothing() {
    answer(204, "")
    driver()
    assertEquals("تم رفض الرحلة — سيتم التحويل إلى سائق آخر", press("reject", 6))
    assertEquals("/sayarataxi/api/driver/trips/6/reject", request().path)
    assertNull(openedTrip())
    assertEquals(OfferAlarmService::class.java.name, stoppedService())
  }

  @Test fun failedAnswersShowFailureAndAcceptStillOpensApp() {
    driver()
    // Each case fails an accept the same way: HTTP 500 despite ok true, ok false with 200, and a
    // body that is not JSON; the app still opens on trip 7.
    for ((code, body) in listOf(500 to """{"ok":true}""", 200 to """{"ok":false}""", 200 to "not json")) {
      answer(code, body)
      assertEquals(acceptFailed, press("accept", 7))
      assertEquals(7, openedTrip())
    }
    answer(404, "")
    assertEquals("تعذّر رفض الطلب", press("reject", 7))
  }

  @Test fun watchStoreStandsInWhenFlutterStoreHasNoTokenOrBase() {
    answer(200, "")
    // Nothing is written to FlutterSharedPreferences here, so the token and base can come only
    // from the sayara_watch store.
    write("sayara_watch", "token" to "watch", "api_base" to server.url("/").toString())
    press("accept", 8)
    assertEquals("Bearer watch", request().getHeader("Authorization"))
  }

  @Test fun missingTripIdOrBlankTokenSendsNothing() {
    driver(token = " ")
    // Without trip_id, no Toast shows within 300 ms and no service is stopped; with trip 9, the
    // blank token gives the accept failure, and neither press reaches the server.
    assertNull(press("accept", null, waitMs = 300))
    assertNull(stoppedService())
    assertEquals(acceptFailed, press("accept", 9))
    assertEquals(0, server.requestCount)
  }
}
