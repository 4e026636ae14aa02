/*
 * Runs MainActivity under Robolectric from the command line, driven by system properties.
 * "referrer" fakes a Play Store install referrer service. "links" become VIEW intents: the first
 * starts the activity and the rest arrive as new intents. "calls" names channel methods whose
 * replies are printed. The order is the fake store, then creation with the first link, then
 * listening for events, then start and resume, then the other links and the calls. Everything goes
 * through the stubbed Flutter messenger, so no Dart runs.
 */
package com.welsatra.asvisq.game

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.google.android.finsky.externalreferrer.GetInstallReferrerService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// Installs the Play Store with this referrer
fun installPlayStore(referrer: String, seconds: Long) {
    val app = RuntimeEnvironment.getApplication()
    val bind = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
    val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
    // Registers the package, the service and its intent filter, so an intent with the bind action
    // resolves to the store component.
    with(shadowOf(app.packageManager)) {
        installPackage(PackageInfo().apply { packageName = service.packageName; longVersionCode = 80837300 })
        addServiceIfNotPresent(service)
        addIntentFilterForService(service, IntentFilter(bind))
    }
    val store = GetInstallReferrerService(referrer, seconds, seconds, StringTable.resolve(app) as String?)
    // A bindService with this exact intent connects straight to the fake binder, with no service
    // started.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(bind).setComponent(service), service, store)
}

fun messenger(activity: MainActivity) = activity.flutterEngine.dartExecutor.binaryMessenger

// Calls the channel as Dart does; waits 5 s at most
fun call(activity: MainActivity, method: String): Any? {
    val replies = ArrayList<Any?>()
    messenger(activity).invokeMethod(StringTable.decode(""), method) { replies += it }
    // Each pass sleeps 10 ms and then runs the queued main-looper tasks, so a reply posted to the
    // main thread can land. Once a reply is in, the remaining passes do nothing.
    repeat(500) { if (replies.isEmpty()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
    // Only the first reply counts. With none, the "no reply" text comes back instead of null, so a
    // real null reply stays visible.
    return replies.getOrElse(0) { "no reply" }
}

// The app's start, not a test (README)
@RunWith(RobolectricTestRunner::class)
class Launcher {
    /**
     * Reads a comma-separated property. A missing property or empty pieces give no entries: "a,,b"
     * gives [a, b].
     */
    private fun list(name: String) = System.getProperty(name, "").split(",").filter(String::isNotEmpty)

    @Test
    fun start() {
        ShadowLog.stream = System.out
        // The click and install times are both set to the current time in seconds.
        System.getProperty("referrer")?.let { installPlayStore(it, System.currentTimeMillis() / 1000) }
        // Each link goes in twice: as the intent's data and as an extra under the key that
        // StringTable.decode gives.
        val links = list("links").map { Intent(Intent.ACTION_VIEW, Uri.parse(it)).putExtra(StringTable.decode(""), it) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, links.firstOrNull()).create()
        // Listening begins before start and resume, so the events those steps send are printed.
        messenger(controller.get()).listen(StringTable.decode("")) { println("event: $it") }
        controller.start().resume()
        for (link in links.drop(1)) controller.newIntent(link)
        // Each name is sent with no arguments. Errors print as lists, because the stubbed Result
        // turns them into one.
        for (name in list("calls")) println("$name -> ${call(controller.get(), name)}")
    }
}
