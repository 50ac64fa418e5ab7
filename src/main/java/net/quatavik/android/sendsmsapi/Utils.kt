package net.quatavik.android.sendsmsapi

import android.content.Context
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Utils {
    /**
     * The registration key is the maker's and is not part of this source, so [hmacMd5] fails and
     * the registration check stays closed.
     */
    private val REGISTRATION_KEY: ByteArray? = null

    fun getVersionName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    fun getVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** HMAC-MD5 of [data] (UTF-8) under the registration key. */
    fun hmacMd5(data: String): ByteArray {
        val key = REGISTRATION_KEY ?: throw IllegalStateException("No registration key in this build")
        val mac = Mac.getInstance("HmacMD5")
        mac.init(SecretKeySpec(key, "HmacMD5"))
        return mac.doFinal(data.toByteArray(Charsets.UTF_8))
    }
}
