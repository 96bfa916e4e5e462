/*
 * Signs files under a repository directory with detached, ASCII-armored signatures by running the
 * gpg command once per file.
 */
package io.github.dorvenia.publish

import java.io.File
import org.gradle.api.GradleException

internal class GpgSigner(private val signingKeyId: String?, private val repository: File) {
    fun signRepository() {
        // Signatures and checksum files are not signed themselves.
        repository
            .walkTopDown()
            .filter { it.isFile && it.extension !in CHECKSUM_EXTENSIONS }
            .forEach { sign(it) }
    }

    private fun sign(file: File) {
        // --batch and --yes stop gpg from prompting and let it overwrite an existing signature
        // file.
        val command = mutableListOf("gpg", "--batch", "--yes", "--armor", "--detach-sign")
        // With no key id given, gpg uses its default key.
        if (signingKeyId != null) {
            command += listOf("--local-user", signingKeyId)
        }
        command += file.absolutePath
        // inheritIO sends gpg's output to the build console, and any nonzero exit code stops the
        // build.
        val process = ProcessBuilder(command).inheritIO().start()
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            throw GradleException("GPG signing failed for ${file.absolutePath}")
        }
    }

    private companion object {
        val CHECKSUM_EXTENSIONS = setOf("asc", "md5", "sha1", "sha256", "sha512")
    }
}
