/*
 * Builds the Central Portal token from local.properties. A centralPortalToken entry is returned
 * as-is. Otherwise the username and password are joined with a colon and Base64-encoded. If either
 * is missing or blank, the build fails.
 */
package io.github.dorvenia.publish

import java.util.Base64
import java.util.Properties

import org.gradle.api.GradleException

internal class CentralPortalTokenProvider(private val localProperties: Properties?) {
    /**
     * The elvis operator only catches an absent key, so a present but empty token is still
     * returned.
     */
    fun token(): String = localProperties?.getProperty("centralPortalToken")
        ?: usernamePasswordToken()

    private fun usernamePasswordToken(): String {
        val username = localProperties?.getProperty("centralPortalUsername")
        val password = localProperties?.getProperty("centralPortalPassword")

        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            throw GradleException(
                "Set centralPortalToken or centralPortalUsername/centralPortalPassword in local.properties. " +
                    "The token is base64(username:password) from the Central Portal user token.",
            )
        }

        // For username "user" and password "pw", this encodes the UTF-8 bytes of "user:pw".
        return Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
    }
}
