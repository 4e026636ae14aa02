// Stand-in for Google's advertising ID (needs Play services): a random ID, kept.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    class Info(val id: String)

    fun getAdvertisingIdInfo(context: Context) = with(context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE)) {
        Info(getString("id", null) ?: UUID.randomUUID().toString().also { edit().putString("id", it).apply() })
    }
}
