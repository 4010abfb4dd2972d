/*
 * Stand-in for the update host: HTTPS on 127.0.0.1:443, serving a folder that stubs/publish wrote.
 */
package updatehost

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object UpdateHost {
  private val password = "fenririx".toCharArray()
  /** The stand-in key: the server's certificate, and the signer stubs/publish uses. */
  val keys: KeyStore = KeyStore.getInstance("PKCS12").apply { File("stubs/stand-in.p12").inputStream().use { load(it, password) } }

  fun start(folder: File): HttpsServer {
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
    return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
      httpsConfigurator = HttpsConfigurator(ssl)
      createContext("/") { exchange ->
        val file = File(folder, exchange.requestURI.path)
        if (file.isFile) {
          exchange.sendResponseHeaders(200, file.length())
          exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
        } else exchange.sendResponseHeaders(404, -1)
        exchange.close()
      }
      start()
    }
  }
}
