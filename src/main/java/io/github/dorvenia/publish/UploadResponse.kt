/*
 * Carries an HTTP status and body; any 2xx status counts successful.
 */
package io.github.dorvenia.publish

data class UploadResponse(
    val statusCode: Int,
    val body: String,
) {
    val isSuccessful: Boolean
        get() = statusCode in 200..299
}
