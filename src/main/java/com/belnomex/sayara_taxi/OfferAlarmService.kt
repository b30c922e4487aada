/*
 * Service that clients cannot bind to, since onBind returns null; the companion's stopForTrip
 * stops it through the given context.
 */
package com.belnomex.sayara_taxi

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** الخدمة التي ترنّ لعرض الرحلة؛ يوقفها زرّا الإشعار. */
class OfferAlarmService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    fun stopForTrip(context: Context, tripId: Int) {
      context.stopService(Intent(context, OfferAlarmService::class.java))
    }
  }
}
