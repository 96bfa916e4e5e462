// Stands in for the Central Publisher Portal, which can't be reached here: its upload API and its
// snapshots repository on 127.0.0.1, for one user, keeping what they take in a storage folder.
package io.github.dorvenia.publish.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipInputStream

class CentralPortal(port: Int, username: String, password: String, private val storage: File) {
    private val userToken = Base64.getEncoder().encodeToString("$username:$password".toByteArray())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/api/v1/publisher/upload") { it.upload() }
        server.createContext("/repository/maven-snapshots/") { it.snapshots() }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun HttpExchange.upload() {
        if (requestHeaders.getFirst("Authorization") != "Bearer $userToken") return reply(401)
        // Latin-1 maps each byte to one char, so the bundle's bytes come through the split unchanged.
        val boundary = requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val bundle = String(requestBody.readBytes(), Charsets.ISO_8859_1).split("--$boundary")
            .firstOrNull { "name=\"bundle\"" in it.substringBefore("\r\n\r\n") }
            ?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
            ?: return reply(400, "No part named bundle.")
        val names = ZipInputStream(ByteArrayInputStream(bundle)).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.map { it.name }.toSet()
        }
        // This checks only that each non-checksum file has a matching .asc entry. The real Central
        // Portal also verifies the signatures and requires .md5 and .sha1 checksum files.
        val unsigned = names.filter { it.substringAfterLast('.') !in UNSIGNED_EXTENSIONS && "$it.asc" !in names }
        when {
            names.none { it.endsWith(".pom") } -> reply(400, "The bundle is not a zip that holds a .pom.")
            unsigned.isNotEmpty() -> reply(400, "No signature for ${unsigned.joinToString()}.")
            else -> {
                // The stub stores the bundle and returns the id at once. The real portal validates
                // an accepted deployment afterwards and reports the outcome through its deployment
                // status.
                val deploymentId = UUID.randomUUID().toString()
                File(storage, "deployments/$deploymentId.zip").apply { parentFile.mkdirs() }.writeBytes(bundle)
                reply(201, deploymentId)
            }
        }
    }

    private fun HttpExchange.snapshots() {
        if (requestHeaders.getFirst("Authorization") != "Basic $userToken") {
            // Gradle sends repository credentials only when challenged.
            responseHeaders.add("WWW-Authenticate", "Basic realm=\"Central Portal\"")
            return reply(401)
        }
        val file = File(storage, requestURI.path.removePrefix("/repository/"))
        when {
            requestMethod == "PUT" -> {
                file.parentFile.mkdirs()
                file.writeBytes(requestBody.readBytes())
                reply(201)
            }
            file.isFile -> reply(200, file.readBytes())
            else -> reply(404)
        }
    }

    private fun HttpExchange.reply(status: Int, body: String) = reply(status, body.toByteArray())

    private fun HttpExchange.reply(status: Int, body: ByteArray = ByteArray(0)) {
        val sendsBody = body.isNotEmpty() && requestMethod != "HEAD"
        sendResponseHeaders(status, if (sendsBody) body.size.toLong() else -1)
        if (sendsBody) responseBody.write(body)
        close()
    }

    private companion object {
        val UNSIGNED_EXTENSIONS = setOf("asc", "md5", "sha1", "sha256", "sha512")
    }
}

// Started as: CentralPortal PORT USERNAME PASSWORD STORAGE
fun main(args: Array<String>) {
    val portal = CentralPortal(args[0].toInt(), args[1], args[2], File(args[3]))
    println("Central Portal stand-in on http://127.0.0.1:${portal.port}, storing under ${args[3]}")
}
