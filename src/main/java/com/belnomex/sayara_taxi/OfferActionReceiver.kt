package com.belnomex.sayara_taxi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * يستقبل ضغطة الإجراء على زرَّي الإشعار (قبول / رفض)، ويُرسل الطلب
 * إلى API مباشرة في الخلفية ثم يعرض النتيجة عبر Toast.
 *
 * يحتاج: token (للمصادقة) و api_base — يقرآنهما من SharedPreferences
 * التي يكتبها Flutter (مفاتيح بادئة flutter.*) أو مخزن الساعة البديل.
 */
class OfferActionReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent?) {
    if (intent == null) return
    val action = intent.action ?: return
    // A missing extra reads as 0, so the check below drops intents without a trip id.
    val tripId = intent.getIntExtra("trip_id", 0)
    if (tripId <= 0) return

    // إيقاف رنّة الإشعار فوراً بمجرد ضغط الزر (قبول أو رفض)
    when (action) {
      "com.belnomex.sayara_taxi.OFFER_ACCEPT" -> {
        OfferAlarmService.stopForTrip(context, tripId)
        // goAsync keeps the broadcast alive past onReceive so the network call can finish;
        // finish() must run on every path or the pending result leaks.
        val pending = goAsync()
        Executors.newSingleThreadExecutor().apply { execute {
          val ok = postTripAction(context, tripId, "accept")
          Handler(Looper.getMainLooper()).post {
            Toast.makeText(
              context,
              if (ok) "تم قبول الرحلة ✅" else "تعذّر قبول الطلب — افتح التطبيق",
              Toast.LENGTH_LONG
            ).show()
            // فتح التطبيق بعد محاولة القبول
            openDriverApp(context, tripId)
            // finish() comes last, after the Toast and launch, so the process is not released
            // while the main-thread work still runs.
            try { pending.finish() } catch (_: Exception) {}
          }
        } }.shutdown()
      }
      "com.belnomex.sayara_taxi.OFFER_REJECT" -> {
        OfferAlarmService.stopForTrip(context, tripId)
        val pending = goAsync()
        Executors.newSingleThreadExecutor().apply { execute {
          val ok = postTripAction(context, tripId, "reject")
          Handler(Looper.getMainLooper()).post {
            Toast.makeText(
              context,
              if (ok) "تم رفض الرحلة — سيتم التحويل إلى سائق آخر"
              else "تعذّر رفض الطلب",
              Toast.LENGTH_LONG
            ).show()
            try { pending.finish() } catch (_: Exception) {}
          }
        } }.shutdown()
      }
    }
  }

  /** يفتح التطبيق مع معرّف الرحلة بعد القبول. */
  private fun openDriverApp(context: Context, tripId: Int) {
    try {
      val launch = context.packageManager
        .getLaunchIntentForPackage(context.packageName)
        ?: Intent(context, MainActivity::class.java)
      launch.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
      )
      launch.putExtra("open_offer_trip_id", tripId)
      context.startActivity(launch)
    } catch (_: Exception) {}
  }

  /**
   * يرسل POST إلى نقطة قبول/رفض الرحلة. يُرجع true عند HTTP 2xx
   * مع جسم فارغ أو حقل ok بقيمة true.
   */
  private fun postTripAction(context: Context, tripId: Int, action: String): Boolean {
    return try {
      val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
      // The Flutter store is read first; the watch store is only a fallback when the key is
      // absent, not when it is blank.
      var token = prefs.getString("flutter.token", null)
      if (token == null) {
        token = context.getSharedPreferences("sayara_watch", Context.MODE_PRIVATE)
          .getString("token", null)
      }
      var base = prefs.getString("flutter.api_base", null)
      if (base == null) {
        base = context.getSharedPreferences("sayara_watch", Context.MODE_PRIVATE)
          .getString("api_base", null) ?: "https://backend.example"
      }
      // A missing or blank token returns false without any request, so the Toast reports failure.
      if (token.isNullOrBlank()) return false

      val url = URL("${base.trimEnd('/')}/sayarataxi/api/driver/trips/$tripId/$action")
      val conn = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 15_000
        readTimeout = 15_000
        setRequestProperty("Authorization", "Bearer $token")
        setRequestProperty("Content-Type", "application/json")
        doOutput = true
      }
      conn.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
      val code = conn.responseCode
      // نقرأ الجسم دائماً (من مجرى النجاح أو مجرى الخطأ)
      val body = try {
        // Non-2xx responses expose their body only through errorStream, which may be null; either
        // way a read failure yields an empty body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        stream?.bufferedReader()?.use { it.readText() }.orEmpty()
      } catch (_: Exception) { "" }
      conn.disconnect()
      // The status code decides first; a body with ok true on a non-2xx code still counts as
      // failure.
      if (code !in 200..299) return false
      // الجسم الفارغ يُعدّ نجاحاً، وإلا يُعتمد الحقل ok
      if (body.isBlank()) return true
      // Non-JSON text throws here and falls to the outer catch, giving false.
      JSONObject(body).optBoolean("ok", false)
    } catch (_: Exception) { false }
  }
}
