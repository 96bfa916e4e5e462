/*
 * Builds the Central Portal bundle for the example project and checks it from start to finish:
 * stale files are removed, every artifact in the zip has a signature that gpg verifies, and
 * checksum files carry no signatures. It also checks that a signingKeyId Gradle property takes
 * precedence over local.properties, and that a key id not in the keyring makes signing fail.
 */
package io.github.dorvenia.publish

import io.github.dorvenia.publish.stubs.GradleRunner
import java.io.File
import java.util.zip.ZipFile
import org.gradle.api.GradleException
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CentralPortalBundleTest {
    @Test
    fun `the bundle is cleaned, published, signed and zipped`(@TempDir parent: File) {
        val dir = exampleProject(parent)
        // A file planted in the bundle repository before the build shows that the bundle is
        // rebuilt from an empty folder.
        val stale = File(dir, "build/central-portal/repository/stale.txt").apply { parentFile.mkdirs() }
        stale.writeText("from an earlier run")
        GradleRunner(dir, mapOf("signingKeyId" to SigningKey.id)).run("zipCentralPortalBundle")

        assertFalse(stale.exists())
        val unpacked = File(parent, "unpacked")
        ZipFile(File(dir, "build/central-portal/example-1.0.0-central-portal.zip")).use { zip ->
            zip.entries().asSequence().filterNot { it.isDirectory }.forEach {
                File(unpacked, it.name).apply { parentFile.mkdirs() }.writeBytes(zip.getInputStream(it).readBytes())
            }
        }
        listOf(".pom", ".aar", "-sources.jar", "-javadoc.jar").forEach {
            val file = File(unpacked, "io/github/dorvenia/example/example/1.0.0/example-1.0.0$it")
            gpg("--verify", "$file.asc", "$file")
        }
        // Only the artifacts are signed. A name like x.md5.asc would mean a checksum had been
        // signed as well.
        assertTrue(unpacked.walk().none { it.name.matches(Regex(".*\\.(md5|sha1|sha256|sha512)\\.asc")) })
    }

    @Test
    fun `the signingKeyId Gradle property wins over local properties and an unknown key fails signing`(@TempDir parent: File) {
        val dir = exampleProject(parent, localProperties = "signingKeyId=0000000000000000\n")
        GradleRunner(dir, mapOf("signingKeyId" to SigningKey.id)).run("signCentralPortalBundle")

        // Without the Gradle property, the id in local.properties is used, and it matches no key
        // in the test keyring.
        val failure = assertThrows<GradleException> { GradleRunner(dir).run("signCentralPortalBundle") }
        assertTrue(failure.message!!.startsWith("GPG signing failed for "))
    }
}
