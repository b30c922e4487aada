package com.belnomex.sayara_taxi

import android.app.Activity

/** Stands in for the Flutter host's activity, which no registry here serves. */
class MainActivity : Activity()
