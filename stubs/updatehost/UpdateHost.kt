/*
 * Stand-in for the update host https://updates.example: a small HTTPS server on this machine's
 * port 443 that serves a folder written by stubs/publish, file by file, with status 200, or 404 for
 * a missing file. Its certificate is the stand-in key's (stubs/stand-in.p12); the JVM settings in
 * pom.xml point updates.example at 127.0.0.1 (stubs/hosts) and trust that certificate.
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
  fun start(folder: File): HttpsServer {
    val password = "fenririx".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/stand-in.p12").inputStream().use { load(it, password) } }
    val ssl = SSLContext.getInstance("TLS").apply {
      init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
    }
    val root = folder.canonicalFile
    return HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0).apply {
      httpsConfigurator = HttpsConfigurator(ssl)
      createContext("/") { exchange ->
        val file = File(root, exchange.requestURI.path).canonicalFile
        if (file.isFile && file.path.startsWith(root.path + File.separator)) {
          exchange.sendResponseHeaders(200, file.length())
          exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
        } else {
          exchange.sendResponseHeaders(404, -1)
        }
        exchange.close()
      }
      start()
    }
  }
}
