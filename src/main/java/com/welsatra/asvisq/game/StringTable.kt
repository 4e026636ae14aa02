/*
 * Turns strings into lowercase hex digests: SHA-256 of one value, HMAC-SHA256 of a value under a
 * key, or the two joined. It also reads the app's version name. Strings are read as UTF-8 bytes,
 * and a null input gives null.
 */
package com.welsatra.asvisq.game

import android.content.Context
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object StringTable {
    // The strings stay hidden
    fun decode(value: String) = value

    fun resolve(context: Context): Any? = context.packageManager.getPackageInfo(context.packageName, 0).versionName

    fun transform(value: String?): Any? = value?.let { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }

    fun transformPair(value: String?, key: String?): Any? = if (value == null || key == null) null else
        hex(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), algorithm)) }.doFinal(value.toByteArray()))

    fun combine(first: String?, second: String?): Any? = if (first == null || second == null) null else first + second

    /**
     * Writes each byte as two hex digits, negative bytes included, so a 32-byte digest becomes 64
     * characters.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
