package expo.modules.nextapp.backupDomain.utils

import android.util.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The domain lists travel as Base64 text of AES/ECB/PKCS5Padding ciphertext, keyed with the
 * SHA-256 of the key string.
 */
object CryptoUtil {
    /** Returns "" when the data can't be decrypted with this key. */
    fun decrypt(data: String, key: String): String {
        return try {
            val aesKey = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"))
            String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
}
