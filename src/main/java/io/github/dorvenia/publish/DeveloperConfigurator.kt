/*
 * Fills one POM developer entry from the extension, setting only the id, name and email that are
 * present and leaving the absent ones unset.
 */
package io.github.dorvenia.publish

import org.gradle.api.Action
import org.gradle.api.publish.maven.MavenPomDeveloperSpec

internal class DeveloperConfigurator(private val extension: PublishExtension) : Action<MavenPomDeveloperSpec> {
    override fun execute(developers: MavenPomDeveloperSpec) {
        developers.developer {
            extension.developerId.orNull?.let { id.set(it) }
            extension.developerName.orNull?.let { name.set(it) }
            extension.developerEmail.orNull?.let { email.set(it) }
        }
    }
}
