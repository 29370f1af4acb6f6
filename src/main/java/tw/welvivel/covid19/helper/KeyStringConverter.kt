/*
 * Turns key bytes or Base64 key strings into NO_WRAP Base64 text, either SHA-256 hashed or
 * unchanged.
 */
package tw.welvivel.covid19.helper

import android.util.Base64

import java.security.MessageDigest

object KeyStringConverter {
    private val messageDigest = MessageDigest.getInstance("SHA-256")

    fun getHashedBase64String(byteArray: ByteArray): String {
        return Base64.encodeToString(messageDigest.digest(byteArray), Base64.NO_WRAP)
    }

    fun getHashedBase64String(base64String: String): String {
        // The string is decoded first, so the hash covers the raw key bytes and matches the
        // ByteArray overload for the same key.
        return Base64.encodeToString(messageDigest.digest(Base64.decode(base64String, Base64.NO_WRAP)), Base64.NO_WRAP)
    }

    fun getBase64String(byteArray: ByteArray): String {
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }
}
