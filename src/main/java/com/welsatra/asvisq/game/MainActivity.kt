/*
 * Connects the Flutter side of the app to Android attribution services. On the first engine setup
 * in a process it opens a Play install-referrer connection and starts Branch. It then answers Dart
 * method-channel calls on a background coroutine and posts each reply back to the UI thread. An
 * event channel pushes a string extra from the launch intent and from later intents to Dart while
 * a listener is attached. Companion fields hold the state shared between activity instances: the
 * weak instance, the referrer map and the event sink.
 */
package com.welsatra.asvisq.game

import android.content.Intent
import androidx.annotation.NonNull
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.util.BranchEvent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity: FlutterActivity() {
    // Default Play Store Referrer
    class ReferrerListener(private val activity: MainActivity): InstallReferrerStateListener {
        /**
         * Reached asynchronously after startConnection. An OK response gives a seven-entry map,
         * and the two error codes each give a one-entry map. Any other code returns early, so the
         * stored map keeps its earlier value, or null if none was ever set.
         */
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            var params: Map<String, Any>
            when (responseCode) {
                InstallReferrerClient.InstallReferrerResponse.OK -> {
                    // The details are read before endConnection because the referrer can only be
                    // queried while the client is still connected.
                    val response = getReferrerClient(activity)!!.installReferrer
                    getReferrerClient(activity)!!.endConnection()
                    // Formatting referrer info
                    val fields: Array<Pair<String, Any>> = arrayOf(
                        Pair(StringTable.decode(""), response.installReferrer),
                        Pair(StringTable.decode(""), response.installVersion),
                        Pair(StringTable.decode(""), response.googlePlayInstantParam),
                        Pair(StringTable.decode(""), response.installBeginTimestampSeconds),
                        Pair(StringTable.decode(""), response.installBeginTimestampServerSeconds),
                        Pair(StringTable.decode(""), response.referrerClickTimestampSeconds),
                        Pair(StringTable.decode(""), response.referrerClickTimestampServerSeconds),
                    )
                    params = mapOf(*fields);
                }

                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                    params = Collections.singletonMap(StringTable.decode(""), StringTable.decode(""));
                }

                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                    params = Collections.singletonMap(StringTable.decode(""), StringTable.decode(""));
                }

                else -> return
            }
            // Stored in the companion so the map outlives this activity and can be read later by
            // handleMethodCall.
            setReferrerParams(params);
        }
        /**
         * A dropped connection is ignored, and no reconnect is attempted.
         */
        override fun onInstallReferrerServiceDisconnected() {}
    }
    // Branch Initialization Listener
    private class BranchInitListener: Branch.BranchReferralInitListener {
        /**
         * Left empty, so Branch session results are not passed on from this callback.
         */
        override fun onInitFinished(json: JSONObject?, error: BranchError?) {
        }
    }
    companion object {
        /**
         * Used only as a null check in configureFlutterEngine, which keeps referrer and Branch
         * setup to once per process.
         */
        private var instance: WeakReference<MainActivity>? = null
        private var referrerParams: Map<String, Any>? = null;
        /**
         * Set by onListen and cleared by onCancel. While it is null, forwarded intent data is
         * dropped.
         */
        private var eventSink: EventChannel.EventSink? = null;
        fun setReferrerParams(params: Map<String, Any>) { referrerParams = params; }
        fun getReferrerClient(activity: MainActivity): InstallReferrerClient? { return activity.referrerClient; }
        private fun forwardIntentData(intent: Intent) {
            // Only a string extra is forwarded. If the extra is missing, nothing is sent to Dart.
            val data = intent.getStringExtra(StringTable.decode("")) ?: return
            eventSink?.success(data)
        }
        // Handles the call off the main thread; the reply is posted back to the UI thread
        private fun dispatchCallAsync(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            // Each call gets a new scope that is not tied to the activity lifecycle. Calls can
            // therefore run concurrently, and replies may finish in a different order from the
            // calls.
            CoroutineScope(Dispatchers.IO).launch {
                activity.onMethodCall(call, result)
            }
        }
        private fun replyResult(result: MethodChannel.Result, reply: Any?) {
            try {
                // If success throws, for example because this result was already answered, the
                // error is printed rather than crashing the app.
                result.success(reply)
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }
    // Referrer Play Store Client
    private var referrerClient: InstallReferrerClient? = null;
    // Branch Listener
    private val branchListener = BranchInitListener();
    // Initialize App
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        // When the activity is recreated, instance is already set, so the new instance skips setup
        // and its referrerClient stays null.
        if (instance == null) {
            try {
                referrerClient = InstallReferrerClient.newBuilder(this).build();
                // Returns at once, and the outcome arrives later in ReferrerListener.
                referrerClient!!.startConnection(ReferrerListener(this));
            } catch (ignored: Exception) {}

            try {
                Branch.enableLogging();
                Branch.getAutoInstance(this);
            } catch (ignored: Exception) {}
        }

        instance = WeakReference(this);
        // The superclass sets up the engine before the channels below are registered.
        super.configureFlutterEngine(flutterEngine);
        // Flutter Communication
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, StringTable.decode("")).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            dispatchCallAsync(this, call, result);
        }
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, StringTable.decode("")).setStreamHandler(object: EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) { eventSink = events; }
            override fun onCancel(arguments: Any?) { eventSink = null; }
        })
    }

    /**
     * Returns the reply for one call, or null for an unrecognised name. For example, a name 12
     * characters long is matched on its first 4 characters. Branches wrapped in try return null
     * when they fail. Errors from the other branches propagate to onMethodCall.
     */
    private fun handleMethodCall(call: MethodCall): Any? {
        // The last 8 characters of the method name are dropped before matching
        return when (call.method.substring(0, call.method.length - 8)) {
            StringTable.decode("") -> try { StringTable.resolve(context) } catch(error: Exception) { error.printStackTrace(); null; }
            // This is a blocking lookup, which is one reason calls are run on Dispatchers.IO.
            StringTable.decode("") -> try { AdvertisingIdClient.getAdvertisingIdInfo(this).id } catch(error: Exception) { error.printStackTrace(); null; }
            StringTable.decode("") -> try { StringTable.transform(call.argument<String>(StringTable.decode(""))) } catch (ignored: Exception) { null }
            StringTable.decode("") -> StringTable.transformPair(call.argument<String>(StringTable.decode("")), call.argument<String>(StringTable.decode("")))
            // Stays null until the referrer callback has stored a map.
            StringTable.decode("") -> referrerParams
            StringTable.decode("") -> StringTable.combine(call.argument<String>(StringTable.decode("")), call.argument<String>(StringTable.decode("")))
            StringTable.decode("") -> {
                // Each content item must contain both keys. A missing key makes the !! operator
                // throw, and then no event is logged and the caller receives an error.
                val contentItems = call.argument<List<Map<String, String>>>(StringTable.decode(""));
                val event = BranchEvent(call.argument<String>(StringTable.decode(""))).setDescription(call.argument<String>(StringTable.decode("")));
                if (contentItems != null && contentItems.isNotEmpty()) {
                    val universals = ArrayList<BranchUniversalObject>();
                    for (contentItem in contentItems) {
                        val universal = BranchUniversalObject().setCanonicalIdentifier(contentItem[StringTable.decode("")]!!);
                        universals.add(universal.setCanonicalUrl(contentItem[StringTable.decode("")]!!));
                    }
                    event.addContentItems(universals);
                }
                // Logged after any content items are attached. The call then replies with null.
                event.logEvent(this);
                null;
            }
            else -> null
        }
    }
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            val reply = handleMethodCall(call)
            // The reply is computed off the main thread, but a Flutter Result has to be answered
            // on the UI thread.
            runOnUiThread {
                replyResult(result, reply)
            }
        } catch (error: Exception) {
            error.printStackTrace()
            // The error code sent to Dart is the exception's class name.
            runOnUiThread { result.error(error.javaClass.name, error.message, null) }
        }
    }
    // Launch New Handle Intent
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent lets the getIntent calls in onStart see this newer intent.
        setIntent(intent)
        // Reinitialises the Branch session for an intent that arrives while the activity is
        // already running.
        try { Branch.sessionBuilder(this).withCallback(branchListener).reInit(); } catch (ignored: Exception) {}
        try { forwardIntentData(intent) } catch (ignored: Exception) { }
    }
    // Launch Init Handle Intent
    override fun onStart() {
        super.onStart()
        // This runs on every onStart. The current intent's extra is therefore forwarded again each
        // time, so Dart can receive the same data more than once.
        try { Branch.sessionBuilder(this).withCallback(branchListener).withData(getIntent()?.data).init(); } catch (ignored: Exception) {}
        try { forwardIntentData(getIntent()) } catch (ignored: Exception) { }
    }
}
