/*
 * Stand-in for the catalogue site https://catalog.example, which can't be reached here: a small
 * HTTP server on 127.0.0.1 (free port) that serves a catalogue JSON file at
 * /api.php?path=services with an ETag of its content (304 when If-None-Match matches) and files
 * of a folder under /assets/…, 404 otherwise. `redirect` sends the app's https requests for
 * catalog.example to the running stand-in.
 */
package de.teltato.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.security.MessageDigest

class CatalogSite(private val catalog: File, private val assets: File) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path == "/api.php" && exchange.requestURI.query == "path=services") {
            val body = catalog.readBytes()
            val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(body)
                .joinToString("") { "%02x".format(it) } + "\""
            exchange.responseHeaders.add("ETag", etag)
            if (exchange.requestHeaders.getFirst("If-None-Match") == etag) {
                exchange.sendResponseHeaders(304, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", "application/json")
                send(exchange, body)
            }
            return
        }
        val file = File(assets, path.removePrefix("/assets/")).canonicalFile
        if (path.startsWith("/assets/") && file.isFile && file.path.startsWith(assets.canonicalPath + File.separator)) {
            send(exchange, file.readBytes())
        } else {
            exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun send(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)

    companion object {
        private const val HOST = "catalog.example"

        /** System property holding the base URL that https://catalog.example stands for. */
        private const val TARGET = "catalog.example.target"

        /**
         * Points https://catalog.example at [site]; other https hosts are not reachable here. The
         * setting is a system property, as the handler is installed once per JVM while each
         * Robolectric sandbox loads this class anew.
         */
        @Synchronized fun redirect(site: CatalogSite) {
            System.setProperty(TARGET, site.baseUrl)
            try {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL): URLConnection {
                            val base = System.getProperty(TARGET)
                            if (!u.host.equals(HOST, ignoreCase = true) || base == null) {
                                throw IOException("No network here for ${u.host}")
                            }
                            return URL(base + u.file).openConnection()
                        }
                    }
                }
            } catch (_: Error) {
                // Already installed in this JVM; it reads the property set above.
            }
        }
    }
}
