// Stand-in for the app's login server, which can't be had here (test code only, not the real server).
// It answers POST .../AND/android_login.php as the app expects: it looks the posted mb_id and
// mb_password up in the members it was given and answers a JSON array with that member's row
// (mb_id, mb_hp), or [] when none matches. It listens on 127.0.0.1, on a free port.
package com.valrarix.callback.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class LoginServer(private val members: List<Member>) : AutoCloseable {

    data class Member(val id: String, val password: String, val phone: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url = "http://127.0.0.1:${server.address.port}/AND/android_login.php"

    init {
        server.createContext("/AND/android_login.php") { exchange ->
            val form = String(exchange.requestBody.readBytes(), Charsets.UTF_8).split("&")
                .map { it.split("=", limit = 2).map { part -> URLDecoder.decode(part, "UTF-8") } }
                .associate { it[0] to it.getOrElse(1) { "" } }
            val rows = JSONArray()
            members.firstOrNull { it.id == form["mb_id"] && it.password == form["mb_password"] }
                ?.let { rows.put(JSONObject().put("mb_id", it.id).put("mb_hp", it.phone)) }
            val body = rows.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
