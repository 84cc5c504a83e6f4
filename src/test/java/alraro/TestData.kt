package alraro

import android.util.Base64
import java.net.InetAddress
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest

/** What CryptoUtil.decrypt reads: Base64 of AES/ECB/PKCS5Padding under the SHA-256 of [key]. */
fun encrypt(plain: String, key: String): String {
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES"))
    return Base64.encodeToString(cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
}

/** A domain on 127.0.0.2 (the checker counts 127.0.0.1 as blocked) that answers every request alike. */
fun domainServer(code: Int = 200, body: String = "ok") = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse(code = code, body = body)
    }
    start(InetAddress.getByName("127.0.0.2"), 0)
}

fun MockWebServer.origin() = url("/").toString().trimEnd('/')
