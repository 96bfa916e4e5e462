/*
 * Configures a Maven publication from a software component. Coordinates come from the extension
 * first and from project values second. It then attaches any extra artifacts and hands the POM
 * content to PomConfigurator.
 */
package io.github.dorvenia.publish

import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.component.SoftwareComponent
import org.gradle.api.publish.maven.MavenPublication

internal class MavenPublicationConfigurator(
    private val project: Project,
    private val extension: PublishExtension,
    private val component: SoftwareComponent,
) : Action<MavenPublication> {
    override fun execute(publication: MavenPublication) {
        publication.from(component)
        // An extension value wins. Gradle's defaults, "" for a group and "unspecified" for a version,
        // count as unset, so the build fails without a real group.
        publication.groupId =
            extension.groupId.orNull
                ?: project.group.toString().takeIf { it != "" && it != "unspecified" }
                ?: throw GradleException("Set project group or mavenCentralPublishing.groupId.")
        // The artifactId never fails, because it falls back to the project name.
        publication.artifactId = extension.artifactId.orNull ?: project.name
        // Unlike groupId, an empty version string is kept. Only "unspecified" counts as unset, so
        // a project version of "" is published as "".
        publication.version =
            extension.version.orNull
                ?: project.version.toString().takeIf { it != "unspecified" }
                ?: throw GradleException("Set project version or mavenCentralPublishing.version.")
        // Each entry is attached as an extra published artifact alongside the component's own.
        extension.extraPomArtifacts.get().forEach { artifact ->
            publication.artifact(artifact)
        }
        publication.pom(PomConfigurator(extension))
    }
}
