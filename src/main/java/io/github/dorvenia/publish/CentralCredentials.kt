/*
 * Builds Central Portal credentials from a Properties object. An explicit username and password
 * pair takes precedence. Otherwise a base64 token holding "username:password" is decoded and
 * split. Null properties, or neither form being present, yields null.
 */
package io.github.dorvenia.publish

import java.util.Base64
import java.util.Properties

import org.gradle.api.GradleException

data class CentralCredentials(
    val username: String,
    val password: String,
) {
    companion object {
        fun from(properties: Properties?): CentralCredentials? {
            if (properties == null) {
                return null
            }

            val username = properties.getProperty("centralPortalUsername")
            val password = properties.getProperty("centralPortalPassword")
            // Both values must be non-blank; if either is missing, the code falls through to the
            // token.
            if (!username.isNullOrBlank() && !password.isNullOrBlank()) {
                return CentralCredentials(username, password)
            }

            val token = properties.getProperty("centralPortalToken") ?: return null
            // Input that is not valid base64 decodes to nothing, so it fails as a malformed token.
            val decoded = runCatching { Base64.getDecoder().decode(token).toString(Charsets.UTF_8) }.getOrDefault("")
            // The split is at the first colon, so "u:p:q" gives username "u" and password "p:q".
            val separatorIndex = decoded.indexOf(':')
            // This rejects a missing colon (-1), an empty username (0) and an empty password
            // (colon last).
            if (separatorIndex <= 0 || separatorIndex == decoded.lastIndex) {
                throw GradleException("centralPortalToken must be base64(username:password).")
            }

            return CentralCredentials(
                username = decoded.substring(0, separatorIndex),
                password = decoded.substring(separatorIndex + 1),
            )
        }
    }
}
