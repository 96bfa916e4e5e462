package io.github.dorvenia.publish

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

// A throwaway key in the tests' own GNUPGHOME, which pom.xml sets, so the gpg that GpgSigner starts
// finds it too.
internal object SigningKey {
    val id: String by lazy {
        val home = Path.of(System.getenv("GNUPGHOME"))
        Files.createDirectories(home, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
        gpg("--batch", "--yes", "--passphrase", "", "--quick-gen-key", "Test Signer <signer@example.com>", "ed25519", "sign", "0")
        gpg("--list-secret-keys", "--with-colons").lines().first { it.startsWith("fpr:") }.split(":")[9]
    }
}

internal fun gpg(vararg args: String): String {
    val process = ProcessBuilder("gpg", *args).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { output }
    return output
}
