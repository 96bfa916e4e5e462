/*
 * Checks the publish plugin without running a build. It applies the plugin to a ProjectBuilder
 * project and reads back the extension defaults, the repositories and the task names. It also
 * calls CentralCredentials and CentralPortalTokenProvider directly on Properties objects, pinning
 * down whether a username/password pair or a base64 token is used and the messages given for
 * malformed or incomplete input.
 */
package io.github.dorvenia.publish

import java.io.File
import java.util.Base64
import java.util.Properties
import org.gradle.api.GradleException
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.publish.PublishingExtension
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class PublishPluginTest {
    @Test
    fun `applying the plugin adds the extension, the repositories and the tasks`(@TempDir dir: File) {
        // The file is written before the project is built, so the credentials are in place when
        // the plugin is applied and the centralSnapshots repository is read.
        File(dir, "local.properties").writeText("centralPortalUsername=user\ncentralPortalPassword=secret\n")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("io.github.dorvenia.publish")

        val extension = project.extensions.getByType(PublishExtension::class.java)
        assertEquals("release", extension.publicationName.get())
        assertEquals("release", extension.variantName.get())
        assertEquals("The Apache License, Version 2.0", extension.licenseName.get())
        val repositories = project.extensions.getByType(PublishingExtension::class.java).repositories
        fun repository(name: String) = repositories.getByName(name) as MavenArtifactRepository
        // Repository URLs are URIs; File(uri) turns them back into paths so they can be compared
        // with the project folder.
        assertEquals(File(dir, "build/repo"), File(repository("localRelease").url))
        assertEquals(File(dir, "build/central-portal/repository"), File(repository("centralPortalBundle").url))
        assertEquals("user", repository("centralSnapshots").credentials.username)
        assertEquals("secret", repository("centralSnapshots").credentials.password)
        listOf("cleanCentralPortalRepository", "signCentralPortalBundle", "zipCentralPortalBundle", "uploadCentralPortalBundle", "publishCentralSnapshot")
            .forEach { assertNotNull(project.tasks.findByName(it), it) }
    }

    @Test
    fun `credentials come from username and password first, else from the token`() {
        // With both forms present, the username and password are used and the token is ignored.
        val both = properties("centralPortalUsername" to "user", "centralPortalPassword" to "secret", "centralPortalToken" to base64("other:pass"))
        assertEquals(CentralCredentials("user", "secret"), CentralCredentials.from(both))
        // Only the first colon splits the decoded token, so user:pa:ss yields the password pa:ss.
        assertEquals(CentralCredentials("user", "pa:ss"), CentralCredentials.from(properties("centralPortalToken" to base64("user:pa:ss"))))
        // An empty username, an empty password and text that is not base64 all fail with the same
        // message.
        listOf(base64(":secret"), base64("user:"), "not base64!").forEach {
            val failure = assertThrows<GradleException> { CentralCredentials.from(properties("centralPortalToken" to it)) }
            assertEquals("centralPortalToken must be base64(username:password).", failure.message)
        }
    }

    @Test
    fun `the upload token is the configured token, else base64 of username and password`() {
        val both = properties("centralPortalUsername" to "user", "centralPortalPassword" to "secret", "centralPortalToken" to "token")
        // Unlike CentralCredentials, the provider prefers the token and passes it on unchanged,
        // without decoding it.
        assertEquals("token", CentralPortalTokenProvider(both).token())
        assertEquals(base64("user:secret"), CentralPortalTokenProvider(properties("centralPortalUsername" to "user", "centralPortalPassword" to "secret")).token())
        // A username without a password counts as having no credentials at all.
        val failure = assertThrows<GradleException> { CentralPortalTokenProvider(properties("centralPortalUsername" to "user")).token() }
        assertTrue(failure.message!!.startsWith("Set centralPortalToken or centralPortalUsername/centralPortalPassword"))
    }

    private fun properties(vararg entries: Pair<String, String>) = Properties().apply { entries.forEach { (key, value) -> setProperty(key, value) } }

    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
}
