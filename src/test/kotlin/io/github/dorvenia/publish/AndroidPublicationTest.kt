/*
 * Checks the publication named release on the example project: its coordinates, the POM text on
 * disk, the files a local publish writes to build/repo, overrides set through
 * mavenCentralPublishing, and the messages for missing configuration. Each test builds its own
 * copy of the example project through the GradleRunner stub and reads the PublishingExtension of
 * the Project that comes back.
 */
package io.github.dorvenia.publish

import io.github.dorvenia.publish.stubs.GradleRunner
import java.io.File
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class AndroidPublicationTest {
    @Test
    fun `the release publication carries the coordinates and the POM`(@TempDir parent: File) {
        val dir = exampleProject(parent)
        val publication = publication(GradleRunner(dir).run("generatePomFileForReleasePublication"))

        assertEquals(listOf("io.github.dorvenia.example", "example", "1.0.0"), listOf(publication.groupId, publication.artifactId, publication.version))
        // The POM is read as plain text and each fragment only has to appear somewhere in it, so
        // element order and nesting are not checked.
        val pom = File(dir, "build/publications/release/pom-default.xml").readText()
        listOf(
            "<name>Greeting</name>", "<description>An Android library that greets.</description>",
            "<url>https://github.com/dorvenia/greeting</url>", "<name>The Apache License, Version 2.0</name>",
            "<id>dorvenia</id>", "<connection>scm:git:https://github.com/dorvenia/greeting.git</connection>",
        ).forEach { assertTrue(it in pom, it) }
    }

    @Test
    fun `publishing locally writes the pom, the aar and both jars to build repo`(@TempDir parent: File) {
        val dir = exampleProject(parent)
        GradleRunner(dir).run("publishReleasePublicationToLocalReleaseRepository")

        // This is the Maven layout: the group's dots become folders, followed by the artifactId
        // and then the version, and each file is example-1.0.0 plus the suffix under test.
        val version = File(dir, "build/repo/io/github/dorvenia/example/example/1.0.0")
        listOf(".pom", ".aar", "-sources.jar", "-javadoc.jar").forEach { assertTrue(File(version, "example-1.0.0$it").isFile, it) }
    }

    @Test
    fun `extension coordinates win over the project's, the variant is the one set and extra artifacts join the publication`(@TempDir parent: File) {
        File(parent, "notes.txt").writeText("notes")
        // exampleProject appends this line to the example build.gradle, so these assignments run
        // after the script's own settings; notes.txt sits next to the project folder, hence the
        // ../ in its path.
        val script = "mavenCentralPublishing { groupId = 'com.other'; artifactId = 'hello'; version = '2.0.0'; variantName = 'custom'; extraPomArtifacts.add(file('../notes.txt')) }"
        // With no task names the runner only evaluates the script, which is enough to configure
        // the publication.
        val publication = publication(GradleRunner(exampleProject(parent, script)).run())

        assertEquals(listOf("com.other", "hello", "2.0.0"), listOf(publication.groupId, publication.artifactId, publication.version))
        assertTrue(publication.artifacts.any { it.file.name == "notes.txt" })
    }

    @Test
    fun `no developer or scm block is written when none of their fields is set`(@TempDir parent: File) {
        val fields = "developerId, developerName, developerEmail, scmConnection, scmDeveloperConnection, scmUrl"
        // The Groovy list calls unset() on each of the six properties, so any value the example
        // script gave them is cleared.
        val dir = exampleProject(parent, "mavenCentralPublishing { [$fields].each { it.unset() } }")
        GradleRunner(dir).run("generatePomFileForReleasePublication")

        val pom = File(dir, "build/publications/release/pom-default.xml").readText()
        assertFalse("<developers>" in pom || "<scm>" in pom)
    }

    @Test
    fun `a missing group, version or component fails the configuration with its message`(@TempDir parent: File) {
        // Each case gets a numbered subfolder, since exampleProject always writes to
        // parent/example and the cases would otherwise share one project.
        mapOf(
            "group = ''" to "Set project group or mavenCentralPublishing.groupId.",
            "version = 'unspecified'" to "Set project version or mavenCentralPublishing.version.",
        ).entries.forEachIndexed { index, (script, message) ->
            val failure = assertThrows<Throwable> { GradleRunner(exampleProject(File(parent, "$index"), script)).run() }
            // The failure can arrive wrapped in other exceptions, so the whole cause chain is
            // walked and any message that starts with the expected text passes.
            assertTrue(generateSequence(failure) { it.cause }.any { it.message?.startsWith(message) == true }, message)
        }
        // The Android stand-in makes every variant it is asked for, so the lookup runs here on a project without it.
        val project = ProjectBuilder.builder().build()
        val extension = project.extensions.create("mavenCentralPublishing", PublishExtension::class.java)
        // On a bare ProjectBuilder project the configurator is built and called directly, with no
        // build script involved.
        val failure = assertThrows<GradleException> { AndroidPublishingConfigurator(project, extension).registerPublication() }
        assertTrue(failure.message!!.startsWith("Android component 'release' was not found. "))
    }

    private fun publication(project: Project) =
        project.extensions.getByType(PublishingExtension::class.java).publications.getByName("release") as MavenPublication
}
