/*
 * Returns a digest for user admin from realm and password; otherwise null.
 */
package net.quatavik.android.sendsmsapi

    private suspend fun HttpService.adminDigest(user: String, realm: String): ByteArray? {
        return if (user == "admin") getMd5Digest("admin:$myRealm:${Params.pwd}") else null
    }
