// Stand-in for the Play Store's install referrer service on a device.
package com.google.android.finsky.externalreferrer

import android.os.Bundle

class GetInstallReferrerService(referrer: String, clickSeconds: Long, installSeconds: Long, version: String?) :
    IGetInstallReferrerService.Stub() {
    private val details = Bundle().apply {
        putString("install_referrer", referrer)
        putLong("referrer_click_timestamp_seconds", clickSeconds)
        putLong("install_begin_timestamp_seconds", installSeconds)
        putLong("referrer_click_timestamp_server_seconds", clickSeconds)
        putLong("install_begin_timestamp_server_seconds", installSeconds)
        putString("install_version", version)
        putBoolean("google_play_instant", false)
    }

    /**
     * Ignores the request, so every caller gets the same details, unlike the Play Store.
     */
    override fun c(request: Bundle) = details
}
