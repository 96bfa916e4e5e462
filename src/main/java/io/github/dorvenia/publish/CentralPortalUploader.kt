/*
 * Uploads a bundle file to the Central Portal publisher upload endpoint as a multipart POST, then
 * logs the deployment id that comes back. upload runs the steps in a fixed order. openConnection
 * builds the URL with the URL-encoded deployment name and sets the bearer token and boundary
 * headers. writeMultipartBundle streams the file as the single "bundle" part, and readResponse
 * collects the status and body. A response that is not successful becomes a GradleException
 * carrying both.
 */
package io.github.dorvenia.publish

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import org.gradle.api.GradleException
import org.gradle.api.logging.Logger

internal class CentralPortalUploader(
    private val tokenProvider: CentralPortalTokenProvider,
    private val centralPortalUrl: String,
) {
    fun upload(bundleFile: File, deploymentName: String, logger: Logger) {
        // The same boundary has to appear in the Content-Type header and in the body, so it is
        // made once here and passed to both.
        val boundary = "----central-portal-${System.currentTimeMillis()}"
        val connection = openConnection(deploymentName, boundary)
        // The body must be fully written and its stream closed before the response is read.
        writeMultipartBundle(connection, boundary, bundleFile)
        val response = readResponse(connection)
        if (!response.isSuccessful) {
            throw GradleException("Central Portal upload failed with HTTP ${response.statusCode}: ${response.body}")
        }
        logger.lifecycle("Central Portal deployment id: ${response.body}")
    }

    private fun openConnection(
        deploymentName: String,
        boundary: String,
    ): HttpURLConnection {
        val uploadUrl =
            URI(
                "$centralPortalUrl/api/v1/publisher/upload?name=${deploymentName.urlEncode()}&publishingType=AUTOMATIC",
            ).toURL()
        val connection = uploadUrl.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer ${tokenProvider.token()}")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        return connection
    }

    private fun writeMultipartBundle(
        connection: HttpURLConnection,
        boundary: String,
        bundleFile: File,
    ) {
        connection.outputStream.use { output ->
            output.write("--$boundary\r\n".toByteArray())
            output.write("Content-Disposition: form-data; name=\"bundle\"; filename=\"${bundleFile.name}\"\r\n".toByteArray())
            output.write("Content-Type: application/octet-stream\r\n\r\n".toByteArray())
            bundleFile.inputStream().use { it.copyTo(output) }
            // The CRLF ends the file content, and the two trailing dashes after the boundary close
            // the whole multipart body.
            output.write("\r\n--$boundary--\r\n".toByteArray())
        }
    }

    private fun readResponse(connection: HttpURLConnection): UploadResponse {
        val responseBody = ByteArrayOutputStream()
        // A 2xx status reads from inputStream, and any other status from errorStream, which can be
        // null, so the next line uses a safe call and leaves the body empty.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        stream?.use { it.copyTo(responseBody) }
        return UploadResponse(connection.responseCode, responseBody.toString(Charsets.UTF_8).trim())
    }

    private fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8)
}
