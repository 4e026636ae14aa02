/*
 * Tests MainActivity through the stubbed Flutter messenger. They cover channel replies, the kept
 * Play Store referrer details, deep links forwarded only while a listener is attached, and
 * StringTable's digests. Before each test, static fields are cleared by reflection so that state
 * cannot carry over between tests.
 */
package com.welsatra.asvisq.game

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val hidden = StringTable.decode("")
    /**
     * Reflection makes private fields reachable. get(null) and set(null, ...) work only because
     * these fields are static.
     */
    private fun field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }
    private fun referrerParams() = field("referrerParams").get(null)
    /**
     * setup drives the activity through create, start and resume.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    @Before
    fun reset() = listOf("instance", "referrerParams", "eventSink").forEach { field(it).set(null, null) }

    @Test
    fun answersChannelCallsWithTheVersionName() {
        val activity = launch().get()
        // Method names of 8 and 9 characters give the version name and null. A 3-character name
        // makes the activity fail with an index error, which arrives as [code, message, details].
        assertEquals(listOf("1.0.0", null), listOf(call(activity, "abcdefgh"), call(activity, "abcdefghi")))
        assertEquals(StringIndexOutOfBoundsException::class.java.name, (call(activity, "abc") as List<*>)[0])
    }

    @Test
    fun keepsThePlayStoreAnswer() {
        launch()
        assertEquals(mapOf(hidden to hidden), referrerParams()) // no Play Store
        // Clears the statics again so that the second launch reads the referrer afresh.
        reset()
        installPlayStore("utm_source=test", 1700000000)
        launch()
        // One hidden key for all: the last detail stays
        assertEquals(mapOf(hidden to 1700000000L), referrerParams())
    }

    @Test
    fun forwardsDeepLinksWhileTheDartSideListens() {
        val controller = launch()
        val events = ArrayList<Any?>()
        messenger(controller.get()).listen(hidden) { events += it }
        controller.newIntent(Intent().putExtra(hidden, "link-1"))
        // link-2 comes after the cancel, so only link-1 reaches the listener.
        messenger(controller.get()).cancel(hidden)
        controller.newIntent(Intent().putExtra(hidden, "link-2"))
        assertEquals(listOf("link-1"), events)
    }

    @Test
    fun hashesAndJoinsStrings() {
        // Expected values are the lowercase hex of SHA-256 of "abc" and of HMAC-SHA256 of "abc"
        // under "key".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", StringTable.transform("abc"))
        assertEquals("9c196e32dc0175f86f4b1cb89289d6619de6bee699e4c378e68309ed97a1a6ab", StringTable.transformPair("abc", "key"))
        assertEquals("ab", StringTable.combine("a", "b"))
    }
}
