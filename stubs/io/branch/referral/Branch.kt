// Stand-in for Branch (its servers can't be reached): logs what it would send.
package io.branch.referral

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Log
import org.json.JSONObject

class BranchError

class Branch {
    interface BranchReferralInitListener { fun onInitFinished(json: JSONObject?, error: BranchError?) }

    class InitSessionBuilder(private val activity: Activity) {
        private var callback: BranchReferralInitListener? = null
        private var data: Uri? = null
        fun withCallback(callback: BranchReferralInitListener) = apply { this.callback = callback }
        fun withData(data: Uri?) = apply { this.data = data }
        fun reInit() = init()
        /**
         * Calls back at once with only the link and no error, where Branch first asks its servers.
         */
        fun init() {
            val link = JSONObject().put("link", (data ?: activity.intent?.data)?.toString())
            log("session $link")
            callback?.onInitFinished(link, null)
        }
    }

    companion object {
        private var logging = false
        fun enableLogging() { logging = true }
        fun getAutoInstance(context: Context) = Branch()
        fun sessionBuilder(activity: Activity) = InitSessionBuilder(activity)
        fun log(message: String) { if (logging) Log.i("Branch", message) }
    }
}
