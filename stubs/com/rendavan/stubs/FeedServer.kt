/*
 * Stand-in for the vendor's update server: serves one latest.json body on this machine's loopback
 * address, so the app's update check can be pointed at it (system property rendavan.updateUrl).
 * A status other than 200 or a broken body can be served to try the failure paths.
 */
package com.rendavan.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class FeedServer(var body: String, var status: Int = 200, port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/latest.json") { ex ->
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/latest.json"

    override fun close() = server.stop(0)
}
