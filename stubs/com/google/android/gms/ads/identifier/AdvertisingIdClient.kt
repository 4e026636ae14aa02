// Stand-in for Google's advertising ID (needs Play services): a random ID for this run.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String)

    private val info = Info(UUID.randomUUID().toString())

    fun getAdvertisingIdInfo(context: Context) = info
}
