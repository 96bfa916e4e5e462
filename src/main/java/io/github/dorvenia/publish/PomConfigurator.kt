/*
 * Fills POM metadata from the extension. Name, description and url are set only when present, and
 * a license block is always added. Developer and scm blocks are added only when at least one of
 * their fields is set, so neither is written empty.
 */
package io.github.dorvenia.publish

import org.gradle.api.Action
import org.gradle.api.publish.maven.MavenPom

internal class PomConfigurator(private val extension: PublishExtension) : Action<MavenPom> {
    override fun execute(pom: MavenPom) {
        extension.pomName.orNull?.let { pom.name.set(it) }
        extension.pomDescription.orNull?.let { pom.description.set(it) }
        extension.pomUrl.orNull?.let { pom.url.set(it) }
        pom.licenses(LicenseConfigurator(extension))
        if (extension.hasDeveloper()) {
            pom.developers(DeveloperConfigurator(extension))
        }
        if (extension.hasScm()) {
            pom.scm(ScmConfigurator(extension))
        }
    }

    private fun PublishExtension.hasDeveloper(): Boolean =
        developerId.isPresent || developerName.isPresent || developerEmail.isPresent

    private fun PublishExtension.hasScm(): Boolean =
        scmConnection.isPresent ||
            scmDeveloperConnection.isPresent ||
            scmUrl.isPresent
}
