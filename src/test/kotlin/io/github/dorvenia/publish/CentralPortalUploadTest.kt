/*
 * Runs the upload and snapshot tasks against the CentralPortal stub and checks what the stub
 * stored and what the build logged or failed with. local.properties points the example project at
 * the stub's URL and, when a password is given, adds the user and that password.
 */
package io.github.dorvenia.publish

import io.github.dorvenia.publish.stubs.CentralPortal
import io.github.dorvenia.publish.stubs.GradleRunner
import java.io.File
import org.gradle.api.GradleException
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory

class CentralPortalUploadTest {
    @TempDir
    lateinit var parent: File

    /**
     * Port 0 lets the system pick a free port, which is read back through portal.port. Lazy
     * creation waits until JUnit has set parent.
     */
    private val portal by lazy { CentralPortal(0, "user", "secret", File(parent, "portal")) }

    @AfterEach
    fun stopPortal() = portal.stop()

    @Test
    fun `the upload stores the bundle and logs the deployment id that the portal gave`() {
        val dir = exampleProject(parent, localProperties = localProperties("secret"))
        // Gradle's loggers write to the console found at start-up; the test listens in between.
        val output = StringBuilder()
        val logging = LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext
        val console = logging.outputEventListener
        // Each event is copied into output and then passed on, so the console still shows the
        // build log.
        logging.setOutputEventListener { output.append(it); console.onOutput(it) }
        try {
            GradleRunner(dir, mapOf("signingKeyId" to SigningKey.id)).run("uploadCentralPortalBundle")
        } finally {
            // Restoring the listener in finally keeps a failed build from leaving later tests
            // writing into this buffer.
            logging.setOutputEventListener(console)
        }

        // single() holds because each test gets a fresh TempDir, so exactly one deployment has
        // been stored.
        val deployment = File(parent, "portal/deployments").listFiles()!!.single()
        assertArrayEquals(File(dir, "build/central-portal/example-1.0.0-central-portal.zip").readBytes(), deployment.readBytes())
        // The stub names the stored zip after the id it sent back, so the file name is the id that
        // the log must show.
        assertTrue("Central Portal deployment id: ${deployment.nameWithoutExtension}" in output.toString(), output.toString())
    }

    @Test
    fun `publishCentralSnapshot stores the pom and the aar under the snapshots path`() {
        val dir = exampleProject(parent, "version = '1.0.0-SNAPSHOT'", localProperties("secret"))
        GradleRunner(dir).run("publishCentralSnapshot")

        val stored = File(parent, "portal/maven-snapshots/io/github/dorvenia/example/example/1.0.0-SNAPSHOT").list()!!
        assertTrue(stored.any { it.endsWith(".pom") } && stored.any { it.endsWith(".aar") }, stored.joinToString())
    }

    @Test
    fun `uploads and snapshots fail without the right credentials, and snapshots on a release version`() {
        listOf(
            Triple("", "wrong", "uploadCentralPortalBundle") to "Central Portal upload failed with HTTP 401",
            Triple("", null, "uploadCentralPortalBundle") to "Set centralPortalToken or centralPortalUsername/centralPortalPassword",
            Triple("version = '1.0.0-SNAPSHOT'", null, "publishCentralSnapshot") to "Set centralPortalUsername/centralPortalPassword or",
            Triple("", "secret", "publishCentralSnapshot") to "Central snapshot publication requires a -SNAPSHOT project version.",
        ).forEachIndexed { index, (case, message) ->
            val (script, password, task) = case
            // A null password leaves the credentials out of local.properties. This covers the
            // cases with missing credentials; the last case has credentials but a release version.
            val dir = exampleProject(File(parent, "$index"), script, localProperties(password))
            val failure = assertThrows<GradleException> { GradleRunner(dir, mapOf("signingKeyId" to SigningKey.id)).run(task) }
            assertTrue(failure.message!!.startsWith(message), failure.message)
        }
    }

    private fun localProperties(password: String?) = "centralPortalUrl=http://127.0.0.1:${portal.port}\n" +
        (password?.let { "centralPortalUsername=user\ncentralPortalPassword=$it\n" } ?: "")
}
